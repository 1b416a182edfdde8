/*
 * Checked exception for this library's errors. Its five constructors pass the message, cause and
 * suppression flags unchanged to Exception, so callers must catch or declare it.
 */
package de.peltezo.tools.reetirest.common;

public class ReetiRestException extends Exception {
    public ReetiRestException() {
    }

    public ReetiRestException(String message) {
        super(message);
    }

    public ReetiRestException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReetiRestException(Throwable cause) {
        super(cause);
    }

    public ReetiRestException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
