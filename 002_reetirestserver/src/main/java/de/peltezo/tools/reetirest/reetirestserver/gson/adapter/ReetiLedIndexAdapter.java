package de.peltezo.tools.reetirest.reetirestserver.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.peltezo.tools.reetirest.reetirestserver.ReetiLedIndex;

import java.lang.reflect.Type;

/**
 * Converts Json objects to ReetiLedIndex
 */
public class ReetiLedIndexAdapter implements JsonDeserializer<ReetiLedIndex>, JsonSerializer<ReetiLedIndex> {

    /**
     * Deserialize Json object to ReetiLedIndex
     *
     * @param json    json object.
     * @param typeOfT ReetiLedIndex
     * @param context context for the Gson framework.
     * @return ReetiLedIndex
     * @throws JsonParseException Cannot parse Json
     */
    @Override
    public ReetiLedIndex deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // Expects a JSON number; strings or objects make getAsInt throw.
        int typeInt = json.getAsInt();
        // The numeric id is mapped back through ReetiLedIndex.valueOf, the inverse of the id
        // written by serialize.
        return ReetiLedIndex.valueOf(typeInt);
    }

    /**
     * Serialize ReetiLedIndex into Json object.
     *
     * @param src       reeti led index.
     * @param typeOfSrc ReetiLedIndex.
     * @param context   context for the Gson framework.
     * @return json object.
     */
    @Override
    public JsonElement serialize(ReetiLedIndex src, Type typeOfSrc, JsonSerializationContext context) {

        // Written as a bare number, so the JSON carries the id field and not the enum name.
        return new JsonPrimitive(src.id);
    }
}
