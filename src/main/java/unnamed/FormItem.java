/*
 * Base type for drawable form items: it stores the layout coordinates that subclasses fill in and
 * whether the item is selectable; the id argument is not kept.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class FormItem
{
	public boolean selectable;
	public byte itemKind;
	public int contentX;
	public int rowY;
	public int contentEnd;
	public int bottomY;
	public int spacing;
	public int width;

	protected FormItem(boolean selectable, int id, byte itemKind)
	{
		this.selectable = selectable;
		this.itemKind = itemKind;
	}
	public abstract void draw(int scrollY, boolean focused, Graphics g);
}
