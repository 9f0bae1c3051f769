package m;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for androidx.collection.LruCache under its shortened name: a map that keeps at most
 * maxSize entries and drops the least recently used one first. b is the current size.
 */
public class g_2<K, V> {
    public int b;

    private final LinkedHashMap<K, V> map;

    public g_2(final int maxSize) {
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    /** put: stores value under key and returns the value it replaced. */
    public final synchronized V b(K key, V value) {
        V previous = map.put(key, value);
        b = map.size();
        return previous;
    }

    /** remove: drops key and returns its value. */
    public final synchronized V c(K key) {
        V previous = map.remove(key);
        b = map.size();
        return previous;
    }
}
