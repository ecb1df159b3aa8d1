// Stand-in for the unavailable AVOS Cloud SDK: a query over one class of the in-process store.
// A condition matches a plain field whose value is one of the given values, or an array field
// holding any of them. Results come back in creation order unless ordered.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AVQuery<T extends AVObject> {
    /** Only the in-process store exists, so there is nothing to cache. */
    public enum CachePolicy { CACHE_ELSE_NETWORK }

    private final String className;
    private final List<Object[]> conditions = new ArrayList<>(); // {key, accepted values}
    private int limit = 100;
    private String descendingKey;

    AVQuery(String className) {
        this.className = className;
    }

    public static <T extends AVObject> AVQuery<T> getQuery(String className) {
        return new AVQuery<>(className);
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        return whereContainedIn(key, Collections.singletonList(value));
    }

    public AVQuery<T> whereContainedIn(String key, Collection<?> values) {
        conditions.add(new Object[]{key, values});
        return this;
    }

    /** Referenced objects always come back with their data. */
    public AVQuery<T> include(String key) {
        // Ignores the key in this stub, unlike the AVOS Cloud SDK, which returns a pointer field's
        // data only when that key is included.
        return this;
    }

    public AVQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> orderByDescending(String key) {
        descendingKey = key;
        return this;
    }

    /**
     * Ignored in this stub, unlike the SDK, where the policy decides whether a query reads its
     * local cache or the network.
     */
    public void setPolicy(CachePolicy policy) {
    }

    public void setCachePolicy(CachePolicy policy) {
    }

    /**
     * Ignored here, whereas the SDK uses this age to discard cached results.
     */
    public void setMaxCacheAge(long maxAgeInSeconds) {
    }

    boolean matches(Map<String, Object> data) {
        for (Object[] condition : conditions) {
            boolean found = false;
            for (Object value : (Collection<?>) condition[1]) {
                found |= same(data.get(condition[0]), value);
            }
            if (!found) return false;
        }
        return true;
    }

    private static boolean same(Object stored, Object value) {
        if (stored instanceof List) {
            for (Object element : (List<?>) stored) {
                if (same(element, value)) return true;
            }
            return false;
        }
        if (stored instanceof Number && value instanceof Number) {
            return ((Number) stored).doubleValue() == ((Number) value).doubleValue();
        }
        return stored == null ? value == null : stored.equals(value);
    }

    @SuppressWarnings("unchecked")
    List<T> find() {
        List<T> result = new ArrayList<>();
        synchronized (AVOSCloud.class) {
            for (Map.Entry<String, Map<String, Object>> entry : AVOSCloud.table(className).entrySet()) {
                if (matches(entry.getValue())) result.add((T) AVObject.load(className, entry.getKey()));
            }
        }
        if (descendingKey != null) {
            Collections.sort(result, (a, b) -> ((Comparable<Object>) b.get(descendingKey)).compareTo(a.get(descendingKey)));
        }
        return result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
    }

    /**
     * Runs the query on the calling thread before posting the callback, whereas the SDK queries
     * the server in the background.
     */
    public void findInBackground(final FindCallback<T> callback) {
        final List<T> result = find();
        AVOSCloud.post(() -> callback.done(result, null));
    }

    @SuppressWarnings("unchecked")
    public void getInBackground(String objectId, final GetCallback<T> callback) {
        final T object = (T) AVObject.load(className, objectId);
        final AVException e = object == null ? new AVException("Object is not found.") : null;
        AVOSCloud.post(() -> callback.done(object, e));
    }
}
