// Stand-in for the integration server's node.ndf files, kept as JSON: an object is a record, an
// array of objects a record list, an array of strings a string list, any other value a string.
package com.wm.app.b2b.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

/**
 * The integration server's own node.ndf files are XML, a format this class neither reads nor
 * writes.
 */
public class NodeFile {
    public static Values read(File file) throws IOException {
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            return (Values) fromJson(JsonParser.parseReader(in));
        }
    }

    public static void write(File file, IData data) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(toJson(data)));
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof IData) {
            JsonObject object = new JsonObject();
            IDataCursor c = ((IData) value).getCursor();
            while (c.next()) {
                object.add(c.getKey(), toJson(c.getValue()));
            }
            return object;
        }
        if (value instanceof Object[]) {
            JsonArray array = new JsonArray();
            for (Object item : (Object[]) value) {
                array.add(toJson(item));
            }
            return array;
        }
        return new JsonPrimitive(value.toString());
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            Values values = new Values();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                ValuesEmulator.put(values, entry.getKey(), fromJson(entry.getValue()));
            }
            return values;
        }
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            JsonElement first = array.isEmpty() ? JsonNull.INSTANCE : array.get(0);
            Object[] items = first.isJsonObject() ? new IData[array.size()]
                    : first.isJsonArray() ? new String[array.size()][] : new String[array.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = fromJson(array.get(i));
            }
            return items;
        }
        return json.getAsString();
    }
}
