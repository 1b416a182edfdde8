/*
 * Checks that the project's Process.startProcess, with true as its first argument, returns a
 * finished process even when the child writes more output than a pipe buffer holds.
 */
package de.peltezo.tools.reetirest.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class ProcessTest {

    @Test
    void delayedStartWaitsForAProcessWithMoreOutputThanThePipeHolds() {
        // The qualified java.lang.Process avoids the project's Process in this package. One
        // megabyte on stdout would block a child whose output nobody reads, and the preemptive
        // timeout turns such a hang into a failure. exitValue throws unless the process has ended.
        java.lang.Process proc = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> Process.startProcess(true, "sh", "-c", "head -c 1000000 /dev/zero; echo done >&2"));
        assertEquals(0, proc.exitValue());
        assertEquals("done" + System.lineSeparator(), Process.stderr(proc));
    }
}
