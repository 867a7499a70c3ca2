/*
 * Holds an int array with count, first and last fields.
 */
package unnamed;

public final class Palette {
	int[] values;
	int count, first, last;
}
