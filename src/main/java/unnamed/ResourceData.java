package unnamed;

/** A named resource with its URL, data and flags */
public final class ResourceData
{
    byte[] data;
    String name;
    String url;
    boolean hidden = false;
    boolean readOnly;
    boolean persistent;

    /**
     * Keeps the given byte array reference, so later changes by the caller show through data.
     */
    public ResourceData(String name, String url, byte[] data,
                        boolean hidden, boolean readOnly,
                        boolean persistent)
    {
        this.persistent = persistent;
        this.readOnly = readOnly;
        this.hidden = hidden;
        this.name = name;
        this.url = url;
        this.data = data;
    }
}
