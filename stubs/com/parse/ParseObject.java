// Stand-in for the Parse Android SDK's ParseObject (com.parse): a keyed object saved into and
// fetched from this process's in-memory store (ParseStore) instead of a Parse server. Like the
// real SDK, a save sends only the keys changed since the last save or fetch, and callbacks run on
// the main thread. Written from how the app calls it.
package com.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParseObject {
    private static final Map<String, Class<? extends ParseObject>> subclasses = new HashMap<>();

    final String className;
    String objectId;
    Date createdAt;
    Date updatedAt;
    /** False for a pointer whose data has not been read from the store. */
    boolean dataAvailable = true;
    final Map<String, Object> data = new HashMap<>();
    /** Keys changed since the last save or fetch (a removed key is dirty and absent from data). */
    final Set<String> dirty = new HashSet<>();
    /** Pending increments, applied to the stored value on save. */
    final Map<String, Number> increments = new HashMap<>();

    /** For subclasses: the class name comes from their @ParseClassName. */
    public ParseObject() {
        this(null);
    }

    ParseObject(String className) {
        ParseClassName name = getClass().getAnnotation(ParseClassName.class);
        this.className = name != null ? name.value() : className;
    }

    public static void registerSubclass(Class<? extends ParseObject> subclass) {
        synchronized (subclasses) {
            subclasses.put(subclass.getAnnotation(ParseClassName.class).value(), subclass);
        }
    }

    /** A new object of the class, of its registered subclass when there is one. */
    public static ParseObject create(String className) {
        Class<? extends ParseObject> subclass;
        synchronized (subclasses) {
            subclass = subclasses.get(className);
        }
        if (subclass == null) return new ParseObject(className);
        try {
            return subclass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + subclass, e);
        }
    }

    /** A pointer to the object of that class and id; fetch() reads its data. */
    public static <T extends ParseObject> T createWithoutData(Class<T> subclass, String objectId) {
        try {
            T o = subclass.getDeclaredConstructor().newInstance();
            o.objectId = objectId;
            o.dataAvailable = false;
            return o;
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + subclass, e);
        }
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public synchronized void put(String key, Object value) {
        if (value == null) throw new IllegalArgumentException("value may not be null.");
        data.put(key, value);
        dirty.add(key);
        increments.remove(key);
    }

    public synchronized Object get(String key) {
        return data.get(key);
    }

    public synchronized boolean containsKey(String key) {
        return data.containsKey(key);
    }

    public boolean has(String key) {
        return containsKey(key);
    }

    public synchronized void remove(String key) {
        data.remove(key);
        dirty.add(key);
        increments.remove(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v instanceof String ? (String) v : null;
    }

    public Number getNumber(String key) {
        Object v = get(key);
        return v instanceof Number ? (Number) v : null;
    }

    public int getInt(String key) {
        Number n = getNumber(key);
        return n != null ? n.intValue() : 0;
    }

    public long getLong(String key) {
        Number n = getNumber(key);
        return n != null ? n.longValue() : 0;
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public Date getDate(String key) {
        Object v = get(key);
        return v instanceof Date ? (Date) v : null;
    }

    public JSONArray getJSONArray(String key) {
        Object v = get(key);
        if (v instanceof List) return new JSONArray((List<?>) v);
        return v instanceof JSONArray ? (JSONArray) v : null;
    }

    public JSONObject getJSONObject(String key) {
        Object v = get(key);
        if (v instanceof Map) return new JSONObject((Map<?, ?>) v);
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    public ParseObject getParseObject(String key) {
        Object v = get(key);
        return v instanceof ParseObject ? (ParseObject) v : null;
    }

    public void add(String key, Object value) {
        List<Object> list = getList(key);
        list.add(value);
        put(key, list);
    }

    public void addAll(String key, Collection<?> values) {
        List<Object> list = getList(key);
        list.addAll(values);
        put(key, list);
    }

    public void addUnique(String key, Object value) {
        List<Object> list = getList(key);
        if (!list.contains(value)) list.add(value);
        put(key, list);
    }

    private List<Object> getList(String key) {
        Object v = get(key);
        List<Object> list = new ArrayList<>();
        if (v instanceof List) list.addAll((List<?>) v);
        if (v instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(((JSONArray) v).opt(i));
        }
        return list;
    }

    public void increment(String key) {
        increment(key, 1);
    }

    public synchronized void increment(String key, Number amount) {
        data.put(key, sum(data.get(key), amount));
        dirty.add(key);
        increments.put(key, sum(increments.get(key), amount));
    }

    static Number sum(Object a, Number b) {
        Number x = a instanceof Number ? (Number) a : 0;
        if (x instanceof Double || x instanceof Float || b instanceof Double || b instanceof Float) {
            return x.doubleValue() + b.doubleValue();
        }
        long s = x.longValue() + b.longValue();
        return s == (int) s ? (Number) (int) s : (Number) s;
    }

    public void revert() {
        ParseStore.revert(this);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        ParseException error = null;
        try {
            ParseStore.save(this);
        } catch (ParseException e) {
            error = e;
        }
        final ParseException e = error;
        if (callback != null) Parse.post(() -> callback.done(e));
    }

    /** In this stand-in the store is always reachable, so this saves at once like saveInBackground. */
    public void saveEventually() {
        saveInBackground(null);
    }

    public void saveEventually(SaveCallback callback) {
        saveInBackground(callback);
    }

    @SuppressWarnings("unchecked")
    public <T extends ParseObject> T fetch() throws ParseException {
        ParseStore.fetch(this);
        return (T) this;
    }

    /**
     * Reads the object again from the store on a thread of its own, as the SDK reads the server;
     * the callback runs on the main thread.
     */
    @SuppressWarnings("unchecked")
    public <T extends ParseObject> void fetchInBackground(final GetCallback<T> callback) {
        new Thread(() -> {
            ParseException error = null;
            try {
                ParseStore.fetch(this);
            } catch (ParseException e) {
                error = e;
            }
            final ParseException e = error;
            if (callback != null) Parse.post(() -> callback.done(e == null ? (T) this : null, e));
        }).start();
    }

    @SuppressWarnings("unchecked")
    public <T extends ParseObject> T fetchIfNeeded() throws ParseException {
        if (!dataAvailable) ParseStore.fetch(this);
        return (T) this;
    }
}
