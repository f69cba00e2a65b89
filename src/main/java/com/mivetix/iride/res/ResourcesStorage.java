/*
 * Caches Android resource values in a static two-level map, keyed first by resource kind and then
 * by resource id, so each value is loaded from Resources once and then returned from memory. Typed
 * getters call getValue, which looks in the cache and on a miss calls loadValue. loadValue uses
 * the kind to choose the Resources method, and the getter casts the boxed result back.
 */
package com.mivetix.iride.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.HashMap;

public class ResourcesStorage {

    /**
     * Keyed by id only, not by Context, so a value loaded through the first Context is returned
     * for every later one, even if that context's configuration differs.
     */
    private static HashMap<ResourceClass, HashMap<Integer, Object>> mValues = new HashMap<ResourceClass, HashMap<Integer, Object>>();

    private static Object loadValue(Context c, int id, ResourceClass rc) {
        Resources r = c.getResources();
        switch (rc) {
            case BOOLEAN:
                return r.getBoolean(id);
            case COLOR:
                return r.getColor(id);
            case DIMENSION:
                return r.getDimension(id);
            case DRAWABLE:
                // Drawables and animations are cached too, so every caller gets the same object
                // for a given id and changes made to it are shared.
                return r.getDrawable(id);
            case ANIMATION:
                return AnimationUtils.loadAnimation(c, id);
            case INTEGER:
                return r.getInteger(id);
            case STRING:
                return r.getString(id);
            case STRING_ARRAY:
                return r.getStringArray(id);
            case INTEGER_ARRAY:
                return r.getIntArray(id);
            default:
                return null;
        }
    }

    //Caches loaded resource values per resource class and id
    private static Object getValue(Context c, int id, ResourceClass rc) {
        Object res = null;
        HashMap<Integer, Object> hp = mValues.get(rc);
        // The inner map for a kind is created lazily on its first request.
        if (hp == null) {
            hp = new HashMap<Integer, Object>();
            mValues.put(rc, hp);
        }
        res = hp.get(id);
        if (res == null) {
            res = loadValue(c, id, rc);
            // Null results are not stored, so a later call loads again.
            if (res == null)
                return null;
            hp.put(id, res);
        }
        return res;
    }

    public static boolean getBoolean(Context c, int id) {
        return (Boolean) getValue(c, id, ResourceClass.BOOLEAN);
    }

    public static int getInteger(Context c, int id) {
        return (Integer) getValue(c, id, ResourceClass.INTEGER);
    }

    public static int[] getIntegerArray(Context c, int id) {
        return (int[]) getValue(c, id, ResourceClass.INTEGER_ARRAY);
    }

    public static int getColor(Context c, int id) {
        return (Integer) getValue(c, id, ResourceClass.COLOR);
    }

    public static String getString(Context c, int id) {
        return (String) getValue(c, id, ResourceClass.STRING);
    }

    public static String getString(Context c, int id, Object... args) {
        // Formats the cached text with args; for example, a resource of "%d rides" with 3 gives "3
        // rides".
        return String.format(getString(c, id), args);
    }

    public static String[] getStringArray(Context c, int id) {
        return (String[]) getValue(c, id, ResourceClass.STRING_ARRAY);
    }

    public static float getDimension(Context c, int id) {
        return (Float) getValue(c, id, ResourceClass.DIMENSION);
    }

    public static Drawable getDrawable(Context c, int id) {
        return (Drawable) getValue(c, id, ResourceClass.DRAWABLE);
    }

    public static Animation getAnimation(Context c, int id) {
        return (Animation) getValue(c, id, ResourceClass.ANIMATION);
    }

    private enum ResourceClass {
        BOOLEAN, COLOR, INTEGER, INTEGER_ARRAY, STRING, STRING_ARRAY, DIMENSION, DRAWABLE, ANIMATION
    }
}
