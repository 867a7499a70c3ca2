/*
 * Decodes a byte stream into characters, as UTF-8 while utf8Mode is true and as two-byte GB2312
 * otherwise. In UTF-8 mode, getNextByte and pushBack form a two-slot stack, so bytes read ahead of
 * a bad sequence come back from later calls in their original order. The array read hands back at
 * most one character per call, so callers must loop.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class MixedCharsetReader extends Reader {
    private InputStream source;
    public boolean utf8Mode = true;
    private String gbText = null;
    private byte[] gbBuffer = null;
    private int lookAheadTop = -1;
    private int[] lookAheadBuffer = new int[2];

    public MixedCharsetReader(InputStream source) {
        this.source = source;
    }

    public final void close() throws IOException {
        source.close();
    }

    public final int read() throws IOException {
        if (utf8Mode) {
            int lead;
            if ((lead = getNextByte()) == -1) {
                return lead;
            } else {
                // Only two- and three-byte sequences are combined. Single bytes, stray
                // continuation bytes and leads of 0xF0 and above come back as their byte value.
                switch (lead >> 4) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return lead;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    default:
                        return lead;
                    case 12:
                    case 13:
                        int next;
                        if (((next = getNextByte()) & 192) != 128) {
                            pushBack(next);
                            return lead;
                        } else {
                            // Example: 0xC3 0xA9 gives (3 << 6) | 41 = 233.
                            return ((lead & 31) << 6) | (next & 63);
                        }
                    case 14:
                        int second;
                        if (((second = getNextByte()) & 192) != 128) {
                            pushBack(second);
                            return lead;
                        } else {
                            int third;
                            if (((third = getNextByte()) & 192) != 128) {
                                // Pushing third before second makes the stack pop them in stream
                                // order. An end of stream in the middle pushes back -1, so the
                                // next call reports the end.
                                pushBack(third);
                                pushBack(second);
                                return lead;
                            } else {
                                // Example: 0xE4 0xB8 0xAD gives 16384 + 3584 + 45 = 20013.
                                return ((lead & 15) << 12) | ((second & 63) << 6) | (third & 63);
                            }
                        }
                }
            }
        } else {
            int lead;
            if ((lead = source.read()) >= 0 && lead < 128) {
                return lead;
            } else if (lead == -1) {
                return lead;
            } else {
                byte trail;
                // If the trail read yields -1, the lead byte is returned alone.
                if ((trail = (byte) source.read()) == -1) {
                    return lead;
                } else {
                    gbBuffer = new byte[] {(byte) lead, trail};
                    gbText = new String(gbBuffer, "GB2312");
                    char ch = gbText.charAt(0);
                    gbBuffer = null;
                    gbText = null;
                    return ch;
                }
            }
        }
    }

    private int getNextByte() throws IOException {
        if (lookAheadTop < 0) {
            return source.read();
        } else {
            return lookAheadBuffer[lookAheadTop--];
        }
    }

    private void pushBack(int value) {
        lookAheadBuffer[++lookAheadTop] = value;
    }

    public final int read(char[] buffer, int offset, int length) throws IOException {
        int ch;
        if ((ch = read()) < 0) {
            return ch;
        } else {
            buffer[offset] = (char) ch;
            return 1;
        }
    }
}
