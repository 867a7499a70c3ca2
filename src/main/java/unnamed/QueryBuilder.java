/*
 * Builds a "key=value&key=value" query string from params. Plain values are URL-encoded, and
 * $-references are replaced with text from a table of page fields. The pairs come in Hashtable key
 * order, which is not fixed.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds URL query strings from the parameters, expanding $-variables from
 * the page's fields
 */
public final class QueryBuilder {
	String method = "GET";

	Hashtable params = new Hashtable();

	/**
	 * Build query string according to the current HTML environment
	 */
	public final String buildQuery(Hashtable htmlFields) {
		Enumeration names;
		StringBuffer querys = new StringBuffer();
		names = this.params.keys();

		while (names.hasMoreElements()) {
			String key = (String) names.nextElement();
			String value = (String) this.params.get(key); // Encode field
			// For values containing '$', expand encodes only the substituted field text, not the
			// literal parts around it.
			if(value.indexOf('$') >= 0){
				value = expand(value, htmlFields);
			}else{
				value = StringUtil.encode (value, false);
			}

			if (querys.length() == 0){
				querys.append(key).append('=').append(value);
			}else{
				querys.append('&').append(key).append('=').append(value);
			}
		}
		return (querys.toString());
	}
	
	
	/**
	 * Extended environment string variables
	 */
	public static String expand(String str, Hashtable fields) {
		String prefix = null;
		String exp = null;
		String tmp = null;

		if (str != null && str.length() > 0) {
			while (true) {
				int start_index = str.indexOf('$');
				// Example: "a$(q)b" with field q holding "x" gives prefix "a", exp "q" and tail
				// "b", so str becomes "a" + "x" + "b"; the loop then searches again for '$'.
				int bracket_end = str.indexOf(")", start_index);
				int ampersand_index = str.indexOf('&', start_index);

				if (start_index < 0) {
					return str;
				}

				prefix = str.substring(0, start_index);

				if (bracket_end > start_index) { // $(name)
					tmp = str.substring(bracket_end + 1);
					exp = str.substring(start_index + 2, bracket_end);
				} else if (ampersand_index > start_index) { // $name&...
					tmp = str.substring(ampersand_index);
					exp = str.substring(start_index + 1, ampersand_index);
				} else {
					tmp = "";
					exp = str.substring(start_index + 1);
				}

				// A ":suffix" on the name is dropped before lookup, so "$(q:5)" reads field q.
				int limit_index = exp.indexOf(':');
				if (limit_index >= 0) {
					exp = exp.substring(0, limit_index);
				}

				Object start_obj = null;

				start_obj = fields.get(exp);
				if (start_obj instanceof TextValue) {
					str = prefix
							+ StringUtil.encode(((TextValue) start_obj).getText(),
									false) + tmp;
				} else {
					// An unknown name, or an entry that is not a TextValue, is replaced by
					// nothing.
					str = prefix + tmp;
				}
			}
		}
		return "";
	}

}
