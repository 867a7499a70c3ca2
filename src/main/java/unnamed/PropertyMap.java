package unnamed;

import java.util.Hashtable;

public final class PropertyMap
{
	public int version;
	public int kind;
	private Hashtable map = new Hashtable();

	public PropertyMap(int paramInt)
	{
		this.kind = paramInt;
		this.version = 1;
	}

	public final void put(String paramString1, String paramString2)
	{
		this.map.put(paramString1, paramString2);
	}

	public final String get(String paramString)
	{
		return (String)this.map.get(paramString);
	}
}
