/*
 * Builds a ZXing decode-hint map from an Intent's extras, using each hint type's enum name as the
 * extras key. Returns null when there are no extras or they are empty. Otherwise it returns a map
 * that may be empty.
 */
package app.scanner.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class IntentHints {
    private static final Pattern COMMA = Pattern.compile(",");
    private static final String TAG = "e";

    public static Map getHintsFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty()) {
            return null;
        }
        EnumMap hints = new EnumMap(DecodeHintType.class);
        for (DecodeHintType hint : DecodeHintType.values()) {
            // Character set, result-point callback and possible formats are never taken from
            // extras here.
            if (!(hint == DecodeHintType.CHARACTER_SET || hint == DecodeHintType.NEED_RESULT_POINT_CALLBACK || hint == DecodeHintType.POSSIBLE_FORMATS)) {
                String name = hint.name();
                if (extras.containsKey(name)) {
                    // Void-typed hints are flags: the key alone stores TRUE, whatever its extra
                    // holds.
                    if (hint.getValueType().equals(Void.class)) {
                        hints.put(hint, Boolean.TRUE);
                    } else {
                        Object value = extras.get(name);
                        // A value of the wrong type is logged and skipped instead of failing the
                        // whole call. A null extra also fails isInstance and is skipped.
                        if (hint.getValueType().isInstance(value)) {
                            hints.put(hint, value);
                        } else {
                            Log.w(TAG, "Ignoring hint " + hint + " because it is not assignable from " + value);
                        }
                    }
                }
            }
        }
        Log.i(TAG, "Hints from the Intent: " + hints);
        return hints;
    }
}
