/*
 * Holds one request's URL, method, body bytes and three flags. The constructor sets every field
 * from its arguments, so hidden's default of false is always replaced.
 */
package unnamed;

/** A request: its URL, method, body and flags */
public final class ResourceData
{
    byte[] data;
    String url;
    String method;
    boolean hidden = false;
    boolean readOnly;
    boolean persistent;

    public ResourceData(String url, String method, byte[] data,
                        boolean hidden, boolean readOnly,
                        boolean persistent)
    {
        this.persistent = persistent;
        this.readOnly = readOnly;
        this.hidden = hidden;
        this.url = url;
        this.method = method;
        this.data = data;
    }
}
