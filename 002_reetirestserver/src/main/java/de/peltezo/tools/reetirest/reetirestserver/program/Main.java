/*
 * Initialises the REST service from the arguments and then starts zeroconf discovery. A shutdown
 * hook then stops discovery before shutting the REST service down.
 */
package de.peltezo.tools.reetirest.reetirestserver.program;

import de.peltezo.tools.reetirest.common.ReetiRestException;
import de.peltezo.tools.reetirest.reetirestserver.ReetiRemoteRest;
import de.peltezo.tools.reetirest.reetirestserver.network.JmDnsDiscovery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) {
        ReetiRemoteRest.init(args);
        JmDnsDiscovery discovery = new JmDnsDiscovery();
        // A discovery failure is only logged, so the REST service keeps running without discovery.
        try {
            discovery.start();
        } catch (ReetiRestException e) {
            LOGGER.error("Cannot start ZeroConf discovery", e);
        }

        // add shutdown hook to stop all services
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            discovery.stop();
            ReetiRemoteRest.shutdown();
        }));
    }
}
