/*
 * Logs an object's class, then each public field's name and value, to the Android log under the
 * tag DEBUG.
 */
package net.obralix.psui;

import android.util.Log;

import java.lang.reflect.Field;

public class DebugUtils {

    /**
     * obj must be non-null, because getClass on null throws NullPointerException.
     */
    public static void dumpFields(Object obj) {
        try {
            Log.d("DEBUG", "Class - " + obj.getClass());
            // getFields returns only public fields, inherited ones included, so non-public state
            // is not listed.
            for (Field field : obj.getClass().getFields()) {
                field.setAccessible(true);
                Log.d("DEBUG", "Field - \t" + field.getName() + " = " + field.get(obj));
            }
        } catch (IllegalAccessException e) {
            // An access failure is rethrown unchecked, so callers need no catch.
            throw new RuntimeException(e);
        }
    }
}
