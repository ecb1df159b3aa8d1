// Stand-in for the unavailable AVOS Cloud SDK: an object of a named class with its own field map.
// Saving writes the fields into the in-process store (objects as references); reading a field
// turns stored references back into objects loaded from the store.
package com.avos.avoscloud;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVObject {
    final String className;
    String objectId;
    final Map<String, Object> fields = new HashMap<>();

    public AVObject(String className) {
        this.className = className;
    }

    public static AVObject createWithoutData(String className, String objectId) {
        AVObject object = "_User".equals(className) ? new AVUser()
                : "_File".equals(className) ? new AVFile()
                : "_Status".equals(className) ? new AVStatus() : new AVObject(className);
        object.objectId = objectId;
        return object;
    }

    /** A new instance holding the stored fields, or null when the store has no such object. */
    static AVObject load(String className, String objectId) {
        synchronized (AVOSCloud.class) {
            Map<String, Object> data = AVOSCloud.table(className).get(objectId);
            if (data == null) return null;
            AVObject object = createWithoutData(className, objectId);
            object.fields.putAll(data);
            object.fields.remove("password");
            return object;
        }
    }

    public String getObjectId() {
        return objectId;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    Object get(String key) {
        return decode(fields.get(key));
    }

    public String getString(String key) {
        return (String) get(key);
    }

    public int getInt(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(get(key));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public Date getCreatedAt() {
        return getDate("createdAt");
    }

    public List getList(String key) {
        return (List) get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key, Class<T> type) {
        return (List<T>) get(key);
    }

    /** The stored values themselves (files, users, numbers), not their JSON forms. */
    public JSONArray getJSONArray(String key) {
        List<?> list = getList(key);
        if (list == null) return null;
        JSONArray array = new JSONArray();
        for (Object value : list) array.put(value);
        return array;
    }

    public AVFile getAVFile(String key) {
        return (AVFile) get(key);
    }

    public AVUser getAVUser(String key) {
        return (AVUser) get(key);
    }

    public AVGeoPoint getAVGeoPoint(String key) {
        return (AVGeoPoint) get(key);
    }

    public void addUnique(String key, Object value) {
        addAllUnique(key, Collections.singletonList(value));
    }

    @SuppressWarnings("unchecked")
    public void addAllUnique(String key, Collection<?> values) {
        List<Object> list = getList(key);
        if (list == null) list = new ArrayList<>();
        for (Object value : values) {
            if (!list.contains(value)) list.add(value);
        }
        put(key, list);
    }

    public void removeAll(String key, Collection<?> values) {
        List<?> list = getList(key);
        if (list != null) {
            list.removeAll(values);
            put(key, list);
        }
    }

    void saveNow() throws AVException {
        synchronized (AVOSCloud.class) {
            if (objectId == null) objectId = AVOSCloud.newId();
            Map<String, Map<String, Object>> table = AVOSCloud.table(className);
            Map<String, Object> data = table.get(objectId);
            if (data == null) {
                table.put(objectId, data = new HashMap<>());
                fields.put("createdAt", AVOSCloud.newDate());
            }
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                data.put(entry.getKey(), encode(entry.getValue()));
            }
        }
    }

    AVException trySave() {
        try {
            saveNow();
            return null;
        } catch (AVException e) {
            return e;
        }
    }

    void delete() {
        synchronized (AVOSCloud.class) {
            AVOSCloud.table(className).remove(objectId);
        }
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    /**
     * In this stub the save runs at once on the calling thread, and only the callback is posted.
     * The AVOS Cloud SDK saves over the network away from the calling thread. Offline, nothing is
     * written here, and only the error reaches the callback.
     */
    public void saveInBackground(final SaveCallback callback) {
        AVException offline = AVOSCloud.networkError();
        final AVException e = offline != null ? offline : trySave();
        if (callback != null) AVOSCloud.post(() -> callback.done(e));
    }

    /**
     * In this stub the save happens immediately and ignores both the network state and any error.
     * The AVOS Cloud SDK keeps the save and retries it when a connection returns.
     */
    public void saveEventually() {
        trySave();
    }

    /** Loads the stored fields over the local ones. */
    private AVException refresh() {
        AVObject stored = objectId == null ? null : load(className, objectId);
        if (stored == null) return new AVException("Object is not found.");
        fields.putAll(stored.fields);
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends AVObject> void fetchInBackground(final GetCallback<T> callback) {
        // In this stub the fetch reads the store synchronously before posting the callback. The
        // AVOS Cloud SDK requests the object from the server in the background.
        final AVException e = refresh();
        AVOSCloud.post(() -> callback.done(e == null ? (T) this : null, e));
    }

    public <T extends AVObject> void fetchIfNeededInBackground(GetCallback<T> callback) {
        fetchInBackground(callback);
    }

    @SuppressWarnings("unchecked")
    public <T extends AVObject> void refreshInBackground(final RefreshCallback<T> callback) {
        final AVException e = refresh();
        AVOSCloud.post(() -> callback.done(e == null ? (T) this : null, e));
    }

    /** Stored form of a field value: objects become references (saved first if new). */
    static Object encode(Object value) throws AVException {
        if (value instanceof AVObject) {
            AVObject object = (AVObject) value;
            if (object.objectId == null) object.saveNow();
            return new Ref(object.className, object.objectId);
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) list.add(encode(element));
            return list;
        }
        if (value instanceof AVGeoPoint) return ((AVGeoPoint) value).copy();
        return value;
    }

    static Object decode(Object value) {
        if (value instanceof Ref) {
            Ref ref = (Ref) value;
            AVObject object = load(ref.className, ref.objectId);
            return object != null ? object : createWithoutData(ref.className, ref.objectId);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) list.add(decode(element));
            return list;
        }
        if (value instanceof AVGeoPoint) return ((AVGeoPoint) value).copy();
        return value;
    }

    /** Two instances of one stored object are equal. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AVObject) || objectId == null) return false;
        AVObject other = (AVObject) o;
        return className.equals(other.className) && objectId.equals(other.objectId);
    }

    /** The same for every object of a class, so it stays valid when a new object gets its id. */
    @Override
    public int hashCode() {
        return className.hashCode();
    }

    private static final class Ref {
        final String className;
        final String objectId;

        Ref(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }
    }
}
