/*
 * Runs the screens of a Chinese-chess game on a fixed 240×320 canvas. paint() advances a frame
 * counter and switches on the static scene number to draw the splash, menus, settings, help, the
 * save-slot screens, name entry, the opening animation and the match. keyPressed moves cursors on
 * press, and keyReleased commits most choices on release. setScreen is the one way the scene
 * changes: it resets sceneTimer and remembers the previous scene, which several back keys return
 * to. Progress lives in two record stores: "save" holds a 501-byte buffer of per-mode slots, read
 * and rewritten whole by readSave and WriteRMS, and "shushan" holds per-slot summaries through
 * saveProgress and loadProgress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ChessCanvas extends Canvas {

    public static byte stage = 0; // 剧情模式中的战役序号
    public static int spareB = 0;
    public static int spareC = 0;

    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // 文字颜色表，两两一组：文字色、描边色
    private static int[] color = {
        0x3A2206,
        0xB2A98D,
        0x481000,
        0xE6D980,
        0x481000,
        0xFFF6B7,
        0x191919,
        0x7F7F7F
    };
    /**
     * Scene numbers handled below: the intro chain runs -5, -3, -4, -6 and ends at the -2 splash.
     * Then 1 is the opening animation, 2 the main menu, 3 the in-game menu, 4 settings, 5 help, 6
     * about, 7 the match, 17 the pre-match wipe, 20 mode select, 21 the level list, 23 to 27 the
     * save and naming screens, and 28 to 30 confirmation screens.
     */
    private static byte scene = -2; // 当前场景
    private static byte previousScene = -2; // 上一个场景
    /**
     * setScreen resets it to 0. In scenes -2, 1 and 17 it counts frames. In settings and scene 8
     * it holds the highlighted option, 0 to 2, and in help it holds the page index.
     */
    private static int sceneTimer = 10; // 场景计时器，部分界面中也作为光标位置
    /**
     * Also counts frames in runTransition and is the highlighted slot, 0 to 3, on the copy and
     * delete screens. Handlers reset it when they change scene, so a row index from one screen
     * does not carry into the next.
     */
    private static int cursorX = 0; // 菜单光标，也用作过场计数
    /**
     * Set from cursorX on the mode screen. It picks which region of saveData the slot screens use:
     * mode 0 uses 45-byte slots from offset 49, mode 1 uses 43-byte slots from 229, and mode 2
     * uses 12-byte slots from 1.
     */
    static byte gameMode = 0; // 游戏模式（0、1、2）
    static int selectedChapter = 0; // 选中的关卡
    /**
     * Persisted in byte 0 of saveData. WriteRMS stores it there, and the save-select confirm reads
     * it back after readSave. The level list greys out any entry whose index is above it.
     */
    static int unlockedLevel = 0; // 已解锁的关卡
    /**
     * Incremented once per paint while not paused. Blinking text, arrow animation and the
     * plot-text speed all derive from it.
     */
    public static int gameTimer = 0; // 帧计数
    private boolean needsRedraw;
    public static boolean inputBlocked = false; // 为true时棋盘不响应按键
    /**
     * Indexed by slot 0 to 3. Each entry is a 1-based index into the name glyph sheet and 0 marks
     * an empty position. Code c sits at sheet column (c-1)%7 and row (c-1)/7.
     */
    public static byte[][] saveSlots = new byte[4][3]; // 每个存档所选的三个字
    XiangqiGame game;
    /**
     * Offsets: 0 holds the unlocked level, 1 to 48 four 12-byte mode-2 slots, 49 to 228 four
     * 45-byte mode-0 slots, and 229 to 400 four 43-byte mode-1 slots. Each slot's first byte is
     * its first name glyph and also marks the slot as used when it is positive.
     */
    private byte[] saveData; // 写入RMS的存档数据
    static ChessCanvas instance;
    /**
     * Set to 1 by a confirm press and cleared by every release. Draw code multiplies it into
     * sprite source offsets to show the pressed frame of a button or cursor.
     */
    private byte keyState; // 确认键是否按下
    /**
     * Ranges 0 to 6. Row i of the visible name grid shows glyph-sheet row i + page.
     */
    private byte page; // 选字表格的滚动行
    private byte gridX; // 选字表格的列

    private static byte softKeyState = 0; // 软键是否按下
    private static byte confirmChoice = 1; // 确认框的选择（0：是，1：否）
    private static byte targetSlot = 4; // 目标存档，4表示未选
    private static byte sourceSlot = 4; // 来源存档，4表示未选
    /**
     * Copied from slotIndex when a slot is opened on the save-select screen. In-game saves write
     * into this slot.
     */
    private static byte currentSlot = 4; // 当前使用的存档
    /**
     * Index of the newest character shown. drawScrollText draws the 20-character page that
     * contains it, from the page start up to this index.
     */
    private static short scrollY = 0; // 剧情文字已显示到的字符位置
    private static short plotTextX; // 剧情文本框X坐标
    private static short plotTextY; // 剧情文本框Y坐标
    private static String plotText; // 存储剧情文本
    private static boolean showPlotText = false; // 控制是否显示剧情文本

    private static final String[] aboutLines = {
        "战国象棋之", "七雄争霸",
        "发行：示例游戏公司", "版本号1.0",
        "客服电话：",
        "010-55550100",
        "客服邮箱：",
        "service@",
        "mail.example"}; // 关于信息

    private static String[] helpLines = {
        "战国象棋之七雄争霸",
        "",
        "按键说明",
        "数字键6,8",
        "方向键左右",
        "左右移动光标",
        "数字键2,4",
        "方向键上下",
        "上下移动光标",
        "右软键取消选择",
        "数字5-走棋",
        "星号键悔棋",
        "只能悔一步",
        ""};// 帮助信息

    private int totalHelpPages;
    static boolean choiceOn = true; // 设置界面当前选择的开关状态，也表示关卡列表的第一页
    static boolean spareFlag = false;
    static boolean isMusicOn = true;
    static boolean isHintOn = true;
    static boolean isHarderOn = false;
    private static RecordStore RMSpool;
    private Calendar calendar;
    /**
     * Highlight per settings column: 0 music, 1 hint, 2 harder. It records which row up or down
     * last picked, not the applied value. The applied values live in isMusicOn, isHintOn and
     * isHarderOn and change only on confirm.
     */
    public boolean[] optionOn = {true, true, true};
    private Image menuImage = null;
    private Image mainMenuImage = null;
    private Image menuTextImage = null;
    private Image pointerImage = null;
    private Image setupRimImage = null;
    private Image setupWordImage = null;
    private Image menuBgImage = null;
    private Image setupImage = null;
    private Image gameModeImage = null;
    private Image modeWordImage = null;
    private Image modeRimImage = null;
    private Image extraImage = null;
    private Image startImage = null;
    private Image numberImage = null;
    private Image backgroundImage = null;
    private Image levelImage = null;
    private static Image wapImage;
    public static boolean musicPlaying = false;
    /**
     * Cycles 0 to 4 in the menu scenes and shifts the pointer images sideways to make them bob.
     */
    private int arrowOffset = 0;
    /**
     * Advanced by drawAnimatedBorder on each call, cycling 0, 1, 2, 0.
     */
    private int borderFrame;
    /**
     * Indexed by the in-game menu cursor 0 to 4. Each value places one 18-pixel label of
     * menuTextImage under the clip window at x 136.
     */
    private int[] xOffsets = {
        -90, -18, -108, -54, -126
    };
    /**
     * Persisted in the shushan store. saveProgress sets the entry for slotIndex, and the
     * save-select confirm uses it to choose between starting at once and going to name entry.
     */
    private boolean slotUsed[] = new boolean[4]; // 存档是否已使用
    // 取名用的字表
    private String[][] surnameChars = {
        {"周", "曹", "孙", "李", "赵", "吴", "郑"},
        {"徐", "张", "黄", "郭", "潘", "游", "华"},
        {"军", "成", "峰", "立", "飞", "天", "葺"},
        {"钱", "孙", "白", "成", "记", "异", "忆"},
        {"义", "伟", "坚", "毅", "房", "气", "齐"},
        {"帅", "良", "军", "艳", "波", "张", "宋"},
        {"洋", "王", "鹏", "锐", "博", "涛", "芹"},
        {"嘉", "楠", "朱", "铠", "秦", "邵", "卿"},
        {"谢", "魏", "尉", "魁", "阎", "董", "石"},
        {"岩", "刘", "絮", "志", "庞", "丹", "德"}};
    private int col = 0; // 字表中选中的列
    private int row = 0; // 字表中选中的行
    /**
     * Built one character per glyph during name entry and persisted with writeUTF in the shushan
     * store.
     */
    private String[] slotNames = {"", "", "", ""}; // 每个存档的名字
    /**
     * Per-slot counters kept in the shushan store. They are drawn as four-digit numbers on the
     * save-select screen and in the match HUD.
     */
    static int[] totalTime = new int[4];
    static int[] chapterLevel = new int[4];
    static int slotIndex = 0; // 当前选中的存档
    /**
     * Set by hideNotify. While it is true, paint draws only the resume prompt and keyPressed
     * reacts to nothing but key 5.
     */
    private boolean pause = false;

    /**
     * Loads the shushan summaries and the splash image, then makes sure record 1 of the save store
     * exists. Later WriteRMS calls replace record 1 with setRecord, which needs an existing
     * record.
     */
    public ChessCanvas() {
        needsRedraw = false;
        // One byte for the unlocked level plus the three mode regions, ending at offset 400. The
        // whole array is written and read back as record 1.
        saveData = new byte[501];
        keyState = 0;
        page = 0;
        gridX = 0;
        setFullScreenMode(true);
        loadProgress(); // 读取存档进度
        try {
            menuImage = Image.createImage("/images/menu.png"); // 加载图片
        } catch (Exception e) {
            System.out.println("加载失败");
        }
        instance = this;
        OpenRMS();

        // If record 1 exists, the store is only closed. If getRecord throws, a one-byte record is
        // added, which is record 1 in a new store, and WriteRMS at once replaces it with the full
        // buffer.
        try { // 读取RMS数据，没有记录时新建
            RMSpool.getRecord(1);
            RMSpool.closeRecordStore();
        } catch (final Exception e) {
            try {
                RMSpool.addRecord(saveData, 0, 1);
                WriteRMS();
            } catch (final Exception ex) {
            }
        }
        // The game object is created last. setScreen and the key handlers reach music and board
        // state through it.
        game = new XiangqiGame();
    }

    /**
     * Besides switching, it shifts the old scene into previousScene so back keys can return to it.
     * Calling it twice in a row leaves only the last step to go back to.
     */
    public static void setScreen(final byte newScene) {
        sceneTimer = 0;
        previousScene = scene;
        scene = newScene;
        // Track 4 restarts when the main menu is entered from any scene except the splash, and
        // only while music is marked as playing.
        if (newScene == 2 && previousScene != -2 && musicPlaying) {
            GameMIDlet.instance.canvas.game.playTrack(4);
        }

        try {
            // The image for scene 29 is loaded once and then kept.
            if (newScene == 29 && wapImage == null) {
                wapImage = Image.createImage("/xjoy.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws the top and bottom pieces of a moving selection frame from the modeRimImage strip.
     * Each call shows the next of three frames. Frame 0 clips 7-pixel pieces at strip rows 0 and
     * 7, frame 1 clips 5-pixel pieces at rows 14 and 21, and frame 2 at rows 26 and 35. Shifting
     * the image up by those amounts puts the wanted rows inside each clip.
     */
    private void drawAnimatedBorder(Graphics g, int x, int top, int bottom) {
        switch (borderFrame) {
            case 0:

                g.setClip(x, top, 11, 7);
                g.drawImage(modeRimImage, x, top, 0);
                g.setClip(x, bottom, 11, 7);
                g.drawImage(modeRimImage, x, bottom - 7, 0);
                borderFrame = 1;
                break;
            case 1:

                g.setClip(x, top, 11, 5);
                g.drawImage(modeRimImage, x, top - 14, 0);
                g.setClip(x, bottom, 11, 5);
                g.drawImage(modeRimImage, x, bottom - 21, 0);
                borderFrame = 2;
                break;
            case 2:

                g.setClip(x, top, 11, 5);
                g.drawImage(modeRimImage, x, top - 26, 0);
                g.setClip(x, bottom, 11, 5);
                g.drawImage(modeRimImage, x, bottom - 35, 0);
                borderFrame = 0;
                break;
        }
    }

    /**
     * Shared by the copy and delete screens. It draws the slot list and cursor, the yes/no box
     * once a target slot is chosen, and the details of the slot under cursorX in the current
     * gameMode's region. It also copies that slot's three glyph bytes into saveSlots[slotIndex],
     * or zeroes them when the slot is empty.
     */
    private void drawSlotSelectionMenu() {
        Renderer.drawSprite(49, 0, 0, 20, (byte) 0, 0);
        Renderer.drawSprite(24, 20, 23, 20, (byte) 0, 0);

        // The cursor bar moves 24 pixels per slot row. The source x of keyState*23 picks the
        // pressed frame while confirm is held.
        Renderer.drawSpriteRegion(25, 32, 53 + cursorX * 24, 0, keyState * 23, 42, 23, 20, (byte) 0, 0);

        if (targetSlot < 4) { // 已选好目标存档，显示确认按钮
            // Three layers from sprite 84: the two buttons 32 pixels apart, then a highlight over
            // the button that confirmChoice selects. 0 is the left button and 1 the right.
            Renderer.drawSpriteRegion(84, 69, 63, (1 - keyState) * 38, 25, 38, 25, 20, (byte) 0, 1);
            Renderer.drawSpriteRegion(84, 69, 63 + 32, (1 - keyState) * 38, 0, 38, 25, 20, (byte) 0, 1);
            Renderer.drawSpriteRegion(84, 69, 63 + 32 * confirmChoice, (1 - keyState) * 38, 50, 38, 25, 20, (byte) 0, 1);
        }

        boolean validSlot = false;
        String[] slotInfo = new String[3]; // 存储存档信息

        switch (gameMode) {
            case 0:
                // A positive first glyph means the slot is used, and the delete screen clears only
                // this byte. In mode 0, cursorX 2 reads its slot from 2*45+49 = 139, with the
                // timestamp at 178 to 183.
                if (saveData[cursorX * 45 + 49] > 0) {//判断标记位
                    validSlot = true;
                    // The year byte holds two digits and is shown with a leading "0". The month
                    // byte holds Calendar.MONTH, which counts from 0, hence the +1.
                    slotInfo[0] = "0" + saveData[cursorX * 45 + 88] + "年" + (saveData[cursorX * 45 + 89] + 1) + "月";
                    slotInfo[1] = saveData[cursorX * 45 + 90] + "日" + saveData[cursorX * 45 + 91] + "时";
                    slotInfo[2] = saveData[cursorX * 45 + 92] + "分" + saveData[cursorX * 45 + 93] + "秒";

                    saveSlots[slotIndex][0] = saveData[cursorX * 45 + 49];
                    saveSlots[slotIndex][1] = saveData[cursorX * 45 + 50];
                    saveSlots[slotIndex][2] = saveData[cursorX * 45 + 51];
                }
                break;
            case 1:
                // Same fields at mode-1 offsets: marker at slot*43+229 and timestamp from
                // slot*43+266.
                if (saveData[cursorX * 43 + 229] > 0) {
                    validSlot = true;
                    slotInfo[0] = "0" + saveData[cursorX * 43 + 266] + "年" + (saveData[cursorX * 43 + 267] + 1) + "月";
                    slotInfo[1] = saveData[cursorX * 43 + 268] + "日" + saveData[cursorX * 43 + 269] + "时";
                    slotInfo[2] = saveData[cursorX * 43 + 270] + "分" + saveData[cursorX * 43 + 271] + "秒";

                    saveSlots[slotIndex][0] = saveData[cursorX * 43 + 229];
                    saveSlots[slotIndex][1] = saveData[cursorX * 43 + 230];
                    saveSlots[slotIndex][2] = saveData[cursorX * 43 + 231];
                }
                break;
            case 2:
                // Mode-2 slots start at offset 1, next to byte 0 which holds the unlocked level.
                // The timestamp is at +7 to +12.
                if (saveData[cursorX * 12 + 1] > 0) {
                    validSlot = true;
                    slotInfo[0] = "0" + saveData[cursorX * 12 + 7] + "年" + (saveData[cursorX * 12 + 8] + 1) + "月";
                    slotInfo[1] = saveData[cursorX * 12 + 9] + "日" + saveData[cursorX * 12 + 10] + "时";
                    slotInfo[2] = saveData[cursorX * 12 + 11] + "分" + saveData[cursorX * 12 + 12] + "秒";

                    saveSlots[slotIndex][0] = saveData[cursorX * 12 + 1];
                    saveSlots[slotIndex][1] = saveData[cursorX * 12 + 2];
                    saveSlots[slotIndex][2] = saveData[cursorX * 12 + 3];
                }
                break;
        }

        if (validSlot) {
            // 绘制存档数据
            for (int k = 0; k < saveSlots[slotIndex].length; k++) {
                // Glyphs are placed 15 pixels apart. Code 9 gives sheet column 8%7 = 1 and row 8/7
                // = 1, so it is cut from (13, 13).
                Renderer.drawSpriteRegion(56, 88 + k * 15, 61,
                        (saveSlots[slotIndex][k] - 1) % 7 * 13,
                        (saveSlots[slotIndex][k] - 1) / 7 * 13,
                        13, 13, 20, (byte) 0, 0);
            }
            for (int k = 0; k < slotInfo.length; k++) {
                Renderer.drawText((byte) 4, slotInfo[k],
                        88, 81 + k * 20, 20, 0x3A2206, 0xB2A98D, 0);
            }
        } else {
            // An empty slot under the cursor also clears the shared glyph row for slotIndex.
            saveSlots[slotIndex][0] = 0;
            saveSlots[slotIndex][1] = 0;
            saveSlots[slotIndex][2] = 0;
            Renderer.drawText((byte) 4, "空存档", 88, 63, 20, 0x3A2206, 0xB2A98D, 0);
        }

        String[] slotLabels = {"壹", "贰", "叁", "肆"};
        for (int k = 0; k < 4; k++) {
            Renderer.drawText((byte) 4, slotLabels[k],
                    52, 56 + k * 24, 17, 0x3A2206, 0xB2A98D, 0);
        }
    }

    // 用数字图片绘制四位数
    private void drawNumber(Graphics g, int text, int x, int y) {
        // Each digit cell is a 7×11 clip 10 pixels from the previous one. The number strip is
        // shifted left by digit*7 so that only that digit shows. For 305 the digits are 0, 3, 0,
        // 5, so the second cell draws the strip at x+10-21. The four cells cover 0 to 9999.
        for (int i = 0; i < 4; i++) {
            g.setClip(x + i * 10, y, 7, 11);
            g.drawImage(numberImage, x + i * 10 - ((i == 0 ? text / 1000
                    : (i == 1) ? text % 1000 / 100 : (i == 2) ? text % 100 / 10 : text % 10)) * 7, y, 0);
        }
    }

    /**
     * Marks slotIndex as used and rewrites the whole shushan record. The record holds, for each of
     * the four slots, an int time, an int level, a UTF name and the used flag, followed by the
     * twelve glyph bytes slot by slot. loadProgress reads the same sequence, so field order and
     * count must change in both together.
     */
    private void saveProgress() {
        slotUsed[slotIndex] = true;
        try {
            RecordStore rs = RecordStore.openRecordStore("shushan", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream outDataStream = new DataOutputStream(baos);
            for (int k = 0; k <= 3; k++) {
                outDataStream.writeInt(totalTime[k]);
                outDataStream.writeInt(chapterLevel[k]);
                outDataStream.writeUTF(slotNames[k]);
                outDataStream.writeBoolean(slotUsed[k]);
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 3; j++) {
                    outDataStream.writeByte(saveSlots[i][j]);
                    System.out.println("save=" + saveSlots[i][j]);
                }
            }
            byte[] datas = baos.toByteArray();
            // Record 1 is replaced when the store already holds a record; otherwise this becomes
            // the first record.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, datas, 0, datas.length);
            } else {
                rs.addRecord(datas, 0, datas.length);
            }
            baos.close();
            rs.closeRecordStore();

        } catch (Exception e) {
            // On any failure the trace is printed and the in-memory values stay as they are.
            e.printStackTrace();
            System.out.println("Can't save Role RMS");
        }
    }

    /**
     * Reads the sequence saveProgress writes. With no records, as on first run, nothing is read
     * and the arrays keep their defaults. A short record throws partway, leaving the fields read
     * before the failure filled.
     */
    private void loadProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("shushan", true);
            System.out.println(1);
            if (rs.getNumRecords() > 0) {

                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream in = new DataInputStream(bais);
                System.out.println(2);
                for (int k = 0; k <= 3; k++) {
                    totalTime[k] = in.readInt();
                    chapterLevel[k] = in.readInt();
                    slotNames[k] = in.readUTF();
                    slotUsed[k] = in.readBoolean();
                }
                System.out.println(3);

                for (int i = 0; i < 4; i++) {
                    System.out.println(i * 5);
                    for (int j = 0; j < 3; j++) {
                        System.out.println(j * 6);
                        saveSlots[i][j] = in.readByte();
                        System.out.println("load=" + saveSlots[i][j]);
                    }
                }
                in.close();
                bais.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Can't load Role RMS");
        }
    }

    /**
     * Empties every entry of the renderer's sprite table and moves on to mode select. It runs from
     * scene 0, which the main menu's first entry opens.
     */
    private static void resetSprites() {
        for (int k = 0; k < Renderer.spriteTable.length; k++) {
            Renderer.removeSprite(k);
        }
        sceneTimer = 0;
        // 进入模式选择界面
        setScreen((byte) 20);
    }

    /**
     * Arms the plot text box at a fixed position. While showPlotText stays true, paint draws it
     * through drawScrollText on every frame.
     */
    private static void startScroll(String t) {
        showPlotText = true;
        plotText = t;
        plotTextX = 20;
        plotTextY = 56;
    }

    /**
     * Reveals plotText one character at a time in a box of four rows of five characters, drawing
     * over sprite 85.
     */
    private static void drawScrollText() {
        Renderer.drawSprite(85, plotTextX, plotTextY, 20, (byte) 0, 1);
        char cbuf[] = plotText.toCharArray();
        // 每页20个字，每行5个
        for (int i = scrollY / 20 * 20; i <= scrollY; i++) {
            char b[] = {cbuf[i]};
            Renderer.drawPlainText((byte) 4, new String(b),
                    plotTextX + 15 + 20 * (i % 5),
                    plotTextY + 2 + 20 * (i % 20 / 5), 20,
                    0xFFFFFF, 2);
        }

        if (gameTimer % 2 == 0) //每两帧多显示一个字
        {
            scrollY++;
        }

        // After the last index has been shown, the box hides and the counter resets. A
        // 60-character text ends after about 120 frames. In mode 2, scene 17 waits for this before
        // starting the match.
        if (scrollY >= cbuf.length) {
            showPlotText = false;
            scrollY = 0;
        }
    }

    /**
     * Draws one frame of an intro card on white and counts frames in cursorX. When the count
     * reaches the scene's limit, it sends KEY_NUM0 to keyPressed, which moves these scenes to the
     * next card, and resets the counter. A real key advances the same way sooner, because
     * keyPressed ignores the key code in these scenes.
     */
    private void runTransition(final Graphics g, final int style) {
        switch (style) {
            case -6:
                if (++cursorX < 15) {
                    fillScreen(g, 0xFFFFFF);
                    Renderer.drawSprite(71, 88, 104, 33, (byte) 0, 20);
                    return;
                }
                keyPressed(Canvas.KEY_NUM0);
                cursorX = 0;
                return;
            case -5:
                // Scene -5 draws for 4 frames while cursorX runs 1 to 4, and advances on the fifth
                // call. Scenes -6 and -4 last 14 drawn frames and -3 lasts 7.
                if (++cursorX < 5) {
                    fillScreen(g, 0xFFFFFF);
                    Renderer.drawSprite(55, 23, 30, 20, (byte) 0, 20);
                    return;
                }
                keyPressed(Canvas.KEY_NUM0);
                cursorX = 0;
                return;
            case -4:
                if (++cursorX < 15) {
                    fillScreen(g, 0xFFFFFF);
                    Renderer.drawSprite(55, 25, 25, 20, (byte) 0, 20);
                    Renderer.drawSprite(73, 5, 114, 20, (byte) 0, 20);
                    // Sprite 26 slides in from the right: x is 83 + (6 - cursorX)*15, which is 158
                    // at cursorX 1 and 98 at 5, and it then rests at 83.
                    Renderer.drawSprite(26, cursorX < 6 ? 83 + (6 - cursorX) * 15 : 83, 115, 20, (byte) 0, 20);
                    return;
                }
                keyPressed(Canvas.KEY_NUM0);
                cursorX = 0;
                return;
            case -3:
                if (++cursorX < 8) {
                    fillScreen(g, 0xFFFFFF);
                    Renderer.drawSprite(55, 25, 25, 20, (byte) 0, 20);
                    Renderer.drawSprite(73, 5, 114, 20, (byte) 0, 20);
                    return;
                }
                keyPressed(Canvas.KEY_NUM0);
                cursorX = 0;
                return;
        }
    }

    /**
     * Runs once per frame. It loads the images the scene needs, drops images used by other scenes,
     * bumps gameTimer and draws the scene. It ends with any plot text and the queued sprites in
     * depth order.
     */
    protected final void paint(final Graphics graphics) {
        // Returning before gameTimer is bumped freezes blinking, text scrolling and every frame
        // counter while paused.
        if (pause) {
            // 设置背景颜色为黑色
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 320);
            // 设置文字颜色为白色
            graphics.setColor(0xFFFFFF);
            graphics.drawString("按5键继续", 120, 130, Graphics.TOP | Graphics.HCENTER);
            return; // 结束绘制
        }
        // 加载当前场景需要的图片
        switch (scene) {
            case 1:
                if (levelImage == null) {
                    levelImage = Renderer.loadImage("lev");
                }
                break;
            case 2:
            case 3:
                if (mainMenuImage == null) {
                    mainMenuImage = Renderer.loadImage("menu1");
                }
                if (menuTextImage == null) {
                    menuTextImage = Renderer.loadImage("menustr");
                }
                if (pointerImage == null) {
                    pointerImage = Renderer.loadImage("point1");
                }
                if (menuBgImage == null) {
                    menuBgImage = Renderer.loadImage("menubg");
                }
                if (backgroundImage == null) {
                    backgroundImage = Renderer.loadImage("beijing");
                }
                break;
            case 4:
                if (setupRimImage == null) {
                    setupRimImage = Renderer.loadImage("setuprim");
                }
                if (setupWordImage == null) {
                    setupWordImage = Renderer.loadImage("setupword");
                }
                if (setupImage == null) {
                    setupImage = Renderer.loadImage("setup");
                }
                break;
            case 20:
                if (menuBgImage == null) {
                    menuBgImage = Renderer.loadImage("menubg");
                }
                if (gameModeImage == null) {
                    gameModeImage = Renderer.loadImage("gamemode");
                }
                if (modeWordImage == null) {
                    modeWordImage = Renderer.loadImage("modeword");
                }
                if (modeRimImage == null) {
                    modeRimImage = Renderer.loadImage("moderim");
                }
                break;
            case 23:
            case 26:
                if (startImage == null) {
                    startImage = Renderer.loadImage("start");
                }
                if (numberImage == null) {
                    numberImage = Renderer.loadImage("number");
                }
                break;
        }

        // 释放不再需要的图片
        // Images for other scenes are dropped when entering these scenes. They are reloaded on
        // demand by the switch above.
        switch (scene) {
            case 2:
            case 3:
                if (menuImage != null) {
                    menuImage = null;
                }
                if (setupRimImage != null) {
                    setupRimImage = null;
                }
                if (setupWordImage != null) {
                    setupWordImage = null;
                }
                break;
            case 7:
                if (pointerImage != null) {
                    pointerImage = null;
                }
                if (menuTextImage != null) {
                    menuTextImage = null;
                }
                if (menuBgImage != null) {
                    menuBgImage = null;
                }
                if (gameModeImage != null) {
                    gameModeImage = null;
                }
                if (modeWordImage != null) {
                    modeWordImage = null;
                }
                if (modeRimImage != null) {
                    modeRimImage = null;
                }
                break;
        }
        // Counted before drawing, so parity tests below see the new value.
        gameTimer++;

        graphics.setFont(font);
        switch (scene) {
            case -6:
                // Scenes that translate by (32, 56) draw in coordinates relative to an inner area
                // offset that far from the screen's top-left corner.
                graphics.translate(32, 56);
                runTransition(graphics, -6);
                break;
            case -5:
                graphics.translate(32, 56);
                runTransition(graphics, -5);
                break;
            case -4:
                graphics.translate(32, 56);
                runTransition(graphics, -4);
                break;
            case -3:
                graphics.translate(32, 56);
                runTransition(graphics, -3);
                break;
            case -2: // 启动画面
                Renderer.setGraphics(graphics, 0);
                // Forced to 62 and then incremented to 63 each frame. Once the splash has been
                // painted, keyReleased's test sceneTimer > 57 passes on the first release.
                sceneTimer = 62;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.drawImage(menuImage,
                        getWidth() / 2 - menuImage.getWidth() / 2,
                        getHeight() / 2 - menuImage.getHeight() / 2,
                        0);
                // The prompt shows on 2 frames of every 4 and blinks.
                if (gameTimer % 4 > 1) {
                    graphics.drawString("按任意键继续", 120, 280, Graphics.TOP | Graphics.HCENTER);
                }
                sceneTimer++;
                break;
            case 0:
                Renderer.setGraphics(graphics, 0);
                graphics.translate(32, 56);
                // Clears every sprite slot and switches to mode select; scene 0 itself draws
                // nothing.
                resetSprites();
                break;
            case 1: // 开局动画
                Renderer.setGraphics(graphics, 0);
                graphics.translate(32, 56);
                // Counts by 2, so the switch at 69 happens on the 35th frame (2 × 35 = 70).
                sceneTimer += 2;
                Renderer.drawSprite(33, 0, 169, 36, (byte) 0, 2);
                Renderer.drawSprite(34, 7, 165, 36, (byte) 0, 3);
                Renderer.drawSprite(35, 60, 114, 36, (byte) 0, 2);
                // Three phases: up to 20, two bars shrink; from 21 to 39, the first clip widens by
                // 3 pixels a step; after 39 the first clip stays full and a second one widens. At
                // sceneTimer 30 the first clip is (30-20)*3 = 30 pixels wide.
                if (sceneTimer > 39) {
                    Renderer.drawClip(32, 15, 154, new byte[]{0, 0, 60, 4}, 36, (byte) 0, 4);
                    Renderer.drawClip(32, 72, 154, new byte[]{57, 0, (byte) ((sceneTimer - 39) * 3), 4}, 36, (byte) 0, 4);
                } else if (sceneTimer > 20) {
                    Renderer.drawClip(32, 15, 154, new byte[]{0, 0, (byte) ((sceneTimer - 20) * 3), 4}, 36, (byte) 0, 4);
                } else {
                    // The shift binds after the subtraction, so the height is (20 - sceneTimer) *
                    // 4. At sceneTimer 2 each bar is 72 pixels, and at 20 it is gone.
                    Renderer.drawRect((byte) 1, 0, 0, 240, 20 - sceneTimer << 2, true, 20, 0, 200);
                    Renderer.drawRect((byte) 1, 0, 194 - (20 - sceneTimer << 2), 240, 20 - sceneTimer << 2, true, 20, 0, 200);
                }
                // Clears sprites, builds the level and, in mode 2, records the slot with its
                // stage. It then releases any loaded track and hands over to the pre-match scene.
                if (sceneTimer >= 69) {
                    for (int k = 0; k < Renderer.spriteTable.length; k++) {
                        Renderer.removeSprite(k);
                    }
                    game.setupLevel();
                    sceneTimer = 0;
                    if (gameMode == 2) {
                        // 向存档中写入数据
                        saveSlot(currentSlot);
                    }
                    if (game.music != null) {
                        game.music.release();
                        game.music = null;
                    }
                    setScreen((byte) 17);
                }
                break;
            case 2: { // 主菜单
                Renderer.setGraphics(graphics, 0);
                graphics.drawImage(mainMenuImage, getWidth() / 2 - mainMenuImage.getWidth() / 2,
                        getHeight() / 2 - mainMenuImage.getHeight() / 2, 0);
                // The clip is an 18-pixel window, and menuTextImage is a strip of 18-pixel labels.
                // cursorX 0 draws the strip at 188 (first label) and 2 at 152 (third label).
                // Entries 4 and 5 use fixed positions that show the labels starting 144 and 72
                // pixels into the strip.
                graphics.setClip(188, 91, 18, 58);
                if (cursorX == 4) {
                    graphics.drawImage(menuTextImage, 44, 91, 0);
                } else if (cursorX == 5) {
                    graphics.drawImage(menuTextImage, 116, 91, 0);
                } else {
                    graphics.drawImage(menuTextImage, cursorX * -18 + 136 + 52, 91, 0);
                }
                graphics.setClip(0, 0, 240, 320);
                // Pointers bob 0 to 4 pixels. The mirrored copies on the left move the other way.
                arrowOffset++;
                if (arrowOffset > 4) {
                    arrowOffset = 0;
                }
                graphics.drawImage(pointerImage, 177 + pointerImage.getWidth() + arrowOffset, 75, 0);
                graphics.drawImage(pointerImage, 177 + pointerImage.getWidth() + arrowOffset, 153, 0);
                graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), Sprite.TRANS_MIRROR, 125 - arrowOffset + 52, 75, 0);
                graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), Sprite.TRANS_MIRROR, 125 - arrowOffset + 52, 153, 0);
                game.drawSparks(21);
                break;
            }
            case 3: { // 游戏内菜单
                Renderer.setGraphics(graphics, 0);
                graphics.drawImage(mainMenuImage, getWidth() / 2 - mainMenuImage.getWidth() / 2,
                        getHeight() / 2 - mainMenuImage.getHeight() / 2, 0);
                // The in-game menu is drawn 52 pixels right and 28 down from the main menu layout,
                // so its clip and pointers use smaller coordinates.
                graphics.translate(52, 28);
                graphics.setClip(136, 63, 18, 58);
                // cursorX 0 uses offset -90, drawing the strip at 46, so strip columns 90 to 107
                // fall in the window at 136.
                graphics.drawImage(menuTextImage, xOffsets[cursorX] + 136, 63, 0);

                // 恢复裁剪区域
                graphics.setClip(0, 0, 240, 320);

                arrowOffset++;
                if (arrowOffset > 4) {
                    arrowOffset = 0;
                }
                graphics.drawImage(pointerImage, 125 + pointerImage.getWidth() + arrowOffset, 47, 0);
                graphics.drawImage(pointerImage, 125 + pointerImage.getWidth() + arrowOffset, 125, 0);
                graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), Sprite.TRANS_MIRROR, 125 - arrowOffset, 47, 0);
                graphics.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), Sprite.TRANS_MIRROR, 125 - arrowOffset, 125, 0);
                break;
            }
            case 4:
                Renderer.setGraphics(graphics, 0);
                drawSetup(graphics);
                break;
            case 5:
                Renderer.setGraphics(graphics, 0);
                drawHelp();
                break;
            case 6:
                Renderer.setGraphics(graphics, 0);
                drawAbout();
                break;
            case 7: // 对局中
                Renderer.setGraphics(graphics, 0);
                graphics.translate(32, 56);
                // Paints the board and then advances game state once per frame. The HUD drawn
                // after the scene switch covers part of it.
                game.paint();
                game.tick();
                break;
            case 8:
                Renderer.setGraphics(graphics, 0);
                graphics.translate(32, 56);
                break;
            case 9:
                // This scene draws nothing beyond the shared steps at the end of paint.
                needsRedraw = false;
                break;
            case 17: // 开局过场及剧情介绍
                Renderer.setGraphics(graphics, 0);
                graphics.translate(32, 56);
                // The title sprites from the opening animation stay on screen for the first 20
                // frames.
                if (sceneTimer < 20) {
                    Renderer.drawSprite(33, 0, 169, 36, (byte) 0, 2);
                    Renderer.drawSprite(34, 7, 165, 36, (byte) 0, 3);
                    Renderer.drawSprite(35, 60, 114, 36, (byte) 0, 2);
                    Renderer.drawSprite(32, 15, 154, 36, (byte) 0, 4);
                }
                // Only on frame 21: outside mode 2 an animation is spawned, and in mode 2 the plot
                // text for the current stage starts. Stage values other than 0 to 4 start no text.
                if (sceneTimer == 21) {
                    if (gameMode != 2) {
                        Renderer.spawnAnimation(0, 0, 18, -1, 20, 0, 0, 0);
                    } else {
                        switch (stage) {
                            case 0:
                                startScroll("虎牢关之战：董卓洛阳之乱后，操作檄文以达诸郡。各镇诸侯皆起兵相应共伐董卓。众军来到虎牢关前。");
                                break;
                            case 1:
                                startScroll("建安四年六月，袁绍挑选精兵10万，战马万匹，企图南下进攻许昌，官渡之战的序幕由此拉开。");
                                break;
                            case 2:
                                startScroll("建安十三年七月，曹操亲统大军10余万收服刘表，再顺长江东进，企图击败孙权，以统一天下。面对当时严峻的局势，刘备和孙权决定联合抗曹。");
                                break;
                            case 3:
                                startScroll("公元221年7月，刘备亲率蜀汉军队十多万人，对吴国发动了大规模的战争。孙权任命右护军、镇西将军陆逊为大都督，统率朱然、潘璋、韩当、徐盛、孙桓等部共五万人开赴前线，抵御蜀军。");
                                break;
                            case 4:
                                startScroll("公元228年至234年，蜀汉大丞相诸葛亮对曹魏的发动了5次战役，这便是著名的诸葛亮北伐。");
                                break;
                            default:
                                break;
                        }
                    }
                }
                // After frame 20 a wipe narrows by 18 pixels a frame: 162 wide at frame 21, 0 at
                // frame 30. Before that, two bars grow by 5 pixels a frame from the top and bottom
                // of the inner area.
                if (sceneTimer > 20) {
                    Renderer.drawRect((byte) 1, 0, 0, (30 - sceneTimer) * 18, 320, true, 20, 0, 10);
                } else {
                    Renderer.drawRect((byte) 1, 0, 14, 176, sceneTimer * 5, true, 20, 0, 10);
                    Renderer.drawRect((byte) 1, 0, 194 - (sceneTimer << 2), 176, sceneTimer * 5, true, 20, 0, 10);
                }
                // 剧情文字播完后才进入对局
                if (sceneTimer > 30 && (gameMode != 2 || !showPlotText)) {
                    sceneTimer = 0;
                    setScreen((byte) 7);
                }
                // Incremented after the checks. Outside mode 2 the match begins on the frame where
                // sceneTimer is 31; in mode 2 it begins once the plot text has also hidden.
                sceneTimer++;
                break;
            case 19:
                Renderer.setGraphics(graphics, 0);
                graphics.translate(32, 56);
                break;
            case 20: // 模式选择
                Renderer.setGraphics(graphics, 0);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(menuBgImage, 0, 0, 0);
                graphics.drawImage(gameModeImage, 120, 160 - gameModeImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);

                graphics.translate(32, 56);
                graphics.setClip(65, 65, 20, 78);
                graphics.drawImage(modeWordImage, 65, 65, 0);
                graphics.setClip(95, 65, 20, 37);
                graphics.drawImage(modeWordImage, 95, -13, 0);
                graphics.setClip(95, 103, 20, 39);
                graphics.drawImage(modeWordImage, 95, 65, 0);

                // 根据选择状态绘制动画框
                switch (cursorX) {
                    // The selected column is redrawn from the strip 20 pixels further left and
                    // framed by the moving border. The key handler here only moves cursorX between
                    // 0 and 1.
                    case 0:
                        graphics.setClip(65, 65, 20, 78);
                        graphics.drawImage(modeWordImage, 45, 64, 0);
                        drawAnimatedBorder(graphics, 68, 51, 152);
                        break;
                    case 1:
                        graphics.setClip(95, 65, 20, 37);
                        graphics.drawImage(modeWordImage, 75, -14, 0);
                        graphics.setClip(95, 103, 20, 39);
                        graphics.drawImage(modeWordImage, 75, 64, 0);
                        drawAnimatedBorder(graphics, 98, 51, 152);
                        break;
                    case 2:
                        graphics.setClip(125, 65, 20, 37);
                        graphics.drawImage(modeWordImage, 105, -52, 0);
                        graphics.setClip(125, 103, 20, 39);
                        graphics.drawImage(modeWordImage, 105, 64, 0);
                        drawAnimatedBorder(graphics, 128, 51, 152);
                        break;
                }
                break;
            case 21: { // 关卡选择
                Renderer.setGraphics(graphics, 0);
                graphics.translate(32, 56);
                Renderer.drawSprite(68, 0, 1, 20, (byte) 0, 2);
                String[] t = new String[]{"晋阳之战", "桂陵之战", "马陵之战", "伊阙之战", "破齐之战 "};
                String[] tt = new String[]{"即墨之战", "鄢郢之战", "阏与之战", "长平之战", "邯郸之战 "};
                for (int k = 0; k < 5; k++) {
                    // 未解锁的关卡显示为灰色
                    int colorIndex = k + (choiceOn ? 0 : 5) <= unlockedLevel ? (cursorX != k ? 0 : 2 + (keyState << 1)) : 6;
                    // The color table is stored in pairs, so the outline color always sits one
                    // index after the text color.
                    int backgroundColorIndex = 1 + colorIndex;
                    Renderer.drawText((byte) 4, choiceOn ? t[k] : tt[k],
                            87, 37 + k * 28, 17,
                            color[colorIndex], color[backgroundColorIndex], 2);
                }
                System.out.println("unlockedLevel = " + unlockedLevel + "cursorX=" + cursorX);
                System.out.println("choiceOn = " + choiceOn + "cursorX=" + cursorX);
                // The frame image is drawn after the list and covers the whole screen from the
                // untranslated origin.
                graphics.drawImage(backgroundImage, 0 - 32, 0 - 56, 0);
                break;
            }
            case 23:
                Renderer.setGraphics(graphics, 0);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(menuBgImage, 0, 0, 0);
                graphics.drawImage(startImage, 120, 160 - gameModeImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);

                graphics.setClip(65, 65, 20, 78);
                graphics.drawImage(null, 65, 65, 0);
                graphics.setClip(95, 65, 20, 37);
                graphics.drawImage(null, 95, -13, 0);
                graphics.setClip(95, 103, 20, 39);
                graphics.drawImage(null, 95, 65, 0);
                graphics.setClip(125, 65, 20, 37);
                graphics.drawImage(null, 125, -51, 0);
                graphics.setClip(125, 103, 20, 39);
                graphics.drawImage(null, 125, 65, 0);

                switch (cursorX) {
                    case 0:
                        graphics.setClip(65, 65, 20, 78);
                        graphics.drawImage(null, 45, 64, 0);
                        drawAnimatedBorder(graphics, 68, 51, 152);
                        break;
                    case 1:
                        graphics.setClip(95, 65, 20, 37);
                        graphics.drawImage(null, 75, -14, 0);
                        graphics.setClip(95, 103, 20, 39);
                        graphics.drawImage(null, 75, 64, 0);
                        drawAnimatedBorder(graphics, 98, 51, 152);
                        break;
                    case 2:
                        graphics.setClip(125, 65, 20, 37);
                        graphics.drawImage(null, 105, -52, 0);
                        graphics.setClip(125, 103, 20, 39);
                        graphics.drawImage(null, 105, 64, 0);
                        drawAnimatedBorder(graphics, 128, 51, 152);
                        break;
                }
                break;
            case 24: // 复制存档
                Renderer.setGraphics(graphics, 0);
                drawSlotSelectionMenu();
                // Three prompts: pick the slot to copy, pick where to copy it, then confirm the
                // overwrite.
                Renderer.drawText((byte) 4,
                        targetSlot >= 4
                        ? sourceSlot != 4 ? "选择要复制到何处" : "选择要复制的存档"
                        : "确认覆盖当前存档?", 88, 157, 17,
                        color[2 - (targetSlot < 4 && gameTimer / 2 % 2 == 0 ? 2 : 0) + (keyState << 1)],
                        color[3 - (targetSlot < 4 && gameTimer / 2 % 2 == 0 ? 2 : 0) + (keyState << 1)], 2);
                break;
            case 25: // 删除存档
                Renderer.setGraphics(graphics, 0);
                drawSlotSelectionMenu();
                Renderer.drawText((byte) 4,
                        targetSlot >= 4 ? "选择要删除的存档" : "确认删除当前存档?", 88, 157, 17,
                        color[2 - (targetSlot < 4 && gameTimer / 2 % 2 == 0 ? 2 : 0) + (keyState << 1)],
                        color[3 - (targetSlot < 4 && gameTimer / 2 % 2 == 0 ? 2 : 0) + (keyState << 1)], 2);
                break;
            case 26: // 存档选择
                Renderer.setGraphics(graphics, 0);
                graphics.drawImage(menuBgImage, 0, 0, 0);
                graphics.drawImage(startImage, 120, 160 - startImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                graphics.translate(32, 56);
                // The border moves 26 pixels per slot, starting at x 60.
                drawAnimatedBorder(graphics, slotIndex * 26 + 60, 41, 82);
                graphics.setClip(0, 0, 240, 320);
                // A name shows only when it is non-empty and the slot is marked used in the
                // shushan store.
                if (!slotNames[slotIndex].equals("") && slotUsed[slotIndex]) {
                    // 显示已有存档信息
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(slotNames[slotIndex], 100, 96, Graphics.TOP | Graphics.HCENTER);
                } else {
                    // 空存档
                    saveSlots[slotIndex][0] = 0;
                    saveSlots[slotIndex][1] = 0;
                    saveSlots[slotIndex][2] = 0;
                    graphics.setColor(255, 0, 0);
                    graphics.drawString("空存档", 100, 96, Graphics.TOP | Graphics.HCENTER);
                }
                drawNumber(graphics, totalTime[slotIndex], 62, 156); // 时间
                drawNumber(graphics, chapterLevel[slotIndex], 110, 156); // 关卡
                break;
            case 27: // 取名
                Renderer.setGraphics(graphics, 0);
                graphics.drawImage(menuBgImage, 120, 160 - menuBgImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                graphics.translate(32, 56);
                // Four visible rows of seven 13-pixel glyphs, 19 pixels apart. Row i shows sheet
                // row i + page.
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 7; j++) {
                        Renderer.drawSpriteRegion(56, 24 + j * 19, 93 + i * 19, j * 13, (i + page) * 13, 13, 13, 20, (byte) 0, 0);
                    }
                }
                // Glyphs picked so far are shown 30 pixels apart above the grid. Zero entries are
                // skipped.
                for (int i = 0; i < 3; i++) {
                    if (saveSlots[slotIndex][i] > 0) {
                        Renderer.drawSpriteRegion(56, 30 + i * 30, 60, (saveSlots[slotIndex][i] - 1) % 7 * 13,
                                (saveSlots[slotIndex][i] - 1) / 7 * 13, 13, 13, 20, (byte) 0, 0);
                    }
                }
                // Scroll arrows cycle three 11-pixel frames, changing every two ticks. Up shows
                // when page > 0, down while page < 4.
                if (page > 0) {
                    Renderer.drawSpriteRegion(79, 83, 83, gameTimer / 2 % 3 * 11, 0, 11, 7, 20, (byte) 0, 0);
                }
                if (page < 4) {
                    Renderer.drawSpriteRegion(79, 83, 166, gameTimer / 2 % 3 * 11, 7, 11, 7, 20, (byte) 0, 0);
                }
                // The highlight sits on column gridX and visible row cursorX. keyState picks its
                // pressed frame, and the soft-key buttons use softKeyState the same way.
                Renderer.drawSpriteRegion(83, 21 + gridX * 19, 90 + cursorX * 19, keyState * 19, 0, 19, 19, 20, (byte) 0, 0);
                Renderer.drawSpriteRegion(77, 2, 182, softKeyState * 38, 0, 38, 25, 20, (byte) 0, 0);
                Renderer.drawSpriteRegion(77, 137, 182, softKeyState * 38, 25, 38, 25, 20, (byte) 0, 0);
                break;
            case 28:
                // 设置背景颜色为黑色
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);
                // 设置文字颜色为白色
                graphics.setColor(0xFFFFFF);
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.drawString("确认退出游戏吗？", 120, 160, Graphics.TOP | Graphics.HCENTER);
                // 设置左侧提示
                graphics.drawString("是", 10, 310, Graphics.BOTTOM | Graphics.LEFT);
                // 设置右侧提示
                graphics.drawString("否", 230, 310, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 29:
                // 设置背景颜色为黑色
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);
                // 设置文字颜色为白色
                graphics.setColor(0xFFFFFF);
                // 绘制图片
                graphics.drawImage(wapImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                graphics.drawString("更多精彩游戏", 120, 100, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("尽在游戏频道", 120, 130, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("wap.games.example", 120, 160, Graphics.TOP | Graphics.HCENTER);
                // 设置左右软键提示
                graphics.drawString("确定", 10, 310, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("退出", 230, 310, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 30:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.drawString("确认返回主菜单？", 120, 160, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("是", 10, 310, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("否", 230, 310, Graphics.BOTTOM | Graphics.RIGHT);
                break;
        }
        // The HUD is drawn over the match. The clip is reset to the full screen in translated
        // coordinates, and then the time and level are drawn. The level image is loaded when scene
        // 1 is painted, which is how the match is first reached.
        if (scene == 7) {
            graphics.setClip(-32, -56, 240, 320);
            graphics.drawImage(backgroundImage, 0 - 32, 0 - 56, 0);
            drawNumber(graphics, totalTime[slotIndex], 134, -47); // 时间
            drawNumber(graphics, chapterLevel[slotIndex], 134, -23); // 关卡

            // The clip is half the image wide, so only one half of the level image shows: the left
            // half when isHarderOn is set, otherwise the right half.
            graphics.setClip(105, 223, levelImage.getWidth() / 2, levelImage.getHeight());
            if (isHarderOn) {
                graphics.drawImage(levelImage, 105, 223, 0);
            } else {
                graphics.drawImage(levelImage, 105 - levelImage.getWidth() / 2, 223, 0);
            }
            graphics.setClip(-32, -56, 300, 380);
        }
        graphics.translate(0, 0);

        // Plot text is drawn after the scene so that it overlays it. paint calls this on every
        // frame until drawScrollText hides the box.
        if (showPlotText) {
            drawScrollText();
        }
        // Sprites queued during this frame are updated, then sorted and drawn by flushSprites,
        // which also empties the queue.
        Renderer.update();
        flushSprites(graphics);

    }

    private static void drawAbout() {
        int k;
        Renderer.drawRect((byte) 1, 0, 0, 240, 320, true, 20, 0, 20);
        Renderer.drawPlainText((byte) 4, "关      于", 120, 10, 17, 0xFFFFFF, 21);
        for (k = 0; k < aboutLines.length; k++) {
            Renderer.drawPlainText((byte) 4, aboutLines[k],
                    120, 40 + k * 23, 17,
                    0xFFFFFF, 21);
        }
        Renderer.drawPlainText((byte) 4, "返回", 191, 284, 20, 0xFFFFFF, 111);
    }

    // 绘制帮助系统的方法，sceneTimer 为当前页码
    private void drawHelp() {
        totalHelpPages = (helpLines.length - 1) / 6 + 1; // 计算总帮助页面数

        // 确保页码在有效范围内
        if (sceneTimer >= totalHelpPages || sceneTimer < 0) {
            sceneTimer = (sceneTimer + totalHelpPages) % totalHelpPages;
        }

        int startLine = sceneTimer * 6; // 计算当前页面的起始行
        Renderer.drawRect((byte) 1, 0, 0, 240, 320, true, 20, 0, 100); // 设置背景
        Renderer.drawPlainText((byte) 4, "游戏帮助", 121, 10, 17, 0xFFFFFF, 111);

        // 绘制帮助内容
        for (int k = 0; k < 6 && startLine + k < helpLines.length; k++) {
            // Lines are 23 pixels apart from y 55, and the loop stops early at the end of the
            // list.
            Renderer.drawPlainText((byte) 4, helpLines[startLine + k],
                    120, 55 + k * 23,
                    17, 0xFFFFFF, 111);
        }

        // 绘制翻页提示
        if (sceneTimer != 0) {
            // Page hints appear only when there is an earlier or a later page.
            Renderer.drawPlainText((byte) 4, "上页", 119, 284, 24, 0xFFFFFF, 111);
        }
        if (sceneTimer != totalHelpPages - 1) {
            Renderer.drawPlainText((byte) 4, "下页", 121, 284, 20, 0xFFFFFF, 111);
        }
        Renderer.drawPlainText((byte) 4, "返回", 191, 284, 20, 0xFFFFFF, 111);
    }

    /**
     * Draws three setting columns 40 pixels apart: music, hint and harder, matching the indexes
     * used by optionOn and the confirm handler. Red dots show the applied values, and rim frames
     * show the pending choice.
     */
    private void drawSetup(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(menuBgImage, 0, 0, 0);
        graphics.drawImage(setupImage, 120, 160 - setupImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);

        graphics.translate(32, 56);

        // 绘制选项
        for (int i = 0; i < 3; i++) {
            // 绘制选项图标
            graphics.setClip(55 + i * 40, 38, 16, 26);
            // Each column has three parts cut from setupWordImage: a 26-pixel label from strip row
            // i*26, and two 13-pixel parts from strip rows 78 and 91.
            graphics.drawImage(setupWordImage, 55 + i * 40, 38 - i * 26, 0);
            graphics.setClip(55 + i * 40, 95, 16, 13);
            graphics.drawImage(setupWordImage, 55 + i * 40, 17, 0);
            graphics.setClip(55 + i * 40, 138, 16, 13);
            graphics.drawImage(setupWordImage, 55 + i * 40, 47, 0);

            // 选中项特殊绘制
            if (sceneTimer == i) {
                // The selected column is redrawn from the strip 16 pixels further left.
                graphics.setClip(55 + i * 40, 38, 16, 26);
                graphics.drawImage(setupWordImage, 55 + i * 40 - 16, 38 - i * 26, 0);
                graphics.setClip(55 + i * 40, 95, 16, 13);
                graphics.drawImage(setupWordImage, 55 + i * 40 - 16, 17, 0);
                graphics.setClip(55 + i * 40, 138, 16, 13);
                graphics.drawImage(setupWordImage, 55 + i * 40 - 16, 47, 0);
            }
        }

        // 恢复绘制区域
        graphics.setClip(0, 0, 240, 320);

        // 绘制选项状态（红点）
        graphics.setColor(255, 0, 0); // 红色
        // Dots sit 6 pixels inside each column, at y 77 for on and y 120 for off.
        graphics.fillArc(61, isMusicOn ? 77 : 120, 4, 4, 0, 360);
        graphics.fillArc(101, isHintOn ? 77 : 120, 4, 4, 0, 360);
        graphics.fillArc(141, isHarderOn ? 77 : 120, 4, 4, 0, 360);

        // 绘制高亮框
        graphics.drawImage(setupRimImage, 54, optionOn[0] ? 72 : 115, 0);
        // Rims sit at y 72 for the upper (on) row and 115 for the lower (off) row, following
        // optionOn.
        graphics.drawImage(setupRimImage, 95, optionOn[1] ? 72 : 115, 0);
        graphics.drawImage(setupRimImage, 134, optionOn[2] ? 72 : 115, 0);
    }

    /**
     * Moves cursors and toggles state on press. Most actions that open a new scene wait for
     * keyReleased. Scene cases that break out of the switch reach the final
     * setScreen(previousScene); that is how the right soft key (-7, and -11 treated the same)
     * leaves settings, help and about. Codes -1 to -4 act like 2, 8, 4, 6, and -5 like 5.
     */
    public final void keyPressed(int key) {
        // While paused, only 5 does anything: it resumes music if a track is loaded and the test
        // below holds, then clears pause.
        if (pause) {
            if (key == Canvas.KEY_NUM5) {
                // With a track loaded, inputBlocked alone is enough to resume it, whatever
                // choiceOn or the scene checks say.
                if (game.music != null && (choiceOn && scene != 7 && scene != 3 && scene != 1 && scene != 19 && scene != 21 || inputBlocked)) {
                    game.music.play();
                }
                pause = false; // 恢复游戏
                return;
            }
        } else {
            // 部分机型的软键键值
            if (key == -21) {
                // After this mapping the handlers below only need to test -6 and -7 for the soft
                // keys.
                key = -6;
            }
            if (key == -22) {
                key = -7;
            }
            switch (scene) {
                // Any key advances the intro chain -5, -3, -4, -6, -2, the same steps
                // runTransition takes on timeout. Leaving -6 starts track 4 if music is already
                // marked as playing.
                case -6:
                    setScreen((byte) -2);
                    if (musicPlaying) {
                        game.playTrack(4);
                        return;
                    }
                    return;
                case -5:
                    setScreen((byte) -3);
                    return;
                case -4:
                    setScreen((byte) -6);
                    return;
                case -3:
                    setScreen((byte) -4);
                    return;
                case 2: // 主菜单
                    switch (key) {
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            return;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // Six main-menu entries, wrapping 0 to 5.
                            cursorX = cursorX <= 4 ? cursorX + 1 : 0;
                            return;
                        case -3:
                        case Canvas.KEY_NUM4:
                            cursorX = cursorX >= 1 ? cursorX - 1 : 5;
                            return;
                        default:
                            return;
                    }
                case 3: // 游戏内菜单
                    switch (key) {
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            return;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // Five in-game entries, wrapping 0 to 4, which matches the xOffsets
                            // table.
                            cursorX = cursorX <= 3 ? cursorX + 1 : 0;
                            return;
                        case -3:
                        case Canvas.KEY_NUM4:
                            cursorX = cursorX >= 1 ? cursorX - 1 : 4;
                            return;
                        default:
                            return;
                    }
                case 4: // 设置
                    switch (key) {
                        case -11:
                        case -7:
                            sceneTimer = 0;
                            break;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Confirm applies the pending up or down choice (choiceOn) to the
                            // option under sceneTimer. For music it also starts track 4 or
                            // releases the player at once.
                            switch (sceneTimer) {
                                case 0:
                                    if ((isMusicOn = choiceOn)) {
                                        musicPlaying = true;
                                        game.playTrack(4);
                                        return;
                                    }
                                    musicPlaying = false;
                                    game.releaseMusic();
                                    return;
                                case 1:
                                    isHintOn = choiceOn;
                                    return;
                                case 2:
                                    isHarderOn = choiceOn;
                                    return;
                                default:
                                    return;
                            }
                        case -4:
                        case Canvas.KEY_NUM6:
                            // The column cursor wraps 0 to 2 in both directions.
                            if (sceneTimer < 2) {
                                sceneTimer++;
                                return;
                            }
                            sceneTimer = 0;
                            return;
                        case -3:
                        case Canvas.KEY_NUM4:
                            if (sceneTimer > 0) {
                                sceneTimer--;
                                return;
                            }
                            sceneTimer = 2;
                            return;
                        case -2:
                        case Canvas.KEY_NUM8:
                            // Down picks the lower (off) row and up the upper (on) row for the
                            // highlighted column. The applied value changes only on confirm.
                            choiceOn = false;
                            optionOn[sceneTimer] = false;
                            return;
                        case -1:
                        case Canvas.KEY_NUM2:
                            choiceOn = true;
                            optionOn[sceneTimer] = true;
                            return;
                        default:
                            return;
                    }
                    break;
                case 5: // 帮助
                    switch (key) {
                        case -11:
                        case -7:
                            sceneTimer = 0;
                            break;
                        case -2:
                        case Canvas.KEY_NUM8:
                            // Help paging clamps at the first and last page.
                            if (sceneTimer < totalHelpPages - 1) {
                                sceneTimer++;
                            }
                            return;
                        case -1:
                        case Canvas.KEY_NUM2:
                            if (sceneTimer > 0) {
                                sceneTimer--;
                            }
                            return;
                        default:
                            return;
                    }
                    break;
                case 6: // 关于
                    switch (key) {
                        case -11:
                        case -7:
                            break;
                        default:
                            return;
                    }
                    break;
                case 7: // 对局
                    // While the board is blocked, keys are dropped without reaching the game.
                    if (inputBlocked) {
                        return;
                    }
                    // The game sees every key first. The right soft key then also clears the
                    // selection.
                    game.onKeyPressed(key);
                    switch (key) {
                        case -7: // 取消选择
                            XiangqiGame.selectedPiece = 32;
                            // The board cursor returns to the coordinates held in the first entry
                            // of piecePositions.
                            XiangqiGame.cursorX = XiangqiGame.piecePositions[0][0];
                            XiangqiGame.cursorY = XiangqiGame.piecePositions[0][1];
                            break;
                        default:
                            break;
                    }
                    return;
                case 8:
                    switch (key) {
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Confirm acts by the highlighted option: 0 opens the opening
                            // animation, 1 the main menu, 2 scene 19.
                            switch (sceneTimer) {
                                case 0:
                                    setScreen((byte) 1);
                                    return;
                                case 1:
                                    setScreen((byte) 2);
                                    return;
                                case 2:
                                    setScreen((byte) 19);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case -2:
                        case Canvas.KEY_NUM8:
                            // The option cursor wraps 0 to 2.
                            sceneTimer = sceneTimer + 1 < 3 ? sceneTimer + 1 : 0;
                            return;
                        case -1:
                        case Canvas.KEY_NUM2:
                            sceneTimer = sceneTimer - 1 > -1 ? sceneTimer - 1 : 2;
                            return;
                        default:
                            return;
                    }
                case 9:
                case 10:
                    return;
                case 20: // 模式选择
                    switch (key) {
                        case -7:
                            setScreen((byte) 2);
                            cursorX = 0;
                            return;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Press only marks the button as pressed and records the mode. The
                            // release handler opens save select.
                            keyState = 1;
                            gameMode = (byte) cursorX;
                            switch (cursorX) {
                                case 1:
                                    // Choosing mode 1 resets the level list to its first page.
                                    choiceOn = true;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // Left and right only toggle cursorX between 0 and 1.
                            if (cursorX == 0) {
                                cursorX = 1;
                                return;
                            }
                            return;
                        case -3:
                        case Canvas.KEY_NUM4:
                            if (cursorX == 1) {
                                cursorX = 0;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 21: // 关卡选择
                    switch (key) {
                        case -7:
                            setScreen((byte) 20);
                            cursorX = 0;
                            return;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            keyState = 1;
                            // Entries are numbered across two pages of five. On the second page
                            // cursorX 2 gives chapter 7, and it opens only if unlockedLevel is at
                            // least 7.
                            if ((selectedChapter = cursorX + (choiceOn ? 0 : 5)) <= unlockedLevel) {
                                setScreen((byte) 1);
                                return;
                            }
                            return;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // Right shows the second page and left the first page; the cursor row
                            // is kept.
                            choiceOn = false;
                            return;
                        case -3:
                        case Canvas.KEY_NUM4:
                            choiceOn = true;
                            return;
                        case -2:
                        case Canvas.KEY_NUM8:
                            // Down moves only while the next entry is unlocked. With unlockedLevel
                            // 2 the cursor goes 0, 1, 2 and then stops.
                            if (cursorX <= unlockedLevel - 1 && ++cursorX > 4) {
                                cursorX = 0;
                            }
                            System.out.println("cursorX---- = " + cursorX);
                            return;
                        case -1:
                        case Canvas.KEY_NUM2:
                            // Up stops at row 0.
                            if (cursorX > 0 && --cursorX < 0) {
                                cursorX = 4;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 23:
                    switch (key) {
                        case -7:
                            setScreen((byte) 20);
                            cursorX = 0;
                            break;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            keyState = 1;
                            return;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // Three save-menu entries, wrapping 0 to 2.
                            cursorX = cursorX <= 1 ? cursorX + 1 : 0;
                            return;
                        case -3:
                        case Canvas.KEY_NUM4:
                            cursorX = cursorX >= 1 ? cursorX - 1 : 2;
                            return;
                        default:
                            break;
                    }
                    return;
                case 24:
                case 25: // 复制、删除存档
                    switch (key) {
                        case -7:
                            setScreen((byte) 20);
                            // Leaving the copy or delete screen clears both slot picks and sets
                            // the confirm box back to no.
                            targetSlot = 4;
                            sourceSlot = 4;
                            confirmChoice = 1;
                            cursorX = 0;
                            return;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            keyState = 1;
                            return;
                        case -2:
                        case Canvas.KEY_NUM8:
                            // Before a target is chosen, down moves the slot cursor, wrapping 0 to
                            // 3 and skipping sourceSlot. With source 1 and cursor 0, one press
                            // lands on 2. After a target is chosen, down and up pick no (1) or yes
                            // (0) in the confirm box.
                            if (targetSlot == 4) {
                                // 跳过来源存档
                                if ((cursorX = cursorX <= 2 ? cursorX + 1 : 0) == sourceSlot) {
                                    cursorX = cursorX <= 2 ? cursorX + 1 : 0;
                                    return;
                                }
                                return;
                            }
                            confirmChoice = 1;
                            return;
                        case -1:
                        case Canvas.KEY_NUM2:
                            if (targetSlot == 4) {
                                if ((cursorX = cursorX >= 1 ? cursorX - 1 : 3) == sourceSlot) {
                                    cursorX = cursorX >= 1 ? cursorX - 1 : 3;
                                    return;
                                }
                                return;
                            }
                            confirmChoice = 0;
                            return;
                        default:
                            return;
                    }
                case 26: // 存档选择
                    switch (key) {
                        case -7:
                            setScreen((byte) 20);
                            slotIndex = 0;
                            targetSlot = 4;
                            sourceSlot = 4;
                            confirmChoice = 1;
                            cursorX = 0;
                            return;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            keyState = 1;
                            return;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // Right and left move slotIndex with a wrap over 0 to 3 and move
                            // cursorX with the same source-skipping rule used on the copy screen.
                            if (++slotIndex > 3) {
                                slotIndex = 0;
                            }
                            if (targetSlot == 4) {
                                if ((cursorX = cursorX <= 2 ? cursorX + 1 : 0) == sourceSlot) {
                                    cursorX = cursorX <= 2 ? cursorX + 1 : 0;
                                    return;
                                }
                                return;
                            }
                            confirmChoice = 1;
                            return;
                        case -3:
                        case Canvas.KEY_NUM4:
                            if (--slotIndex < 0) {
                                slotIndex = 3;
                            }
                            if (targetSlot == 4) {
                                if ((cursorX = cursorX >= 1 ? cursorX - 1 : 3) == sourceSlot) {
                                    cursorX = cursorX >= 1 ? cursorX - 1 : 3;
                                    return;
                                }
                                return;
                            }
                            confirmChoice = 0;
                            return;
                        default:
                            return;
                    }
                case 27: // 取名
                    switch (key) {
                        // Removes the last filled position, working from the third back to the
                        // first, and its character from the text name.
                        case -8: // 删除最后一个字
                            if (saveSlots[slotIndex][2] > 0) {
                                saveSlots[slotIndex][2] = 0;
                                // The text name keeps one character per filled glyph, so trimming
                                // to 2, 1 or 0 characters leaves it matching the positions still
                                // filled.
                                slotNames[slotIndex] = slotNames[slotIndex].substring(0, 2);
                                return;
                            }
                            if (saveSlots[slotIndex][1] > 0) {
                                saveSlots[slotIndex][1] = 0;
                                slotNames[slotIndex] = slotNames[slotIndex].substring(0, 1);
                                return;
                            }
                            if (saveSlots[slotIndex][0] > 0) {
                                saveSlots[slotIndex][0] = 0;
                                slotNames[slotIndex] = slotNames[slotIndex].substring(0, 0);
                                return;
                            }
                            return;
                        case -7:
                            // Cancel empties the name glyphs, goes back to the previous screen,
                            // resets slotIndex to 0 and puts the cursor on row 1.
                            saveSlots[slotIndex][0] = 0;
                            saveSlots[slotIndex][1] = 0;
                            saveSlots[slotIndex][2] = 0;
                            setScreen(previousScene);
                            slotIndex = 0;
                            cursorX = 1;
                            return;
                        case -6:
                            // The left soft key accepts the name. Modes 0 and 2 go to the opening
                            // animation; mode 1 goes to the level list first.
                            softKeyState = 1;
                            switch (gameMode) {
                                case 0:
                                    setScreen((byte) 1);
                                    return;
                                case 1:
                                    setScreen((byte) 21);
                                    return;
                                case 2:
                                    setScreen((byte) 1);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Fills the first empty position of the three. The code is gridX +
                            // (page + cursorX)*7 + 1: with gridX 3, page 2 and cursorX 1 it is 25,
                            // which decodes to sheet column 3, row 3. When all three are filled,
                            // the key only marks itself pressed.
                            if (saveSlots[slotIndex][0] == 0) {
                                saveSlots[slotIndex][0] = (byte) (gridX + (page + cursorX) * 7 + 1);
                                slotNames[slotIndex] = surnameChars[row][col];
                            } else if (saveSlots[slotIndex][1] == 0) {
                                saveSlots[slotIndex][1] = (byte) (gridX + (page + cursorX) * 7 + 1);
                                slotNames[slotIndex] = slotNames[slotIndex] + surnameChars[row][col];
                            } else if (saveSlots[slotIndex][2] == 0) {
                                saveSlots[slotIndex][2] = (byte) (gridX + (page + cursorX) * 7 + 1);
                                slotNames[slotIndex] = slotNames[slotIndex] + surnameChars[row][col];
                            }
                            keyState = 1;
                            return;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // Two column indexes move together: col indexes surnameChars and gridX
                            // positions the highlight. Both wrap 0 to 6.
                            col = col >= 6 ? 0 : col + 1;
                            gridX = gridX >= 6 ? (byte) 0 : (byte) (gridX + 1);
                            return;
                        case -3:
                        case Canvas.KEY_NUM4:
                            col = col <= 0 ? 6 : col - 1;
                            gridX = gridX <= 0 ? (byte) 6 : (byte) (gridX - 1);
                            return;
                        case -2:
                        case Canvas.KEY_NUM8:
                            // Down moves the highlight through the four visible rows and then
                            // scrolls page up to 6. row follows, clamped 0 to 9, so it tracks page
                            // + cursorX.
                            if (cursorX < 3) {
                                cursorX++;
                            } else {
                                page = page >= 6 ? (byte) 6 : (byte) (page + 1);
                            }
                            row = row >= 9 ? 9 : row + 1;
                            return;
                        case -1:
                        case Canvas.KEY_NUM2:
                            if (cursorX > 0) {
                                cursorX--;
                            } else {
                                page = page <= 0 ? (byte) 0 : (byte) (page - 1);
                            }
                            row = row <= 0 ? 0 : row - 1;
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }

            // Reached only by scene cases that break instead of returning.
            setScreen(previousScene);
        }
    }

    /**
     * Commits most menu choices on release, after keyPressed has shown the pressed state. Both
     * press flags are cleared first, so the next paint draws buttons released.
     */
    public final void keyReleased(final int key) {
        keyState = 0;
        softKeyState = 0;
        switch (scene) {
            case -2: // 启动画面
                // After any painted splash frame sceneTimer is 63, so the first release leaves. A
                // release before the first paint does nothing.
                if (sceneTimer > 57) {
                    sceneTimer = 0;
                    cursorX = 0;
                    setScreen((byte) 2);
                    return;
                }
                break;
            case 2: // 主菜单
                switch (key) {
                    case -6:
                    case -5:
                        switch (cursorX) {
                            // Main menu entries: 0 new game through scene 0, 1 help, 2 about, 3
                            // settings, 4 a platform request, 5 the exit confirmation.
                            case 0:
                                setScreen((byte) 0);
                                return;
                            case 1:
                                setScreen((byte) 5);
                                return;
                            case 2:
                                setScreen((byte) 6);
                                return;
                            case 3:
                                setScreen((byte) 4);
                                return;
                            case 4:
                                // The MIDlet quits after the request whether or not it throws.
                                try {
                                    GameMIDlet.instance.platformRequest("http://games.example/more");
                                } catch (final Exception e) {
                                    GameMIDlet.quit();
                                }
                                GameMIDlet.quit();
                                return;
                            case 5:
                                setScreen((byte) 28);
                                break;
                            default:
                                break;
                        }
                        return;
                    default:
                        return;
                }
            case 3: // 游戏内菜单
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        switch (cursorX) {
                            // In-game entries: 0 resume, 1 help, 2 save, 3 settings, 4
                            // back-to-menu confirmation. Help and settings return here through
                            // previousScene.
                            case 0:
                                setScreen((byte) 7);
                                return;
                            case 1:
                                setScreen((byte) 5);
                                return;
                            case 2: // 保存进度
                                switch (gameMode) {
                                    case 0: {
                                        // The slot chosen on save select is the one written.
                                        // readSave first reloads the buffer, so other slots and
                                        // modes keep their stored bytes when WriteRMS rewrites the
                                        // whole record.
                                        final byte slot = currentSlot;
                                        readSave();
                                        calendar = Calendar.getInstance();
                                        // The name glyphs come from saveSlots[slotIndex], which
                                        // name entry or the slot screens filled.
                                        saveData[slot * 45 + 49] = saveSlots[slotIndex][0];
                                        saveData[slot * 45 + 50] = saveSlots[slotIndex][1];
                                        saveData[slot * 45 + 51] = saveSlots[slotIndex][2];
                                        saveData[slot * 45 + 52] = (byte) (isHintOn ? 1 : 0);
                                        saveData[slot * 45 + 53] = (byte) (isMusicOn ? 1 : 0);
                                        saveData[slot * 45 + 54] = 0;
                                        saveData[slot * 45 + 55] = (byte) (isHarderOn ? 1 : 0);

                                        // 每个棋子的位置压缩为一个字节
                                        for (int k = 0; k < XiangqiGame.piecePositions.length; k++) {
                                            // Mode-0 slot layout, relative to slot*45+49: +0..+2
                                            // name glyphs, +3 isHintOn, +4 music, +5 zero, +6
                                            // isHarderOn, +7..+38 one byte per piece (56..87),
                                            // +39..+44 timestamp (88..93). Pieces start at 56 and
                                            // the timestamp at 88, so this loop must cover at most
                                            // 32 entries.
                                            saveData[slot * 45 + 56 + k] = (byte) ((XiangqiGame.piecePositions[k][0] << 4) + XiangqiGame.piecePositions[k][1]);
                                        }
                                        // The year is kept as two digits. The month is
                                        // Calendar.MONTH, which counts from 0; display code adds
                                        // 1.
                                        saveData[slot * 45 + 88] = (byte) (calendar.get(Calendar.YEAR) % 100);
                                        saveData[slot * 45 + 89] = (byte) calendar.get(Calendar.MONTH);
                                        saveData[slot * 45 + 90] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
                                        saveData[slot * 45 + 91] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                                        saveData[slot * 45 + 92] = (byte) calendar.get(Calendar.MINUTE);
                                        saveData[slot * 45 + 93] = (byte) calendar.get(Calendar.SECOND);

                                        WriteRMS();
                                        break;
                                    }
                                    case 1: {
                                        final byte slot = currentSlot;
                                        readSave();
                                        calendar = Calendar.getInstance();
                                        saveData[slot * 43 + 229] = saveSlots[slotIndex][0];
                                        saveData[slot * 43 + 230] = saveSlots[slotIndex][1];
                                        saveData[slot * 43 + 231] = saveSlots[slotIndex][2];
                                        // Mode-1 slots store only the music setting; there are no
                                        // hint or harder bytes.
                                        saveData[slot * 43 + 232] = (byte) (isMusicOn ? 1 : 0);
                                        saveData[slot * 43 + 233] = 0;

                                        // Pieces are packed as in mode 0: the first coordinate
                                        // goes in the high nibble and the second in the low
                                        // nibble, so (4, 9) is stored as 4*16+9 = 73.
                                        for (int k = 0; k < XiangqiGame.piecePositions.length; k++) {
                                            // Mode-1 layout, relative to slot*43+229: +0..+2
                                            // name glyphs, +3 music, +4 zero, +5..+36 pieces
                                            // (234..265), +37..+42 timestamp (266..271). As in
                                            // mode 0, 32 pieces fill the gap exactly.
                                            saveData[slot * 43 + 234 + k] = (byte) ((XiangqiGame.piecePositions[k][0] << 4) + XiangqiGame.piecePositions[k][1]);
                                        }
                                        saveData[slot * 43 + 266] = (byte) (calendar.get(Calendar.YEAR) % 100);
                                        saveData[slot * 43 + 267] = (byte) calendar.get(Calendar.MONTH);
                                        saveData[slot * 43 + 268] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
                                        saveData[slot * 43 + 269] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
                                        saveData[slot * 43 + 270] = (byte) calendar.get(Calendar.MINUTE);
                                        saveData[slot * 43 + 271] = (byte) calendar.get(Calendar.SECOND);

                                        WriteRMS();
                                        break;
                                    }
                                    case 2:
                                        // Mode 2 records the stage instead of piece positions; see
                                        // saveSlot.
                                        saveSlot(currentSlot);
                                        break;
                                    default:
                                        break;
                                }
                                // After any mode's save, a feedback animation is spawned and the
                                // shushan summary is rewritten with this slot marked used.
                                Renderer.spawnAnimation(62, 91, 17, -1, 5, 0, 0, 100);
                                saveProgress();
                                return;
                            case 3:
                                setScreen((byte) 4);
                                return;
                            case 4:
                                setScreen((byte) 30);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 7:
                switch (key) {
                    case -6:
                        // The left soft key in the match opens the in-game menu on release.
                        setScreen((byte) 3);
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                // Releasing any key while scene 8 is still current quits the MIDlet. A confirm
                // press changes the scene before its release arrives.
                GameMIDlet.quit();
                break;
            case 20: // 模式选择
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Mode is taken from the cursor and save select opens with the cursor
                        // reset.
                        gameMode = (byte) cursorX;
                        setScreen((byte) 26);
                        cursorX = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 21:
                return;
            case 23:
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // The buffer is reloaded before any of the three save screens opens, so
                        // they show the stored slots.
                        readSave();
                        switch (cursorX) {
                            case 0:
                                setScreen((byte) 26);
                                break;
                            case 1:
                                setScreen((byte) 24);
                                break;
                            case 2:
                                setScreen((byte) 25);
                                break;
                            default:
                                break;
                        }
                        cursorX = 0;
                        return;
                    default:
                        return;
                }
            case 24: // 复制存档
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Three releases in turn: the first picks the source (and resets the
                        // cursor), the second the target, and the third runs the copy if yes was
                        // chosen. Either way the third release clears both picks.
                        if (sourceSlot == 4) {
                            sourceSlot = (byte) cursorX;
                            cursorX = 0;
                            return;
                        }
                        if (targetSlot == 4) {
                            targetSlot = (byte) cursorX;
                            return;
                        }
                        if (confirmChoice == 0) {
                            switch (gameMode) {
                                case 0:
                                    // Copies a whole slot within the current mode. In mode 0,
                                    // copying slot 0 to slot 2 moves bytes 49 to 93 onto 139 to
                                    // 183.
                                    for (int k = 0; k < 45; k++) {
                                        saveData[targetSlot * 45 + 49 + k] = saveData[sourceSlot * 45 + 49 + k];
                                    }
                                    break;
                                case 1:
                                    for (int k = 0; k < 43; k++) {
                                        saveData[targetSlot * 43 + 229 + k] = saveData[sourceSlot * 43 + 229 + k];
                                    }
                                    break;
                                case 2:
                                    for (int k = 0; k < 12; k++) {
                                        saveData[targetSlot * 12 + 1 + k] = saveData[sourceSlot * 12 + 1 + k];
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Writing also stores unlockedLevel into byte 0.
                            WriteRMS();
                            confirmChoice = 1;
                        }
                        targetSlot = 4;
                        sourceSlot = 4;
                        cursorX = 0;
                        return;
                    default:
                        return;
                }
            case 25: // 删除存档
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Two releases: the first picks the slot, and the second deletes it if yes
                        // was chosen and then clears the pick.
                        if (targetSlot == 4) {
                            targetSlot = (byte) cursorX;
                            return;
                        }
                        if (confirmChoice == 0) {
                            // Only the marker byte is cleared. The slot then reads as empty on
                            // these screens, while its other bytes stay in the buffer.
                            switch (gameMode) {
                                case 0:
                                    saveData[targetSlot * 45 + 49] = 0; //删除存档
                                    break;
                                case 1:
                                    saveData[targetSlot * 43 + 229] = 0; //删除存档
                                    break;
                                case 2:
                                    saveData[targetSlot * 12 + 1] = 0;
                                    break;
                                default:
                                    break;
                            }
                            WriteRMS();
                            confirmChoice = 1;
                            targetSlot = 4;
                        }
                        targetSlot = 4;
                        cursorX = 0;
                        return;
                    default:
                        return;
                }
            case 26: // 存档选择
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // The chosen slot becomes the target of in-game saves. The reload also
                        // brings back the unlocked level from byte 0.
                        currentSlot = (byte) slotIndex;
                        readSave();
                        unlockedLevel = saveData[0];
                        // 已有存档直接开局，否则先取名
                        switch (gameMode) {
                            // The rule is the same for all three modes: a slot marked used in the
                            // shushan store starts at once, and any other slot goes to name entry
                            // first.
                            case 0:
                                if (slotUsed[slotIndex]) {
                                    setScreen((byte) 1);
                                    break;
                                }
                                setScreen((byte) 27);
                                break;
                            case 1:
                                if (slotUsed[slotIndex]) {
                                    setScreen((byte) 1);
                                    break;
                                }
                                setScreen((byte) 27);
                                break;
                            case 2:
                                if (slotUsed[slotIndex]) {
                                    setScreen((byte) 1);
                                    break;
                                }
                                setScreen((byte) 27);
                                break;
                            default:
                                break;
                        }
                        // The confirm box and target pick are reset so that the copy and delete
                        // screens open clean.
                        confirmChoice = 1;
                        targetSlot = 4;
                        cursorX = 0;
                        return;
                    default:
                        return;
                }
            case 28: // 确认退出
                switch (key) {
                    // The left soft key goes on to scene 29, and the right one returns to the main
                    // menu.
                    case -7:
                        setScreen((byte) 2);
                        return;
                    case -6:
                        setScreen((byte) 29);
                        return;
                    default:
                        return;
                }
            case 29: // 更多游戏
                switch (key) {
                    case -7:
                        GameMIDlet.quit();
                        return;
                    case -6:
                        // The right soft key quits at once. The left one makes the platform
                        // request and then quits whether or not the request throws.
                        try {
                            GameMIDlet.instance.platformRequest("http://games.example/more");
                        } catch (final Exception e) {
                            GameMIDlet.quit();
                        }
                        GameMIDlet.quit();
                        return;
                    default:
                        return;
                }
            case 30: // 确认返回主菜单
                switch (key) {
                    // The right soft key returns to the in-game menu. The left one goes to the
                    // main menu, clears the renderer and rewrites the shushan summary.
                    case -7:
                        setScreen((byte) 3);
                        break;
                    case -6:
                        cursorX = 0;
                        setScreen((byte) 2);
                        Renderer.clearAll();
                        saveProgress();
                        return;
                    default:
                        break;
                }
                return;
            default:
                return;
        }
    }

    // 按深度排序后绘制精灵
    private void flushSprites(final Graphics gfx) {
        // Insertion sort of the queued sprite indexes by ascending depth. An entry moves only past
        // strictly deeper ones, so equal depths keep their queue order. With queue [a, b] and
        // depths 5 and 3, b is shifted in front of a.
        for (int k = 1; k < Renderer.spriteCount; k++) {
            if (Renderer.spriteDepth[Renderer.drawOrder[k]] < Renderer.spriteDepth[Renderer.drawOrder[k - 1]]) {
                final int n = Renderer.drawOrder[k];
                int l = k - 1;
                do {
                    Renderer.drawOrder[l + 1] = Renderer.drawOrder[l];
                } while (--l >= 0 && Renderer.spriteDepth[n] < Renderer.spriteDepth[Renderer.drawOrder[l]]);
                Renderer.drawOrder[l + 1] = n;
            }
        }

        // Shallower depths are drawn first, so deeper values end up on top.
        for (int k = 0; k < Renderer.spriteCount; k++) {
            Renderer.renderSprite(gfx, Renderer.drawOrder[k]);
        }
        // Emptying the queue means each paint must queue its sprites again.
        Renderer.spriteCount = 0;
    }

    /**
     * Opens or creates the "save" store. A failure is swallowed and RMSpool keeps its previous
     * value.
     */
    private static void OpenRMS() {
        try {
            RMSpool = RecordStore.openRecordStore("save", true);
        } catch (final Exception e) {
        }
    }

    /**
     * Writer for mode-2 slots. It reloads the buffer, writes the name glyphs, the current stage,
     * the music flag, a zero byte and a six-byte timestamp at +7 to +12, and persists everything.
     * It runs when a mode-2 level starts and on an in-game save.
     */
    private void saveSlot(final int slot) {
        readSave();
        calendar = Calendar.getInstance();
        saveData[slot * 12 + 1] = saveSlots[slotIndex][0];
        saveData[slot * 12 + 2] = saveSlots[slotIndex][1];
        saveData[slot * 12 + 3] = saveSlots[slotIndex][2];
        // The stage is saved in the slot.
        saveData[slot * 12 + 4] = stage;
        saveData[slot * 12 + 5] = (byte) (isMusicOn ? 1 : 0);
        saveData[slot * 12 + 6] = 0;
        saveData[slot * 12 + 7] = (byte) (calendar.get(Calendar.YEAR) % 100);
        saveData[slot * 12 + 8] = (byte) calendar.get(Calendar.MONTH);
        saveData[slot * 12 + 9] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        saveData[slot * 12 + 10] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        saveData[slot * 12 + 11] = (byte) calendar.get(Calendar.MINUTE);
        saveData[slot * 12 + 12] = (byte) calendar.get(Calendar.SECOND);

        WriteRMS();
    }

    /**
     * Reopens the store on every write and always replaces record 1 with the full buffer, with the
     * unlocked level in byte 0. Any failure is ignored after an attempt to close.
     */
    private void WriteRMS() {
        saveData[0] = (byte) unlockedLevel;
        OpenRMS();
        try {
            final ByteArrayOutputStream byteout = new ByteArrayOutputStream();
            final DataOutputStream dataout = new DataOutputStream(byteout);
            // Writing byte by byte through the data stream yields the same 501 bytes as the array.
            for (int i = 0; i < saveData.length; i++) {
                dataout.writeByte(saveData[i]);
            }
            final byte[] record = byteout.toByteArray();
            byteout.close();
            dataout.close();
            // setRecord needs record 1 to exist; the constructor creates it when the store is new.
            RMSpool.setRecord(1, record, 0, record.length);
            RMSpool.closeRecordStore();
        } catch (final Exception e) {
            try {
                RMSpool.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
    }

    /**
     * Reloads saveData from record 1 of the save store. A record shorter than the buffer throws
     * EOFException partway: bytes already read keep their new values and the rest keep their old
     * ones. The store is closed on both paths.
     */
    private void readSave() {
        OpenRMS();
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(RMSpool.getRecord(1));
            final DataInputStream in = new DataInputStream(bais);
            for (int i = 0; i < saveData.length; i++) {
                saveData[i] = in.readByte();
            }
            bais.close();
            in.close();
            RMSpool.closeRecordStore();
        } catch (final Exception exception) {
            try {
                RMSpool.closeRecordStore();
            } catch (final RecordStoreException ex) {
            }
            exception.printStackTrace();
            System.out.println("READ ERROR!");
        }
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        // 游戏暂停时中断声音
        // choiceOn is shared with the settings choice and the level-list page flag. Whether music
        // stops here depends on whichever screen set it last.
        if (game.music != null && choiceOn && game.music.player != null) {
            try {
                game.music.player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
        // From here, paint shows only the resume prompt until key 5 is pressed.
        pause = true;
    }

    private static void fillScreen(final Graphics g, final int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }
}
