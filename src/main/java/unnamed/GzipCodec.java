/*
 * Inflates a whole GZIP byte array in memory, reading the stream in 1024-byte chunks into a
 * growing buffer and returning the unpacked bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks GZIP bodies (Content-Encoding: gzip pages and images, and the backup service's data).
 */
public final class GzipCodec {

    /**
     * Corrupt or truncated input surfaces as an IOException from the stream.
     */
    public static byte[] decompress(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
