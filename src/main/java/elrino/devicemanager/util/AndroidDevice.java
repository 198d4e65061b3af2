/*
 * Static helpers that describe the phone for display: its Bluetooth name, a manufacturer-and-model
 * label, the release string, the SDK level and the VERSION_CODES name of that level. Each call
 * reads the current values and keeps no state.
 */
package elrino.devicemanager.util;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;

public class AndroidDevice {
    public static String getDeviceName() {
        String name;

        // Any Throwable and a null adapter both yield "unknown", so callers always get a string.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            name = (adapter != null ? adapter.getName() : "unknown");
        } catch (Throwable t) {
            name = "unknown";
        }

        return name;
    }

    public static String getDeviceHardwareName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it. Example: maker "abc"
        // with model "abc X1" gives "Abc X1", and model "X1" gives "Abc X1" as well.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidVersionName() {
        // Scans the public fields of VERSION_CODES by reflection. The first field whose value
        // equals SDK_INT gives the name, and "" is returned if none does.
        Field[] fields = Build.VERSION_CODES.class.getFields();

        String codeName = "";
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                // For static int fields the object passed in is ignored. A field that can't be
                // read as an int throws, and that field keeps -1 so it never matches.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException | NullPointerException | IllegalAccessException e) {
                e.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT && codeName.isEmpty()) {
                codeName = fieldName;
            }
        }


        return codeName;
    }

    public static int getAndroidSDK() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Upper-cases the first letter of the string and the first letter after each whitespace
     * character, and leaves other characters as they are. Example: "ab cd" gives "Ab Cd" and "1ab"
     * gives "1Ab". Null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }
}
