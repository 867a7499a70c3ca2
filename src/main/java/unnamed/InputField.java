/*
 * A single-line input item that keeps its text value apart from the label it shows. draw renders
 * only the label, which setLabel always builds from labelPrefix, at the left margin and clipped
 * short of the right margin. The item spans one row: bottomY is rowY plus rowHeight.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Graphics;

//单行输入项
public class InputField extends FormItem
  implements TextValue
{
  private String text;
  public String labelPrefix = "【Input】";
  /**
   * Until setLabel is called, the visible label is just the prefix.
   */
  public String label = labelPrefix;

  public InputField(int startX, int y, String name, String text, int id, boolean password) {
    super(true, id, (byte)21);

    if (text == null) {
      text = "";
    }
    this.text = text;

    if (startX > BrowserCanvas.margin)
      rowY = (y + BrowserCanvas.rowHeight);
    else {
      rowY = y;
    }
    contentX = 0;
    contentEnd = 0;
    bottomY = (rowY + BrowserCanvas.rowHeight);
  }

  public final void setText(String text) {
    if (text == null) {
      text = "";
    }
    this.text = text;
  }

  public final String getText() {
    return text;
  }

  public final void draw(int scrollY, boolean selected, Graphics g) {
    int offsetY = scrollY - BrowserCanvas.baselineOffset;

    if (selected) {
      g.setColor(BrowserCanvas.borderColor);
      // The highlight is exactly as wide as the label's rendered width, so the inverted box fits
      // the text.
      g.fillRect(contentX + BrowserCanvas.margin, rowY - offsetY, BrowserCanvas.stringWidth(label), BrowserCanvas.fontHeight);

      g.setColor(BrowserCanvas.background);
    } else {
      g.setColor(BrowserCanvas.borderColor);
    }

    // The clip is narrowed so that a long label stops margin pixels before the right edge. It is
    // then restored to the full screen for whatever is drawn next.
    g.setClip(0, 0, SSC.width - BrowserCanvas.margin, SSC.height);

    g.drawString(label, contentX + BrowserCanvas.margin, rowY - offsetY, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, SSC.width, SSC.height);
  }

  public final void setLabel(String label) {
    if (label == null) {
      label = "";
    }
    // A null label leaves only the prefix; any other label is appended after it.
    this.label = new StringBuffer().append(labelPrefix).append(label).toString();
  }
}
