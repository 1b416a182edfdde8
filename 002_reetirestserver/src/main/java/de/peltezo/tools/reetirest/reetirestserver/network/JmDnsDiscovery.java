/*
 * Listens for zeroconf services of the REST robot type and reposts their lifecycle on the shared
 * Events bus. A resolved service becomes RobotResolved with its name and addresses, and a removed
 * one becomes RobotRemoved. setup attaches this listener and destroy detaches it, both under the
 * same service type.
 */
package de.peltezo.tools.reetirest.reetirestserver.network;

import de.peltezo.tools.reetirest.Constants;
import de.peltezo.tools.reetirest.Events;
import de.peltezo.tools.reetirest.network.JmDnsBase;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmDnsDiscovery extends JmDnsBase implements ServiceListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(JmDnsDiscovery.class);

    @Override
    protected void setup(JmDNS jmdns) {
        jmdns.addServiceListener(Constants.ZEROCONF_REST_REETI_ID, this);
    }

    @Override
    protected void destroy(JmDNS jmdns) {
        jmdns.removeServiceListener(Constants.ZEROCONF_REST_REETI_ID, this);
    }

    /**
     * Added events are ignored; the name and addresses sent in RobotResolved are only taken from
     * resolved events.
     */
    @Override
    public void serviceAdded(ServiceEvent event) {
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        LOGGER.info("Service removed: " + event.getInfo());
        // RobotRemoved holds no data, so subscribers cannot tell which robot was removed.
        Events.bus.post(new RobotRemoved());
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        LOGGER.info("Service resolved: " + event.getInfo());
        Events.bus.post(new RobotResolved(event.getInfo().getName(), event.getInfo().getInetAddresses()));
    }

    /**
     * Carries the resolved service name and every address the service reported.
     */
    public static class RobotResolved {
        public final String name;
        public final InetAddress[] addresses;

        public RobotResolved(String name, InetAddress[] addresses) {
            this.name = name;
            this.addresses = addresses;
        }
    }

    public static class RobotRemoved {
    }
}
