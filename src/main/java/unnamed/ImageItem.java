package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * HTML <IMG> Parse Element
 */
public final class ImageItem extends FormItem {
	public String text = null;
	public Image image = null;

	private boolean clipped = false;

	public ImageItem(int prevX, int prevY, Image imageAfterLoad, int id,
			String text) {
		super(true, id, (byte) 1);

		this.text = text;
		this.image = imageAfterLoad;
		// width takes the image width plus 4 and spacing the image height plus 4, room
		// for the 2-pixel frame drawn on focus.
		this.width = imageAfterLoad.getWidth() + 4;
		this.spacing = imageAfterLoad.getHeight() + 4;

		int x_offset = 2;
		int y_offset = 0;

		// The image stays on the current row only if it ends before the screen width; otherwise it
		// starts at the margin one row lower.
		if (prevX + x_offset + this.width < SSC.width) {
			if (prevX == 0){
				this.contentX = BrowserCanvas.margin;
			}else{
				this.contentX = (prevX + x_offset);
			}
			this.rowY = prevY;

		} else {
			/*
			 * Line break layout
			 */
			this.contentX = BrowserCanvas.margin;
			this.rowY = prevY + BrowserCanvas.rowHeight;
		}

		this.contentEnd = this.contentX + this.width;

		int parts = this.spacing / BrowserCanvas.rowHeight;
		int remainder = this.spacing % BrowserCanvas.rowHeight;

		// bottomY is the top of the last row covered, with spacing rounded up to whole rows:
		// rowHeight 20 and spacing 40 give rowY+20, spacing 44 gives rowY+40.
		if (remainder == 0) {
			this.bottomY = this.rowY + this.spacing - BrowserCanvas.rowHeight
					+ y_offset;
		} else {
			this.bottomY = this.rowY + BrowserCanvas.rowHeight
					* (parts + 1) - BrowserCanvas.rowHeight + y_offset;
		}
	}

	/**
	 * After the picture is loaded, call the function calculation again
	 */
	public final int setImage(Image imageAfterLoad) {
		int rows = 0, y_offset = 0;

		this.image = imageAfterLoad;
		this.width = imageAfterLoad.getWidth() + 4;
		this.spacing = imageAfterLoad.getHeight() + 4;

		// Only growth moves bottomY; a smaller image leaves it unchanged. Extra height is rounded
		// down to whole rows, e.g. 45 extra with rowHeight 20 moves bottomY by 40.
		if (this.spacing > this.bottomY - this.rowY) {
			rows = this.spacing - this.bottomY + this.rowY;

			if (rows % BrowserCanvas.rowHeight == 0) {
				/*
				 * Whole rows: use the extra height as is
				 */
				y_offset = rows;
			} else {

				/*
				 * To round the number of lines, the extra space is left for
				 * further reservation
				 */
				y_offset = rows - (rows % BrowserCanvas.rowHeight);
			}
		}

		this.bottomY += y_offset;

		// Images under 26 pixels wide return 0 and are drawn clipped when not focused.
		if (this.width < 30) {
			this.clipped = true;
			return 0;
		}

		return y_offset;
	}

	public final void draw(int scrollY, boolean itemhasFocus, Graphics g) {
		scrollY -= BrowserCanvas.baselineOffset;

		if( itemhasFocus){
			// draw item border
			g.setColor(BrowserCanvas.borderColor);
			// The border colour fills the whole box and the background its inside, leaving a
			// 2-pixel frame.
			g.fillRect(this.contentX, this.rowY - scrollY, this.width,  this.spacing);
	
			// draw inner background
			g.setColor(BrowserCanvas.background);
			g.fillRect(this.contentX + 2, this.rowY - scrollY + 2, this.width - 4, this.spacing - 4);
			
			//draw image
			g.drawImage(this.image, this.contentX + 2, this.rowY + 2 - scrollY, Graphics.TOP | Graphics.LEFT);
		} else {
			/*
			 * Cutoff function for small pictures
			 */
			if (clipped) {
				// Only a bullet-wide, one-font-high corner of the image shows.
				g.setClip(this.contentX, this.rowY - scrollY,
						BrowserCanvas.bulletImage.getWidth() + 2,
						BrowserCanvas.fontHeight);
			}
	
			// draw image
			g.drawImage(this.image, this.contentX + 2,
					this.rowY + 2 - scrollY,
					Graphics.TOP | Graphics.LEFT);
	
			if (clipped) {
				// The clip is reset to the whole screen, not to any earlier clip.
				g.setClip(0, 0, SSC.width, SSC.height);
			}
		}
	}
}
