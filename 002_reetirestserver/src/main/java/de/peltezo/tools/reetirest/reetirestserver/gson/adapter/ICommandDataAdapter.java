package de.peltezo.tools.reetirest.reetirestserver.gson.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands.ICommandData;

import java.lang.reflect.Type;

/**
 * Converts Json objects to ICommandData
 */
public class ICommandDataAdapter implements JsonDeserializer<ICommandData>, JsonSerializer<ICommandData> {

    /**
     * Packages tried in order by findICommandDataByName; the first match that implements
     * ICommandData wins.
     */
    private final String[] searchPackages = {
            "de.peltezo.tools.reetirest.reetirestserver.reeti.virtual.commands"
    };

    /**
     * Find the ICommandData class by name.
     * This function searches for the given class-name in a list of packages.
     *
     * @param name class-name.
     * @return Class extends ICommandData.
     * @throws ClassNotFoundException Cannot find the class under the given names.
     */
    @SuppressWarnings("unchecked")
    public Class<? extends ICommandData> findICommandDataByName(String name) throws ClassNotFoundException {

        for (int i = 0; i < searchPackages.length; i++) {
            try {
                // Any failure here (missing class, loading error) is swallowed and the next
                // package is tried.
                Class<?> result = Class.forName(searchPackages[i] + "." + name);
                // A class that exists but does not implement ICommandData is skipped rather than
                // returned.
                if (!ICommandData.class.isAssignableFrom(result)) {
                    continue;
                }
                return (Class<? extends ICommandData>) result;
            } catch (Exception ignored) {
            }
        }
        // Reached when the name is unknown in every package, including when the list is empty.
        throw new ClassNotFoundException("Can not find ICommandData Class with from __type " + name);
    }

    /**
     * Deserialize and convert the given json object to ICommandData
     *
     * @param json    json object.
     * @param typeOfT requested type (could be ICommandData or one of it's sublclasses).
     * @param context context for the Gson framework.
     * @return ICommandData.
     * @throws JsonParseException Cannot convert the given into ICommandData.
     */
    @Override
    public ICommandData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // get the __type string from the json object
        JsonObject jsonObject = json.getAsJsonObject();
        // A missing __type gives null here and the next line throws a NullPointerException, not a
        // JsonParseException.
        JsonElement typeElement = jsonObject.get("__type");
        // The name is appended to a package, so it must be a simple class name, for example "Foo"
        // becomes "<package>.Foo".
        String typeStringValue = typeElement.getAsString();

        // remove the json object to avoid the deserializer to resolve this again further down.
        jsonObject.remove("__type");

        // Removing __type mutates the caller's JsonObject; it is gone even if the lookup below
        // fails.
        Class<? extends ICommandData> classType = null;
        try {
            classType = findICommandDataByName(typeStringValue);
        } catch (ClassNotFoundException e) {
            throw new JsonParseException(e);
        }

        // Deserializing as the concrete class avoids re-entering this adapter, which is registered
        // only for ICommandData itself.
        return context.deserialize(json, classType);
    }

    /**
     * Serialize the given ICommandData into a json object.
     *
     * @param src       ICommandData.
     * @param typeOfSrc ICommandData class.
     * @param context   context for the Gson framework.
     * @return json object.
     */
    @Override
    public JsonElement serialize(ICommandData src, Type typeOfSrc, JsonSerializationContext context) {

        // Serializing via the context with the runtime class avoids recursing into this adapter.
        JsonObject jsonObject = context.serialize(src).getAsJsonObject();
        // Only the simple name is written, so the class must live in one of searchPackages to read
        // back.
        jsonObject.addProperty("__type", src.getClass().getSimpleName());
        return jsonObject;
    }
}
