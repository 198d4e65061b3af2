/*
 * Null-tolerant string equality helpers, a literal substring replacement and a formatter that
 * lists bytes as unsigned decimals.
 */
package elrino.devicemanager.util;

public class StringUtil
{
	static public boolean compare(String str1, String str2) {
		// Exactly one null gives false, and two nulls count as equal.
		if (str1 == null && str2 != null ||
			str1 != null && str2 == null)
			return false;
		if (str1 == null)
			return true;
		return str1.compareTo(str2) == 0;
	}
	static public boolean compareIgnoreCase(String str1, String str2) {
		if (str1 == null && str2 != null ||
			str1 != null && str2 == null)
			return false;
		if (str1 == null)
			return true;
		return str1.compareToIgnoreCase(str2) == 0;
	}
	static public String replace(String s, String toReplace, String replaceWith)
	{
		int pos = 0;
		int index;
		StringBuilder result = null;
		// Matches literally, not as a regular expression. With no match, the original string
		// object is returned without building anything.
		while ((index = s.indexOf(toReplace, pos)) != -1) {
			if (result == null)
				result = new StringBuilder();
			result.append(s, pos, index);
			result.append(replaceWith);
			pos = index + toReplace.length();
		}
		if (result == null)
			return s;
		result.append(s, pos, s.length());
		return result.toString();
	}
	
	public static String byteArray2String(byte[] buffer) {
		String s = "";
		for (byte b : buffer) {
			if (!s.isEmpty())
				s += ", ";
			// Masking with 0xFF prints each byte as 0..255, so {-1, 16} becomes "255, 16".
			s += (b & 0xFF);
		}
		return s;
	}
}
