/*
 * Lays out text after the previous item: the first line fills the rest of the current row, or the
 * next row if too little room is left, and the remainder wraps at the full width between the
 * margins. The row, start x, end x and bottom y it records feed the next item's layout. draw picks
 * colors from selectability, focus, highlight and selection, and skips lines off screen.
 */
package unnamed;

import com.jalrenex.SSC;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Wrapped text element of a page
 */
public final class TextItem extends FormItem {
	private Vector lines;

	public boolean highlighted = false;
	public boolean selected = false;

	public TextItem(int prevX, int prevY, String text, boolean selectable,
			int id, byte type) {
		super(selectable, id, type);
		int x_offset = 2;

		// The text stays on this row only if half a font height still fits after a 2-pixel gap
		// before the right margin.
		if (prevX + x_offset + (BrowserCanvas.fontHeight >> 1)
				+ BrowserCanvas.margin > SSC.width) {
			// no room left on this row: start on the next one
			this.rowY = prevY + BrowserCanvas.rowHeight;
			this.contentX = BrowserCanvas.margin;
		} else {
			this.rowY = prevY;
			if (prevX == 0){
				this.contentX = BrowserCanvas.margin;
			}else{
				this.contentX = prevX + x_offset;
			}
		}

		String traversedString;

		this.lines = FormField.wrapText(null, text, SSC.width - this.contentX
				- BrowserCanvas.margin, 1);

		traversedString = null;
		if (this.lines != null){
			traversedString = (String) this.lines.elementAt(0);
		}
		// If the first line is not the whole text, the text after it is wrapped into the same
		// vector at the full width between both margins.
		if (traversedString != null && !traversedString.equals(text)) {
			int start = text.indexOf(traversedString);
			traversedString = text.substring(start + traversedString.length());
				this.lines = FormField.wrapText(this.lines, traversedString, SSC.width
					- (BrowserCanvas.margin << 1), -1);
		}

		// width holds the pixel width of the last line, so contentEnd marks where the next item
		// may continue on that row; a single line starts at contentX, later lines at the margin.
		if (this.lines.size() < 2) {
			this.width = BrowserCanvas.stringWidth((String) this.lines
					.elementAt(0));
			this.contentEnd = this.contentX + this.width;
		} else {

			this.width = BrowserCanvas.stringWidth((String) this.lines
					.elementAt(this.lines.size() - 1));
			this.contentEnd = BrowserCanvas.margin + this.width;
		}

		// spacing is the height below the first row, so a single line gives 0 and bottomY equals
		// rowY.
		this.spacing = (this.lines.size() - 1) * BrowserCanvas.rowHeight;
		this.bottomY = this.rowY + this.spacing;
	}

	/**
	 * Get the string currently displayed in the viewport area
	 */
	public final String getVisibleText(int viewportTop) {
		if (this.lines.isEmpty())
			return "";
		StringBuffer sb = new StringBuffer();

		int i = 0;
		while (i < this.lines.size()) {
			if (viewportTop >= 0) {
				if ((this.rowY + (BrowserCanvas.rowHeight * i) >= viewportTop)
						&& (this.rowY + (BrowserCanvas.rowHeight * i) <= viewportTop
								+ SSC.height)) {
					sb.append((String) this.lines.elementAt(i));
				}
			} else {
				sb.append((String) this.lines.elementAt(i));
			}
			i++;
		}
		return sb.toString();
	}

	public final void draw(int scrollY, boolean itemhasFocus, Graphics g) {

		int color = BrowserCanvas.foreground;
		int bg = BrowserCanvas.background;
		scrollY -= BrowserCanvas.baselineOffset;

		// A focused selectable item shows background-colored text on a filled box. Selected takes
		// precedence over highlighted.
		if (this.selectable) {
			if (itemhasFocus) {
				color = BrowserCanvas.background;
				if (selected)
					bg = BrowserCanvas.shadowAltColor;
				else if (this.highlighted)
					bg = BrowserCanvas.accent;
				else
					bg = BrowserCanvas.borderColor;

			} else {
				if (selected)
					color = BrowserCanvas.shadowAltColor;
				else if (this.highlighted)
					color = BrowserCanvas.accent;
				else {
					color = BrowserCanvas.borderColor;
				}
			}
		} else if ((this.itemKind != 16) && (this.itemKind == 26)) {
			color = BrowserCanvas.highlight;
		}

		/*
		 * Skip the lines scrolled above the viewport
		 */
		int start_line = 0;
		// Example: rowY 40, scrollY 100, rowHeight 20 gives start_line 3, so the lines above the
		// top are not drawn.
		if (this.lines.size() > 1 && this.rowY < scrollY) {
			start_line = (scrollY - this.rowY) / BrowserCanvas.rowHeight;
		}

		for (int i = start_line; i < this.lines.size(); i++) {

			if (i == 0) {
				if (itemhasFocus) {
					g.setColor(bg);

					// A first row followed by more lines fills to the right margin, since its text
					// runs to the row end.
					if (this.lines.size() > 1){
                                           g.fillRoundRect(this.contentX-1,
                                                            this.rowY - scrollY,
                                                            SSC.width - this.contentX
									- BrowserCanvas.margin + 2,
                                                            BrowserCanvas.fontHeight,4,4);
                                        }
					else{
                                           g.fillRoundRect(this.contentX-1,
                                                            this.rowY - scrollY,
                                                            this.width + 2,
                                                            BrowserCanvas.fontHeight,4,4);
                                        }
				}

				g.setColor(color);
				g.drawString((String) this.lines.elementAt(i), this.contentX,
						this.rowY - scrollY, Graphics.TOP | Graphics.LEFT);

			} else {

				// Drawing stops once a line's top is below the screen, since every later line is
				// lower still.
				if ((this.rowY + ((i * BrowserCanvas.rowHeight) - scrollY)) > SSC.height) {
					break;
				}

				if (itemhasFocus) {
					g.setColor(bg);

					// The last line's box spans only width, because width holds that line's pixel
					// width.
					if (i == this.lines.size() - 1)
						g.fillRoundRect(BrowserCanvas.margin-1, this.rowY
								+ (i * BrowserCanvas.rowHeight) - scrollY,
								this.width + 2,
								BrowserCanvas.fontHeight,4,4);
					else
						g.fillRoundRect(BrowserCanvas.margin-1, this.rowY
								+ (i * BrowserCanvas.rowHeight) - scrollY,
								SSC.width - (BrowserCanvas.margin << 1) + 2,
								BrowserCanvas.fontHeight,4,4);
				}

				g.setColor(color);
				g.drawString((String) this.lines.elementAt(i),
						BrowserCanvas.margin, this.rowY
								+ (i * BrowserCanvas.rowHeight) - scrollY,
						Graphics.TOP | Graphics.LEFT);
			}

		}
	}

}
