/*
 * Full-screen editor for a palette of 14 colors, filled from a style string of hex values. The up
 * and down keys, or taps in the top and bottom quarters, move selectedChannel from the palette row
 * (-1) through the blue (0), green (1) and red (2) bars. Left and right then either move to
 * another palette entry or change the chosen channel by step. currentColor holds the entry being
 * edited and is written back into palette on each change, and paint redraws everything from these
 * fields. Save and Copy turn the palette back into a slash-separated hex string.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ColorPicker extends Canvas implements CommandListener {

	// commands
	private final Command backCommand = new Command("Back", Command.BACK, 1);
	private final Command saveCommand = new Command("Save", Command.OK, 1);
	private final Command copyCommand = new Command("Copy", Command.OK, 1);
	private final Command defaultCommand = new Command("Default",Command.OK, 1);
	/**
	 * These four commands come in pairs, and commandAction swaps each pair so the menu only offers
	 * the mode not in use: Hex or Decimal, Fine tuning or Coarse.
	 */
	private final Command decimalCommand = new Command("Decimal", Command.OK, 1);
	private final Command hexCommand = new Command("Hex", Command.OK, 1);
	private final Command coarseCommand = new Command("Coarse", Command.OK, 1);
	private final Command fineCommand = new Command("Fine tuning", Command.OK, 1);
	private Display display;
	private Displayable returnScreen;
	// width, height, line height & digit width
	private int width, height;
	private Font font;
	/**
	 * digitWidth is the width of "999" and reserves a left column where channel values are
	 * right-aligned; fontHeight sets the height of the label strip and of each bar.
	 */
	private int digitWidth, fontHeight;

	// current selected color
	private int currentColor;

	// Radix used to display the channel values
	private int radix = 10;
	// Amount a channel changes per key press
	private int step = 32;

	// Selected channel index. It is set - 1, indicating that the selected palette
	private int selectedChannel = 0;

	// Currently selected color index
	private int selectedIndex;

	// Color array
	private int[] palette = new int[14];
	// Palette label
	private String[] labels = new String[] {
		"Non-link text","Main Background","Key words","Underline color","Invalid image","Link Text","Clicked on link","Main frame","Header background","A link to background","Links Background AB","Special background color","Alternate Color","Enter Area"
	};

	public ColorPicker(Display display, String style, Displayable returnScreen) {
		this.display = display;
		this.returnScreen = returnScreen;
		// Set the palette with  the style
		String[] colors = null;
		// A '|' after the first character selects '|' as the separator, otherwise '/' is used,
		// which is the form paletteToString writes.
		if (style.indexOf('|') > 0) {
			colors = StringUtil.split(style, "|");
		}else {
			colors = StringUtil.split(style, "/");
		}
		// Each piece is parsed as hex into the entry with the same index, so the order of the
		// string decides which label each color belongs to.
		for (int i = 0; i < colors.length; i++) {
			palette[i] = Integer.parseInt(colors[i], 16);
		}
		addCommand(backCommand);
		addCommand(saveCommand);
		addCommand(copyCommand);
		addCommand(defaultCommand);
		addCommand(hexCommand);
		addCommand(fineCommand);
		setCommandListener(this);
		selectedChannel = 0;
		selectedIndex = 0;
		// Only entry 0 is masked to its low 24 bits; writing currentColor back keeps that entry
		// equal to currentColor.
		currentColor = palette[0] & 0xffffff;
		palette[selectedIndex] = currentColor;
		width = getWidth();
		height = getHeight();
		font = Font.getDefaultFont();
		fontHeight = font.getHeight();
		digitWidth = font.stringWidth("999");
	}

	private int getRed() {
		return (currentColor >> 16) & 0xff;
	}

	private int getGreen() {
		return (currentColor >> 8) & 0xff;
	}

	private int getBlue() {
		return currentColor & 0xff;
	}

	protected final void paint(Graphics g) {
		// Palette width, channel bar height, palette height, channel bar y coordinate
		int colorWidth = width / palette.length;
		// For a 240x320 screen: colorWidth = 240/14 = 17, colorHeight = 314/4 = 78, the swatches
		// span 238 pixels, colorX = 1 centres them, and the palette row starts at y = 82.
		int colorHeight = (height - 6) / 4;
		int colorWidthByPalette = colorWidth * palette.length;
		int colorWidthToShow = colorWidth * palette.length - 1;
		int colorX = (width - colorWidthByPalette) / 2;
		int colorY = colorHeight + 4;
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		// Draw a color
		g.setColor(currentColor);
		g.getGrayScale();
		g.fillRect(colorX, 0, colorWidthToShow, colorHeight);
		// A black border marks the large preview when the palette row is selected; otherwise the
		// border takes the preview's own color and does not stand out.
		g.setColor(this.selectedChannel < 0 ? 0 : currentColor);
		g.drawRect(colorX, 0, colorWidthToShow - 1, colorHeight - 1);
		if (this.selectedChannel < 0) {
			g.setColor(0xffffff);
			g.drawRect(colorX + 1, 1, colorWidthToShow - 3, colorHeight - 3);
		}
		// Color label
		g.setColor(0xffffff);
		g.fillRect(6, 6, width - 13, fontHeight);
		g.setColor(0xff0000);
		g.drawString(labels[selectedIndex], 8, 6, Graphics.LEFT | Graphics.TOP);
		// Palette
		for (int i = 0; i < palette.length; i++) {
			g.setColor(palette[i]);
			// The selected swatch is drawn 4 pixels higher than the others so it stands out from
			// the row.
			int adjust = i == selectedIndex ? 4 : 0;
			g.fillRect(colorX + i * colorWidth, colorY - adjust, colorWidth - 1, colorHeight);
			if (i == selectedIndex) {
				g.setColor(this.selectedChannel < 0 ? 0 : currentColor);
				g.drawRect(colorX + i * colorWidth, colorY - adjust - 1, colorWidth - 2, colorHeight + 1);
				if (this.selectedChannel < 0) {
					g.setColor(0xffffff);
					g.drawRect(colorX + i * colorWidth + 1, colorY - adjust, colorWidth - 4, colorHeight - 1);
				}
			}
		}
		// Color bar
		int channelHeight = fontHeight + 2;
		// Bars start right of the value column and end where the palette row ends.
		int channelWidth = colorWidthByPalette - digitWidth - 2;
		int channelX = digitWidth + 2;
		// blue
		int channelY = colorY + colorHeight + 2 + 2;
		g.setColor(0x0, 0x0, 0xff);
		// The fill is proportional to the channel: with channelWidth 200 and blue 128, 200*128/255
		// = 100 pixels are filled.
		g.fillRect(channelX, channelY, channelWidth * getBlue() / 255, channelHeight - 2);
		g.setColor(this.selectedChannel == 0 ? 0 : 0xa0ffa0);
		g.drawRect(channelX, channelY, channelWidth - 1, channelHeight - 2 - 1);
		g.setColor(0xffffff);
		g.drawRect(channelX + 1, channelY + 1, channelWidth - 3, channelHeight - 2 - 3);
		// Green
		channelY += channelHeight;
		int greenWidth = channelWidth * getGreen() / 255;
		g.setColor(0, 0xff, 0);
		g.fillRect(channelX, channelY, greenWidth, channelHeight - 2);
		g.setColor(this.selectedChannel == 1 ? 0 : 0xa0ffa0);
		g.drawRect(channelX, channelY, channelWidth - 1, channelHeight - 2 - 1);
		g.setColor(0xffffff);
		g.drawRect(channelX + 1, channelY + 1, channelWidth - 3, channelHeight - 2 - 3);
		// Red
		channelY += channelHeight;
		int redWidth = channelWidth * getRed() / 255;
		g.setColor(0xff, 0, 0);
		g.fillRect(channelX, channelY, redWidth, channelHeight - 2);
		g.setColor(this.selectedChannel == 2 ? 0 : 0xffa0a0);
		g.drawRect(channelX, channelY, channelWidth - 1, channelHeight - 2 - 1);
		g.setColor(0xffffff);
		g.drawRect(channelX + 1, channelY + 1, channelWidth - 3, channelHeight - 2 - 3);
		// RGB value
		g.setFont(font);
		g.setColor(0, 0, 0);
		// channelY now holds the red bar's y, so the offsets place each value with its
		// bottom-right corner at digitWidth, lined up with its own bar.
		g.drawString(formatValue(getBlue()), digitWidth, channelY - channelHeight, Graphics.RIGHT | Graphics.BOTTOM);
		g.drawString(formatValue(getGreen()), digitWidth, channelY, Graphics.RIGHT | Graphics.BOTTOM);
		g.drawString(formatValue(getRed()), digitWidth, channelY + channelHeight, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Color value used to display radix, the input value must be 10 or 16
	 */
	private void setRadix(int radix) {
		// Any radix other than 10 or 16 throws before the field changes.
		if (radix != 10 && radix != 16)
			throw new IllegalArgumentException();
		this.radix = radix;
		repaint();
	}

	private void setStep(int step) {
		// Values outside 1..128 are ignored and the old step stays.
		if (step > 0 && step <= 128)
			this.step = step;
	}

	private String formatValue(int v) {
		String s = Integer.toString(v, radix);
		// Hex values are padded to two digits, so 10 shows as "0a"; decimal values are not padded.
		if (radix != 10 && s.length() < 2)
			s = "0" + s;
		return s;
	}

	protected final void keyRepeated(int key) {
		// A held key repeats the same step as a single press.
		keyPressed(key);
	}

        protected final void pointerDragged(int x, int y){
            // Dragging acts like a stream of taps at each new point.
            pointerReleased(x,y);
        }

	protected final void pointerReleased(int x, int y) {
               // Taps below three quarters of SSC.height act as down and above one quarter as up;
               // in the middle band, the right half acts as right and the left half as left.
               if( y > SSC.height/4*3)
            keyPressed(5555);
        else if(y < SSC.height/4)
            keyPressed(1111);
        else if(x > SSC.width/2)
            keyPressed(2222);
       else
           keyPressed(3333);
        }

	protected final void keyPressed(int keyCode) {
		// Codes above 1000 come from pointer events
		int key = (keyCode > 1000)?keyCode:getGameAction(keyCode);

		int direction = 0;
		switch (key) {
                    case Canvas.UP:
                    case 1111:
				selectedChannel--;
				break;
			case Canvas.LEFT:
                        case 3333:
				direction--;
				break;
			case Canvas.RIGHT:
                        case 2222:
				direction++;
				break;
			case Canvas.DOWN:
                        case 5555:
				selectedChannel++;
				break;
			default:
				return;
		}
		// Set the current selected channel
		if (this.selectedChannel < -1) {
			this.selectedChannel = -1;
		}
		if (this.selectedChannel > 2) {
			this.selectedChannel = 2;
		}
		// Change the value
		if (this.selectedChannel >= 0) {
			// Shifting by selectedChannel*8 picks the byte: for 0x123456 with the green channel
			// (1), value = 0x34 = 52; RIGHT with step 32 gives 84 = 0x54, and mask 0xff00 turns
			// the color into 0x125456.
			int value = (currentColor >> (selectedChannel << 3)) & 0xff;
			value += direction * step;
			if (value < 0) {
				value = 0;
			}
			if (value > 255) {
				value = 255;
			}
			int mask = 0xff << (selectedChannel << 3);
			currentColor = (currentColor & ~mask) | (value << (selectedChannel << 3));
			palette[selectedIndex] = currentColor;
		} else {
			// On the palette row, left and right move the selected entry, clamped to 0..13, and
			// load that entry into currentColor.
			selectedIndex += direction;
			if (selectedIndex < 0)
				selectedIndex = 0;
			if (selectedIndex >= palette.length)
				selectedIndex = palette.length - 1;
			currentColor = palette[selectedIndex];
		}
		repaint();
	}

	public final void commandAction(Command cmd, Displayable display) {
		if (cmd == backCommand) {
			this.display.setCurrent(returnScreen);
		} else if (cmd == decimalCommand) {
			setRadix(10);
			removeCommand(decimalCommand);
			addCommand(hexCommand);
		} else if (cmd == hexCommand) {
			setRadix(16);
			removeCommand(hexCommand);
			addCommand(decimalCommand);
		} else if (cmd == fineCommand) {
			setStep(1);
			removeCommand(fineCommand);
			addCommand(coarseCommand);
		} else if (cmd == coarseCommand) {
			setStep(32);
			removeCommand(coarseCommand);
			addCommand(fineCommand);
		} else if (cmd == saveCommand) {
			String newStyle = paletteToString();
			// The palette string is passed to SSC.browser.applyTheme before returning to the
			// previous screen.
			SSC.browser.applyTheme(newStyle);
			this.display.setCurrent(returnScreen);
		}else if(cmd == copyCommand){
                    // The palette string is stored in BrowserCanvas.clipboard after a fixed
                    // prefix.
                    BrowserCanvas.clipboard = "http://palette.example/theme/" + paletteToString();
                    this.display.setCurrent(returnScreen);
                }else if(cmd == defaultCommand){
                    // The cursor is put on the palette row so the simulated right and left presses
                    // below move between entries and reload currentColor from the new array.
                    this.selectedChannel = -1;
			palette = new int[] {
				0x0, 0xfbfbff, 0xff531a, 0xaaaaaa, 0x999999, 0x1874cd, 0xd02090,
				0x009933, 0xccff99, 0xdff1fb, 0xb2dff5, 0xfff8d9, 0xfcf9a1, 0xffdddd };
                        keyPressed(1111);// up
                        keyPressed(1111);
                        keyPressed(1111);
                        keyPressed(2222);// right
                   keyPressed(3333);// left
                }
	}

	private String paletteToString() {
		StringBuffer j = new StringBuffer();
		// Each entry is written in lower-case hex without padding, followed by '/', and the last
		// '/' is then removed; for example {0x0, 0xfbfbff} becomes "0/fbfbff".
		for (int i = 0; i < palette.length; i++) {
			j.append(Integer.toHexString(palette[i])).append('/');
		}
		// Remove the last '/'
		j.deleteCharAt(j.length() - 1);
		return j.toString();
	}
}
