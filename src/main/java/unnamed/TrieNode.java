/*
 * Node of the BitTrie tree: the no-argument constructor makes an internal node, and the value
 * constructor makes a leaf.
 */
package unnamed;

public final class TrieNode {
    int value;
    TrieNode left = null;
    TrieNode right = null;
    boolean leaf;

    public TrieNode() {
        leaf = false;
    }

    public TrieNode(int value) {
        leaf = true;
        this.value = value;
    }
}
