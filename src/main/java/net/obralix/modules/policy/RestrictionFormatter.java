package net.obralix.modules.policy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jalnero.junos.pulse.android.util.Log;

/**
 * Puts an app rule's managed-configuration values, as they arrive from the policy JSON, into the
 * types the restrictions bundle takes: whole numbers (the JSON reader gives Double or Long) become
 * Integer and lists become String[]. Strings and booleans stay as they are; other values are left
 * for the bundle writer to skip.
 */
public class RestrictionFormatter {

    public void format(String packageName, Map<String, Object> restrictions) {
        for (Map.Entry<String, Object> entry : restrictions.entrySet()) {
            Object value = entry.getValue();
            // Double and Long become Integer through intValue, so 3.0 gives 3. Values that are
            // already Integer are left untouched.
            if (value instanceof Number && !(value instanceof Integer)) {
                entry.setValue(((Number) value).intValue());
            } else if (value instanceof List) {
                List<String> items = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    // Whole-number items print without a decimal, so 5.0 gives "5", while 2.5
                    // stays "2.5".
                    items.add(item instanceof Number && ((Number) item).doubleValue() == ((Number) item).longValue()
                            ? String.valueOf(((Number) item).longValue()) : String.valueOf(item));
                }
                // setValue on an entry leaves the map's structure unchanged, so it is allowed
                // during this iteration.
                entry.setValue(items.toArray(new String[0]));
            }
        }
        Log.d("formatted restrictions for " + packageName);
    }
}
