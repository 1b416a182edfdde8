/*
 * Pairs an Urbi script with a numeric id and a finished flag that starts out false.
 */
package de.peltezo.tools.reetirest.reetirestserver.reeti.robot;

public class UrbiScriptCommand {
	public int id;
	public String script;
	public boolean finished = false;

	public UrbiScriptCommand(int id, String script) {
		this.id = id;
		this.script = script;
	}

}
