/*
 * A full-screen viewer that draws a hint line, a size line and the image, all centred horizontally
 * and shifted by offsetX/offsetY. Arrow or number keys and pointer drags change those offsets and
 * repaint. Fire, 5 or 7, or a tap without a drag, returns to the browser through the midlet.
 */
package unnamed;

import com.jalrenex.SSC;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 图片浏览器
public final class ImageCanvas extends Canvas {
  private Image image;
  private int offsetX = 0, offsetY = 0, stepSize = 10;
  private int lastX = 0, lastY = 0;
  private long lastPointerTime = 0L;
  private boolean dragged = false;

  public ImageCanvas(Image image) {
    this.setFullScreenMode(true);
    this.image = image;
    // One key press pans by a tenth of the screen width, for example 24 pixels on a 240-pixel-wide
    // screen.
    this.stepSize = (SSC.width / 10);
    repaint();
  }

  protected final void pointerPressed(int x, int y) {
    lastX = x;
    lastY = y;
    lastPointerTime = System.currentTimeMillis();
  }

  protected final void pointerDragged(int x, int y) {
    // Drags are applied at most once every 70 ms. Skipped moves are not lost, because the next
    // applied move measures from lastX/lastY, the last point actually applied.
    if (System.currentTimeMillis() - lastPointerTime > 70L) {
      lastPointerTime = System.currentTimeMillis();
      dragged = true;
      offsetX += x - lastX;
      lastX = x;
      offsetY += y - lastY;
      lastY = y;
      repaint();
    }
  }

  protected final void pointerReleased(int x, int y) {
    // A release with no drag in between calls handleKey(53), which is Canvas.KEY_NUM5, so a tap
    // leaves the viewer.
    if (!dragged) {
      handleKey(53);
    }
    dragged = false;
  }

  private void handleKey(int keyCode) {
    if (keyCode == 0) {
      return;
    }

    int gameAction = 0;
    // getGameAction may throw for a key code that is not valid. The error is swallowed and
    // gameAction stays 0, so only the number-key tests can match.
    try {
      gameAction = getGameAction(keyCode);
    }
    catch (Exception e) {
    }
    // Up increases offsetY, so the picture moves down the screen, and left moves it right. Each
    // press shifts by stepSize.
    if ((keyCode == KEY_NUM2) || (gameAction == UP))
      offsetY += stepSize;
    else if ((keyCode == KEY_NUM8) || (gameAction == DOWN))
      offsetY -= stepSize;
    else if ((keyCode == KEY_NUM4) || (gameAction == LEFT))
      offsetX += stepSize;
    else if ((keyCode == KEY_NUM6) || (gameAction == RIGHT))
      offsetX -= stepSize;
    else if ((keyCode == KEY_NUM7) || (keyCode == KEY_NUM5) || (gameAction == FIRE))
    {
      SSC.midlet.returnHtmlBrowser();
    }
    // Repaints even when no branch matched the key.
    repaint();
  }

  public final void keyReleased(int keyCode)
  {
  }

  public final void keyRepeated(int keyCode) {
    handleKey(keyCode);
  }

  public final void keyPressed(int keyCode) {
    handleKey(keyCode);
  }

  public final void paint(Graphics g) {
    // Clears the whole screen to black first, so areas uncovered by panning do not keep old
    // pixels.
    g.setClip(0, 0, SSC.width, SSC.height);
    g.setColor(0);
    g.setFont(BrowserCanvas.font);
    g.fillRect(0, 0, SSC.width, SSC.height);
    g.setColor(BrowserCanvas.background);

    g.drawString("Arrow keys to move, key to Back", offsetX + (SSC.width >> 1), offsetY + 2, Graphics.TOP | Graphics.HCENTER);
    // Each text line sits one rowHeight below the previous one, and the image starts after the
    // second line.
    int heightOffset = BrowserCanvas.rowHeight * 1;
    g.drawString(new StringBuffer().append("Height:").append(image.getHeight()).append("Width:").append(image.getWidth()).toString(), offsetX + (SSC.width >> 1), offsetY + heightOffset + 2, Graphics.TOP | Graphics.HCENTER);

    heightOffset += BrowserCanvas.rowHeight;
    g.drawImage(image, offsetX + (SSC.width >> 1), offsetY + heightOffset + 2, Graphics.TOP | Graphics.HCENTER);
  }

  protected final void sizeChanged(int newWidth, int newHeight) {
    SSC.updateScreen(newWidth, newHeight);
  }
}
