/*
 * Holds a target URL, a method that defaults to GET and a table of form parameters, and turns the
 * parameters into a URL-encoded query. Parameter order follows Hashtable enumeration, not
 * insertion order.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class HttpRequest {
    String url;
    String method = "GET";
    Hashtable params = new Hashtable();

    public final String buildQuery() {
        Enumeration names = this.params.keys();

        String[] choices = null;
        String encoded = null;
        StringBuffer buffer = new StringBuffer();

        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String text = null;
            Object field = this.params.get(name);
            // A ChoiceItem is read through TextValue. When its text holds ';' after the first
            // character, each part becomes its own pair under the same name. Example: name c with
            // text a;b gives c=a&c=b.
            if (field instanceof ChoiceItem) {
                text = ((TextValue) field).getText();
                // several selected choices are joined by ';'
                if (text.indexOf(59) > 0) {
                    choices = StringUtil.split(text, ";");

                    for (int i = 0; i < choices.length; ++i) {
                        choices[i] = StringUtil.encode(choices[i], false);
                        if (buffer.length() == 0) {
                            buffer.append(name).append('=').append(choices[i]);
                        } else {
                            buffer.append('&').append(name).append('=').append(choices[i]);
                        }
                    }
                    continue;
                }
            } else if (field instanceof TextValue) {
                text = ((TextValue) field).getText();
            } else if (field instanceof String) {
                text = (String) field;
            }

            // An unchecked CheckBoxField sends nothing, and a checked one sends its text.
            if (field instanceof CheckBoxField) {
                boolean checked;
                if (!(checked = ((CheckBoxField) field).checked)) {
                    continue;
                }
            }

            encoded = StringUtil.encode(text, false);
            // '&' goes only between pairs, never before the first.
            if (buffer.length() == 0) {
                buffer.append(name).append('=').append(encoded);
            } else {
                buffer.append('&').append(name).append('=').append(encoded);
            }
        }

        return buffer.toString();
    }
}
