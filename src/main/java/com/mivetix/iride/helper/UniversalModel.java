/*
 * A string-keyed bag of values with optional per-key defaults, plus a list recording key order.
 * get falls back to the default when the stored value is null or an empty string; remove and clear
 * drop a key from all three collections.
 */
package com.mivetix.iride.helper;

import java.util.ArrayList;
import java.util.HashMap;

public class UniversalModel {

    private HashMap<String, Object> mValues;
    private HashMap<String, Object> mDefaultValues;
    private ArrayList<String> mKeys;

    public UniversalModel() {
        mValues = new HashMap<String, Object>();
        mDefaultValues = new HashMap<String, Object>();
        mKeys = new ArrayList<String>();
    }

    /**
     * Only null and the empty string count as undefined; 0, false or an empty collection count as
     * defined.
     */
    private static <T> boolean isUndefined(T value) {
        if (value != null) {
            if (value instanceof String) {
                return ((String) value).isEmpty();
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public String[] getKeys() {
        String[] result = new String[mKeys.size()];
        return mKeys.toArray(result);
    }

    public <T> void set(String key, T value) {
        if (mValues.get(key) == null) mValues.remove(key);
        // A key is listed once, at its first set, so getKeys keeps first-insertion order and later
        // sets do not move it.
        if (mKeys.indexOf(key) == -1) mKeys.add(key);
        mValues.put(key, value);
    }

    public <T> void set(String key, T value, T defaultValue) {
        set(key, value);
        if (mDefaultValues.get(key) == null) mDefaultValues.remove(key);
        mDefaultValues.put(key, defaultValue);
    }

    public <T> T get(String key) {
        Object result = mValues.get(key);
        if (isUndefined(result)) {
            // Fall back to the default only when one is set
            Object defaultValue = mDefaultValues.get(key);
            // Example: set("a", "", "x") makes get("a") return "x"; set("a", null) with no default
            // returns null.
            if (defaultValue != null) {
                result = defaultValue;
            }
        }
        return (T) result;
    }

    public <T> T remove(String key) {
        Object result = get(key);
        // Nothing is removed when both value and default are null, so such a key stays listed in
        // getKeys.
        if (result != null) {
            mKeys.remove(key);
            mValues.remove(key);
            mDefaultValues.remove(key);
        }
        return (T) result;
    }

    public void clear() {
        mDefaultValues.clear();
        mValues.clear();
        mKeys.clear();
    }

    public boolean isExists(String key) {
        // Looks only at the stored value, not the default, and an empty string counts as existing
        // here although get would fall back.
        return mValues.get(key) != null;
    }

    public boolean isEmpty() {
        // A key set to null still has an entry, so set("a", null) makes this false.
        return mValues.isEmpty();
    }
}
