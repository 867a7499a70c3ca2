/*
 * A string-to-string attribute map for one parsed tag, together with its kind. get returns null
 * for a name that was never put.
 */
package unnamed;

import java.util.Hashtable;

public final class PropertyMap
{
	// 1 opening tag, 2 closing tag, 3 empty tag
	public int tagType;
	public int kind;
	private Hashtable map = new Hashtable();

	public PropertyMap(int kind)
	{
		this.kind = kind;
		this.tagType = 1;
	}

	public final void put(String name, String value)
	{
		this.map.put(name, value);
	}

	public final String get(String name)
	{
		return (String)this.map.get(name);
	}
}
