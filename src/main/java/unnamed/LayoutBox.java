/*
 * Plain holder for a layout entry's type, height and vertical position.
 */
package unnamed;

public final class LayoutBox
{
	public byte type;
	public int height;
	public int y;
}
