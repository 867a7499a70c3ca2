/*
 * Maps tag names to the integer ids that PageParser switches on as tag kinds. getInstance builds
 * the single table on first use, registering each name, and returns that same object afterwards.
 * getTagId looks names up, and register runs only during that first build. Ids 0, 7, 23, 24 and 36
 * are registered but have no case in the parser switch, so those tags fall to its default.
 */
package unnamed;

import java.util.Hashtable;

/** Singleton tag name collection */
public final class TagTable
{
    /** Singleton instance of the tag registry */
    private static TagTable instance;

    /** Tag registry: tag name to numeric id */
    private final Hashtable tags = new Hashtable();

    /** Singleton object instance factory */
    public static synchronized TagTable getInstance()
    {
        // The method is synchronized, so concurrent first calls cannot build two tables.
        if (instance != null) {
            return instance;
        }

        instance = new TagTable();

        // Register known tags
        instance.register("UNDEFINED", 0);
        instance.register("head", 1);
        instance.register("meta", 2);
        instance.register("br", 3);
        instance.register("ul", 4);
        // div is the only negative id, matched in the parser switch as -5.
        instance.register("div", -5);
        instance.register("tr", 6);
        instance.register("td", 7);
        instance.register("li", 8);
        instance.register("p", 9);
        instance.register("h1", 10);
        instance.register("h2", 11);
        instance.register("strong", 14);
        instance.register("b", 15);
        instance.register("a", 16);
        instance.register("font", 19);
        instance.register("img", 20);
        instance.register("i", 21);
        instance.register("style", 23);
        instance.register("script", 24);
        instance.register("form", 25);
        instance.register("input", 26);
        instance.register("select", 27);
        instance.register("textarea", 30);
        instance.register("body", 32);
        instance.register("table", 33);
        instance.register("hr", 34);
        instance.register("title", 35);
        instance.register("object", 36);
        instance.register("option", 37);
        instance.register("span", 38);
        instance.register("card", 39);
        instance.register("wml", 40);
        instance.register("timer", 41);
        instance.register("onevent", 42);
        instance.register("go", 43);
        instance.register("anchor", 44);
        instance.register("postfield", 45);
        instance.register("prev", 46);

        return instance;
    }

    /** Return the numeric representation of a tag name, 0 if unknown */
    public final int getTagId(String name)
    {
        // Names are lowercased before lookup, so "BR" gives 3. "UNDEFINED" was registered in upper
        // case, so it is never found and returns 0 through the fallback.
        name = name.toLowerCase();

        Object value = this.tags.get(name);

        if (value != null) {
            return ((Integer)value).intValue();
        }

        return 0;
    }

    /** Register a tag name with its numeric representation - retrieved by getTagId */
    private void register(String name, int value)
    {
        this.tags.put(name, new Integer(value));
    }
}
