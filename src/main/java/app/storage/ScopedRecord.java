package app.storage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The values stored under one scope, key to value. A null value removes its key when saved.
 */
public class ScopedRecord {
    public String scope;
    public Map values = new HashMap();

    public JSONObject toJson() {
        return new JSONObject(values);
    }
}
