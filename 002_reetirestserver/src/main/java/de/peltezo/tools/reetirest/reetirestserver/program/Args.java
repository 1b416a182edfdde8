/*
 * Parses the command line with args4j into fields that start at their defaults and are overwritten
 * only by matching options; the getters expose the result.
 */
package de.peltezo.tools.reetirest.reetirestserver.program;

import de.peltezo.tools.reetirest.Constants;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.ExplicitBooleanOptionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Args for ReetiRest.
 */
public final class Args {

    private static final Logger LOGGER = LoggerFactory.getLogger(Args.class);

    private static final boolean DEFAULT_SAFE_SMOOTH = true;
    private static final boolean DEFAULT_DELAYED_RESPONSE = true;

    /**
     * Ports are held as short, so only values from -32768 to 32767 can be stored.
     */
    @Option(name = "-port", usage = "port of the client/server rest api")
    private short restPort = Constants.DEFAULT_REST_PORT;
    @Option(name = "-directport", usage = "port of the rest api running directly on the Reeti")
    private short directRestPort = Constants.DEFAULT_DIRECT_REST_PORT;
    /**
     * ExplicitBooleanOptionHandler expects a value after the option, for example "-safesmooth
     * false", rather than treating it as a plain flag.
     */
    @Option(name = "-safesmooth", handler = ExplicitBooleanOptionHandler.class, usage = "Deactivates minimal safe smoothing values if false!")
    private boolean safeSmooth = DEFAULT_SAFE_SMOOTH;
    @Option(name = "-delayresp", handler = ExplicitBooleanOptionHandler.class, usage = "Delays the response until the movement is finished")
    private boolean delayedResponse = DEFAULT_DELAYED_RESPONSE;

    /**
     * On a parse error the message and usage go to standard error and the constructor still
     * returns normally, so the fields keep their defaults or whatever values were applied before
     * the error.
     */
    public Args(String[] args) {
        CmdLineParser parser = new CmdLineParser(this);
        try {
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            parser.printUsage(System.err);
        }
    }

    public short getRestPort() {
        return restPort;
    }

    public short getDirectRestPort() {
        return directRestPort;
    }

    public boolean isSafeSmooth() {
        return safeSmooth;
    }

    public boolean isDelayedResponse() {
        return delayedResponse;
    }
}
