/*
 * Provides null-tolerant readers for single fields of a parsed JSON object. Each reader returns a
 * fixed default when the object is null, when the key is absent or when reading throws. Exceptions
 * are printed rather than passed on. The defaults are null for strings and lists, 0 for numbers
 * and false for booleans, so a caller cannot tell an absent key from a stored zero or false.
 */
package com.beltatra.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public final class JsonHelper {
    public static String getString(JSONObject jsonObject, String key) {
        String value = null;
        try {
            // The null check comes first, so a null object never reaches containsKey.
            if (jsonObject != null && jsonObject.containsKey(key)) {
                value = jsonObject.getString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static long getLong(JSONObject jsonObject, String key) {
        long value = 0;
        try {
            if (jsonObject != null && jsonObject.containsKey(key)) {
                // getLong returns a boxed Long; if the key maps to JSON null, unboxing throws and
                // the catch leaves the result at 0.
                value = jsonObject.getLong(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static int getInt(JSONObject jsonObject, String key) {
        int value = 0;
        try {
            if (jsonObject != null && jsonObject.containsKey(key)) {
                value = jsonObject.getIntValue(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private static boolean getBoolean(JSONObject jsonObject, String key) {
        boolean value = false;
        try {
            if (jsonObject != null && jsonObject.containsKey(key)) {
                // This also unboxes a Boolean, so a JSON null value ends in the catch and returns
                // false.
                value = jsonObject.getBoolean(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private static ArrayList getList(JSONObject jsonObject, String key) {
        ArrayList list = null;
        try {
            if (jsonObject != null && jsonObject.containsKey(key)) {
                // The list is created only when the key exists, so a missing key gives null while
                // an empty array gives an empty list.
                list = new ArrayList();
                JSONArray array = jsonObject.getJSONArray(key);
                for (int i = 0; i < array.size(); i++) {
                    // Elements are copied as the library returns them, so nested objects and
                    // arrays keep their JSON types.
                    list.add(array.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during the copy throws away the partial list, so callers get null rather
            // than a truncated result.
            list = null;
        }
        return list;
    }
}
