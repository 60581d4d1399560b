package serialization;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The codec of the template order ("sortedIds"): a JSON array of strings. null is written as
 * "null" and read back as null; unreadable text is an IOException.
 */
public class JsonUtils {

    public static String serialize(Object list) throws IOException {
        return new Gson().toJson(list);
    }

    public static Object deserialize(String json) throws IOException {
        try {
            return new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }
}
