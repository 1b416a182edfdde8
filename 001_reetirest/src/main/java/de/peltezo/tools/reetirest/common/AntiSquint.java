package de.peltezo.tools.reetirest.common;

public final class AntiSquint {
    /**
     * Rescales a value in [-1, 1] so that 0 maps to the given centre
     *
     * @param val    the value to scale
     * @param center the centre of the scaling
     * @return Reeti normalized value
     */
    public static float normToReeti(float val, float center) {
        // Maps [-1, 1] onto [0, 1] and scales the lower and upper halves separately: -1 stays -1,
        // 0 goes to center, 1 stays 1. Example: center 0.2, val 0.5 gives normCenter 0.6, normVal
        // 0.75, tmp 0.8, result 0.6.
        final float normVal = (1f + val) / 2f;
        final float normCenter = (1f + center) / 2f;
        final float tmp;
        if (normVal <= 0.5f) {
            tmp = (normVal / 0.5f) * normCenter;
        } else {
            tmp = normCenter + ((normVal - 0.5f) / 0.5f) * (1f - normCenter);
        }
        return tmp * 2f - 1f;
    }


}
