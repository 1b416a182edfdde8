/*
 * Lists the two LED positions, left and right, as enum constants.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.robot;

enum UrbiLed{
    LEFT, RIGHT;
}
