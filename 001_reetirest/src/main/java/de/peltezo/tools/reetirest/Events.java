/*
 * One process-wide Guava EventBus, shared statically by every class that uses it.
 */
package de.peltezo.tools.reetirest;

import com.google.common.eventbus.EventBus;

public final class Events {
	public static final EventBus bus = new EventBus();
}
