// Stand-in for the host platform's API: a form's page cache (string values).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache {
    private final Map<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
