// Part of the stand-in for the Parse server behind the Parse Android SDK (com.parse): the
// process-wide in-memory store of saved objects ("rows"), shared by every ParseObject and by the
// cloud functions in ParseCloud, plus the server-side work done after a save (a finished Game,
// v6's, or an ended UserGame, v7's, updates its players' History; the player an installation
// names is one that the cloud functions know).
package com.parse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class ParseStore {
    static final class Row {
        final String className;
        final String objectId;
        final Date createdAt = new Date();
        Date updatedAt = createdAt;
        final Map<String, Object> data = new HashMap<>();

        Row(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }
    }

    /** What a stored key holds in place of an object. */
    static final class Pointer {
        final String className;
        final String objectId;

        Pointer(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }
    }

    private static final Map<String, Row> rows = new LinkedHashMap<>();
    /** Players whose installation (this device) has ever named them. */
    static final Set<Long> pushPlayers = new HashSet<>();
    private static final Random random = new Random();

    static synchronized void save(ParseObject o) throws ParseException {
        Set<String> keys;
        Map<String, Number> increments;
        Row row;
        synchronized (o) {
            if (o.objectId == null) {
                row = insert(o.className);
                o.objectId = row.objectId;
                o.createdAt = row.createdAt;
            }
            row = rows.get(o.className + "/" + o.objectId);
            if (row == null) throw new ParseException(101, "Object not found.");
            keys = new HashSet<>(o.dirty);
            increments = new HashMap<>(o.increments);
            o.dirty.clear();
            o.increments.clear();
        }
        Object oldStatus = row.data.get("status");
        for (String key : keys) {
            Object value;
            synchronized (o) {
                value = o.data.get(key);
            }
            if (value == null) {
                row.data.remove(key);
            } else if (increments.containsKey(key)) {
                Number n = ParseObject.sum(row.data.get(key), increments.get(key));
                row.data.put(key, n);
                synchronized (o) {
                    o.data.put(key, n);
                }
            } else {
                // Unlike a Parse server, nothing checks the value against a class schema, so a key
                // may change type between saves without error 111.
                row.data.put(key, copyIn(value));
            }
        }
        row.updatedAt = new Date();
        o.updatedAt = row.updatedAt;
        afterSave(row, oldStatus);
    }

    static synchronized void fetch(ParseObject o) throws ParseException {
        Row row = o.objectId == null ? null : rows.get(o.className + "/" + o.objectId);
        if (row == null) throw new ParseException(101, "Object not found.");
        synchronized (o) {
            fill(o, row, 0);
        }
    }

    /** Drops the object's changes since its last save or fetch, restoring the stored values. */
    static synchronized void revert(ParseObject o) {
        Row row = o.objectId == null ? null : rows.get(o.className + "/" + o.objectId);
        synchronized (o) {
            for (String key : o.dirty) {
                // Unlike the SDK, which restores the last values received from the server without
                // a request, this reads the current row, so a change saved through another object
                // since this one's last fetch shows up here.
                if (row != null && row.data.containsKey(key)) o.data.put(key, copyOut(row.data.get(key), 0));
                else o.data.remove(key);
            }
            o.dirty.clear();
            o.increments.clear();
        }
    }

    static synchronized Row insert(String className) {
        String id;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 10; i++) b.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(62)));
            id = b.toString();
        } while (rows.containsKey(className + "/" + id));
        Row row = new Row(className, id);
        rows.put(className + "/" + id, row);
        return row;
    }

    static synchronized Row row(String className, String objectId) {
        return rows.get(className + "/" + objectId);
    }

    static synchronized List<Row> rows(String className) {
        List<Row> list = new ArrayList<>();
        for (Row row : rows.values()) {
            if (row.className.equals(className)) list.add(row);
        }
        return list;
    }

    /** A client-side object holding a copy of the row, as the server sends it. */
    static synchronized ParseObject toObject(Row row) {
        ParseObject o = ParseObject.create(row.className);
        fill(o, row, 0);
        return o;
    }

    private static void fill(ParseObject o, Row row, int depth) {
        o.objectId = row.objectId;
        o.createdAt = row.createdAt;
        o.updatedAt = row.updatedAt;
        o.data.clear();
        o.dirty.clear();
        o.increments.clear();
        for (Map.Entry<String, Object> e : row.data.entrySet()) o.data.put(e.getKey(), copyOut(e.getValue(), depth));
        o.dataAvailable = true;
    }

    private static Object copyIn(Object v) throws ParseException {
        if (v instanceof ParseObject) {
            ParseObject child = (ParseObject) v;
            if (child.objectId == null || !child.dirty.isEmpty()) save(child);
            return new Pointer(child.className, child.objectId);
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) v) list.add(copyIn(item));
            return list;
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) map.put(e.getKey(), copyIn(e.getValue()));
            return map;
        }
        return copyValue(v);
    }

    /** Pointers are sent with the pointed object's data (two levels deep), as an "include" would. */
    private static Object copyOut(Object v, int depth) {
        if (v instanceof Pointer) {
            Pointer p = (Pointer) v;
            ParseObject o = ParseObject.create(p.className);
            o.objectId = p.objectId;
            Row row = rows.get(p.className + "/" + p.objectId);
            // Unlike a plain Parse fetch or query, which returns pointers without data unless an
            // include asks for it, every pointer here comes back filled down to two levels; deeper
            // pointers, and pointers to rows not in the store, stay unfetched.
            if (row != null && depth < 2) {
                fill(o, row, depth + 1);
            } else {
                o.dataAvailable = false;
            }
            return o;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) v) list.add(copyOut(item, depth));
            return list;
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) map.put(e.getKey(), copyOut(e.getValue(), depth));
            return map;
        }
        return copyValue(v);
    }

    private static Object copyValue(Object v) {
        try {
            if (v instanceof JSONArray) return new JSONArray(v.toString());
            if (v instanceof JSONObject) return new JSONObject(v.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (v instanceof Date) return new Date(((Date) v).getTime());
        return v;
    }

    private static void afterSave(Row row, Object oldStatus) {
        if (row.className.equals("_Installation") && row.data.get("playerID") instanceof Number) {
            pushPlayers.add(((Number) row.data.get("playerID")).longValue());
        }
        if (row.className.equals("Game") && "finished".equals(row.data.get("status")) && !"finished".equals(oldStatus)) {
            ParseCloud.gameFinished(row);
        }
        if (row.className.equals("UserGame") && "ended".equals(row.data.get("status")) && !"ended".equals(oldStatus)) {
            ParseCloud.userGameEnded(row);
        }
    }
}
