/*
 * Converts Pose to and from JSON with one shared Gson instance. Gson leaves null fields out of its
 * output by default.
 */
package de.peltezo.tools.reetirest.common;

import com.google.gson.Gson;

public final class PoseIO {
    private static final Gson gson = new Gson();
    public static Pose fromJson(String json) {
        return gson.fromJson(json, Pose.class);
    }

    public static String toJson(Pose pose){
        return gson.toJson(pose);
    }
}
