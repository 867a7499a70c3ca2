/*
 * A form item that holds a text value and a checked flag, and draws one fixed label chosen by that
 * flag. The constructor places the item on the current row, or one row lower when it starts right
 * of the margin, and draw offsets it by the scroll position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBoxField extends FormItem
  implements TextValue
{
  private String value;
  private String checkedLabel = "Yes";

  private String uncheckedLabel = "No";
  public boolean checked = false;

  /**
   * The box starts checked only when the checked argument is exactly "checked". A null or any
   * other string leaves it unchecked.
   */
  public CheckBoxField(int startX, int y, String name, String value, String checked, int id) {
    super(true, id, (byte)21);

    if ((checked != null) && (checked.equals("checked"))) {
      this.checked = true;
    }
    if (value == null) {
      value = "";
    }
    this.value = value;
    // A start past the left margin moves the item down one row. For example, y 40 with rowHeight
    // 20 gives rowY 60, while a start at the margin keeps rowY 40.
    if (startX > BrowserCanvas.margin)
      rowY = (y + BrowserCanvas.rowHeight);
    else {
      rowY = y;
    }
    contentX = BrowserCanvas.margin;
    // The item is one average character wide, and bottomY equals rowY, so unlike InputField it
    // adds no extra row to bottomY.
    contentEnd = (contentX + BrowserCanvas.charAvgWidth);
    bottomY = rowY;
  }

  public final void setText(String value) {
    if (value == null) {
      value = "";
    }
    this.value = value;
  }

  public final String getText() {
    return value;
  }

  public final void draw(int scrollY, boolean selected, Graphics g) {
    int offsetY = scrollY - BrowserCanvas.baselineOffset;

    // When the item is selected, a border-coloured box one average character wide is filled and
    // the label is drawn over it in the background colour, which inverts it.
    if (selected) {
      g.setColor(BrowserCanvas.borderColor);
      g.fillRect(contentX, rowY - offsetY, BrowserCanvas.charAvgWidth, BrowserCanvas.fontHeight);

      g.setColor(BrowserCanvas.background);
    } else {
      g.setColor(BrowserCanvas.borderColor);
    }

    if (checked)
      g.drawString(checkedLabel, contentX, rowY - offsetY, Graphics.TOP | Graphics.LEFT);
    else
      g.drawString(uncheckedLabel, contentX, rowY - offsetY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * This setter ignores its argument, so the Yes/No labels stay as they are.
   */
  public final void setLabel(String value)
  {
  }
}
