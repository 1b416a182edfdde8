/*
 * Selects which LED a color command targets, and gives each choice a numeric id.
 */
package de.peltezo.tools.reetirest.reetirestserver;

public enum ReetiLedIndex {
    BOTH(0), LEFT(1), RIGHT(2);

    public final int id;

    ReetiLedIndex(int id){
        this.id = id;
    }

    /**
     * Maps 0, 1 and 2 to BOTH, LEFT and RIGHT; null or any other number, for example 7, falls back
     * to BOTH.
     */
    public static ReetiLedIndex valueOf(Integer index) {
        if (index == null) {
            return BOTH;
        }

        switch (index) {
            case 0:
                return BOTH;
            case 1:
                return LEFT;
            case 2:
                return RIGHT;
            default:
                return BOTH;
        }
    }
}
