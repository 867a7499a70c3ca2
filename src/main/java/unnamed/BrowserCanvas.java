/*
 * Main browser screen: it draws the current window's page, with overlays on top, and turns key
 * presses and touch gestures into browser actions. It also loads and saves the settings record,
 * and holds the list of open windows and the pool of page loaders. Most state is static and shared
 * with other classes, including fonts, row metrics, theme colors, traffic totals, window and
 * loader vectors, and the transient message. initialize must run before painting or key handling,
 * because it sets the font, row sizes, colors and currentTab that nearly every other method reads.
 * tick counts down the message and the side-button timer, and repeatKey replays a held key.
 */
package unnamed;

import com.jalrenex.SSC;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 浏览器画布类
// 负责整个SSC浏览器的用户界面绘制和主要功能控制
public final class BrowserCanvas extends Canvas {

    // 缓存Java ME平台名称，转为小写便于字符串比较
    private static String platformName = System.getProperty("microedition.platform").toLowerCase();
    // 直接访问流量统计
    public static  long  directFlow=0;   //  直接访问流量
    // 额外直接访问流量统计
    public static  long  directFlowExtra=0;    //  直接访问额外流量
    // 压缩能力统计
    public static   long  compressedCapacity=0;   //  压缩能力
    // 图片访问流量统计
    public static   long  imageFlow=0;
    // Bytes added to the traffic totals for each transfer
    public static   int   overheadBytes=1000;
    /**
     * Set to true here; none of the methods below read or change it.
     */
    static   boolean       initialized         = true;
    // 会话
    CookieStore    session             = null;   //  会话
    // Pre-reading of the best "next page" link
    public static   boolean       preload                = true;

    // 图片显示模式 0=加载图片 1=点击打开 2=屏蔽图片
    public static   int           imageMode            = 0;   //  图片显示模式

    // Image cache limit in bytes
    public static   long          imageCacheSize           = 5 * 60 * 1000;

    public static   int           reserved1        = 0;

    // Pages rendered before the start page's history is saved once (-1 once saved)
    public static   int           renderCount                   = 0;


    // 浏览器窗口管理
    public static   int           pageCacheSize                 = 10;   //  pages kept; half of it limits the windows



    public static   int           columnCount       = 2;       //  文本栏数

    public static   int           lineGap          = 0;        //  行间距

    /**
     * Half the line gap, from applySettings; drawStatusBar adds it so the text sits in the middle
     * of the taller row.
     */
    public static   int           baselineOffset          = 0;

    /**
     * Copied from digit 5 of the settings digits; nothing in this class reads it afterwards.
     */
    public static  int 	        wwwMode           = 0;


    public static   int     networkMode                = 0;   //  0 auto, 1 CMWAP proxy, 2 direct



    /**
     * Chosen from digit 1 of the settings: 0 is the default font, 1 small, 2 medium, anything else
     * large.
     */
    public static   Font          font                      = null;    //  当前字体

    public static   boolean       underline        = true;   //  a dashed line under every row

    private static   boolean       useHistory           = true;   //  启动时是否显示历史记录

    /**
     * Digit 3 of the settings: 0 turns cookies on and any other digit turns them off.
     */
    public static  boolean       cookiesOn      = true;



    // 页面展示优化
    public static   int           fontHeight             = 0;    //  字体高度

    /**
     * Set to fontHeight + lineGap in applySettings. Menu cells, the status bar, side buttons and
     * text-area rounding all measure in this unit.
     */
    public static   int           rowHeight          = 0; //  行高（字体高度加行间距）





    /**
     * Digit 9 of the settings. acquireLoader never grows the pool past this count.
     */
    private static   int           threadLimit = 3;  // loader threads, 3 by default



    /**
     * The three bullet images are plain squares, fontHeight - 4 on a side, filled with highlight,
     * bulletColor and accent by parseColors. They are rebuilt each time the theme changes.
     */
    public static Image bulletImage;      // 项目符号图片
    public static Image bulletImageAlt; // 热点项目符号图片
    public static Image checkImage;
    /**
     * One-pixel-high dashed line as wide as the screen at the time parseColors ran.
     */
    public static Image rulerImage;    // 分隔线图片

    public static  String clipboard  = "";

    // 主题颜色
    public static    int foreground;
    /**
     * Colors are parsed from hex text by parseColors, in the order the theme string lists them. A
     * theme change replaces all of them at once.
     */
    public static    int background;
    public static    int highlight;

    public static    int shadow;                       //阴影

    /**
     * Fills the bottom status bar, the calendar box, the exit panel's last row and checkImage.
     */
    public static    int accent;             // 强调色
    public static    int hoverColor;
    public static   int selectColor;

    public static   int borderColor;
    public static  int shadowAltColor;
    public static  int rulerColor;                  // 分隔线颜色
    public static   int dimColor;
    public static    int clockColor;


    // 文字两边的间隔
    public static int margin = 2;

    // 标签页管理
    public  BrowserPage currentTab; // 当前标签页
    // ==================== 输入控制变量 ====================
    public static boolean          inputEnabled         = false;  // 是否响应按键

    // PageLoadRequests waiting for a loader
    public static Vector loadQueue  = new Vector();
    // PageLoader threads
    public static Vector  loaders;
    // Auto-refreshing windows
    public static Vector           refreshList              = null;
    static Vector       redirectQueue        = new java.util.Vector();



    /**
     * Created and started at the end of initialize, at maximum thread priority.
     */
    private   RefreshThread loader   = null;// 后台线程

    // ==================== 页面加载等待提示变量 ====================
    // 显示的消息文本
    private static  String waitMessage = "Please wait";
    // 消息显示剩余帧数（-1表示不显示）
    private static  int showWait = -1;
    // 是否正在显示提示
    static boolean waitVisible = false;


    // ==================== 日历视图变量 ====================
    // 是否显示日历
    private static  boolean showCalendar = false;

    // 字符宽度缓存（ASCII码0-127）
    private static  int[] charWidths = new int[128];
    // 默认时区
    public final static TimeZone timeZone = TimeZone.getDefault();

    // ==================== 多窗口管理变量 ====================
    // 当前窗口在窗口列表中的索引
    private static  int currentIndex = 0;
    // 浏览器窗口列表
    public static Vector windows = new Vector();//网页列表
    // 主菜单是否打开
    private static  boolean menuOpen = false;
    // 扩展功能菜单是否打开
    private static  boolean altMenuOpen = false;


    // ==================== 定时器和计数器变量 ====================
    private int spare1 = 0;
    private int spare2 = 0;

    // 连续按下的键值（用于长按检测，1000表示无）
    private int heldKey = 1000;

    // 非ASCII字符使用的宽度
    public static   int           charAvgWidth         = 0;

    // 轮询延迟
    public  static   int           pollDelay                = 500;


    // ==================== 到期时间显示变量 ====================
    // 日历中显示的文字
    private String dateStr;
    // 到期时间戳（毫秒）
    private long expireTime;
    // 距离到期的天数
    private int expireDays;

    // 是否有按键被按住
    public static  boolean          keyHeld           = false;

    /**
     * While true, paint shows the quit panel and traffic totals. '*' or the left soft key then
     * exits, and '#' or the right soft key cancels.
     */
    private boolean                       exitConfirm             = false;        //  退出提示
    private boolean                       choiceOpen             = false;        //  链接选择提示

    /**
     * Rows for the choice box. drawChoices sizes the box from the first entry's width only.
     */
    private String[]                      choiceList             = null;


    // ==================== 拖动检测变量 ====================
    private boolean                       sideButtonsShown                 = false;  //  是否显示侧边按钮

    // 按下位置的X坐标
    private int                           touchStartX              = 0;
    // 按下位置的Y坐标
    private int                           touchStartY              = 0;
    // 是否为触屏设备
    static boolean                 touchEnabled             = false;

    /**
     * Reset to 0 on each touch press and raised by one per tick. pointerReleased treats a link tap
     * after two or more ticks as a request to open the link in the background.
     */
    private int                             pressTicks             = 0;          //  ticks since the last press
    // 是否从历史记录页面访问
    static boolean                 fromHistory         = false;      //  从历史记录浏览器过来


    // ==================== 滚动和拖动变量 ====================
    // 最后触摸的Y坐标
    private int lastTouchY;
    // 上次处理拖动的时间戳
    private long lastDragTime;

    // 按下时间戳
    private long pressTime;

    // 是否正在滚动
    private boolean scrolling;

    // 按下时页面的滚动位置
    private int touchScrollY;

    // ==================== 侧边按钮相关变量 ====================

    private static  String[] sideButtons = {"Vegetables", "Brush", "First", "Windows"};
    // 隐藏侧边按钮前剩余的帧数
    int hideTimer;
    // 界面重绘需求标志
    boolean repaintNeeded = false;
    // Full screen: no title row on top and no soft-key row at the bottom
    static   boolean               fullScreen      = true;
    // 工具栏偏移量
    static  int                   toolbarOffset     = 0;          //  网页正文下移

    /**
     * Fill color for bulletImageAlt, taken from the fifth theme color.
     */
    private static  int bulletColor;


    // 主菜单标签
    private static final String[] mainMenuLabels = {"1 - new window", "2 - Bookmarks", "3 - Stop", "4 - endorsement", "5 - Search", "6 - close window", null, "8-custom brush", "9-first and last", "*- picture", "0 - Open", "# - Full Screen"};
    // 扩展功能菜单标签
    private static final String[] altMenuLabels = {"1 - after opening", "2 - Cache", "3 - call", "4 - SMS", "5 - Night", "6-full off", "7 - Copy", null, null, null, "0 - More", "# - Exit"};



    // ==================== 构造函数 ====================
    /**
     * 构造函数，初始化浏览器画布
     */
    public BrowserCanvas() {
        // 初始化按住的键值
        heldKey = 1000;
        // -1 marks the side-button timer as idle; tick only repaints when the count reaches
        // exactly 0.
        hideTimer = -1;
    }

    // ==================== 应用程序退出 ====================
    /**
     * 关闭浏览器，保存会话数据
     */
    public final void shutdown() {
        // The whole save runs in one try block. An exception from any window ends the loop, and
        // the session save is then skipped as well.
        try {
            BrowserPage page = null;
            // 遍历所有打开的窗口，保存当前页面到历史记录
            for (int i = 0; i < windows.size(); i++) {
                page = (BrowserPage) windows.elementAt(i);
                // Every open window, not just the current one, writes its page to history before
                // exit.
                page.saveCurrentToHistory();
            }

            // 保存会话
            session.save();
        } catch (Exception e) {
        }
    }

    /**
     * 绘制整个画布
     *
     * @param g 图形对象
     */
    public final void paint(Graphics g) {
        // The font is set before any drawing, because every overlay below measures text with
        // stringWidth, which uses the widths cached for this font.
        g.setFont(font);
        // The menus take the whole screen and return at once, so no page or overlay is drawn under
        // them. They also clear the calendar flag.
        if (menuOpen) {
            showCalendar = false;
            drawGrid(g, mainMenuLabels, 0);
            return;
        }
        if (altMenuOpen) {
            showCalendar = false;
            drawGrid(g, altMenuLabels, 1);
            return;
        }
        // The page is drawn first, and each overlay after it paints on top. The later an overlay
        // appears in this method, the higher it sits.
        currentTab.draw(g);
        if (waitVisible) {
            // 屏幕中央的提示框
            int width = stringWidth(waitMessage) + 10;
            int height = fontHeight + 16;
            // Shift binds looser than minus, so this is (SSC.width - width) / 2. With a 240-pixel
            // screen and an 80-pixel message, width is 90 and left is 75.
            int left = SSC.width - width >> 1;
            int top = SSC.height - height >> 1;
            g.setColor(highlight);
            g.fillRoundRect(left - 2, top - 2, width + 4, height + 4, 6, 6);
            g.setColor(background);
            g.fillRoundRect(left, top, width, height, 6, 6);
            g.setColor(foreground);
            g.drawString(waitMessage, left + 5, top + 10 + fontHeight, Graphics.BASELINE | Graphics.LEFT);
        }
        // The calendar box is 6 font heights wide and 5 high plus padding. It is centered on the
        // width minus 5, with one line each for date, time, calendar text, days left, and window
        // plus memory.
        if (showCalendar) {
            // 日历：日期、时间、天数、窗口和内存
            Calendar c = Calendar.getInstance(timeZone);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // DAY_OF_WEEK counts Sunday as 1. Subtracting 1 gives 0 for Sunday, which the time
            // line shows as a fixed character instead of a digit.
            int week = c.get(Calendar.DAY_OF_WEEK);
            int year = c.get(Calendar.YEAR);
            int width = fontHeight * 6 + 10;
            int height = fontHeight * 5 + 10;
            int left = SSC.width - 5 - width >> 1;
            int top = SSC.height - height >> 1;
            g.setColor(shadow);
            g.fillRoundRect(left - 2, top - 2, width + 4, height + 4, 6, 6);
            g.setColor(accent);
            g.fillRoundRect(left, top, width, height, 6, 6);
            g.setColor(background);
            String date = year + "-" + month + "-" + day;
            g.drawString(date, SSC.width - 5 - stringWidth(date) >> 1, top + 7 + fontHeight, Graphics.BASELINE | Graphics.LEFT);
            String time = hour + ":" + minute + "Weeks"
                    + (week - 1 == 0 ? String.valueOf('\u65e5') : String.valueOf(week - 1));
            g.drawString(time, SSC.width - 5 - stringWidth(time) >> 1, top + 7 + (fontHeight << 1), Graphics.BASELINE | Graphics.LEFT);
            g.drawString(dateStr, SSC.width - 5 - stringWidth(dateStr) >> 1, top + 7 + fontHeight * 3, Graphics.BASELINE | Graphics.LEFT);
            String days;
            // Negative expireDays means the stored time has gone by. The sign is dropped and a
            // different prefix is shown.
            if (expireDays < 0) days = "Passed" + (-expireDays) + '\u5929';
            else days = "There" + expireDays + '\u5929';
            g.drawString(days, SSC.width - 5 - stringWidth(days) >> 1, top + 7 + (fontHeight << 2), Graphics.BASELINE | Graphics.LEFT);
            Runtime runtime = Runtime.getRuntime();
            // Window position and count, then free and total heap in units of 1000 bytes. For
            // example "2/3 812/2048k".
            String memory = (windows.indexOf(currentTab) + 1) + "/" + windows.size() + " "
                    + runtime.freeMemory() / 1000L + "/" + runtime.totalMemory() / 1000L + "k";
            int memoryY = top + 7 + fontHeight * 5;
            int memoryX = SSC.width - 5 - stringWidth(memory) >> 1;
            g.drawString(memory, memoryX, memoryY, Graphics.BASELINE | Graphics.LEFT);
            // 用时钟颜色重绘窗口序号部分
            g.setColor(clockColor);
            // Redraws only the "position/count" prefix at the same point in clockColor, over the
            // same text drawn in background color above, so only that part changes color.
            g.drawString((windows.indexOf(currentTab) + 1) + "/" + windows.size(), memoryX, memoryY, Graphics.BASELINE | Graphics.LEFT);
        }
        if (exitConfirm) {
            // 退出提示及流量统计
            g.setColor(foreground);
            // The quit panel covers the bottom five rows plus 5 pixels. Four text lines start at
            // five, four, three and two rows from the bottom, and the status bar fills the last
            // row.
            g.fillRect(0, SSC.height - rowHeight * 5 - 5, SSC.width, rowHeight * 5 + 5);
            g.setColor(background);
            g.drawString("Quit your browser? En By Sam Reed", 2, SSC.height - rowHeight * 5, Graphics.TOP | Graphics.LEFT);
            g.drawString("Compressed Capacity:" + compressedCapacity / 1000L + "KB", 2, SSC.height - (rowHeight << 2), Graphics.TOP | Graphics.LEFT);
            // Direct traffic is shown as the sum of the normal and extra counters, divided by 1000
            // into KB.
            g.drawString("Direct access flow:" + (directFlow + directFlowExtra) / 1000L + "KB", 2, SSC.height - rowHeight * 3, Graphics.TOP | Graphics.LEFT);
            g.drawString("Image flow:" + imageFlow / 1000L + "KB", 2, SSC.height - (rowHeight << 1), Graphics.TOP | Graphics.LEFT);
            g.setColor(accent);
            g.fillRect(0, SSC.height - rowHeight, SSC.width, rowHeight);
            drawStatusBar(g, "*- Exit", "# - Cancel");
        }
        if (choiceOpen) {
            drawChoices(g);
        }
        if (sideButtonsShown) {
            drawSideButtons(g);
        }
    }

    // ==================== RMS存储：创建默认设置 ====================
    /**
     * 构建默认设置记录（当RMS中无配置时使用）
     *
     * @return 字节数组格式的配置记录
     */
    final byte[] buildSettingsRecord() {
        // Builds the default record as fields joined by "__|__": option digits, 14 theme colors,
        // expiry time in ms, calendar text, page cache size, and image cache size in units of 1000
        // bytes. applySettings reads the fields back by these positions.
        StringBuffer config = new StringBuffer();
        // 根据屏幕尺寸设置不同的默认选项，每位数字对应一个选项（见applySettings）
        switch (screenClass()) {
            // The cases fall through: small and medium screens share the same digit string.
            case 0:          // 小屏设备
            case 1:          // 中屏设备
                // Digit by digit: network auto, small font, image mode 1, cookies on, pre-reading
                // on, WWW gateway 0, history at start, not full screen, underlined, 1 thread, line gap 3,
                // margin 0. The large-screen variant uses 3 threads, gap 5 and margin 4.
                config.append("011000010130")
                        .append("__|__");
                break;
            case 2:          // 大屏设备
                config.append("011000010354")
                        .append("__|__");
                break;
        }
        // 主题颜色
        config.append("000000/FBFBFF/FF531A/aaaaaa/999999/1874CD/D02090/009933/CCFF99/DFF1FB/B2DFF5/FFF8D9/FCF9A1/FFDDDD")
                .append("__|__");
        // 到期时间（毫秒）
        config.append("1296576000000").append("__|__"); // 到期时间
        // 日历中显示的文字
        config.append("Next Year's Eve").append("__|__");
        // 根据屏幕尺寸设置最大窗口数和更新周期（秒）
        switch (screenClass()) {
            // Field 4 becomes pageCacheSize, and half of it caps the window count. Field 5 is
            // multiplied by 1000 into imageCacheSize. For small screens, 4 lets windows be added
            // while at most 2 are open, and 100 gives 100000 bytes.
            case 0:
                config.append("4").append("__|__");
                config.append("100");
                break;
            case 1:
                config.append("8").append("__|__");
                config.append("200");
                break;
            case 2:
                config.append("12").append("__|__");
                config.append("300");
                break;
        }
        // The last field has no trailing separator.
        return StringUtil.toBytes(config.toString());
    }


    /**
     * 绘制侧边工具栏按钮
     *
     * @param g 图形对象
     */
    private static void drawSideButtons(Graphics g) {
        // Buttons stack upward from the bottom right corner. Index 0 is lowest, and each slot is
        // rowHeight + 2 pixels, raised by toolbarOffset when the soft-key row is shown.
        // pointerReleased hit-tests the same slots.
        for (int i = 0; i < sideButtons.length; i++) {
            g.setColor(highlight);
            g.fillRoundRect(SSC.width - (rowHeight + 2), SSC.height - (rowHeight + 2) * (i + 1) - toolbarOffset, fontHeight + 2, fontHeight + 2, 4, 4);
            g.setColor(background);
            g.drawString(sideButtons[i], SSC.width - (rowHeight + 1), SSC.height - (rowHeight + 1) * (i + 1) - toolbarOffset, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * 绘制底部状态栏
     * 显示左中右三个区域的文字
     *
     * @param g     图形对象
     * @param left  左侧文字
     * @param right 右侧文字
     */
    public static void drawStatusBar(Graphics g, String left, String right) {
        // 底部状态栏背景
        g.setColor(accent);
        // Uses the full bottom row of rowHeight pixels. Callers that draw their own panel above it
        // rely on this row being the last one.
        g.fillRect(0, SSC.height - rowHeight, SSC.width, rowHeight);

        g.setColor(background);
        g.drawString(left, margin, SSC.height - rowHeight + baselineOffset, Graphics.TOP | Graphics.LEFT);

        g.drawString(right, SSC.width - margin, SSC.height - rowHeight + baselineOffset, Graphics.TOP | Graphics.RIGHT);

        // 中间显示当前时间
        Calendar c1 = Calendar.getInstance(timeZone);
        int h = c1.get(Calendar.HOUR_OF_DAY), m = c1.get(Calendar.MINUTE);
        // The current hour and minute are centered between the two soft-key labels.
        g.drawString(h + ":" + m, SSC.width >> 1, SSC.height - rowHeight + baselineOffset, Graphics.TOP | Graphics.HCENTER);
    }


    /**
     * 显示链接选择提示框
     */
    final void showChoices(String[] choices) {
        // Only stores the list and raises the flag. The box appears on the next repaint, and the
        // next key or tap closes it.
        choiceList = choices;
        choiceOpen = true;
    }

    /**
     * 绘制选择提示框
     *
     * @param g 图形对象
     */
    private void drawChoices(Graphics g) {
        // The box is as wide as the first choice and one row per choice, centered on the screen,
        // with two rounded frames 4 and 2 pixels outside it.
        int width = stringWidth(choiceList[0]),
                height = rowHeight * choiceList.length,
                left = SSC.width - width >> 1,
                top = SSC.height - height >> 1;

        g.setColor(highlight);
        g.fillRoundRect(left - 4, top - 4, width + 8, height + 8, 6, 6);
        g.setColor(background);
        g.fillRoundRect(left - 2, top - 2, width + 4, height + 4, 6, 6);
        g.setColor(foreground);
        for (int i = 0; i < choiceList.length; i++) {
            g.drawString(choiceList[i], left, top + rowHeight * i, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 屏幕大小改变时
     *
     * @param w 新屏幕宽度
     * @param h 新屏幕高度
     */
    protected final void sizeChanged(int w, int h) {
        // Only passes the new size to SSC. Row heights and images built from the old width are
        // left as they are.
        SSC.updateScreen(w, h);
    }

    /**
     * 根据屏幕宽度判断屏幕类型
     *
     * @return 屏幕类型（0=小屏, 1=中屏, 2=大屏）
     */
    private static int screenClass() {
        // Width alone decides the class: up to 128 pixels is 0 and up to 176 is 1. Wider screens
        // are 2, unless the platform property starts with "j2me", in which case a 240-pixel screen
        // still counts as 1.
        if (SSC.width <= 128)
            return 0;
        else if (SSC.width <= 176)
            return 1;
        else {
            if (platformName.startsWith("j2me"))
                return 1;
            else
                return 2;
        }
    }

    /**
     * 初始化
     * 加载RMS配置、创建浏览器窗口并启动后台线程
     */
    public final void initialize() {
        // 设置全屏模式
        setFullScreenMode(true);

        // 检测是否是触屏设备
        touchEnabled = hasPointerEvents();

        // 加载RMS中的配置
        RecordStore setStore = null;
        // Stays null if opening or reading the store throws. The check below then falls back to
        // freshly built defaults, which are not written back.
        String settings = null;
        try {
            // 打开设置存储
            setStore = RecordStore.openRecordStore("ssinfo", true);
            // An empty store gets the default record as its first and only record. Record id 1 is
            // read right after, so settings always live in record 1.
            if (setStore.getNumRecords() <= 0) {
                // 如果RMS为空，添加默认设置
                byte[] settingsBytes = buildSettingsRecord();

                setStore.addRecord(settingsBytes, 0, settingsBytes.length);
            }
            // 读取设置
            settings = StringUtil.toText(setStore.getRecord(1));
        } catch (Exception e) {
        } finally {
            try {
                // 关闭记录存储
                if (setStore != null) setStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        // Text shorter than 10 characters is treated as unusable, because it cannot hold the
        // twelve option digits.
        if (settings == null || settings.length() < 10) {
            // 读取失败，使用默认设置
            settings = StringUtil.toText(buildSettingsRecord());
        }

        // 加载配置到变量中
        applySettings(StringUtil.split(settings, "__|__"));

        // 创建第一个窗口
        currentTab = new BrowserPage();
        // The first window goes in at index 0, matching currentIndex's initial value of 0.
        windows.addElement(currentTab);
        // loadState 0 means idle. canNavigate refuses any other value, so it is set before
        // openStartPage.
        currentTab.loadState = 0;

        // 打开起始界面
        openStartPage(false);

        // 开启后台线程
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        // Started last, after settings, the first window and its start-page request are in place.
        loader = new RefreshThread();
        loader.setPriority(Thread.MAX_PRIORITY);

        loader.start();
    }


    /**
     * 切换到新主题
     * 更新RMS中的主题配置和颜色
     *
     * @param colors 主题颜色字符串
     */
    public final void applyTheme(String colors) {
        // Colors are parsed and applied before the record is touched. If the record store then
        // fails, the new theme is still shown but not saved.
        RecordStore setStore = null;
        try {
            // 解析主题颜色
            parseColors(colors);
            // 读取设置记录
            setStore = RecordStore.openRecordStore("ssinfo", true);
            String settings = StringUtil.toText(setStore.getRecord(1));
            String[] params = StringUtil.split(settings, "__|__");
            StringBuffer newSettings = new StringBuffer();
            // Rebuilds the record field by field, putting the new color string in position 1. A
            // separator is appended after every field, including the last.
            for (int i = 0; i < params.length; i++) {
                // 只替换主题，其它选项保持原样
                if (i == 1) newSettings.append(colors);
                else newSettings.append(params[i]);
                newSettings.append("__|__");
            }
            // 写回记录
            byte[] settingsBytes = StringUtil.toBytes(newSettings.toString());
            // Overwrites record 1 in place, so the theme survives a restart.
            setStore.setRecord(1, settingsBytes, 0, settingsBytes.length);

            showMessage(1000, "Themes replace successful");
        } catch (Exception e) {
        } finally {
            try {
                // 关闭记录存储
                if (setStore != null) setStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 解析主题颜色字符串并初始化颜色相关资源
     *
     * @param p 颜色字符串，用斜杠或竖线分隔
     */
    private static void parseColors(String p) {
        String[] col = null;
        // A '|' anywhere after the first character switches the separator from '/' to '|'. Either
        // way exactly 14 hex fields are read, and fewer make the next lines throw.
        if (p.indexOf('|') > 0) col = StringUtil.split(p, "|");
        else col = StringUtil.split(p, "/");
        // Values are parsed base 16 without a prefix, so "FBFBFF" becomes 0xFBFBFF.
        foreground = Integer.parseInt(col[0], 16);
        background = Integer.parseInt(col[1], 16);
        highlight = Integer.parseInt(col[2], 16);
        rulerColor = Integer.parseInt(col[3], 16);
        bulletColor = Integer.parseInt(col[4], 16);
        borderColor = Integer.parseInt(col[5], 16);
        shadowAltColor = Integer.parseInt(col[6], 16);
        accent = Integer.parseInt(col[7], 16);
        shadow = Integer.parseInt(col[8], 16);
        hoverColor = Integer.parseInt(col[9], 16);
        selectColor = Integer.parseInt(col[10], 16);
        dimColor = Integer.parseInt(col[11], 16);
        // 第13个颜色只做校验，不使用
        Integer.parseInt(col[12], 16);
        clockColor = Integer.parseInt(col[13], 16);
        // 绘制虚线分隔线
        Graphics g;
        // The ruler is filled with background, then dashed in rulerColor: each step of 5 pixels
        // draws a 4-pixel dash (x to x+3). The loop runs a few steps past the right edge, so the
        // last dash reaches it.
        rulerImage = Image.createImage(SSC.width, 1);
        g = rulerImage.getGraphics();
        g.setColor(background);
        g.drawLine(0, 0, SSC.width, 0);
        g.setColor(rulerColor);
        for (int i = 0; i < SSC.width / 5 + 5; i++)
            g.drawLine(i * 5, 0, i * 5 + 3, 0);

        // 创建项目符号图片
        bulletImage = Image.createImage(fontHeight - 4, fontHeight - 4);
        // fontHeight must already be set, as applySettings does before calling here. On a 12-pixel
        // font each bullet is an 8x8 square.
        g = bulletImage.getGraphics();
        g.setColor(highlight);
        g.fillRect(0, 0, fontHeight - 4, fontHeight - 4);
        bulletImageAlt = Image.createImage(fontHeight - 4, fontHeight - 4);
        g = bulletImageAlt.getGraphics();
        g.setColor(bulletColor);
        g.fillRect(0, 0, fontHeight - 4, fontHeight - 4);
        checkImage = Image.createImage(fontHeight - 4, fontHeight - 4);
        g = checkImage.getGraphics();
        g.setColor(accent);
        g.fillRect(0, 0, fontHeight - 4, fontHeight - 4);
    }


    // 显示提示框
    public static void showAlert(String title, String content) {
        // The alert waits until the user dismisses it and replaces whatever is on the display.
        Alert am = new Alert(title, content, null, AlertType.CONFIRMATION);
        am.setTimeout(Alert.FOREVER);
        SSC.display.setCurrent(am);
    }


    /**
     * 应用设置
     *
     * @param config 配置字符串数组
     */
    public final void applySettings(String[] config) {
        // 每位数字一个选项
        int[] val = parseDigits(config[0]);

        // Positions in val follow the digit string, so a 12-digit string fills val[0] to val[11].
        networkMode = val[0];
        // 字体设置
        if (val[1] == 0) font = Font.getDefaultFont();
        else if (val[1] == 1) font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        else if (val[1] == 2) font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        else {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }

        // fontHeight and the width tables are taken from the newly chosen font. Every later size
        // in this class derives from them.
        fontHeight = font.getHeight();

        // Every non-ASCII character is measured as this width, the width of the two-character
        // string "Ah".
        charAvgWidth = font.stringWidth("Ah");
        // 初始化ASCII字符宽度表（控制字符宽度为0）
        for (int i = 0; i < charWidths.length; i++) {
            // Codes below 32 get width 0, so control characters add nothing to a measured string.
            if (i < 32)
                charWidths[i] = 0;
            else {
                String c = String.valueOf((char) i);
                charWidths[i] = font.stringWidth(c);
            }
        }

        // 图片显示模式
        imageMode = val[2];

        // For cookies, pre-reading, history, full screen and underline, a digit of 0 means on and
        // any other digit means off.
        if (val[3] == 0) cookiesOn = true;
        else cookiesOn = false;

        // Pre-reading
        if (val[4] == 0) preload = true;
        else preload = false;

        wwwMode = val[5];

        // 启动时是否显示历史记录
        if (val[6] == 0) useHistory = true;
        else useHistory = false;

        // Full screen
        if (val[7] == 0) fullScreen = true;
        else fullScreen = false;

        // Underline
        if (val[8] == 0) underline = true;
        else underline = false;

        // Loader threads
        threadLimit = val[9];
        // The loader pool
        loaders = new Vector(threadLimit);

        // 行间距
        lineGap = val[10];
        // With a line gap of 3, baselineOffset is 1 and rowHeight is fontHeight + 3.
        baselineOffset = lineGap >> 1;
        rowHeight = fontHeight + lineGap;
        // Rounds the screen height down to whole rows. With a 320-pixel screen and a row of 23,
        // 320 % 23 = 21, so textHeight is 299.
        SSC.textHeight = SSC.height - SSC.height % rowHeight;
        margin = val[11];
        // 主题颜色
        parseColors(config[1]);
        // 到期时间和日历文字
        expireTime = Long.parseLong(config[2]);

        // After this line, the days left are computed. The millisecond difference is divided by
        // 1000 and cast to int, then divided by 86400. Three days ahead is 259200000 ms, which
        // gives 259200 s and then 3. A time already passed gives a negative count.
        dateStr = config[3];

        // 计算剩余天数
        expireDays = (int) ((expireTime - System.currentTimeMillis()) / 1000) / (3600 * 24);

        // Half of this value is the window limit used by openNewWindow and openLinkInBackground.
        pageCacheSize = Integer.parseInt(config[4]);

        imageCacheSize = Integer.parseInt(config[5]) * 1000;

        // 根据屏幕类型设置文本栏数
        switch (screenClass()) {
            // Column count follows the screen class: 1, 2 or 3.
            case 0:
                columnCount = 1;          // 小屏设备：1栏
                break;
            case 1:
                columnCount = 2;          // 中屏设备：2栏
                break;
            case 2:
                columnCount = 3;          // 大屏设备：3栏
                break;
        }

        // 更新布局参数
        updateLayout();
    }


    /**
     * 将数字字符串逐位解析为整数数组
     *
     * @param s 数字字符串，如"011000010130"
     * @return 整数数组，解析失败时其余位保持为0
     */
    public static  int[] parseDigits(String s) {
        // Each character is parsed as one decimal digit, so "0113" becomes {0,1,1,3}.
        int[] result = null;
        try {
            // The array is sized from the whole string before parsing, so a non-digit stops the
            // loop and leaves later entries at 0. A null string makes the method return null.
            result = new int[s.length()];
            for (int i = 0; i < s.length(); i++)
                result[i] = Integer.parseInt(String.valueOf(s.charAt(i)));
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * 设置提示信息
     * 在屏幕中央显示指定时间的提示
     *
     * @param time 显示时间（毫秒）
     * @param msg  提示信息文字
     */
    public static void showMessage(int time, String msg) {
        waitMessage = msg;
        // The time becomes a count of ticks, 500 ms each. 1000 gives 2, and tick hides the message
        // on the third tick after this call.
        showWait = time / 500;
        waitVisible = true;
    }

    /**
     * 触屏按下处理
     *
     * @param x 触摸时的X坐标
     * @param y 触摸时的Y坐标
     */
    protected final void pointerPressed(int x, int y) {
        // 重置点击计数
        pressTicks = 0;
        // Each press restarts the two-tick side-button timer and shows the side buttons until
        // release.
        hideTimer = 2;
        repaintNeeded = true;
        // 显示侧边按钮
        sideButtonsShown = true;
        // 记录按下位置
        touchStartX = x;
        touchStartY = y;
        lastTouchY = y;
        lastDragTime = System.currentTimeMillis();
        // Start point, start time and scroll position are kept so pointerReleased can measure the
        // gesture and undo a drag for a page-up or page-down.
        pressTime = lastDragTime;
        // 保存按下时页面的滚动位置
        touchScrollY = currentTab.getScrollY();

        hideTimer = 2;
        repaintNeeded = true;
        // Outside full screen, a tap on the title row acts as '3', which switches windows.
        if (!fullScreen && y < rowHeight) {
            // Outside full screen, a tap on the title row cycles windows.
            handleKey(KEY_NUM3, false);
        }


        // 重绘
        repaint();
    }

    /**
     * 触摸拖动处理
     * 滚动页面并显示侧边按钮
     *
     * @param x 触摸时的X坐标
     * @param y 触摸时的Y坐标
     */
    protected final void pointerDragged(int x, int y) {
        // Each drag restarts the side-button timer, even while an overlay blocks the scroll.
        hideTimer = 2;

        // 菜单或提示框打开时不处理拖动
        if (menuOpen || altMenuOpen || showCalendar || choiceOpen || exitConfirm) return;

        // 计算滚动偏移量
        int dY = y - lastTouchY;
        // 每70毫秒最多滚动一次
        long time = System.currentTimeMillis() - lastDragTime;
        // Drags are applied at most once per 70 ms. Movement in between builds up, because
        // lastTouchY only moves forward when a step is applied.
        if (time > 70) {
            lastDragTime = System.currentTimeMillis();
            lastTouchY = y;
            // 更新网页滚动位置
            currentTab.scrollBy(-dY);

            // 在右侧边缘拖动时显示侧边按钮
            if (x > SSC.width - (rowHeight + 2))
                sideButtonsShown = true;
            else
                sideButtonsShown = false;
            // 重绘
            repaintNeeded = true;
            // The page moves opposite to the finger, so dragging down by 20 pixels scrolls up by
            // 20.
            repaint();
        }
    }

    /**
     * 触屏松开处理
     * 检测点击、滑动等手势并执行相应操作
     *
     * @param x 松开时的X坐标
     * @param y 松开时的Y坐标
     */
    protected final void pointerReleased(int x, int y) {
        // Cells match drawGrid: three columns and four rows over the screen minus the status row.
        // On a 240x320 screen with 20-pixel rows, cells are 80 wide and 75 high, and y above 300
        // is the soft-key row.
        sideButtonsShown = false;
        int cellWidth = SSC.width / 3;
        int cellHeight = (SSC.height - rowHeight) >> 2;

        // A menu tap is turned into the keypad key shown in that cell, so it goes through the same
        // handleKey path as a real key.
        if (menuOpen || altMenuOpen) {
            // 判断点击位置在九宫格菜单上
            if (y > (cellHeight << 2)) {
                // 底部软键栏
                if (x > (cellWidth << 1)) {
                    // 取消，关闭菜单
                    menuOpen = false;
                    altMenuOpen = false;
                } else {
                    // 切换两个菜单
                    altMenuOpen = !altMenuOpen;
                    // Flipping both flags swaps one menu for the other, since exactly one of them
                    // is open here.
                    menuOpen = !menuOpen;
                }
                repaint();
            } else if (y > cellHeight * 3) {
                // 第4行
                if (x > (cellWidth << 1)) handleKey(KEY_POUND, false);
                else if (x > cellWidth) handleKey(KEY_NUM0, false);
                else handleKey(KEY_STAR, false);
            } else if (y > (cellHeight << 1)) {
                // 第3行
                if (x > (cellWidth << 1)) handleKey(KEY_NUM9, false);
                else if (x > cellWidth) handleKey(KEY_NUM8, false);
                else handleKey(KEY_NUM7, false);
            } else if (y > cellHeight) {
                // 第2行
                if (x > (cellWidth << 1)) handleKey(KEY_NUM6, false);
                else if (x > cellWidth) handleKey(KEY_NUM5, false);
                else handleKey(KEY_NUM4, false);
            } else if (y > 0) {
                // 第1行
                if (x > (cellWidth << 1)) handleKey(KEY_NUM3, false);
                else if (x > cellWidth) handleKey(KEY_NUM2, false);
                else handleKey(KEY_NUM1, false);
            }
        } else if (showCalendar) {
            // 取消日历显示
            showCalendar = false;
            // Any tap while the calendar is open only closes it.
            repaint();
        } else if (choiceOpen) {
            // 选择框
            int height = (SSC.height - rowHeight * 3) >> 1;
            // Taps are split into three bands below the box's top. On a 320-pixel screen with
            // 20-pixel rows, the top is 130: y above 170 is key 8, which only closes the box;
            // above 150 is key 5 (take it); anything higher is key 2.
            if (y > height + (rowHeight << 1))
                handleKey(KEY_NUM8, false);
            else if (y > height + rowHeight)
                handleKey(KEY_NUM5, false);
            else
                handleKey(KEY_NUM2, false);
        } else if (exitConfirm) {
            // 退出提示框
            if (y > (cellHeight << 2)) {
                // Only the bottom row reacts. Its right third sends -7 (cancel) and the rest sends
                // -6, which the else branch of handleKey treats as exit.
                if (x > (cellWidth << 1))
                    handleKey(-7, false);
                else
                    handleKey(-6, false);
            }
        } else {
            int distance = Math.abs(y - touchStartY);  // 距离
            long duration = System.currentTimeMillis() - pressTime;  // 用时
            // Pixels per second of vertical travel, with 100000 standing for a zero-length press.
            // 60 pixels in 200 ms gives 300, which is over 250 and clears scrolling.
            long speed = duration == 0 ? 100000 : distance * 1000 / duration;  // 速度（像素每秒）

            // 判断快速移动手势
            if (speed > 250) {
                scrolling = false;
            }

            // Any drag overshoot is corrected before the hit test, so the link test uses the
            // scroll the page will keep.
            currentTab.clampScroll();

            // 判断是否点中链接
            int link = currentTab.hitTestLink(x, y);

            // Outside full screen, a tap on the soft-key row goes by third: right goes back (key
            // 7), middle opens the calendar, left opens the main menu.
            if (!fullScreen && y > SSC.height - rowHeight) {
                // Outside full screen, a tap on the soft-key row
                if (x > (cellWidth << 1)) handleKey(KEY_NUM7, false);
                else if (x > cellWidth) showCalendar = true;
                else menuOpen = true;
                repaint();
                return;
            }

            // 计算移动距离
            int tapY = y, tapX = x;
            // dX and dY are measured from the press point, not from the last drag step.
            int dY = tapY - touchStartY;
            int dX = tapX - touchStartX;
            // 方向：0=点击 1=向下 2=向上 3=向右 4=向左
            int oDir = 0;
            // A gesture needs 30 pixels vertically or 20 horizontally, and the larger axis decides
            // its direction. dY=40 with dX=10 is "down", while dY=10 with dX=25 is "right".
            if (Math.abs(dY) >= 30 || Math.abs(dX) >= 20) {
                if (Math.abs(dY) >= Math.abs(dX)) {
                    // 垂直方向移动
                    oDir = dY > 0 ? 1 : 2;
                } else {
                    // 水平方向移动
                    oDir = dX > 0 ? 3 : 4;
                }
            }

            // 根据移动方向执行相应操作
            switch (oDir) {
                // A tap while a page loads only reacts near the bottom right, where it sends the
                // stop or back key. Otherwise it checks side buttons, then links, then scrolls a
                // link step up or down by screen third.
                case 0:
                    // 点击操作
                    if (currentTab.loadState != 0) {
                        // 加载中点击右下角
                        if (y > SSC.height - 2 * rowHeight && x > SSC.width - rowHeight * 4) {
                            // While loading, -7 takes the stopLoading branch of handleKey.
                            handleKey(-7, false);
                        }
                    } else if (x > (SSC.width - (rowHeight + 2)) && y < SSC.height - toolbarOffset) {
                        // 侧边按钮区域
                        if (y > SSC.height - toolbarOffset - (rowHeight + 2))
                            // 打开菜单
                            menuOpen = true;
                        else if (y > SSC.height - toolbarOffset - (rowHeight + 2) * 2)
                            handleKey(KEY_STAR, false);
                        else if (y > SSC.height - toolbarOffset - (rowHeight + 2) * 3)
                            handleKey(KEY_NUM0, false);
                        else if (y > SSC.height - toolbarOffset - (rowHeight + 2) * 4)
                            handleKey(KEY_NUM3, false);
                    } else if (link >= 0) {
                        // 点中链接
                        if (distance < 8) {
                            // 是否双击
                            if (pressTicks >= 2 && x - touchStartX < 5 && y - touchStartY < 5) {
                                // Only a tap held for at least two ticks, with the release no more
                                // than 4 pixels right of or below the press, opens the link in a
                                // background window. Quicker taps open it in place with key 5.
                                openLinkInBackground();
                            } else
                                // 打开链接
                                handleKey(KEY_NUM5, false);
                        }
                    } else {
                        // 未点中链接
                        if (y > SSC.height * 2 / 3) {
                            // A tap in the lower third moves the selection down with key 8, and a
                            // tap higher up moves it up with key 2.
                            handleKey(KEY_NUM8, false);
                        } else {
                            handleKey(KEY_NUM2, false);
                        }
                    }
                    break;
                case 1:
                    // scrolling is only false here after a fast flick (over 250 px/s). That flick
                    // undoes its drag and turns a downward swipe into page up. A slow drag keeps
                    // the scroll it made.
                    if (!scrolling) {
                        currentTab.setScrollY(touchScrollY);  // 恢复滑动前坐标
                        handleKey(KEY_NUM4, false);
                    }
                    break;
                case 2:
                    if (!scrolling) {
                        currentTab.setScrollY(touchScrollY);  // 恢复滑动前坐标
                        handleKey(KEY_NUM6, false);
                    }
                    break;
                case 3:
                    // A rightward swipe goes back and a leftward swipe goes forward, whatever the
                    // speed.
                    handleKey(KEY_NUM7, false);
                    break;
                case 4:
                    handleKey(KEY_NUM9, false);
                    break;
            }
            repaint();
        }
        // Reset for the next gesture, so a flick must clear it again on its own release.
        scrolling = true;
        // Touch release raises no key release, so held-key state and pollDelay are reset here by
        // hand.
        keyReleased(0);
    }

    // ==================== 按键处理 ====================
    /**
     * 处理按键事件
     * 实现所有快捷键和菜单操作
     *
     * @param keyCode  按键代码
     * @param isRepeat 是否为连续按键
     */
    private void handleKey(int keyCode, boolean isRepeat) {
        // Every key and menu tap is ignored until inputEnabled is set.
        if (!inputEnabled) return;

        // 如果日历正在显示，任意按键关闭日历
        if (showCalendar) {
            showCalendar = false;
            repaint();
            return;
        }

        int gameAct = 0;

        // getGameAction throws IllegalArgumentException for a code the device does not map.
        // gameAct then stays 0, which matches no game action.
        try {
            gameAct = getGameAction(keyCode);
        } catch (Exception e) {
        }

        // 如果选择框正在显示，处理选择框按键
        if (choiceOpen) {
            // While the choice box is open, up or 2 and fire or 5 pick one of two link choices.
            // Any key then closes the box.
            if (keyCode == KEY_NUM2 || gameAct == UP) {
                currentTab.chooseLink(false);
            } else if (keyCode == KEY_NUM5 || gameAct == FIRE) {
                currentTab.chooseLink(true);
            }
            choiceOpen = false;
            repaint();
            return;
        }

        // Each key does one thing with the main menu open, another with the extended menu open,
        // and a page action with neither. The flags are checked in that order.
        if (keyCode == KEY_NUM1) {
            if (menuOpen) {
                // 打开新窗口
                altMenuOpen = false;
                // openNewWindow(false) opens the start page in a new window right after the
                // current one and switches to it.
                openNewWindow(false);
            } else if (altMenuOpen) {
                // 后台打开链接
                altMenuOpen = false;
                openLinkInBackground();
            } else
                // 显示扩展菜单
                altMenuOpen = !altMenuOpen;
        } else if (keyCode == KEY_NUM2 || gameAct == UP) {
            if (menuOpen)
                // 打开书签
            {
                BookmarkList bookmarkList = new BookmarkList();
                SSC.display.setCurrent(bookmarkList);
            } else if (altMenuOpen) {
                // 切换缓存功能
                if (ResourceCache.disabled = !ResourceCache.disabled) {
                    // The if above flips ResourceCache.disabled and tests the new value. Turning
                    // the cache off also clears it, and turning it back on only shows a message.
                    showMessage(1000, "Temporary closure of the cache");
                    ResourceCache.clear();
                } else
                    showMessage(1000, "Reopen cache");
            } else {
                currentTab.selectLinkUp(isRepeat);
                // While moving through links, pollDelay is shortened (60 up, 85 down). keyReleased
                // puts it back to 500.
                pollDelay = 60;
            }
        } else if (keyCode == KEY_NUM3) {
            // Key 3 stops loading in the main menu. In the extended menu it shows the page
            // address, and with neither it cycles windows.
            if (menuOpen)
                // 停止加载
                currentTab.stopLoading();
            else if (altMenuOpen) {
                SSC.display.setCurrent(new CallLinkForm("Web", currentTab.getUrl()));
            } else {
                // 切换到下一个窗口
                int windowCount = windows.size();
                if (windowCount > 1) {
                    // Cycles forward and wraps from the last window to the first: with 3 windows,
                    // index 2 goes to 0. With one window the index stays and "1/1" is shown.
                    if (currentIndex == windowCount - 1) currentIndex = 0;
                    else currentIndex++;
                    currentTab = (BrowserPage) windows.elementAt(currentIndex);
                }
                showMessage(500, "Switch to:" + (currentIndex + 1) + "/" + windowCount);
            }
        } else if (keyCode == KEY_NUM4 || gameAct == LEFT) {
            if (altMenuOpen) {
                // Key 4 opens the SMS form in the extended menu, the bookmark form in the main
                // menu, and pages up otherwise.
                SSC.display.setCurrent(new SmsShareForm(null, null, (byte) 0));
            } else if (menuOpen) {
                // 添加书签
                SSC.display.setCurrent(new BookmarkForm(currentTab.getTitle(), currentTab.getUrl()));
            } else
                currentTab.pageUp();
        } else if (keyCode == KEY_NUM5 || gameAct == FIRE) {
            // Key 5 in the main menu opens a new window on the search page.
            if (menuOpen)
                openNewWindow(true);
            else if (altMenuOpen) {
                // 切换夜间主题
                if (canNavigate()) {
                    // When foreground holds this fixed value, the saved theme is read back from
                    // record 1. Otherwise a dark palette is applied without being stored, so a
                    // restart brings back the saved theme.
                    if (foreground == 4147541) {
                        RecordStore setStore = null;
                        String settings = null;
                        try {
                            setStore = RecordStore.openRecordStore("ssinfo", true);
                            settings = StringUtil.toText(setStore.getRecord(1));
                            // 恢复保存的主题
                            String[] p = StringUtil.split(settings, "__|__");
                            parseColors(p[1]);
                        } catch (Exception e) {
                        } finally {
                            try {
                                // 关闭记录存储
                                if (setStore != null) setStore.closeRecordStore();
                            } catch (Exception ex) {
                            }
                        }
                    } else parseColors("3F4955/0B0C10/4A4D55/151618/323439/264875/6E114C/10243F/151618/111111/222222/000000/000000/333333");
                    repaint();
                }
            } else {
                // Cleared before following a link, so the new load counts as forward navigation.
                currentTab.navigatingBack = false;
                // 打开当前链接
                currentTab.navigate(currentTab.nextRequest(menuOpen));
            }
        } else if (keyCode == KEY_NUM6 || gameAct == RIGHT) {
            if (menuOpen) {
                // 关闭当前窗口
                if (canNavigate()) {
                    int windowCount = windows.size();
                    // The last window cannot be closed.
                    if (windowCount > 1) {
                        BrowserPage p = currentTab;
                        windows.removeElement(p);
                        // Only a closed last window moves the index back one: with 3 windows,
                        // closing index 2 leaves index 1. Closing an earlier window leaves the
                        // index on the window that followed it.
                        if (currentIndex == windowCount - 1) currentIndex--;
                        currentTab = (BrowserPage) windows.elementAt(currentIndex);
                        // The closed window still writes its page to history after it leaves the
                        // list.
                        p.saveCurrentToHistory();
                        showMessage(500, "Successfully close window");
                    } else showMessage(500, "Only one window");
                }
            } else if (altMenuOpen)
                // 关闭其他窗口
                closeOtherWindows();
            else
                currentTab.pageDown();
        } else if (keyCode == KEY_NUM7) {
            // Key 7 has no main-menu action. Returning early leaves the main menu open and skips
            // the repaint.
            if (menuOpen) return;
            if (altMenuOpen) {
                SSC.display.setCurrent(new CopyMenu());
            } else
                currentTab.goBack();
        } else if (keyCode == KEY_NUM8 || gameAct == DOWN) {
            if (menuOpen) {
                SSC.display.setCurrent(new AutoRefreshForm());
            } else {
                if (altMenuOpen) return;
                currentTab.selectLinkDown(isRepeat);
                pollDelay = 85;
                // Moving down also removes the wait message at once, without waiting for tick.
                waitVisible = false;
            }
        } else if (keyCode == KEY_NUM9) {
            // Key 9 jumps to the page's start or end in the main menu and goes forward otherwise.
            if (menuOpen)
                // 跳到开头或结尾
                currentTab.toggleScrollEnd();
            else {
                if (altMenuOpen) return;
                currentTab.goForward();
            }
        } else if (keyCode == KEY_NUM0) {
            // Key 0 opens the access method list in the main menu and the more-features list in
            // the extended menu.
            if (menuOpen) {
                SSC.display.setCurrent(new AccessMethodList());
            } else if (altMenuOpen) {
                SSC.display.setCurrent(new MoreFeaturesList());
            } else if (currentTab != null && currentTab.getUrl() != null
                    && currentTab.getUrl().startsWith("ss://rms/history")) {
                try {
                    ResourceData cr = currentTab.nextRequest(false);
                    if (cr.url.startsWith("ss://do/his/")) {
                        fromHistory = true;
                        cr = currentTab.nextRequest(false);
                        currentTab.navigate(cr);
                    }
                } catch (Exception e) {
                }
            } else {
                // Anywhere else, key 0 reloads the start page in the current window, if it is
                // idle.
                showMessage(1000, "Go to Start Page");
                openStartPage(false);
            }
        } else if (keyCode == KEY_POUND) {
            // '#' toggles full screen from the main menu, asks to quit from the extended menu,
            // cancels the quit prompt, and otherwise opens the main menu.
            if (menuOpen) {
                // 显示/隐藏工具栏
                menuOpen = false;
                // Changing full screen changes textHeight and the side-button offset through
                // updateLayout.
                fullScreen = !fullScreen;
                updateLayout();
            } else if (altMenuOpen)
                // 显示退出提示
                exitConfirm = true;
            else if (exitConfirm)
                exitConfirm = false;
            else
                menuOpen = true;
        } else if (keyCode == KEY_STAR) {
            // Cycles image mode 0 → 1 → 2 → 0: load images, tap to open, block images.
            if (menuOpen) {
                // 图片三种状态切换
                if (imageMode == 2) imageMode = 0;
                else imageMode++;
                if (imageMode == 0) showMessage(1000, "Open Figure (fee flow)");
                else if (imageMode == 1) showMessage(1000, "Click to open map");
                else if (imageMode == 2) showMessage(1000, "Mask image");
            } else {
                if (altMenuOpen) return;
                // '*' confirms the quit prompt. With no overlay open it reloads the page, if it is
                // idle.
                if (exitConfirm) {
                    exitConfirm = false;
                    SSC.midlet.exitMIDlet();
                } else {
                    if (canNavigate()) {
                        currentTab.refresh();
                        showMessage(1000, "Start refresh");
                    }
                }
            }
        } else if (keyCode == -7 || keyCode == 21 || keyCode == -22 || keyCode == -4) {
            // 右软键：关闭菜单或提示，否则返回/停止加载
            if (menuOpen) menuOpen = false;
            else if (altMenuOpen) altMenuOpen = false;
            else if (exitConfirm) exitConfirm = false;
            else if (currentTab.loadState == 0) currentTab.goBack();
            else currentTab.stopLoading();
            // The back-key group returns early so it skips the menu-closing step at the end. The
            // branch above closed whatever it had to.
            repaint();
            return;
        } else {
            // 其它按键（如左软键）
            if (menuOpen) {
                menuOpen = false;
                // From the main menu, the key closes it and re-enters as key 1. With no menu open,
                // key 1 opens the extended menu, so this key switches menus.
                handleKey(KEY_NUM1, isRepeat);
            } else if (altMenuOpen) altMenuOpen = false;
            else if (exitConfirm) {
                // With the quit prompt open, this key exits.
                exitConfirm = false;
                SSC.midlet.exitMIDlet();
            } else handleKey(KEY_POUND, isRepeat);
            // With nothing open, the key acts as '#' and opens the main menu.
            repaint();
            return;
        }
        // 执行完菜单项后关闭菜单
        if (menuOpen && keyCode != KEY_POUND) menuOpen = false;
        // The key that opened a menu keeps it open. '#' leaves the main menu open and key 1 the
        // extended menu. After any other key, an open menu is closed here.
        if (altMenuOpen && keyCode != KEY_NUM1) altMenuOpen = false;
        repaint();
    }


    /**
     * 根据工具栏状态更新布局
     */
    private static void updateLayout() {
        // In full screen the text area is the screen rounded down to whole rows. For example, 320
        // with a 20-pixel row stays 320.
        if (fullScreen) {
            SSC.textHeight = SSC.height - SSC.height % rowHeight;
            // Outside full screen, the text area loses two rows and side buttons move up by
            // one row.
            toolbarOffset = 0;
        } else {
            // Outside full screen the text area loses two rows more. With 320 pixels and a
            // 20-pixel row that gives 280, and side buttons move up by one row.
            SSC.textHeight = SSC.height - SSC.height % rowHeight - (rowHeight << 1);
            toolbarOffset = rowHeight;
        }

    }

    /**
     * 按键释放事件处理
     * 重置长按状态
     */
    protected final void keyReleased(int keyCode) {
        // 1000 means no key held. repeatKey then does nothing until keyRepeated records a new key.
        heldKey = 1000;
        pollDelay = 500;
        keyHeld = false;

    }

    /**
     * 按键重复事件处理
     * 处理按键长按时的重复事件
     *
     * @param keyCode 按键代码
     */
    protected final void keyRepeated(int keyCode) {

        // Holding '#' in the main menu closes the menu and toggles the calendar. '#' is never
        // recorded for repeating.
        if (keyCode == KEY_POUND) {
            if (menuOpen) {
                menuOpen = false;
                showCalendar = !showCalendar;
            }
            return;
        }
        // 记录长按的键
        heldKey = keyCode;
        // The key is only recorded here and is replayed through repeatKey with isRepeat true.
        // keyReleased stops it.
        keyHeld = true;
        hideTimer = 2;
        repaintNeeded = true;
    }

    /**
     * 按键按下事件处理
     *
     * @param keyCode 按键代码
     */
    protected final void keyPressed(int keyCode) {
        // Any key press restarts the two-tick side-button timer before the key is handled.
        hideTimer = 2;
        repaintNeeded = true;
        // 处理按键动作
        handleKey(keyCode, false);
    }


    // ==================== 页面加载线程 ====================

    /**
     * 获取空闲的加载线程
     * 没有空闲的且未达最大数量时创建新的加载线程
     *
     * @return 加载线程
     */
    protected static PageLoader acquireLoader() {
        // Returns the first idle loader. If there is none, it adds a new one while the pool is
        // below threadLimit.
        PageLoader loader = null;
        // 搜索空闲的加载线程
        for (int i = 0; i < loaders.size(); i++) {
            loader = (PageLoader) loaders.elementAt(i);
            if (loader.idle) {
                return loader;
            }
        }

        // 创建新加载线程
        if (loaders.size() < threadLimit) {
            loader = new PageLoader();
            loaders.addElement(loader);
        }

        // When the pool is full and every loader is busy, the last loader scanned is returned even
        // though it is busy. With an empty pool and threadLimit 0, the result is null.
        return loader;
    }

    /**
     * 释放加载线程
     * 删除未在运行的加载线程
     */
    protected static void releaseLoaders() {
        PageLoader loader = null;
        Enumeration e = loaders.elements();
        while (e.hasMoreElements()) {
            loader = (PageLoader) e.nextElement();
            // Drops every loader whose running flag is false.
            if (!loader.running) {
                loaders.removeElement(loader);
                // After each removal the enumeration starts again from the front, so shifted
                // indexes cannot skip a loader.
                e = loaders.elements();
            }
        }
    }

    // ==================== 多窗口管理 ====================
    /**
     * 关闭其他窗口
     * 保留当前窗口，关闭其他所有窗口
     */
    private void closeOtherWindows() {
        BrowserPage p2 = null;
        int pos = 0;
        // The current window is kept. If it sits first, the last window is removed instead, until
        // one remains; index 0 is then the only valid index.
        while (windows.size() != 1) {
            pos = 0;
            p2 = (BrowserPage) windows.firstElement();
            // Windows are always removed from the front unless the front is the current one. Then
            // the last is removed. With [A, B, C] and B current, A goes first and then C.
            if (p2 == currentTab) {
                // 保留当前窗口，改为关闭最后一个
                p2 = (BrowserPage) windows.lastElement();
                pos = windows.size() - 1;
            }
            // Each removed window stops loading and saves its page to history before it leaves the
            // list.
            p2.stopLoading();
            p2.saveCurrentToHistory();
            windows.removeElementAt(pos);
        }
        // The current window is the only one left, so its index is 0.
        currentIndex = 0;
        showMessage(2000, "Successful close other");
    }

    /**
     * 在后台打开链接
     * 新链接在新窗口中打开，后台加载
     */
    private void openLinkInBackground() {
        int windowCount = windows.size();
        // The limit is half of pageCacheSize, checked with >. With pageCacheSize 8, a window can still
        // be opened at 4 open windows, giving 5, and is refused from 5 on.
        if (windowCount > pageCacheSize / 2) {
            // 超过最大窗口数量
            showMessage(1500, "Close extra windows");
            return;
        }
        // Gets the selected link's request. When it returns null, no window is made.
        ResourceData currentRequest = currentTab.nextRequest(true);

        if (currentRequest != null) {
            BrowserPage p = new BrowserPage();
            // The new window goes right after the current one, but currentIndex and currentTab are
            // left alone, so the view stays put while it loads.
            windows.insertElementAt(p, currentIndex + 1);
            p.navigate(currentRequest);
            showMessage(1500, "Links open in background");
        }
    }

    /**
     * 打开新窗口并切换过去
     *
     * @param showStart 为true时打开搜索页，否则打开起始页
     */
    private void openNewWindow(boolean showStart) {
        int windowCount = windows.size();
        // Same limit as openLinkInBackground: refused once more than half of pageCacheSize windows
        // are open.
        if (windowCount > pageCacheSize / 2) {
            // 超过最大窗口数量
            showMessage(1500, "Limit to window");
            return;
        }
        // 创建新窗口并切换过去
        BrowserPage p = new BrowserPage();
        windows.insertElementAt(p, currentIndex + 1);
        // The new window sits at currentIndex + 1, so moving the index there keeps currentIndex
        // and currentTab in step.
        currentIndex++;
        currentTab = p;
        currentTab.loadState = 0;
        openStartPage(showStart);
        if (!showStart)
            showMessage(1500, "Has opened a new window");
    }


    /**
     * 显示当前页面地址
     */
    final void showPageInfo() {

        // Reads currentRequest directly, unlike the extended-menu key 3, which uses getUrl().
        SSC.display.setCurrent(new CallLinkForm("Web", currentTab.currentRequest.url));
    }

    /**
     * 打开起始页或搜索页
     * 仅在没有正在加载的页面时执行
     *
     * @param showMessageBoard 为true时打开搜索页
     */
    private void openStartPage(boolean showMessageBoard) {
        // Nothing is opened while the current window is loading. canNavigate then shows a "stop"
        // message instead.
        if (canNavigate()) {
            if (showMessageBoard) {
                if (canNavigate()) {
                    showMessage(1000, "new search window");
                    currentTab.navigate(new ResourceData("ss://rms/search", "GET", null, false, false, false));
                }
            } else {
                // useHistory (settings digit 6) picks the history page or the bundled index page.
                if (useHistory)
                    // 显示历史记录
                    currentTab.navigate(new ResourceData("ss://rms/history", "GET", null, false, false, false));
                else
                    // 显示首页文件
                    currentTab.navigate(new ResourceData("ss://file/index.txt", "GET", null, false, false, false));
            }
        }
    }

    /**
     * 检查是否可以导航（当前窗口没有正在加载）
     *
     * @return 可以导航时返回true
     */
    private boolean canNavigate() {
        // Any loadState other than 0 blocks navigation, and the user is shown a message as a side
        // effect.
        if (currentTab.loadState != 0) {
            showMessage(1000, "Please stop the connection");
            return false;
        }
        return true;
    }

    /**
     * 绘制九宫格菜单
     *
     * @param g    图形对象
     * @param opts 要显示的选项
     * @param back 配色方案（0、1或2）
     */
    private static void drawGrid(Graphics g, String[] opts, int back) {
        // Same cells as pointerReleased: three columns and four rows above the status row. Label i
        // sits in row i / 3, column i % 3, which matches keypad keys 1-9, then *, 0, #.
        int cellWidth = SSC.width / 3;
        int cellHeight = (SSC.height - rowHeight) >> 2;
        int c1 = 0, c2 = 0, c3 = 0;
        // Every box is sized from label 11, so all twelve boxes are the same width whatever their
        // own text.
        int labelWidth = stringWidth(opts[11]);

        // Scheme 0 (main menu) and 1 (extended menu) swap the shadow and accent colors for frame
        // and fill. Scheme 2 uses ruler and highlight colors.
        switch (back) {
            case 0:
                c1 = shadow;
                c2 = accent;
                c3 = background;
                break;
            case 1:
                c1 = accent;
                c2 = shadow;
                c3 = foreground;
                break;
            case 2:
                c1 = rulerColor;
                c2 = highlight;
                c3 = background;
                break;
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 3; col++) {
                // 外框
                g.setColor(c1);
                // The outer box is centered in the cell and 4 pixels larger than the inner box on
                // each axis. The inner box is drawn 2 pixels inside it.
                g.fillRoundRect(col * cellWidth + (cellWidth - labelWidth) / 2 - 2, row * cellHeight + (cellHeight - fontHeight) / 2 - 2, labelWidth + 4 + 4, fontHeight + 4 + 4, 6, 6);
                // 内框
                g.setColor(c2);
                g.fillRoundRect(col * cellWidth + (cellWidth - labelWidth) / 2 - 2 + 2, row * cellHeight + (cellHeight - fontHeight) / 2 - 2 + 2, labelWidth + 4, fontHeight + 4, 6, 6);
                g.setColor(c3);
                // Null labels still get an empty box, so the grid stays complete.
                if (opts[row * 3 + col] != null)
                    g.drawString(opts[row * 3 + col], col * cellWidth + (cellWidth - labelWidth) / 2 + 2, row * cellHeight + (cellHeight - fontHeight) / 2 + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        // 底部软键栏
        drawStatusBar(g, "Switch", "Cancel");
    }


    /**
     * 长按时重复执行按键动作
     */
    final void repeatKey() {
        // Replays the held key, if any, as a repeat.
        if (heldKey != 1000)
            handleKey(heldKey, true);
    }

    /**
     * 定时更新提示和侧边按钮的显示状态
     */
    final void tick() {

        // The message countdown hides the message when it reaches 0 and sets it to -1. Because a
        // negative count is reset to 0, the count then alternates between -1 and 0, and
        // waitVisible is cleared with a repaint on every second tick.
        if (showWait == 0) {
            // 倒计时结束，隐藏提示
            showWait--;
            waitVisible = false;
            SSC.browser.repaint();
        } else if (showWait > 0) {
            showWait--;
        } else
            showWait = 0;

        // Counts ticks since the last touch press for the held-tap test in pointerReleased.
        pressTicks++;

        // The side-button timer runs 2 → 1 → 0 → -1. Only the step to -1 clears repaintNeeded and
        // repaints, and it then stays idle until input sets it again.
        if (hideTimer > 0) { // 减少计数器
            hideTimer--;
        } else if (hideTimer == 0) {
            hideTimer--;
            repaintNeeded = false;
            SSC.browser.repaint();
        }
    }

    /**
     * 获取字符串宽度
     *
     * @param s 字符串
     * @return 字符串在当前字体下的像素宽度
     */
    public static int stringWidth(String s) {
        // Adds cached widths for codes 1 to 127 and charAvgWidth for everything else, including
        // code 0. "Ab" plus one non-ASCII character is width('A') + width('b') + charAvgWidth.
        int width = 0, charCode = 0;
        for (int i = 0; i < s.length(); i++) {
            charCode = s.charAt(i);
            // 非ASCII字符使用统一宽度
            if (charCode < 128 && charCode > 0)
                width += charWidths[charCode];
            else
                width += charAvgWidth;
        }
        // The sum can differ from the font's own stringWidth for the whole string, since kerning
        // and non-ASCII glyph widths are not measured.
        return width;
    }

    /**
     * 获取字符宽度
     *
     * @param c 字符
     * @return 字符在当前字体下的像素宽度
     */
    public static int charWidth(char c) {
        // 非ASCII字符使用统一宽度
        if (c < 128 && c > 0)
            return charWidths[c];
        else
            return charAvgWidth;
    }


}
