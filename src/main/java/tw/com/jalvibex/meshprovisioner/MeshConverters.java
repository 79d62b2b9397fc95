/*
 * Turns a node's key index list and element map into JSON text for the `nodes` table's TEXT
 * columns, for example [0, 1] into "[0,1]". A null input returns null, because Gson would
 * otherwise write the string "null".
 */
package tw.com.jalvibex.meshprovisioner;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import tw.com.jalvibex.meshprovisioner.transport.Element;

/** The JSON columns of the `nodes` table. */
public class MeshConverters {

    private static final Gson GSON = new Gson();

    public static String addedKeysToJson(List<Integer> keyIndexes) {
        return keyIndexes == null ? null : GSON.toJson(keyIndexes);
    }

    public static String elementsToJson(Map<Integer, Element> elements) {
        return elements == null ? null : GSON.toJson(elements);
    }
}
