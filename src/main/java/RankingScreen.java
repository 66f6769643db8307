/*
 * Drives a scoring screen on a 240 by 320 canvas: the player stores a score under a name in a
 * local RecordStore, browses the local top list, and can query or upload ranks through
 * ScoreClient. All state lives in static fields. start() initialises them, and each paint() call
 * then both draws the active screen and reacts to that frame's key bits and pointer position. The
 * byte state picks the screen (0 query, 1 store, 2 upload, 3 server ranking, 4 local list, 5
 * loading). setState either switches at once or starts a ScoreClient request and parks on the
 * loading screen until ScoreClient.state reaches 4, while a nonzero errorCode replaces every
 * screen with an error box whose button leaves through exit().
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Holds only static members, so one ranking session exists at a time; start() must run before
 * paint() because the paint methods use the vectors, form and client it creates.
 */
public final class RankingScreen {
    /**
     * Cached height of the small system font; every layout method refreshes it before deriving row
     * and panel sizes from it.
     */
    public static int fontHeight;

    /**
     * 1-based page of the server list; each page shows rowsPerPage entries starting at index
     * (pageIndex - 1) * rowsPerPage.
     */
    public static int pageIndex = 1;

    /**
     * How many record rows fit in the content band; each layout method recomputes it with a
     * different reserve, so its value depends on which layout ran last.
     */
    public static int rowsPerPage;

    /**
     * 1-based page of the local list, reset to 1 by layoutList.
     */
    public static int listPage = 1;

    /**
     * Number of server ranking pages; paintRanking stops paging forward and hides the down arrow
     * once pageIndex equals it.
     */
    public static int pageCount;

    /**
     * Entries of the option pop-up on the local list; index 0 leads to the query screen and index
     * 1 to the upload screen, matching optionIndex.
     */
    public static final String[] menuLabels = new String[] { "查询", "上传" };

    /**
     * 0 means no error; 1, 2 and 3 select the message paintError shows, and any nonzero value
     * makes paint() draw only that error box. saveRecords sets 2 on any failure.
     */
    public static byte errorCode = 0;

    /**
     * Screen selector read by paint(): 0 query, 1 store, 2 upload, 3 server ranking, 4 local list,
     * 5 loading.
     */
    public static byte state = 0;

    /**
     * Screen to show once a ScoreClient request finishes; set by setState and applied by
     * paintLoading.
     */
    public static byte returnState = 0;

    public static String userId;

    public static String gameMode;

    /**
     * Name of the RecordStore that keeps the saved list in record 1 and the last name used in
     * record 2.
     */
    public static String recordStoreName;

    /**
     * Name shown and saved with the score; prefilled from the record store by loadName and
     * replaced by the first local entry in loadSelected.
     */
    public static String userName = "";

    /**
     * Phone number for query or upload; while it is blank, the left soft key opens input instead
     * of sending a request.
     */
    public static String phoneInput = "";

    /**
     * Rank line shown in the ticker at the foot of the server ranking; a null or blank value shows
     * a fixed not-found message instead.
     */
    public static String rankText = "";

    /**
     * Score offered for storing or uploading; loadSelected overwrites it with the parsed score of
     * the first local entry.
     */
    public static int points;

    /**
     * Local top list, each element a String[3] of rank, name and score as decimal text; filled in
     * saved order by saveRecords and emptied by exit.
     */
    public static Vector localRecords;

    /**
     * Server ranking rows, drawn as String[] of rank, name and score; emptied by resetQuery and
     * loadSelected so that paging starts with no rows held.
     */
    public static Vector records;

    /**
     * Request handler; setState calls prepareRequest on it, and exit stops it by clearing its
     * running flag.
     */
    public static ScoreClient session;

    /**
     * Frame counter from 0 to 200 that then wraps to 0; its parity alternates the focus frame
     * colour, and every fifth value resets the loading text.
     */
    public static int blinkTick = 0;

    /**
     * Top of the content band, just below a title line one font height plus 2 pixels tall.
     */
    public static int topY;

    /**
     * Height of the content band between the title strip and the soft-key strip.
     */
    public static int contentHeight;

    /**
     * Height of the bottom soft-key strip: one font height plus 6 pixels.
     */
    public static int bottomHeight;

    /**
     * Height of the centred dialog panel, sized per screen by layoutMain, resetQuery or
     * loadSelected.
     */
    private static int panelHeight;

    /**
     * Left edge of the panel; panelWidth leaves the same gap on the right.
     */
    private static int panelX = 3;
    private static int panelY;
    private static int panelWidth;

    /**
     * Horizontal inset of the name or phone field; fieldY is computed while painting because it
     * depends on the rows drawn above it.
     */
    private static int fieldX = 7;
    private static int fieldY;
    private static int fieldWidth;
    private static int fieldHeight;

    /**
     * Score box geometry; boxWidth and boxHeight copy the field size, and boxY is set during
     * painting.
     */
    private static int boxX = 7;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;

    /**
     * Phone input field on the upload screen, placed by paintUpload below the name line.
     */
    private static int inputX = 7;
    private static int inputY;
    private static int inputWidth;
    private static int inputHeight;

    /**
     * Side gap of record rows; innerWidth is the screen width minus this gap on both sides.
     */
    private static int margin = 3;

    private static int innerWidth;

    /**
     * Height of one record row: two text lines plus 7 pixels of padding and separation.
     */
    private static int rowHeight;

    /**
     * Text entry form, opened with show(true) from the name field and show(false) from the phone
     * fields.
     */
    public static NameInputForm controller;

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Current x of the ticker text when it is wider than the screen; it starts at 10 and moves one
     * pixel left per frame.
     */
    private static int scrollOffset = 10;

    /**
     * True while the two-item option pop-up on the local list takes all input.
     */
    private static boolean showingOptions = false;

    /**
     * Highlighted pop-up entry, kept between 0 and 1 by the key handling.
     */
    private static byte optionIndex = 0;

    /**
     * Text in the loading box; it grows by one dot per frame and is reset every fifth frame.
     */
    private static String loadingText = "正在链接网络.";

    /**
     * Sets up a session for one score: stores the arguments, creates fresh vectors, the input form
     * and the client, and opens on the store screen. layoutMain must run before the first paint,
     * because paintStore draws with the panel, box and field sizes it sets; loadName then prefills
     * userName from the record store.
     */
    public static void start(int points, String gameMode, String recordStoreName,
            String userId) {
        RankingScreen.userId = userId;
        RankingScreen.recordStoreName = recordStoreName;
        RankingScreen.gameMode = gameMode;
        RankingScreen.points = points;
        localRecords = new Vector();
        records = new Vector();
        controller = new NameInputForm();
        session = new ScoreClient();
        state = 1;
        layoutMain();
        loadName();
    }

    /**
     * Layout for the local list, which also returns it to page 1. Example with a font height of
     * 16: topY 18, bottomHeight 22, contentHeight 320 - 18 - 22 = 280, rowHeight 39, rowsPerPage
     * (280 - 6) / 39 = 7.
     */
    private static void layoutList() {
        listPage = 1;
        fontHeight = font.getHeight();
        topY = 2 + fontHeight;
        bottomHeight = 6 + fontHeight;
        contentHeight = 320 - topY - bottomHeight;
        innerWidth = 240 - 2 * margin;
        rowHeight = 2 * fontHeight + 7;
        rowsPerPage = (contentHeight - 6) / rowHeight;
    }

    /**
     * Layout for the store screen: the same bands as layoutList but with a 12-pixel reserve, so at
     * font height 16 rowsPerPage is (280 - 12) / 39 = 6. The panel holds a title, the score box
     * and the name field; it is 24 + 48 = 72 pixels tall and centred at y (320 - 72) / 2 = 124.
     */
    private static void layoutMain() {
        fontHeight = font.getHeight();
        topY = 2 + fontHeight;
        bottomHeight = 6 + fontHeight;
        contentHeight = 320 - topY - bottomHeight;
        innerWidth = 240 - 2 * margin;
        rowHeight = 2 * fontHeight + 7;
        rowsPerPage = (contentHeight - 12) / rowHeight;
        panelHeight = 24 + 3 * fontHeight;
        panelY = (320 - panelHeight) / 2;
        panelWidth = 240 - 2 * panelX;
        fieldWidth = 240 - 2 * fieldX;
        fieldHeight = 4 + fontHeight;
        boxWidth = fieldWidth;
        boxHeight = fieldHeight;
    }

    /**
     * Prepares the query screen: returns to page 1, empties the server rows so that the next
     * request starts over, and sizes a shorter panel holding the title and one phone field.
     */
    private static void resetQuery() {
        pageIndex = 1;
        records.removeAllElements();
        fontHeight = font.getHeight();
        panelHeight = 20 + 2 * fontHeight;
        panelY = (320 - panelHeight) / 2;
        panelWidth = 240 - 2 * panelX;
        fieldWidth = 240 - 2 * fieldX;
        fieldHeight = 4 + fontHeight;
    }

    /**
     * Prepares the upload screen from the first local entry, which after saveRecords holds the
     * highest score. Both callers check that localRecords is not empty, since elementAt(0) throws
     * on an empty vector, and a score text that is not a number would make parseInt throw.
     */
    private static void loadSelected() {
        pageIndex = 1;
        records.removeAllElements();
        fontHeight = font.getHeight();
        panelHeight = 22 + 4 * fontHeight;
        panelY = (320 - panelHeight) / 2;
        panelWidth = 240 - 2 * panelX;
        fieldWidth = 240 - 2 * fieldX;
        fieldHeight = 2 + fontHeight;
        boxWidth = fieldWidth;
        boxHeight = fieldHeight;
        inputWidth = 240 - 2 * inputX;
        inputHeight = 2 + fontHeight;
        String[] record = (String[]) localRecords.elementAt(0);
        userName = record[1];
        points = Integer.parseInt(record[2]);
    }

    /**
     * Layout for the server ranking. It also reserves one font height for the rank ticker, so at
     * font height 16 rowsPerPage is (280 - 6 - 16) / 39 = 6. pageIndex goes back to 1, so the
     * caller's next-page check looks at the first page.
     */
    private static void layoutInput() {
        pageIndex = 1;
        fontHeight = font.getHeight();
        topY = 2 + fontHeight;
        bottomHeight = 6 + fontHeight;
        contentHeight = 320 - topY - bottomHeight;
        innerWidth = 240 - 2 * margin;
        rowHeight = 2 * fontHeight + 7;
        rowsPerPage = (contentHeight - 6 - font.getHeight()) / rowHeight;
    }

    /**
     * Draws one frame and handles that frame's input; the key bits and pointer position are read
     * by whichever screen is active, so the same bit triggers different actions on different
     * screens.
     */
    public static void paint(Graphics g, int keyStates, int pointerX,
            int pointerY) {
        // The error box replaces every screen, and the pointer cross is not drawn while it shows.
        if (errorCode != 0) {
            paintError(g, keyStates, pointerX, pointerY);
            return;
        }
        switch (state) {
        case 0:
            paintQuery(g, keyStates, pointerX, pointerY);
            break;
        case 1:
            paintStore(g, keyStates, pointerX, pointerY);
            break;
        case 2:
            paintUpload(g, keyStates, pointerX, pointerY);
            break;
        case 3:
            paintRanking(g, keyStates, pointerX, pointerY);
            break;
        case 4:
            paintLocalRanking(g, keyStates, pointerX, pointerY);
            break;
        case 5:
            paintLoading(g);
            break;
        default:
            break;
        }
        // Draws a small cross at the pointer position over the finished screen.
        g.setColor(16777215);
        g.drawLine(pointerX - 2, pointerY, pointerX + 2, pointerY);
        g.drawLine(pointerX, pointerY - 2, pointerX, pointerY + 2);
    }

    /**
     * Upload screen: title, score box, a read-only name line and the phone field, laid out
     * top-down so each y follows from the one above. Bit 0x20 or a tap on the phone field opens
     * phone entry. Bit 0x1000 or the left button sends the upload once a phone number exists, and
     * bit 0x2000 or the right button goes to the local list.
     */
    private static void paintUpload(Graphics g, int keyStates, int pointerX,
            int pointerY) {
        paintBackground(g);
        drawLeftButton(g, "上传");
        drawRightButton(g, "返回");
        g.setColor(16777215);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);
        g.setColor(5751000);
        g.drawRect(panelX, panelY, panelWidth, panelHeight);
        g.setColor(16765184);
        g.fillRect(panelX, panelY, panelWidth, 4 + fontHeight);
        g.setColor(16746752);
        g.drawRect(panelX, panelY, panelWidth, 4 + fontHeight);
        // boxY and the field positions are derived from panelY every frame, so the panel and sizes
        // from loadSelected must be in place before this screen shows.
        boxY = panelY + fontHeight + 6;
        g.setColor(1097185);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(496568);
        g.drawRect(boxX, boxY, boxWidth, boxHeight);
        fieldY = boxY + boxHeight + 2;
        g.setColor(15790320);
        g.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
        g.setColor(10868963);
        g.drawRect(fieldX, fieldY, fieldWidth, fieldHeight);
        g.setColor(12903917);
        g.drawLine(fieldX - 2, fieldY + fieldHeight + 2 + 2, fieldX - 2
                + fieldWidth + 4, fieldY + fieldHeight + 2 + 2);
        g.setColor(6250335);
        g.drawString("输入手机号上传积分", 120, panelY + 2, Graphics.TOP | Graphics.HCENTER);
        // Clips the score and name text to their boxes so that long values stay inside the frames;
        // the clip goes back to the full screen afterwards.
        g.setClip(boxX, boxY, boxWidth, boxHeight);
        g.setColor(16777215);
        g.drawString(String.valueOf(points), 120, boxY + 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16, 180, 240);
        g.setClip(fieldX, fieldY, fieldWidth, fieldHeight);
        g.drawString(userName, 120, fieldY + 2, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, 240, 320);
        inputY = fieldY + fieldHeight + 3;
        g.setColor(15790320);
        g.fillRect(inputX, inputY, inputWidth, inputHeight);
        g.setColor(10868963);
        g.drawRect(inputX, inputY, inputWidth, inputHeight);
        g.setColor(16, 180, 240);
        g.setClip(inputX, inputY, inputWidth, inputHeight);
        if (phoneInput.trim().equals("")) {
            g.drawString("按5键输入手机号", 120, inputY + 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(phoneInput, 120, inputY + 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, 240, 320);
        // Advances the counter; because even and odd ticks alternate, the focus frame around the
        // phone field changes colour on each frame.
        blinkTick = blinkTick < 200 ? blinkTick + 1 : 0;
        if (blinkTick % 2 == 0) {
            g.setColor(6013140);
        } else {
            g.setColor(2726576);
        }
        g.drawRect(inputX - 2, inputY - 2, inputWidth + 4, inputHeight + 4);
        // Only the first matching branch acts, so opening the input takes priority over the soft
        // keys within one frame.
        if ((keyStates & 0x20) != 0
                || (hitTest(pointerX, pointerY, inputX, inputY, inputWidth,
                        inputHeight))) {
            controller.show(false);
        } else {
            // The hit area is sized from the width of the fixed text 查询, not from the drawn label,
            // so a label of a different width would leave this area and the drawn button out of
            // step.
            if ((keyStates & 0x1000) != 0
                    || (hitTest(pointerX, pointerY, 3, 320 - bottomHeight + 1,
                            g.getFont().stringWidth("查询") + 6, fontHeight + 2))) {
                if (phoneInput.trim().equals("")) {
                    controller.show(false);
                } else {
                    // layoutInput resets pageIndex to 1, so the test compares page 1 with the
                    // number of full pages already held; after loadSelected emptied records this
                    // is 1 > 0, and a request with parameter 0 starts.
                    layoutInput();
                    if (pageIndex > records.size() / rowsPerPage) {
                        setState((byte) 3, 0);
                    } else {
                        setState((byte) 3, -1);
                    }
                }
            } else if (((keyStates & 0x2000) != 0)
                    || (hitTest(pointerX, pointerY, 240
                            - g.getFont().stringWidth("查询") - 6 - 3, 320
                            - bottomHeight + 1,
                            g.getFont().stringWidth("查询") + 6, fontHeight + 2))) {
                setState((byte) 4, -1);
            }
        }
    }

    /**
     * Outlines a triangle; used for the page arrows above and below the lists.
     */
    private static void drawTriangle(Graphics g, int x1, int y1, int x2,
            int y2, int x3, int y3) {
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
    }

    /**
     * Resets the clip first so that the fill covers the whole screen even when earlier drawing
     * left a narrower clip.
     */
    private static void fillScreen(Graphics g, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Query screen: a single phone field under the title. Key and tap handling mirrors
     * paintUpload, except that a request started from here uses parameter 1.
     */
    private static void paintQuery(Graphics g, int keyStates, int pointerX,
            int pointerY) {
        paintBackground(g);
        drawLeftButton(g, "查询");
        drawRightButton(g, "返回");
        g.setColor(16777215);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);
        g.setColor(5751000);
        g.drawRect(panelX, panelY, panelWidth, panelHeight);
        g.setColor(16765184);
        g.fillRect(panelX, panelY, panelWidth, 4 + fontHeight);
        g.setColor(16746752);
        g.drawRect(panelX, panelY, panelWidth, 4 + fontHeight);
        // The field sits one title strip (font height + 4) plus 4 pixels below the panel top.
        fieldY = panelY + fontHeight + 4 + 4;
        g.setColor(15790320);
        g.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
        g.setColor(10868963);
        g.drawRect(fieldX, fieldY, fieldWidth, fieldHeight);
        g.setColor(12903917);
        g.drawLine(fieldX - 2, fieldY + fieldHeight + 2 + 2, fieldX - 2
                + fieldWidth + 4, fieldY + fieldHeight + 2 + 2);
        g.setColor(6250335);
        g.drawString("输入手机号查询", 120, panelY + 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16, 180, 240);
        g.setClip(fieldX, fieldY, fieldWidth, fieldHeight);
        if (phoneInput.trim().equals("")) {
            g.drawString("按5键输入手机号", 120, fieldY + 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(phoneInput, 120, fieldY + 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, 240, 320);
        blinkTick = blinkTick < 200 ? blinkTick + 1 : 0;
        if (blinkTick % 2 == 0) {
            g.setColor(6013140);
        } else {
            g.setColor(2726576);
        }
        g.drawRect(fieldX - 2, fieldY - 2, fieldWidth + 4, fieldHeight + 4);
        if ((keyStates & 0x20) != 0
                || (hitTest(pointerX, pointerY, fieldX, fieldY, fieldWidth,
                        fieldHeight))) {
            controller.show(false);
        } else {
            if ((keyStates & 0x1000) != 0
                    || (hitTest(pointerX, pointerY, 3, 320 - bottomHeight + 1,
                            g.getFont().stringWidth("查询") + 6, fontHeight + 2))) {
                if (phoneInput.trim().equals("")) {
                    controller.show(false);
                } else {
                    layoutInput();
                    // Example with rowsPerPage 6 and records emptied by resetQuery: 1 > 0, so a
                    // request starts and the loading screen shows until it finishes; with 12 rows
                    // already held, 1 > 2 fails and the list shows at once.
                    if (pageIndex > records.size() / rowsPerPage) {
                        setState((byte) 3, 1);
                    } else {
                        setState((byte) 3, -1);
                    }
                }
            } else if (((keyStates & 0x2000) != 0)
                    || (hitTest(pointerX, pointerY, 240
                            - g.getFont().stringWidth("查询") - 6 - 3, 320
                            - bottomHeight + 1,
                            g.getFont().stringWidth("查询") + 6, fontHeight + 2))) {
                setState((byte) 4, -1);
            }
        }
    }

    /**
     * Store screen, the first one start shows: it displays the score and the name to save it
     * under. With a blank name the left button opens name entry; otherwise the score is saved and
     * the local list is laid out and shown. The right button leaves the ranking screens through
     * exit.
     */
    private static void paintStore(Graphics g, int keyStates, int pointerX,
            int pointerY) {
        paintBackground(g);
        drawLeftButton(g, "存储");
        drawRightButton(g, "返回");
        g.setColor(16777215);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);
        g.setColor(5751000);
        g.drawRect(panelX, panelY, panelWidth, panelHeight);
        g.setColor(16765184);
        g.fillRect(panelX, panelY, panelWidth, 4 + fontHeight);
        g.setColor(16746752);
        g.drawRect(panelX, panelY, panelWidth, 4 + fontHeight);
        // The score box sits 4 pixels below the title strip, and the name field sits 6 pixels
        // below the score box.
        boxY = panelY + fontHeight + 4 + 4;
        g.setColor(1097185);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(496568);
        g.drawRect(boxX, boxY, boxWidth, boxHeight);
        fieldY = boxY + boxHeight + 2 + 2 + 2;
        g.setColor(15790320);
        g.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
        g.setColor(10868963);
        g.drawRect(fieldX, fieldY, fieldWidth, fieldHeight);
        g.setColor(12903917);
        g.drawLine(fieldX - 2, fieldY + fieldHeight + 2 + 2, fieldX - 2
                + fieldWidth + 4, fieldY + fieldHeight + 2 + 2);
        g.setColor(6250335);
        g.drawString("积分", 120, panelY + 2, Graphics.TOP | Graphics.HCENTER);
        g.setClip(boxX, boxY, boxWidth, boxHeight);
        g.setColor(16777215);
        g.drawString(String.valueOf(points), 120, boxY + 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16, 180, 240);
        g.setClip(fieldX, fieldY, fieldWidth, fieldHeight);
        if (userName.trim().equals("")) {
            g.drawString("按5键输入姓名", 120, fieldY + 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(userName, 120, fieldY + 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, 240, 320);
        blinkTick = blinkTick < 200 ? blinkTick + 1 : 0;
        if (blinkTick % 2 == 0) {
            g.setColor(6013140);
        } else {
            g.setColor(2726576);
        }
        g.drawRect(fieldX - 2, fieldY - 2, fieldWidth + 4, fieldHeight + 4);
        if ((keyStates & 0x20) != 0
                || (hitTest(pointerX, pointerY, fieldX, fieldY, fieldWidth,
                        fieldHeight))) {
            controller.show(true);
        } else {
            if ((keyStates & 0x1000) != 0
                    || (hitTest(pointerX, pointerY, 3, 320 - bottomHeight + 1,
                            g.getFont().stringWidth("查询") + 6, fontHeight + 2))) {
                if (userName.trim().equals("")) {
                    controller.show(true);
                } else {
                    // saveRecords must run before the switch because it fills the localRecords the
                    // list then draws; if it fails, errorCode is set and the error box replaces
                    // the list.
                    saveRecords();
                    layoutList();
                    setState((byte) 4, -1);
                }
            } else if (((keyStates & 0x2000) != 0)
                    || (hitTest(pointerX, pointerY, 240
                            - g.getFont().stringWidth("查询") - 6 - 3, 320
                            - bottomHeight + 1,
                            g.getFont().stringWidth("查询") + 6, fontHeight + 2))) {
                exit();
            }
        }
    }

    /**
     * Draws the full-screen base, the content band from topY over contentHeight, and the two
     * divider lines that frame it.
     */
    private static void paintBackground(Graphics g) {
        fillScreen(g, 7853799);
        g.setColor(12579066);
        g.fillRect(0, topY, 240, contentHeight);
        g.setColor(5751000);
        g.drawLine(0, topY, 240, topY);
        g.drawLine(0, 320 - bottomHeight, 240, 320 - bottomHeight);
    }

    /**
     * Left soft button: a box 6 pixels wider than the label, 3 pixels from the left edge, starting
     * one pixel below the bottom divider. The clip is reset first because clipped text drawn
     * earlier in the frame may leave a narrow clip.
     */
    private static void drawLeftButton(Graphics g, String label) {
        g.setClip(0, 0, 240, 320);
        g.setColor(1097185);
        g.fillRect(3, 320 - bottomHeight + 1,
                g.getFont().stringWidth(label) + 6, fontHeight + 2);
        g.setColor(496568);
        g.drawRect(3, 320 - bottomHeight + 1, g.getFont().stringWidth(label)
                + 6, fontHeight + 2);
        g.setColor(16777215);
        g.drawString(label, 6, 320 - bottomHeight + 1 + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Mirror of drawLeftButton, anchored 3 pixels from the right edge; with a 24-pixel label the
     * box starts at x 240 - 24 - 6 - 3 = 207.
     */
    private static void drawRightButton(Graphics g, String label) {
        g.setClip(0, 0, 240, 320);
        g.setColor(1097185);
        g.fillRect(240 - g.getFont().stringWidth(label) - 6 - 3, 320
                - bottomHeight + 1, g.getFont().stringWidth(label) + 6,
                fontHeight + 2);
        g.setColor(496568);
        g.drawRect(240 - g.getFont().stringWidth(label) - 6 - 3, 320
                - bottomHeight + 1, g.getFont().stringWidth(label) + 6,
                fontHeight + 2);
        g.setColor(16777215);
        g.drawString(label, 240 - g.getFont().stringWidth(label) - 6, 320
                - bottomHeight + 1 + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Server ranking: draws the rows of the current page, the rank ticker and the up and down
     * arrows. Bit 0x100 pages forward and requests more rows when the new page lies beyond those
     * held; bit 0x4 pages back without a request. The right button returns to the local list.
     */
    private static void paintRanking(Graphics g, int keyStates, int pointerX,
            int pointerY) {
        fillScreen(g, 7853799);
        g.setColor(12579066);
        g.fillRect(0, topY, 240, contentHeight);
        g.setColor(5751000);
        g.drawLine(0, topY, 240, topY);
        g.drawLine(0, 320 - bottomHeight, 240, 320 - bottomHeight);
        drawRightButton(g, "返回");
        g.setColor(24183);
        g.drawString("积分榜", 120, 2, Graphics.TOP | Graphics.HCENTER);
        // Slice of records for this page, cut short on the last page; with rowsPerPage 6, page 2
        // covers indices 6 to 11.
        int lowerBound = (pageIndex - 1) * rowsPerPage;
        int upperBound = lowerBound + rowsPerPage;
        if (upperBound > records.size()) {
            upperBound = records.size();
        }
        for (int i = lowerBound; i < upperBound; ++i) {
            // i % rowsPerPage turns the absolute index into a slot on the page; index 7 with 6
            // rows per page lands in slot 1, one rowHeight below the first row.
            drawRecordRow(g, (String[]) records.elementAt(i), topY + 4 + i
                    % rowsPerPage * rowHeight);
        }
        drawScrollingRank(g);
        g.setColor(1097185);
        if (pageIndex > 1) {
            drawTriangle(g, 120, topY + 1, 118, topY + 1 + 4, 122, topY + 1
                    + 4);
        }
        // The down arrow is raised by one font height so that it stays clear of the rank ticker.
        if (pageIndex != pageCount) {
            drawTriangle(g, 120, topY + contentHeight - 1 - fontHeight,
                    118, topY + contentHeight - 1 - 4 - fontHeight, 122, topY
                            + contentHeight - 1 - 4 - fontHeight);
        }
        if (((keyStates & 0x2000) != 0)
                || (hitTest(pointerX, pointerY, 240
                        - g.getFont().stringWidth("查询") - 6 - 3, 320
                        - bottomHeight + 1, g.getFont().stringWidth("查询") + 6,
                        fontHeight + 2))) {
            // layoutList restores the local list layout and returns it to page 1 before the
            // switch.
            layoutList();
            setState((byte) 4, -1);
        } else if ((keyStates & 0x100) != 0) {
            if (pageIndex < pageCount) {
                pageIndex++;
                // the next page has not been downloaded yet
                if (pageIndex > records.size() / rowsPerPage) {
                    // Example: with 6 rows per page and 6 rows held, moving to page 2 gives 2 > 1,
                    // so a request with parameter 1 starts and paintLoading comes back to state 3
                    // when it ends.
                    setState((byte) 3, 1);
                }
            }
        } else if (((keyStates & 0x4) != 0) && pageIndex > 1) {
            pageIndex--;
        }
    }

    /**
     * Ticker one font height tall just above the bottom strip. Text narrower than the screen is
     * centred. Wider text is drawn at scrollOffset, which drops by one each frame and jumps to 240
     * once it has moved further left than the text is wide; a 300-pixel text is last drawn at -300
     * and then re-enters from the right edge.
     */
    private static void drawScrollingRank(Graphics g) {
        int y = 320 - bottomHeight - 0 - font.getHeight();
        g.setColor(1097185);
        g.fillRect(0, y, 240, font.getHeight());
        g.setColor(496568);
        g.drawRect(0, y, 240, font.getHeight());
        g.setColor(16777215);
        String text = "未找到您的排名信息";
        if ((rankText != null) && !rankText.trim().equals("")) {
            text = rankText;
        }
        if (font.stringWidth(text) < 240) {
            g.drawString(text, 120, y, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        g.drawString(text, 0 + scrollOffset, y, Graphics.TOP | Graphics.LEFT);
        scrollOffset--;
        if (Math.abs(scrollOffset) > font.stringWidth(text)) {
            scrollOffset = 240;
        }
    }

    /**
     * Local top list with its option pop-up. While the pop-up is open it takes all input, and the
     * method returns after handling it. Otherwise bits 0x100 and 0x4 page through the list, bit
     * 0x1000, bit 0x20 or the left button opens the pop-up, and bit 0x2000 or the right button
     * leaves through exit.
     */
    private static void paintLocalRanking(Graphics g, int keyStates,
            int pointerX, int pointerY) {
        paintBackground(g);
        drawLeftButton(g, "选项");
        drawRightButton(g, "返回");
        g.setColor(24183);
        g.drawString("本地积分榜", 120, 2, Graphics.TOP | Graphics.HCENTER);
        if (localRecords.size() != 0) {
            int lowerBound = (listPage - 1) * rowsPerPage;
            int upperBound = lowerBound + rowsPerPage;
            if (upperBound > localRecords.size()) {
                upperBound = localRecords.size();
            }
            for (int i = lowerBound; i < upperBound; i++) {
                drawRecordRow(g, (String[]) localRecords.elementAt(i), topY + 4 + i
                        % rowsPerPage * rowHeight);
            }
            g.setColor(1097185);
            if (listPage > 1) {
                drawTriangle(g, 120, topY + 1, 118, topY + 1 + 4, 122, topY
                        + 1 + 4);
            }
            // The page count is the ceiling of size / rowsPerPage; with 13 entries and 7 rows per
            // page it is 1 + 1 = 2, so page 2 shows no down arrow.
            if (listPage != localRecords.size() / rowsPerPage
                    + (localRecords.size() % rowsPerPage == 0 ? 0 : 1)) {
                drawTriangle(g, 120, topY + contentHeight - 1, 118, topY
                        + contentHeight - 1 - 4, 122, topY + contentHeight - 1
                        - 4);
            }
        } else {
            g.setColor(16777215);
            g.drawString("暂无记录", 120, 160, Graphics.TOP | Graphics.HCENTER);
        }
        if (showingOptions) {
            // The pop-up sits just above the bottom strip: two text rows plus 5 pixels of padding.
            int crtOptionY = 320 - bottomHeight - 1 - 0 - font.getHeight() * 2
                    - 5;
            g.setColor(1097185);
            g.fillRect(5, crtOptionY, font.stringWidth("查询") + 6, font
                    .getHeight()
                    * 2 + 5);
            g.setColor(496568);
            g.drawRect(5, crtOptionY, font.stringWidth("查询") + 6, font
                    .getHeight()
                    * 2 + 5);
            g.setColor(16777215);
            g.drawRect(5, crtOptionY + 2, font.stringWidth("查询") + 6, font
                    .getHeight());
            g.setColor(0);
            g.drawRect(5, crtOptionY + 2 + font.getHeight() + 1, font
                    .stringWidth("查询")
                    + 6, font.getHeight());
            // Each entry sits one font height plus 1 pixel below the previous one, and the
            // highlighted entry is drawn in its own colour.
            for (int i = 0; i < menuLabels.length; i++) {
                if (optionIndex == i) {
                    g.setColor(16765184);
                } else {
                    g.setColor(16777215);
                }
                g.drawString(menuLabels[i], 8, crtOptionY + 2
                        + (font.getHeight() + 1) * i, Graphics.TOP | Graphics.LEFT);
            }
            // There are only two entries, so the index is clamped to 0 and 1.
            if ((keyStates & 0x100) != 0) {
                if (optionIndex < 1) {
                    optionIndex++;
                }
            } else if ((keyStates & 0x4) != 0) {
                if (optionIndex > 0) {
                    optionIndex--;
                }
            } else if ((keyStates & 0x1000) != 0 || ((keyStates & 0x20) != 0)
                    || (hitTest(pointerX, pointerY, 3, 320 - bottomHeight + 1,
                            g.getFont().stringWidth("查询") + 6, fontHeight + 2))) {
                // Confirm acts on the highlighted entry. Uploading needs a local entry to take its
                // name and score from; with an empty list the method returns and the pop-up stays
                // open.
                if (optionIndex == 0) {
                    resetQuery();
                    setState((byte) 0, -1);
                } else {
                    if (localRecords.size() == 0) {
                        return;
                    }
                    loadSelected();
                    setState((byte) 2, -1);
                }
                showingOptions = false;
            } else if ((keyStates & 0x2000) != 0
                    || (hitTest(pointerX, pointerY, 240
                            - g.getFont().stringWidth("查询") - 6 - 3, 320
                            - bottomHeight + 1,
                            g.getFont().stringWidth("查询") + 6, fontHeight + 2))) {
                showingOptions = false;
                optionIndex = 0;
            } else if (hitTest(pointerX, pointerY, 5, crtOptionY + 2, font
                    .stringWidth("查询")
                    + 6, font.getHeight())) {
                // Tapping a pop-up row acts on that row directly, whatever optionIndex holds.
                resetQuery();
                setState((byte) 0, -1);
                showingOptions = false;
            } else if (hitTest(pointerX, pointerY, 5, crtOptionY + 2 + font
                    .getHeight()
                    + 1, font.stringWidth("查询") + 6, font.getHeight())) {
                // Unlike the confirm path, this path closes the pop-up before the empty-list
                // check, so tapping the upload row with no entries only closes it.
                showingOptions = false;
                if (localRecords.size() == 0) {
                    return;
                }
                loadSelected();
                setState((byte) 2, -1);
            }
            // While the pop-up is open, the list paging and soft keys below are not processed in
            // this frame.
            return;
        }
        if ((keyStates & 0x100) != 0) {
            if (listPage < localRecords.size() / rowsPerPage
                    + (localRecords.size() % rowsPerPage == 0 ? 0 : 1)) {
                listPage++;
            }
        } else if ((keyStates & 0x4) != 0) {
            if (listPage > 1) {
                listPage--;
            }
        } else if ((keyStates & 0x1000) != 0 || ((keyStates & 0x20) != 0)
                || (hitTest(pointerX, pointerY, 3, 320 - bottomHeight + 1, g
                        .getFont().stringWidth("查询") + 6, fontHeight + 2))) {
            showingOptions = true;
        } else if ((keyStates & 0x2000) != 0
                || (hitTest(pointerX, pointerY, 240
                        - g.getFont().stringWidth("查询") - 6 - 3, 320
                        - bottomHeight + 1,
                        g.getFont().stringWidth("查询") + 6, fontHeight + 2)))
            exit();
    }

    /**
     * Loading box, drawn over the previous frame without clearing it. The text gains a dot each
     * frame and is replaced by the status from loadingMessage every fifth tick; once
     * ScoreClient.state is 4, the screen saved in returnState takes over.
     */
    private static void paintLoading(Graphics g) {
        g.setColor(1097185);
        g.fillRect(3, (320 - 3 * fontHeight) / 2, 234,
                3 * fontHeight);
        g.setColor(496568);
        g.drawRect(3, (320 - 3 * fontHeight) / 2, 234,
                3 * fontHeight);
        g.setColor(16777215);
        blinkTick = blinkTick < 200 ? blinkTick + 1 : 0;
        if (blinkTick % 5 == 0) {
            loadingText = loadingMessage();
        } else {
            loadingText = loadingText + ".";
        }
        g.drawString(loadingText, 120, 160, Graphics.TOP | Graphics.HCENTER);
        if (ScoreClient.state == 4) {
            state = returnState;
        }
    }

    /**
     * Maps ScoreClient.state 1 to 3 to a status text; any other value keeps the default connecting
     * text.
     */
    private static String loadingMessage() {
        String message = "正在链接网络.";
        if (ScoreClient.state == 1) {
            message = "链接中.";
        } else if (ScoreClient.state == 2) {
            message = "数据下载.";
        } else if (ScoreClient.state == 3) {
            message = "数据处理中.";
        }
        return message;
    }

    // -1 switches at once; any other value starts a server request and
    // shows the loading screen until it has finished
    private static void setState(byte newState, int param) {
        if (param == -1) {
            state = newState;
        } else {
            // ScoreClient.state is reset to 0 before the request so that a value of 4 left from an
            // earlier request cannot end the loading screen at once.
            state = 5;
            returnState = newState;
            ScoreClient.state = 0;
            session.prepareRequest((byte) param);
        }
    }

    /**
     * Adds the current name and score to the saved list and rewrites it. Record 1 holds an int
     * count followed by that many rank, name and score UTF strings, and record 2 holds the last
     * name used. The stored list and localRecords are sorted by score, highest first, renumbered
     * from 1 and capped at 20. Any failure, including a score that is not a number, sets errorCode
     * to 2.
     */
    private static void saveRecords() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            // An empty store is started with the single new entry; in a new store the two
            // addRecord calls create records 1 and 2, which the else branch and loadName read by
            // id.
            if (store.getNumRecords() <= 0) {
                String[] recordInfo = new String[3];
                recordInfo[0] = "1";
                recordInfo[1] = userName;
                recordInfo[2] = String.valueOf(points);
                localRecords.addElement(recordInfo);
                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(byteOutput);
                dataOutput.writeInt(1);
                dataOutput.writeUTF(recordInfo[0]);
                dataOutput.writeUTF(recordInfo[1]);
                dataOutput.writeUTF(recordInfo[2]);
                byte[] recordData = byteOutput.toByteArray();
                store.addRecord(recordData, 0, recordData.length);
                byteOutput = new ByteArrayOutputStream();
                dataOutput = new DataOutputStream(byteOutput);
                dataOutput.writeUTF(userName);
                byte[] nameData = byteOutput.toByteArray();
                store.addRecord(nameData, 0, nameData.length);
            } else {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
                DataInputStream dataInput = new DataInputStream(byteInput);
                int count = dataInput.readInt();
                // One extra slot holds the new entry, so count saved entries become count + 1
                // before trimming.
                String[][] allRecords = new String[count + 1][3];
                for (int t = 0; t < count; t++) {
                    allRecords[t][0] = dataInput.readUTF();
                    allRecords[t][1] = dataInput.readUTF();
                    allRecords[t][2] = dataInput.readUTF();
                }
                allRecords[count][0] = "1";
                allRecords[count][1] = userName;
                allRecords[count][2] = String.valueOf(points);
                // Bubble sort by numeric score, highest first; only name and score move because
                // the ranks are rewritten afterwards. Example: saved A 50 and B 80 plus new C 60
                // become B 80, C 60, A 50.
                for (int h = 0; h < allRecords.length; h++) {
                    // sort records (the higher score is on the top)
                    for (int k = 0; k < allRecords.length - 1; k++) {
                        if (Integer.parseInt(allRecords[k][2]) < Integer
                                .parseInt(allRecords[k + 1][2])) {
                            String nameTemp = allRecords[k][1];
                            String scoreTemp = allRecords[k][2];
                            allRecords[k][1] = allRecords[k + 1][1];
                            allRecords[k][2] = allRecords[k + 1][2];
                            allRecords[k + 1][1] = nameTemp;
                            allRecords[k + 1][2] = scoreTemp;
                        }
                    }
                }
                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(byteOutput);
                int saveCount;
                // Entries past the twentieth are dropped from both the saved list and
                // localRecords.
                if (allRecords.length > 20) {
                    saveCount = 20;
                } else {
                    saveCount = allRecords.length;
                }
                dataOutput.writeInt(saveCount);
                for (int c = 0; c < allRecords.length; c++) {
                    // Ranks are renumbered from 1 in sorted order, which replaces the placeholder
                    // rank 1 of the new entry.
                    allRecords[c][0] = String.valueOf(c + 1);
                    if (c < 20) {
                        localRecords.addElement(allRecords[c]);
                        dataOutput.writeUTF(allRecords[c][0]);
                        dataOutput.writeUTF(allRecords[c][1]);
                        dataOutput.writeUTF(allRecords[c][2]);
                    }
                }
                byte[] recordData = byteOutput.toByteArray();
                store.setRecord(1, recordData, 0, recordData.length);
                byteOutput = new ByteArrayOutputStream();
                dataOutput = new DataOutputStream(byteOutput);
                dataOutput.writeUTF(userName);
                byte[] nameData = byteOutput.toByteArray();
                // Record 2 is overwritten with the current name so that loadName prefills it at
                // the next start.
                store.setRecord(2, nameData, 0, nameData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            errorCode = 2; // 数据错误
        }
    }

    /**
     * Prefills userName from record 2 when the store has records; any failure is ignored and the
     * name stays as it was.
     */
    private static void loadName() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(2);
                ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
                DataInputStream dataInput = new DataInputStream(byteInput);
                userName = dataInput.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Leaves the ranking screens: stops the client by clearing its running flag, drops the
     * vectors, form and client, and clears any error. It then turns MusicPlayer.sound on only when
     * GameCanvas.soundSetting is above 0, calls MusicPlayer.play and switches the game to its menu
     * state. start must run again before this class is painted.
     */
    private static void exit() {
        if (session != null) {
            session.running = false;
        }
        session = null;
        errorCode = 0;
        if (localRecords != null) {
            localRecords.removeAllElements();
        }
        localRecords = null;
        if (records != null) {
            records.removeAllElements();
        }
        records = null;
        controller = null;
        if (GameCanvas.soundSetting > 0) {
            MusicPlayer.sound = true;
        }
        MusicPlayer.play(0, true, false);
        GameCanvas.screenState = GameCanvas.STATE_MENU;
    }

    /**
     * Error box centred vertically and three lines tall, with the message on the first line and an
     * exit button on the third; bit 0x20 or a tap on the button calls exit. Codes other than 1, 2
     * and 3 show only the box and the button.
     */
    private static void paintError(Graphics g, int keyStates, int pointerX,
            int pointerY) {
        g.setColor(1097185);
        g.fillRect(3, (320 - 3 * fontHeight) / 2, 234,
                3 * fontHeight);
        g.setColor(496568);
        g.drawRect(3, (320 - 3 * fontHeight) / 2, 234,
                3 * fontHeight);
        g.setColor(16777215);
        if (errorCode == 1) {
            g.drawString("网络故障", 120, (320 - 3 * fontHeight) / 2 + 3, Graphics.TOP | Graphics.HCENTER);
        } else if (errorCode == 2) {
            g.drawString("数据错误", 120, (320 - 3 * fontHeight) / 2 + 3, Graphics.TOP | Graphics.HCENTER);
        } else if (errorCode == 3) {
            g.drawString("UTF-8错误", 120, (320 - 3 * fontHeight) / 2 + 3, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(16765184);
        g.fillRect(120 - g.getFont().stringWidth("退出") / 2 - 1, (320 - 3
                * fontHeight)
                / 2 + 2 * fontHeight, g.getFont().stringWidth("退出") + 2,
                fontHeight + 2);
        g.setColor(16746752);
        g.drawRect(120 - g.getFont().stringWidth("退出") / 2 - 1, (320 - 3
                * fontHeight)
                / 2 + 2 * fontHeight, g.getFont().stringWidth("退出") + 2,
                fontHeight + 2);
        g.setColor(16777215);
        g.drawString("退出", 120 - g.getFont().stringWidth("退出") / 2 - 1, (320 - 3
                * fontHeight)
                / 2 + 2 * fontHeight, Graphics.TOP | Graphics.LEFT);
        if (((keyStates & 0x20) != 0)
                || (hitTest(pointerX, pointerY, 120
                        - g.getFont().stringWidth("退出") / 2 - 1, (320 - 3
                        * fontHeight)
                        / 2 + 2 * fontHeight,
                        g.getFont().stringWidth("退出") + 2, fontHeight + 2)))
            exit();
    }

    /**
     * Inclusive on all four edges: with left 3 and width 10, x from 3 to 13 hits, which spans 11
     * pixels.
     */
    private static boolean hitTest(int pointerX, int pointerY, int left,
            int top, int width, int height) {
        return (pointerX >= left) && (pointerX <= left + width)
                && (pointerY >= top) && (pointerY <= top + height);
    }

    /**
     * Draws one two-line row at y top: the rank in a badge sized to its text, the name to its
     * right on the first line, and the score centred on the second line.
     */
    private static void drawRecordRow(Graphics g, String[] record, int top) {
        g.setColor(16777215);
        g.fillRect(margin, top, innerWidth, rowHeight);
        g.setColor(5751000);
        g.drawRect(margin, top, innerWidth, rowHeight);
        g.setColor(16765184);
        g.fillRect(margin + 2, top + 1,
                g.getFont().stringWidth(record[0]) + 2, fontHeight + 2);
        g.setColor(16746752);
        g.drawRect(margin + 2, top + 1,
                g.getFont().stringWidth(record[0]) + 2, fontHeight + 2);
        g.setColor(1097185);
        g.fillRect(margin + 2, top + fontHeight + 4, 240 - 2 * margin - 4,
                fontHeight + 2);
        g.setColor(496568);
        g.drawRect(margin + 2, top + fontHeight + 4, 240 - 2 * margin - 4,
                fontHeight + 2);
        if (record == null || record.length < 3) {
            return;
        }
        g.setColor(16777215);
        g.drawString(record[0], margin + 2, top + 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(364199);
        // The name is clipped to the space right of the badge so that a long name cannot cover the
        // rank; the clip returns to the full screen at the end of the row.
        g
                .setClip(margin + 2 + g.getFont().stringWidth(record[0]) + 2,
                        top + 1,
                        240 - margin
                                - (margin + 2 + g.getFont().stringWidth(
                                        record[0]) + 2), fontHeight + 2);
        // The name is centred at x 120, shifted right by the badge text width plus 1.
        g.drawString(record[1],
                120 + g.getFont().stringWidth(record[0]) + 1, top + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16777215);
        g.setClip(margin + 2, top + fontHeight + 4, 240 - 2 * margin - 4,
                fontHeight + 2);
        g.drawString(record[2], 120, top + fontHeight + 4 + 1, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, 240, 320);
    }
}
