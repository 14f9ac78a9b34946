/*
 * Holds the shared state of a MIDP game canvas as static fields that other classes read and write
 * directly. This covers screen size and graphics handles, key and menu state, map and sprite data,
 * timing, layout positions, a resource and byte-decoding pipeline, record-store access and several
 * id tables. The static initializer runs once, when the class is first used, and fills in
 * defaults. Many positions come from DeviceLayout, either whole or as a base value plus a
 * per-device adjustment, so DeviceLayout must be initialized before these values exist. Fields the
 * initializer leaves alone keep Java's defaults of 0, false or null. The one method,
 * setPendingKey, records a scene number and raises the paused flag.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas and implements Runnable, so an instance can be placed on a Display and handed to
 * a Thread. The class is final, so no subclass can change that behaviour. Because almost all state
 * is static, every DrawUtil instance shares it, and a second canvas does not get fresh state.
 */
public final class DrawUtil extends Canvas implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {
   /**
    * Public static fields like this one are read and written directly by other classes.
    * setPendingKey is the only method here that changes state, so any other writer sets these
    * values without going through it.
    */
   public static int level;
   public static boolean isPlaying;
   public static int pendingCommand;
   public static int stage;
   public static int mode2;
   private static int lastScene;
   public static boolean paused;
   private static boolean animating;
   private static int frameCount;
   private static int currentTime;
   private static int mapWidth;
   private static int mapHeight;
   public static int pixelWidth;
   public static int pixelHeight;
   private static byte[] tileData;
   public static int spriteWidth;
   public static int spriteHeight;
   private static byte[] bytesB;
   public static int frameIndex;
   public static int keyState;
   private static boolean lastFlag;
   private static boolean dialogOpen;
   private static int[] bufferInts;
   private static int[] layoutA;
   private static int[] layoutOne;
   private static int[] idList;
   private static int[] layoutThree;
   private static int[] stepTable;
   private static String[] labels;
   private static byte[] layerShifts;
   private static byte[] compressedData;
   private static int[] activeMenu;
   private static int menuCursor;
   private static int menuIndex;
   private static int menuCount;
   private static boolean hasPointer;
   public static boolean gameOver;
   private static boolean flagR;
   private static int requestIndex;
   private static int layoutEntry;
   private static int pulseTimer;
   public static boolean jumpHeld;
   private static int exitCode;
   private static boolean isSelecting;
   private static byte[] decodeBuffer;
   private static short[] shortTable;
   private static int[] indexTable;
   private static byte[] dataBuffer;
   private static int[] flagData;
   private static int[] mainMenuItems;
   private static int[] levelMenuItems;
   private static int[] mapRight;
   private static int[] mapBottom;
   private static int[] titleLayout;
   private static int[] itemMenuItems;
   private static int[] menuItems;
   private static int[] cursorLayout;
   private static int[] stateValues;
   private static int[] cursorMemory;
   private static int[] scoreTable;
   private static int[] itemFlags;
   public static int selectedIndex;
   private static int scrollOffset;
   private static int itemCount;
   private static int visibleCount;
   private static int nextState;
   private static int boundZ;
   public static boolean exitRequested2;
   private static boolean backPressed;
   public static int lastLoaded;
   private static int anchorZ;
   private static String currentTitle;
   public static int decodedCount;
   private static boolean dirty;
   private static int lineHeight;
   private static int buttonX1;
   private static int buttonY1;
   private static int buttonX2;
   private static int buttonY2;
   private static int introTimer;
   public static int[] colorTable;
   public static byte[] flagBytes;
   private static byte[] headerBuffer;
   private static byte[] bonusTable;
   private static byte[] extraTable;
   public static int flagOffset;
   public static boolean hasSavedLevel;
   public static boolean bonusReady;
   private static int pendingCount;
   private static int mode;
   private static boolean fullscreen;
   public static boolean demoMode;
   private static int startMode;
   public static byte[] drawBuffer;
   private static int drawOffset;
   /**
    * The static block sets these map and sprite containers to null explicitly. They stay null
    * until something assigns them, so indexing them before that throws NullPointerException.
    */
   private static short[][][] mapLayers;
   private static short[][][] mapCells;
   private static Animation[] spriteSheets;
   private static short[][] activeItems;
   private static short[][] frameTables;
   private static Movement[] actors;
   private static Movement[] layers2;
   private static Movement[] sprites2;
   static int phase;
   private static int transitionTimer;
   private static int activeIndex2;
   private static int currentLayer;
   private static int currentTemplate;
   private static int markA;
   private static int colStart;
   private static int markC;
   private static boolean busy2;
   private static boolean fullRedraw;
   public static int pendingSelection;
   private static int lastType;
   private static boolean active;
   private static boolean needsLabelWrap;
   private static int labelScroll;
   private static boolean keyLeftHeld;
   private static boolean fadeIn;
   private static boolean keyRepeat;
   private static boolean backPressed2;
   private static int lastSound;
   private static long lastSoundTime;
   private static int hoverX;
   private static int hoverY;
   static int countdown2;
   public static boolean countdownHidden;
   private static int gapA;
   private static int maxAlpha;
   private static int insetA;
   private static int textOffsetX2;
   private static boolean hintShown;
   private static int textOffsetY2;
   private static int clipWidth;
   private static int gapB;
   private static int clipHeight;
   private static int gapC;
   private static int gapD;
   private static int gapE;
   private static int gapF;
   private static int gapG;
   private static int gapH;
   private static int gapI;
   private static int gapJ;
   private static int gapK;
   private static int gapL;
   private static int gapM;
   private static int gapN;
   private static int gapO;
   private static int gapP;
   private static int gapQ;
   private static String[] dialogTexts;
   private static int[] xOffsets;
   private static int[] yOffsets;
   private static int[] widths;
   private static int[] heights;
   private static int dialogIndex;
   private static int dialogCount;
   private static boolean gameFinished;
   private static boolean bonusAwarded;
   private static int playerScore;
   private static String timeText;
   public static int elapsedMs;
   public static int elapsedFrames;
   private static int starCount;
   private static boolean flagAh;
   private static boolean firstObjectiveMet;
   public static boolean sceneReset;
   public static int transitionTimer2;
   private static int transitionDelay;
   /**
    * Blank final: it has no initializer here and is assigned exactly once in the static block,
    * from DeviceLayout. Its value is therefore fixed at class initialization and cannot change
    * afterwards. The same holds for tileWidth, angleSteps, scaleFactor, enabledC and the other
    * static finals below.
    */
   public static final int transitionStep;
   public static int cameraX;
   public static int cameraY;
   public static boolean menuReset;
   private static Movement activeLayer;
   private static Movement bannerSprite;
   private static Movement buttonSprite;
   private static Movement focusSprite;
   private static Movement cursorSprite;
   private static int objectiveIndex;
   private static int objectiveTimer;
   private static int hudAX;
   private static int hudAY;
   private static int hudBX;
   private static int hudBY;
   private static int hudCX;
   private static int hudCY;
   private static int rowStartX;
   private static int rowSpacing;
   private static int rowY;
   private static String currentName;
   private static boolean showLevelMessage;
   private static int pendingAction2;
   private static int levelIndexOffset;
   private static int counter;
   public static int offsetX;
   private static int bottomLineY;
   private static int pageIndex;
   private static int textBottom;
   private static int[] achievementFlags;
   static TouchController hintPanel;
   static Animation[] actors2;
   private static int textOffsetX;
   private static int textOffsetY;
   public static int column;
   static int hoverState;
   private static int iconIndexA;
   private static int iconIndexB;
   private static int cursorFrame;
   static boolean flagL;
   static int holdKey;
   private static int holdFrames;
   private static int holdIcon;
   static boolean flagM;
   static int dialogTick;
   private static int repeatCount;
   private static int repeatFrame;
   static boolean flagN;
   static boolean blockedA;
   static boolean blockedB;
   static boolean flagQ;
   static boolean shortcutOn;
   static boolean confirmLocked;
   static boolean pauseLocked;
   static boolean leftSide;
   static boolean blockedC;
   static boolean blockedD;
   static boolean blockedE;
   static boolean blockedF;
   static boolean centreFlag;
   static boolean extraFlag;
   static boolean blockedG;
   static boolean busy;
   private static boolean keyWasDown;
   static int lastKeyCode;
   static long lastTime;
   private static boolean showDigits;
   static int activeIndex;
   static int dialogSelect;
   private static int savedX1;
   private static int savedY1;
   private static int savedX2;
   private static int savedY2;
   private static int savedAlpha;
   private static Movement[] anims;
   private static int blinkCounter;
   private static int[] codeSeqA;
   private static int[] codeSeqB;
   private static int[] codeSeqC;
   private static int[] codeSeqD;
   private static int[] codeSeqE;
   private static int[] codeSeqF;
   private static int[] codeSeqG;
   private static boolean cheatArmed;
   private static int codeProgressA;
   private static int codeProgressB;
   private static int codeProgressC;
   private static int codeProgressD;
   private static int codeProgressE;
   private static int codeProgressF;
   private static int codeProgressG;
   public static boolean cheatSequenceA;
   public static boolean cheatSequenceB;
   private static String headerText;
   private static String footerText;
   private static int centreX;
   private static int labelY1;
   private static int labelY2;
   private static int labelY3;
   private static int textX;
   private static int textY;
   private static int lineHeight2;
   private static int blinkY;
   private static int hintY;
   private static int scrollStep;
   private static boolean finishing;
   private static int[] easyPool;
   private static int[] ids;
   private static int[] hardPool;
   private static int[] colWidths;
   private static int[] bonusPool;
   private static int hintOffset;
   private static int hintCount;
   private static boolean ending;
   private static int countdown;
   private static boolean firstRun;
   private static boolean bonusUnlocked;
   private static boolean exitRequested;
   private static boolean transitioning;
   private static int labelPosX;
   private static int labelPosY;
   public static int frameCounter;
   public static boolean frameReady;
   public static int targetScene;
   private static int focusX;
   private static int focusY;
   private static int checksum;
   private static int actorCount;
   private static Geometry[] layers;
   private static int projectileCount;
   public static int cooldown;
   public static int flashMask;
   private static int spacingR;
   private static int spacingS;
   private static int spacingT;
   private static Movement overlaySprite;
   private static int spacingU;
   private static int gridLeft;
   private static int centreY;
   private static int spacingV;
   private static int spacingW;
   public static final int tileWidth;
   public static boolean skipFrame;
   public static boolean recordSaved;
   public static int bannerTimer;
   private static int messageIndex;
   private static String errorText;
   private static boolean dialogOpen2;
   private static byte[] flagTable;
   private static boolean[] flagArray;
   private static int levelId;
   private static boolean actionLatched;
   private static Image[] images;
   public static Animation[] sprites;
   private static String title;
   private static int menuPage;
   private static int animStep;
   private static short[] wrappedLines;
   public static boolean needsRedraw;
   private static boolean bonusAward;
   private static String currentPath;
   private static int frameTick;
   private static long lastCallTimeMs;
   static int fadeLevel;
   private static int[] bufferPixels;
   private static int cacheCenterX;
   private static int cacheCenterY;
   private static int cacheRadius;
   public static int cachedIndex;
   public static int cachedIndex2;
   /**
    * All three Graphics handles start null, and calling a drawing method through any of them
    * before one is assigned throws NullPointerException.
    */
   public static Graphics screenGraphics = null;
   private static Graphics mainGraphics = null;
   private static Graphics paintGraphics = null;
   static boolean hidden;
   static int exitFlag;
   private static long lastVibrateTime;
   private static long lastPaintMs;
   private static boolean forceRedraw;
   /**
    * Screen size defaults to 800 by 480 until reassigned. These fields are package-private and not
    * final, so any class in the package can overwrite them.
    */
   static int screenWidth2 = 800;
   static int screenHeight2 = 480;
   private static Display display;
   private static boolean inPaint;
   private static MIDlet midlet;
   private static int frameDelayMs = 66;
   /**
    * The only instance field: each DrawUtil object keeps its own lastTickMs, while every other
    * field is shared by all instances.
    */
   private long lastTickMs;
   private static int drawMode = -1;
   private static Image backImage = null;
   private static Graphics bufferGraphics = null;
   private static boolean enabledA = true;
   static int frameDelta;
   private static long lastFrameMs;
   private static int totalTimeMs;
   private static int frameTotal;
   /**
    * Static reference to a DrawUtil, null until assigned, through which static code can reach a
    * canvas object.
    */
   static DrawUtil instance;
   private static byte[] prevKeyState;
   private static byte[] keyState2;
   private static int sentinelA = -9999;
   private static int timerMs;
   /**
    * java.util.Hashtable is synchronized and throws NullPointerException for a null key or value.
    * Neither table is created in the static block, so both are null until assigned.
    */
   private static Hashtable cacheTable;
   private static Hashtable keyDefaults;
   private static int keyCount = 25;
   private static int tickLimit = 500;
   private static int repeatLimit = 5;
   /**
    * 65280 is 0xFF00, so masking an int with it keeps bits 8 to 15 and clears every other bit.
    */
   private static int colorMask = 65280;
   private static int doCount = 0;
   private static boolean flagAz = false;
   private static boolean enabledB = true;
   private static int lastIndex = -1;
   private static int scaleOne = 256;
   /**
    * The static block never creates a Random, so this field is null until something assigns one.
    */
   static Random random;
   static int hitX;
   static int hitY;
   private static int[] bootTableA;
   private static int[] bootTableB;
   /**
    * Angle constants counted in steps of a circle divided into angleSteps units; the static block
    * shows how each one is derived.
    */
   static final int angleSteps;
   static final int quarterSteps;
   static final int sinHalf;
   static final int sinThreeQuarter;
   static final int sinFull;
   private static int cacheSize;
   private static final int scaleFactor;
   private static String resourceName;
   /**
    * Null after class initialization, so a stream must be opened and assigned before any read from
    * it.
    */
   private static InputStream dataStream;
   private static int sourceType;
   private static byte[] archiveBytes;
   private static int archiveOffset;
   private static int streamPos;
   /**
    * firstBlockSize, numBlocks and blockStarts are shorts, so the values they store are limited to
    * -32768..32767. A larger count or offset would wrap when cast into them.
    */
   private static short firstBlockSize;
   private static int[] blockOffsets;
   private static short numBlocks;
   private static short[] blockStarts;
   private static int currentBlock;
   static int lastByte;
   private static boolean compressed;
   private static byte[] skipBuffer;
   private static byte[][] cachedBytes;
   private static byte[] inBuffer;
   private static int inLength;
   /**
    * rangeSize and rangeCode are long, so they can hold values up to 2^32 - 1 without turning
    * negative, which an int could not.
    */
   private static long rangeSize;
   private static long rangeCode;
   private static byte[] outBuffer;
   private static int inPos;
   private static short[] probs;
   private static long codeHistory;
   private static int bytesRead;
   private static String charsetName;
   /**
    * None of the bank fields is set in the static block, so all five are null until loaded.
    * bankData and bankOffsets are arrays of arrays whose rows may differ in length.
    */
   private static int[] bankIndex;
   private static byte[][] bankData;
   private static int[] bankCounts;
   private static int[][] bankOffsets;
   private static String[][] bankStrings;
   /**
    * MIDP RecordStore handle, null until a store is opened. A store stays open until
    * closeRecordStore has been called once for each openRecordStore call.
    */
   private static RecordStore recordStore;
   private static int fillValue;
   private static int[] fillBuffer;
   private static boolean initFlag;
   /**
    * Blank static final, assigned true in the static block; nothing can change it afterwards.
    */
   static final boolean enabledC;
   private static boolean initialized;
   static int flags;
   static int[][] config;
   static boolean needsRedraw2;
   static int srcWidth;
   static int srcHeight;
   static int dstWidth;
   static int dstHeight;
   private static Image cacheImage;
   private static Graphics tempGraphics;
   static Image logoImage;
   static int jobCount;
   private static int clipStateA;
   private static int clipLeft;
   private static int clipTop;
   private static int clipRight;
   private static int clipBottom;
   private static int clipActive;

   static {
      // a full circle is divided into angleSteps units
      angleSteps = 256;
      // Multiplying before dividing keeps integer precision: 90 * 256 / 360 = 23040 / 360 = 64,
      // whereas 90 / 360 * 256 would give 0. Likewise sinHalf is 128, sinThreeQuarter is 192 and
      // sinFull is 256, so sinFull always equals angleSteps.
      quarterSteps = 90 * angleSteps / 360;
      sinHalf = 180 * angleSteps / 360;
      sinThreeQuarter = 270 * angleSteps / 360;
      sinFull = 360 * angleSteps / 360;
      cacheSize = 804;
      scaleFactor = 182;
      bytesRead = 0;
      charsetName = "UTF-8";
      initFlag = false;
      enabledC = true;
      initialized = false;
      flags = 0;
      config = null;
      cacheImage = null;
      tempGraphics = null;
      logoImage = null;
      jobCount = 0;
      clipStateA = 0;
      // frameIndex and keyState start at -1 rather than Java's default 0. Many index fields below
      // get the same explicit -1 start, including exitCode, activeIndex2, currentLayer, lastType,
      // hoverX, hoverY, holdKey and dialogTick.
      frameIndex = -1;
      keyState = -1;
      lastFlag = false;
      dialogOpen = false;
      bufferInts = null;
      // Fixed id tables. layoutA, stepTable and layoutThree end with a 0 entry, and layoutOne,
      // idList and layoutThree also hold 0 entries among their other values, so code walking them
      // meets 0 as an element.
      layoutA = new int[]{30, 1, 31, 32, 0};
      layoutOne = new int[]{35, 38, 37, 36, 40, 7, 41, 0, 82, 39, 141, 34};
      idList = new int[]{25, 56, 91, 57, 49, 50, 0, 51, 52, 53, 0, 100, 54, 6, 140, 0, 55, 48, 80, 82};
      layoutThree = new int[]{25, 22, 24, 21, 57, 49, 50, 0, 51, 52, 53, 0, 100, 54, 6, 140, 0, 55, 48, 0};
      stepTable = new int[]{20, 91, 81, 22, 21, 38, 7, 41, 0};
      // Fourteen strings in order, so labels[i] is "/" followed by the number 10 + i. For example,
      // labels[3] is "/13", and the last index, 13, gives "/23".
      labels = new String[]{"/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22",
            "/23"};
      layerShifts = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0};
      compressedData = new byte[]{21, 0, 1, 2, 3, 21, 5, 6, -1, 11, 21, 0, 1, 2, 3, 21, 5, 6, -1, 11, 67, 7, 8, 10, 9, 67, 7, 8,
            10, 9, 21, 5, 6, -1, 3, 77, 16, 17, -1, 18, 77, 19, 20, -1, 18, 76, 12, 13, 14, 15, 21, 0, 1, 2, 3, 21,
            7, 8, 10, 9, 77, 16, 17, -1, 18, 76, 12, 13, 14, 15};
      exitCode = -1;
      isSelecting = false;
      // Zero-filled array of 78 ints; valid indexes run from 0 to 77.
      indexTable = new int[78];
      flagData = new int[]{31, 23, 28, 24, 203};
      mainMenuItems = new int[]{129, 130, 131, 132, 133, 134, 135, 136, 137, 27};
      levelMenuItems = new int[]{138, 139, 140, 141, 142, 26};
      mapRight = new int[]{65, 58, 59, 66, 28, 63, 30};
      mapBottom = new int[]{16, 17};
      titleLayout = new int[]{35, 36};
      int[] spareIds = {6, 7};
      itemMenuItems = new int[]{11, 14, 29, 37};
      menuItems = new int[]{179, 180, 181, 182};
      cursorLayout = new int[]{32, 29, 33};
      stateValues = new int[]{10, 0};
      // cursorMemory (13), itemFlags (40) and colorTable (3) are zero-filled arrays of fixed size.
      // Any index outside those ranges throws ArrayIndexOutOfBoundsException.
      cursorMemory = new int[13];
      itemFlags = new int[40];
      introTimer = 0;
      colorTable = new int[3];
      // Four zero-filled byte arrays of the same length, 28, so an index valid in one is valid in
      // all four.
      flagBytes = new byte[28];
      headerBuffer = new byte[28];
      bonusTable = new byte[28];
      extraTable = new byte[28];
      flagOffset = 0;
      hasSavedLevel = false;
      bonusReady = false;
      pendingCount = 0;
      mode = 0;
      demoMode = false;
      startMode = 0;
      drawOffset = 15;
      mapLayers = null;
      mapCells = null;
      spriteSheets = null;
      activeItems = null;
      frameTables = null;
      actors = null;
      layers2 = null;
      sprites2 = null;
      activeIndex2 = -1;
      currentLayer = -1;
      currentTemplate = -1;
      markA = -1;
      colStart = -1;
      markC = -1;
      busy2 = false;
      pendingSelection = 0;
      lastType = -1;
      active = false;
      needsLabelWrap = false;
      backPressed2 = false;
      lastSound = -1;
      lastSoundTime = 0L;
      hoverX = -1;
      hoverY = -1;
      countdown2 = -1;
      countdownHidden = false;
      gapA = DeviceLayout.gapA;
      maxAlpha = 255;
      insetA = 17;
      textOffsetX2 = 0;
      hintShown = false;
      // From here down, layout values follow one of two patterns: a base number plus a
      // DeviceLayout adjustment, or a DeviceLayout value taken whole. For example, if
      // textOffsetY2Adjust were -20, textOffsetY2 would be 180 - 20 = 160. Reading DeviceLayout
      // here triggers its class initialization first, unless these are compile-time constants.
      textOffsetY2 = 180 + DeviceLayout.textOffsetY2Adjust;
      clipWidth = 5 + DeviceLayout.clipWidthAdjust;
      gapB = 55 + DeviceLayout.gapBAdjust;
      clipHeight = 10 + DeviceLayout.clipHeightAdjust;
      gapC = 55;
      gapD = 25 + DeviceLayout.gapDAdjust;
      gapE = 210 + DeviceLayout.gapEAdjust;
      gapF = 50 + DeviceLayout.gapFAdjust;
      gapG = 90;
      gapH = 220 + DeviceLayout.gapHAdjust;
      gapI = 20 + DeviceLayout.gapIAdjust;
      gapJ = 75 + DeviceLayout.gapJAdjust;
      gapK = 100;
      gapL = 4;
      gapM = 5;
      gapN = 200;
      gapO = 220 + DeviceLayout.gapOAdjust;
      gapP = 55;
      gapQ = 55;
      // dialogTexts, xOffsets and yOffsets are parallel arrays of 15 entries, so one index
      // addresses a text and its two offsets together. widths and heights hold only 2 entries
      // each.
      dialogTexts = new String[15];
      xOffsets = new int[15];
      yOffsets = new int[15];
      widths = new int[2];
      heights = new int[2];
      gameFinished = false;
      bonusAwarded = false;
      playerScore = 0;
      timeText = "";
      elapsedMs = 0;
      elapsedFrames = 0;
      starCount = 0;
      flagAh = false;
      firstObjectiveMet = false;
      sceneReset = false;
      transitionTimer2 = -1;
      // Both values are a base plus an adjustment; with zero adjustments the delay is 1000 and the
      // step is 50. transitionStep is final, so its value is fixed once set here.
      transitionDelay = 1000 + DeviceLayout.transitionDelayAdjust;
      transitionStep = 50 + DeviceLayout.transitionStepAdjust;
      cameraX = 0;
      cameraY = 0;
      menuReset = false;
      objectiveIndex = 0;
      objectiveTimer = 0;
      hudAX = DeviceLayout.hudAX;
      hudAY = DeviceLayout.hudAY;
      hudBX = DeviceLayout.hudBX;
      hudBY = DeviceLayout.hudBY;
      hudCX = DeviceLayout.hudCX;
      hudCY = DeviceLayout.hudCY;
      rowStartX = DeviceLayout.rowStartX;
      rowSpacing = DeviceLayout.rowSpacing;
      rowY = DeviceLayout.rowY;
      currentName = "";
      showLevelMessage = false;
      counter = 3;
      offsetX = 3;
      bottomLineY = 30;
      textBottom = 160 + DeviceLayout.textBottomAdjust;
      // Twenty-five ascending ids with gaps (74 and 83, for example, are absent), so an id's
      // position is not the id minus 72. The entry 75 sits at index 2, not 3.
      achievementFlags = new int[]{72, 73, 75, 76, 77, 78, 79, 80, 81, 82, 84, 85, 86, 87, 88, 89, 90, 91, 92, 94, 99, 100, 102, 103,
            104};
      actors2 = null;
      textOffsetX = 0;
      textOffsetY = 0;
      column = 0;
      hoverState = -1;
      iconIndexA = 9;
      iconIndexB = -1;
      cursorFrame = -1;
      flagL = false;
      holdKey = -1;
      holdFrames = 0;
      holdIcon = -1;
      flagM = false;
      dialogTick = -1;
      repeatCount = 0;
      repeatFrame = -1;
      flagN = false;
      blockedA = false;
      blockedB = false;
      flagQ = false;
      shortcutOn = false;
      confirmLocked = false;
      pauseLocked = false;
      leftSide = false;
      blockedC = false;
      blockedD = false;
      blockedE = false;
      blockedF = false;
      centreFlag = false;
      extraFlag = false;
      blockedG = false;
      busy = false;
      keyWasDown = false;
      lastTime = 0L;
      int[] cornerSteps = {1, 3, 7, 9};
      showDigits = false;
      activeIndex = -1;
      dialogSelect = -1;
      // Seven Movement slots. The array exists after this line, but every element is null until
      // filled.
      anims = new Movement[7];
      blinkCounter = -1;
      // Seven sequences of lengths 6, 4, 4, 4, 5, 4 and 5. Each is paired by letter with a
      // codeProgress counter that starts at Java's default 0, and cheatArmed starts false.
      codeSeqA = new int[]{7, 15, 13, 15, 9, 9};
      codeSeqB = new int[]{7, 13, 15, 9};
      codeSeqC = new int[]{8, 10, 12, 14};
      codeSeqD = new int[]{7, 9, 13, 15};
      codeSeqE = new int[]{8, 12, 12, 14, 13};
      codeSeqF = new int[]{9, 12, 15, 12};
      codeSeqG = new int[]{7, 7, 15, 15, 9};
      cheatArmed = false;
      headerText = "";
      footerText = "";
      centreX = DeviceLayout.centreX;
      labelY1 = DeviceLayout.labelY1;
      labelY2 = DeviceLayout.labelY2;
      labelY3 = DeviceLayout.labelY3;
      textX = DeviceLayout.textX;
      textY = DeviceLayout.textY;
      lineHeight2 = DeviceLayout.lineHeight2;
      blinkY = DeviceLayout.blinkY;
      hintY = 295 + DeviceLayout.hintYAdjust;
      scrollStep = 0;
      // Id pools of 8, 3, 3, 3 and 2 entries. easyPool holds the consecutive ids 108 to 115.
      easyPool = new int[]{108, 109, 110, 111, 112, 113, 114, 115};
      ids = new int[]{116, 117, 118};
      hardPool = new int[]{120, 121, 122};
      colWidths = new int[]{123, 125, 126};
      bonusPool = new int[]{127, 128};
      ending = false;
      countdown = 0;
      transitioning = false;
      labelPosX = 120 + DeviceLayout.labelPosXAdjust;
      labelPosY = 20;
      frameReady = false;
      targetScene = -1;
      focusX = 20 + DeviceLayout.focusXAdjust;
      focusY = 20 + DeviceLayout.focusYAdjust;
      int[] highIconIds = {159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172};
      int[] lowIconIds = {129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142};
      checksum = 0;
      actorCount = 0;
      layers = null;
      projectileCount = 30 + DeviceLayout.projectileCountAdjust;
      cooldown = 0;
      flashMask = 0;
      spacingR = 161 + DeviceLayout.spacingRAdjust;
      spacingS = 30 + DeviceLayout.spacingSAdjust;
      spacingT = 50 + DeviceLayout.spacingTAdjust;
      spacingU = 186 + DeviceLayout.spacingUAdjust;
      gridLeft = 26 + DeviceLayout.gridLeftAdjust;
      centreY = 49 + DeviceLayout.centreYAdjust;
      spacingV = 18;
      spacingW = 4;
      // Blank final taken whole from DeviceLayout and fixed from here on.
      tileWidth = DeviceLayout.tileWidth;
      skipFrame = false;
      recordSaved = false;
      bannerTimer = 0;
      int[] iconPositions = {43, 112, 88, 200, 123, 112, 168, 200, 203, 112};
      errorText = null;
      dialogOpen2 = false;
      // flagTable has 43 entries: the first 8 are 0 and the other 35 are 1. flagArray has the same
      // length, 43, and starts all false, exactly as new boolean[43] would.
      flagTable = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
      flagArray = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
      frameTick = 0;
      lastCallTimeMs = 0L;
      fadeLevel = 0;
      // Allocated at class initialization with one int per pixel of a DeviceLayout-sized buffer,
      // so the memory is taken up front. A 240 by 320 buffer, for example, would be 76800 ints,
      // about 300 KB.
      bufferPixels = new int[DeviceLayout.bufferWidth * DeviceLayout.bufferHeight];
      cacheCenterX = 0;
      cacheCenterY = 0;
      cacheRadius = 0;
      cachedIndex = -1;
      cachedIndex2 = -1;
   }

   /**
    * Overwrites lastScene with the given value without checking it, and sets paused to true. A
    * second call before anything reads lastScene replaces the first value. lastScene is private,
    * so only code in this class can read what was stored, while paused is public and can be
    * cleared from anywhere.
    */
   public static void setPendingKey(int scene) {
      lastScene = scene;
      paused = true;
   }
}
