// Stand-in for androidx.work.Data: the key/value input of a worker.
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public final class Data {

    private final Map<String, Object> values;

    public Data(Map<String, ?> values) {
        this.values = new HashMap<>(values);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return (value instanceof String) ? (String) value : null;
    }
}
