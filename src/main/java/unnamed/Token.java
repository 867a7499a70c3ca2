/*
 * Plain holder for a kind byte, a payload, an index and text.
 */
package unnamed;

public final class Token {
    byte kind;
    Object payload;
    int index;
    String text;
}
