/*
 * Parses "k:v,k:v" text into a map of trimmed strings; "a:1, b:2,c" gives {a=1, b=2}, since pieces
 * without exactly one colon are dropped.
 */
package stc.skymobi.netty.util;

import java.util.HashMap;
import java.util.Map;

public class StringUtils {
	
	public static Map stringToMap(String value) {
		Map map = new HashMap();
		// Null input yields an empty map rather than an exception; a later duplicate key
		// overwrites an earlier one.
		if (value == null) {
			return map;
		}
		String[] split = value.split(",");
		for (String s : split) {
			String[] m = s.split(":");
			if (m.length == 2) {
				map.put(m[0].trim(), m[1].trim());
			}
		}
		return map;
	}
}
