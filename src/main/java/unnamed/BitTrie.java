/*
 * Builds a binary prefix-code trie and decodes one symbol at a time from a byte array. insert
 * places each leaf at the requested depth in the leftmost free slot, so inserting codes in order
 * of depth gives canonical codes. decode reads bits most significant first from palette.values,
 * starting at byte palette.count and bit palette.first, and skips 0xFF-then-0x00 stuffing. It then
 * writes the new position back into the palette and the leaf value into the static decodedValue,
 * which callers read right after a true return.
 */
package unnamed;

public final class BitTrie {

    // used to deliver the last leaf value
    public static int decodedValue = 0;
    private TrieNode root = new TrieNode();

    BitTrie() {
    }

    /**
     * Returns false when no free slot remains at that depth. Example on an empty trie: insert(1,
     * 5) makes root.left a leaf, and insert(2, 9) finds that leaf, builds root.right as an
     * internal node and puts 9 at root.right.left, giving code 10.
     */
    public final boolean insert(int depth, int value) {
        return insertInto(root, depth, value);
    }

    private boolean insertInto(TrieNode node, int depth, int value) {
        while (true) {
            if (depth == 1) {
                if (node.left == null) {
                    node.left = new TrieNode(value);
                    return true;
                }
                if (node.right == null) {
                    node.right = new TrieNode(value);
                    return true;
                }
                // both slots occupied — collision
                return false;
            }

            if (node.left == null) {
                node.left = new TrieNode();
                node = node.left;
                depth--;
                continue;
            }

            // A leaf on the left blocks that branch. An internal left child is tried first through
            // recursion, and the search moves right only when that subtree is full.
            if (!node.left.leaf && insertInto(node.left, depth - 1, value)) {
                return true;
            }

            if (node.right == null) {
                node.right = new TrieNode();
                node = node.right;
                depth--;
                continue;
            }

            if (node.right.leaf) {
                return false;
            }

            node = node.right;
            depth--;
        }
    }

    public final boolean decode(Palette palette) {
        TrieNode node = this.root;

        // Initialize bit-scanner state from the palette
        int nextIndex = palette.count;
        int savedCount = palette.count;
        int bitPos = palette.first;
        int codeWord = palette.values[nextIndex++];

        // a run of 0xFF bytes must be followed by a 0x00 stuffing byte
        if (codeWord == 255) {
            while (palette.values[nextIndex] == 255) {
                nextIndex++;
            }
            if (palette.values[nextIndex] != 0) {
                return false;
            }
            nextIndex++;
        }

        // Shifting by the saved bit offset moves the next unread bit into the 128 position tested
        // below.
        int shiftedCode = codeWord << bitPos;

        // Traverse the trie bit by bit
        while (true) {
            boolean done = false;
            if ((shiftedCode & 128) != 0) {
                node = node.right;
            } else {
                node = node.left;
            }

            bitPos++;

            // A missing child means the bits read so far form no code. The walk restarts at the
            // root, and bitPos 8 makes the rest of the byte be skipped.
            if (node == null) {
                done = true;
                node = this.root;
                bitPos = 8;
            }

            // If we reached a leaf, finish up
            if (!done && node.leaf) {
                palette.first = bitPos;

                if (bitPos == 8) {
                    palette.count = nextIndex;
                    palette.first = 0;
                }

                // last drops by the number of bytes that count advanced past savedCount, stuffing
                // bytes included.
                palette.last -= palette.count - savedCount;
                decodedValue = node.value;
                return true;
            }

            if (bitPos == 8) {
                bitPos = 0;
                palette.count = nextIndex;
                int nextCode = palette.values[nextIndex++];

                if (nextCode == 255) {
                    while (palette.values[nextIndex] == 255) {
                        nextIndex++;
                    }
                    if (palette.values[nextIndex] != 0) {
                        palette.last -= palette.count - savedCount;
                        return false;
                    }
                    nextIndex++;
                }

                shiftedCode = nextCode;
                continue;
            }

            if ((shiftedCode <<= 1) == 123456789) {
                return true;
            }
        }
    }
}
