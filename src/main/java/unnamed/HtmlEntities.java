/*
 * Maps entity names to single characters in one lazily built instance: the constructor fills the
 * table and lookup reads it. Names are matched exactly, so case matters, and Alpha has no
 * lowercase entry. The table is never changed after construction.
 */
package unnamed;

import java.util.Hashtable;

public final class HtmlEntities {
    private Hashtable entities = new Hashtable();
    private static HtmlEntities instance;

    private HtmlEntities() {
        this.add("ldquo", '\u201c');
        this.add("mdash", '\u2014');
        this.add("ndash", '–');
        this.add("lsquo", '‘');
        this.add("rsquo", '’');
        this.add("sbquo", '‚');
        this.add("bdquo", '„');
        this.add("hellip", '…');
        this.add("rdquo", '”');
        this.add("darr", '↓');
        this.add("uarr", '↑');
        this.add("rarr", '→');
        this.add("quot", '\"');
        this.add("amp", '&');
        this.add("apos", '\'');
        this.add("lt", '<');
        this.add("gt", '>');
        this.add("nbsp", ' ');
        this.add("cent", '\u00a2');
        this.add("pound", '\u00a3');
        this.add("curren", '\u00a4');
        this.add("yen", '\u00a5');
        this.add("brvbar", '\u00a6');
        this.add("sect", '\u00a7');
        this.add("uml", '\u00a8');
        this.add("copy", '\u00a9');
        this.add("ordf", 'ª');
        this.add("laquo", '«');
        this.add("not", '¬');
        this.add("reg", '®');
        this.add("macr", '¯');
        this.add("deg", '°');
        this.add("plusmn", '±');
        this.add("sup2", '²');
        this.add("sup3", '³');
        this.add("acute", '´');
        this.add("micro", 'µ');
        this.add("para", '¶');
        this.add("middot", '·');
        this.add("cedil", '¸');
        this.add("sup1", '¹');
        this.add("ordm", 'º');
        this.add("raquo", '»');
        this.add("frac14", '¼');
        this.add("frac12", '½');
        this.add("frac34", '¾');
        this.add("Alpha", 'Α');
    }

    /**
     * Synchronized so two threads asking at the same time for the first time cannot build two
     * tables.
     */
    public static synchronized HtmlEntities getInstance() {
        if (instance == null) {
            instance = new HtmlEntities();
        }

        return instance;
    }

    /**
     * Returns null for any name not added in the constructor.
     */
    public final Character lookup(String name) {
        return (Character) this.entities.get(name);
    }

    /**
     * A later add with the same name would replace the earlier character.
     */
    private void add(String name, char ch) {
        this.entities.put(name, new Character(ch));
    }
}
