package de.peltezo.tools.reetirest.network;

import de.peltezo.tools.reetirest.common.ReetiRestException;

import java.io.IOException;

import javax.jmdns.JmDNS;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns one JmDNS instance: start creates it and hands it to setup, stop hands it to destroy and
 * closes it.
 */
public abstract class JmDnsBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(JmDnsBase.class);

    private JmDNS jmdns;

    public void start() throws ReetiRestException {
        try {
            jmdns = JmDNS.create();
            // If setup throws, jmdns is already set, so a later stop still destroys and closes it.
            setup(jmdns);
        } catch (IOException e) {
            throw new ReetiRestException("Cannot start JmDNS", e);
        }
    }

    public void stop() {
        if (jmdns == null)
            return;
        destroy(jmdns);
        // A failed close is only logged. jmdns is cleared either way, so a second stop does
        // nothing.
        try {
            jmdns.close();
        } catch (IOException e) {
            LOGGER.warn("Cannot close JmDNS", e);
        }
        jmdns = null;
    }

    protected abstract void setup(JmDNS jmdns) throws IOException;

    protected abstract void destroy(JmDNS jmdns);
}
