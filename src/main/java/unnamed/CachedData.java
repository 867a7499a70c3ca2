package unnamed;

/**
 * An entry of the image cache in ResourceCache: the bytes loaded from the address in key.
 */
public final class CachedData {
    final String key;
    final byte[] data;

    CachedData(String key, byte[] data) {
        this.key = key;
        this.data = data;
    }
}
