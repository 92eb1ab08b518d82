/*
 * Exposes a JSONObject as a ListEntry whose typed getters take slash-separated paths. Each getter
 * walks the path part by part, descending into nested objects, and returns the first value that is
 * neither an object nor an array followed by an index, converted to the getter's type. A missing
 * part yields null, 0 or false.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonConfigView implements ListEntry<JSONObject> {

	private final JSONObject json;

	public JsonConfigView(final JSONObject json) {
		this.json = json;
	}

	private String[] pathParts(String path) {
		// Splits on every '/', so "a/b/c" gives three parts.
		return path.split("\\/");
	}

	// An array is followed by an element number, "a/0/b"; the walk goes on from that element
	@Override
	public String getString(String key) {
		JSONObject cur = json;
		String[] paths = pathParts(key);
		for (int i = 0; i < paths.length; i++) {
			String path = paths[i];
			if (!cur.has(path))
				return null;
			Object val = cur.get(path);
			if (val instanceof JSONObject) {
				cur = (JSONObject) val;
			} else if (val instanceof JSONArray && i + 1 < paths.length) {
				// Wraps the array element in a one-key object named by the index text, so the next
				// pass finds it: for {"a":[{"b":1}]} and "a/0/b", cur becomes {"0":{"b":1}}, then
				// {"b":1}, and "1" is returned. A non-numeric index throws NumberFormatException.
				// An out-of-range index leaves the object empty, so the next has check fails.
				cur = new JSONObject().putOpt(paths[i + 1], ((JSONArray) val).opt(Integer.parseInt(paths[i + 1])));
			} else {
				return val.toString();
			}
		}
		return null;
	}

	@Override
	public int getInt(String key) {
		JSONObject cur = json;
		String[] paths = pathParts(key);
		for (int i = 0; i < paths.length; i++) {
			String path = paths[i];
			if (!cur.has(path))
				return 0;
			Object val = cur.get(path);
			if (val instanceof JSONObject) {
				cur = (JSONObject) val;
			} else if (val instanceof JSONArray && i + 1 < paths.length) {
				cur = new JSONObject().putOpt(paths[i + 1], ((JSONArray) val).opt(Integer.parseInt(paths[i + 1])));
			} else {
				// Reads the value again by key so org.json converts the leaf; a value it cannot
				// read as an int throws JSONException.
				return cur.getInt(path);
			}
		}
		return 0;
	}

	@Override
	public double getDouble(String key) {
		JSONObject cur = json;
		String[] paths = pathParts(key);
		for (int i = 0; i < paths.length; i++) {
			String path = paths[i];
			if (!cur.has(path))
				return 0;
			Object val = cur.get(path);
			if (val instanceof JSONObject) {
				cur = (JSONObject) val;
			} else if (val instanceof JSONArray && i + 1 < paths.length) {
				cur = new JSONObject().putOpt(paths[i + 1], ((JSONArray) val).opt(Integer.parseInt(paths[i + 1])));
			} else {
				return cur.getDouble(path);
			}
		}
		return 0;
	}

	@Override
	public boolean getBoolean(String key) {
		JSONObject cur = json;
		String[] paths = pathParts(key);
		for (int i = 0; i < paths.length; i++) {
			String path = paths[i];
			if (!cur.has(path))
				return false;
			Object val = cur.get(path);
			if (val instanceof JSONObject) {
				cur = (JSONObject) val;
			} else if (val instanceof JSONArray && i + 1 < paths.length) {
				cur = new JSONObject().putOpt(paths[i + 1], ((JSONArray) val).opt(Integer.parseInt(paths[i + 1])));
			} else {
				return cur.getBoolean(path);
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return json.toString();
	}

	@Override
	public JSONObject getData() {
		return json;
	}

	@Override
	public boolean has(String key) {
		// Checks one top-level key only; a path such as "a/b" is not split here.
		return json.has(key);
	}
}
