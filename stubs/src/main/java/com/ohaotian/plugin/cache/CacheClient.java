package com.ohaotian.plugin.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the cache client of the outside cache plugin jar (a Redis client there):
 * an in-memory cache with the members the plugin calls.
 */
public class CacheClient {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void delete(String key) {
        values.remove(key);
    }

    /** The keys matching the pattern, in which '*' stands for any text. */
    public Set<String> getkeys(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("\\*", -1)) {
            if (regex.length() > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        Pattern compiled = Pattern.compile(regex.toString());
        return values.keySet().stream().filter(key -> compiled.matcher(key).matches()).collect(Collectors.toSet());
    }

    /** Adds n to the number under the key (0 when absent), atomically, and returns the new value. */
    public Long incrBy(String key, long n) {
        return (Long) values.compute(key, (k, old) -> (old == null ? 0L : Long.parseLong(old.toString())) + n);
    }
}
