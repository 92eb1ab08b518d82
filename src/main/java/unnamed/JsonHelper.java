/*
 * Static helpers: parse reads text into an org.json JSONObject and throws JSONException on
 * malformed input, and toJson writes a model as JSON text. header and footer open and close a
 * script element that follows an XML declaration.
 */
package unnamed;

import org.json.JSONObject;

/**
 * JSON models, and the frame of the XML configuration scripts they are written in.
 */
public final class JsonHelper {
    private JsonHelper() {
    }

    public static JSONObject parse(final String json) {
        return new JSONObject(json);
    }

    public static String toJson(final Object model) {
        return JSONObject.valueToString(model);
    }

    public static String header() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<script>";
    }

    public static String footer() {
        return "</script>\n";
    }
}
