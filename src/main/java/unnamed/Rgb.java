package unnamed;

/**
 * Holds one color as three separate channel fields; no range is enforced.
 */
public final class Rgb {
	// red, green and blue
	int red, green, blue;
}
