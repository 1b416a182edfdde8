/*
 * Pairs a robot name with the robot instance registered under it, as built for connection
 * listings.
 */
package de.peltezo.tools.reetirest.reetirestserver;

import de.peltezo.tools.reetirest.reetirestserver.reeti.IReeti;

public class Connection {
    public String name;
    public IReeti reeti;

    public Connection() {}

    public Connection(String name, IReeti reeti) {
        this.name = name;
        this.reeti = reeti;
    }
}
