package de.peltezo.tools.reetirest.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Process {
    private static final Logger LOGGER = LoggerFactory.getLogger(Process.class);

    /**
     * With no directory, the process runs in the JVM's working directory.
     */
    public static java.lang.Process startProcess(boolean delay, String... args) {
        return startProcess(delay, null, args);
    }

    /**
     * When delay is true, this blocks until the process exits, and its standard output is
     * discarded, so that it cannot fill the pipe while nobody reads it. Returns null if it cannot
     * start, and also if interrupted while waiting, even though the process is then running.
     */
    public static java.lang.Process startProcess(boolean delay, File directory, String... args) {
        try {
            ProcessBuilder pb = new ProcessBuilder(args);
            if (directory != null)
                pb.directory(directory.getAbsoluteFile());
            if (delay)
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            java.lang.Process proc = pb.start();
            if (delay)
                proc.waitFor();
            return proc;
        } catch (IOException e) {
            LOGGER.warn("Cannot start process", e);
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupt when waiting until process is finished", e);
        }
        return null;
    }

    /**
     * Uses the platform default charset. The caller must flush or close the writer before the
     * process sees buffered input.
     */
    public static BufferedWriter stdin(java.lang.Process proc) {
        return new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()));
    }

    /**
     * Blocks until the process closes its stderr, normally when it exits. Each line, the last one
     * included, ends with the platform line separator.
     */
    public static String stderr(java.lang.Process proc) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(proc.getErrorStream()))) {
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line + System.lineSeparator());
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot read process output stream", e);
        }
        return sb.toString();
    }
}
