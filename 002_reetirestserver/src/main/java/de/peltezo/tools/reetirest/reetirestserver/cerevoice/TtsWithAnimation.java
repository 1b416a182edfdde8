/*
 * Holds the result of one speech request, and dispose releases its cached audio file through the
 * shared Cache.
 */
package de.peltezo.tools.reetirest.reetirestserver.cerevoice;

import de.peltezo.tools.reetirest.animation.Animation;
import de.peltezo.tools.reetirest.reetirestserver.cache.Cache;

public class TtsWithAnimation {
    public AudioFileInfo audio;
    public Animation animation;

    public void dispose() {
        if(audio != null) {
            Cache.getInstance().remove(audio.uuid);
        }
    }
}
