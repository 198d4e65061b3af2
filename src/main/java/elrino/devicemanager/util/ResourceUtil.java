/*
 * Resolves Android string and drawable resources by name, first from maps filled once by
 * reflecting over the fields of R.string and R.drawable, then by asking Resources.getIdentifier
 * with the stored package name. init must run before any lookup, because both the reflection pass
 * and the fallback read the static resources field. Names with dots are matched against the maps
 * with dots turned into underscores, while the fallback receives the name unchanged. A missing
 * string comes back as "" and a missing icon as 0.
 */
package elrino.devicemanager.util;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.HashMap;

import elrino.devicemanager.R;

public class ResourceUtil
{
	static private Resources resources;
	static private String packageName;

	static public void init(Resources res, String packageName) {
		resources = res;
		ResourceUtil.packageName = packageName;
	}

	static private HashMap<String, String> strings = null;

	/**
	 * Runs only on the first lookup. A field whose value can't be read or resolved is logged and
	 * left out, so the remaining fields still load.
	 */
	static private void loadStrings() {
		if (strings == null) {
			strings = new HashMap<String, String>();
			Field[] fields = R.string.class.getFields();
			for (Field field : fields) {
				try {
					int res = field.getInt(R.string.class);
					strings.put(field.getName(), resources.getString(res));
				} catch(Exception ex) {
					ErrorLogger.print("Error getting res", ex);
					ex.printStackTrace();
				}
			}
		}
	}

	static private String alternateGetStringValue(String varname) {
		// getIdentifier returns 0 when the package has no string of that name.
		int res = resources.getIdentifier(varname, "string", packageName);
		if (res == 0)
			return "";
		return resources.getString(res);
	}

	static private boolean alternateHasStringValue(String varname) {
		int res = resources.getIdentifier(varname, "string", packageName);
		if (res == 0)
			return false;
		return true;
	}

	public static String getResourceString(String varname) {
		loadStrings();
		// For example "menu.title" is looked up as key "menu_title", which matches the R field
		// name.
		String key = varname.replace('.', '_');
		if (strings.containsKey(key))
			return strings.get(key);
		if (alternateHasStringValue(varname)) {
			String result = alternateGetStringValue(varname);
			// Stores the fallback result in the string map under the name exactly as given.
			strings.put(varname, result);
			return result;
		} else {
			return "";
		}
	}

	public static boolean hasResourceString(String varname) {
		loadStrings();
		String key = varname.replace('.', '_');
		if (strings.containsKey(key))
			return true;
		if (alternateHasStringValue(varname))
			return true;
		return false;
	}

	static private HashMap<String, Integer> icons = null;

	static private void loadIcons() {
		if (icons == null) {
			icons = new HashMap<String, Integer>();
			Field[] fields = R.drawable.class.getFields();
			for (Field field : fields) {
				try {
					// Stores the resource id, not the drawable, so callers receive an int id.
					icons.put(field.getName(), field.getInt(R.drawable.class));
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	static private int alternateGetIconValue(String varname) {
		return resources.getIdentifier(varname, "drawable", packageName);
	}

	static private boolean alternateHasIconValue(String varname) {
		int res = alternateGetIconValue(varname);
		if (res != 0)
			return true;
		return false;
	}

	public static boolean hasResourceIcon(String varname) {
		loadIcons();
		String key = varname.replace('.', '_');
		if (icons.containsKey(key))
			return true;
		if (alternateHasIconValue(varname))
			return true;
		return false;
	}

	public static int getResourceIcon(String varname) {
		loadIcons();
		String key = varname.replace('.', '_');
		if (icons.containsKey(key))
			return icons.get(key);
		if (alternateHasIconValue(varname)) {
			int res = alternateGetIconValue(varname);
			icons.put(varname, res);
			return res;
		} else {
			return 0;
		}
	}
}
