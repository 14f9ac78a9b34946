/*
 * Holds the shared state of a MIDP game canvas as static fields that other classes read and write
 * directly. This covers screen size and graphics handles, key and menu state, map and sprite data,
 * timing, layout positions, a resource and byte-decoding pipeline, record-store access and several
 * id tables. The static initializer runs once, when the class is first used, and fills in
 * defaults. Many positions come from GameConfig, either whole or as a base value plus a
 * per-device adjustment, so GameConfig must be initialized before these values exist. Fields the
 * initializer leaves alone keep Java's defaults of 0, false or null. The one method,
 * queueState, records a scene number and raises the stateChangeQueued flag.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;


/**
 * Extends Canvas and implements Runnable, so an instance can be placed on a Display and handed to
 * a Thread. The class is final, so no subclass can change that behaviour. Because almost all state
 * is static, every DrawUtil instance shares it, and a second canvas does not get fresh state.
 */
public final class DrawUtil extends Canvas implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {
    /**
     * Index of the current level. It is used in TableData lookups, in award lookups at (level
     * << 1) + difficulty, and in label ids such as level + 188 and 159 + level. A value of 9 or more
     * selects the alternate labels and bonus hints.
     */
    
   public static int level;
   public static boolean isPlaying;
    /**
     * Gameplay actor updates, the dialog update and the status icon update all run only while this
     * is negative. Zero or more freezes them.
     */
    
   public static int irisRadius;
    /**
     * The state that was active before the current one. The menu keeps its selection only when
     * this is 10 or 25. Gameplay resets the play time when it is 4, and keeps the current music
     * when it is 11 or 21.
     */
    
   public static int previousState;
    /**
     * Compared against 20 and 28 to pick the item layouts and sprite placement in loadMenuLayer
     * and drawMenuSprite.
     */
    
   public static int currentState;
    /**
     * When this is 14, the loading screen paints nothing, and leaving the loading screen releases
     * the results page and sheets[1].
     */
    
   private static int queuedState;
   public static boolean stateChangeQueued;
   private static boolean stateEntryPending;
    /**
     * Gameplay treats a value of 1 or less, after arriving from state 4, as the first frames: it
     * centers the camera once and paints black instead of the world.
     */
    
   private static int frameCount;
    /**
     * Elapsed time in the current state. The splash uses the thresholds 4000, 7000 and 10000
     * against it, and the loading screen copies it into animStep on entry.
     */
    
   static int stateTime;
   private static int mapWidth;
   private static int mapHeight;
   public static int pixelWidth;
   public static int pixelHeight;
	/**
	 * Row-major tile grid of mapWidth * mapHeight bytes, read at x + y * mapWidth; loadMap turns
	 * every -1 byte into 0.
	 */
	
   private static byte[] tileData;
   public static int spriteWidth;
   public static int spriteHeight;
   private static byte[] levelScript;
	/**
	 * leftSoftKey and rightSoftKey hold -1 when nothing is pending; clearPending restores that state
	 * and setPending overwrites it.
	 */
	
   public static int leftSoftKey;
    /**
     * Key 19 is accepted on the results screen only while this is not -1.
     */
    
   public static int rightSoftKey;
   private static boolean lastFlag;
   private static boolean rightSoftKeyDown;
   private static int[] bufferInts;
    /**
     * The step lists below are compared by reference on loading-screen entry to pick
     * extraLoadSteps, so any list meant to get extra bar steps must be one of these same arrays.
     */
    
   private static int[] bootSteps;
   private static int[] menuLoadSteps;
   private static int[] gameLoadSteps;
   private static int[] levelLoadSteps;
   private static int[] menuReturnSteps;
   private static String[] levelArchives;
    /**
     * Five entries per level, read at level*5+1 to level*5+4 in step 50, where they give the
     * palette index for the matching levelLayerSheets sprite.
     */
    
   private static byte[] levelLayerPalettes;
	/**
	 * Five entries per level, read at level * 5 + k; an entry of -1 means the level lacks item k,
	 * so loadMap and initSprites skip it.
	 */
	
   private static byte[] levelLayerSheets;
    /**
     * The step list the loading screen runs. It is set before entering state 4 and set to null on
     * leaving and on entering gameplay, so every load has to assign it again.
     */
    
   private static int[] loadSteps;
    /**
     * The state to enter once loading finishes, or -1 after it has been used. A value of 14 turns
     * on the results page, the hints and the scrolling intro.
     */
    
   private static int targetState;
    /**
     * Numerator of the progress bar. The hint swap happens when loadStep + 1 equals 14, and the
     * level title replaces the message once loadStep equals loadStepCount.
     */
    
   private static int loadStep;
   private static int loadStepCount;
   private static boolean settingsChanged;
   public static boolean loadFinished;
   private static boolean flagR;
    /**
     * Start position for the next slot or sound search; grows by one on each call while loading
     * and returns to 0 when a step finishes.
     */
    
   private static int requestIndex;
   private static int layoutEntry;
    /**
     * Request count taken at the start of a batch; it only goes into the progress string.
     */
    
   private static int requestTotal;
   public static boolean jumpHeld;
    /**
     * Parsed from the QPL application property. Any value of zero or more makes the splash, title,
     * menu and loading screens act as if the confirm key had been pressed.
     */
    
   private static int autoPlayIndex;
   private static boolean stepHeld;
    /**
     * Sprite request flags per slot: bit 1 asks for a load and bit 2 for a release, bit 4 marks a
     * pending change, bits 8, 16 and 32 are options passed to createSprite, and bit 64 protects
     * the slot in releaseUnused.
     */
    
   private static byte[] spriteRequests;
    /**
     * Palette mask per sprite slot; on a release, 65535 means free the whole sprite instead of
     * single palettes.
     */
    
   private static short[] spritePaletteMasks;
    /**
     * One marker per sprite slot (0x4e entries) for slots the current level needs, filled by step
     * 53 and read by markNeededSlots.
     */
    
   private static int[] neededSlots;
    /**
     * Sound request flags for 0x2b sounds: bits 1 or 4 ask for a load and bits 2 or 8 for an
     * unload.
     */
    
   private static byte[] soundRequests;
   private static int[] topMenuItems;
   private static int[] mainMenuItems;
   private static int[] levelMenuItems;
   private static int[] pauseMenuItems;
   private static int[] onOffItems;
   private static int[] difficultyMenuItems;
   private static int[] settingsMenuItems;
   private static int[] menuItems;
   private static int[] optionsMenuItems;
   private static int[] stateValues;
    /**
     * Slot 0 keeps the cursor of the main and level menus and slot 3 keeps the item menu cursor.
     * Each is written when its screen handles state 3.
     */
    
   private static int[] cursorMemory;
   private static int[] queueSource;
    /**
     * Menu entries keep an item id in the low 28 bits, which is why every comparison masks with
     * 0xfffffff. Higher bits carry extra data set through replaceInQueue.
     */
    
   private static int[] itemFlags;
    /**
     * Index into itemFlags, or -1 when nothing is selected. An activation with a negative value
     * only clears TouchController.suppressedScreen.
     */
    
   public static int selectedIndex;
  /**
   * First visible list entry; navigation keeps selectedIndex inside [scrollOffset, scrollOffset +
   * visibleCount - 1].
   */
  
   private static int scrollOffset;
   private static int itemCount;
   private static int visibleCount;
    /**
     * How the menu leaves once an item is chosen. Type 2 goes through the delayed confirmation
     * dialog 21; every other type runs a 1000-long transition phase 2 before startAction.
     */
    
   private static int nextState;
   private static int editedSetting;
   public static boolean popupOpen;
    /**
     * Set when a dialog has been answered. The next menu update then reads popupLabel and
     * popupAnswer instead of handling menu keys, and clears the flag.
     */
    
   private static boolean popupAnswered;
   public static int popupType;
    /**
     * Together with popupAnswer, selects the back action: values 61 and 1 reset the title,
     * anything else opens menuReturnSteps.
     */
    
   private static int popupLabel;
   private static String currentTitle;
   public static int popupAnswer;
   private static boolean dirty;
   private static int popupTextHeight;
   private static int yesButtonX;
   private static int yesButtonY;
   private static int noButtonX;
   private static int noButtonY;
   private static int popupCloseDelay;
    /**
     * progress[0] holds the furthest regular stage, capped at 8; progress[1] holds 9 plus the
     * unlocked bonus tier.
     */
    
   public static int[] stageProgress;
    /**
     * Read as two bytes per menu item starting at difficulty; bits 0 to 2 of the first byte switch
     * the three marker sprites of that item on.
     */
    
   public static byte[] medalBits;
    /**
     * Each entry is 1 if the score goal for that stage variant was met on the last result and 0
     * otherwise; timeGoalsMet and bonusGoalsMet follow the same layout.
     */
    
   private static byte[] scoreGoalsMet;
   private static byte[] timeGoalsMet;
   private static byte[] bonusGoalsMet;
    /**
     * 0 reads the timeGoals and scoreGoals records and 1 reads the Hard ones. Any other value
     * shows 0:00 and no score number.
     */
    
   public static int difficulty;
   public static boolean hasSavedLevel;
   public static boolean bonusReady;
   private static int pendingCount;
   private static int mode;
   private static boolean fullscreen;
   public static boolean demoMode;
   private static int startMode;
	/**
	 * Allocated only while still null, so the first parseScript call fixes its length.
	 */
	
   public static byte[] checkpointData;
	/**
	 * Read cursor into checkpointData while restoreCheckpoint restores units; each unit advances it by the
	 * bytes its records use.
	 */
	
   private static int checkpointPos;
   /**
    * The static block sets these map and sprite containers to null explicitly. They stay null
    * until something assigns them, so indexing them before that throws NullPointerException.
    */
   private static short[][][] pageRecords;
   /**
    * Decoded records of each page, indexed by page and then record; copyPage copies from here,
    * so these arrays are left as first read.
    */
   
   private static short[][][] loadedRecords;
   private static Animation[] spriteSheets;
    /**
     * For a plain menu layer, even indices hold built item states and odd indices hold each item's
     * companion array; for a list layer, the row states come first and the row backgrounds after
     * them.
     */
    
   private static short[][] activeItems;
   private static short[][] frameTables;
    /**
     * Indexed by slot; medalMarkers holds three marker Movements per actor, at slot * 3 + k.
     */
    
   private static Movement[] actors;
   private static Movement[] selectSprites;
   private static Movement[] medalMarkers;
    /**
     * Transition phase for the screen handlers: 3 starts the chosen action once the transition
     * finishes, and 2 plays a timed transition first. While it is 0 or 2, the selection screen
     * ignores keys.
     */
    
   static int phase;
    /**
     * Set to 1000 whenever a timed transition starts. While it is zero, the selection screen
     * ignores keys.
     */
    
   private static int transitionTimer;
   private static int animatedItem;
   private static int currentLayer;
   private static int currentTemplate;
   private static int frameLayer;
   private static int colStart;
   private static int frameTableCount;
  /**
   * Set by setupMenu; selects the sprite layouts over the list layout and makes buildItemState
   * copy row columns 13 and 14.
   */
  
   private static boolean spriteLayout;
  /**
   * Chooses one actor per item (true) over actor pairs at index 2j (false).
   */
  
   private static boolean oneActorPerItem;
   public static int pendingSelection;
  /**
   * currentState seen by the previous navigate; while it differs, resetItemSprite recreates actors
   * instead of reusing them.
   */
  
   private static int lastNavigateMode;
   private static boolean fitLabel;
    /**
     * fitLabel and marqueeLabel act for a single call only: drawMenuItem clears both after drawing
     * any non-null string, so the caller must set them again before each label.
     */
    
   private static boolean marqueeLabel;
    /**
     * Horizontal offset of a scrolling label; it loses 2 pixels per draw and wraps back to 0.
     */
    
   private static int labelScroll;
  /**
   * Gates sound channels 1 and 2; musicEnabled gates channel 0.
   */
  
   private static boolean soundEnabled;
   private static boolean musicEnabled;
   private static boolean vibrationEnabled;
   private static boolean backPressed2;
   private static int lastSound;
   private static long lastSoundTime;
  /**
   * queueSound drops a sound whose id equals blockedSound1 or blockedSound2, unless the field is -1.
   */
  
   private static int blockedSound1;
   private static int blockedSound2;
   static int countdownMs;
   public static boolean countdownHidden;
    /**
     * Y position passed to drawNumber for the countdown seconds.
     */
    
   private static int countdownY;
   private static int warningAlpha;
   private static int warningAlphaStep;
    /**
     * Set to 0 in state 3 and to 10 in states 4 and 5 of updateDialog.
     */
    
   private static int textOffsetX2;
    /**
     * Cleared on entering the dialog and set once a confirm press is accepted in the input state.
     */
    
   private static boolean pausedInDialog;
   private static int dialogWrapWidth;
    /**
     * This field and the ones below position dialog text, speaker icon and cursor: even dialog
     * types use the left set, odd types the right set, and types of 2 or more use the lower row
     * values.
     */
    
   private static int dialogUpperTextY;
   private static int dialogLeftTextX;
   private static int dialogRightTextX;
   private static int dialogLowerTextY;
   private static int dialogLeftIconX;
   private static int dialogRightIconX;
   private static int dialogUpperIconY;
   private static int dialogLowerIconY;
   private static int dialogLeftCursorX;
   private static int dialogRightCursorX;
   private static int dialogUpperCursorY;
   private static int dialogLowerCursorY;
    /**
     * Dialog types at or above this value wrap at dialogCenteredWrapWidth and draw no speaker icon; a type
     * exactly equal to it is centred and drawn at dialogCenteredTextY.
     */
    
   private static int dialogCenteredType;
    /**
     * Dialog type centred horizontally like dialogCenteredType, but drawn on the lower row at dialogLowerCenteredTextY.
     */
    
   private static int dialogLowerCenteredType;
    /**
     * Cursor x for the centred dialog types.
     */
    
   private static int dialogCenteredCursorX;
   private static int dialogCenteredWrapWidth;
   private static int dialogCenteredTextY;
   private static int dialogLowerCenteredTextY;
   private static String[] dialogTexts;
    /**
     * First digit of each line; 6 centres the text on the full canvas width, and the value also
     * picks the sprites[19] animation used as the speaker icon.
     */
    
   private static int[] dialogSpeakers;
    /**
     * Second digit of each line, the dialog type that chooses wrap width, side, row and whether an
     * icon is drawn.
     */
    
   private static int[] dialogTypes;
   private static int[] dialogPageStarts;
    /**
     * Only entry 0 of these two arrays is used for paging; loadDialogLines resets both entries.
     */
    
   private static int[] dialogRevealedChars;
    /**
     * Index of the line being shown; once it equals dialogCount the dialog is over.
     */
    
   private static int dialogIndex;
   private static int dialogCount;
    /**
     * When true, entering the title skips opening screen 7 and starting the fade timer.
     */
    
   private static boolean gameFinished;
   private static boolean bonusAwarded;
   private static int playerScore;
   private static String timeText;
    /**
     * Play time of the finished stage, shown as mm:ss and compared in whole seconds against the
     * time limit.
     */
    
   public static int elapsedMs;
   public static int elapsedFrames;
   private static int starCount;
   private static boolean scoreGoalMet;
   private static boolean timeGoalMet;
   public static boolean bonusGoalMet;
    /**
     * -1 means no fade. A fade-out counts down from transitionDelay by transitionStep to 0 and then
     * opens pendingDialog. A value between 1 and transitionDelay counts back up, and returns to -1 once
     * it reaches transitionDelay.
     */
    
   public static int fadeTimer;
   private static int transitionDelay;
   /**
    * Blank final: it has no initializer here and is assigned exactly once in the static block,
    * from GameConfig. Its value is therefore fixed at class initialization and cannot change
    * afterwards. The same holds for healthStep, angleSteps, scaleFactor, enabledC and the other
    * static finals below.
    */
   public static final int transitionStep;
    /**
     * Set to the screen centre on entering the title; the results draw their spotlight around it
     * (phase 0 replaces a zero value with the screen centre).
     */
    
   public static int cameraX;
   public static int cameraY;
   public static boolean menuReset;
   private static Movement bonusGoalIcon;
   private static Movement timeGoalIcon;
   private static Movement scoreGoalIcon;
   private static Movement focusSprite;
   private static Movement sparkleSprite;
    /**
     * Reveal position 0 to 6: steps 0 to 2 are the time, score and bonus goals, steps 3 to 5 are
     * specialMedals bits 0 to 2, and 6 means the reveal is done.
     */
   private static int objectiveIndex;
    /**
     * Starts at 300 for each step and falls toward 100; a negative value is a pause that counts up
     * to 0 before the next step.
     */
   private static int objectiveTimer;
   private static int bonusIconX;
   private static int bonusIconY;
   private static int timeIconX;
   private static int timeIconY;
   private static int scoreIconX;
   private static int scoreIconY;
   private static int rowStartX;
    /**
     * Horizontal distance between the three special medal icons.
     */
    
   private static int rowSpacing;
   private static int rowY;
   private static String currentName;
   private static boolean showLevelMessage;
   private static int pendingAction2;
   private static int levelIndexOffset;
   private static int counter;
   public static int offsetX;
   private static int screenTitleY;
   private static int pageIndex;
   private static int textBottom;
   private static int[] achievementFlags;
    /**
     * When present and item 5 is enabled, the dialog cursor uses animation 4 instead of 3.
     */
    
   static TouchController touchController;
   static Animation[] uiSheets;
    /**
     * Side results of measureWidth and measureHeight: the offset from a frame's origin to the
     * centre of its bounds box. Callers read them straight after the measure call.
     */
    
   private static int boundsCentreX;
   private static int boundsCentreY;
   public static int column;
   static int hoverState;
   private static int hintIconFrame;
   private static int actionIconFrame;
   private static int cursorFrame;
   static boolean pressPending;
    /**
     * Key code for the press animation in drawActionIcon. It is reset to -1 after every call, so it
     * must be set again each frame for the animation to go on.
     */
    
   static int holdKey;
    /**
     * Frames since the press animation started. Frames 1 to 3 show the pressed icon and 4 to 6 the
     * released one, then the count wraps.
     */
    
   private static int holdFrames;
   private static int holdIcon;
   static boolean flagM;
   static int dialogTick;
   private static int repeatCount;
   private static int repeatFrame;
   static boolean flagN;
   static boolean blockedA;
   static boolean altActionIcon;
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
    /**
     * The key passed to keyReleased once when a dialog starts to block input.
     */
    
   static int lastKeyCode;
   static long lastTime;
   private static boolean showDigits;
    /**
     * The gameplay pad is drawn only while 48 + promptDigit lies outside 49 to 57, that is while
     * promptDigit is not 1 to 9. It is reset to -1 each frame that input is not blocked.
     */
    
   static int promptDigit;
    /**
     * A value of 19 greys out some pad directions and changes which padState lights the action
     * button for kind 18. A value of -1 also draws the pad overlay.
     */
    
   static int vehicleKind;
   private static int savedClipX;
   private static int savedClipY;
   private static int savedClipWidth;
   private static int savedClipHeight;
   private static int savedAlpha;
    /**
     * Seven animation slots, indexed 0 to 6, used by initAnimation and updateAnimation.
     */
    
   private static Movement[] buttonSprites;
    /**
     * Counts frames while the pointer hovers over the selected entry. It rests at -1, so five
     * hovering frames reach the limit of 4 in updateTimer.
     */
    
   private static int blinkCounter;
   private static int[] armCode;
   private static int[] unlockCode;
    /**
     * Key sequences matched one key press at a time during gameplay, each with its own position
     * field below. They are checked only when cheatArmed is set.
     */
    
   private static int[] debugCode;
   private static int[] invincibleCode;
   private static int[] spawnCode;
   private static int[] bonusCode;
   private static int[] stopTimerCode;
   private static boolean cheatArmed;
   private static int armCodePos;
   private static int unlockCodePos;
   private static int codeProgressC;
   private static int codeProgressD;
   private static int codeProgressE;
   private static int codeProgressF;
   private static int codeProgressG;
   public static boolean cheatSequenceA;
   public static boolean cheatSequenceB;
   private static String headerText;
   private static String footerText;
   private static int goalIconX;
   private static int bonusGoalIconY;
   private static int timeGoalIconY;
   private static int scoreGoalIconY;
   private static int textX;
   private static int textY;
   private static int goalLineSpacing;
   private static int blinkY;
   private static int hintY;
   private static int scrollStep;
   private static boolean finishing;
   private static int[] easyPool;
   private static int[] specialPool;
   private static int[] hardPool;
   private static int[] generalPool;
   private static int[] bonusPool;
   private static int extraLoadSteps;
   private static int hintCount;
   private static boolean ending;
   private static int countdown;
   private static boolean firstRun;
   private static boolean bonusUnlocked;
   private static boolean warningAccepted;
   private static boolean transitioning;
   private static int labelPosX;
   private static int labelPosY;
   public static int frameCounter;
   public static boolean frameReady;
   public static int targetScene;
   private static int focusX;
   private static int focusY;
    /**
     * Holds the total computed in state 0 of the main and level menus. It is drawn next to the
     * focus sprite as "n/42".
     */
    
   private static int medalCount;
    /**
     * Number of valid entries in drawList; drawFrame sorts them, handles them, then empties the
     * array and sets this to zero.
     */
    
   private static int actorCount;
    /**
     * Filled by registerLayer in call order, and actorCount is the next free slot.
     */
    
   private static Geometry[] drawList;
    /**
     * A positive value enables movement.update and the sprites[80] number readout; it is also
     * passed to drawNumber and copied to movement.count.
     */
    
   private static int statusIconY;
    /**
     * While positive, the three icons are drawn each frame.
     */
    
   public static int medalFlashTime;
    /**
     * Bits 0 to 2 pick palette 0 for the matching icon; a clear bit gives palette 1.
     */
    
   public static int flashMask;
   private static int medalIconX;
   private static int medalIconStep;
   private static int medalIconY;
    /**
     * Receives Geometry.statusIconX and statusIconY at the start of every drawn frame.
     */
    
   private static Movement overlaySprite;
   private static int scoreX;
   private static int playerIconX;
   private static int playerIconY;
    /**
     * Player kind values compared in drawFrame: playerKindFrame2 selects icon frame 2, playerKindFrame14 or kind 0
     * selects frame 14.
     */
    
   private static int playerKindFrame2;
   private static int playerKindFrame14;
    /**
     * Horizontal pitch between heart sprites, counted from GameConfig.healthX.
     */
    
   public static final int healthStep;
   public static boolean skipFrame;
    /**
     * When true, the next drawn frame skips movement.update; the flag is cleared on every drawn
     * frame.
     */
    
   public static boolean recordSaved;
    /**
     * Milliseconds left for the banner, lowered by frameDelta on each frame it is drawn.
     */
    
   public static int bannerTimer;
    /**
     * Counts ticks after a confirm on the splash and loading screens. It delays the screen change
     * so the confirm sound can start.
     */
    
   private static int messageIndex;
   private static String errorText;
   private static boolean dialogOpen2;
  /**
   * Indexed by sound id; a new sound replaces a playing one only if its value is strictly lower.
   */
  
   private static byte[] soundPriorities;
   private static boolean[] flagArray;
   private static int languageId;
   private static boolean interrupted;
   private static Image[] images;
    /**
     * Index 19 draws HUD icons and speaker icons, 51 the dialog panel and cursor, 79 the dialog
     * text, and 80 numbers and the banner.
     */
    
   public static Animation[] sprites;
   private static String title;
    /**
     * Reset to 1, with animStep reset to 0, whenever the title ends or back is handled.
     */
    
   static int panelDirection;
   private static int animStep;
   private static short[] wrappedLines;
    /**
     * The title draw state repaints after the fade only while this or forceRedraw is set.
     */
    
   public static boolean needsRedraw;
   private static boolean bonusAward;
   private static String supportUrl;
   private static int frameTick;
   private static long lastCallTimeMs;
    /**
     * Raised by 10 per frame toward player.counters[7] while the player has state bit 134217728,
     * and capped at 255.
     */
    
   static int fadeLevel;
   /**
    * Pixel buffer of GameConfig.ellipseMaxRows × ellipseMaxCols that holds the last rasterized
    * ellipse.
    */
   
   private static int[] bufferPixels;
   /**
    * These three fields hold the width, height and mode of the ellipse now in bufferPixels, not a
    * center or radius.
    */
   
   private static int cachedEllipseWidth;
   private static int cachedEllipseHeight;
   private static int cachedEllipseMode;
   public static int cachedIndex;
   public static int cachedIndex2;
   /**
    * All three Graphics handles start null, and calling a drawing method through any of them
    * before one is assigned throws NullPointerException.
    */
   public static Graphics screenGraphics = null;
   private static Graphics mainGraphics = null;
   private static Graphics paintGraphics = null;
   /**
    * While true, run only sleeps and paint does no frame work.
    */
   
   static boolean hidden;
   /**
    * True while showNotify resumes the game: the host is already making the canvas current then.
    */
   private static boolean showing;
   /**
    * A negative value means the loop is stopped. startLoop sets it to 0, and any exception sets it
    * back to -1.
    */
   
   static int exitFlag;
    /**
     * With nextVibrateTime this limits vibration: a vibrate happens only while nextVibrateTime is below
     * this value, and nextVibrateTime is then pushed 200 past it.
     */
    
   private static long frameTimeMs;
   private static long lastPaintMs;
   private static boolean forceRedraw;
    /**
     * Logical screen size used for full-screen fills, half-width centering and text wrap widths.
     * It is separate from the ScreenSize constants used for clips.
     */
    
   static int logicalWidth = ScreenSize.screenWidth;
   static int logicalHeight = ScreenSize.screenHeight;
   private static Display display;
   /**
    * Re-entry guard, so resumeGame does not request a repaint from inside paint.
    */
   
   private static boolean inPaint;
   private static MIDlet midlet;
   /**
    * Target milliseconds per frame, used only while frameSleepMs is negative.
    */
   
   private static int frameDelayMs = ScreenSize.frameDelay;
   /**
    * The only instance field: each DrawUtil object keeps its own lastTickMs, while every other
    * field is shared by all instances.
    */
   private long lastTickMs;
   /**
    * 0 makes run yield between frames, a positive value is a fixed sleep, and a negative value
    * paces to frameDelayMs.
    */
   
   private static int frameSleepMs = -1;
   private static Image backImage = null;
   private static Graphics bufferGraphics = null;
   private static boolean enabledA = true;
    /**
     * Time step for the current update. It is added to playTime and powerUpTime and passed to
     * animation updates.
     */
    
   static int frameDelta;
   private static long lastFrameMs;
   private static int totalTimeMs;
   private static int frameTotal;
   /**
    * Static reference to a DrawUtil, null until assigned, through which static code can reach a
    * canvas object.
    */
   static DrawUtil instance;
   private static byte[] frameKeyState;
   /**
    * Live key counters written by the key events. A positive value is the frames held (capped at
    * 126), a negative value marks a release, and 0 means idle.
    */
   
   private static byte[] liveKeyState;
   private static int sentinelA = -9999;
   /**
    * While positive, key input is wiped every frame. Integer.MAX_VALUE is never counted down.
    */
   
   private static int timerMs;
   /**
    * java.util.Hashtable is synchronized and throws NullPointerException for a null key or value.
    * Neither table is created in the static block, so both are null until assigned.
    */
   private static Hashtable keySlotMap;
	/**
	 * Maps the negative key codes -1 to -5 to actions 1 to 5.
	 */
	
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
   /**
    * Written only when segmentIntersect returns 1.
    */
   
   static int hitX;
   static int hitY;
   private static int[] cosineTable;
   private static int[] sqrtTable;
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
	/**
	 * Selects how openStream opens data: 1 means a class resource and 3 means a stream over
	 * archiveBytes from archiveOffset; any other value yields null.
	 */
	
   private static int sourceType;
   private static byte[] archiveBytes;
   private static int archiveOffset;
	/**
	 * Bytes consumed from dataStream since it was opened. closeStream resets it to zero, and
	 * seekTo compares it with the target offset to choose between skipping forward and reopening.
	 */
	
   private static int streamPos;
   /**
    * entryCount, numBlocks and blockStarts are shorts, so the values they store are limited to
    * -32768..32767. A larger count or offset would wrap when cast into them.
    */
   private static short entryCount;
	/**
	 * Offsets of the current part's entries, counted from that part's first byte, with one extra
	 * trailing value so that entry k spans offsets k to k + 1.
	 */
	
   private static int[] blockOffsets;
   private static short numBlocks;
	/**
	 * First entry index held by each part, in ascending order. Part 0 is the named resource, and
	 * part n is the resource name followed by a dot and n.
	 */
	
   private static short[] blockStarts;
   private static int currentBlock;
	/**
	 * Flag byte of the last entry located by seekTo, reduced by 127 when that byte marked the
	 * entry as compressed.
	 */
	
   static int lastByte;
   private static boolean compressed;
   private static byte[] skipBuffer;
	/**
	 * String table loaded once by loadStrings, holding one raw UTF-8 byte array per index.
	 */
	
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
	/**
	 * Adaptive bit probabilities on an 11-bit scale where 2048 means certainty; they are allocated
	 * for each compressed block and released after it.
	 */
	
   private static short[] probs;
   private static long nextVibrateTime;
	/**
	 * Reset by readObject before readValue runs on the raw stream, then added to streamPos so the
	 * position stays in step.
	 */
	
   private static int bytesRead;
   private static String charsetName;
   /**
    * None of the bank fields is set in the static block, so all five are null until loaded.
    * bankData and bankOffsets are arrays of arrays whose rows may differ in length.
    */
   private static int[] bankIndex;
   private static byte[][] bankData;
   private static int[] bankCounts;
    /**
     * Each bank has count+1 offsets, and entry i spans offsets[i] up to offsets[i+1]; offsets[0]
     * keeps its default of 0.
     */
    
   private static int[][] bankOffsets;
   private static String[][] bankStrings;
   /**
    * MIDP RecordStore handle, null until a store is opened. A store stays open until
    * closeRecordStore has been called once for each openRecordStore call.
    */
   private static RecordStore recordStore;
   private static int fillValue;
    /**
     * Holds 256 ints, which is one 16x16 tile, all set to fillValue.
     */
    
   private static int[] fillBuffer;
   private static boolean initFlag;
   /**
    * Blank static final, assigned true in the static block; nothing can change it afterwards.
    */
   static final boolean enabledC;
    /**
     * Makes step 56 run only once, because nothing shown here clears it.
     */
    
   private static boolean initialized;
    /**
     * Bit set read by transformPixels: bits in 0x5600 request a transform first, 0x2000 selects
     * the percentage-scaled path, and 0x1000 without 0x10000 selects the applyAlpha path.
     */
    
   static int flags;
    /**
     * transformPixels reads rows 12 and 13: column 0 of each chooses alpha handling (1 forces off,
     * 2 forces on, anything else uses the caller's flag), config[12][1] goes to applyAlpha and
     * config[13][2] is the alpha value, where a negative value selects a plain copy.
     */
    
   static int[][] config;
    /**
     * Set to the processAlpha argument on every transformPixels call, including calls that return
     * early.
     */
    
   static boolean alphaApplied;
    /**
     * srcWidth and srcHeight hold the size after any width/height swap, and dstWidth and dstHeight
     * hold the scaled size before clipping, or the input size when no scaling happens.
     */
    
   static int srcWidth;
   static int srcHeight;
   static int dstWidth;
   static int dstHeight;
   private static Image cacheImage;
   private static Graphics tempGraphics;
   static Image logoImage;
    /**
     * Mirrors bits 0 to 4 of flags whenever they are changed through setFlag or clearFlag.
     */
    
   static int lowFlagBits;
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
      lowFlagBits = 0;
      clipStateA = 0;
      // leftSoftKey and rightSoftKey start at -1 rather than Java's default 0. Many index fields below
      // get the same explicit -1 start, including autoPlayIndex, animatedItem, currentLayer, lastNavigateMode,
      // blockedSound1, blockedSound2, holdKey and dialogTick.
      leftSoftKey = -1;
      rightSoftKey = -1;
      lastFlag = false;
      rightSoftKeyDown = false;
      bufferInts = null;
      // Fixed id tables. bootSteps, menuReturnSteps and levelLoadSteps end with a 0 entry, and menuLoadSteps,
      // gameLoadSteps and levelLoadSteps also hold 0 entries among their other values, so code walking them
      // meets 0 as an element.
      bootSteps = new int[]{30, 1, 31, 32, 0};
      menuLoadSteps = new int[]{35, 38, 37, 36, 40, 7, 41, 0, 82, 39, 141, 34};
      gameLoadSteps = new int[]{25, 56, 91, 57, 49, 50, 0, 51, 52, 53, 0, 100, 54, 6, 140, 0, 55, 48, 80, 82};
      levelLoadSteps = new int[]{25, 22, 24, 21, 57, 49, 50, 0, 51, 52, 53, 0, 100, 54, 6, 140, 0, 55, 48, 0};
      menuReturnSteps = new int[]{20, 91, 81, 22, 21, 38, 7, 41, 0};
      // Fourteen strings in order, so levelArchives[i] is "/" followed by the number 10 + i. For example,
      // levelArchives[3] is "/13", and the last index, 13, gives "/23".
      levelArchives = new String[]{"/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22",
            "/23"};
      levelLayerPalettes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0};
      levelLayerSheets = new byte[]{21, 0, 1, 2, 3, 21, 5, 6, -1, 11, 21, 0, 1, 2, 3, 21, 5, 6, -1, 11, 67, 7, 8, 10, 9, 67, 7, 8,
            10, 9, 21, 5, 6, -1, 3, 77, 16, 17, -1, 18, 77, 19, 20, -1, 18, 76, 12, 13, 14, 15, 21, 0, 1, 2, 3, 21,
            7, 8, 10, 9, 77, 16, 17, -1, 18, 76, 12, 13, 14, 15};
      autoPlayIndex = -1;
      stepHeld = false;
      // Zero-filled array of 78 ints; valid indexes run from 0 to 77.
      neededSlots = new int[78];
      topMenuItems = new int[]{31, 23, 28, 24, 203};
      mainMenuItems = new int[]{129, 130, 131, 132, 133, 134, 135, 136, 137, 27};
      levelMenuItems = new int[]{138, 139, 140, 141, 142, 26};
      pauseMenuItems = new int[]{65, 58, 59, 66, 28, 63, 30};
      onOffItems = new int[]{16, 17};
      difficultyMenuItems = new int[]{35, 36};
      settingsMenuItems = new int[]{11, 14, 29, 37};
      menuItems = new int[]{179, 180, 181, 182};
      optionsMenuItems = new int[]{32, 29, 33};
      stateValues = new int[]{10, 0};
      // cursorMemory (13), itemFlags (40) and stageProgress (3) are zero-filled arrays of fixed size.
      // Any index outside those ranges throws ArrayIndexOutOfBoundsException.
      cursorMemory = new int[13];
      itemFlags = new int[40];
      popupCloseDelay = 0;
      stageProgress = new int[3];
      // Four zero-filled byte arrays of the same length, 28, so an index valid in one is valid in
      // all four.
      medalBits = new byte[28];
      scoreGoalsMet = new byte[28];
      timeGoalsMet = new byte[28];
      bonusGoalsMet = new byte[28];
      difficulty = 0;
      hasSavedLevel = false;
      bonusReady = false;
      pendingCount = 0;
      mode = 0;
      demoMode = false;
      startMode = 0;
      checkpointPos = 15;
      pageRecords = null;
      loadedRecords = null;
      spriteSheets = null;
      activeItems = null;
      frameTables = null;
      actors = null;
      selectSprites = null;
      medalMarkers = null;
      animatedItem = -1;
      currentLayer = -1;
      currentTemplate = -1;
      frameLayer = -1;
      colStart = -1;
      frameTableCount = -1;
      spriteLayout = false;
      pendingSelection = 0;
      lastNavigateMode = -1;
      fitLabel = false;
      marqueeLabel = false;
      backPressed2 = false;
      lastSound = -1;
      lastSoundTime = 0L;
      blockedSound1 = -1;
      blockedSound2 = -1;
      countdownMs = -1;
      countdownHidden = false;
      countdownY = GameConfig.countdownY;
      warningAlpha = 255;
      warningAlphaStep = 17;
      textOffsetX2 = 0;
      pausedInDialog = false;
      // From here down, layout values follow one of two patterns: a base number plus a
      // GameConfig adjustment, or a GameConfig value taken whole. For example, if
      // dialogWrapWidthAdjust were -20, dialogWrapWidth would be 180 - 20 = 160. Reading GameConfig
      // here triggers its class initialization first, unless these are compile-time constants.
      dialogWrapWidth = 180 + GameConfig.dialogWrapWidthAdjust;
      dialogUpperTextY = 5 + GameConfig.dialogUpperTextYAdjust;
      dialogLeftTextX = 55 + GameConfig.dialogLeftTextXAdjust;
      dialogRightTextX = 10 + GameConfig.dialogRightTextXAdjust;
      dialogLowerTextY = 55;
      dialogLeftIconX = 25 + GameConfig.dialogLeftIconXAdjust;
      dialogRightIconX = 210 + GameConfig.dialogRightIconXAdjust;
      dialogUpperIconY = 50 + GameConfig.dialogUpperIconYAdjust;
      dialogLowerIconY = 90;
      dialogLeftCursorX = 220 + GameConfig.dialogLeftCursorXAdjust;
      dialogRightCursorX = 20 + GameConfig.dialogRightCursorXAdjust;
      dialogUpperCursorY = 75 + GameConfig.dialogUpperCursorYAdjust;
      dialogLowerCursorY = 100;
      dialogCenteredType = 4;
      dialogLowerCenteredType = 5;
      dialogCenteredCursorX = 200;
      dialogCenteredWrapWidth = 220 + GameConfig.dialogCenteredWrapWidthAdjust;
      dialogCenteredTextY = 55;
      dialogLowerCenteredTextY = 55;
      // dialogTexts, dialogSpeakers and dialogTypes are parallel arrays of 15 entries, so one index
      // addresses a text and its two offsets together. dialogPageStarts and dialogRevealedChars hold only 2 entries
      // each.
      dialogTexts = new String[15];
      dialogSpeakers = new int[15];
      dialogTypes = new int[15];
      dialogPageStarts = new int[2];
      dialogRevealedChars = new int[2];
      gameFinished = false;
      bonusAwarded = false;
      playerScore = 0;
      timeText = "";
      elapsedMs = 0;
      elapsedFrames = 0;
      starCount = 0;
      scoreGoalMet = false;
      timeGoalMet = false;
      bonusGoalMet = false;
      fadeTimer = -1;
      // Both values are a base plus an adjustment; with zero adjustments the delay is 1000 and the
      // step is 50. transitionStep is final, so its value is fixed once set here.
      transitionDelay = 1000 + GameConfig.transitionDelayAdjust;
      transitionStep = 50 + GameConfig.transitionStepAdjust;
      cameraX = 0;
      cameraY = 0;
      menuReset = false;
      objectiveIndex = 0;
      objectiveTimer = 0;
      bonusIconX = GameConfig.bonusIconX;
      bonusIconY = GameConfig.bonusIconY;
      timeIconX = GameConfig.timeIconX;
      timeIconY = GameConfig.timeIconY;
      scoreIconX = GameConfig.scoreIconX;
      scoreIconY = GameConfig.scoreIconY;
      rowStartX = GameConfig.rowStartX;
      rowSpacing = GameConfig.rowSpacing;
      rowY = GameConfig.rowY;
      currentName = "";
      showLevelMessage = false;
      counter = 3;
      offsetX = 3;
      screenTitleY = 30;
      textBottom = 160 + GameConfig.textBottomAdjust;
      // Twenty-five ascending ids with gaps (74 and 83, for example, are absent), so an id's
      // position is not the id minus 72. The entry 75 sits at index 2, not 3.
      achievementFlags = new int[]{72, 73, 75, 76, 77, 78, 79, 80, 81, 82, 84, 85, 86, 87, 88, 89, 90, 91, 92, 94, 99, 100, 102, 103,
            104};
      uiSheets = null;
      boundsCentreX = 0;
      boundsCentreY = 0;
      column = 0;
      hoverState = -1;
      hintIconFrame = 9;
      actionIconFrame = -1;
      cursorFrame = -1;
      pressPending = false;
      holdKey = -1;
      holdFrames = 0;
      holdIcon = -1;
      flagM = false;
      dialogTick = -1;
      repeatCount = 0;
      repeatFrame = -1;
      flagN = false;
      blockedA = false;
      altActionIcon = false;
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
      showDigits = false;
      promptDigit = -1;
      vehicleKind = -1;
      // Seven Movement slots. The array exists after this line, but every element is null until
      // filled.
      buttonSprites = new Movement[7];
      blinkCounter = -1;
      // Seven sequences of lengths 6, 4, 4, 4, 5, 4 and 5. Each is paired by letter with a
      // codeProgress counter that starts at Java's default 0, and cheatArmed starts false.
      armCode = new int[]{7, 15, 13, 15, 9, 9};
      unlockCode = new int[]{7, 13, 15, 9};
      debugCode = new int[]{8, 10, 12, 14};
      invincibleCode = new int[]{7, 9, 13, 15};
      spawnCode = new int[]{8, 12, 12, 14, 13};
      bonusCode = new int[]{9, 12, 15, 12};
      stopTimerCode = new int[]{7, 7, 15, 15, 9};
      cheatArmed = false;
      headerText = "";
      footerText = "";
      goalIconX = GameConfig.goalIconX;
      bonusGoalIconY = GameConfig.bonusGoalIconY;
      timeGoalIconY = GameConfig.timeGoalIconY;
      scoreGoalIconY = GameConfig.scoreGoalIconY;
      textX = GameConfig.textX;
      textY = GameConfig.textY;
      goalLineSpacing = GameConfig.goalLineSpacing;
      blinkY = GameConfig.blinkY;
      hintY = 295 + GameConfig.hintYAdjust;
      scrollStep = 0;
      // Id pools of 8, 3, 3, 3 and 2 entries. easyPool holds the consecutive ids 108 to 115.
      easyPool = new int[]{108, 109, 110, 111, 112, 113, 114, 115};
      specialPool = new int[]{116, 117, 118};
      hardPool = new int[]{120, 121, 122};
      generalPool = new int[]{123, 125, 126};
      bonusPool = new int[]{127, 128};
      ending = false;
      countdown = 0;
      transitioning = false;
      labelPosX = 120 + GameConfig.labelPosXAdjust;
      labelPosY = 20;
      frameReady = false;
      targetScene = -1;
      focusX = 20 + GameConfig.focusXAdjust;
      focusY = 20 + GameConfig.focusYAdjust;
      medalCount = 0;
      actorCount = 0;
      drawList = null;
      statusIconY = 30 + GameConfig.statusIconYAdjust;
      medalFlashTime = 0;
      flashMask = 0;
      medalIconX = 161 + GameConfig.medalIconXAdjust;
      medalIconStep = 30 + GameConfig.medalIconStepAdjust;
      medalIconY = 50 + GameConfig.medalIconYAdjust;
      scoreX = 186 + GameConfig.scoreXAdjust;
      playerIconX = 26 + GameConfig.playerIconXAdjust;
      playerIconY = 49 + GameConfig.playerIconYAdjust;
      playerKindFrame2 = 18;
      playerKindFrame14 = 4;
      // Blank final taken whole from GameConfig and fixed from here on.
      healthStep = GameConfig.healthStep;
      skipFrame = false;
      recordSaved = false;
      bannerTimer = 0;
      errorText = null;
      dialogOpen2 = false;
      // soundPriorities has 43 entries: the first 8 are 0 and the other 35 are 1. flagArray has the same
      // length, 43, and starts all false, exactly as new boolean[43] would.
      soundPriorities = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
      flagArray = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
      frameTick = 0;
      lastCallTimeMs = 0L;
      fadeLevel = 0;
      // Allocated at class initialization with one int per pixel of a GameConfig-sized buffer,
      // so the memory is taken up front. A 240 by 320 buffer, for example, would be 76800 ints,
      // about 300 KB.
      bufferPixels = new int[GameConfig.ellipseMaxCols * GameConfig.ellipseMaxRows];
      cachedEllipseWidth = 0;
      cachedEllipseHeight = 0;
      cachedEllipseMode = 0;
      cachedIndex = -1;
      cachedIndex2 = -1;
   }

   /**
    * Overwrites queuedState with the given value without checking it, and sets stateChangeQueued to true. A
    * second call before anything reads queuedState replaces the first value. queuedState is private,
    * so only code in this class can read what was stored, while stateChangeQueued is public and can be
    * cleared from anywhere.
    */
   public static void queueState(int scene) {
      queuedState = scene;
      stateChangeQueued = true;
   }

/*
 * A full-screen MIDP game canvas whose static fields hold the game, menu and key state shared by
 * every screen and by the shown helpers. Screen handlers take a phase number: 0 sets the screen
 * up, 1 reads input, 2 paints, 4 resumes and 5 pauses, and showNotify and hideNotify send phases 4
 * and 5 through dispatchState. A level starts either from saved unit records through restoreCheckpoint or,
 * when no unit was saved, from a fresh setup in initGame. The rest draws a two-coloured disc split
 * along a radius, built from quarter-circle row points and a Bresenham line.
 */


/**
 * The constructor stores the newest instance in the static field instance, so the static methods
 * reach one canvas at a time.
 */

	private static boolean loaded;
	public static int[] layerIds;
	private static Geometry[] unitSlots;
	public static int tickCount;
	private static boolean gameReady;
	private static String messageText;
	private static boolean restoreMenu;
	private static boolean firstFrame;

	/**
	 * The phases are tested with separate ifs, but each call passes one phase, so only one block
	 * runs.
	 */
	private static void updateMenuScreen(int phase) {
		if (phase == 0) {
			setPending(-1, -1, false);
			clearKeyStates();
			// Phase 0 either resumes the menu left open earlier or opens a fresh one titled with
			// text 18; restoreMenu is cleared so the resume happens once.
			if (restoreMenu) {
				restoreMenu = false;
				MenuScreen.resume();
			} else {
				MenuScreen.open(getLabel(18), 0);
			}
		}
		if (phase == 1) {
			int item = findReleasedKey();
			// Several items share one target, so item 2 or 14 both lead to 32; any unlisted item
			// leaves target at 0.
			int target = 0;
			switch (item) {
				case 1:
				case 8:
					target = 21;
					break;
				case 2:
				case 14:
					target = 32;
					break;
				case 3:
				case 10:
					target = 23;
					break;
				case 4:
				case 12:
					target = 24;
					break;
				case 5:
				case 11:
				case 18:
					target = 25;
					break;
				case 19:
					target = 26;
					break;
				default:
					break;
			}
			// Only a select call that returns true queues pending key 6.
			if (MenuScreen.select(target)) {
				queueState(6);
			}
		}
		if (phase == 2) {
			MenuScreen.paint(screenGraphics);
		}
		if (phase == 4) {
			MenuScreen.setPaused(false);
		}
		if (phase == 5) {
			MenuScreen.setPaused(true);
		}
	}

	private void updateMessageScreen(int phase) {
		if (phase == 0) {
			setPending(-1, 1, false);
			// Text 206 is wrapped once here with the font in sprites[80]; phase 2 then reuses
			// wrappedLines rather than wrapping on every paint.
			messageText = getLabel(206);
			wrappedLines = sprites[80].wrapText(messageText, logicalWidth - 20, false);
			needsRedraw = true;
		}
		// Action 18 is the one the constructor maps to key code -6; it queues key 30 and moves to
		// state 30 and plays sound 28.
		if (phase == 1 && findReleasedKey() == 18) {
			queueState(30);
			queueSound(28);
		}
		// Painting runs only after phase 0 has set needsRedraw or when a full repaint is asked
		// for, which also sets needsRedraw for later frames.
		if (phase == 2 && (needsRedraw || forceRedraw)) {
			if (forceRedraw) {
				needsRedraw = true;
			}
			// Fills the whole screen in black, then draws the wrapped text centred on the screen.
			screenGraphics.setColor(0);
			fillRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
			sprites[80].setPalette(0);
			sprites[80].drawWrappedText(screenGraphics, messageText, wrappedLines, ScreenSize.halfScreenWidth, ScreenSize.halfScreenHeight,
					0, -1, 3, -1, false);
			drawBlinking();
		}
	}

	DrawUtil(Object midlet, Object display) {
		instance = this;
		queuedState = -1;

		firstFrame = true;

		// The casts throw ClassCastException unless a MIDlet and a Display are passed in.
		this.midlet = (MIDlet) midlet;
		this.display = (Display) display;

		enterFullScreen();

		keyDefaults = new Hashtable();
		// key code -> game action
		keySlotMap = new Hashtable();
		keySlotMap.put(new Integer('0'), new Integer(6));
		keySlotMap.put(new Integer('1'), new Integer(7));
		keySlotMap.put(new Integer('2'), new Integer(1));
		keySlotMap.put(new Integer('3'), new Integer(9));
		keySlotMap.put(new Integer('4'), new Integer(3));
		keySlotMap.put(new Integer('5'), new Integer(5));
		keySlotMap.put(new Integer('6'), new Integer(4));
		keySlotMap.put(new Integer('7'), new Integer(13));
		keySlotMap.put(new Integer('8'), new Integer(2));
		keySlotMap.put(new Integer('9'), new Integer(15));
		keySlotMap.put(new Integer('#'), new Integer(17));
		keySlotMap.put(new Integer('*'), new Integer(16));

		// The negative codes -6, -7 and -8 map to actions 18, 19 and 24.
		keySlotMap.put(new Integer(-6), new Integer(18));
		keySlotMap.put(new Integer(-7), new Integer(19));
		keySlotMap.put(new Integer(-8), new Integer(24));

		keyDefaults.put(new Integer(-5), new Integer(5));
		keyDefaults.put(new Integer(-1), new Integer(1));
		keyDefaults.put(new Integer(-2), new Integer(2));
		keyDefaults.put(new Integer(-3), new Integer(3));
		keyDefaults.put(new Integer(-4), new Integer(4));

		// Both clocks start at the same moment, so the first time step is measured from
		// construction.
		lastFrameMs = System.currentTimeMillis();
		lastTickMs = lastFrameMs;

		touchController = TouchController.getInstance(this);

		uiSheets = new Animation[2];

		// 50, 52, 54, 56 and 53 are the character codes of '2', '4', '6', '8' and '5', given the
		// override actions 8, 10, 12, 14 and 11.
		putKeyOverride(false, 50, 8);
		putKeyOverride(false, 52, 10);
		putKeyOverride(false, 54, 12);
		putKeyOverride(false, 56, 14);
		putKeyOverride(false, 53, 11);

		// Stage and exitFlag start at -1, which is not a valid index, and animation starts running
		// and unpaused.
		currentState = 1;
		previousState = -1;
		exitFlag = -1;
		stateChangeQueued = false;
		stateEntryPending = true;
		frameCount = 0;
		stateTime = 0;
	}

	public final void hideNotify() {
		hidden = true;

		// Any exception from Movement.stop is dropped so the game is still paused and phase 5
		// still dispatched.
		try {
			Movement.stop();
		} catch (Exception ex) {}

		pauseGame();
		dispatchState(5);
	}

	public final void showNotify() {

		// Mirror of hideNotify: resumes the game and sends phase 4 to the current screen.
		showing = true;
		resumeGame();
		showing = false;
		dispatchState(4);
	}

	private static void initGame() {

		Geometry.resetCamera();
		PathNode.clearPool();
		Script.resetAll();
		Geometry.flushLists();
		initSprites();

		// The scroll offset is set to 192 before parseScript runs, so the script may override it.
		DrawUtil.offsetX = 192;
		parseScript(levelScript);

		// Levels other than 8 reset the menu, except level 0 in demo mode; those two cases start
		// the transition timer instead.
		if (level != 8 && (!demoMode || level != 0)) menuReset = true;
		else
			fadeTimer = transitionStep;

		// Zeroing checkpointData leaves the stored unit id at 0, so a later restoreCheckpoint starts a
		// new game unless the buffer is filled again.
		for (int i = 0; i < DrawUtil.checkpointData.length; ++i) DrawUtil.checkpointData[i] = 0;
		queueState(14);
		Geometry.followPlayer();

		countdownMs = -1;
		// A restart from the pause menu during a script's fade would otherwise keep the world black.
		fadedOut = false;
		byte[] record;
		// The record is used only when it has at least 160 bytes (5 << 5) and its first byte is 1;
		// the level's flag is copied from 128 + level * 2 + difficulty, so level 3 with difficulty
		// 0 copies record[134] into medalBits[6].
		if ((record = readRecord("SampleApp_v003")) != null && record.length >= (5 << 5) && (record[0] == 1)) {
			medalBits[(level << 1) + difficulty] = record[128 + (level << 1) + 0 + (difficulty)];
		} else {
			// With no usable record, defaults are saved and difficulty goes back to 0; with a
			// valid record difficulty keeps its value.
			saveDefaults();
			difficulty = 0;
		}

		gameReady = true;
		tickCount = 0;
		elapsedMs = 0;

	}

	// Restores the saved unit states; starts a new game when nothing was saved.
	private static void restoreCheckpoint() {

		Script.clearSavedState();
		Geometry.resetCamera();
		Script.resetAll();

		elapsedFrames++;
		// checkpointData holds shorts: the unit id at 0, player x at 2, player y at 4, offsetX at
		// 8 and the enabled flag at 10 (1 enables); an id of 0 means nothing was saved.
		short selectedUnitId = readShort(DrawUtil.checkpointData, 0 + 0);
		if (selectedUnitId != 0) {
			Geometry.player.posX = readShort(DrawUtil.checkpointData, 0 + 2);
			Geometry.player.posY = readShort(DrawUtil.checkpointData, 0 + 4);
			DrawUtil.offsetX = readShort(DrawUtil.checkpointData, 0 + 8);

			Geometry unit = Geometry.findSprite(selectedUnitId);
			Geometry.player.setEnabled(readShort(DrawUtil.checkpointData, 0 + 10) == 1);

			Geometry cursor = Geometry.heads[0];
			// per-unit records in checkpointData start at offset 15
			DrawUtil.checkpointPos = 0 + 15;
			// Walks every unit from Geometry.heads[0] through nextUnit; units that take a branch
			// other than the last else read no bytes, so the same units must be skipped when
			// checkpointData is written or every later record shifts.
			while (cursor != null) {
				// With flag 268435456 set, the next unit's target is removed from the lists and
				// that next unit becomes the cursor.
				if (cursor.hasFlag(268435456)) {
					Geometry nextActor = cursor.nextUnit;
					nextActor.target.removeFromLists();
					cursor = nextActor;

				} else if (!cursor.hasFlag(2097152) || (cursor.kind != -2 && cursor.kind != -9)) {
					if (cursor.kind != 3 || cursor.mode != 1) {
						if (cursor.entityId <= 0 && cursor != Geometry.player) {
							cursor = cursor.nextUnit;

						} else if (cursor.hasFlag(2097152) || cursor == Geometry.player || cursor.kind < 0 || cursor.kind == 3) {
							cursor = cursor.nextUnit;

						} else {
							Geometry actor = cursor;
							// saveFlags[kind] is a bit mask of the record blocks stored for this
							// kind: 2 position, 16 facing and frame, 4 motion, 8 counters, 64
							// sequence, 32 patrol, 128 and 256 one byte each. A missing block
							// falls back to the recordValues; with mask 18 a unit reads 12 bytes,
							// so one starting at 15 leaves the next at 27.
							int saveMask = Geometry.saveFlags[actor.kind];

							if ((saveMask & 2) != 0) {
								actor.setPosX(readShort(DrawUtil.checkpointData, DrawUtil.checkpointPos));
								DrawUtil.checkpointPos += 2;
								actor.setPosY(readShort(DrawUtil.checkpointData, DrawUtil.checkpointPos));
								DrawUtil.checkpointPos += 2;
							} else {
								actor.setPosX(actor.recordValues[1]);
								actor.setPosY(actor.recordValues[2]);
							}

							if ((saveMask & 16) != 0) {
								actor.facing = readInt(DrawUtil.checkpointData, DrawUtil.checkpointPos);
								DrawUtil.checkpointPos += 4;
								actor.animFrame = readInt(DrawUtil.checkpointData, DrawUtil.checkpointPos);
								DrawUtil.checkpointPos += 4;
							} else {
								// Bits 0x43030000 already set in facing are kept and ORed onto the
								// recordValues[4] value.
								int facingMask = actor.facing & 0x43030000;
								actor.facing = actor.recordValues[4];
								actor.facing |= facingMask;
								actor.animFrame = actor.recordValues[5];
							}

							if ((saveMask & 4) != 0) {
								// Each short is shifted left 8 bits, and the four are read in the
								// order velocityX, velY, pathX, pathY.
								actor.velocityX = (readShort(DrawUtil.checkpointData, DrawUtil.checkpointPos) << 8);
								DrawUtil.checkpointPos += 2;
								actor.velY = (readShort(DrawUtil.checkpointData, DrawUtil.checkpointPos) << 8);
								DrawUtil.checkpointPos += 2;
								actor.pathX = (readShort(DrawUtil.checkpointData, DrawUtil.checkpointPos) << 8);
								DrawUtil.checkpointPos += 2;
								actor.pathY = (readShort(DrawUtil.checkpointData, DrawUtil.checkpointPos) << 8);
								DrawUtil.checkpointPos += 2;
							} else actor.resetMotion();

							if ((saveMask & 8) != 0 && actor.counters != null)
								for (int counterIdx = 0; counterIdx < actor.counters.length; ++counterIdx) {
									actor.counters[counterIdx] = readInt(DrawUtil.checkpointData, DrawUtil.checkpointPos);
									DrawUtil.checkpointPos += 4;
								}
							if ((saveMask & 64) != 0) {
								short order = readShort(DrawUtil.checkpointData, DrawUtil.checkpointPos);
								DrawUtil.checkpointPos += 2;
								short frame = readShort(DrawUtil.checkpointData, DrawUtil.checkpointPos);
								DrawUtil.checkpointPos += 2;

								int seed = readInt(DrawUtil.checkpointData, DrawUtil.checkpointPos);
								DrawUtil.checkpointPos += 4;

								// The high 16 bits stay in place rather than being shifted down;
								// the low 16 bits are the second sequence argument.
								int seedHigh = seed & -65536;
								int seedLow = seed & 65535;

								// The marker -86065491 picks restartAnimation instead of setSequence and
								// sets flag 536870912; the else below stores the same marker when
								// no sequence block exists.
								if (seed != -86065491) {
									actor.sequenceState = seed;
									actor.removeFlags(536870912);
									actor.setSequence(order, seedHigh, seedLow);
									actor.movement.setValue(frame);
								} else {
									actor.sequenceState = seed;
									actor.addFlags(536870912);
									actor.restartAnimation(order);
									actor.movement.setValue(frame);
								}
							}

							else {
								if (actor.movement != null) actor.restartAnimation(actor.recordValues[3]);
								actor.sequenceState = -86065491;
							}

							// Transient state is cleared and the target set to the restored
							// position whatever blocks were present.
							actor.actionWord = 0;
							actor.mode = 0;

							actor.hurtTimeLeft = 0;
							actor.timer = 0;
							actor.idleTime = 0;
							actor.targetX = actor.posX;
							actor.targetY = actor.posY;

							if ((saveMask & 32) != 0) {
								// x is shifted left 16 bits while y is passed as read; the 12
								// bytes are consumed even when setAction is skipped, keeping later
								// records aligned.
								int patrolPosX = readShort(DrawUtil.checkpointData, DrawUtil.checkpointPos) << 16;
								DrawUtil.checkpointPos += 2;
								short patrolPosY = readShort(DrawUtil.checkpointData, DrawUtil.checkpointPos);
								DrawUtil.checkpointPos += 2;
								int patrolTimer = readInt(DrawUtil.checkpointData, DrawUtil.checkpointPos);
								DrawUtil.checkpointPos += 4;
								int idleTimer = readInt(DrawUtil.checkpointData, DrawUtil.checkpointPos);
								DrawUtil.checkpointPos += 4;

								if (!actor.hasFlag(1048576) && actor.isClean()) {
									actor.setAction(patrolPosX, patrolPosY);
									actor.timer = patrolTimer;
									actor.idleTime = idleTimer;
								}
							}

							// The byte is read whenever bit 128 is set; a nonzero byte sets flag
							// 1048576, which selects applyAction(-3) below instead of -2.
							if ((saveMask & 128) != 0 && checkpointData[DrawUtil.checkpointPos++] != 0) {
								actor.addFlags(1048576);
							}

							if (!actor.hasFlag(1048576)) {
								actor.applyAction(-2, 0, 0);
							} else {
								actor.applyAction(-3, 0, 0);
							}

							// The read runs before the comparison, so the offset advances
							// whenever bit 256 is set; only a zero byte clears the dirty state.
							if ((saveMask & 256) != 0 && checkpointData[DrawUtil.checkpointPos++] == 0) {
								actor.clearDirty();
							}

							cursor = cursor.nextUnit;

						}
					} else {
						cursor.restartAnimation(2);

						cursor = cursor.nextUnit;

					}
				} else {
					cursor.resetStates();

					cursor = cursor.nextUnit;

				}
			}

			if (unit != null && !unit.isExtFlagSet(8)) {
				// The player is placed above the unit by twice tileHeight, so a tileHeight of
				// 16 puts it 32 higher.
				Geometry.player.setTargetPos(unit.posX, unit.posY - (ButtonLayout.tileHeight << 1));
				if (Geometry.player.kind == 0) Geometry.player.stopFalling();
				else
					Geometry.player.snapToFloor();
				Geometry.player.resetMotion();
				Geometry.player.setState(0);
				Geometry.player.setAction(0, 0);
			}
			Geometry.player.applyAction(-2, -1, -1);

			// The placement is repeated after applyAction so the target position and dash or floor
			// state apply after that call.
			if (unit != null && !unit.isExtFlagSet(8)) {
				Geometry.player.setTargetPos(unit.posX, unit.posY - (ButtonLayout.tileHeight << 1));
				if (Geometry.player.kind == 0) Geometry.player.stopFalling();
				else
					Geometry.player.snapToFloor();
			}

			// Same closing steps as the end of initGame.
			fadeTimer = transitionStep;
			queueState(14);
			Geometry.followPlayer();
		}

		else {
			initGame();
		}
	}

	/**
	 * Writes the checkpoint that restoreCheckpoint reads back: header shorts at 0 (the checkpoint's id), 2
	 * and 4 (the player's position), 8 (offsetX) and 10 (1 when the player is enabled), then, from
	 * byte 15, serializeObject for every unit of Geometry.heads[0] that restoreCheckpoint reads. restoreCheckpoint
	 * also skips units with an id of 0 or less, which serializeObject does not test, so they are
	 * skipped here or every later record would shift.
	 */
	static void saveCheckpoint(Geometry unit) {
		clearDrawBuffer();
		writeShort(checkpointData, 0, (short) unit.entityId);
		writeShort(checkpointData, 2, (short) Geometry.player.posX);
		writeShort(checkpointData, 4, (short) Geometry.player.posY);
		writeShort(checkpointData, 8, (short) offsetX);
		writeShort(checkpointData, 10, (short) (Geometry.player.enabled ? 1 : 0));
		for (Geometry cursor = Geometry.heads[0]; cursor != null; cursor = cursor.nextUnit) {
			if (cursor.entityId > 0) {
				serializeObject(cursor);
			}
		}
	}

	public static void drawSplitDisc(int cx, int cy, int r, int color1, int color2, int angle) {

		// Row points for radius r go into the shared array Geometry.circlePointBuffer; vertices[0] is
		// their count.
		int[] vertices = circlePoints(r, r, Geometry.circlePointBuffer);

		// Angles over 360 are reduced modulo 360; 360 itself is kept.
		if (angle <= 360) {
		} else {
			angle %= 360;
		}
		int upper = 0;
		int vnum = vertices[0];

		if (angle <= 180) {
		} else {
			upper = 1;
		}

		// Each point gives one row of span x1 to x2 across the circle; row cy - y - r lies in the
		// upper half and cy + y + r in the lower half. The inequality leaves out the centre row,
		// where both are equal.
		for (int i = 1; i <= vnum; i++) {
			int x = (vertices[i] >> 16);
			int y = -(vertices[i] & 65535);
			int x1 = cx - r + x;
			int x2 = cx + r - x;
			if (angle <= 180) {

				if (cy + y + r != cy - y - r) {
					drawAlphaLine(screenGraphics, x1, cy - y - r, x2, cy - y - r, color2);

				}

			} else {

				if (upper != 0) {

					if (cy + y + r != cy - y - r) {
						drawAlphaLine(screenGraphics, x1, cy + y + r, x2, cy + y + r, color1);

					}

				}
				if (cy + y + r != cy - y - r) {
					if (upper == 0) {
						drawAlphaLine(screenGraphics, x1, cy - y - r, x2, cy - y - r, color1);
					}
				}
			}

		}

		// After this the filled part is mirrored through upper, so only 0 to 180 degrees is
		// traced.
		if (angle > 180) {
			angle -= 180;
		}
		int xx, yy;
		// Degrees become table steps through angleSteps / 360, and quarterSteps minus the step
		// gives the cosine; the shift by 8 takes fixedSin's result as scaled by 256.
		xx = cx + ((r * fixedSin(angle * angleSteps / 360)) >> 8);
		yy = cy + ((r * fixedSin(quarterSteps - angle * angleSteps / 360)) >> 8);
		int[] linePoints = Geometry.linePointBuffer;

		// Bresenham line from the centre to (xx, yy), stored as x << 16 | y; linePoints[0] holds
		// the count
		int fromX = cx;
		int fromY = cy;
		int toX = xx;
		int toY = yy;
		int lineCount = 1;
		boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
		if (steep) {
			int tmp = fromX;
			fromX = fromY;
			fromY = tmp;
			tmp = toX;
			toX = toY;
			toY = tmp;
		}
		if (fromX > toX) {
			int tmp = fromX;
			fromX = toX;
			toX = tmp;
			tmp = fromY;
			fromY = toY;
			toY = tmp;
		}
		int deltaX = toX - fromX;
		int deltaY = Math.abs(toY - fromY);
		// Traced from (0,0) to (4,2): deltaX 4, deltaY 2, error 2; points (0,0), (1,0), (2,1),
		// (3,1), (4,2), with y stepping when error drops below 0, so linePoints[0] ends at 5.
		int error = deltaX >> 1;
		int lineY = fromY;
		int stepY;
		if (fromY < toY) {
			stepY = 1;
		} else {
			stepY = -1;
		}
		for (int lineX = fromX; lineX <= toX; lineX++) {
			if (steep) {
				linePoints[lineCount] = Math.abs(lineY) << 16 | Math.abs(lineX);
			} else {
				linePoints[lineCount] = Math.abs(lineX) << 16 | Math.abs(lineY);
			}
			if ((error -= deltaY) < 0) {
				lineY += stepY;
				error += deltaX;
			}
			lineCount++;
		}
		linePoints[0] = lineCount - 1;

		int circleIndex = vertices[0];

		boolean reversed = false;
		// When the first stored point has the larger y, the walk runs backwards so rows come in
		// rising y order.
		if ((linePoints[0] >= 2) && ((linePoints[1] & 65535) > (linePoints[linePoints[0]] & 65535)))
			reversed = true;
		int lineIndex = reversed ? linePoints[0] : 1;
		final int lineStep = reversed ? -1 : 1;

		if (angle <= 180) {
			// For each row down to the line's end, finds the circle point for that row and the
			// line point on it, then fills between the circle edge and the line in color1 on one
			// side and color2 on the other.
			for (int py = 0; py < yy - cy; ++py) {
				int px;
				while (true) {
					px = vertices[circleIndex] >> 16;
					int py2 = vertices[circleIndex--] & 65535;
					if (r - py2 == py) {
						break;
					}
				}

				int px2;
				while (true) {
					px2 = linePoints[lineIndex] >> 16;
					int py3 = linePoints[lineIndex] & 65535;
					lineIndex += lineStep;
					if (py3 - cy == py) {
						break;
					}
				}

				// When upper is set, x and y are mirrored through the centre, since cx * 2 - (cx +
				// r - px) is cx - r + px and cy * 2 - (cy + py) is cy - py.
				if (upper != 0) {
					drawAlphaLine(screenGraphics, (cx << 1) - (cx + r - px), (cy << 1) - (cy + py), (cx << 1) - px2,
							(cy << 1) - (cy + py), color1);
					drawAlphaLine(screenGraphics, cx + r - px, (cy << 1) - (cy + py), (cx << 1) - px2,
							(cy << 1) - (cy + py), color2);
				} else {
					drawAlphaLine(screenGraphics, cx + r - px, cy + py, px2, cy + py, color1);
					drawAlphaLine(screenGraphics, (cx << 1) - (cx + r - px), cy + py, px2, cy + py, color2);

				}

			}

			// Rows beyond the line's end are filled edge to edge in one colour: color1 past 90
			// degrees, color2 otherwise.
			for (int i = 1; i <= vertices[0]; i++) {
				int x = vertices[i] >> 16;
				int y = vertices[i] & 65535;
				if (r - y >= yy - cy) {
					int y1 = -y;
					int x1 = cx - r + x;
					int x2 = cx + r - x;

					if (upper == 0)
						drawAlphaLine(screenGraphics, x1, cy + y1 + r, x2, cy + y1 + r, angle > 90 ? color1 : color2);

					if (upper != 0 && (cy + y1 + r != cy - y1 - r || upper != 0)) {
						drawAlphaLine(screenGraphics, x1, cy - y1 - r, x2, cy - y1 - r, ((angle > 90) ? color1 : color2));
					}

				}
			}
		}
		// The clip is left covering the whole screen when the method returns.
		setClipRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

	}

	// Walks a quarter ellipse and keeps one point per row as x << 16 | y; points[0] holds the count.
	private static int[] circlePoints(int rx, int ry, int[] points) {
		// Steps from (0, -ry) toward (-rx, 0), choosing down, diagonal or left by the smallest
		// absolute value of ry²x² + rx²y² - rx²ry². Points are shifted by rx and ry and stored
		// only when y changes; for rx = ry = 1 they are (1,0) then (0,1), and points[0] is 2.
		int last = -1;
		int lastx = 0;
		int lasty = -ry;
		int index = 1;
		do {
			int x = lastx + rx;
			int y = lasty + ry;
			if (last != y) {
				points[index++] = (Math.abs(x) << 16) | Math.abs(y);
				last = y;
			}

			int errDown = Math.abs(ry * ry * lastx * lastx + rx * rx * (lasty + 1) * (lasty + 1) - ry * ry * rx * rx);
			int errDiag = Math.abs(ry * ry * (lastx - 1) * (lastx - 1) + rx * rx * (lasty + 1) * (lasty + 1) - ry * ry * rx * rx);
			int errLeft = Math.abs(ry * ry * (lastx - 1) * (lastx - 1) + rx * rx * lasty * lasty - ry * ry * rx * rx);
			if (errDiag <= errDown) {
				if (errDiag > errLeft) {
					lastx -= 1;
					continue;
				}
				lasty += 1;
			} else if (errDown <= errLeft) {
				lasty += 1;
				continue;
			}
			lastx -= 1;
		} while (lastx >= -rx && lasty <= 0);

		points[0] = index - 1;
		return points;
	}

	private static void drawSegment(int x1, int y1, int x2, int y2) {

		drawLine(screenGraphics, x1, y1, x2, y2);
	}

	/**
	 * Writes one horizontal span from cx - x to cx + x on both rows cy + y and cy - y; cx 10 with
	 * x 2 writes pixels 8 to 12, and y 0 writes the same row twice.
	 */
	private static void setHorizontalPixels(int cx, int cy, int x, int y, int color) {
		for (int px = cx - x; px <= cx + x; ++px) {
			DrawUtil.bufferPixels[px + (cy + y) * GameConfig.ellipseMaxCols] = color;

			DrawUtil.bufferPixels[px + (cy - y) * GameConfig.ellipseMaxCols] = color;

		}
	}

/*
 * A full-screen MIDP canvas that runs a game loop and also offers fixed-point math and geometry
 * helpers. A thread started by startLoop repaints at a paced interval. Each paint snapshots and
 * ages the per-key counters, measures the frame time, and runs the numbered dispatchState
 * callbacks. When popupOpen is set, paint also drives and draws a two-button overlay menu.
 * Key events write only to liveKeyState, and paint copies it into frameKeyState, so every query sees
 * one stable snapshot per frame. The loop stops when exitFlag turns negative, and run then
 * releases buffers and destroys the midlet.
 */


   /**
    * The shape is rasterized once into bufferPixels and then blitted with drawRGB. Repeat calls
    * with the same width, height and mode skip the rasterizing, because the cache key ignores left
    * and top.
    */
   public static void drawEllipse(int left, int top, int width, int height, int mode) {
      // Keeps the shape inside the fixed buffer. For example, a width equal to ellipseMaxRows
      // becomes ellipseMaxRows - 1.
      if (width >= GameConfig.ellipseMaxRows || height >= GameConfig.ellipseMaxCols) {
         width = Math.min(width, GameConfig.ellipseMaxRows - 1);
         height = Math.min(height, GameConfig.ellipseMaxCols - 1);
      }

      int drawY = Animation.canvasWidth - top - height;
      int drawX = left;
      if (cachedEllipseWidth == width && cachedEllipseHeight == height && cachedEllipseMode == mode) {
         screenGraphics.drawRGB(bufferPixels, 0, GameConfig.ellipseMaxCols, drawY, drawX, height, width, true);
      } else {
         cachedEllipseWidth = width;
         cachedEllipseHeight = height;
         cachedEllipseMode = mode;
         // Clears the buffer in 256-pixel chunks and then copies the remainder. For total 1000,
         // chunks go to offsets 0, 256 and 512, then 232 pixels go to 768. Geometry.blankRow must
         // hold at least 256 entries.
         int total = GameConfig.ellipseMaxRows * GameConfig.ellipseMaxCols;
         int offset;
         for(offset = 0; offset + 256 < total; offset += 256) {
            System.arraycopy(Geometry.blankRow, 0, bufferPixels, offset, 256);
         }

         System.arraycopy(Geometry.blankRow, 0, bufferPixels, offset, total - offset);
         int halfW = width >> 1;
         int halfH = height >> 1;
         int rx = halfW;
         int ry = halfH;
         int centerX = halfW;
         int centerY = halfH;
         int ry2 = ry * ry;
         int rx2 = rx * rx;
         int fourRy2 = ry2 * 4;
         int fourRx2 = rx2 * 4;
         int x = 0;
         int yPos = rx;
         // Midpoint ellipse, first region. The decision terms are scaled by 4 to stay in integers.
         // Each step advances x and lowers yPos only when err is non-negative, until the slope
         // condition flips.
         int err = ry2 - fourRy2 * rx + fourRx2;
         setHorizontalPixels(centerY, centerX, 0, rx, mode);

         while(ry2 * yPos > rx2 * x) {
            if (err >= 0) {
               err += fourRx2 * (x * 2 + 3) - fourRy2 * (yPos * 2 - 2);
               --yPos;
            } else {
               err += fourRx2 * (x * 2 + 3);
            }

            ++x;
            setHorizontalPixels(centerY, centerX, x, yPos, mode);
         }

         // Second region with the radii swapped. setHorizontalPixels gets its offsets in reverse
         // order, so both regions fill the same orientation.
         int yy = ry;
         int xx = 0;
         int err2 = rx2 - fourRx2 * ry + fourRy2;
         setHorizontalPixels(centerY, centerX, ry, 0, mode);

         while(rx2 * yy > ry2 * xx) {
            if (err2 >= 0) {
               err2 += fourRy2 * (xx * 2 + 3) - fourRx2 * (yy * 2 - 2);
               --yy;
            } else {
               err2 += fourRy2 * (xx * 2 + 3);
            }

            ++xx;
            setHorizontalPixels(centerY, centerX, yy, xx, mode);
         }

         screenGraphics.drawRGB(bufferPixels, 0, GameConfig.ellipseMaxCols, drawY, drawX, height, width, true);
      }
   }

   /**
    * Proceeds only while the loop is stopped (exitFlag negative). Setting exitFlag to 0 both marks
    * the loop running and keeps run's loop alive. The key arrays must exist before key events or
    * paint use them.
    */
   protected final void startLoop() {
      if (exitFlag >= 0) {
         return;
      }

      logicalWidth = ScreenSize.screenWidth;
      logicalHeight = ScreenSize.screenHeight;
      frameKeyState = new byte[keyCount];
      liveKeyState = new byte[keyCount];
      long currentTimeMillis = System.currentTimeMillis();
      if (random == null) {
         random = new Random(currentTimeMillis);
      } else {
         random.setSeed(currentTimeMillis);
      }

      exitFlag = 0;
      new Thread(this).start();
   }

   /**
    * Repeat calls do nothing. Movement.pauseAll runs only on the first transition.
    */
   protected static void pauseGame() {
      if (!hidden) {
         hidden = true;
         Movement.pauseAll();
      }
   }

   /**
    * Resets every timestamp to now, so the first frame after resuming sees a small frameDelta
    * instead of the whole hidden time. Clearing the keys drops presses and releases made while
    * hidden.
    */
   protected final void resumeGame() {
      if (hidden) {
         long currentTimeMillis;
         frameTimeMs = currentTimeMillis = System.currentTimeMillis();
         lastFrameMs = currentTimeMillis;
         lastTickMs = currentTimeMillis;
         hidden = false;
         this.enterFullScreen();
         forceRedraw = true;
         if (!inPaint) {
            this.repaint();
         }

         clearKeyStates();
      }
   }

   public final void sizeChanged(int width, int height) {
   }

   private void enterFullScreen() {
      this.setFullScreenMode(true);
      // Asking for the screen again while the host's request is pending makes MicroEmulator send
      // hideNotify after showNotify, which leaves the game hidden.
      if (showing) return;
      if (display != null && display.getCurrent() != this) {
         display.setCurrent(this);
      }
   }

   /**
    * Paces frames. serviceRepaints blocks until paint finishes, then the thread sleeps for
    * whatever is left of frameDelayMs. For example, with 66 ms and a 20 ms frame it sleeps 46 ms,
    * and with an 80 ms frame it sleeps the 1 ms minimum.
    */
   public final void run() {
      try {
         // The constructor has already asked for the screen. Asking again while that request is
         // pending makes MicroEmulator send hideNotify after showNotify, which leaves the game hidden.
         inPaint = false;

         while(exitFlag >= 0) {
            if (hidden) {
               lastTickMs = Math.min(lastTickMs, System.currentTimeMillis());
               Thread.sleep(1L);
            } else {
               this.repaint();
               this.serviceRepaints();
               forceRedraw = false;
               long currentTimeMillis = System.currentTimeMillis();
               // Taking the minimum keeps the elapsed time from going negative if the clock steps
               // backwards.
               lastTickMs = Math.min(lastTickMs, currentTimeMillis);
               if (frameSleepMs >= 0) {
                  if (frameSleepMs == 0) {
                     Thread.yield();
                  } else {
                     Thread.sleep(frameSleepMs);
                  }
               } else {
                  Thread.sleep(Math.max(1L, frameDelayMs - (currentTimeMillis - lastTickMs)));
               }

               lastTickMs = System.currentTimeMillis();
            }
         }
      } catch (Exception e) {
         exitFlag = -1;
      }

      frameKeyState = null;
      liveKeyState = null;
      cachedBytes = null;
      System.gc();
      midlet.notifyDestroyed();
   }

   public final void paint(Graphics graphics) {
      paintGraphics = graphics;
      // A gap of over 2 s between paints is handled as an interruption: pausing and then resuming
      // resets timing and keys.
      long elapsed = System.currentTimeMillis() - lastPaintMs;
      if (elapsed > 2000L && lastPaintMs != 0L) {
         pauseGame();
         this.resumeGame();
      }
      lastPaintMs = System.currentTimeMillis();

      if (!hidden && !inPaint) {
         inPaint = true;

         // Copies each counter into frameKeyState before aging it, so a snapshot of 1 means the key
         // went down this frame. A snapshot that is negative means it was released, and the live
         // value then resets to 0 on the next frame. Example: a press gives 1, this frame copies 1
         // and bumps it to 2, and the next frame copies 2.
         for(int idx = 0; idx < keyCount; ++idx) {
            frameKeyState[idx] = liveKeyState[idx];
            if (liveKeyState[idx] != 0) {
               if (liveKeyState[idx] < 0) {
                  liveKeyState[idx] = 0;
               } else if (liveKeyState[idx] < 126) {
                  ++liveKeyState[idx];
                  // keys from index 18 on are flagged as released right away
                  if (idx >= 18) {
                     liveKeyState[idx] = (byte)(-liveKeyState[idx]);
                  }
               }
            }
         }

         // This uses the previous frame's frameDelta, because the new one is computed below.
         if (timerMs > 0) {
            if (timerMs != Integer.MAX_VALUE) {
               timerMs -= frameDelta;
            }

            clearKeyStates();
         }

         // Clamping to 0..1000 stops clock jumps or long stalls from moving time-based logic by
         // huge steps.
         if ((frameDelta = (int)((frameTimeMs = System.currentTimeMillis()) - lastFrameMs)) < 0) {
            frameDelta = 0;
         }

         if (frameDelta > 1000) {
            frameDelta = 1000;
         }

         lastFrameMs = frameTimeMs;
         totalTimeMs += frameDelta;
         ++frameTotal;
         if (waitTimer > 0) {
            --waitTimer;
         }
         ranScript = false;

         try {
            mainGraphics = graphics;
            screenGraphics = graphics;
            if (touchController != null) {
               touchController.update();
            }

            // Scene switch order: state 3 runs for the leaving scene, then currentState takes queuedState.
            // The stateEntryPending flag then makes state 0 run with reset counters, before the usual
            // update (1) and draw (2).
            if (stateChangeQueued) {
               this.dispatchState(3);
               stateChangeQueued = false;
               stateEntryPending = true;
               previousState = currentState;
               currentState = queuedState;
               queuedState = -1;
            }

            if (stateEntryPending) {
               stateEntryPending = false;
               frameCount = 0;
               stateTime = 0;
               this.dispatchState(0);
            }

            // Overlay input: popupCloseDelay counts from 1 to 2 over successive frames after key 18
            // with popupType 0, then closes the overlay. findReleasedKey returns the highest slot
            // whose snapshot shows a release.
            if (popupOpen) {
               if (popupCloseDelay > 0 && popupCloseDelay < 2) {
                  ++popupCloseDelay;
               } else if (popupCloseDelay == 2) {
                  needsRedraw = false;
                  popupCloseDelay = 0;
                  nextState = 3;
                  popupAnswered = true;
               }

               int releasedKey;
               if ((releasedKey = findReleasedKey()) == 18) {
                  if (popupLabel != 9) {
                     queueSound(28);
                  }

                  if (popupType == 1) {
                     popupAnswer = 1;
                  }

                  if (popupType != 0) {
                     nextState = 3;
                     popupAnswered = true;
                  } else if (popupType == 0) {
                     needsRedraw = true;
                     ++popupCloseDelay;
                  }
               }

               if (releasedKey == 19 && popupLabel != 9 && popupType != 0) {
                  queueSound(26);
                  selectedIndex = -1;
               }

               // dirty is forced true just here, so the branch below fires whenever popupType is
               // 1 and key 19 was released.
               dirty = true;
               if (popupType == 1 && dirty && releasedKey == 19) {
                  popupAnswered = true;
                  nextState = 3;
                  selectedIndex = -1;
               }

               // If updateTransition clears popupOpen, keys are wiped before the normal
               // update, so the key that closed the overlay is not seen again.
               updateTransition(true);
               if (!popupOpen) {
                  clearKeyStates();
                  this.dispatchState(1);
               }
            } else {
               this.dispatchState(1);
            }

            ++frameCount;
            stateTime += frameDelta;
            Movement.tick();
            // The black full-screen clear happens only on request or right after a resume. Other
            // frames draw over the previous contents.
            if (needsRedraw || forceRedraw) {
               screenGraphics.setColor(0);
               fillRect(screenGraphics, 0, 0, logicalWidth, logicalHeight);
            }

            if (popupOpen) {
               needsRedraw = true;
               // The condition is always true, so the state draw and overlay run on every overlay
               // frame.
               if (true != false || forceRedraw) {
                  this.dispatchState(2);
                  int w = logicalWidth;
                  // With w equal to logicalWidth, x0 evaluates to 0, so the clip covers the whole
                  // screen.
                  int x0 = logicalWidth - w >> 1;
                  int h = logicalHeight;
                  setClipRect(screenGraphics, x0, 0, w, h);
                  int titleY = Pixelated.TOP_MARGIN;
                  if (popupType == 0) {
                     uiSheets[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                     sprites[80].setPalette(2);
                     sprites[80].drawString(screenGraphics, title, logicalWidth >> 1, titleY, 3, 0, title.length());
                     drawBlinking();
                  } else if (popupType == 1) {
                     uiSheets[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                     // Spacing is read before the title and written back after, so the title draw
                     // leaves the shared font's spacing as it found it.
                     int savedSpacing = sprites[80].getLineSpacing();
                     sprites[80].lineSpacing = savedSpacing;
                     sprites[80].setPalette(0);
                     sprites[80].drawString(screenGraphics, title, logicalWidth >> 1, titleY, 3, 0, title.length());
                     sprites[80].lineSpacing = savedSpacing;
                     // Two buttons sit at one quarter and three quarters of the width.
                     // popupAnswer 1 highlights the first with style 1, and popupAnswer 0
                     // highlights the second.
                     yesButtonX = logicalWidth >> 2;
                     yesButtonY = titleY + 25 + GameConfig.menuButton1OffsetY + (popupTextHeight >> 1);
                     sprites[80].setPalette(0);
                     if (popupAnswer == 1) {
                        sprites[80].setPalette(1);
                     }

                     updateAnimation(0, popupAnswer, 1, 17, 18, 19, yesButtonX, yesButtonY, sprites[80], getLabel(6).toUpperCase());
                     noButtonX = (logicalWidth >> 2) * 3;
                     noButtonY = titleY + 50 + GameConfig.menuButton2OffsetY + (popupTextHeight >> 1);
                     sprites[80].setPalette(0);
                     if (popupAnswer == 0) {
                        sprites[80].setPalette(1);
                     }

                     updateAnimation(1, popupAnswer, 0, 11, 12, 13, noButtonX, noButtonY, sprites[80], getLabel(7).toUpperCase());
                     sprites[80].setPalette(0);
                  }

                  // The soft-key values are saved, replaced for the overlay's drawSoftKeys call,
                  // and restored right after, so the overlay's setup does not leak into game
                  // state.
                  int frameIdx = leftSoftKey;
                  int savedKeyState = rightSoftKey;
                  boolean lastFlagSave = lastFlag;
                  if (popupType == 1) {
                     if (popupLabel == 9) {
                        setPending(-4, 0, true);
                     } else {
                        setPending(2, 0, true);
                     }
                  } else {
                     setPending(-1, 1, true);
                  }

                  drawSoftKeys();
                  setPending(savedKeyState, frameIdx, lastFlagSave);
                  needsRedraw = false;
               }
            } else {
               this.dispatchState(2);
               drawSoftKeys();
            }

            // Cleared at the end of every frame, so a hover position lasts only one frame.
            blockedSound1 = -1;
            blockedSound2 = -1;
            ++frameTick;
            // A gap between frames longer than GameConfig.callInterruptMs is handled as an
            // incoming interruption, by running hideNotify and then showNotify.
            if (GameConfig.callInterruptMs > 0) {
               if (System.currentTimeMillis() - lastCallTimeMs > GameConfig.callInterruptMs && lastCallTimeMs != 0L) {
                  System.out.println("call interrupt");
                  this.hideNotify();
                  this.showNotify();
               }

               lastCallTimeMs = System.currentTimeMillis();
            }
         } catch (Exception e) {
            exitFlag = -1;
         }

         // Kept outside the try, so even a failed frame releases the re-entry guard and the
         // Graphics reference.
         inPaint = false;
         paintGraphics = null;
      }
   }

   /**
    * Unmapped key codes fall into slot 0. A press while the counter is already positive is
    * ignored, which absorbs auto-repeat. A pending release is turned into a fresh press of 1.
    */
   protected final void keyPressed(int keyCode) {
      byte keyIndex = getKeySlot(keyCode);
      if (liveKeyState == null) {
         return;
      } else if (liveKeyState[keyIndex] > 0) {
         return;
      } else {
         if (liveKeyState[keyIndex] < 0) {
            liveKeyState[keyIndex] = 0;
         }

         if (liveKeyState[keyIndex] < 126) {
            ++liveKeyState[keyIndex];
         }
      }
   }

   /**
    * Negating the hold count lets paint report the release on the next frame. A release for a slot
    * that is not held is ignored.
    */
   protected final void keyReleased(int keyCode) {
      byte keyIndex = getKeySlot(keyCode);
      if (liveKeyState == null) {
         return;
      } else {
         if (liveKeyState[keyIndex] > 0) {
            liveKeyState[keyIndex] = (byte)(-liveKeyState[keyIndex]);
         }
      }
   }

   /**
    * Maps a device key code to a slot and replaces any earlier mapping. keySlotMap must already
    * exist.
    */
   private static void putKeyOverride(boolean flag, int keyCode, int keyIndex) {
      Integer key = new Integer(keyCode);
      if (keySlotMap.get(key) != null) {
         keySlotMap.remove(key);
      }

      keySlotMap.put(key, new Integer(keyIndex));
   }

   /**
    * Looks up the slot in keySlotMap first, then in keyDefaults, and returns slot 0 when neither
    * has the key. keyDefaults must be non-null whenever keySlotMap is.
    */
   private static byte getKeySlot(int keyCode) {
      Integer key = new Integer(keyCode);
      if (keySlotMap == null) {
         return 0;
      } else {
         Integer found;
         if ((found = (Integer)keySlotMap.get(key)) != null) {
            return found.byteValue();
         } else {
            Integer fallback;
            if ((fallback = (Integer)keyDefaults.get(key)) != null) {
               return fallback.byteValue();
            } else {
               return 0;
            }
         }
      }
   }

   /**
    * Does nothing before startLoop has allocated the arrays.
    */
   public static void clearKeyStates() {
      if (frameKeyState != null && liveKeyState != null) {
         for(int idx = 0; idx < keyCount; ++idx) {
            frameKeyState[idx] = 0;
            liveKeyState[idx] = 0;
         }
      }
   }

   /**
    * The argument is a slot index, 0..keyCount-1, not a device code. Returns true on every frame
    * the key is down.
    */
   public static boolean isKeyDown(int slot) {
      if (frameKeyState[slot] > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Scans downward, so the highest slot pressed this frame wins. Returns -1 when none was
    * pressed.
    */
   private static int findPressedKey() {
      int idx = keyCount;

      while(true) {
         --idx;
         if (idx < 0) {
            return -1;
         }

         if (frameKeyState[idx] == 1) {
            return idx;
         }
      }
   }

   /**
    * Returns the highest slot whose snapshot is negative, that is, released since the last frame,
    * or -1 if there is none.
    */
   public static int findReleasedKey() {
      int idx = keyCount;

      while(true) {
         --idx;
         if (idx < 0) {
            return -1;
         }

         if (frameKeyState[idx] < 0) {
            return idx;
         }
      }
   }

   /**
    * Returns true only on the first frame of a press, when the snapshot is exactly 1.
    */
   public static boolean isKeyJustPressed(int slot) {
      if (frameKeyState[slot] == 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * For max > min the result lies in min..max-1, and equal bounds return max. Example: min 3, max
    * 7 gives 3 + n % 4, so 3..6.
    */
   static int randomRange(int min, int max) {
      if (max != min) {
         int nextInt;
         if ((nextInt = random.nextInt()) < 0) {
            nextInt = -nextInt;
         }

         return min + nextInt % (max - min);
      } else {
         return max;
      }
   }

   /**
    * Folds any angle into an index of 0..quarterSteps in cosineTable, using symmetry and negating
    * in the two middle ranges. The table therefore stores one quarter of a period. The mask
    * requires sinFull to be a power of two.
    */
   static int fixedSin(int angle) {
      if (angle < 0) {
         angle = -angle;
      }

      int wrapped;
      if ((wrapped = angle & sinFull - 1) <= quarterSteps) {
         return cosineTable[wrapped];
      } else if (wrapped < sinHalf) {
         return -cosineTable[sinHalf - wrapped];
      } else if (wrapped <= sinThreeQuarter) {
         return -cosineTable[wrapped - sinHalf];
      } else {
         return cosineTable[sinFull - wrapped];
      }
   }

   /**
    * Divides fixedSin of the angle a quarter period away by fixedSin of the angle, with 8
    * fractional bits. Returns Integer.MAX_VALUE when the divisor is 0.
    */
   static int fixedTan(int angle) {
      int sinVal;
      if ((sinVal = fixedSin(angle)) == 0) {
         return Integer.MAX_VALUE;
      } else {
         return (fixedSin(quarterSteps - angle) << 8) / sinVal;
      }
   }

   /**
    * Each 2-bit shift of the input is matched by a 1-bit shift of the output, since sqrt(v) =
    * sqrt(v/4^k)·2^k. This keeps table indices at most 255. Example: 300 reads sqrtTable[75] >>
    * 3, because 300 >> 2 = 75. Negative input returns 0.
    */
   static int fixedSqrt(int value) {
      if (value >= 65536) {
         if (value >= 16777216) {
            if (value >= 268435456) {
               if (value >= 1073741824) {
                  return sqrtTable[value >> 24] << 8;
               } else {
                  return sqrtTable[value >> 22] << 7;
               }
            } else if (value >= 67108864) {
               return sqrtTable[value >> 20] << 6;
            } else {
               return sqrtTable[value >> 18] << 5;
            }
         } else if (value >= 1048576) {
            if (value >= 4194304) {
               return sqrtTable[value >> 16] << 4;
            } else {
               return sqrtTable[value >> 14] << 3;
            }
         } else if (value >= 262144) {
            return sqrtTable[value >> 12] << 2;
         } else {
            return sqrtTable[value >> 10] << 1;
         }
      } else if (value >= 256) {
         if (value >= 4096) {
            if (value >= 16384) {
               return sqrtTable[value >> 8];
            } else {
               return sqrtTable[value >> 6] >> 1;
            }
         } else if (value >= 1024) {
            return sqrtTable[value >> 4] >> 2;
         } else {
            return sqrtTable[value >> 2] >> 3;
         }
      } else {
         return value >= 0 ? sqrtTable[value] >> 4 : 0;
      }
   }

   /**
    * Rectangles are [left, top, right, bottom] with inclusive edges, so touching edges count.
    * Example: [0,0,10,10] and [10,5,20,20] overlap.
    */
   static final boolean rectOverlaps(int[] rect, int[] other) {
      if (rect[2] < other[0]) {
         return false;
      } else if (rect[0] > other[2]) {
         return false;
      } else if (rect[3] < other[1]) {
         return false;
      } else if (rect[1] > other[3]) {
         return false;
      } else {
         return true;
      }
   }

   static final boolean rectOverlapsBounds(int[] rect, int left, int top, int right, int bottom) {
      if (rect[2] < left) {
         return false;
      } else if (rect[0] > right) {
         return false;
      } else if (rect[3] < top) {
         return false;
      } else if (rect[1] > bottom) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Returns 0 when the segments miss, 1 with hitX and hitY set, and -1 when they lie on one line.
    * With denom 0, the checks below pass only if both numerators are 0. The longs keep the cross
    * products from overflowing.
    */
   static int segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      long dx12 = x2 - x1;
      long dx34 = x3 - x4;
      int minX;
      int maxX;
      if (dx12 < 0L) {
         minX = x2;
         maxX = x1;
      } else {
         maxX = x2;
         minX = x1;
      }

      if (dx34 > 0L) {
         if (maxX < x4 || x3 < minX) {
            return 0;
         }
      } else if (maxX < x3 || x4 < minX) {
         return 0;
      }

      long dy12 = y2 - y1;
      long dy34 = y3 - y4;
      int minY;
      int maxY;
      if (dy12 < 0L) {
         minY = y2;
         maxY = y1;
      } else {
         maxY = y2;
         minY = y1;
      }

      if (dy34 > 0L) {
         if (maxY < y4 || y3 < minY) {
            return 0;
         }
      } else if (maxY < y3 || y4 < minY) {
         return 0;
      }

      // numA/denom and numB/denom are the hit positions along each segment. Comparing the signs
      // against denom checks that both lie in 0..1 without dividing.
      long dx13 = x1 - x3;
      long dy13 = y1 - y3;
      long numA = dy34 * dx13 - dx34 * dy13;
      long denom;
      if ((denom = dy12 * dx34 - dx12 * dy34) > 0L) {
         if (numA < 0L || numA > denom) {
            return 0;
         }
      } else if (numA > 0L || numA < denom) {
         return 0;
      }

      long numB = dx12 * dy13 - dy12 * dx13;
      if (denom > 0L) {
         if (numB < 0L || numB > denom) {
            return 0;
         }
      } else if (numB > 0L || numB < denom) {
         return 0;
      }

      if (denom == 0L) {
         return -1;
      } else {
         // intersection point, divided with rounding to nearest
         long offX = numA * dx12;
         // The half divisor added takes the quotient's sign, so ties round away from zero.
         // Example: (0,0)-(10,0) against (5,-5)-(5,5) gives numA 50 and denom 100, so hitX =
         // 550/100 = 5 and hitY = 0.
         hitX = (int)(x1 + (offX + ((offX ^ denom) >= 0L ? denom >> 1 : -denom >> 1)) / denom);
         long offY = numA * dy12;
         hitY = (int)(y1 + (offY + ((offY ^ denom) >= 0L ? denom >> 1 : -denom >> 1)) / denom);
         return 1;
      }
   }

   /**
    * Multiplies by scaleFactor as an 8.8 fixed-point factor and rounds to nearest. Example: value
    * 10 with scaleFactor 384 gives (3840 + 128) >> 8 = 15.
    */
   static final int fixedScale(int value) {
      return (int)((long)value * scaleFactor + 128L >> 8);
   }

/*
 * Runs a message-driven screen state machine on a MIDP Canvas: dispatchState switches on currentState and
 * hands the message to that state's code, where 0 enters, 1 updates, 2 paints, 3 leaves, and 4 and
 * 5 clear or set the interrupted flag. States pass data to each other through shared static
 * fields, not arguments. Startup (1) loads through the loading screen (4) into timed splash images
 * (2), which start a second load; the title prompt (5) leads to the main menu (6), which starts
 * transitions to other states or to a game load. Before gameplay, the loading screen shows a
 * best-time and award page, then a scrolling intro text. Gameplay (14) runs fades into a pending
 * dialog, key sequences that toggle debug features, the play timer and pausing, then paints the
 * world, touch pad and HUD. Any exception inside a state is caught and printed.
 */

    /**
     * Holds the result of Script.updateAll() for each normal gameplay frame. While it is true,
     * actors are drawn but not updated.
     */
    public static boolean dialogShowing;
    public static boolean optionsChanged;
    private static byte[] resourceData;
    private static byte[] resourceIndex;
    private static int[] bonusLoadSteps;
    private static String[] texts;
    private static byte[] textData;
    /**
     * Set on loading entry and cleared when the finished load moves on, so the move to targetState
     * or to gameplay happens only once per load.
     */
    private static boolean loadPending;
    /**
     * While both loading and a positive requestIndex are set, every loading paint adds one to
     * extraLoadDone, so the bar also moves with paints and not only with load steps.
     */
    private static boolean loading;
    /**
     * Y position of the scrolling intro text. It starts at 140 on entry and when the intro begins,
     * and is clamped to at most 200.
     */
    private static int scrollY;
    public static boolean introStarted;
    private static boolean screenLoaded;
    private static int[] menuPositions;
    private static int[] menuIcons;
    private static boolean configLoaded;
    private static int firstSetting;
    public static boolean quickStart;
    /**
     * When this is 1, entering the loading screen marks hasSavedLevel and stores level in progress[2]
     * before saveProgress. It is not cleared there.
     */
    private static int startFlag;
    public static byte[] saveData;
    private static short[][] frameData;
    private static boolean menuDirty;
    private static boolean menuLocked;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean musicPlaying;
    private static boolean keepMusic;
    public static boolean timerStopped;
    private static int[] xPositions;
    private static int[] yPositions;
    /**
     * Accumulates frameDelta during gameplay while the timer runs. It is reset to zero only when
     * gameplay is entered from the loading screen.
     */
    public static int playTime;
    public static int pauseTime;
    private static boolean touchDown;
    private static boolean touchMoved;
    public static boolean fadedOut;
    public static int messageBase;
    static int padState;
    private static int padFrame;
    static boolean padPressed;
    static int pressedButton;
    private static int pressFrames;
    private static int pressFrame;
    static boolean inputBlocked;
    static boolean specialPad;
    static boolean padHidden;
    static boolean vehiclePadHidden;
    static boolean padDisabled;
    static boolean actionsDisabled;
    static boolean jumpAllowed;
    static boolean noActionIcon;
    static boolean vehicleJumpLocked;
    static boolean climbing;
    static boolean leftAllowed;
    static boolean rightAllowed;
    static boolean vehicleDiagonal;
    static boolean upLocked;
    private static boolean keyReleasedSent;
    private static boolean debugPadVisible;
    private static int debugCodePos;
    private static int invincibleCodePos;
    private static int spawnCodePos;
    private static int bonusCodePos;
    private static int stopTimerCodePos;
    /**
     * When on, gameplay only draws actors and moves the camera; actor updates, dialog updates and
     * input blocking are skipped.
     */
    public static boolean debugMode;
    /**
     * Set each time debug mode is switched on; it is never cleared in this code.
     */
    public static boolean debugUsed;
    private static String timeLine;
    private static String scoreLine;
    private static int scrollSpeed;
    private static boolean introDone;
    private static int extraLoadDone;
    /**
     * Counts updates after a confirmed new game over an existing save. Dialog 21 opens when it
     * reaches 4.
     */
    private static int confirmCounter;
    public static int powerUpTime;
    public static boolean fadingOut;
    public static int pendingDialog;
    public static int hintTimer;
    private static int debugPadX;
    private static int debugPadY;
    /**
     * Set when the back key (19) is pressed during an active transition. The menu then waits until
     * it passes 3 before opening the exit dialog 20.
     */
    private static int exitCounter;
    private static boolean resetCamera;
    private static String message;
    private static short[] lineBreaks;
    private static boolean showExtras;

    /**
     * Sends a message to the current state: 0 enters it, 1 updates it, 2 paints it, 3 leaves it.
     */
    private void dispatchState(int msg) {
        // Exceptions from any state's handler stop the rest of that message's work and are only
        // printed, so a failing step loses that frame without reaching the caller.
        try {
            switch (currentState) {
                case 1:
                    {
                        // Entry allocates the sprite tables (88 sheets, 43 pack flags) and clears
                        // the audio and warning flags before anything reads them. Then three
                        // splash sheets are loaded between openArchive and closeArchive, which
                        // must stay paired.
                        if (msg == 0) {
                            charsetName = "UTF-8";
                            images = new Image[3];
                            sprites = new Animation[spriteCount];
                            spriteRequests = new byte[spriteCount];
                            spritePaletteMasks = new short[spriteCount];
                            soundRequests = new byte[43];
                            soundOn = false;
                            vibrationOn = false;
                            musicPlaying = false;
                            interrupted = false;
                            firstRun = true;
                            warningAccepted = false;
                            bonusUnlocked = false;
                            // Takes a copy of settings[0] as it is at startup.
                            firstSetting = stateValues[0];
                            openArchive("/3");
                            sprites[78] = createSpriteSimple(0, 1, true, true);
                            sprites[81] = createSpriteSimple(2, 1, true, true);
                            sprites[82] = createSpriteSimple(1, 1, true, true);
                            closeArchive();
                            supportUrl = midlet.getAppProperty("URL-SUPPORT");
                            String appProperty;
                            // Integer.parseInt throws on a non-numeric value. Since this is the
                            // last step of entry, only autoPlayIndex would be left unset before the
                            // outer catch.
                            if ((appProperty = midlet.getAppProperty("QPL")) != null) {
                                autoPlayIndex = Integer.parseInt(appProperty);
                            }
                        }
                        // The first startup update goes straight to the loading screen with
                        // bootSteps and names the splash state 2 as the state to enter once
                        // loading is done.
                        if (msg == 1) {
                            loadSteps = bootSteps;
                            queueState(4);
                            targetState = 2;
                        }
                        // Message 4 clears interrupted and message 5 sets it. Gameplay checks this
                        // flag so that losing focus pauses only once.
                        if (msg == 4) {
                            interrupted = false;
                        }
                        if (msg == 5) {
                            interrupted = true;
                        }
                        return;
                    }
                case 2:
                    {
                        if (msg == 0) {
                            needsRedraw = true;
                        }
                        // The splash ends after 10000 of stateTime, or at once when autoPlayIndex is
                        // set, by loading the menu resources through state 4.
                        if (msg == 1 && (stateTime > 10000 || autoPlayIndex >= 0)) {
                            loadSteps = menuLoadSteps;
                            queueState(4);
                        }
                        if (msg == 2) {
                            String text = getLabel(69);
                            sprites[80].wrapText(text, 120, false);
                            // Splash screens, one after another
                            if (stateTime < 4000) {
                                sprites[78].drawFrame(screenGraphics, 0, ScreenSize.halfScreenWidth, ScreenSize.halfScreenHeight, 0, 0, 0);
                            } else if (stateTime < 7000) {
                                screenGraphics.setColor(-1);
                                fillRect(screenGraphics, 0, 0, logicalWidth, logicalHeight);
                                sprites[81].drawFrame(screenGraphics, 0, logicalWidth >> 1, logicalHeight >> 1, 0, 0, 0);
                            } else if (stateTime < 10000) {
                                screenGraphics.setColor(-1);
                                fillRect(screenGraphics, 0, 0, logicalWidth, logicalHeight);
                                sprites[82].drawFrame(screenGraphics, 0, logicalWidth >> 1, logicalHeight >> 1, 0, 0, 0);
                            }
                            // Cleared after painting so the splash repaints only when something
                            // sets needsRedraw again; entry sets it once.
                            needsRedraw = false;
                        }
                        // Leaving drops the three splash sheets, since no later state draws them.
                        if (msg == 3) {
                            sprites[78] = null;
                            sprites[82] = null;
                            sprites[81] = null;
                        }
                        return;
                    }
                case 4:
                    {
                        if (msg == 0) {
                            // Extra bar steps are added to the bar's divisor, not to the step
                            // list: 43 for the menu load, 58 for game and level loads, and 0
                            // otherwise, picked by reference comparison.
                            extraLoadDone = 0;
                            extraLoadSteps = 0;
                            if (loadSteps == menuLoadSteps) {
                                extraLoadSteps = 43;
                            } else if (loadSteps == gameLoadSteps) {
                                extraLoadSteps = 58;
                            } else if (loadSteps == levelLoadSteps) {
                                extraLoadSteps = 58;
                            }
                            setPending(-1, -1, false);
                            loadFinished = false;
                            loadPending = true;
                            // The bar counts from 0 to loadSteps.length. An empty list outside the
                            // three named ones would make the bar divisor zero.
                            loadStep = 0;
                            loadStepCount = loadSteps.length;
                            loading = false;
                            frameSleepMs = 1;
                            clearKeyStates();
                            scrollY = 140;
                            // The default scroll moves the text up by 1 + GameConfig.scrollSpeed per
                            // update; for example, a GameConfig.scrollSpeed of 2 gives -3.
                            scrollSpeed = -1 - GameConfig.scrollSpeed;
                            introStarted = false;
                            introDone = false;
                            animStep = stateTime;
                            screenLoaded = false;
                            // Sheet 66 holds the progress bar frames and the gameplay loading
                            // backdrop. It is loaded on every entry and dropped on leave unless
                            // neededSlots[66] counts other holders.
                            openArchive("/6");
                            sprites[66] = createSpriteSimple(66, 1, true, false);
                            closeArchive();
                            if (startFlag == 1) {
                                hasSavedLevel = true;
                                stageProgress[2] = level;
                                saveProgress();
                            }
                            // Only a load that leads into gameplay prepares the results page: an
                            // intro message, formatted best time and score lines, and three award
                            // animations.
                            if (targetState == 14) {
                                message = getLabel(level + 188);
                                // randomRange's result is used directly as an array index, so it has
                                // to stay below easyPool.length.
                                int introIndex = randomRange(0, easyPool.length);
                                message = getLabel(easyPool[introIndex]);
                                messageBase = 192;
                                lineBreaks = sprites[79].wrapText(message, logicalWidth - 2 * GameConfig.margin, false);
                                StringBuffer timeBuffer = new StringBuffer();
                                StringBuffer scoreBuffer = new StringBuffer();
                                // Records are whole seconds, split into minutes and seconds. For
                                // example, 125 becomes minutes 2 and seconds 5.
                                int minutes = 0;
                                int seconds = 0;
                                if (difficulty == 0) {
                                    minutes = TableData.timeGoals[level] / 60;
                                    seconds = TableData.timeGoals[level] % 60;
                                } else if (difficulty == 1) {
                                    minutes = TableData.hardTimeGoals[level] / 60;
                                    seconds = TableData.hardTimeGoals[level] % 60;
                                }
                                String minutesText = "" + minutes;
                                String secondsText;
                                // Seconds get a leading zero so 125 renders as 2:05, not 2:5.
                                if (seconds < 10) {
                                    secondsText = "0" + seconds;
                                } else {
                                    secondsText = "" + seconds;
                                }
                                timeText = minutesText + ":" + secondsText;
                                // Label 43 is a template around its first '$': the text before it,
                                // then the score, then the text after it. A template A$B with
                                // score 1500 gives A1500B. A label without '$' makes indexOf
                                // return -1 and substring throw.
                                scoreBuffer.append(getLabel(43).substring(0, getLabel(43).indexOf("$")));
                                if (difficulty == 0) {
                                    scoreBuffer.append("" + TableData.scoreGoals[level]);
                                } else if (difficulty == 1) {
                                    scoreBuffer.append("" + TableData.hardScoreGoals[level]);
                                }
                                scoreBuffer.append(getLabel(43).substring(getLabel(43).indexOf("$") + 1, getLabel(43).length()));
                                scoreLine = scoreBuffer.toString();
                                // Levels below 9 splice the time into label 42 and the others into
                                // label 45, the same way as the score. timeLine first holds just
                                // the prefix and is then replaced by the full line.
                                if (level < 9) {
                                    timeLine = getLabel(42).substring(0, getLabel(42).indexOf("$"));
                                    timeBuffer.append(timeLine);
                                    timeBuffer.append("" + timeText);
                                    timeBuffer.append(getLabel(42).substring(getLabel(42).indexOf("$") + 1, getLabel(42).length()));
                                } else {
                                    timeLine = getLabel(45).substring(0, getLabel(45).indexOf("$"));
                                    timeBuffer.append(timeLine);
                                    timeBuffer.append("" + timeText);
                                    timeBuffer.append(getLabel(45).substring(getLabel(45).indexOf("$") + 1, getLabel(45).length()));
                                }
                                timeLine = timeBuffer.toString();
                                // The results page shows the same two goal lines as its items 5 and 6.
                                headerText = timeLine;
                                footerText = scoreLine;
                                // All three awards animate from sheets[1], which must already be
                                // loaded, with looping animations 34 to 36. They share goalIconX and
                                // each has its own Y.
                                bonusGoalIcon = new Movement(spriteSheets[1], 0, 0);
                                timeGoalIcon = new Movement(spriteSheets[1], 0, 0);
                                scoreGoalIcon = new Movement(spriteSheets[1], 0, 0);
                                bonusGoalIcon.setAnimation(34, -1);
                                timeGoalIcon.setAnimation(35, -1);
                                scoreGoalIcon.setAnimation(36, -1);
                                timeGoalIcon.x = goalIconX;
                                timeGoalIcon.y = timeGoalIconY;
                                bonusGoalIcon.x = goalIconX;
                                bonusGoalIcon.y = bonusGoalIconY;
                                scoreGoalIcon.x = goalIconX;
                                scoreGoalIcon.y = scoreGoalIconY;
                            }
                        }
                        // On leave, loadSteps becomes null, so the next load must set a list
                        // first. When going on to gameplay, the results objects and sheets[1] are
                        // released.
                        if (msg == 3) {
                            frameSleepMs = -1;
                            loadSteps = null;
                            if (queuedState == 14) {
                                clearSprites();
                                spriteSheets[1] = null;
                            }
                            if (neededSlots[66] == 0) {
                                sprites[66] = null;
                            }
                        }
                        if (msg == 1) {
                            // One load step runs per update until loadFinished turns true, which
                            // spreads loading over frames so the bar can repaint.
                            if (!loadFinished) {
                                runLoadStep();
                            }
                            if (loadPending && loadFinished) {
                                // Menu and startup loads move on as soon as loading completes.
                                // Game and level loads wait for the intro: key 19 or autoPlayIndex
                                // once the intro has started, or the text having finished
                                // scrolling (introDone). Then the level is started in state 14.
                                if (loadSteps != gameLoadSteps && loadSteps != levelLoadSteps) {
                                    queueState(targetState);
                                    loadPending = false;
                                    targetState = -1;
                                } else if ((findReleasedKey() == 19 || autoPlayIndex >= 0) && introStarted || introDone) {
                                    queueSound(28);
                                    queueState(14);
                                    initGame();
                                    loadPending = false;
                                    targetState = -1;
                                }
                            }
                            // The text height is lines times line height plus the gaps between
                            // lines, where lineBreaks[0] + 1 is the line count. For example, 3
                            // breaks, height 20 and spacing 4 give 4 * 20 + 3 * 4 = 92, so
                            // scrolling stops once scrollY reaches -32. At that point introDone is
                            // set if the intro has started.
                            if (targetState == 14) {
                                Animation font = sprites[79];
                                int lines = lineBreaks[0] + 1;
                                int textHeight = lines * font.getLineHeight() + (lines - 1) * font.getLineSpacing();
                                if (scrollY > -textHeight + 60) {
                                    scrollY += scrollSpeed;
                                } else if (introStarted) {
                                    introDone = true;
                                }
                                int key;
                                // Sound 27 is queued on every update while one of the scroll keys
                                // is held after the intro starts.
                                if (introStarted && ((key = findReleasedKey()) == 8 || key == 1 || key == 14 || key == 2)) {
                                    queueSound(27);
                                }
                                // Holding key 8 or 1 moves the text down at 4 per update and key
                                // 14 or 2 moves it up at 4; otherwise the default speed returns.
                                // The clamp below keeps downward scrolling from passing 200.
                                if (!isKeyJustPressed(8) && !isKeyJustPressed(1)) {
                                    if (!isKeyJustPressed(14) && !isKeyJustPressed(2)) {
                                        scrollSpeed = -1 - GameConfig.scrollSpeed;
                                    } else {
                                        scrollSpeed = -4;
                                    }
                                } else {
                                    scrollSpeed = 4;
                                }
                                if (scrollY > 200) {
                                    scrollY = 200;
                                }
                                // At load index 13 the intro message is replaced by a hint from
                                // one of four pools: bonus levels (9 and up), special levels,
                                // levels 2 and 6, or general. It is picked and wrapped again on
                                // every update spent at that index.
                                if (loadStep + 1 == 14) {
                                    int hint;
                                    if (level >= 9) {
                                        hint = bonusPool[randomRange(0, bonusPool.length)];
                                    } else if (isSpecialLevel()) {
                                        hint = specialPool[randomRange(0, specialPool.length)];
                                    } else if (level == 2 || level == 6) {
                                        hint = hardPool[randomRange(0, hardPool.length)];
                                    } else {
                                        hint = generalPool[randomRange(0, generalPool.length)];
                                    }
                                    message = getLabel(hint);
                                    lineBreaks = sprites[79].wrapText(message, logicalWidth - 2 * GameConfig.margin, false);
                                }
                                // Once every step has run, the message is reset to the level title
                                // label on each update. This also puts it back after the results
                                // paint has overwritten message with the prompt.
                                if (loadStep == loadStepCount) {
                                    message = getLabel(level + 188);
                                    lineBreaks = sprites[80].wrapText(message, logicalWidth - 2 * GameConfig.margin, false);
                                }
                            }
                            int pressed;
                            // After loading, the first confirm (key 5 or 11, or autoPlayIndex)
                            // starts the intro, or with quickStart skips it entirely. This check
                            // comes after the move check above, so the state change happens on a
                            // later update.
                            if (loadFinished && ((pressed = findPressedKey()) == 5 || pressed == 11 || autoPlayIndex >= 0)
                                    && !introStarted) {
                                queueSound(28);
                                if (quickStart) {
                                    introDone = true;
                                } else {
                                    introStarted = true;
                                    scrollY = 140;
                                    setPending(5, -1, false);
                                }
                            }
                        }
                        if (msg == 2) {
                            needsRedraw = false;
                            int barHeight = GameConfig.barHeight;
                            // Nothing is painted while the next state is already gameplay.
                            if (queuedState != 14) {
                                // Gameplay loads draw a HUD frame and backdrop frame 2 of sheet
                                // 66. Other loads start from a black fill.
                                if (targetState == 14) {
                                    uiSheets[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                                    sprites[66].draw(screenGraphics, 2, 0, ScreenSize.halfScreenWidth, ScreenSize.halfScreenHeight, 0, 0, 0);
                                } else {
                                    screenGraphics.setColor(0);
                                    fillRect(screenGraphics, 0, 0, logicalWidth, logicalHeight);
                                }
                                if (loading && requestIndex > 0) {
                                    extraLoadDone++;
                                }
                                // The filled width is MenuLayout.loadingBarWidth * (loadStep + 1 + extraLoadDone)
                                // / (loadStepCount + extraLoadSteps), with integer division. For
                                // example, with a width of 200, loadStep 9, no extras done, 20
                                // steps and 58 extra steps, the result is 200 * 10 / 78 = 25.
                                int barWidth = MenuLayout.loadingBarWidth * (loadStep + 1 + extraLoadDone) / (loadStepCount + extraLoadSteps);
                                // The gameplay-load screen has three pages: a loading title with
                                // the current message while loading, the results page once loading
                                // is done, and the level title with scrolling text once the intro
                                // has started.
                                if (targetState == 14) {
                                    sprites[79].setPalette(0);
                                    if (!loadFinished) {
                                        sprites[80].setPalette(0);
                                        sprites[80].drawString(screenGraphics, getLabel(107), logicalWidth >> 1, screenTitleY, 3);
                                        int spacing = sprites[79].getLineSpacing();
                                        sprites[79].lineSpacing = spacing;
                                        sprites[79].drawWrappedText(screenGraphics, message, lineBreaks, logicalWidth >> 1,
                                                (logicalHeight >> 1) - 20, 0, 999, 3, -1, false);
                                        sprites[79].lineSpacing = spacing;
                                        // Bit 0x200 of the clock flips every 512 ms, so the prompt
                                        // blinks with 512 ms on and 512 ms off.
                                        if (loadFinished && (System.currentTimeMillis() & 0x200L) != 0L) {
                                            setClipRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                                            sprites[80].setPalette(2);
                                            sprites[80].drawString(screenGraphics, getLabel(19), ScreenSize.halfScreenWidth, blinkY, 33);
                                        }
                                    } else if (!introStarted) {
                                        // Awards are drawn and animated only where the award byte
                                        // for (level << 1) + difficulty is 1. visible is raised
                                        // just around these draws and then dropped again.
                                        spriteSheets[1].draw(screenGraphics, 41, 0, GameConfig.iconX, GameConfig.iconY, 0, 0, 0);
                                        sprites[80].setPalette(0);
                                        sprites[80].drawString(screenGraphics, getLabel(39), logicalWidth >> 1, screenTitleY, 3);
                                        bonusGoalIcon.visible = 1;
                                        timeGoalIcon.visible = 1;
                                        scoreGoalIcon.visible = 1;
                                        if (bonusGoalsMet[(level << 1) + difficulty] == 1) {
                                            bonusGoalIcon.draw();
                                            bonusGoalIcon.update(frameDelta);
                                        }
                                        if (timeGoalsMet[(level << 1) + difficulty] == 1) {
                                            timeGoalIcon.draw();
                                            timeGoalIcon.update(frameDelta);
                                        }
                                        if (scoreGoalsMet[(level << 1) + difficulty] == 1) {
                                            scoreGoalIcon.draw();
                                            scoreGoalIcon.update(frameDelta);
                                        }
                                        bonusGoalIcon.visible = 0;
                                        timeGoalIcon.visible = 0;
                                        scoreGoalIcon.visible = 0;
                                        // The palette of sprites[79] is saved and restored around
                                        // the three result lines, so later text using this sheet
                                        // keeps its palette.
                                        int palette = sprites[79].getPalette();
                                        sprites[79].setPalette(2);
                                        // The lines sit at textY, textY + goalLineSpacing
                                        // and textY + 2 * goalLineSpacing. The third line
                                        // uses label 41 below level 9 and label 44 from level 9
                                        // on.
                                        if (level < 9) {
                                            sprites[79].drawString(screenGraphics, getLabel(41), textX, textY + (goalLineSpacing << 1), 0);
                                        } else {
                                            sprites[79].drawString(screenGraphics, getLabel(44), textX, textY + (goalLineSpacing << 1), 0);
                                        }
                                        sprites[79].drawString(screenGraphics, timeLine, textX, textY, 0);
                                        sprites[79].drawString(screenGraphics, scoreLine, textX, textY + goalLineSpacing, 0);
                                        sprites[79].setPalette(palette);
                                        // The blinking prompt overwrites message and lineBreaks.
                                        // The update code puts the level title back before the
                                        // intro page draws it.
                                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                            sprites[80].setPalette(2);
                                            message = getLabel(19);
                                            lineBreaks = sprites[80].wrapText(message, logicalWidth, false);
                                            sprites[80].drawWrappedText(screenGraphics, message, lineBreaks, logicalWidth >> 1,
                                                    280 + GameConfig.resultsPromptOffset, 0, 999, 3, -1, false);
                                        }
                                    } else {
                                        // The intro page clips to the GameConfig clip rectangle so
                                        // text scrolled outside it stays hidden. It wraps the text
                                        // again on every paint and restores the full-screen clip
                                        // afterwards.
                                        sprites[80].setPalette(0);
                                        sprites[80].drawString(screenGraphics, getLabel(159 + level), logicalWidth >> 1, screenTitleY, 3);
                                        setClipRect(screenGraphics, 0, GameConfig.clipY, GameConfig.clipWidth, GameConfig.clipHeight);
                                        lineBreaks = sprites[79].wrapText(message, logicalWidth - 2 * GameConfig.margin, false);
                                        sprites[79].setPalette(0);
                                        sprites[79].drawWrappedText(screenGraphics, message, lineBreaks, ScreenSize.halfScreenWidth, scrollY,
                                                0, 999, 1, -1, false);
                                        setClipRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                                    }
                                }
                                // The bar is skipped for the startup load and once a gameplay load
                                // has finished and shows its own pages.
                                if (targetState == 14 && loadFinished || loadSteps == bootSteps) {
                                    return;
                                }
                                // Progress bar: empty frame, then the filled frame clipped to the progress
                                setClipRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                                sprites[66].draw(screenGraphics, 0, 0, ScreenSize.halfScreenWidth, MenuLayout.loadingBarTop + 1, 0, 0, 0);
                                // The clip is barWidth wide from MenuLayout.loadingBarX, so only that part of the
                                // filled frame shows over the empty frame.
                                setClipRect(screenGraphics, MenuLayout.loadingBarX, ScreenSize.screenHeight - barHeight, barWidth, barHeight);
                                sprites[66].draw(screenGraphics, 1, 0, ScreenSize.halfScreenWidth, MenuLayout.loadingBarTop + 1, 0, 0, 0);
                                setClipRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                                sprites[80].drawString(screenGraphics, getLabel(18), logicalWidth >> 1, hintY, 3);
                                return;
                            }
                        }
                        return;
                    }
                case 5:
                    {
                        // Sound and vibration default to on unless saved settings were loaded.
                        // Music 8 is started with looping set.
                        if (msg == 0) {
                            setPending(-1, -1, false);
                            panelDirection = 1;
                            animStep = 0;
                            if (!configLoaded) {
                                vibrationOn = true;
                                soundOn = true;
                            }
                            playEffect(8, true);
                        }
                        if (msg == 1) {
                            int key;
                            // Key 11, key 5 or autoPlayIndex opens the menu. needsRedraw is set on
                            // every update so the blinking prompt keeps repainting.
                            if ((key = findPressedKey()) == 11 || key == 5 || autoPlayIndex >= 0) {
                                queueSound(28);
                                queueState(6);
                            }
                            needsRedraw = true;
                        }
                        if (msg == 2) {
                            drawSpriteItem(pageRecords[0][0], 0, 0);
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                sprites[80].setPalette(2);
                                message = getLabel(19);
                                lineBreaks = sprites[80].wrapText(message, logicalWidth - 20, false);
                                sprites[80].drawWrappedText(screenGraphics, message, lineBreaks, logicalWidth >> 1,
                                        200 + GameConfig.titlePromptOffset, 0, 999, 3, -1, false);
                            }
                        }
                        // Leaving the title drops sheets[0], which only its layout uses.
                        if (msg == 3) {
                            spriteSheets[0] = null;
                        }
                        // Message 4 restarts the title music, the same as the menu does.
                        if (msg == 4) {
                            playEffect(8, true);
                        }
                        return;
                    }
                case 6:
                    {
                        if (msg == 0) {
                            // The menu is rebuilt on every entry. Items are then swapped or
                            // removed based on saved state before loadMenuLayer positions the final
                            // list.
                            initQueue(0, topMenuItems, Pixelated.MENU_ROWS);
                            setPending(-3, 0, false);
                            panelDirection = 1;
                            animStep = 0;
                            needsRedraw = true;
                            ending = true;
                            fadeTimer = -1;
                            // With a saved game, item 31 (quick start) is replaced by item 57,
                            // which leads to state 20.
                            if (hasSavedLevel) {
                                replaceInQueue(31, 57);
                            }
                            // The selection is kept only when coming back from states 10 or 25;
                            // otherwise nothing is selected.
                            if (previousState != 10 && previousState != 25) {
                                selectedIndex = -1;
                            }
                            int continueState = bonusReady ? 0 : -1;
                            if (previousState == 30) {
                                playEffect(8, true);
                            }
                            // Without saved progress, item 24 is removed. Otherwise it is set to
                            // 1610612760, which is 0x60000018: its low 28 bits are 24, and the
                            // high bits carry the extra data.
                            switch (continueState) {
                                case -1:
                                    removeFromQueue(24, true);
                                    break;
                                default:
                                    replaceInQueue(24, 1610612760);
                                    break;
                            }
                            // The extras item works the same way. 536871115 is 0x200000CB, whose
                            // low 28 bits are 203.
                            if (!SaveData.hasExtras()) {
                                removeFromQueue(203, true);
                            } else {
                                replaceInQueue(203, 536871115);
                            }
                            initSelectSprites(pageRecords[1]);
                            loadMenuLayer(0, 5, 0, 5, 0, 3);
                            resetTransition();
                            if (previousState == 4) {
                                playEffect(8, true);
                            }
                            quickStart = false;
                            exitCounter = 0;
                            confirmCounter = 0;
                        }
                        // The selection is stored in cursorMemory[0] when the menu is left.
                        if (msg == 3) {
                            cursorMemory[0] = selectedIndex;
                        }
                        if (msg == 1) {
                            // exitCounter 0 means normal handling. Any other value counts on for
                            // three updates and then opens exit dialog 20.
                            if (exitCounter == 0) {
                                // A dialog answer is handled in place of menu keys. Dialog 178
                                // with choice 1 goes to state 24, and any other choice loads the
                                // game. Dialog 20 with choice 1 ends menu processing for this
                                // update. Dialog 21 with choice 1 resets progress and starts level
                                // 0.
                                if (popupAnswered) {
                                    popupAnswered = false;
                                    animStep = 0;
                                    panelDirection = 1;
                                    if (popupLabel == 178) {
                                        if (popupAnswer == 1) {
                                            nextState = 4;
                                            targetState = 24;
                                        } else {
                                            nextState = 1;
                                            targetState = 14;
                                            loadSteps = gameLoadSteps;
                                        }
                                    }
                                    if (popupLabel == 20 && popupAnswer == 1) {
                                        setPending(-1, -1, false);
                                        exitFlag = -1;
                                        break;
                                    }
                                    if (popupLabel == 21 && popupAnswer == 1) {
                                        resetProgress();
                                        startFlag = 1;
                                        level = 0;
                                        // A saved acceptance is copied into warningAccepted before
                                        // deciding whether warning dialog 177 has to be shown.
                                        if (bonusUnlocked) {
                                            warningAccepted = bonusUnlocked;
                                        }
                                        if (!firstRun && !warningAccepted) {
                                            openLabel(177);
                                            popupOpen = true;
                                        } else {
                                            nextState = 4;
                                            targetState = 10;
                                        }
                                    }
                                    // Any answer to warning 177 counts as accepted. It is saved,
                                    // and the new game continues into state 10.
                                    if (popupLabel == 177) {
                                        warningAccepted = true;
                                        saveSettings();
                                        nextState = 4;
                                        targetState = 10;
                                    }
                                } else {
                                    navigate();
                                    updateTransition(true);
                                    int key = findPressedKey();
                                    // autoPlayIndex skips the menu and heads to state 20 with a
                                    // new-game flag.
                                    if (autoPlayIndex >= 0) {
                                        startFlag = 1;
                                        nextState = 4;
                                        targetState = 20;
                                    }
                                    // Back (key 19) during an active transition phase other than 0
                                    // or 2 starts the exit countdown.
                                    if (phase != 0 && phase != 2 && transitionTimer != 0 && key == 19) {
                                        exitCounter++;
                                    }
                                    // Keys 18, 5 and 11 activate the selected item only while
                                    // ending. Menu activation clears ending for animated
                                    // exits, so no second choice is taken during one.
                                    if (ending && (key == 18 || key == 5 || key == 11)) {
                                        if (selectedIndex < 0) {
                                            TouchController.suppressedScreen = -1;
                                            break;
                                        }
                                        // Every item except 203 plays sound 28. Then the masked id
                                        // picks the action: 57 goes to state 20, 31 quick-starts a
                                        // game load, 28 goes to state 25, and 23 starts a new game
                                        // or asks for confirmation over a save. Items 24, 204 and
                                        // 205 go to state 30 without extras, and 203 goes to state
                                        // 30 with them.
                                        if ((itemFlags[selectedIndex] & 0xfffffff) != 203) {
                                            queueSound(28);
                                        }
                                        if ((itemFlags[selectedIndex] & 0xfffffff) == 57) {
                                            nextState = 4;
                                            targetState = 20;
                                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 31) {
                                            quickStart = true;
                                            startFlag = 1;
                                            level = 0;
                                            nextState = 1;
                                            targetState = 14;
                                            loadSteps = gameLoadSteps;
                                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 28) {
                                            nextState = 4;
                                            targetState = 25;
                                            cursorMemory[3] = 0;
                                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 23) {
                                            if (hasSavedLevel) {
                                                nextState = 2;
                                                confirmCounter++;
                                            } else {
                                                startFlag = 1;
                                                level = 0;
                                                nextState = 4;
                                                targetState = 10;
                                            }
                                        } else if ((itemFlags[selectedIndex] & 0xfffffff) != 24
                                                && (itemFlags[selectedIndex] & 0xfffffff) != 204
                                                && (itemFlags[selectedIndex] & 0xfffffff) != 205) {
                                            if ((itemFlags[selectedIndex] & 0xfffffff) == 203) {
                                                showExtras = true;
                                                nextState = 4;
                                                targetState = 30;
                                            }
                                        } else {
                                            showExtras = false;
                                            nextState = 4;
                                            targetState = 30;
                                        }
                                        // Type 2 jumps straight to phase 3 and keeps the menu
                                        // active. Every other type animates for 1000 in phase 2
                                        // with the menu locked.
                                        if (nextState == 2) {
                                            phase = 3;
                                        } else {
                                            phase = 2;
                                            transitionTimer = 1000;
                                            ending = false;
                                        }
                                    }
                                }
                                // The confirmation counter goes 1 to 4 over updates, each of which
                                // skips the transition code. Counting the selecting update as the
                                // first, dialog 21 opens on the fourth update, and the counter
                                // then returns to 0.
                                if (confirmCounter > 0 && confirmCounter < 4) {
                                    confirmCounter++;
                                    break;
                                }
                                if (confirmCounter == 4) {
                                    openLabelDialog(21, 0, false);
                                }
                                confirmCounter = 0;
                                // When the transition reports done and the phase is 3,
                                // startAction gets the chosen type, target and load list.
                                // autoPlayIndex forces this on every update.
                                boolean transitionDone = advanceTransition(frameDelta);
                                if (autoPlayIndex >= 0) {
                                    transitionDone = true;
                                    phase = 3;
                                }
                                if (transitionDone) {
                                    needsRedraw = true;
                                    if (phase == 3) {
                                        startAction(nextState, targetState, loadSteps);
                                    }
                                }
                                needsRedraw = true;
                            } else if (exitCounter < 3) {
                                exitCounter++;
                            } else {
                                popupOpen = true;
                                openLabelDialog(20, 0, false);
                                exitCounter = 0;
                            }
                        }
                        if (msg == 2) {
                            // Painting stops while a message or dialog is up, or after exit was
                            // confirmed. Otherwise only layers 1 and 5 are redrawn, and only when
                            // needsRedraw or forceRedraw is set.
                            if (popupOpen || popupLabel == 20 && popupAnswer == 1) {
                                return;
                            }
                            if (needsRedraw || forceRedraw) {
                                renderPage(1);
                                renderPage(5);
                                needsRedraw = false;
                            }
                        }
                        if (msg == 4) {
                            playEffect(8, true);
                        }
                        return;
                    }
                case 8:
                    handleSettingsState(msg);
                    return;
                case 10:
                    handleDifficultyState(msg);
                    return;
                case 11:
                    handlePauseMenu(msg);
                    return;
                case 12:
                    handleGameOptionsMenu(msg);
                    return;
                case 13:
                    handleOptionMenu(msg);
                    return;
                case 14:
                    {
                        // Soft keys depend on whether a dialog is already open when gameplay
                        // starts.
                        if (msg == 0) {
                            if (Script.anySkippableRunning()) {
                                setPending(5, -2, false);
                            } else {
                                setPending(-1, -2, false);
                            }
                            // Only a fresh start from the loading screen resets the play and pause
                            // times; coming back from other states keeps them.
                            if (previousState == 4) {
                                elapsedMs = 0;
                                pauseTime = 0;
                            }
                            loadSteps = null;
                            // An active power-up always plays track 10. Coming back from state 11
                            // never starts a level track here, with or without keepMusic, and
                            // neither does coming from 21. Otherwise levels map in pairs (0 and 7,
                            // 1 and 4, 2 and 6, 3 and 5), and level 8 picks track 1 or 2 by player
                            // flag 8388608 (bit 23).
                            if (Geometry.powerUpActive) {
                                playEffect(10, true);
                            } else if (previousState != 11 || keepMusic) {
                                if (previousState != 21 && previousState != 11) {
                                    switch (level) {
                                        case 0:
                                        case 7:
                                            playEffect(5, false);
                                            break;
                                        case 1:
                                        case 4:
                                            playEffect(6, false);
                                            break;
                                        case 2:
                                        case 6:
                                            playEffect(3, false);
                                            break;
                                        case 3:
                                        case 5:
                                            playEffect(4, false);
                                            break;
                                        case 8:
                                            playEffect(Geometry.player.hasFlag(8388608) ? 1 : 2, false);
                                            break;
                                        default:
                                            playEffect(0, false);
                                            break;
                                    }
                                }
                                keepMusic = false;
                            }
                        }
                        if (msg == 1) {
                            // Power-up time builds up here and ends the power-up once it passes
                            // 8500.
                            if (Geometry.powerUpActive) {
                                powerUpTime += frameDelta;
                            }
                            // A fade-out first loads fadeTimer with transitionDelay, then drops by
                            // transitionStep per update. Each update with time left skips the rest
                            // of gameplay. At 0 or below it opens pendingDialog. For example, a
                            // length of 300 with a step of 50 takes 6 updates.
                            if (fadingOut) {
                                if (fadeTimer > 0) {
                                    fadeTimer -= transitionStep;
                                    needsRedraw = false;
                                    if (fadeTimer > 0) {
                                        break;
                                    }
                                    Script.updateAll();
                                    fadeTimer = 0;
                                    fadedOut = true;
                                    fadingOut = false;
                                    Script.startScript(pendingDialog, 7);
                                } else {
                                    fadeTimer = transitionDelay;
                                }
                            } else if (fadeTimer > 0 && fadeTimer <= transitionDelay) {
                                fadeTimer += transitionStep;
                                needsRedraw = false;
                                if (fadeTimer < transitionDelay) {
                                    break;
                                }
                                fadeTimer = -1;
                                fadedOut = false;
                                if (Script.anySkippableRunning()) {
                                    setPending(5, -2, false);
                                } else {
                                    setPending(-1, -2, false);
                                }
                            }
                            // The camera is centered during the first frames after loading, or
                            // once after resetCamera was set.
                            if ((previousState == 4 || resetCamera) && frameCount <= 1) {
                                resetCamera = false;
                                Geometry.centerCamera();
                            }
                            Geometry.processInput();
                            int key = findPressedKey();
                            // Key sequences that toggle debug features
                            cheats: {
                                // Each sequence keeps its own position. A matching key advances
                                // it, any other real key (not -1) resets it to 0, and no key press
                                // leaves it unchanged. A completed sequence resets and leaves the
                                // block, so only one sequence fires per update.
                                if (cheatArmed && key == debugCode[debugCodePos]) {
                                    if (++debugCodePos == debugCode.length) {
                                        debugCodePos = 0;
                                        // The assignment flips debugMode and tests the new value.
                                        // Turning it on also sets debugUsed. Labels 50 and 55
                                        // announce on and off.
                                        if (debugMode = !debugMode) {
                                            debugUsed = true;
                                        }
                                        popupOpen = true;
                                        if (debugMode) {
                                            openTitle(getLabel(50));
                                            break cheats;
                                        }
                                        openTitle(getLabel(55));
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    debugCodePos = 0;
                                }
                                if (cheatArmed && key == invincibleCode[invincibleCodePos]) {
                                    if (++invincibleCodePos == invincibleCode.length) {
                                        invincibleCodePos = 0;
                                        // Toggles player flag 67108864 (bit 26); label 49
                                        // announces it set and label 54 cleared.
                                        if (Geometry.player.hasFlag(67108864)) {
                                            Geometry.player.removeFlags(67108864);
                                            openTitle(getLabel(54));
                                        } else {
                                            Geometry.player.addFlags(67108864);
                                            openTitle(getLabel(49));
                                        }
                                        popupOpen = true;
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    invincibleCodePos = 0;
                                }
                                if (cheatArmed && key == spawnCode[spawnCodePos]) {
                                    if (++spawnCodePos == spawnCode.length) {
                                        spawnCodePos = 0;
                                        // Spawns kind 1015 at the player's position minus the
                                        // camera offset, with no parent actor.
                                        Geometry.player.query(1015, Geometry.player.centerX() - Geometry.cameraX,
                                                Geometry.player.centerY() - Geometry.cameraY, 0, null);
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    spawnCodePos = 0;
                                }
                                if (cheatArmed && key == bonusCode[bonusCodePos]) {
                                    if (++bonusCodePos == bonusCode.length) {
                                        bonusCodePos = 0;
                                        Geometry.player.counters[3] += 100;
                                        break cheats;
                                    }
                                } else if (key != -1) {
                                    bonusCodePos = 0;
                                }
                                if (cheatArmed && key == stopTimerCode[stopTimerCodePos]) {
                                    if (++stopTimerCodePos == stopTimerCode.length) {
                                        stopTimerCodePos = 0;
                                        // Toggles player flag 33554432 (bit 25). The same flag
                                        // stops the play timer below.
                                        if (Geometry.player.hasFlag(33554432)) {
                                            Geometry.player.removeFlags(33554432);
                                        } else {
                                            Geometry.player.addFlags(33554432);
                                        }
                                        popupOpen = true;
                                    }
                                } else if (key != -1) {
                                    stopTimerCodePos = 0;
                                }
                            }
                            // The frame counter goes up on every gameplay update, including debug
                            // and frozen frames.
                            Geometry.frameCount++;
                            if (debugMode) {
                                Geometry.draw(0);
                                Geometry.updateCamera();
                            } else if (irisRadius < 0) {
                                timerStopped = false;
                                // While the dialog update reports that it is showing, actors are
                                // drawn without being updated, which pauses the world behind the
                                // dialog.
                                if (dialogShowing = Script.updateAll()) {
                                    Geometry.draw(0);
                                } else {
                                    Geometry.updateAll();
                                }
                                // When a dialog starts to block input, one keyReleased for lastKeyCode
                                // is sent, guarded by keyReleasedSent so it is not repeated.
                                // promptDigit is reset only once input is free again.
                                if (Script.anyBusy()) {
                                    if (!keyReleasedSent) {
                                        keyReleased(lastKeyCode);
                                        keyReleasedSent = true;
                                    }
                                    inputBlocked = true;
                                } else {
                                    inputBlocked = false;
                                    promptDigit = -1;
                                    keyReleasedSent = false;
                                }
                                if (Geometry.powerUpActive) {
                                    overlaySprite.setAnimation(18, -1);
                                } else {
                                    overlaySprite.setAnimation(0, -1);
                                }
                                overlaySprite.update(frameDelta);
                            }
                            // In normal frames timerStopped is cleared before the actor update. It
                            // therefore stops the timer only in frames where it is set again after
                            // that point.
                            if (!Geometry.player.hasFlag(33554432) && !timerStopped) {
                                tickCountdown();
                                elapsedMs += frameDelta;
                            }
                            // The hint timer counts down by frameDelta and can go below zero.
                            if (hintTimer > 0) {
                                hintTimer -= frameDelta;
                            }
                            if (Geometry.powerUpActive && powerUpTime > 8500) {
                                Geometry.powerUpActive = false;
                                powerUpTime = 0;
                                restoreMusic(0);
                            }
                            // specialPad stays set only while the player keeps action 196608 with
                            // animation 317.
                            if (currentState == 14 && (!specialPad || Geometry.player.actionWord != 196608 || Geometry.player.mode != 317)) {
                                specialPad = false;
                            }
                            int pauseKey = findPressedKey();
                            // Key 18, or a newly lost focus, pauses into state 11 unless the next
                            // state is 22. interrupted keeps a lasting focus loss from pausing
                            // again; message 4 clears it.
                            if (queuedState != 22 && (pauseKey == 18 || forceRedraw && !interrupted)) {
                                interrupted = true;
                                shutdownSound();
                                queueSound(28);
                                queueState(11);
                            }
                            if (cheatArmed && findPressedKey() == 16) {
                                debugPadVisible = !debugPadVisible;
                            }
                        }
                        if (msg == 2) {
                            // The world is shown except while faded out or during the first frames
                            // after loading, which get an opaque black fill. During a fade, actors
                            // are drawn before the world and the fade overlay goes on top.
                            if (!fadedOut && (previousState != 4 || frameCount > 1)) {
                                if (fadeTimer > 0) {
                                    Geometry.draw(0);
                                    drawFrame();
                                    drawFade();
                                } else {
                                    drawFrame();
                                }
                            } else {
                                screenGraphics.setColor(-16777216);
                                fillRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                            }
                            if (currentState == 14) {
                                // The pad needs unblocked input, no fade and no digit key 1 to 9.
                                // For example, promptDigit -1 gives 47 and the pad is drawn, while
                                // promptDigit 5 gives 53 and it is hidden.
                                if (!inputBlocked && fadeTimer < 0 && (48 + promptDigit <= 48 || 48 + promptDigit > 57)) {
                                    if (!padHidden) {
                                        if ((!vehiclePadHidden || Geometry.player.kind != 8) && !padDisabled) {
                                            if (touchController != null) {
                                                // TouchController.s_Key values 49 to 57 are the character
                                                // codes '1' to '9'. The frame starts as the
                                                // pressed-direction frame and is set to 0 to show
                                                // that direction as unavailable.
                                                int frame = TouchController.keyToDirection();
                                                switch (Geometry.player.kind) {
                                                    case 0:
                                                    case 18:
                                                        // For kinds 0 and 18 the rules apply in order, so
                                                        // later ones win. Keys 7, 8 and 9 are dimmed except
                                                        // 8 while climbing or during action 262144. Keys 1
                                                        // and 3 are dimmed while climbing unless left or
                                                        // right is allowed. vehicleKind 19 dims 1, 4, 6, 7 and
                                                        // 9, and upLocked dims 2.
                                                        if ((TouchController.s_Key == 55 || TouchController.s_Key == 56 || TouchController.s_Key == 57)
                                                                && (TouchController.s_Key != 56 || !climbing) && Geometry.player.actionWord != 262144) {
                                                            frame = 0;
                                                        }
                                                        if ((TouchController.s_Key == 49 || TouchController.s_Key == 51) && climbing) {
                                                            frame = 0;
                                                        }
                                                        if (TouchController.s_Key == 49 && leftAllowed || TouchController.s_Key == 51 && rightAllowed) {
                                                            frame = TouchController.keyToDirection();
                                                        }
                                                        if ((TouchController.s_Key == 49 || TouchController.s_Key == 52 || TouchController.s_Key == 54)
                                                                && vehicleKind == 19) {
                                                            frame = 0;
                                                        }
                                                        if (upLocked && TouchController.s_Key == 50) {
                                                            frame = 0;
                                                        }
                                                        if (vehicleKind == 19 && (TouchController.s_Key == 55 || TouchController.s_Key == 57)) {
                                                            frame = 0;
                                                        }
                                                        drawSpriteAt(uiSheets[0], frame, TouchController.joystickX, TouchController.joystickY);
                                                        break;
                                                    case 8:
                                                        {
                                                            // Vehicles light only 4, 6 and 8. Key 8 is dimmed
                                                            // when jumping is locked and not allowed. When
                                                            // attached to kind 25, 8 and 2 light; with
                                                            // vehicleDiagonal, 1 and 3 light.
                                                            int vehicleFrame;
                                                            if (TouchController.s_Key != 52 && TouchController.s_Key != 54 && TouchController.s_Key != 56) {
                                                                vehicleFrame = 0;
                                                            } else {
                                                                vehicleFrame = TouchController.keyToDirection();
                                                            }
                                                            if (vehicleJumpLocked && !jumpAllowed && TouchController.s_Key == 56) {
                                                                vehicleFrame = 0;
                                                            }
                                                            if (Geometry.touchedVehicle != null && Geometry.touchedVehicle.kind == 25
                                                                    && (TouchController.s_Key == 56 || TouchController.s_Key == 50)) {
                                                                vehicleFrame = TouchController.keyToDirection();
                                                            }
                                                            if ((TouchController.s_Key == 49 || TouchController.s_Key == 51) && vehicleDiagonal) {
                                                                vehicleFrame = TouchController.keyToDirection();
                                                            }
                                                            drawSpriteAt(uiSheets[0], vehicleFrame, TouchController.joystickX, TouchController.joystickY);
                                                            break;
                                                        }
                                                    default:
                                                        drawSpriteAt(uiSheets[0], frame, TouchController.joystickX, TouchController.joystickY);
                                                        break;
                                                }
                                            }
                                            if (vehicleKind == -1) {
                                                drawActionIcon();
                                            }
                                            // Picks the action button frame by player kind. Kind 0
                                            // shows 17, or 18 when padState is 2; with
                                            // noActionIcon it falls through to default, which
                                            // hides the button (-1). Kind 4 keeps the previous
                                            // frame. Kind 8 uses 25 and 26, and kind 18 uses 21
                                            // and 22, where the lit state is padState 1 in vehicleKind
                                            // 19. Disabled cases give -1.
                                            switch (Geometry.player.kind) {
                                                case 0:
                                                    if (!noActionIcon) {
                                                        if (padState >= 0 && padState == 2) {
                                                            if (padState == 2) {
                                                                padFrame = 18;
                                                            }
                                                            break;
                                                        }
                                                        padFrame = 17;
                                                        break;
                                                    }
                                                default:
                                                    padFrame = -1;
                                                    break;
                                                case 4:
                                                    break;
                                                case 8:
                                                    if (!actionsDisabled && !vehicleJumpLocked && !vehicleDiagonal) {
                                                        if (padState >= 0 && padState == 2) {
                                                            if (padState == 2) {
                                                                padFrame = 26;
                                                            }
                                                            break;
                                                        }
                                                        padFrame = 25;
                                                        break;
                                                    }
                                                    padFrame = -1;
                                                    break;
                                                case 18:
                                                    if (!actionsDisabled && !climbing) {
                                                        if (vehicleKind != 19) {
                                                            if (padState >= 0 && padState == 2) {
                                                                if (padState == 2) {
                                                                    padFrame = 22;
                                                                }
                                                                break;
                                                            }
                                                            padFrame = 21;
                                                            break;
                                                        }
                                                        if (padState >= 0 && padState == 1) {
                                                            if (padState == 1) {
                                                                padFrame = 22;
                                                            }
                                                            break;
                                                        }
                                                        padFrame = 21;
                                                        break;
                                                    }
                                                    padFrame = -1;
                                                    break;
                                            }
                                            // padPressed and pressedButton are cleared after every
                                            // paint, so a press must be reported again each frame
                                            // to continue its animation. If not, pressFrames
                                            // returns to 0.
                                            if (!padPressed) {
                                                pressFrames = 0;
                                                drawSpriteAt(uiSheets[0], padFrame, GameConfig.padX, GameConfig.padY);
                                            } else {
                                                pressFrames++;
                                                // Buttons 122, 124 and 126 map to base frames 17, 21
                                                // and 25. Frames 1 to 3 of a press show base + 1,
                                                // and frames 4 to 6 show the base, with the count
                                                // restarting at 6. Any other button draws the normal
                                                // frame.
                                                switch (pressedButton) {
                                                    case 122:
                                                        pressFrame = 17;
                                                        break;
                                                    case 124:
                                                        pressFrame = 21;
                                                        break;
                                                    case 126:
                                                        pressFrame = 25;
                                                        break;
                                                    default:
                                                        drawSpriteAt(uiSheets[0], padFrame, GameConfig.padX, GameConfig.padY);
                                                        pressFrame = -1;
                                                        pressFrames = 0;
                                                        break;
                                                }
                                                if (pressFrames <= 3 && pressFrame != -1) {
                                                    drawSpriteAt(uiSheets[0], pressFrame + 1, GameConfig.padX, GameConfig.padY);
                                                } else if (pressFrames <= 6 && pressFrame != -1) {
                                                    drawSpriteAt(uiSheets[0], pressFrame, GameConfig.padX, GameConfig.padY);
                                                    if (pressFrames == 6) {
                                                        pressFrames = 0;
                                                    }
                                                }
                                                padPressed = false;
                                                pressedButton = -1;
                                            }
                                        }
                                    } else if (specialPad && vehicleKind == -1) {
                                        drawActionIcon();
                                    }
                                }
                                drawHintIcon();
                                // The debug pad is a 2 by 4 grid of cells, each the size of the
                                // first frame of sprites[19]. The top row is labelled 1, 3, 7, 9
                                // and the bottom row 2, 4, 6, 8. Cell k starts at debugPadX +
                                // cellWidth * (2k + 1) / 2, so its label at debugPadX + cellWidth
                                // * (k + 1) sits at the cell's center; for example, with a width
                                // of 40 the first cell spans +20 to +60 and its label is at +40.
                                if (cheatArmed && debugPadVisible) {
                                    int cellWidth = sprites[19].getFrameWidth(sprites[19].getAnimFrame(0, 0));
                                    int cellHeight = sprites[19].getFrameHeight(sprites[19].getAnimFrame(0, 0));
                                    drawRect(screenGraphics, debugPadX + cellWidth / 2, (debugPadY - cellHeight) / 2, cellWidth, cellHeight);
                                    drawRect(screenGraphics, debugPadX + cellWidth * 3 / 2, (debugPadY - cellHeight) / 2, cellWidth, cellHeight);
                                    drawRect(screenGraphics, debugPadX + cellWidth * 5 / 2, (debugPadY - cellHeight) / 2, cellWidth, cellHeight);
                                    drawRect(screenGraphics, debugPadX + cellWidth * 7 / 2, (debugPadY - cellHeight) / 2, cellWidth, cellHeight);
                                    sprites[80].drawString(screenGraphics, "1", debugPadX + cellWidth * 1, debugPadY / 2 + GameConfig.textOffset, 3);
                                    sprites[80].drawString(screenGraphics, "3", debugPadX + cellWidth * 2, debugPadY / 2 + GameConfig.textOffset, 3);
                                    sprites[80].drawString(screenGraphics, "7", debugPadX + cellWidth * 3, debugPadY / 2 + GameConfig.textOffset, 3);
                                    sprites[80].drawString(screenGraphics, "9", debugPadX + cellWidth * 4, debugPadY / 2 + GameConfig.textOffset, 3);
                                    drawRect(screenGraphics, debugPadX + cellWidth / 2, (debugPadY - cellHeight) / 2 + cellHeight, cellWidth, cellHeight);
                                    drawRect(screenGraphics, debugPadX + cellWidth * 3 / 2, (debugPadY - cellHeight) / 2 + cellHeight, cellWidth, cellHeight);
                                    drawRect(screenGraphics, debugPadX + cellWidth * 5 / 2, (debugPadY - cellHeight) / 2 + cellHeight, cellWidth, cellHeight);
                                    drawRect(screenGraphics, debugPadX + cellWidth * 7 / 2, (debugPadY - cellHeight) / 2 + cellHeight, cellWidth, cellHeight);
                                    sprites[80].drawString(screenGraphics, "2", debugPadX + cellWidth * 1, debugPadY / 2 + GameConfig.textOffset + cellHeight, 3);
                                    sprites[80].drawString(screenGraphics, "4", debugPadX + cellWidth * 2, debugPadY / 2 + GameConfig.textOffset + cellHeight, 3);
                                    sprites[80].drawString(screenGraphics, "6", debugPadX + cellWidth * 3, debugPadY / 2 + GameConfig.textOffset + cellHeight, 3);
                                    sprites[80].drawString(screenGraphics, "8", debugPadX + cellWidth * 4, debugPadY / 2 + GameConfig.textOffset + cellHeight, 3);
                                }
                            }
                        }
                        if (msg == 4) {
                            interrupted = false;
                        }
                        if (msg == 5) {
                            interrupted = true;
                        }
                        return;
                    }
                case 15:
                    handleCreditsState(msg);
                    return;
                case 17:
                    handleHardModeNotice(msg);
                    return;
                case 19:
                    updateResults(msg);
                    return;
                case 20:
                    handleLevelSelect(msg);
                    return;
                case 21:
                    updateDialog(msg);
                    return;
                case 22:
                    updateGameOver(msg);
                    return;
                case 23:
                    handleStageState(msg);
                    return;
                case 24:
                    handleError(msg);
                    return;
                case 25:
                    handleOptionsState(msg);
                    return;
                case 26:
                    handleHelpState(msg);
                    return;
                case 27:
                    handleEndingScreen(msg);
                    return;
                case 28:
                    handleLevelMenu(msg);
                    return;
                case 29:
                    updateMessageScreen(msg);
                    return;
                case 30:
                    updateMenuScreen(msg);
                    return;
                default:
                    {
                        new StringBuffer().append("State [").append(currentState).append("] is undefined. Message sent was: ")
                                .append(msg);
                        break;
                    }
            }
            return;
        } catch (Exception ex) {
            // The trace is printed and the message is dropped; the state machine keeps running on
            // the next call.
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Darkens the world and actors by how far the fade has run: clear when fadeTimer equals
     * transitionDelay, and black at 0.
     */
    private static void drawFade() {
        fillTable((255 - 255 * fadeTimer / transitionDelay) << 24);
        fillClippedRect(screenGraphics, 0, 0, logicalWidth, logicalHeight);
    }

    /**
     * Starts the level's own music again once the power-up track ends, with the same pairs as on
     * gameplay entry. A level without a track of its own plays the given one.
     */
    private static void restoreMusic(int track) {
        switch (level) {
            case 0:
            case 7:
                track = 5;
                break;
            case 1:
            case 4:
                track = 6;
                break;
            case 2:
            case 6:
                track = 3;
                break;
            case 3:
            case 5:
                track = 4;
                break;
            case 8:
                track = Geometry.player.hasFlag(8388608) ? 1 : 2;
                break;
        }
        playEffect(track, false);
    }

/*
 * Reads numbered entries out of a multi-part resource archive and draws primitives on a display
 * whose axes are swapped, either through the MIDP Graphics or into Animation's pixel buffer. The
 * archive's first part holds a header of entry ranges and per-part offset tables. seekTo finds an
 * entry's part and byte offset, reopening or skipping the stream while tracking streamPos, and
 * decodeBlock then reads the entry raw or runs an LZMA range decoder over it. The decoder keeps
 * its input, output, probabilities and range state in static fields, so only one decode can run at
 * a time. Every drawing helper maps a logical rectangle (x, y, w, h) to device (canvasWidth - y -
 * h, x, h, w) and takes the pixel-buffer path whenever Animation.pixelBuffer is non-null.
 */

	public static int currentMenuId;
	public static int stateCode;
	public static int stateFlags;
	private static byte[] workBytes;
	static boolean visible;
	static long timestamp;
	private static int[] intTable;
	private static byte[] byteTable;
	private static String subtitle;
	// Flip extent used by drawRect
	static int fixedWidth = ScreenSize.screenHeight;
	
	// Reads a block; blocks flagged as compressed are LZMA-decoded
	private static final byte[] decodeBlock(int blockIndex)
	{
		// seekTo leaves the stream just past the entry's flag byte, sets compressed from that flag
		// and returns the remaining payload length.
		int size = seekTo(blockIndex);
		byte[] result = null;
		if (compressed)
		{
			try
			{
				// One spare byte is allocated beyond the payload and filled with 0xFF below, so a
				// normalisation read one byte past the stored data stays inside the array.
				byte[] header = new byte[size + 1];
				readFully(dataStream, header, 0, size);
				int dataLength = 0;
				// Header bytes 5 to 8 hold the decoded length little-endian, and only these four
				// bytes are used. Example: 00 10 00 00 gives 4096.
				for (int k = 0; k < 4; k++) {
					dataLength += (header[k + 5] & 0xFF) << (k << 3);
				}
				int props;
				// The properties byte packs three values as (pb * 5 + lp) * 9 + lc. Example: 93
				// gives pb = 2, a remainder of 3, lp = 0 and lc = 3.
				int pb = (props = header[0] & 0xFF) / 45;
				int rest;
				int lp = (rest = props % 45) / 9;
				int lc = rest % 9;
				// Shift binds looser than plus, so this is 768 << (lc + lp): 1846 fixed
				// probabilities followed by 768 per literal context. With lc = 3 and lp = 0 that
				// is 1846 + 6144 = 7990.
				int probCount = 1846 + (768 << lc + lp);
				
				outBuffer = new byte[dataLength];
				probs = new short[probCount];
				int twice = probCount << 1;
				int literalProbs = 1846 + (768 << lc + lp);
				// state tracks the kinds of the last few symbols and picks which probability sets
				// are used. rep0 to rep3 are the four most recent match distances, and all start
				// at 1.
				int state = 0;
				boolean afterMatch = false;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int outPos = 0;
				// These masks select the low pb and lp bits of the output position for
				// position-dependent contexts. With pb = 2, positions 0 to 3 give contexts 0 to 3,
				// and the pattern then repeats.
				int pbMask = (1 << pb) - 1;
				int lpMask = (1 << lp) - 1;
				if (twice >= literalProbs << 1)
				{
					// Every probability starts at 1024, an even split on the 2048 scale.
					for (int idx = 0; idx < literalProbs; idx++)
						probs[idx] = 1024;
					inBuffer = header;
					inLength = header.length;
					// Range-coded input begins after the 13-byte header. Its first five bytes
					// prime rangeCode, with the range set to its 32-bit maximum.
					inPos = 13;
					rangeCode = 0;
					rangeSize = 4294967295L;
					header[inLength - 1] = -1;
					for (int idx = 0; idx < 5; idx++)
						rangeCode = rangeCode << 8 | inBuffer[inPos++] & 0xFF;
					while (outPos < dataLength)
					{
						int idx = outPos & pbMask;
						// The first bit, drawn from a set indexed by state and position context,
						// separates a literal byte (0) from a match (1).
						if (decodeBit(0 + (state << 4) + idx) == 0)
						{
							// Literal probabilities are chosen by the low lp bits of the position
							// and the top lc bits of the previous byte, 768 per context. Example:
							// lc = 3, lp = 0 and previous byte 0xC5 give 0xC5 >> 5 = 6, so base is
							// 1846 + 4608 = 6454.
							int base = 1846 + 768 * (((outPos & lpMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
							// After a literal the state falls back toward 0: states below 4 become
							// 0, states 4 to 9 lose 3, and higher states lose 6.
							if (state < 4)
								state = 0;
							else if (state < 10) {
								state -= 3;
							} else
								state -= 6;
							// Directly after a match, the byte at distance rep0 guides decoding.
							// Each bit uses a probability chosen by the matching bit of that byte
							// until the first disagreement, and the plain literal tree then
							// finishes the remaining bits.
							if (afterMatch) {
								byte matchByte = outBuffer[outPos - rep0];
								int sym = 1;
								do {
									int matchBit = matchByte >> 7 & 0x1;
									matchByte <<= 1;
									int decoded = decodeBit(base + (matchBit + 1 << 8) + sym);
									sym = sym << 1 | decoded;
									if (matchBit != decoded) {
										while (sym < 256)
											sym = sym << 1 | decodeBit(base + sym);
										break;
									}
								} while (sym < 256);
								prevByte = sym & 0xFF;
								afterMatch = false;
							} else {
								int sym = 1;
								// A plain literal is eight bits read down a binary tree; sym
								// starts at 1 and ends as 256 plus the byte.
								while ((sym = sym << 1 | decodeBit(base + sym)) < 256) {}
								prevByte = sym & 0xFF;
							}
							outBuffer[(outPos++)] = (byte)prevByte;
						} else {
							afterMatch = true;
							int len;
							// A 1 here reuses a stored distance instead of decoding a new one.
							if (decodeBit(state + 192) == 1) {
								if (decodeBit(state + 204) == 0) {
									// When rep0 is chosen, a further 0 copies exactly one byte
									// from distance rep0 and skips length decoding.
									if (decodeBit(240 + (state << 4) + idx) == 0) {
										state = state < 7 ? 9 : 11;
										prevByte = outBuffer[(outPos - rep0)] & 0xFF;
										outBuffer[(outPos++)] = (byte)prevByte;
										continue;
									}
								} else { int dist;
										// Choosing rep1, rep2 or rep3 moves that distance to the
										// front and shifts the newer ones back one place, so the
										// four stay ordered by recency.
										if (decodeBit(state + 216) == 0) {
											dist = rep1;
										} else {
											if (decodeBit(state + 228) == 0) {
												dist = rep2;
											} else {
												dist = rep3;
												rep3 = rep2;
											}
											rep2 = rep1;
										}
										rep1 = rep0;
										rep0 = dist;
								}
								// Repeated matches use the length coder at 1332, and new matches
								// use the one at 818.
								len = decodeLength(1332, idx);
								state = state < 7 ? 8 : 11;
							} else
							{
								// A new distance pushes the history back one place, and rep3's old
								// value is dropped.
								rep3 = rep2;
								rep2 = rep1;
								rep1 = rep0;
								state = state < 7 ? 7 : 10;
								len = decodeLength(818, idx);
								
								int slot;
								// The distance slot is a 6-bit tree whose probability set depends
								// on the decoded length, capped at 3. Slots 0 to 3 are the
								// distance itself.
								if ((slot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
									// Higher slots carry the top two bits of the distance and the
									// count of lower bits that follow. Example: slot 9 gives shift
									// 3 and base 24, so the distance lies in 24 to 31 before the
									// final increment.
									int shift = (slot >> 1) - 1;
									int base3 = (2 | slot & 0x1) << shift;
									if (slot < 14) {
										rep0 = base3 + decodeReverse(base3 + 688 - slot - 1, shift);
									} else {
										// Large slots send all but the lowest four bits with a
										// fixed probability of one half by halving the range; the
										// last four bits come from the reverse tree at 802.
										int direct = shift - 4;
										long rng = rangeSize;
										long cd = rangeCode;
										int dist = 0;
										for (int bit = direct; bit > 0; bit--) {
											rng >>= 1;
											dist <<= 1;
											if (cd >= rng) {
												cd -= rng;
												dist |= 1;
											}
											if (rng < 16777216L) {
												rng <<= 8;
												cd = cd << 8 | inBuffer[(inPos++)] & 0xFF;
											}
										}
										rangeSize = rng;
										rangeCode = cd;
										rep0 = base3 + (dist << 4) + decodeReverse(802, 4);
									}
								} else rep0 = slot;
								// Stored distances are one more than the decoded value, so slot 0
								// copies the byte just written.
								rep0++;
							}
							// Decoded length 0 stands for the shortest match of 2 bytes, and the
							// copy stops early once the output is full. When rep0 is smaller than
							// the length, the copy overlaps itself and repeats the most recent
							// bytes.
							len += 2;
							do { prevByte = outBuffer[(outPos - rep0)] & 0xFF;
								outBuffer[(outPos++)] = (byte)prevByte;
							} while ((--len > 0) && (outPos < dataLength));
						}
					}
				}
				// The decoder buffers are dropped before returning so their memory can be
				// reclaimed between blocks.
				probs = null;
				inBuffer = null;
				System.gc();
				// streamPos advances by the payload size only here. If anything above throws, the
				// exception is swallowed, streamPos is left unchanged and null is returned.
				streamPos += size;
				result = outBuffer;
				outBuffer = null;
			}
			catch (Exception ex) {}
		}
		else
		{
			// Uncompressed payloads are copied straight from the stream, and readFully advances
			// streamPos.
			readFully(result = new byte[size], 0, result.length);
		}
		return result;
	}
	
	/**
	 * Loads the offset table for currentBlock as count + 1 little-endian 32-bit values, where
	 * count is the number of entries in that part. Example: starts {0, 40} with a total of 70 give
	 * part 1 thirty entries and 31 offsets.
	 */
	private static final void readOffsets()
	{
		int count;
		if (currentBlock == numBlocks - 1)
			count = entryCount - blockStarts[currentBlock];
		else {
			count = blockStarts[(currentBlock + 1)] - blockStarts[currentBlock];
		}
		blockOffsets = new int[count + 1];
		for (int k = 0; k < count + 1; k++)
			blockOffsets[k] = (readByte() & 0xFF | (readByte() & 0xFF) << 8 | ((readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24));
	}
	
	/**
	 * Opens a named archive as a class resource and reads its header: the total, the part count,
	 * each part's first entry, and then part 0's offsets. Opening the name that is already open
	 * does nothing, so seekTo clears resourceName first to force a reread.
	 */
	static final void openArchive(String name)
	{
		sourceType = 1;
		if ((resourceName == null) || (name == null) || (name.compareTo(resourceName) != 0))
		{
			closeArchive();
			resourceName = name;
			archiveBytes = null;
			archiveOffset = 0;
			dataStream = openStream(resourceName);
			
			entryCount = (short)readShort();
			blockStarts = new short[numBlocks = (short)readShort()];
			for (int k = 0; k < numBlocks; k++)
				blockStarts[k] = (short)readShort();
			currentBlock = 0;
			readOffsets();
		}
	}
	
	/**
	 * Returns null for source type 2 or an unknown type, and also when the resource is not found.
	 */
	private static InputStream openStream(String path)
	{
		InputStream stream = null;
		if (sourceType == 3) {
			stream = new ByteArrayInputStream(archiveBytes, archiveOffset, archiveBytes.length - archiveOffset);
		} else if ((sourceType != 2) && (sourceType == 1)) {
			// The lookup goes through the String class, so a path without a leading slash is
			// resolved relative to the java.lang package.
			stream = "".getClass().getResourceAsStream(path);
		}
		return stream;
	}
	
	/**
	 * Closes the current stream and, for an in-memory archive, drops its bytes before requesting
	 * garbage collection.
	 */
	private static final void closeArchive()
	{
		closeStream();
		if (sourceType == 3)
			archiveBytes = null;
		System.gc();
	}
	
	/**
	 * streamPos is reset even when no stream was open, so the next opened stream starts counting
	 * from zero.
	 */
	private static final void closeStream()
	{
		if (dataStream != null)
		{
			try
			{
				dataStream.close();
			} catch (Exception ex) {}
			dataStream = null;
		}
		streamPos = 0;
	}
	
	/**
	 * Positions dataStream at an entry and returns its payload length. The part is the last one
	 * whose first index is not above blockIdx. Changing part reopens the stream (for part 0 by
	 * reopening the archive, which rereads its offsets) and loads that part's offsets. Example:
	 * starts {0, 40, 90} and entry 57 give part 1 and relative index 17.
	 */
	private static final int seekTo(int blockIdx)
	{
		int block;
		
		for (block = numBlocks - 1; (block >= 0) && (blockStarts[block] > blockIdx); block--) {}
		
		if (currentBlock != block)
		{
			currentBlock = block;
			closeArchive();
			if (currentBlock == 0)
			{
				String prevName = resourceName;
				resourceName = null;
				openArchive(prevName);
			}
			else
			{
				dataStream = openStream(resourceName + "." + currentBlock);
				readOffsets();
			}
		} else if (dataStream == null) {
			if (currentBlock == 0)
			{
				String prevName = resourceName;
				resourceName = null;
				openArchive(prevName);
			} else {
				dataStream = openStream(resourceName + "." + currentBlock);
			}
		}
		// rel indexes blockOffsets, and the entry spans offsets rel to rel + 1, including its flag
		// byte.
		int rel = blockIdx - blockStarts[currentBlock];
		int len = blockOffsets[(rel + 1)] - blockOffsets[rel];
		
		int skip = blockOffsets[rel];
		if (streamPos != skip)
		{
			// Streams only move forward, so a target behind the current position reopens the part
			// and skips from zero; otherwise only the gap is skipped.
			if (streamPos > skip)
			{
				closeStream();
				if (currentBlock == 0) {
					dataStream = openStream(resourceName);
				} else
					dataStream = openStream(resourceName + "." + currentBlock);
			} else {
				skip -= streamPos;
			}
			skipBytes(skip);
		}
		compressed = false;
		if (len > 0)
		{
			int first = readByte() & 0xFF;
			lastByte = first;
			// A flag byte of 127 or more marks a compressed payload, and lastByte keeps the flag
			// minus 127. The returned length excludes the flag byte, and an empty entry returns 0
			// without reading one.
			if (first >= 127)
			{
				lastByte -= 127;
				compressed = true;
			}
			len--;
		}
		return len;
	}
	
	/**
	 * Returns the entry's bytes, decompressed when flagged, or null if decompression failed.
	 */
	static final byte[] loadBlock(int blockIndex)
	{
		return decodeBlock(blockIndex);
	}
	
	/**
	 * Advances the stream by count bytes. In-memory streams use skip and count the bytes here;
	 * resource streams read through a 256-byte scratch buffer, where readFully counts them.
	 */
	private static final void skipBytes(int count)
	{
		if (count == 0)
			return;
		if (sourceType == 3)
		{
			streamPos += count;
			try
			{
				for (; count > 0; count = (int)(count - dataStream.skip(count))) {}
			} catch (Exception ex) {}
			return;
		}
		if (skipBuffer == null)
			skipBuffer = new byte[256];
		for (; count > 256; count -= 256)
			readFully(skipBuffer, 0, 256);
		if (count > 0)
			readFully(skipBuffer, 0, count);
	}
	
	/**
	 * Returns the next byte, or -1 at end of stream; a read exception returns 0. streamPos always
	 * advances by one.
	 */
	private static final int readByte()
	{
		int value = 0;
		try
		{
			value = dataStream.read();
		} catch (Exception ex) {}
		streamPos += 1;
		return value;
	}
	
	/**
	 * Little-endian: bytes 0x34 then 0x12 give 0x1234.
	 */
	private static final int readShort()
	{
		return readByte() & 0xFF | (readByte() & 0xFF) << 8;
	}
	
	/**
	 * Loops until count bytes arrive, since read may return fewer. streamPos always advances by
	 * the full count, and exceptions are swallowed, leaving the rest of the buffer as it was.
	 */
	private static final int readFully(byte[] buffer, int offset, int count)
	{
		int pos = 0;int remaining = count;
		try {
			while (remaining > 0)
			{
				int read = dataStream.read(buffer, pos, remaining);
				remaining -= read;
				pos += read;
			}
		}
		catch (Exception ex) {}
		streamPos += count;
		return count;
	}
	
	/**
	 * Reads one serialized value from an entry, decompressing it first when flagged; readValue
	 * then parses either the decoded bytes or the stream directly.
	 */
	private static final Object readObject(int index)
	{
		seekTo(index);
		Object result = null;
		bytesRead = 0;
		if (compressed)
		{
			byte[] data = decodeBlock(index);
			result = readValue(new ByteArrayInputStream(data));
		}
		else
		{
			result = readValue(dataStream);
			streamPos += bytesRead;
		}
		return result;
	}
	
	/**
	 * Loads the string table from its own resource once: a count byte, then for each entry a
	 * length byte and that many bytes, so counts and lengths are limited to 255. The archive
	 * stream and its streamPos are saved before and restored after.
	 */
	private static final void loadStrings(String name)
	{
		if (cachedBytes == null)
		{
			InputStream saved = dataStream;
			int savedPos = streamPos;
			dataStream = openStream(name);
			int count;
			cachedBytes = new byte[count = readByte()][];
			for (int i = 0; i < count; i++)
			{
				int size = readByte();
				cachedBytes[i] = new byte[size];
				readFully(cachedBytes[i], 0, size);
			}
			try
			{
				dataStream.close();
			} catch (Exception ex) {}
			dataStream = saved;
			streamPos = savedPos;
		}
	}
	
	/**
	 * loadStrings must have run first. Out-of-range indices and undecodable bytes both yield an
	 * empty string.
	 */
	static final String getString(int index)
	{
		if (index >= cachedBytes.length)
			return "";
		try
		{
			return new String(cachedBytes[index], "UTF-8");
		} catch (Exception ex) {}
		return "";
	}
	
	/**
	 * Decodes one bit with an adaptive probability p. The range is split at (range >> 11) * p: a
	 * code below the split is 0 and moves p up by 1/32 of its distance to 2048; otherwise the bit
	 * is 1 and p drops by 1/32 of itself. When the range falls below 2^24, one input byte is
	 * shifted in. Example: range 0xFFFFFFFF with p 1024 splits at about half.
	 */
	private static final int decodeBit(int index)
	{
		long bound = (rangeSize >> 11) * probs[index];
		if (rangeCode < bound) {
			rangeSize = bound;
			probs[index] += (2048 - probs[index] >> 5);
			if (rangeSize < 16777216L) {
				rangeCode = rangeCode << 8 | inBuffer[(inPos++)] & 0xFF;
				rangeSize <<= 8; }
			return 0;
		}
		rangeSize -= bound;
		rangeCode -= bound;
		probs[index] -= (probs[index] >> 5);
		if (rangeSize < 16777216L) {
			rangeCode = rangeCode << 8 | inBuffer[(inPos++)] & 0xFF;
			rangeSize <<= 8; }
		return 1;
	}
	
	/**
	 * Decodes bits most significant first down a tree rooted at base + 1, and removes the leading
	 * 1 at the end. Example: bits = 3 reading 1, 0, 1 ends at 13 and returns 5.
	 */
	private static final int decodeBits(int base, int bits)
	{
		int result = 1;
		for (int k = bits; k > 0; k--) {
			result = (result << 1) + decodeBit(base + result);
		}
		return result - (1 << bits);
	}
	
	/**
	 * Decodes match length minus two with a three-level coder. Values 0 to 7 and 8 to 15 use 3-bit
	 * trees chosen by position context, 8 entries each, and 16 to 271 use one shared 8-bit tree.
	 */
	private static final int decodeLength(int base, int posCtx)
	{
		if (decodeBit(base) == 0)
			return decodeBits(base + 2 + (posCtx << 3), 3);
		if (decodeBit(base + 1) == 0)
			return 8 + decodeBits(base + 130 + (posCtx << 3), 3);
		return 16 + decodeBits(base + 258, 8);
	}
	
	/**
	 * Works like decodeBits, but builds the value least significant bit first. Example: bits 1, 1,
	 * 0 give 3.
	 */
	private static final int decodeReverse(int base, int count)
	{
		int m = 1;int value = 0;
		for (int bitIndex = 0; bitIndex < count; bitIndex++) {
			int bit = decodeBit(base + m);
			m = (m << 1) + bit;
			value |= bit << bitIndex; }
		return value;
	}
	
	
	/**
	 * In pixel-buffer mode the clip is held in Animation's fields rather than in the Graphics.
	 * Returns the device clip's y, which under the axis swap is the logical x of the clip.
	 */
	static final int getLogicalClipX(Graphics graphics)
	{
		if (Animation.pixelBuffer != null)
			return Animation.clipY;
		return graphics.getClipY();
	}
	
	/**
	 * Inverts the flip: the result is canvasWidth minus the device clip's right edge. Example:
	 * width 240, clip x 40 and clip width 100 give 100.
	 */
	static final int getLogicalClipY(Graphics graphics) {
		if (Animation.pixelBuffer != null)
			return Animation.canvasWidth - Animation.clipX - Animation.clipWidth;
		return Animation.canvasWidth - graphics.getClipX() - graphics.getClipWidth();
	}
	
	/**
	 * Returns the device clip height, which equals the logical clip's w under the axis swap.
	 */
	static final int getLogicalClipWidth(Graphics graphics) {
		if (Animation.pixelBuffer != null)
			return Animation.clipHeight;
		return graphics.getClipHeight();
	}
	
	/**
	 * Returns the device clip width, which equals the logical clip's h.
	 */
	static final int getLogicalClipHeight(Graphics graphics) {
		if (Animation.pixelBuffer != null)
			return Animation.clipWidth;
		return graphics.getClipWidth();
	}
	
	/**
	 * Narrows the clip to a logical rectangle mapped to device coordinates. Example: width 240 and
	 * logical (10, 20, 50, 30) map to (190, 10, 30, 50). In pixel-buffer mode, sizes become right
	 * and bottom edges; the larger start and the smaller end are kept, and the edges are then
	 * turned back into sizes.
	 */
	static final void intersectClip(Graphics graphics, int x, int y, int w, int h) {
		int flippedX = Animation.canvasWidth - y - h;
		if (Animation.pixelBuffer != null)
		{
			Animation.clipWidth += Animation.clipX;
			Animation.clipHeight += Animation.clipY;
			
			int right = h + flippedX;
			int bottom = w + x;
			Animation.clipX = (Animation.clipX > flippedX ? Animation.clipX : flippedX);
			Animation.clipY = (Animation.clipY > x ? Animation.clipY : x);
			Animation.clipWidth = (Animation.clipWidth < right ? Animation.clipWidth : right);
			Animation.clipHeight = (Animation.clipHeight < bottom ? Animation.clipHeight : bottom);
			Animation.clipWidth -= Animation.clipX;
			Animation.clipHeight -= Animation.clipY;
			return;
		}
		graphics.clipRect(flippedX, x, h, w);
	}
	
	/**
	 * Replaces the clip with the mapped rectangle, either in Animation's fields or on the
	 * Graphics.
	 */
	static final void setClipRect(Graphics graphics, int x, int y, int w, int h) {
		int flippedX = Animation.canvasWidth - y - h;
		if (Animation.pixelBuffer != null) {
			Animation.clipX = flippedX;
			Animation.clipY = x;
			Animation.clipWidth = h;
			Animation.clipHeight = w;
			return; }
		graphics.setClip(flippedX, x, h, w);
	}
	
	/**
	 * Maps each endpoint (px, py) to (canvasWidth - py - 1, px). The -1 keeps a single-pixel
	 * column inside the screen, whereas rectangles subtract their size instead.
	 */
	static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
		int deviceX1 = Animation.canvasWidth - y1 - 1;
		int deviceX2 = Animation.canvasWidth - y2 - 1;
		if (Animation.pixelBuffer != null)
		{
			Animation.drawLinePixels(Animation.pixelBuffer, Animation.bufferOffset, Animation.bufferStride, Animation.bufferLength, deviceX1, x1, deviceX2, x2, 0xFF000000 | graphics.getColor());
			return;
		}
		
		graphics.drawLine(deviceX1, x1, deviceX2, x2);
	}
	
	/**
	 * 0xFF000000 forces an opaque alpha, since getColor returns only the RGB bits.
	 */
	static final void fillRect(Graphics graphics, int x, int y, int w, int h) {
		int flippedX = Animation.canvasWidth - y - h;
		if (Animation.pixelBuffer != null) {
			Animation.fillRectPixels(Animation.pixelBuffer, Animation.bufferOffset, Animation.bufferStride, Animation.bufferLength, flippedX, x, h, w, 0xFF000000 | graphics.getColor());
			return;
		}
		
		graphics.fillRect(flippedX, x, h, w);
	}
	
	/**
	 * Mirrors against fixedWidth instead of canvasWidth, one pixel further in than fillRect.
	 */
	static final void drawRect(Graphics graphics, int x, int y, int w, int h) {
		int flippedX = fixedWidth - y - h - 1;
		if (Animation.pixelBuffer != null) {
			Animation.drawRectPixels(Animation.pixelBuffer, Animation.bufferOffset, Animation.bufferStride, Animation.bufferLength, flippedX, x, h, w, 0xFF000000 | graphics.getColor());
			return;
		}
		
		graphics.drawRect(flippedX, x, h, w);
	}
	
	/**
	 * Uses the same mapping as fillRect and turns the start angle back by 90 degrees to follow the
	 * swapped axes. It always draws through the Graphics, even in pixel-buffer mode.
	 */
	static final void fillArc(Graphics graphics, int x, int y, int w, int h, int startAngle, int arcAngle) {
		int arcX = Animation.canvasWidth - y - h;
		startAngle -= 90;
		graphics.fillArc(arcX, x, h, w, startAngle, arcAngle);
	}
	
	/**
	 * Draws the outline counterpart of fillArc with the same mapping.
	 */
	static final void drawArc(Graphics graphics, int x, int y, int w, int h, int startAngle, int arcAngle) {
		int arcX = Animation.canvasWidth - y - h;
		startAngle -= 90;
		graphics.drawArc(arcX, x, h, w, startAngle, arcAngle);
	}
	
	/**
	 * With a pixel buffer, the image is drawn in horizontal strips through a scratch array from
	 * Animation.takeBuffer, each strip holding as many full rows as fit. Example: width 100,
	 * height 250 and a 12000-int array give strips of 120, 120 and 10 rows, and the loop ends when
	 * no rows remain. Otherwise the image is drawn with anchor 20, which is top-left.
	 */
	static final void drawImage(Graphics graphics, Image image, int x, int y, int extra, boolean clipped)
	{
		if (Animation.pixelBuffer != null)
		{
			int width = image.getWidth();
			int height = image.getHeight();
			int[] pixels;
			int rows = (pixels = Animation.takeBuffer(null)).length / width;
			int rowStart = 0;
			while (rows != 0)
			{
				rows = rows < height - rowStart ? rows : height - rowStart;
				readImagePixels(image, pixels, 0, width, 0, rowStart, width, rows);
				// Each strip is passed in logical coordinates with mirroring on, so drawRgb
				// applies the same axis swap as the other helpers.
				drawRgb(graphics, pixels, 0, width, x, y + rowStart, width, rows, false, true, 0, -1, true);
				
				rowStart += rows;
			}
			return;
		}
		try
		{
			graphics.drawImage(image, x, y, 20);
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Draws the three edges through the mapped drawLine, then fills the triangle on the Graphics
	 * with corners mapped as (canvasWidth - y, x).
	 */
	static final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		drawLine(graphics, x1, y1, x2, y2);
		drawLine(graphics, x1, y1, x3, y3);
		drawLine(graphics, x3, y3, x2, y2);
		graphics.fillTriangle(Animation.canvasWidth - y1, x1, Animation.canvasWidth - y2, x2, Animation.canvasWidth - y3, x3);
	}
	
	/**
	 * Draws an ARGB array at a logical position. Mirroring maps the position like a rectangle and
	 * adds the axis-swap bit 4 to the transform; when the transform already swaps, it removes bit
	 * 4 and toggles bits 1 and 2 instead.
	 */
	static final void drawRgb(Graphics graphics, int[] pixels, int offset, int scanlen, int x, int y, int width, int height, boolean hasAlpha, boolean alphaPremult, int transform, int anchor, boolean mirrored)
	{
		if (mirrored)
		{
			// The extent along the mirrored axis is the height, or the width when the caller's
			// transform already swaps axes.
			int pivot = height;
			if ((transform & 0x4) != 0) {
				pivot = width;
				
				int t1;
				int t2;
				if (((t1 = transform & 0xFFFFFFFB) & 0x2) != 0)
					t2 = t1 & 0xFFFFFFFD;
				else
					t2 = t1 | 0x2;
				if ((t2 & 0x1) != 0)
					transform = t2 & 0xFFFFFFFE;
				else
					transform = t2 | 0x1;
			} else {
				transform |= 4;
			}
			
			int tx = x;
			x = Animation.canvasWidth - y - pivot;
			y = tx;
		}
		if (Animation.pixelBuffer != null)
		{
			// The alpha mode passed on is 0 without alpha, 1 with alpha, and 2 when alphaPremult
			// is also set.
			Animation.drawRgbPixels(Animation.pixelBuffer, Animation.bufferOffset, Animation.bufferStride, Animation.bufferLength, x, y, pixels, width, height, hasAlpha ? (alphaPremult ? 2 : 1) : 0, transform, -1);
			return;
		}
		if (transform != 0)
		{
			int swap = 0;
			// With an axis swap, the transformed array is the old height wide and the old width
			// tall, and scanlen is set to the new width.
			if ((transform & 0x4) != 0) {
				swap = width;
				width = height;
				height = scanlen;
				scanlen = width;
			}
			
			pixels = Animation.transform(pixels, width, height, transform, null);
			
			if ((transform & 0x4) != 0) {
				height = swap;
			}
		}
		// The translation is removed and added back into the position, so the image lands at x, y
		// in the caller's translated space and the Graphics ends with its translation unchanged.
		int translateX = graphics.getTranslateX();int translateY = graphics.getTranslateY();
		graphics.translate(-translateX, -translateY);
		graphics.drawRGB(pixels, offset, scanlen, x + translateX, y + translateY, width, height, hasAlpha);
		graphics.translate(translateX, translateY);
	}

/*
 * Gathers static helpers for a Canvas-based MIDlet: little-endian packing of values into byte
 * arrays, a recursive decoder for typed arrays read from a stream, loading of string banks from an
 * archive, message formatting, single-record RMS storage, and drawing of filled and translucent
 * rectangles. String banks go from raw bytes to decoded String tables. loadBank reads counts,
 * offsets and data into shared per-bank arrays. buildBankStrings then decodes every entry through
 * getLabel and drops the raw arrays. A label index uses its bits above the low ten to pick the
 * bank and its low ten bits to pick the entry. fillClippedRect draws from the shared fill buffer,
 * so fillTable must have filled it first. All state lives in static fields, so every caller shares
 * it.
 */


    public static int index;

    private static byte[] workBuffer;

    public static boolean enabled;

    private static boolean ready;

    private static boolean[] loadedFlags;

    public static final void readImagePixels(Image image, int[] pixels, int offset, int scanlength, int x, int y, int width, int height) {
        image.getRGB(pixels, offset, scanlength, x, y, width, height);
    }

    static int writeByte(byte[] bytes, int offset, byte value) {
        bytes[offset++] = value;
        return offset;
    }

    /**
     * Stores the low byte first and returns the offset advanced by two, so calls can be chained;
     * writing 0x1234 at 0 stores 0x34 then 0x12 and returns 2.
     */
    static int writeShort(byte[] bytes, int offset, short value) {
        bytes[offset++] = (byte) (value);
        bytes[offset++] = (byte) (value >>> 8);
        return offset;
    }

    static int writeInt(byte[] bytes, int offset, int value) {
        bytes[offset++] = (byte) (value);
        bytes[offset++] = (byte) (value >>> 8);
        bytes[offset++] = (byte) (value >>> 16);
        bytes[offset++] = (byte) (value >>> 24);
        return offset;
    }

    static byte readByte(byte[] bytes, int offset) {
        return bytes[offset];
    }

    /**
     * Reverses writeShort. Each byte is masked so it does not sign-extend before the two are
     * joined; bytes 0xFF,0xFF read back as -1.
     */
    static short readShort(byte[] bytes, int offset) {
        short low = (short) ((bytes[offset++] & 0xFF));
        short high = (short) ((bytes[offset] & 0xFF) << 8);
        return (short) (low | high);
    }

    /**
     * Joins four little-endian bytes; 0x78,0x56,0x34,0x12 give 0x12345678.
     */
    static int readInt(byte[] bytes, int offset) {
        int ch1 = bytes[offset++];
        int ch2 = bytes[offset++];
        int ch3 = bytes[offset++];
        int ch4 = bytes[offset];
        return (ch1 & 0xFF) | (ch2 & 0xFF) << 8 | (ch3 & 0xFF) << 16 | (ch4 & 0xFF) << 24;
    }

    /**
     * Calls itself for nested arrays and returns null if any exception occurs while reading.
     */
    private static Object readValue(InputStream in) {
        Object object = null;
        try {
            // header byte: low three bits give the array kind, bit 3 a two-byte count,
            // the high nibble the stored element size or the nesting depth
            int value = readUnsignedByte(in);
            int type = value >> 4;
            int kind = value & 0x07;
            int count, j;
            // With bit 3 set, the count is two bytes and can reach 65535; otherwise it is one byte
            // and can reach at most 255.
            if ((value & 0x08) != 0) {
                count = readUnsignedShort(in);
            } else {
                count = readUnsignedByte(in);
            }
            switch (kind) {
                case 0:
                    byte[] bytes = new byte[count];
                    for (j = 0; j < count; j++)
                        bytes[j] = (byte) readUnsignedByte(in);
                    object = bytes;
                    break;
                case 1:
                    short[] shorts = new short[count];
                    // An element size of 0 stores one byte per element and casts it through byte,
                    // so a stored 0xFF becomes -1.
                    if (type == 0) {
                        for (j = 0; j < count; j++)
                            shorts[j] = (byte) readUnsignedByte(in);
                    } else {
                        for (j = 0; j < count; j++)
                            shorts[j] = (short) readUnsignedShort(in);
                    }
                    object = shorts;
                    break;
                case 2:
                    int[] ints = new int[count];
                    if (type == 0) {
                        for (j = 0; j < count; j++)
                            ints[j] = (byte) readUnsignedByte(in);
                    } else if (type == 1) {
                        for (j = 0; j < count; j++)
                            ints[j] = (short) readUnsignedShort(in);
                    } else {
                        for (j = 0; j < count; j++)
                            ints[j] = readIntLE(in);
                    }
                    object = ints;
                    break;
                // Kinds 3 to 7 build arrays of arrays. The low two bits pick byte, short or int,
                // and a size nibble of 2 gives two dimensions, any other value three; header 0x24
                // yields byte[count][].
                default:
                    Object[] r;
                    switch (kind & 0x03) {
                        case 0:
                            if (type == 2) {
                                r = new byte[count][];
                                break;
                            }
                            r = new byte[count][][];
                            break;

                        case 1:
                            if (type == 2) {
                                r = new short[count][];
                                break;
                            }
                            r = new short[count][][];
                            break;

                        default:
                            if (type == 2) {
                                r = new int[count][];
                                break;
                            }
                            r = new int[count][][];
                            break;
                    }
                    // Each child carries its own header and is read by a recursive call.
                    for (j = 0; j < count; j++)
                        r[j] = readValue(in);
                    object = r;
                    break;
            }
        } catch (Exception exception) {
        }
        return object;
    }

    /**
     * Counts a byte in bytesRead only when one was read; at end of stream it returns -1.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int b1 = in.read();
        if (b1 >= 0) {
            bytesRead++;
        }
        return b1;
    }

    /**
     * The first byte read is the low byte.
     */
    private static int readUnsignedShort(InputStream in) throws IOException {
        return readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8;
    }

    private static int readIntLE(InputStream in) throws IOException {
        return readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8 | (readUnsignedByte(in) & 0xFF) << 16 | (readUnsignedByte(in) & 0xFF) << 24;
    }

    /**
     * Adds the requested length to bytesRead and returns it as given; an exception inside the loop
     * is swallowed.
     */
    private static int readFully(InputStream in, byte[] target, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            int read;
            while (remaining > 0) {
                read = in.read(target, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception exception) {
        }
        bytesRead += length;
        return length;
    }

    /**
     * Maps 0 to 17 to two-letter codes; any other value gives null.
     */
    private static String languageCode(int language) {
        switch (language) {
            case 0:
                return "EN";
            case 1:
                return "DE";
            case 2:
                return "FR";
            case 3:
                return "IT";
            case 4:
                return "ES";
            case 5:
                return "BR";
            case 6:
                return "PT";
            case 7:
                return "JP";
            case 8:
                return "CN";
            case 9:
                return "KR";
            case 10:
                return "RU";
            case 11:
                return "TR";
            case 12:
                return "PL";
            case 13:
                return "CZ";
            case 14:
                return "NL";
            case 15:
                return "TH";
            case 16:
                return "VI";
            case 17:
                return "AR";
        }
        return null;
    }

    /**
     * Reads one byte with the bank number, a four-byte count, count offsets (the first is implied
     * to be 0) and then the data. It returns the bank number, or 0 if the first read throws.
     */
    private static int readBank(InputStream in) {
        int type = 0;
        try {
            type = readUnsignedByte(in);
            bankCounts[type] = readIntLE(in);
            // The cap keeps every entry number within the ten low bits of a label index.
            if (bankCounts[type] > 1024)
                bankCounts[type] = 1024;
            bankOffsets[type] = new int[bankCounts[type] + 1];
            for (int i = 1; i < bankCounts[type] + 1; i++)
                bankOffsets[type][i] = readIntLE(in);
            // The last offset is the total data length.
            bankData[type] = new byte[bankOffsets[type][bankCounts[type]]];
            readFully(in, bankData[type], 0, bankData[type].length);
        } catch (Exception exception) {
        }
        return type;
    }

    /**
     * Releases whatever bank this resource type held before, then positions the archive and reads
     * the new bank into the slot named by the bank number in the stream.
     */
    private static void loadBank(String resourceName, int resourceType) {
        releaseBank(resourceType);
        openArchive(resourceName);
        seekTo(resourceType);
        if (bankIndex == null) {
            bankIndex = new int[32];
            for (int i = 0; i < 32; i++)
                bankIndex[i] = -1;
            bankData = new byte[32][];
            bankOffsets = new int[32][];
            bankCounts = new int[32];
            bankStrings = new String[32][];

        }
        // Compressed data is decoded into one block and parsed from memory; otherwise the bank is
        // read straight from dataStream.
        if (compressed) {
            byte[] buf = decodeBlock(resourceType);
            ByteArrayInputStream bas = new ByteArrayInputStream(buf);
            bankIndex[resourceType] = readBank(bas);
        } else {
            bankIndex[resourceType] = readBank(dataStream);
        }
        closeArchive();
        // Converting at once means the raw byte arrays exist only while loading.
        buildBankStrings(bankIndex[resourceType]);
    }

    /**
     * Decodes one-, two- and three-byte sequences; any other lead byte or a cut-off sequence makes
     * the method return "". The char array of size length is large enough because every char uses
     * at least one byte.
     */
    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        int ndx = 0;
        int j = offset;
        int maxIndex = offset + length;
        char[] chars = new char[length];
        while (j < maxIndex) {
            if ((bytes[j] & 0x80) == 0) {
                chars[ndx++] = (char) (bytes[j++]);
                continue;
            }
            // A lead byte 1110xxxx starts three bytes and 110xxxxx two; any other is malformed.
            if ((bytes[j] & 0xF0) == 0xE0 &&
                    j + 2 < maxIndex &&
                    (bytes[j + 1] & 0xC0) == 128 &&
                    (bytes[j + 2] & 0xC0) == 128) {
                chars[ndx++] = (char) ((bytes[j] & 0xF) << 12 |
                        (bytes[j + 1] & 0x3F) << 6 |
                        bytes[j + 2] & 0x3F);
                j += 3;
                continue;
            }
            if ((bytes[j] & 0xE0) == 0xC0 &&
                    j + 1 < maxIndex &&
                    (bytes[j + 1] & 0xC0) == 128) {
                // Bytes 0xC3,0xA9 give (0x03 << 6) | 0x29 = 0xE9.
                chars[ndx++] = (char) ((bytes[j] & 0x1F) << 6 | bytes[j + 1] & 0x3F);
                j += 2;
                continue;
            }
            return "";
        }

        return new String(chars, 0, ndx);
    }

    /**
     * Index 0x805 selects bank 2, entry 5.
     */
    private static String getLabel(int localIndex) {
        int bankNum = localIndex >> 10;
        int entryNum = localIndex & 0x3FF;
        // While buildBankStrings is running, the table for this bank is still null, so entries are
        // decoded from the raw bytes below.
        if (bankStrings != null && bankStrings[bankNum] != null)
            return bankStrings[bankNum][entryNum];
        try {
            int len = bankOffsets[bankNum][entryNum + 1] - bankOffsets[bankNum][entryNum];
            // An entry with zero length yields null rather than an empty String.
            if (len == 0)
                return null;
            // Any charset other than UTF-8 goes to the String constructor; an unsupported name
            // throws, and the catch turns that into null.
            if (!charsetName.equals("UTF-8")) {
                return new String(bankData[bankNum], bankOffsets[bankNum][entryNum], len, charsetName);
            }
            return decodeUtf8(bankData[bankNum], bankOffsets[bankNum][entryNum], len);
        } catch (Exception exception) {
            return null;
        }
    }

    private static void buildBankStrings(int bankNum) {
        if (bankCounts[bankNum] == 0)
            return;
        String[] stringTable = new String[bankCounts[bankNum]];
        for (int i = 0; i < bankCounts[bankNum]; i++)
            stringTable[i] = getLabel(i + (bankNum << 10));
        bankStrings[bankNum] = stringTable;
        // The raw offsets and data are dropped only after every entry is decoded, because getLabel
        // reads them.
        bankOffsets[bankNum] = null;
        bankData[bankNum] = null;
        System.gc();
    }

    /**
     * Does nothing before the first load or when the type has no bank, and marks the type as
     * unloaded again.
     */
    private static void releaseBank(int resourceType) {
        if (bankIndex != null) {
            int bankNum = bankIndex[resourceType];
            if (bankNum == -1) return;
            if (bankStrings[bankNum] != null) {
                for (int i = 0; i < bankCounts[bankNum]; i++)
                    bankStrings[bankNum][i] = null;
                bankStrings[bankNum] = null;
            }
            bankOffsets[bankNum] = null;
            bankData[bankNum] = null;
            bankCounts[bankNum] = 0;
            bankIndex[resourceType] = -1;
        }
    }

    /**
     * Replaces each %s followed by one digit 0 to 9 with args[digit] and skips those three
     * characters; any other % is kept. "Lv %s0 of %s1" with {"3","9"} gives "Lv 3 of 9".
     */
    private static String formatMessage(String inString, String[] args) {
        int searchPos, copyFrom;
        String outStr;
        if (inString.indexOf('%') < 0) {
            return inString;
        }
        outStr = "";
        searchPos = copyFrom = 0;
        do {
            // When no % remains, or the last character is %, the rest of the string is appended
            // and the loop ends.
            if ((searchPos = inString.indexOf('%', searchPos)) < 0 || searchPos == inString.length() - 1) {
                outStr += inString.substring(copyFrom);
                searchPos = -1;
                continue;
            }
            if (inString.charAt(searchPos + 1) == 's') {
                int argNum = -1;
                if (searchPos + 2 < inString.length())
                    argNum = inString.charAt(searchPos + 2) - '0';

                if (argNum >= 0 && argNum <= 9) {
                    outStr += inString.substring(copyFrom, searchPos);
                    outStr += args[argNum];
                    searchPos = copyFrom = searchPos + 3;
                    continue;
                }
            }
            searchPos++;
            continue;
        } while (searchPos >= 0);
        return outStr;
    }

    private static void closeRecordStore() {
        if (recordStore == null)
            return;
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException recordStoreException) {
        }
        recordStore = null;
    }

    private static void openRecordStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Uses only record id 1 and closes the store on every call; returns null when the store is
     * empty or an RMS call fails.
     */
    private static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            openRecordStore(name);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeRecordStore();
        return data;
    }

    /**
     * Overwrites record 1 when one exists and otherwise adds the first record; RMS failures are
     * ignored.
     */
    private static void writeRecord(String name, byte[] buf) {
        int size = buf.length;
        try {
            openRecordStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, buf, 0, size);
            } else {
                recordStore.addRecord(buf, 0, size);
            }
        } catch (RecordStoreException recordStoreException) {
        }
        closeRecordStore();
    }

    /**
     * Skips the refill only when the color is unchanged and the buffer exists, so the first call
     * always fills, even for color 0.
     */
    public static void fillTable(int color) {
        if (color == fillValue) {
            if (fillBuffer != null)
                return;
        } else {
            fillValue = color;
        }
        if (fillBuffer == null)
            fillBuffer = new int[256];
        for (int i = 256; i > 0; )
            fillBuffer[--i] = color;
    }

    /**
     * Clips the rectangle against the current clip and returns when nothing is left; the saved
     * clip is restored at the end.
     */
    public static void fillClippedRect(Graphics g, int x, int y, int w, int h) {
        int clipX = getLogicalClipX(g);
        int clipY = getLogicalClipY(g);
        int clipW = getLogicalClipWidth(g);
        int clipH = getLogicalClipHeight(g);
        int x1 = (x > clipX) ? x : clipX;
        int y1 = (y > clipY) ? y : clipY;
        int x2 = ((x + w) < (clipX + clipW)) ? (x + w) : (clipX + clipW);
        int y2 = ((y + h) < (clipY + clipH)) ? (y + h) : (clipY + clipH);
        w = x2 - x1;
        h = y2 - y1;
        if (w <= 0 || h <= 0)
            return;
        setClipRect(g, x1, y1, w, h);
        // The axes are exchanged: the screen x becomes imageY, and imageX is counted from the
        // bottom, so with screenHeight 320, y1 10 and h 20, imageX is 290.
        int imageY = x1;
        int imageX = Animation.canvasWidth - y1 - h;
        int sizeX = w;
        int sizeY = h;
        int pcount = sizeY * sizeX;
        int limitX, limitY, sx, sy;
        // Areas under 256 pixels fit the buffer in a single call, using sizeY as the scan length.
        if (pcount < 256) {
            drawRgb(g, fillBuffer, 0, sizeY, imageX, imageY, sizeY, sizeX, true, true, 0, -1, false);
        } else {
            // larger areas are covered in 16x16 tiles of the fill buffer
            limitX = sizeY + imageX;
            limitY = sizeX + imageY;
            for (sx = imageX; sx < limitX; sx += 16) {
                for (sy = imageY; sy < limitY; sy += 16) {
                    // Edge tiles are cut at the rectangle: MicroEmulator's drawRGB ignores the clip
                    // and throws for pixels off the screen.
                    drawRgb(g, fillBuffer, 0, 16, sx, sy, Math.min(16, limitX - sx), Math.min(16, limitY - sy), true, true, 0, -1, false);
                }
            }
        }
        setClipRect(g, clipX, clipY, clipW, clipH);
    }

    /**
     * Takes alpha from the top byte of color and passes it for both ends, so the fill is uniform.
     */
    private static void drawAlphaLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        int alpha = color >>> 24;
        drawGradientLine(g, x1, y1, x2, y2, color & 0xFFFFFF, alpha, alpha);
    }

    /**
     * Draws four edges using the alpha in the top byte of color and the RGB in the low 24 bits.
     */
    static void drawRectOutline(Graphics g, int x, int y, int w, int h, int color) {
        int alpha = color >>> 24;
        int rgb = color & 0xFFFFFF;
        drawGradientLine(g, x + 1, y, x + w, y, rgb, alpha, alpha);
        drawGradientLine(g, x, y, x, y + h, rgb, alpha, alpha);
        drawGradientLine(g, x + w, y + h, x + w, y, rgb, alpha, alpha);
        drawGradientLine(g, x + w + 1, y + h, x, y + h, rgb, alpha, alpha);
    }

    /**
     * Clamps alpha to 0..255 and writes the result into dest. preserve wins over inverted, and
     * alphaApplied is set on every call.
     */
    private static final int[] applyAlpha(int[] src, int[] dest, int length, int alpha, boolean inverted, boolean preserve) {
        alpha = (alpha < 0 ? 0 : alpha > 255 ? 255 : alpha) & 0xFF;
        int i;
        if (preserve) {
            for (i = length; i > 0; ) {
                int a = src[--i] >>> 24;
                if (a != 0) {
                    // Scales each pixel's own alpha by alpha/256; a pixel of alpha 255 with alpha
                    // 128 ends up at 127.
                    a = a * alpha >> 8 & 0xFF;
                    dest[i] = src[i] & 0xFFFFFF | a << 24;
                } else
                    dest[i] = 0;
            }
        } else if (inverted) {
            // Here the alpha of every non-transparent pixel is replaced, and fully transparent
            // pixels become 0.
            int base = alpha << 24;
            for (i = length; i > 0; ) {
                if ((src[--i] & 0xFF000000) != 0) {
                    dest[i] = src[i] & 0xFFFFFF | base;
                    continue;
                }
                dest[i] = 0;
            }
        } else {
            // Here every pixel gets the same alpha, including pixels that were transparent.
            int base = alpha << 24;
            for (i = length; i > 0; ) {
                --i;
                dest[i] = src[i] & 0xFFFFFF | base;
            }
        }
        alphaApplied = true;
        return dest;
    }

    private static final void drawPixelBlock(Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int w, int h, boolean alphaEnabled) {
        drawRgb(g, pixels, offset, scanlength, x, y, w, h, alphaEnabled, true, 0, -1, false);
    }

    /**
     * Slot 16 clears field 0 and then returns by falling through; slots 13 and 12 get fixed field
     * values, and other slots are left as they are.
     */
    private static void applyDefaults(int idx) {
        switch (idx) {
            case 16:
                config[16][0] = 0;
                /*FALLTHROUGH*/

            case 1:
            case 9:
            case 10:
            case 11:
                return;

            case 13:
                // A value of 100 in field 1 is the case where getScaleX and getScaleY use
                // fields 3 and 4 instead.
                config[13][1] = 100;
                config[13][2] = -1;
                config[13][0] = -1;
                config[13][3] = 100;
                config[13][4] = 100;
                return;

            case 12:
                config[12][1] = 255;
                config[12][0] = -1;
                return;

            case 0:
                return;
        }
    }

    /**
     * Bits 0 to 4 are also set in lowFlagBits; bit 2 sets 4 in both, while bit 7 sets 128 only in
     * flags.
     */
    static final void setFlag(int bit, boolean isPlayer) {
        flags |= 1 << bit;
        if ((1 << bit & 31) != 0) lowFlagBits |= 1 << bit;
    }

    static final void clearFlag(int bit, boolean isPlayer) {
        // XOR with all ones is the bitwise complement, so only the chosen bit is cleared.
        flags &= ((1 << bit ^ 0xFFFFFFFF));
        if ((1 << bit & 31) != 0) lowFlagBits &= (1 << bit ^ 0xFFFFFFFF);
    }

    static final void addScroll(int scrollamt) {
        clipActive += scrollamt;
    }

    static final void handleEvent(int v, int b, int n) {
    }

    static void paintHook(Graphics g) {
    }

    /**
     * Field 1 wins unless it is 100, in which case field 3 is returned.
     */
    static final int getScaleX() {
        int j;
        if ((j = config[13][1]) != 100) return j;
        return config[13][3];
    }

    static final int getScaleY() {
        int k;
        if ((k = config[13][1]) != 100) return k;
        return config[13][4];
    }

    /**
     * Writes all three fields, so both getters return j afterwards, including when j is 100.
     */
    static final void setScale(int j) {
        config[13][1] = j;
        config[13][3] = j;
        config[13][4] = j;
    }

/*
 * Runs a resource-loading sequence one step per call and tracks which sprite and sound slots must
 * be loaded or released. Each call to runLoadStep runs the step code at loadSteps[loadStep],
 * then moves to the next code until loadStepCount is reached and loadFinished is set. Sprite requests are
 * one flag byte per slot in spriteRequests plus a palette mask in spritePaletteMasks: setSlotState writes
 * them, and updateSlot carries them out through createSpriteFull. Sound requests use soundRequests
 * flags in the same way through processSound. The queue helpers at the end keep an ordered id list
 * in itemFlags with a selection and a scroll position.
 */

/**
 * All state is static, so every method works on one shared set of tables and instance is the
 * single canvas passed to Renderer.init.
 */

    public static int gameState;
    public static int rebuildTimer;

    // Runs the current step of the loading sequence and advances to the next one.
    private static void runLoadStep() {
        // The try covers the whole switch, so any exception stops that step but is swallowed, and
        // the step still counts as finished by the advance logic after the catch.
        try {
            int step;
            // Codes not listed fall to default, which builds a message and drops it, so an unknown
            // step is skipped.
            switch (step = loadSteps[loadStep]) {
                case 0:
                    closeArchive();
                    break;
                case 1:
                    openArchive("/25");
                    break;
                case 6:
                    openArchive("/6");
                    break;
                case 7:
                    openArchive("/7");
                    break;
                case 20:
                    releaseUnused();
                    loadQueuedSlots();
                    break;
                case 21:
                    Movement.stopChannel(0);
                    Movement.stopChannel(0x01);
                    Movement.stopChannel(0x02);
                    Movement.stopChannel(0x03);
                    Movement.stopChannel(0x04);
                    releaseImages();
                    tileData = null;
                    break;
                case 22:
                    Geometry.flushLists();
                    Geometry.clearPools();
                    break;
                case 25:
                    releaseResources();
                    break;
                case 30:
                    // Bank 0 of the language file for languageId; step 53 later loads bank level+1
                    // from the same path.
                    loadBank("/" + languageCode(languageId), 0);
                    break;
                case 31:
                    // Mask 7 builds palettes 0, 1 and 2 for both sprites; sprite 80 then gets
                    // palettes 2 to 11 added.
                    sprites[79] = createSpriteSimple(0x01, 0x07, true, false);
                    sprites[80] = createSpriteSimple(0x00, 0x07, true, false);
                    for (int i = 0x02; i < 0x0c; i++) {
                        sprites[80].buildPaletteRange(0, i, -1);
                    }
                    break;
                case 32:
                    // Both sprites share the same color table array; this step uses the sprites
                    // made in step 31, so it must run after it.
                    short[] colors = (short[]) readObject(0x02);
                    sprites[79].setColorTable(colors);
                    sprites[80].setColorTable(colors);
                    break;
                case 34:
                    openArchive("/4");
                    // Block 0 of archive "/4" becomes images[2], and the archive resources are
                    // released before Renderer.init.
                    byte[] image = decodeBlock(0);
                    images[0x02] = Image.createImage(image, 0, image.length);
                    closeArchive();
                    Renderer.init(GloftICEA.instance, instance, logicalWidth, logicalHeight);
                    break;
                case 35:
                    midlet.getAppProperty("HAS-SOUND-QUESTION");
                    break;
                case 36:
                    targetState = 5;
                    break;
                case 37:
                    // The two boot tables come from blocks 1 and 0 of archive "/1".
                    openArchive("/1");
                    cosineTable = (int[]) readObject(0x01);
                    sqrtTable = (int[]) readObject(0);
                    closeArchive();
                    Geometry.resetLists();
                    Geometry.allocateScratch();
                    Geometry.initSaveFlags();
                    Geometry.initSlotTables();
                    break;
                case 33:
                    break;
                case 38:
                    readSettings();
                    // Only previousState 2 also sets soundEnabled and musicEnabled and loads the saved settings.
                    if (previousState == 0x02) {
                        soundEnabled = true;
                        musicEnabled = true;
                        saveSettings();
                    }
                    break;
                case 39:
                    loadStrings("/0");
                    // Every sound not yet loaded gets request bit 1, so a later step 141 loads it.
                    Movement.allocate(0x2b);
                    for (int i = 0; i < 0x2b; i++) {
                        if (!Movement.isLoaded(i)) {
                            soundRequests[i] = 0x01;
                        }
                    }
                    break;
                case 40:
                    resetCaches();
                    // Loads pages 0 to 12; page 4 is loaded before page 3.
                    loadPage(0, true);
                    loadPage(0x01, true);
                    loadPage(0x02, true);
                    loadPage(0x04, true);
                    loadPage(0x03, true);
                    loadPage(0x05, true);
                    loadPage(0x06, true);
                    loadPage(0x07, true);
                    loadPage(0x08, true);
                    loadPage(0x09, true);
                    loadPage(0x0a, true);
                    loadPage(0x0b, true);
                    loadPage(0x0c, true);
                    break;
                case 41:
                    // spriteSheets[0] is rebuilt only when the running step list is not menuReturnSteps.
                    if (loadSteps != menuReturnSteps) {
                        spriteSheets[0] = createSpriteSimple(0x00, 0x01, true, false | GameConfig.configFlag050);
                    }
                    spriteSheets[0x02] = createSpriteSimple(0x02, 0x01, true, false);
                    spriteSheets[0x01] = createSpriteSimple(0x01, 0x03, true, false);
                    break;
                case 48:
                    overlaySprite = new Movement(sprites[0x10], 0x00, 0x00);
                    break;
                case 49:
                    openArchive("/9");
                    break;
                case 50:
                    // The first two sprites get mask 1 << shift, which builds exactly the palette
                    // they then select; for example, a shift of 3 gives mask 8, so palette 3 is
                    // built and made current.
                    if (levelLayerSheets[level * 0x05 + 0x01] != -1) {
                        sprites[0x53] = createSpriteSimple(levelLayerSheets[level * 0x05 + 0x01], 0x01 << levelLayerPalettes[level * 0x05 + 0x01], true, true);
                        sprites[0x53].setPalette(levelLayerPalettes[level * 0x05 + 0x01]);
                    }
                    if (levelLayerSheets[level * 0x05 + 0x02] != -1) {
                        sprites[0x54] = createSpriteSimple(levelLayerSheets[level * 0x05 + 0x02], 0x01 << levelLayerPalettes[level * 0x05 + 0x02], true, true);
                        sprites[0x54].setPalette(levelLayerPalettes[level * 0x05 + 0x02]);
                    }
                    if (levelLayerSheets[level * 0x05 + 0x03] != -1) {
                        sprites[0x56] = createSpriteSimple(levelLayerSheets[level * 0x05 + 0x03], 0x01, true, true);
                    }
                    if (levelLayerSheets[level * 0x05 + 0x04] != -1) {
                        sprites[0x57] = createSpriteSimple(levelLayerSheets[level * 0x05 + 0x04], 0x01, true, true);
                    }
                    break;
                case 51:
                    openArchive(levelArchives[level]);
                    break;
                case 52:
                    loadMap();
                    break;
                case 53:
                    // Block 1 is the level script scanned below and kept in levelScript; block 0 goes
                    // to Script.loadScripts.
                    int levelNo = level;
                    byte[] bytes1 = decodeBlock(0x01);
                    byte[] bytes0 = decodeBlock(0);
                    levelScript = bytes1;
                    for (int i = 0; i < 0x4e; i++) {
                        neededSlots[i] = 0;
                    }
                    // Scan the level script and mark every sprite slot it refers to.
                    int pos = 0;
                    // Each record is one opcode byte, three 2-byte fields, a size byte, then size
                    // 2-byte values. k numbers the 2-byte fields, with the three fixed ones
                    // counted as 0 to 2, so k == 6 is the fourth value. For example, for opcode
                    // 0x1d with size 5, the target is read 14 bytes into an 18-byte record.
                    while (pos < levelScript.length) {
                        int opcode = levelScript[pos++] & 255;
                        pos += 0x02;
                        pos += 0x02;
                        pos += 0x02;
                        int size = levelScript[pos++] & 255;
                        // target stays -1 when the record holds no target field for its opcode, so
                        // the table lookups below are skipped.
                        int target = -1;
                        for (int k = 0x03; k < size + 0x03; ++k) {
                            if ((opcode == 0x1d && k == 0x06) || (opcode == 0x10 && k == 0x06) || (opcode == 0x17 && k == 0x06)
                                    || (opcode == 0x25 && k == 0x08) || (opcode == 0x16 && k == 0x08) || (opcode == 0x2c && k == 0x06)
                                    || (opcode == 0x26 && k == 0x08) || (opcode == 0x0a && k == 0x0a) || (opcode == 0x45 && k == 0x07)
                                    || (opcode == 0x46 && k == 0x06) || (opcode == 0x4a && k == 0x06)) {
                                target = readShort(levelScript, pos);
                            }
                            pos += 0x02;
                        }
                        // handled means the opcode already marked its own slot through a table;
                        // otherwise the default slot from ImageSet.slotByKind is marked. Opcode
                        // 0x16 marks 0x1c without setting handled, so it gets both.
                        boolean handled = false;
                        if (opcode == 0x1d && target >= 0) {
                            neededSlots[Geometry.kind29Slots[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x2c && target >= 0) {
                            neededSlots[Geometry.kind44Slots[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x10 && target >= 0) {
                            neededSlots[Geometry.powerUpSlots[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x17 && target > 0) {
                            neededSlots[Geometry.kind23Slots[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x25 && target >= 0) {
                            neededSlots[Geometry.kind37Slots[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x16 && target == 1) {
                            neededSlots[0x1c] = 1;
                        } else if (opcode == 0x26 && target >= 0) {
                            neededSlots[Geometry.kind38Slots[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x0a && target >= 0) {
                            neededSlots[Geometry.kind10Slots[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x45 && target >= 0) {
                            neededSlots[Geometry.kind69Slots[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x46 && target >= 0) {
                            neededSlots[Geometry.kind70Slots[target]] = 1;
                            handled = true;
                        } else if (opcode == 0x4a && target >= 0) {
                            neededSlots[Geometry.kind74Slots[target]] = 1;
                            handled = true;
                        }
                        if (opcode < ImageSet.slotByKind.length && ImageSet.slotByKind[opcode] != -1 && !handled) {
                            neededSlots[ImageSet.slotByKind[opcode]] = 1;
                        }
                    }
                    // These slots are kept for every level. 0x31 is needed if 7, 0x12 or 0x20 is,
                    // and 0x41 is needed if 0, 0x11 or 8 is.
                    neededSlots[0x09] = 1;
                    neededSlots[0x13] = 1;
                    neededSlots[0x0e] = 1;
                    neededSlots[0x31] |= neededSlots[0x07];
                    neededSlots[0x31] |= neededSlots[0x12];
                    neededSlots[0x31] |= neededSlots[0x20];
                    neededSlots[0x41] |= neededSlots[0x00];
                    neededSlots[0x41] |= neededSlots[0x11];
                    neededSlots[0x41] |= neededSlots[0x08];
                    neededSlots[0x0f] = 1;
                    if (levelNo == 7) {
                        neededSlots[0x35] = 1;
                    }
                    neededSlots[0x21] = 1;
                    neededSlots[0x33] = 1;
                    neededSlots[0x3e] = 1;
                    // Every loaded sprite the level does not need, except slot 0x42, is queued for
                    // a full release (mask 65535, mode 1), and loadQueuedSlots carries that out
                    // right away.
                    for (int i = 0; i < 0x4e; i++) {
                        if (neededSlots[i] == 0 && sprites[i] != null && i != 0x42) {
                            setSlotState(i, 65535, 1, 0);
                        }
                    }
                    loadQueuedSlots();
                    // Markers for sprites that are already loaded are cleared, so neededSlots keeps
                    // only slots still to load, which step 54 then requests.
                    for (int i = 0; i < 0x4e; i++) {
                        if (neededSlots[i] == 1 && sprites[i] != null) {
                            neededSlots[i] = 0;
                        }
                    }
                    Script.loadScripts(bytes0);
                    loadBank("/" + languageCode(languageId), levelNo + 1);
                    countdownMs = -1;
                    extraLoadSteps = 0;
                    // extraLoadSteps ends as the number of slots still to load.
                    for (int i = 0; i < 0x4e; i++) {
                        if (neededSlots[i] != 0) {
                            ++extraLoadSteps;
                        }
                    }
                    break;
                case 54:
                    markNeededSlots();
                    break;
                case 55:
                    initSprites();
                    // Uses the script bytes kept by step 53; step 91 drops them.
                    parseScript(levelScript);
                    Geometry.followPlayer();
                    break;
                case 56:
                    if (!initialized) {
                        flags = 0;
                        clipActive = 0;
                        clipLeft = 0;
                        clipTop = 0;
                        // The clip starts as the full 800x480 screen.
                        clipRight = logicalWidth;
                        clipBottom = logicalHeight;
                        config = new int[17][];
                        config[0x0c] = new int[0x02];
                        applyDefaults(0x0c);
                        config[0x0d] = new int[0x05];
                        applyDefaults(0x0d);
                        lowFlagBits = 0;
                        initialized = true;
                        Animation.setSharedBuffer(null);
                    }
                    break;
                case 57:
                    // Resets per-level flags and counters before a level starts.
                    Geometry.resetLevelState();
                    checkpointData = null;
                    menuReset = false;
                    bonusGoalMet = false;
                    timeGoalMet = false;
                    scoreGoalMet = false;
                    flashMask = 0;
                    DrawUtil.debugMode = false;
                    frameCounter = 0;
                    medalFlashTime = 0;
                    frameReady = false;
                    break;
                case 80:
                    openArchive("/24");
                    // Actor 0 is created only when missing; step 82 does the same for actor 1 and
                    // opens the archive only in that case.
                    if (uiSheets[0] == null) {
                        uiSheets[0] = createSpriteSimple(0x00, 0x01, true, true);
                    }
                    closeArchive();
                    break;
                case 81:
                    uiSheets[0] = null;
                    uiSheets[0] = null;
                    break;
                case 82:
                    if (uiSheets[0x01] == null) {
                        openArchive("/24");
                        uiSheets[0x01] = createSpriteSimple(0x01, 0x01, true, true);
                        closeArchive();
                    }
                    break;
                case 91:
                    Geometry.resetLevelState();
                    levelScript = null;
                    break;
                case 100:
                    // While less than 3000 has passed since animStep, stepHeld stays true and
                    // loadStep is not advanced, so this step repeats. For example, stateTime
                    // 5000 and animStep 3000 give 2000, so it repeats.
                    stepHeld = stateTime - animStep < 3000;
                    break;
                case 140: {
                    // Processes one pending sprite request per call.
                    if (!loading) {
                        loading = true;
                        requestIndex = 0;
                        requestTotal = countActiveSlots();
                        ("[" + requestIndex + "/" + requestTotal + "] - EXECUTE SPRITE REQUESTS").length();
                    }
                    int slot;
                    // At most one slot is handled per call; loading stays true while another
                    // active slot follows, which keeps loadStep on this step.
                    boolean done = (slot = findNextActiveSlot(requestIndex)) == -1;
                    if (!done) {
                        updateSlot(slot);
                        slot = findNextActiveSlot(slot + 1);
                    }
                    loading = slot >= 0;
                    break;
                }
                case 141: {
                    // Processes one pending sound request per call.
                    if (!loading) {
                        loading = true;
                        requestIndex = 0;
                        requestTotal = countSounds();
                        ("[" + requestIndex + "/" + requestTotal + "] - EXECUTE SOUND REQUESTS").length();
                    }
                    int soundIndex;
                    // Handles at most one sound per call; loading stays true while a later entry
                    // is nonzero.
                    boolean done = (soundIndex = findNextSound(requestIndex)) == -1;
                    if (!done) {
                        processSound(soundIndex);
                        soundIndex = findNextSound(soundIndex + 1);
                    }
                    loading = soundIndex >= 0;
                    break;
                }
                default:
                    new StringBuffer().append("Loading_LoadStep: Unknown loading step ").append(step).append("!");
            }
        } catch (Exception ex) {
        }
        // While a batch is loading only requestIndex grows. Otherwise loadStep moves on unless
        // step 100 is holding, and the sequence ends once past the last code; for example, with
        // loadStepCount 3, finishing index 2 gives 3 and sets loadFinished.
        if (!loadFinished) {
            if (loading) {
                ++requestIndex;
                return;
            }
            if (!stepHeld) {
                ++loadStep;
            }
            requestIndex = 0;
            if (loadStep >= loadStepCount) {
                loadFinished = true;
            }
        }
    }

    private static Animation createSprite(int spriteId, int mask, boolean buildPalettes, boolean finish, boolean cached) {
        // Places the sprite at 0, 0.
        return createSpriteFull(spriteId, mask, 0, 0, buildPalettes, finish, cached);
    }

    private static Animation createSpriteSimple(int spriteId, int mask, boolean buildPalettes, boolean finish) {
        // Always passes true for palette building and false for caching, whatever buildPalettes is.
        return createSpriteFull(spriteId, mask, 0, 0, true, finish, false);
    }

    // Loads a sprite and builds the palettes whose bits are set in mask.
    private static Animation createSpriteFull(int spriteId, int mask, int x, int y, boolean buildPalettes, boolean finish, boolean cached) {
        Animation anim = new Animation();
        // The sprite data is block spriteId from decodeBlock.
        anim.load(decodeBlock(spriteId), 0);
        if (cached) {
            anim.setCacheEnabled(true);
        }
        // The loop stops when no set bits remain; for example, mask 5 builds palettes 0 and 2 and
        // ends at bit 3. Nothing is built unless buildPalettes is true.
        for (int bit = 0; (mask >> bit) != 0; ++bit) {
            if (((mask >> bit) & 1) != 0 && buildPalettes) {
                anim.buildPalette(bit, 0, -1, -1);
            }
        }
        // finishLoading is called only when both buildPalettes and finish are true.
        if (buildPalettes && finish) {
            anim.finishLoading(true);
        }
        return anim;
    }

    private static void loadQueuedSlots() {
        // The search starts again at the same slot, so it depends on updateSlot clearing that
        // slot's bits 1 and 2.
        for (int slot = findNextActiveSlot(0); slot != -1; slot = findNextActiveSlot(slot)) {
            updateSlot(slot);
        }
    }

    // Bit 1 requests a load, bit 2 a release, bit 4 marks a pending change.
    private static boolean updateSlot(int slot) {
        boolean changed = false;
        if ((spriteRequests[slot] & 1) != 0) {
            if (sprites[slot] == null) {
                boolean flag8 = (spriteRequests[slot] & 8) != 0;
                boolean flag16 = (spriteRequests[slot] & 16) != 0;
                boolean flag32 = (spriteRequests[slot] & 32) != 0;
                // Slot 0x13 builds its masked palettes, then the range 1 to 0x11, and is always
                // finished, whatever its option flags.
                if (slot == 0x13) {
                    sprites[slot] = createSprite(slot, spritePaletteMasks[slot], flag8, false, false);
                    sprites[slot].buildPaletteRange(0x01, 0x11, -1);
                    sprites[slot].finishLoading(true);
                } else {
                    sprites[slot] = createSprite(slot, spritePaletteMasks[slot], flag8, flag16, flag32);
                }
                // Clears bits 1, 2 and 4 but keeps the option bits, so slotMask can still see bit
                // 32.
                spriteRequests[slot] &= -8;
            }
        } else if ((spriteRequests[slot] & 2) != 0) {
            // A mask of 65535 frees the whole sprite and clears every flag. Otherwise only
            // palettes both requested and held are freed; for example, held 0b0110 and requested
            // 0b0011 frees only palette 1.
            if ((spritePaletteMasks[slot] & 65535) == 65535) {
                sprites[slot].release();
                sprites[slot] = null;
                spriteRequests[slot] = 0;
            } else {
                int mask = slotMask(slot);
                for (int bit = 0; bit < 16; ++bit) {
                    if ((mask & spritePaletteMasks[slot] & 1 << bit) != 0) {
                        sprites[slot].freePalette(bit, -1);
                    }
                }
                spriteRequests[slot] &= -3;
            }
            // Returns true after a release or for a pending-only slot, and false after a load.
            spritePaletteMasks[slot] = 0;
            changed = true;
        } else if ((spriteRequests[slot] & 4) != 0) {
            changed = true;
        }
        return changed;
    }

    private static void releaseUnused() {
        for (int i = 0; i < 0x4e; i++) {
            // Mask 68 tests bits 4 and 64; a slot with neither, except 0x42, is queued for full
            // release. Only slots 0 to 0x4d are covered.
            if ((spriteRequests[i] & 68) == 0 && i != 0x42) {
                setSlotState(i, 65535, 1, 0);
            }
        }
    }

    private static void setSlotState(int slot, int mask, int mode, int flags) {
        if (mode == 0) {
            // A load is skipped when the sprite exists and already holds every requested palette
            // and option flag; for example, held mask 0b11 and requested 0b01 give ~3 & 1 = 0, so
            // nothing changes.
            boolean maskDiff = ((~slotMask(slot)) & mask) != 0;
            boolean flagDiff = ((~(spriteRequests[slot] & -8)) & flags) != 0;
            if (sprites[slot] != null && !maskDiff && !flagDiff) {
                return;
            }
        } else if (mode == 1) {
            // A release first cancels any pending load, and returns early when no sprite is
            // loaded.
            if ((spriteRequests[slot] & 1) != 0) {
                spriteRequests[slot] = 0;
            }
            if (sprites[slot] == null) {
                return;
            }
        }
        // Overwrites any earlier flags and mask for the slot.
        spriteRequests[slot] = (byte) ((1 << mode) | flags);
        spritePaletteMasks[slot] = (short) mask;
    }

    private static int findNextActiveSlot(int start) {
        // A slot is active when bit 1 or 2 is set; the scan covers all 0x58 sprite slots.
        for (int slot = start; slot < spriteCount; slot++) {
            if ((spriteRequests[slot] & 3) != 0) {
                return slot;
            }
        }
        return -1;
    }

    private static int countActiveSlots() {
        int count = 0;
        for (int slot = 0; slot < spriteCount; slot++) {
            // Counts only load requests, not releases.
            if ((spriteRequests[slot] & 1) != 0) {
                ++count;
            }
        }
        return count;
    }

    // Bit mask of the palettes the slot's sprite currently holds.
    private static int slotMask(int slot) {
        if (sprites[slot] == null) {
            return 0;
        }
        int mask = 0;
        for (int bit = 0; bit < 16; ++bit) {
            // With option bit 32 set, cached palettes count as held as well as built ones.
            if (sprites[slot].isPaletteBuilt(bit) || ((spriteRequests[slot] & 32) != 0 && sprites[slot].isPaletteCached(bit))) {
                mask |= 1 << bit;
            }
        }
        return mask;
    }

    private static void markNeededSlots() {
        // Each marked slot gets a load request with its own palette mask and options, where 24 is
        // bits 8 and 16. Some slots change per level; for example, slot 13 in level 5 asks for
        // palette 2 (mask 4) with both options.
        for (int slot = 0; slot < 0x4e; ++slot) {
            if (neededSlots[slot] != 0) {
                switch (slot) {
                    case 0: {
                        if (level == 3) {
                            setSlotState(slot, 1, 0, 0);
                            break;
                        }
                        setSlotState(slot, 1, 0, 24);
                        break;
                    }
                    case 3: {
                        if (level != 4 && level != 11) {
                            setSlotState(slot, 1, 0, 24);
                            break;
                        }
                        setSlotState(slot, 2, 0, 8);
                        break;
                    }
                    case 4:
                    case 46: {
                        if (level == 6) {
                            setSlotState(slot, 2, 0, 24);
                            break;
                        }
                        setSlotState(slot, 1, 0, 24);
                        break;
                    }
                    case 7: {
                        if (level == 2) {
                            setSlotState(slot, 1, 0, 0);
                            break;
                        }
                        setSlotState(slot, 1, 0, 24);
                        break;
                    }
                    case 10:
                    case 31: {
                        setSlotState(slot, 1, 0, 8);
                        break;
                    }
                    case 13: {
                        if (level == 5) {
                            setSlotState(slot, 4, 0, 24);
                            break;
                        }
                        setSlotState(slot, 1, 0, 8);
                        break;
                    }
                    case 58:
                    case 60:
                    case 33: {
                        setSlotState(slot, 1, 0, 0);
                        break;
                    }
                    default: {
                        setSlotState(slot, 1, 0, 24);
                    }
                }
            }
        }
    }

    public static boolean isReady() {
        // True only for level 1.
        if (level == 1) {
            return true;
        }
        return false;
    }

    private static boolean processSound(int soundIndex) {
        boolean result = false;
        // Returns true when there is nothing to do or the sound is already in the wanted state,
        // and false after a load attempt.
        if (soundRequests[soundIndex] == 0) {
            return true;
        }
        if ((soundRequests[soundIndex] & 5) != 0) {
            if (Movement.isLoaded(soundIndex)) {
                return true;
            } else {
                try {
                    // Loads the sound from "/2"; if it throws, bit 1 stays set.
                    Movement.load("/2", soundIndex, false, 0x01);
                    soundRequests[soundIndex] &= -2;
                } catch (Exception ex) {
                }
                result = false;
            }
        } else if ((soundRequests[soundIndex] & 10) != 0) {
            if (!Movement.isLoaded(soundIndex)) {
                return true;
            }
            try {
                Movement.unload(soundIndex);
            } catch (Exception ex) {
            }
            result = true;
        }
        return result;
    }

    private static int findNextSound(int start) {
        for (int i = start; i < 0x2b; i++) {
            // Any nonzero flag counts, so entries that still have other bits set are visited
            // again.
            if (soundRequests[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    private static int countSounds() {
        int count = 0;
        for (int i = 0; i < 0x2b; ++i) {
            // Counts only entries with load bit 1.
            if ((soundRequests[i] & 1) != 0) {
                ++count;
            }
        }
        return count;
    }

    private static void initQueue(int queueId, int[] values, int visibleRows) {
        // Copies the ids into itemFlags, which must hold at least values.length entries;
        // visibleRows becomes the visible row count and the scroll and selection are reset.
        queueSource = values;
        itemCount = values.length;
        for (int k = 0; k < itemCount; k++) {
            itemFlags[k] = values[k];
        }
        scrollOffset = 0;
        visibleCount = visibleRows;
        selectedIndex = -1;
    }

    // Flags the entry as disabled, or removes it and shifts the rest down.
    private static void removeFromQueue(int id, boolean remove) {
        boolean shifted = false;
        // A match gets the sign bit, so later lookups by that id no longer find it. With remove,
        // each entry from the match onward takes the next one's value, so itemFlags needs one
        // spare entry past itemCount; for example, [5,7,9] with 7 removed becomes [5,9].
        for (int k = 0; k < itemCount; ++k) {
            if (itemFlags[k] == id) {
                itemFlags[k] |= Integer.MIN_VALUE;
                if (remove) {
                    shifted = true;
                }
            }
            if (shifted) {
                itemFlags[k] = itemFlags[k + 1];
            }
        }
        // A selection past the new end goes back to 0, and a selection below the visible rows
        // scrolls so it is the last row; for example, visibleCount 4 and selectedIndex 5 give
        // scrollOffset 2.
        if (shifted) {
            --itemCount;
            if (selectedIndex >= itemCount) {
                selectedIndex = 0;
            }
            if (selectedIndex > visibleCount - 1) {
                scrollOffset = selectedIndex - (visibleCount - 1);
            }
        }
    }

    private static void replaceInQueue(int oldId, int newId) {
        // Replaces only the first match; entries flagged by removeFromQueue no longer match.
        for (int k = 0; k < itemCount; ++k) {
            if (itemFlags[k] == oldId) {
                itemFlags[k] = newId;
                return;
            }
        }
    }

/*
 * Builds a level from numbered data blocks and draws the soft-key buttons over the game screen.
 * loadMap sizes the viewport in whole tiles, loads up to four layers through Movement according to
 * the level's five entries in levelLayerSheets, then reads the map size and tile grid that tileAt
 * queries. parseScript turns a packed record stream into Geometry objects, scales their
 * resolution-dependent fields by GameConfig ratios, and sizes checkpointData from the objects it
 * created. setPending and clearPending store the key state that drawSoftKeys reads to choose
 * which button frames to draw.
 */

	private static int[] elapsedTicks;
	static int animCounter;

	/**
	 * Any coordinate outside the grid, negative or past the edge, returns 20 instead of throwing.
	 * With mapWidth 10, the cell (3, 2) is read at index 3 + 2 * 10 = 23.
	 */
	public static int tileAt(int x, int y) {
		if(x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			return tileData[x + y * mapWidth];
		}

		return 20;
	}

	/**
	 * Expects levelLayerSheets and the sprites entries 83, 84, 86 and 87 to be set, and reads the
	 * current level.
	 */
	private static void loadMap() {
		int width = logicalWidth;
		int height = logicalHeight;
		// A size that is not a whole number of tiles gets one more tile so the partial edge tile
		// is covered; with a tile width of 24, 800 leaves 8 over and becomes 824.
		if(width % ButtonLayout.tileWidth != 0) {
			width += ButtonLayout.tileWidth;
		}

		if(height % ButtonLayout.tileHeight != 0) {
			height += ButtonLayout.tileHeight;
		}

		Movement.initViewport(width, height, ButtonLayout.tileWidth, ButtonLayout.tileHeight);
		boolean flag = false;
		byte[] buffer = new byte[80000];
		// Layer 4 loads first because its sprite size decides the flag passed to layer 0. The flag
		// is true only when layerInfo[4][5] and [4][6] are both positive, and layer 0 then
		// receives false. Each layer reads three consecutive blocks: header, table and one more,
		// here 16, 14 and 15.
		if(levelLayerSheets[level * 5 + 4] != -1) {
			byte[] header = decodeBlock(16);
			byte[] table = decodeBlock(14);
			Movement.loadLayer(4, header, table, decodeBlock(15), sprites[87], true, 16, 1, 1);
			spriteWidth = Movement.layerInfo[4][5];
			spriteHeight = Movement.layerInfo[4][6];
			flag = spriteWidth > 0 && spriteHeight > 0;
		}

		if(levelLayerSheets[level * 5 + 1] != -1) {
			byte[] header = decodeBlock(4);
			byte[] table = decodeBlock(2);
			Movement.loadLayer(0, header, table, decodeBlock(3), sprites[83], !flag, 16, 0, 0);
			Movement.configureLayer(0, 1, 1);
			// Layers 0, 1 and 3 all attach the same 80000-byte buffer allocated above.
			Movement.attachBuffer(0, buffer);
		}

		if(levelLayerSheets[level * 5 + 2] != -1) {
			byte[] header = decodeBlock(7);
			byte[] table = decodeBlock(5);
			Movement.loadLayer(1, header, table, decodeBlock(6), sprites[84], false, 16, 0, 0);
			Movement.configureLayer(1, 1, 1);
			Movement.attachBuffer(1, buffer);
		}

		if(levelLayerSheets[level * 5 + 3] != -1) {
			byte[] header = decodeBlock(13);
			byte[] table = decodeBlock(11);
			Movement.loadLayer(3, header, table, decodeBlock(12), sprites[86], false, 16, 0, 0);
			Movement.configureLayer(3, 1, 1);
			Movement.attachBuffer(3, buffer);
		}

		byte[] header;
		// Bytes 0 and 2 of block 10 hold the map width and height in tiles. The pixel size is
		// tiles times tile size, so 50 tiles of width 24 give 1200 pixels.
		mapWidth = readShort(header = decodeBlock(10), 0);
		mapHeight = readShort(header, 2);
		pixelWidth = mapWidth * ButtonLayout.tileWidth;
		pixelHeight = mapHeight * ButtonLayout.tileHeight;
		tileData = decodeBlock(8);

		// After this pass an in-range tileAt never returns -1.
		for(int j = 0; j < tileData.length; j++) {
			if(tileData[j] == -1) {
				tileData[j] = 0;
			}
		}

	}

	/**
	 * Nulls the layer images that loadMap passes to Movement.loadLayer, plus entry 85, before
	 * asking for garbage collection. A later loadMap would pass null images unless these entries
	 * are set again.
	 */
	private static void releaseImages() {
		sprites[83] = null;
		sprites[84] = null;
		sprites[86] = null;
		sprites[87] = null;
		sprites[85] = null;
		System.gc();
	}

	/**
	 * True for levels 0, 1, 4 and 7 and for every level of 9 or more. For example, level 5 gives
	 * false and level 12 gives true.
	 */
	static boolean isSpecialLevel() {
		return level != 0 && level != 1 && level != 4 && level != 7 && level < 9 ? false : true;
	}

	/**
	 * Each record is a type byte, an unsigned 16-bit id, two signed shorts and a count byte, then
	 * count shorts, so it takes 8 + 2 * count bytes. Parsing runs until the data is used up, so a
	 * truncated final record overruns the array.
	 */
	private static void parseScript(byte[] data) {
		int pos = 0;
		int size = 15;

		while(pos < data.length) {
			int type = data[pos] & 255;
			int id = readShort(data, ++pos);
			pos += 2;
			id &= '\uffff';
			short fieldA = readShort(data, pos);
			pos += 2;
			short fieldB = readShort(data, pos);
			pos += 2;
			int count = data[pos] & 255;
			++pos;
			int length;
			// The values array always has at least six slots, so indexes 3 to 5 exist even for
			// short records. With count 2 the length 5 is raised to 6, and values[5] stays 0.
			if((length = count + 3) < 6) {
				length = 6;
			}

			int[] values;
			(values = new int[length])[0] = id;
			values[1] = fieldA;
			values[2] = fieldB;

			for(int j = 3; j < count + 3; ++j) {
				values[j] = readShort(data, pos);
				pos += 2;
			}

			// Scale resolution-dependent values for each object type.
			switch(type) {
				case 10:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[8] = values[8] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 11:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 12:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 13:
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[8] = values[8] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[9] = values[9] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[10] = values[10] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[11] = values[11] * GameConfig.configValue008 / GameConfig.configValue009;
					break;
				case 14:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 17:
					values[11] = values[11] * GameConfig.configValue008 / GameConfig.configValue009;
					values[12] = values[12] * GameConfig.configValue008 / GameConfig.configValue009;
					break;
				case 20:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[8] = values[8] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 21:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 23:
					// For type 23 the kind of object comes from values[6]; only kinds 0, 7, 9 and
					// 10 are scaled, and any other kind passes through unchanged.
					switch(values[6]) {
						case 0:
						case 9:
						case 10:
							values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
							values[8] = values[8] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
							values[9] = values[9] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
							values[10] = values[10] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
							break;
						case 7:
							values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
							values[8] = values[8] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
							// A -1 in values[9] is left as is, so it stays exactly -1 instead of
							// being scaled.
							if(values[9] != -1) {
								values[9] = values[9] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
							}

							values[10] = values[10] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					}
					break;
				case 28:
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[8] = values[8] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 30:
					values[6] = values[6] * GameConfig.configValue008 / GameConfig.configValue009;
					values[7] = values[7] * GameConfig.configValue008 / GameConfig.configValue009;
					break;
				case 37:
					values[6] = values[6] * GameConfig.configValue008 / GameConfig.configValue009;
					values[7] = values[7] * GameConfig.configValue008 / GameConfig.configValue009;
					break;
				case 38:
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 39:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[8] = values[8] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 42:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[8] = values[8] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 43:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 46:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[8] = values[8] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 47:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 48:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 52:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[8] = values[8] * GameConfig.configValue008 / GameConfig.configValue009;
					break;
				case 54:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[8] = values[8] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 55:
					values[8] = values[8] * GameConfig.configValue010 / GameConfig.configValue011;
					break;
				case 56:
					// A value strictly between configValue130 and configValue129 is first raised
					// or lowered to configValue130, and only then scaled.
					if(values[7] < GameConfig.configValue129 && values[7] > GameConfig.configValue130) {
						values[7] = GameConfig.configValue130;
					}

					values[6] = values[6] * GameConfig.configValue008 / GameConfig.configValue009;
					values[7] = values[7] * GameConfig.configValue008 / GameConfig.configValue009;
					break;
				case 57:
					values[7] = values[7] * GameConfig.configValue010 / GameConfig.configValue011;
					break;
				case 58:
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 59:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[8] = values[8] * GameConfig.configValue008 / GameConfig.configValue009;
					break;
				case 61:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[10] = values[10] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 62:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[8] = values[8] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[9] = values[9] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[10] = values[10] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[11] = values[11] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 64:
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 65:
					values[6] = values[6] * GameConfig.configValue010 / GameConfig.configValue011;
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 69:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					break;
				case 71:
					values[6] = values[6] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[7] = values[7] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[8] = values[8] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
					values[9] = values[9] * GameConfig.recordScaleNum / GameConfig.recordScaleDen;
			}

			// Types 1 and 2 are built here and added to Geometry lists 1 and 2. Their recordValues field
			// takes the values array itself, so both refer to the same array.
			if(type == 1) {
				// The size starts at 15 and adds objectSize for each object created.
				size += objectSize(1);
				Geometry entity;
				(entity = new Geometry()).kind = type;
				entity.entityId = values[0];
				entity.posX = values[1];
				entity.posY = values[2];
				entity.facing = values[3];
				entity.allocateArrays();
				entity.recordValues = values;
				Geometry.addToList(entity, 1);
			} else if(type == 2) {
				Geometry entity;
				(entity = new Geometry()).kind = type;
				entity.entityId = values[0];
				entity.posX = values[1];
				entity.posY = values[2];
				entity.facing = values[3];
				entity.allocateArrays();
				entity.recordValues = values;
				Geometry.addToList(entity, 2);
				size += objectSize(2);
			} else {
				Geometry.create(type, values);
				size += objectSize(type);
				int extra = 0;
				// Type 61 also counts values[8] objects of size objectSize(31); zero or a negative
				// count adds nothing.
				if(type == 61) {
					extra = values[8];
				}

				for(int k = 0; k < extra; ++k) {
					size += objectSize(31);
				}
			}
		}

		// Runs only after every record has been created, going from list 2 down to list 0.
		for(int s = 2; s >= 0; --s) {
			Geometry.updateAll(s);
		}

		if(checkpointData == null) {
			checkpointData = new byte[size];
		}

	}

	/**
	 * Stores the pending state that drawSoftKeys reads on each call until clearPending resets
	 * it.
	 */
	public static void setPending(int key, int frame, boolean flag) {
		leftSoftKey = frame;
		rightSoftKey = key;
		lastFlag = flag;
	}

	/**
	 * Draws the right soft key at the bottom-right corner and, in some modes, the left soft key at
	 * the bottom-left. The pressed frame is chosen whenever touchController reports the matching button
	 * as pressed.
	 */
	private static void drawSoftKeys() {
		if(rightSoftKey != -1) {
			// Key state 5 uses frames 19 and 20 of uiSheets[0]; frame 20 is drawn while button 13
			// is held.
			if(rightSoftKey == 5) {
				if(uiSheets[0] != null) {
					int offsetX = uiSheets[0].getFrameWidth(19);
					int offsetY = uiSheets[0].getFrameHeight(19);
					if(touchController != null && touchController.isButtonPressed(13)) {
						// The frame's width and height are subtracted from the screen size so the
						// sprite's corner meets the screen corner: a 60-pixel-wide frame lands at
						// x = 800 - 60 = 740.
						drawSpriteAt(uiSheets[0], 20, logicalWidth - offsetX, logicalHeight - offsetY);
					} else {
						drawSpriteAt(uiSheets[0], 19, logicalWidth - offsetX, logicalHeight - offsetY);
					}
				}
			} else {
				// This return also skips the left-key drawing below, so these modes show no
				// buttons at all.
				if(popupOpen && (currentState == 6 || currentState == 8 || currentState == 20 || currentState == 28 || currentState == 23) || currentState == 11 || currentState == 22 || currentState == 12 || currentState == 13 || currentState == 3) {
					return;
				}

				int offsetX;
				int offsetY;
				// Mode 6 uses frames 1 and 2 of uiSheets[1]; the other modes use frames 3 and 4.
				// Both measure their offset from the unpressed frame.
				if(currentState == 6) {
					if(uiSheets[1] != null) {
						offsetX = uiSheets[1].getFrameWidth(uiSheets[1].getAnimFrame(1, 0));
						offsetY = uiSheets[1].getFrameHeight(uiSheets[1].getAnimFrame(1, 0));
						if(touchController != null && touchController.isButtonPressed(13) && (phase == 1 || phase == 3)) {
							drawAnimAt(uiSheets[1], 2, logicalWidth - offsetX, logicalHeight - offsetY);
						} else {
							drawAnimAt(uiSheets[1], 1, logicalWidth - offsetX, logicalHeight - offsetY);
						}
					}
				} else if(uiSheets[1] != null) {
					offsetX = uiSheets[1].getFrameWidth(uiSheets[1].getAnimFrame(3, 0));
					offsetY = uiSheets[1].getFrameHeight(uiSheets[1].getAnimFrame(3, 0));
					if(touchController != null && touchController.isButtonPressed(13) && (phase == 1 || phase == 3)) {
						drawAnimAt(uiSheets[1], 4, logicalWidth - offsetX, logicalHeight - offsetY);
					} else if(touchController != null && touchController.isButtonPressed(13) && (previousState == 12 || currentState == 23)) {
						drawAnimAt(uiSheets[1], 4, logicalWidth - offsetX, logicalHeight - offsetY);
					} else {
						drawAnimAt(uiSheets[1], 3, logicalWidth - offsetX, logicalHeight - offsetY);
					}
				}
			}
		}

		// The left key is drawn at x = 0 only in mode 15 during stages 27 or 17, or in mode 23,
		// with frame 24 while button 12 is held and frame 23 otherwise.
		if(leftSoftKey != -1) {
			if(popupOpen && currentState == 23) {
				return;
			}

			if(currentState == 15 && (previousState == 27 || previousState == 17) && uiSheets[1] != null) {
				int offsetY = uiSheets[1].getFrameHeight(uiSheets[1].getAnimFrame(23, 0));
				if(touchController != null && touchController.isButtonPressed(12)) {
					System.out.println("---paint left softkey33333333333333----");
					drawAnimAt(uiSheets[1], 24, 0, logicalHeight - offsetY);
				} else {
					drawAnimAt(uiSheets[1], 23, 0, logicalHeight - offsetY);
				}
			} else if(currentState == 23) {
				if(uiSheets[1] == null) {
					return;
				}

				int offsetY = uiSheets[1].getFrameHeight(uiSheets[1].getAnimFrame(23, 0));
				if(touchController != null && touchController.isButtonPressed(12)) {
					drawAnimAt(uiSheets[1], 24, 0, logicalHeight - offsetY);
				} else {
					drawAnimAt(uiSheets[1], 23, 0, logicalHeight - offsetY);
				}
			}

		}
	}

	public static void clearPending() {
		rightSoftKey = -1;
		leftSoftKey = -1;
		lastFlag = false;
	}

	/**
	 * Creates Geometry objects 506 first and 500 last. In between it creates 501, 502, 505 and 504
	 * only when this level's entries 0, 1, 4 and 3 in levelLayerSheets are not -1. Every call
	 * receives the same params array.
	 */
	private static void initSprites() {
		int[] params = new int[]{-10, 0, 0, -1, 196608, 0};
		Geometry.create(506, params).getParam(-1);
		if(levelLayerSheets[level * 5] != -1) {
			Geometry.create(501, params).getParam(-1);
		}

		if(levelLayerSheets[level * 5 + 1] != -1) {
			Geometry.create(502, params).getParam(-1);
		}

		if(levelLayerSheets[level * 5 + 4] != -1) {
			Geometry.create(505, params).getParam(-1);
		}

		if(levelLayerSheets[level * 5 + 3] != -1) {
			Geometry.create(504, params).getParam(-1);
		}

		Geometry.create(500, params).getParam(-1);
	}

/*
 * Keeps a game's menu and dialog state in static fields and moves it between the screen, a fixed
 * 160-byte settings record and a byte buffer of saved objects. Key input moves a menu selection
 * that skips flagged items, and menu actions run either at once through startAction or after the
 * closing animation that updateTransition plays each frame. The text panels wrap a string with
 * font sheet 80 and measure its line height for drawing. Settings and progress go to one record
 * laid out by byte offset and shared by every load and save method. Object state is packed into
 * checkpointData starting after a reserved 15-byte header.
 */


    /**
     * Up codes (1 or 8) and down codes (2 or 14) from findReleasedKey step the selection, wrap at
     * either end and scroll the visible window so the selection stays in it.
     */
    private static void moveSelection() {
        int key = findReleasedKey();
        // Moving up past index 0 wraps to the last item and scrolls to the last full page; with
        // itemCount 10 and visibleCount 4, selectedIndex becomes 9 and scrollOffset becomes max(0,
        // 6) = 6.
        if (key == 1 || key == 8) {
            queueSound(27);
            do {
                selectedIndex--;
                if (selectedIndex < scrollOffset)
                    scrollOffset--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                    scrollOffset = 0 > (itemCount - visibleCount) ? 0 : (itemCount - visibleCount);
                }
            }
            while ((itemFlags[selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
        // Moving down past the last item wraps to index 0 and resets scrolling to the top.
        if (key == 2 || key == 14) {
            queueSound(27);
            do {
                selectedIndex++;
                if (selectedIndex > (scrollOffset + visibleCount - 1))
                    scrollOffset++;
                if (selectedIndex == itemCount) {
                    selectedIndex = 0;
                    scrollOffset = 0;
                }
            }
            while ((itemFlags[selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
    }

    /**
     * Called once per frame: panelDirection above 0 plays the opening animation, animStep rising by
     * frameDelta up to 300, and panelDirection below 0 plays the closing one back down to 0. The return
     * is true only on the frame an animation finishes.
     */
    private static boolean updateTransition(boolean flag) {
        // A queued nextState while idle starts the closing animation, so the queued action runs
        // only after the panel has closed.
        if (nextState != 0 && panelDirection == 0)
            panelDirection = -1;
        if (panelDirection > 0) {
            animStep += frameDelta;
            needsRedraw = true;
            if (animStep > 300) {
                animStep = 300;
                panelDirection = 0;
                return true;
            }
        } else if (panelDirection < 0) {
            animStep -= frameDelta;
            needsRedraw = true;
            if (animStep <= 0) {
                animStep = 0;
                panelDirection = 0;
                // When closing ends, the queued action runs: state 4 posts targetState as the
                // pending key, state 1 posts key 4, and states 2 and 3 set popupOpen and
                // reopen the panel.
                if (nextState == 4)
                    queueState(targetState);
                else if (nextState == 1)
                    queueState(4);
                else if (nextState == 2) {
                    popupOpen = true;
                    panelDirection = 1;
                } else if (nextState == 3) {
                    popupOpen = false;
                    panelDirection = 1;
                }
                nextState = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Runs a menu action at once, without the closing animation. States 4 and 1 need targetState to
     * be at least 0; states 2 and 3 run for any target. The return is true only when a pending key
     * was posted.
     */
    private static boolean startAction(int state, int target, int[] menu) {
        boolean handled = false;
        loadSteps = menu;
        targetState = target;
        nextState = state;
        if (state != 0 && targetState >= 0 || nextState == 2 || nextState == 3) {
            if (state == 4) {
                queueState(targetState);
                // Clearing the cursor after posting it keeps a later state-4 action from posting
                // the same key again.
                targetState = -1;
                handled = true;
            } else if (state == 1) {
                queueState(4);
                handled = true;
            } else if (nextState == 2) {
                popupOpen = true;
                panelDirection = 1;
            } else if (nextState == 3) {
                popupOpen = false;
                panelDirection = 1;
            }
        }
        // nextState is always cleared here, so updateTransition never replays an action that this
        // method has already handled.
        nextState = 0;
        return handled;
    }

    /**
     * Looks up the label text, wraps it to 20 pixels less than the text width, and lays it out
     * once so that Animation.textHeight holds the wrapped text's height. That height has to be
     * read right after prepareText, because the next layout call overwrites it.
     */
    private static void openLabel(int labelId) {
        popupType = 0;
        popupLabel = labelId;
        currentTitle = getLabel(labelId);
        title = sprites[80].wrapText(currentTitle, GameConfig.TEXT_WIDTH - 20);
        sprites[80].prepareText(title, null);
        popupTextHeight = Animation.textHeight;
        needsRedraw = true;
        if (touchController != null)
            touchController.requestRedraw();
    }

    /**
     * Same steps as openLabel, but takes a literal title, uses the full text width and sets popupLabel
     * to -1 to show that no label id backs it.
     */
    private static void openTitle(String newTitle) {
        popupType = 0;
        popupLabel = -1;
        currentTitle = newTitle;
        title = sprites[80].wrapText(currentTitle, GameConfig.TEXT_WIDTH);
        sprites[80].prepareText(title, null);
        popupTextHeight = Animation.textHeight;
        needsRedraw = true;
        if (touchController != null)
            touchController.requestRedraw();
    }

    /**
     * Sets up two animation slots from uiSheets[1] and opens a dialog-width text panel; popupType
     * is 1 here rather than 0, and popupAnswer is reset to -1. The second parameter is not read.
     */
    private static void openLabelDialog(int labelId, int unused, boolean markDirty) {
        initAnimation(0, uiSheets[1], 17, 0, 0);
        initAnimation(1, uiSheets[1], 11, 0, 0);
        popupType = 1;
        dirty = markDirty;
        popupLabel = labelId;
        currentTitle = getLabel(labelId);
        popupAnswer = -1;
        title = sprites[80].wrapText(currentTitle, GameConfig.DIALOG_WIDTH);
        sprites[80].prepareText(title, null);
        popupTextHeight = Animation.textHeight;
        needsRedraw = true;
    }

    /**
     * Builds a fresh zero-filled record, so every progress field is zero: the saved level and
     * colours (bytes 6 to 9), the offset (13), the mode (15) and the four 28-byte tables at 44,
     * 72, 100 and 128. Only the version byte and the setting flags are taken from current state.
     */
    private static void saveDefaults() {
        byte[] record = new byte[160];
        record[0] = 1;
        record[1] = (byte) languageId;
        record[2] = soundEnabled ? (byte) 1 : 0;
        record[12] = musicEnabled ? (byte) 1 : 0;
        record[3] = (byte) Movement.setting;
        record[4] = vibrationEnabled ? (byte) 1 : 0;
        // firstRun is stored inverted: 0 means first run, 1 means it has already run.
        record[157] = firstRun ? (byte) 0 : 1;
        record[159] = bonusUnlocked ? (byte) 1 : 0;
        record[158] = warningAccepted ? (byte) 1 : 0;
        record[11] = hasSavedLevel ? (byte) 1 : 0;
        record[14] = (byte) (bonusReady ? 1 : 0);
        record[156] = (byte) (fullscreen ? 1 : 0);
        writeRecord("SampleApp_v003", record);
    }

    /**
     * If the record is valid, only the header and flag bytes are rewritten from current state and
     * the progress bytes are kept; otherwise it falls back to a fresh default record.
     */
    private static void saveSettings() {
        byte[] record = readRecord("SampleApp_v003");
        // A record counts as valid only if it exists, holds at least 160 bytes and starts with
        // version byte 1; every reader uses this same check.
        if (record == null || record.length < 160 || record[0] != 1) {
            saveDefaults();
        } else {
            record[0] = 1;
            record[1] = (byte) languageId;
            record[2] = (byte) (soundEnabled ? 1 : 0);
            record[12] = (byte) (musicEnabled ? 1 : 0);
            record[3] = (byte) Movement.setting;
            record[4] = (byte) (vibrationEnabled ? 1 : 0);
            record[157] = (byte) (firstRun ? 0 : 1);
            record[159] = (byte) (bonusUnlocked ? 1 : 0);
            record[158] = (byte) (warningAccepted ? 1 : 0);
            record[11] = (byte) (hasSavedLevel ? 1 : 0);
            record[14] = (byte) (bonusReady ? 1 : 0);
            record[156] = (byte) (fullscreen ? 1 : 0);
            writeRecord("SampleApp_v003", record);
        }
    }

    /**
     * Loads flags, colours, mode and the four per-level tables from a valid record; a missing or
     * invalid record is replaced by defaults, and the in-memory values stay as they were.
     */
    private static void readSettings() {
        byte[] record = readRecord("SampleApp_v003");
        if (record == null || record.length < 160 || record[0] != 1) {
            saveDefaults();
        } else {
            languageId = record[1];
            soundEnabled = record[2] == 1;
            musicEnabled = record[12] == 1;
            vibrationEnabled = record[4] == 1;
            // bonusReady accepts any positive byte, while the other flags need exactly 1.
            bonusReady = record[14] > 0;
            fullscreen = record[156] == 1;
            firstRun = record[157] == 0;
            bonusUnlocked = record[159] == 1;
            warningAccepted = record[158] == 1;
            hasSavedLevel = record[11] == 1;
            stageProgress[0] = record[7];
            stageProgress[1] = record[8];
            stageProgress[2] = record[9];
            mode = record[15];
            // Each table has 14 slots two bytes apart, shifted by difficulty; with difficulty 1,
            // slot 3 is index 7, which is byte 135 of the record for medalBits.
            for (int i = 0; i < 14; ++i) {
                medalBits[(i << 1) + difficulty] = record[128 + (i << 1) + difficulty];
            }
            for (int i = 0; i < 14; ++i) {
                scoreGoalsMet[(i << 1) + difficulty] = record[44 + (i << 1) + difficulty];
            }
            for (int i = 0; i < 14; ++i) {
                timeGoalsMet[(i << 1) + difficulty] = record[72 + (i << 1) + difficulty];
            }
            for (int i = 0; i < 14; ++i) {
                bonusGoalsMet[(i << 1) + difficulty] = record[100 + (i << 1) + difficulty];
            }
        }
    }

    /**
     * Reads only the saved level (byte 6) and sets difficulty from byte 13; without a valid record
     * it writes defaults, sets difficulty to 0 and returns 0.
     */
    private static int readSavedLevel() {
        byte[] record = readRecord("SampleApp_v003");
        if (record == null || record.length < 160 || record[0] != 1) {
            saveDefaults();
            difficulty = 0;
            return 0;
        }
        difficulty = record[13];
        return record[6];
    }

    /**
     * Writes the current level's progress into the stored record, keeping the other levels' slots
     * as they are.
     */
    private static void saveProgress() {
        byte[] record = readRecord("SampleApp_v003");
        if (record == null || record.length < 160 || record[0] != 1) {
            saveDefaults();
            // The record is read again after writing defaults so that the fields below are set on
            // the newly created 160-byte array.
            record = readRecord("SampleApp_v003");
        }
        record[6] = (byte) level;
        // The saved level is capped at 8.
        if (record[6] > 8) {
            record[6] = 8;
        }
        if (!hasSavedLevel) {
            record[7] = 0;
        } else {
            record[7] = (byte) stageProgress[0];
        }
        record[8] = (byte) stageProgress[1];
        record[9] = (byte) stageProgress[2];
        if (record[7] > 8) {
            record[7] = 8;
        }
        record[15] = (byte) mode;
        // medalBits is always overwritten for this level, but the other three tables are written
        // only while their stored byte is still 0, so the first nonzero value recorded for a level
        // is kept.
        record[128 + (level << 1) + difficulty] = medalBits[(level << 1) + difficulty];
        if (record[44 + (level << 1) + difficulty] == 0) {
            record[44 + (level << 1) + difficulty] = scoreGoalsMet[(level << 1) + difficulty];
        }
        if (record[72 + (level << 1) + difficulty] == 0) {
            record[72 + (level << 1) + difficulty] = timeGoalsMet[(level << 1) + difficulty];
        }
        if (record[100 + (level << 1) + difficulty] == 0) {
            record[100 + (level << 1) + difficulty] = bonusGoalsMet[(level << 1) + difficulty];
        }
        record[13] = (byte) difficulty;
        record[10] = 0;
        record[11] = (byte) (hasSavedLevel ? 1 : 0);
        record[14] = (byte) (bonusReady ? 1 : 0);
        writeRecord("SampleApp_v003", record);
    }

    /**
     * Like saveProgress, but byte 6 takes the given level, while the table slots are still chosen
     * by the current level. Bytes 10 and 11 are left as they were.
     */
    public static void saveLevel(int savedLevel) {
        byte[] record = readRecord("SampleApp_v003");
        if (record == null || record.length < 160 || record[0] != 1) {
            saveDefaults();
            record = readRecord("SampleApp_v003");
        }
        record[6] = (byte) savedLevel;
        if (record[6] > 8) {
            record[6] = 8;
        }
        if (!hasSavedLevel) {
            record[7] = 0;
        } else {
            record[7] = (byte) stageProgress[0];
        }
        record[8] = (byte) stageProgress[1];
        record[9] = (byte) stageProgress[2];
        if (record[7] > 8) {
            record[7] = 8;
        }
        record[13] = (byte) difficulty;
        record[128 + (level << 1) + difficulty] = medalBits[(level << 1) + difficulty];
        if (record[44 + (level << 1) + difficulty] == 0) {
            record[44 + (level << 1) + difficulty] = scoreGoalsMet[(level << 1) + difficulty];
        }
        if (record[72 + (level << 1) + difficulty] == 0) {
            record[72 + (level << 1) + difficulty] = timeGoalsMet[(level << 1) + difficulty];
        }
        if (record[100 + (level << 1) + difficulty] == 0) {
            record[100 + (level << 1) + difficulty] = bonusGoalsMet[(level << 1) + difficulty];
        }
        record[15] = (byte) mode;
        record[14] = (byte) (bonusReady ? 1 : 0);
        writeRecord("SampleApp_v003", record);
    }

    /**
     * Clears the in-memory progress and then writes a fresh default record, which also zeroes
     * every stored progress byte.
     */
    private static void resetProgress() {
        hasSavedLevel = false;
        stageProgress[0] = 0;
        stageProgress[1] = 0;
        stageProgress[2] = 0;
        pendingCount = 0;
        bonusReady = false;
        for (int i = 0; i < 28; ++i) {
            medalBits[i] = 0;
            scoreGoalsMet[i] = 0;
            timeGoalsMet[i] = 0;
            bonusGoalsMet[i] = 0;
        }
        saveDefaults();
    }

    /**
     * Object data starts at byte 15; the bytes before it are zeroed here and not written by
     * serializeObject.
     */
    static void clearDrawBuffer() {
        for (int i = 0; i < checkpointData.length; ++i) {
            checkpointData[i] = 0;
        }
        checkpointPos = 15;
    }

    // Appends the object's state to checkpointData; which fields are written depends on its type's save flags.
    public static void serializeObject(Geometry obj) {
        // Objects carrying either flag bit, and the main object, write nothing, so they take no
        // space in the buffer.
        if (obj.hasFlag(2097152) || obj.hasFlag(268435456) || obj == Geometry.player)
            return;
        if (obj.kind < 0 || obj.kind == 3)
            return;
        // Fields are written in a fixed order (position, facing, velocities, counters, sequence,
        // state, pinned, clean); anything that reads them back has to use the same order and
        // sizes.
        int flags = Geometry.saveFlags[obj.kind];
        if ((flags & 2) != 0) {
            writeShort(checkpointData, checkpointPos, (short) obj.posX);
            checkpointPos += 2;
            writeShort(checkpointData, checkpointPos, (short) obj.posY);
            checkpointPos += 2;
        }
        if ((flags & 16) != 0) {
            writeInt(checkpointData, checkpointPos, obj.facing);
            checkpointPos += 4;
            writeInt(checkpointData, checkpointPos, obj.animFrame);
            checkpointPos += 4;
        }
        if ((flags & 4) != 0) {
            // The shift by 8 drops the low 8 bits of each velocity and path coordinate, and the cast
            // keeps the next 16.
            writeShort(checkpointData, checkpointPos, (short) (obj.velocityX >> 8));
            checkpointPos += 2;
            writeShort(checkpointData, checkpointPos, (short) (obj.velY >> 8));
            checkpointPos += 2;
            writeShort(checkpointData, checkpointPos, (short) (obj.pathX >> 8));
            checkpointPos += 2;
            writeShort(checkpointData, checkpointPos, (short) (obj.pathY >> 8));
            checkpointPos += 2;
        }
        // The counters block is skipped when the array is null, and objectSize counts this block
        // by the type's value 19 rather than by the array length.
        if ((flags & 8) != 0 && obj.counters != null) {
            for (int i = 0; i < obj.counters.length; ++i) {
                writeInt(checkpointData, checkpointPos, obj.counters[i]);
                checkpointPos += 4;
            }
        }
        if ((flags & 64) != 0) {
            writeShort(checkpointData, checkpointPos, (short) obj.getAnimation());
            checkpointPos += 2;
            Movement motion = obj.movement;
            writeShort(checkpointData, checkpointPos, (short) motion.frame);
            checkpointPos += 2;
            writeInt(checkpointData, checkpointPos, obj.sequenceState);
            checkpointPos += 4;
        }
        if ((flags & 32) != 0) {
            // Only the upper 16 bits of actionWord are kept; timer and idleTime are cut to 16 bits and
            // sign-extended before being written as four bytes each.
            writeShort(checkpointData, checkpointPos, (short) (obj.actionWord >> 16));
            checkpointPos += 2;
            writeShort(checkpointData, checkpointPos, (short) obj.mode);
            checkpointPos += 2;
            writeInt(checkpointData, checkpointPos, (short) obj.timer);
            checkpointPos += 4;
            writeInt(checkpointData, checkpointPos, (short) obj.idleTime);
            checkpointPos += 4;
        }
        if ((flags & 128) != 0) {
            checkpointData[checkpointPos++] = obj.isUsedUp() ? (byte) 1 : 0;
        }
        if ((flags & 256) != 0) {
            checkpointData[checkpointPos++] = obj.isClean() ? (byte) 1 : 0;
        }
    }

    // Number of bytes serializeObject writes for an object of the given type.
    private static int objectSize(int kind) {
        // Each flag adds the byte count its block takes in serializeObject: for example, flags 2
        // and 16 give 4 + 8 = 12 bytes, and flag 8 with type value 19 equal to 3 adds 3 × 4 = 12.
        int flags = Geometry.saveFlags[kind];
        int size = 0;
        if ((flags & 2) != 0) {
            size += 4;
        }
        if ((flags & 16) != 0) {
            size += 8;
        }
        if ((flags & 32) != 0) {
            size += 12;
        }
        if ((flags & 4) != 0) {
            size += 8;
        }
        if ((flags & 8) != 0 && Geometry.typeValue(kind, 19) > 0) {
            size += Geometry.typeValue(kind, 19) << 2;
        }
        if ((flags & 64) != 0) {
            size += 8;
        }
        if ((flags & 128) != 0) {
            ++size;
        }
        if ((flags & 256) != 0) {
            ++size;
        }
        return size;
    }

    /**
     * Makes new caches of 40 map slots each and 6 sprite-sheet slots, all empty, and drops the
     * item, frame and actor arrays, so they have to be loaded again before use.
     */
    private static void resetCaches() {
        pageRecords = new short[40][][];
        loadedRecords = new short[40][][];
        for (int i = 0; i < 40; ++i) {
            pageRecords[i] = null;
            loadedRecords[i] = null;
        }
        spriteSheets = new Animation[6];
        for (int i = 0; i < 6; ++i) {
            spriteSheets[i] = null;
        }
        activeItems = null;
        frameTables = null;
        actors = null;
        medalMarkers = null;
        spriteLayout = false;
    }

/*
 * Loads a page of layout records from the archive "/8" and draws rectangle, sprite and other
 * record types onto screenGraphics. loadPage reads each record into a short array whose entries 0
 * to 4 are a shared header and whose later entries are a type-specific payload. The decoded
 * records stay in loadedRecords, while copyPage copies them into pageRecords, which renderPage reads. A
 * page must be loaded before renderPage is called for it, and screenGraphics must already be set.
 */


   // Each record is a type byte and a common header, followed by a type-specific payload.
   private static void loadPage(int page, boolean refresh) {
      // A page that was loaded before is not read again: its working copy is only rebuilt from
      // loadedRecords.
      if(pageRecords[page] != null) {
         copyPage(page);
      } else {
         openArchive("/8");
         byte[] data = decodeBlock(page);
         int count = 0;
         int size;

         // First pass: count the records.
         for(int pos = 0; pos < data.length; pos += size) {
            ++count;
            int type = data[pos] & 255;
            pos += 8;
            switch(type) {
            case 201:
               size = 9;
               break;
            case 202:
               size = 10;
               break;
            case 203:
               size = 14;
               break;
            case 204:
               size = 15;
               break;
            case 205:
               size = 18;
               break;
            case 206:
               size = 12;
               break;
            case 207:
               size = 13;
               break;
            case 208:
               size = 2;
               break;
            default:
               // Unknown types count as header-only records of 8 bytes.
               size = 0;
               break;
            }
         }

         int offset = 0;
         loadedRecords[page] = new short[count][];
         pageRecords[page] = new short[count][];

         // Second pass: decode each record.
         for(int n = 0; n < count; ++n) {
            int type = data[offset] & 255;
            // getRecordSize gives payload fields, not bytes, because a short takes two bytes but
            // one field; type 204 has 15 payload bytes but 10 fields, so its array has length 15.
            int length = 5 + getRecordSize(type);
            loadedRecords[page][n] = new short[length];
            short[] record = loadedRecords[page][n];
            switch(type) {
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            default:
               // Fills entries 0 to 4 and moves offset past the 8 header bytes, so each payload
               // read below starts right after its header.
               offset = readPageHeader(data, offset, record);
            }

            switch(type) {
            case 201:
               // Type 201: two shorts (width and height for renderPage) then five unsigned bytes,
               // of which renderPage uses the first three as red, green and blue.
               record[5] = readShort(data, offset);
               offset += 2;
               record[6] = readShort(data, offset);
               offset += 2;
               record[7] = (short)(data[offset++] & 255);
               record[8] = (short)(data[offset++] & 255);
               record[9] = (short)(data[offset++] & 255);
               record[10] = (short)(data[offset++] & 255);
               record[11] = (short)(data[offset++] & 255);
               break;
            case 202:
               // Type 202 adds a sixth byte: entry 7 is alpha and entries 8 to 10 are red, green
               // and blue.
               record[5] = readShort(data, offset);
               offset += 2;
               record[6] = readShort(data, offset);
               offset += 2;
               record[7] = (short)(data[offset++] & 255);
               record[8] = (short)(data[offset++] & 255);
               record[9] = (short)(data[offset++] & 255);
               record[10] = (short)(data[offset++] & 255);
               record[11] = (short)(data[offset++] & 255);
               record[12] = (short)(data[offset++] & 255);
               break;
            case 203:
               record[5] = readShort(data, offset);
               offset += 2;
               record[6] = readShort(data, offset);
               offset += 2;
               record[7] = (short)(data[offset++] & 255);
               record[8] = (short)(data[offset++] & 255);
               record[9] = (short)(data[offset++] & 255);
               record[10] = (short)(data[offset++] & 255);
               record[11] = (short)(data[offset++] & 255);
               record[12] = (short)(data[offset++] & 255);
               record[13] = (short)(data[offset++] & 255);
               record[14] = (short)(data[offset++] & 255);
               record[15] = (short)(data[offset++] & 255);
               record[16] = (short)(data[offset++] & 255);
               break;
            case 204:
               record[5] = readShort(data, offset);
               offset += 2;
               record[6] = readShort(data, offset);
               offset += 2;
               record[7] = (short)(data[offset++] & 255);
               record[8] = (short)(data[offset++] & 255);
               record[9] = (short)(data[offset++] & 255);
               record[10] = (short)(data[offset++] & 255);
               record[11] = (short)(data[offset++] & 255);
               // Type 204 ends with three shorts after its five bytes.
               record[12] = readShort(data, offset);
               offset += 2;
               record[13] = readShort(data, offset);
               offset += 2;
               record[14] = readShort(data, offset);
               offset += 2;
               break;
            case 205:
               // Type 205 reverses the order: eight unsigned bytes first, then five shorts.
               record[5] = (short)(data[offset++] & 255);
               record[6] = (short)(data[offset++] & 255);
               record[7] = (short)(data[offset++] & 255);
               record[8] = (short)(data[offset++] & 255);
               record[9] = (short)(data[offset++] & 255);
               record[10] = (short)(data[offset++] & 255);
               record[11] = (short)(data[offset++] & 255);
               record[12] = (short)(data[offset++] & 255);
               record[13] = readShort(data, offset);
               offset += 2;
               record[14] = readShort(data, offset);
               offset += 2;
               record[15] = readShort(data, offset);
               offset += 2;
               record[16] = readShort(data, offset);
               offset += 2;
               record[17] = readShort(data, offset);
               offset += 2;
               break;
            case 206:
               // Type 206 begins with one unsigned byte before its two shorts.
               record[5] = (short)(data[offset++] & 255);
               record[6] = readShort(data, offset);
               offset += 2;
               record[7] = readShort(data, offset);
               offset += 2;
               record[8] = (short)(data[offset++] & 255);
               record[9] = (short)(data[offset++] & 255);
               record[10] = (short)(data[offset++] & 255);
               record[11] = (short)(data[offset++] & 255);
               record[12] = (short)(data[offset++] & 255);
               record[13] = (short)(data[offset++] & 255);
               record[14] = (short)(data[offset++] & 255);
               break;
            case 207:
               // signed bytes
               record[5] = data[offset++];
               record[6] = data[offset++];
               record[7] = data[offset++];
               record[8] = data[offset++];
               record[9] = data[offset++];
               record[10] = data[offset++];
               record[11] = data[offset++];
               record[12] = data[offset++];
               record[13] = data[offset++];
               record[14] = data[offset++];
               record[15] = data[offset++];
               record[16] = data[offset++];
               record[17] = data[offset++];
               break;
            case 208:
               record[5] = (short)(data[offset++] & 255);
               record[6] = (short)(data[offset++] & 255);
               break;
            default:
               break;
            }
         }

         // Builds the working copy only once all records of the page are decoded.
         copyPage(page);
         closeArchive();
      }
   }

   // Copies the loaded records of a page into its working layer.
   private static void copyPage(int page) {
      // Allocates new arrays on every call, so any changes made to a page's working records are
      // lost when the page is loaded again; the length comes from the type kept in entry 0.
      for(int n = loadedRecords[page].length - 1; n >= 0; --n) {
         int length = 5 + getRecordSize(loadedRecords[page][n][0]);
         pageRecords[page][n] = new short[length];

         for(int k = length - 1; k >= 0; --k) {
            pageRecords[page][n][k] = loadedRecords[page][n][k];
         }
      }

   }

   /**
    * Reads the shared header: entry 0 the type byte, entries 1 to 3 three shorts, entry 4 an
    * unsigned byte; returns the offset just past these 8 bytes.
    */
   private static int readPageHeader(byte[] data, int offset, short[] record) {
      record[0] = (short)(data[offset++] & 255);
      record[1] = readShort(data, offset);
      offset += 2;
      record[2] = readShort(data, offset);
      offset += 2;
      record[3] = readShort(data, offset);
      offset += 2;
      record[4] = (short)(data[offset++] & 255);
      return offset;
   }

   /**
    * Number of payload fields after the five header fields for each record type; 0 for unknown
    * types.
    */
   private static int getRecordSize(int type) {
      switch(type) {
      case 201:
         return 7;
      case 202:
         return 8;
      case 203:
         return 12;
      case 204:
         return 10;
      case 205:
         return 13;
      case 206:
         return 10;
      case 207:
         return 13;
      case 208:
         return 2;
      default:
         return 0;
      }
   }

   private static void renderPage(int page) {
      // Records are drawn in stored order, so a later record paints over an earlier one; null
      // entries are skipped.
      for(int n = 0; n < pageRecords[page].length; ++n) {
         if(pageRecords[page][n] != null) {
            short[] item = pageRecords[page][n];
            switch(item[0]) {
            case 201: {
               short x = item[2];
               short y = item[3];
               short width = item[5];
               short height = item[6];
               // Packs entries 7 to 9 as 0xRRGGBB; for example 255, 128 and 0 give 0xFF8000.
               int color = (item[7] & 255) << 16 | (item[8] & 255) << 8 | item[9] & 255;
               screenGraphics.setColor(color);
               drawRect(screenGraphics, x, y, width, height);
               break;
            }
            case 202: {
               short x = item[2];
               short y = item[3];
               short width = item[5];
               short height = item[6];
               int red = item[8] & 255;
               int green = item[9] & 255;
               int blue = item[10] & 255;
               int alpha = item[7] & 255;
               // Alpha goes in the top byte; with alpha 128 and red 255, green 0 and blue 0 the
               // value is 0x80FF0000, which fillTable receives for the blended fill.
               int color = alpha << 24 | red << 16 | green << 8 | blue;
               // fully transparent: nothing drawn; opaque: plain fill; otherwise blended fill
               if(alpha != 0) {
                  if(alpha == 255) {
                     screenGraphics.setColor(color);
                     fillRect(screenGraphics, x, y, width, height);
                     break;
                  }
                  fillTable(color);
                  fillClippedRect(screenGraphics, x, y, width, height);
               }
               break;
            }
            // Sprite records pass their own index n to drawMenuSprite.
            case 205:
               drawMenuSprite(item, 0, 0, n);
               break;
            // Types 206 and 208 both call drawItems with no arguments, so the record's
            // fields are not passed to it.
            case 206:
               drawItems();
               break;
            case 208:
               drawItems();
               break;
            // Types 203, 204 and 207 reach this branch and are not drawn by this method.
            default:
               break;
            }
         }
      }

   }

   /**
    * Looks up the label text by index and hands it to drawMenuItem along with the given record and
    * position.
    */
   private static void drawFrame(int labelIndex, int itemIndex, short[] item, int x, int y) {
      drawMenuItem(getLabel(labelIndex), item, x, y, -1);
   }

   private static void drawLabel(String text, int page, int itemIndex, int x, int y) {
      // Takes the record at itemIndex from page 7 and draws the text at 0, 0, whatever page, x and
      // y are passed.
      drawMenuItem(text, pageRecords[7][itemIndex], 0, 0, -1);
   }

/*
 * Menu-screen state and drawing for a Canvas, with all state held in static fields. loadMenuLayer
 * reads a layer from loadedRecords and pageRecords and fills activeItems with per-item short arrays. For
 * some layouts it also creates Movement objects in actors and medalMarkers. The draw methods then take
 * one item array at a time and paint it through the shared screenGraphics, adding a slide-in
 * offset driven by phase and transitionTimer. screenGraphics must be assigned, and a layer loaded,
 * before any draw method runs, because the draws index the arrays that loading fills.
 */

    public static int state;

    private static byte[] chunkSizes;
    private static boolean redrawQueued;
    private static int[] indices;

    /**
     * itemState holds x and y at [2] and [3], width and height at [5] and [6], font [7], palette
     * [8], alignment [9] and [10], and intro data [12] to [14]; mx and my are added to the
     * position.
     */
    private static void drawMenuItem(String str, short[] itemState, int mx, int my, int itemIndex) {
        short introDuration = itemState[12];
        short amplitudeX = itemState[13];
        short amplitudeY = itemState[14];
        // slide-in motion during the intro transition
        if (phase == 0 || phase == 2 || transitionTimer == 0) {
            // step is elapsed / 20. For step >= 0, reached sums k from max(step, 1) to 45 and
            // total is 1035, so the offset grows from the overshoot (-5% of amplitude) toward 95%
            // of amplitude; e.g. amplitude 100 and step 10 give reached 990 and an offset of -5 +
            // 4500 / 1035 = -1.
            int elapsed = 900 - transitionTimer - introDuration;
            int overshootX = -(amplitudeX * 5) / 100;
            int overshootY = -(amplitudeY * 5) / 100;
            int step;
            if ((step = (50 * elapsed) / 1000) >= 0) {
                int total = 0;
                int reached = 0;
                for (int k = 1; k <= 45; k++) {
                    total += k;
                    if (k >= step) {
                        reached += k;
                    }
                }

                mx += overshootX + (amplitudeX * (total - reached)) / total;
                my += overshootY + (amplitudeY * (total - reached)) / total;
            } else {
                int total = 0;
                int reached = 0;
                for (int k = 1; k <= 5; k++) {
                    total += k;
                    if (k >= -step) {
                        reached += k;
                    }
                }

                mx += (overshootX * reached) / total;
                my += (overshootY * reached) / total;
            }
        }
        short hAlign = itemState[9];
        int x = itemState[2] + mx;
        int y = itemState[3] + my;
        short width = itemState[5];
        short height = itemState[6];
        short vAlign = itemState[10];
        short fontType = itemState[7];
        short palette = itemState[8];
        int anchor = 0;
        int textX = 0;
        int textY = 0;
        // A zero fontType uses sprite font 79 and any other value uses 80.
        int font = fontType == 0 ? 79 : 80;
        // anchor bits follow Graphics: TOP 16, VCENTER 2, BOTTOM 32, LEFT 4, HCENTER 1, RIGHT 8
        switch (vAlign) {
        // Alignment values other than 0 to 2 leave the anchor bits and the text coordinate at 0.
        case 0:
            anchor = 16;
            textY = y;

            break;
        case 1:
            anchor = 2;
            textY = y + (height >> 1);

            break;
        case 2:
            anchor = 32;
            textY = y + height;

            break;
        default:
            break;
        }
        switch (hAlign) {
        case 0:
            anchor |= 4;
            textX = x;

            break;
        case 1:
            anchor |= 1;
            textX = x + (width >> 1);

            break;
        case 2:
            anchor |= 8;
            textX = x + width;

            break;
        default:
            break;
        }
        // A negative palette keeps the font's current palette; the saved palette is put back after
        // drawing.
        int savedPalette = sprites[font].getPalette();
        if (palette >= 0) {
            sprites[font].setPalette(palette);
        }
        // A null label draws a red outline of the item box instead of text.
        if (str == null) {
            screenGraphics.setColor(0xff0000);
            drawRect(screenGraphics, textX, textY, width, height);
        } else {
            if (fitLabel) {
                // prepareText leaves the measured width in Animation.textWidth, which the branches
                // below read.
                sprites[font].prepareText(str, null);
                if (marqueeLabel) {
                    if (Animation.textWidth > width) {
                        // scrolling label, always left-anchored
                        int scrollAnchor = anchor & ~1 & ~8 | 4;
                        // The vertical position is worked out exactly as textY above; only the
                        // horizontal anchor is forced to LEFT.
                        int scrollX = 0;
                        int scrollY = 0;
                        if ((scrollAnchor & 16) != 0) {
                            scrollY = y;
                        } else if ((scrollAnchor & 2) != 0) {
                            scrollY = y + (height >> 1);
                        } else if ((scrollAnchor & 32) != 0) {
                            scrollY = y + height;
                        }
                        if ((scrollAnchor & 4) != 0) {
                            scrollX = x;
                        } else if ((scrollAnchor & 1) != 0) {
                            scrollX = x + (width >> 1);
                        } else if ((scrollAnchor & 8) != 0) {
                            scrollX = x + width;
                        }
                        labelScroll = labelScroll - 2;
                        sprites[font].prepareText(str, null);
                        int labelWidth = Animation.textWidth;
                        // The offset wraps once the text and a 25-pixel gap have fully left the
                        // box; e.g. a 150-pixel label wraps when labelScroll reaches -176.
                        if (labelScroll + labelWidth + 25 < 0) {
                            labelScroll = 0;
                        }

                        if (labelWidth > width) {
                            setClipRect(screenGraphics, x, 0, width, logicalHeight);
                            sprites[font].drawString(screenGraphics, str, labelScroll + scrollX, scrollY, scrollAnchor);
                            // A second copy is drawn labelWidth + 25 to the right once the gap
                            // scrolls into view, which gives a seamless loop; with width 100 and
                            // labelWidth 150 this starts below -75.
                            if (-labelScroll + width > labelWidth + 25) {
                                sprites[font].drawString(screenGraphics, str, labelScroll + scrollX + labelWidth + 25, scrollY, scrollAnchor);
                            }

                            setClipRect(screenGraphics, 0, 0, logicalWidth, logicalHeight);
                        } else {
                            sprites[font].drawString(screenGraphics, str, x + (width >> 1), y + (height >> 1), 3);
                        }
                    } else {
                        sprites[font].drawString(screenGraphics, str, textX, textY, anchor);
                    }
                } else {
                    // Without wrapping, an overlong label is left-aligned at x and cut off by a
                    // clip box of the item's width spanning the full screen height.
                    setClipRect(screenGraphics, x, 0, width, logicalHeight);
                    if (Animation.textWidth > width) {
                        int clippedAnchor = anchor & ~1 & ~8;
                        sprites[font].drawString(screenGraphics, str, x, textY, clippedAnchor | 4);
                    } else {
                        sprites[font].drawString(screenGraphics, str, textX, textY, anchor);
                    }

                    setClipRect(screenGraphics, 0, 0, logicalWidth, logicalHeight);
                }
            } else {
                sprites[font].drawString(screenGraphics, str, textX, textY, anchor);
            }

            fitLabel = false;

            marqueeLabel = false;
        }

        sprites[font].setPalette(savedPalette);

    }

    /**
     * slot indexes actors, selectSprites and medalMarkers. In a plain menu layer it equals the item's even
     * position in activeItems, so slot / 2 is the item number.
     */
    private static void drawMenuSprite(short[] itemState, int offsetX, int offsetY, int slot) {
        short sheet = itemState[5];
        short animId = itemState[6];
        short animation = itemState[7];
        short layerType = itemState[17];
        short introDuration = itemState[14];
        short amplitudeX = itemState[15];
        short amplitudeY = itemState[16];
        Animation sprite;
        // Returns without drawing while the item's sprite sheet is not loaded.
        if ((sprite = spriteSheets[sheet]) == null) {
            return;
        }

        // Same easing as drawMenuItem, but here the result replaces offsetX and offsetY, so the
        // caller's offsets apply only when this branch is skipped.
        if (phase == 0 || phase == 2 || transitionTimer == 0) {
            int elapsed = 900 - transitionTimer - introDuration;
            int overshootX = -(amplitudeX * 5) / 100;
            int overshootY = -(amplitudeY * 5) / 100;
            int step;
            if ((step = (50 * elapsed) / 1000) >= 0) {
                int total = 0;
                int reached = 0;
                for (int k = 1; k <= 45; k++) {
                    total += k;
                    if (k >= step) {
                        reached += k;
                    }
                }

                offsetX = overshootX + (amplitudeX * (total - reached)) / total;
                offsetY = overshootY + (amplitudeY * (total - reached)) / total;
            } else {
                int total = 0;
                int reached = 0;
                for (int k = 1; k <= 5; k++) {
                    total += k;
                    if (k >= -step) {
                        reached += k;
                    }
                }

                offsetX = (overshootX * reached) / total;
                offsetY = (overshootY * reached) / total;
            }
        }

        int savedPalette = sprite.getPalette();
        sprite.setPalette(itemState[8]);

        // An animation value of 255 draws the single frame animId. Otherwise layer type 1 draws
        // and advances a selectSprites entry, and any other type draws the actor and its markers.
        if (animation == 255) {
            sprite.drawFrame(screenGraphics, animId, itemState[2] + offsetX, itemState[3] + offsetY, 0, 0, 0);
        } else if (layerType == 1) {
            selectSprites[slot].x = itemState[2] + offsetX;
            selectSprites[slot].y = itemState[3] + offsetY;

            selectSprites[slot].draw();
            // Only selectSprites entries are advanced by frameDelta here; actors are drawn without an
            // update.
            selectSprites[slot].update(frameDelta);
        } else {
            actors[slot].x = itemState[2] + offsetX;
            actors[slot].y = itemState[3] + offsetY;

            actors[slot].draw();

            for (int k = 0; k < 3; k++) {
                // In mode 28 the flag bytes start nine items further on, and item 5 is skipped;
                // other modes skip item 9.
                int base = currentState == 28 ? 9 : 0;
                int skipped = currentState != 28 ? 9 : 5;
                // (slot / 2 + base) << 1 picks the item's byte. E.g. mode 28 and slot 4 give item
                // 2, base 9, and byte 22 + difficulty.
                if (slot / 2 != skipped && (medalBits[(slot / 2 + base << 1) + difficulty] & (1 << k)) != 0) {
                    if (currentState != 28) {
                        switch (k) {
                        case 0:
                            // The three markers sit 17 pixels apart (left, centre, right) and 8
                            // pixels below the item, adjusted by GameConfig offsets.
                            medalMarkers[slot * 3 + k].x = itemState[2] + offsetX - 17 - GameConfig.medalSpacingExtra;
                            medalMarkers[slot * 3 + k].y = itemState[3] + offsetY + 8 + GameConfig.medalYExtra;

                            break;
                        case 1:
                            medalMarkers[slot * 3 + k].x = itemState[2] + offsetX;
                            medalMarkers[slot * 3 + k].y = itemState[3] + offsetY + 8 + GameConfig.medalYExtra;

                            break;
                        case 2:
                            medalMarkers[slot * 3 + k].x = itemState[2] + offsetX + 17 + GameConfig.medalSpacingExtra;
                            medalMarkers[slot * 3 + k].y = itemState[3] + offsetY + 8 + GameConfig.medalYExtra;

                            break;
                        default:
                            break;
                        }
                    } else {
                        switch (k) {
                        case 0:
                            // In mode 28 the marker row is shifted 5 pixels left and sits 15
                            // pixels down, with its own GameConfig adjustments.
                            medalMarkers[slot * 3 + k].x = itemState[2] + offsetX - 5 - 17 - GameConfig.bonusMedalSpacingExtra;
                            medalMarkers[slot * 3 + k].y = itemState[3] + offsetY + 15 + GameConfig.bonusMedalYExtra;

                            break;
                        case 1:
                            medalMarkers[slot * 3 + k].x = itemState[2] + offsetX - 5 - GameConfig.bonusCentreMedalShiftX;
                            medalMarkers[slot * 3 + k].y = itemState[3] + offsetY + 15 + GameConfig.bonusMedalYExtra;

                            break;
                        case 2:
                            medalMarkers[slot * 3 + k].x = itemState[2] + offsetX - 5 + 17 + GameConfig.bonusMedalSpacingExtra - GameConfig.bonusRightMedalInset;
                            medalMarkers[slot * 3 + k].y = itemState[3] + offsetY + 15 + GameConfig.bonusMedalYExtra;

                            break;
                        default:
                            break;
                        }
                    }

                    medalMarkers[slot * 3 + k].draw();
                }
            }

            // In mode 28, each of the first five items whose number + 9 exceeds stageProgress[1] also
            // gets the number TableData.medalThresholds[item] + 1, drawn with font 80.
            if (currentState == 28 && slot / 2 < 5 && slot / 2 + 9 > stageProgress[1]) {
                sprites[80].drawNumber(screenGraphics, TableData.medalThresholds[slot / 2] + 1, 10, 2, itemState[2] + offsetX - 5, itemState[3] + offsetY + 2 + GameConfig.bonusUnlockCountYExtra, 0, true);
            }
        }

        sprite.setPalette(savedPalette);

    }

    /**
     * Same layout and easing as drawMenuSprite, but offsets are added to, the palette is applied
     * only when itemState[9] is 1, and itemState[17] chooses the Movement entry directly.
     */
    private static void drawSpriteItem(short[] itemState, int offsetX, int offsetY) {
        short spriteSheet = itemState[5];
        short animId = itemState[6];
        short animation = itemState[7];
        short introDuration = itemState[14];
        short amplitudeX = itemState[15];
        short amplitudeY = itemState[16];
        short depthLayer = itemState[17];
        Animation sprite;
        if ((sprite = spriteSheets[spriteSheet]) == null) {
            return;
        }

        if (phase == 0 || phase == 2 || transitionTimer == 0) {
            int elapsed = 900 - transitionTimer - introDuration;
            int overshootX = -(amplitudeX * 5) / 100;
            int overshootY = -(amplitudeY * 5) / 100;
            int step;
            if ((step = (50 * elapsed) / 1000) >= 0) {
                int total = 0;
                int reached = 0;
                for (int k = 1; k <= 45; k++) {
                    total += k;
                    if (k >= step) {
                        reached += k;
                    }
                }

                offsetX += overshootX + (amplitudeX * (total - reached)) / total;
                offsetY += overshootY + (amplitudeY * (total - reached)) / total;
            } else {
                int total = 0;
                int reached = 0;
                for (int k = 1; k <= 5; k++) {
                    total += k;
                    if (k >= -step) {
                        reached += k;
                    }
                }

                offsetX += (overshootX * reached) / total;
                offsetY += (overshootY * reached) / total;
            }
        }

        int savedPalette = sprite.getPalette();
        if (itemState[9] == 1) {
            sprite.setPalette(itemState[8]);
        }

        // 255 means a static frame; otherwise an entry is positioned, drawn, and for selectSprites also
        // advanced by frameDelta.
        if (animation == 255) {
            sprite.drawFrame(screenGraphics, animId, itemState[2] + offsetX, itemState[3] + offsetY, 0, 0, 0);
        } else if (depthLayer == 1) {
            selectSprites[depthLayer].x = itemState[2] + offsetX;
            selectSprites[depthLayer].y = itemState[3] + offsetY;
            selectSprites[depthLayer].draw();
            selectSprites[depthLayer].update(frameDelta);
        } else {
            actors[depthLayer].x = itemState[2] + offsetX;
            actors[depthLayer].y = itemState[3] + offsetY;
            // The actor's animation is reset to itemState[7] on every draw.
            actors[depthLayer].setAnimation(animation, -1);
            actors[depthLayer].draw();
        }

        sprite.setPalette(savedPalette);
    }

    /**
     * The layer's first cell selects one of three setups: tag 206 builds a list, a zero type field
     * builds a paired menu, and anything else is handed to setupMenu.
     */
    private static void loadMenuLayer(int menuId, int layerId, int mode, int frameLayerId, int selection, int extra) {
        if (loadedRecords[layerId][0][0] == 206) {
            // List layer: rows built from three frame tables.
            spriteLayout = false;
            currentLayer = layerId;
            currentTemplate = 0;
            frameLayer = frameLayerId;
            colStart = 0;
            // Row layouts come from three consecutive entries of layer frameLayerId, starting at
            // index 0.
            frameTableCount = 3;
            short[] itemState = pageRecords[layerId][0];

            frameTables = new short[frameTableCount][];

            for (int i = 0; i < frameTableCount; i++) {
                frameTables[i] = pageRecords[frameLayer][colStart + i];
            }

            // The row loops below depend on itemCount as it stands after this call.
            allocateArrays(true);

            visibleCount = itemState[8];

            scrollOffset = 0;
            selectedIndex = 0;
            if (0 > itemCount) {
                selectedIndex = 0;
            }

            if (selectedIndex > visibleCount - 1) {
                // Keeps the selection within the visible window of visibleCount rows; with
                // selectedIndex fixed at 0 above, the offset stays 0.
                scrollOffset = selectedIndex - (visibleCount - 1);
            }

            animatedItem = -1;

            int columnX = 0;
            int rowY = 0;
            short left = itemState[2];
            short top = itemState[3];
            short areaWidth = itemState[6];
            short areaHeight = itemState[7];
            short rowHeight = itemState[9];
            short rowGap = itemState[10];
            int listHeight = 0;
            // Height of all rows, minus the gap after the last one; e.g. 4 rows of height 30 with
            // gap 10 give 150.
            for (int i = 0; i < itemCount; i++) {
                listHeight += rowHeight + rowGap;
            }

            listHeight -= rowGap;

            // itemState[11] places the column at the left edge, centre or right edge of the area,
            // and itemState[12] places the list at the top, middle or bottom.
            switch (itemState[11]) {
            case 0:
                columnX = left;

                break;
            case 1:
                columnX = left + areaWidth / 2;

                break;
            case 2:
                columnX = left + areaWidth;

                break;
            default:
                break;
            }

            switch (itemState[12]) {
            case 0:
                rowY = top;

                break;
            case 1:
                rowY = top + areaHeight / 2 - listHeight / 2;

                break;
            case 2:
                rowY = top + areaHeight - listHeight;

                break;
            default:
                break;
            }

            for (int j = 0; j < itemCount; j++) {
                int frameCount = frameTables.length;

                for (int f = 0; f < frameCount; f++) {
                    int itemId = itemCount * f + j;
                    // Centre of row j; every frame table puts an entry on the same row.
                    int centerY = rowY + (rowHeight + rowGap) * j + rowHeight / 2;
                    // cache item state at itemCount offsets in activeItems
                    short[] menudata = buildItemState(currentLayer, itemId, columnX, centerY, frameTables[f]);
                    activeItems[itemCount * f + j] = menudata;
                    resetItemSprite(itemCount * f + j, menudata);

                    // row background entry stored after the item entries
                    int rowTop = rowY + (rowHeight + rowGap) * j;
                    short[] template = pageRecords[currentLayer][currentTemplate];
                    short[] framedata = frameTables[f];
                    int extraLength = getRecordSize(204);
                    // The array writes up to index 14, so getRecordSize(204) must be at least 10.
                    short[] background = new short[extraLength + 5];
                    background[0] = 204;
                    background[1] = (short) currentLayer;
                    background[2] = left;
                    background[3] = (short) rowTop;
                    background[4] = (short) extraLength;
                    background[5] = template[6];
                    background[6] = template[9];
                    background[7] = framedata[13];
                    background[8] = framedata[14];
                    background[9] = template[13];
                    background[10] = template[14];
                    background[11] = 0;
                    background[12] = 0;
                    background[13] = 0;
                    background[14] = 0;
                    // With 4 rows and 3 frames, frame 1, row 2 is stored at 6 and its background
                    // at 4 * 4 + 2 = 18, so activeItems needs 2 * frameCount * itemCount slots.
                    activeItems[itemCount * (f + frameCount) + j] = background;
                }
            }
            return;
        }
        if (loadedRecords[layerId][0][6] == 0) {
            // Menu-layer dispatch.
            oneActorPerItem = false;
            animatedItem = -1;

            // debug text, built but never printed
            StringBuffer menuStuff = new StringBuffer();
            menuStuff.append("\tmenu ID: ").append(menuId);
            menuStuff = new StringBuffer();
            menuStuff.append("\tlayer ID: ").append(layerId);
            menuStuff = new StringBuffer();
            menuStuff.append("\tmenu template index: ").append(0);

            spriteLayout = true;
            currentLayer = layerId;
            currentTemplate = 0;
            frameLayer = -1;
            colStart = -1;
            frameTableCount = -1;
            // From index 1, entries come in pairs: an odd index for item data and the next index
            // for its companion. A length of 7 gives 3 items, and the loop also stops at the first
            // null entry.
            int itemsNum = (pageRecords[layerId].length - 1) / 2;
            allocateArrays(false);

            for (int i = 0; i < itemsNum && (i << 1) + 1 < pageRecords[layerId].length && pageRecords[layerId][(i << 1) + 1] != null; i++) {
                int index = (i << 1) + 1;
                // cache item state at i offsets
                short[] menudata = buildItemState(layerId, index, pageRecords[layerId][index][2], pageRecords[layerId][index][3], pageRecords[layerId][index]);
                activeItems[index - 1] = menudata;

                // Modes 20 and 28 give each item its own actor and three markers on the item's
                // sheet, picking the animations from stageProgress[0] and stageProgress[1]; other modes
                // use resetItemSprite.
                if (currentState == 20) {
                    actors[index - 1] = new Movement(spriteSheets[menudata[5]], 0, 0);
                    for (int k = 0; k < 3; k++) {
                        medalMarkers[(index - 1) * 3 + k] = new Movement(spriteSheets[menudata[5]], 0, 0);
                    }
                    // E.g. with stageProgress {3, 11}, item 2 gets 25/61, item 5 gets 48, item 10
                    // gets 53/61, item 12 gets 24, and item 9 is overridden to 63 below.
                    if (i > stageProgress[0] && (8 >= i || i - 1 >= stageProgress[1])) {
                        if (i < 9) {
                            actors[index - 1].setAnimation(48, -1);
                        } else {
                            actors[index - 1].setAnimation(24, -1);
                        }
                    } else if (menudata[7] > -1) {
                        if (i <= stageProgress[0]) {
                            if (i == 0) {
                                actors[index - 1].setAnimation(42, -1);

                                for (int k = 0; k < 3; k++) {
                                    medalMarkers[(index - 1) * 3 + k].setAnimation(62, -1);
                                }
                            } else {
                                actors[index - 1].setAnimation(25, -1);

                                for (int k = 0; k < 3; k++) {
                                    medalMarkers[(index - 1) * 3 + k].setAnimation(61, -1);
                                }
                            }
                        } else {
                            actors[index - 1].setAnimation(53, -1);

                            for (int k = 0; k < 3; k++) {
                                medalMarkers[(index - 1) * 3 + k].setAnimation(61, -1);
                            }
                        }
                    }

                    if (i == 9) {
                        actors[index - 1].setAnimation(63, -1);
                    }
                } else if (currentState == 28) {
                    actors[index - 1] = new Movement(spriteSheets[menudata[5]], 0, 0);

                    for (int k = 0; k < 3; k++) {
                        medalMarkers[(index - 1) * 3 + k] = new Movement(spriteSheets[menudata[5]], 0, 0);
                    }

                    // Items below stageProgress[1] - 8 get 53/61 when menudata[7] is not negative;
                    // the rest get 24, and item 5 is overridden to 63 below.
                    if (i < stageProgress[1] - 9 + 1) {
                        if (menudata[7] > -1) {
                            actors[index - 1].setAnimation(53, -1);

                            for (int k = 0; k < 3; k++) {
                                medalMarkers[(index - 1) * 3 + k].setAnimation(61, -1);
                            }
                        }
                    } else {
                        actors[index - 1].setAnimation(24, -1);
                    }

                    if (i + 9 == 14) {
                        actors[index - 1].setAnimation(63, -1);
                    }
                } else {
                    resetItemSprite(index - 1, menudata);
                }

                // cache item state at i + 1
                activeItems[index] = pageRecords[layerId][index + 1];
            }
            return;
        }
        // Branch where the layer has a non-zero type.
        oneActorPerItem = true;
        // Non-zero layer types are built by setupMenu from itemFlags, with a full redraw flagged.
        setupMenu(menuId, itemFlags, layerId, 0);
    }

    /**
     * Replaces selectSprites with one slot per entry; only entries whose [6] is 255 get a Movement, so
     * other slots stay null and must not be drawn through selectSprites.
     */
    private static void initSelectSprites(short[][] itemDataSlice) {
        selectSprites = new Movement[itemDataSlice.length];

        for (int i = 0; i < itemDataSlice.length; i++) {
            if (itemDataSlice[i][6] == 255) {
                selectSprites[i] = new Movement(spriteSheets[itemDataSlice[i][5]], 0, 0);

                // A negative [7] leaves the new Movement on its default animation.
                if (itemDataSlice[i][7] > -1) {
                    selectSprites[i].setAnimation(itemDataSlice[i][7], -1);
                }
            }
        }
    }

/*
 * Runs a sprite-based menu screen and its sound effects. setupMenu turns rows of pageRecords into
 * item records and Movement actors. navigate then reads the held key each frame, moves
 * selectedIndex while skipping disabled entries, and switches actor animations. drawItems draws
 * the records. spriteLayout and oneActorPerItem choose between a one-actor-per-item layout, a paired
 * sprite-and-label layout and a scrolling list layout. All state is static and shared, so the
 * arrays must be built before navigate, startAnimation or drawItems run, and medalMarkers must come
 * from allocateArrays(false) before resetItemSprite is called.
 */


  /**
   * Builds records and actors for layer layerIndex. Only the length of items is used. Items come
   * from rows 1 to length - 1 and stop at the first null row, so a layer with 5 rows yields at
   * most 4 items.
   */
  private static void setupMenu(int menuId, int[] items, int layerIndex, int templateIndex)
  {
    animatedItem = -1;
    String s = "\tmenu ID: ";
    s = new StringBuffer().append(s).append(menuId).toString();
    s = "\tlayer ID: ";
    s = new StringBuffer().append(s).append(layerIndex).toString();
    s = "\tmenu template index: ";
    s = new StringBuffer().append(s).append(templateIndex).toString();
    // Must be set before buildItemState, which copies columns 13 and 14 only while spriteLayout is true.
    spriteLayout = true;
    currentLayer = layerIndex;
    currentTemplate = templateIndex;
    frameLayer = -1;
    colStart = -1;
    frameTableCount = -1;
    int nItems = pageRecords[layerIndex].length - 1;
    actors = new Movement[items.length];
    activeItems = new short[items.length][];
    for (int j = 0; j < nItems; j++)
    {
      int j1 = j + 1;
      if (j1 >= pageRecords[layerIndex].length || pageRecords[layerIndex][j1] == null)
      {
        break;
      }
      short[] menuItemRecord = buildItemState(layerIndex, j, pageRecords[layerIndex][j1][2], pageRecords[layerIndex][j1][3], pageRecords[layerIndex][j1]);
      if (j == 0)
      {
        if (bonusReady)
        {
          // Item 0 gets its animation columns shifted by 8 when bonusReady, matching the +8 that
          // playIdleAnim adds for item 0.
          menuItemRecord[7] += 8;
          menuItemRecord[8] += 8;
          menuItemRecord[9] += 8;
        }
      }
      activeItems[j] = menuItemRecord;
      // resetItemSprite also writes medalMarkers[j * 3 .. j * 3 + 2], so medalMarkers must already hold at
      // least 3 * (j + 1) slots.
      resetItemSprite(j, menuItemRecord);
    }
  }

  /**
   * true sizes for the list layout: 3n actors and 6n records, so for n = 4 that is 12 actors and
   * 24 records. false sizes for paired items: n actors, three extra sprites per actor and 2n
   * records.
   */
  private static void allocateArrays(boolean listLayout)
  {
    if (listLayout)
    {
      int actorSlots = itemFlags.length * 3;
      int recordSlots = actorSlots + itemFlags.length * 3;
      actors = new Movement[actorSlots];
      activeItems = new short[recordSlots][];
    } else
    {
      int actorSlots = itemFlags.length;
      int recordSlots = actorSlots + itemFlags.length;
      actors = new Movement[actorSlots];
      medalMarkers = new Movement[actorSlots * 3];
      activeItems = new short[recordSlots][];
    }
  }

  private static short[] buildItemState(int layer, int itemIndex, int x, int y, short[] row)
  {
    // Indices up to 17 are written, so getRecordSize(205) must return at least 13.
    int payloadSize = getRecordSize(205);
    short[] record = new short[payloadSize + 5];
    // Slot 0 holds the record kind, slot 5 the sprite sheet index read by resetItemSprite, and
    // slots 7 to 9 copy row columns 6 to 8.
    record[0] = 205;
    record[1] = (short) layer;
    record[2] = (short) x;
    record[3] = (short) y;
    record[4] = (short) payloadSize;
    record[5] = row[5];
    record[6] = -1;
    record[7] = row[6];
    record[8] = row[7];
    record[9] = row[8];
    record[10] = 1;
    record[11] = 1;
    record[12] = 0;
    record[13] = 0;
    record[14] = 0;
    record[15] = spriteLayout ? pageRecords[layer][itemIndex + 1][13] : 0;
    record[16] = spriteLayout ? pageRecords[layer][itemIndex + 1][14] : 0;
    record[17] = 0;
    return record;
  }

  private static void resetTransition()
  {
    transitionTimer = 0;
    phase = 0;
  }

  // phase 0 counts the timer up to 1000, phase 2 counts it back down to 0
  private static boolean advanceTransition(int i)
  {
    // Returns true while the timer moves and in phase 3, false in phase 1, where it raises ending.
    // Starting at 0 with i = 300 it goes 300, 600, 900, then clamps at 1000 and enters phase 1 on
    // the fourth call. No code here moves phase 1 to 2.
    if (phase == 0)
    {
      transitionTimer += i;
      if (transitionTimer >= 1000)
      {
        transitionTimer = 1000;
        phase = 1;
      }
      return true;
    }
    if (phase == 2)
    {
      transitionTimer -= i;
      if (transitionTimer <= 0)
      {
        transitionTimer = 0;
        phase = 3;
      }
      return true;
    }
    if (phase == 3)
    {
      return true;
    } else
    {
      if (phase == 1)
      {
        ending = true;
      }
      return false;
    }
  }

  private static void resetItemSprite(int slot, short[] record)
  {
    // A mode change since the last navigate forces a new actor; otherwise an existing actor is
    // kept.
    if (lastNavigateMode != currentState)
    {
      actors[slot] = new Movement(spriteSheets[record[5]], 0, 0);
    } else
    {
      if (actors[slot] == null)
      {
        actors[slot] = new Movement(spriteSheets[record[5]], 0, 0);
      }
    }
    for (int j = 0; j < 3; j++)
    {
      medalMarkers[slot * 3 + j] = new Movement(spriteSheets[record[5]], 0, 0);
    }
    // In modes 20 and 28 actors come in pairs, so slot / 2 is the entry number; entries below
    // lastEntry (9 or 5) get item animations and entry lastEntry gets 63.
    if (currentState == 20 || currentState == 28)
    {
      int lastEntry = currentState != 20 ? 5 : 9;
      if (slot / 2 < lastEntry)
      {
        if (currentState == 20)
        {
          actors[slot].setAnimation(25, -1);
          for (int l = 0; l < 3; l++)
          {
            medalMarkers[slot * 3 + l].setAnimation(61, -1);
          }

        } else
        {
          // Mode 28 picks 53 for entries up to stageProgress[1] - 9. With stageProgress[1] = 12, slot 6
          // gives 3 + 9 = 12 and picks 53, while slot 8 gives 13 and picks 24.
          if (slot / 2 + 9 <= stageProgress[1])
          {
            actors[slot].setAnimation(53, -1);
          } else
          {
            actors[slot].setAnimation(24, -1);
          }
          for (int i1 = 0; i1 < 3; i1++)
          {
            medalMarkers[slot * 3 + i1].setAnimation(61, -1);
          }

        }
      } else
      if (slot / 2 == lastEntry)
      {
        actors[slot].setAnimation(63, -1);
      }
    } else
    if (record[7] > -1)
    {
      actors[slot].setAnimation(record[7], -1);
    }
  }

  private static void navigate()
  {
    // Keys are read only outside fade phases and with a nonzero timer, which after
    // advanceTransition means phase 1.
    if (phase != 0 && phase != 2 && transitionTimer != 0)
    {
      int key = findReleasedKey();
      // Up: modes 20 and 28 accept keys 3 or 10, and every mode except 20 accepts 1 or 8. In modes
      // 20 and 28 there is no wrap from the top because selectedIndex must be above 0.
      if (((currentState == 20 || currentState == 28) && (key == 3 || key == 10) || currentState != 20 && (key == 1 || key == 8)) && (currentState != 20 && currentState != 28 || selectedIndex > 0))
      {
        int previous = selectedIndex;
        // entries with the high bit set are disabled and skipped
        do
        {
          selectedIndex--;
          labelScroll = 0;
          if (selectedIndex < scrollOffset)
          {
            scrollOffset--;
          }
          if (selectedIndex < 0)
          {
            selectedIndex = itemCount - 1;
            // Wrapping to the last entry scrolls to max(0, itemCount - visibleCount), so 7 items
            // with 5 visible give offset 2.
            scrollOffset = 0 > itemCount - visibleCount ? 0 : itemCount - visibleCount;
          }
        } while ((itemFlags[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
        needsRedraw = true;
        if (previous != selectedIndex)
        {
          queueSound(27);
        }
      }
      // Down mirrors up, with keys 4 or 12 and 2 or 14, and wraps to entry 0 with offset 0.
      if (((currentState == 20 || currentState == 28) && (key == 4 || key == 12) || currentState != 20 && (key == 2 || key == 14)) && (currentState != 20 && currentState != 28 || selectedIndex < itemCount - 1))
      {
        int previous = selectedIndex;
        do
        {
          selectedIndex++;
          labelScroll = 0;
          if (selectedIndex > (scrollOffset + visibleCount) - 1)
          {
            scrollOffset++;
          }
          if (selectedIndex == itemCount)
          {
            selectedIndex = 0;
            scrollOffset = 0;
          }
        } while ((itemFlags[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
        if (previous != selectedIndex)
        {
          queueSound(27);
        }
        needsRedraw = true;
      }
      // Mode 20 treats entries 0 to 8 as a three-column grid with entry 9 below it. Up moves back
      // 3 (7 goes to 4), stays on the top row, and from 9 steps back to the nearest enabled entry.
      if (currentState == 20 && (key == 1 || key == 8))
      {
        int previous = selectedIndex;
        do
        {
          switch (selectedIndex)
          {
            case 9:
              do
              {
                selectedIndex--;
              } while ((itemFlags[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
              break;

            case 0:
            case 1:
            case 2:
              break;

            default:
              selectedIndex -= 3;
              break;
          }
          if (selectedIndex < 0)
          {
            selectedIndex += itemCount;
          }
        } while ((itemFlags[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
        if (previous != selectedIndex)
        {
          queueSound(27);
        }
        needsRedraw = true;
      }
      // Down moves forward 3 (2 goes to 5), sends the bottom row 6 to 8 to entry 9, and keeps 9 in
      // place.
      if (currentState == 20 && (key == 2 || key == 14))
      {
        int previous = selectedIndex;
        do
        {
          switch (selectedIndex)
          {
            case 6:
            case 7:
            case 8:
              selectedIndex = 9;
              break;

            case 9:
              break;

            default:
              selectedIndex += 3;
              break;
          }
          if (selectedIndex >= itemCount)
          {
            selectedIndex -= itemCount;
          }
        } while ((itemFlags[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
        if (previous != selectedIndex)
        {
          queueSound(27);
        }
        needsRedraw = true;
      }
      // Confirm-type keys sound 28 except in modes 20 and 8; key 19 sounds 26.
      if ((key == 18 || key == 11 || key == 5) && currentState != 20 && currentState != 8)
      {
        queueSound(28);
      }
      if (key == 19)
      {
        queueSound(26);
      }
    }
    int pending = pendingSelection;
    if (spriteLayout)
    {
      // One actor per item. When pendingSelection differs from the selection, the pending actor is
      // reset and the selected one gets its idle animation; every actor is then updated.
      if (oneActorPerItem)
      {
        for (int entry = 0; entry < itemCount; entry++)
        {
          if (actors[entry] != null)
          {
            if (pending != selectedIndex)
            {
              if (entry == pending)
              {
                resetItemSprite(entry, activeItems[entry]);
              } else
              if (entry == selectedIndex)
              {
                playIdleAnim(entry);
              }
            }
            actors[entry].update(frameDelta);
          }
        }

        return;
      }
      // Paired layout: item number entry owns actor entry << 1.
      for (int entry = 0; entry < itemCount; entry++)
      {
        int actorIndex = entry << 1;
        if (actors[actorIndex] != null)
        {
          if (currentState != 20 && currentState != 28)
          {
            // Outside grid modes, unselected actors are reset and the selected one starts its
            // activation animation once it shows its row's column 6 animation.
            if (selectedIndex == -1)
            {
              resetItemSprite(actorIndex, activeItems[actorIndex]);
            } else
            if (selectedIndex != entry)
            {
              resetItemSprite(actorIndex, activeItems[actorIndex]);
            } else
            if (actors[actorIndex].animIndex == pageRecords[currentLayer][actorIndex + 1][6])
            {
              playActivationAnim(selectedIndex);
            }
          } else
          {
            // Grid modes reset unselected entries while entry - 1 is below the stageProgress count,
            // and reset entry lastEntry (9 or 5) every frame.
            int colorLimit = currentState != 20 ? stageProgress[1] : stageProgress[0];
            int lastEntry = currentState != 20 ? 5 : 9;
            if (entry == selectedIndex)
            {
              if (selectedIndex != -1)
              {
                playActivationAnim(selectedIndex);
              }
            } else
            if (entry - 1 < colorLimit)
            {
              resetItemSprite(actorIndex, activeItems[actorIndex]);
            }
            if (entry == lastEntry)
            {
              resetItemSprite(actorIndex, activeItems[actorIndex]);
            }
          }
          // Grid modes advance only the selected actor and its three extra sprites.
          if (currentState != 20 && currentState != 28)
          {
            actors[actorIndex].update(frameDelta);
          } else
          if (selectedIndex << 1 == actorIndex)
          {
            actors[actorIndex].update(frameDelta);
            for (int i2 = 0; i2 < 3; i2++)
            {
              medalMarkers[actorIndex * 3 + i2].update(frameDelta);
            }

          }
          // When the selected actor's animation ends outside grid modes, it switches to record
          // slot 8 plus 1.
          if (selectedIndex == entry && actors[actorIndex].isAnimationDone())
          {
            short[] item = activeItems[actorIndex];
            if (item[8] > -1 && currentState != 20 && currentState != 28)
            {
              actors[actorIndex].setAnimation(item[8] + 1, -1);
            }
          }
        }
      }

      if (lastNavigateMode != currentState)
      {
        lastNavigateMode = currentState;
      }
    }
  }

  private static void startAnimation()
  {
    if (spriteLayout)
    {
      if (oneActorPerItem)
      {
        playIdleAnim(selectedIndex);
      } else
      {
        playActivationAnim(selectedIndex);
      }
    } else
    {
      // List layout: the selected record lies in block 1 (selected + n) and its label in block 4
      // (selected + 4n), so with n = 5 and selected = 2 these are 7 and 22. This needs actors
      // sized by allocateArrays(true).
      int selected = selectedIndex;
      short anim = frameTables[1][7];
      int recordIndex = selected + itemCount;
      int labelIndex = selected + (itemCount << 2);
      short recordAnim = activeItems[recordIndex][17];
      // Nothing starts unless both the record's slot 17 and frameTables[1][7] hold an animation
      // id.
      if (recordAnim <= -1 || anim <= -1)
      {
        return;
      }
      animatedItem = selected;
      actors[recordIndex].setAnimation(anim, 1);
      activeItems[recordIndex][15] = 0;
      activeItems[recordIndex][16] = 0;
      activeItems[labelIndex][13] = 0;
      activeItems[labelIndex][14] = 0;
    }
  }

  private static void playActivationAnim(int item)
  {
    // The item uses actor item << 1 and row (item << 1) + 1; a negative column 7 means there is
    // no activation animation.
    int actorIndex = item << 1;
    short anim = pageRecords[currentLayer][actorIndex + 1][7];
    if (anim > -1)
    {
      String s = "activation anim : ";
      s = new StringBuffer().append(s).append(anim).toString();
      animatedItem = item;
      if (currentState == 20 || currentState == 28)
      {
        int lastEntry = currentState != 20 ? 5 : 9;
        if (item < lastEntry)
        {
          if (currentState == 20)
          {
            actors[actorIndex].setAnimation(42, -1);
            for (int l = 0; l < 3; l++)
            {
              medalMarkers[actorIndex * 3 + l].setAnimation(62, -1);
            }

          } else
          {
            actors[actorIndex].setAnimation(57, -1);
            for (int i1 = 0; i1 < 3; i1++)
            {
              medalMarkers[actorIndex * 3 + i1].setAnimation(62, -1);
            }

          }
        } else
        if (item == lastEntry)
        {
          actors[actorIndex].setAnimation(64, -1);
        }
      } else
      {
        actors[actorIndex].setAnimation(anim, 1);
      }
    }
  }

  private static void playIdleAnim(int item)
  {
    // Indexes actors by item directly, as in the one-actor-per-item layout.
    int anim = pageRecords[currentLayer][item + 1][7];
    if (bonusReady && item == 0)
    {
      anim += 8;
    }
    if (anim > -1)
    {
      animatedItem = item;
      actors[item].setAnimation(anim, 1);
    }
  }

  private static void drawItems()
  {
    if (spriteLayout)
    {
      if (oneActorPerItem)
      {
        for (int i = 0; i < itemCount; i++)
        {
          if (activeItems[i] == null)
          {
            continue;
          }
          // Drawing works on a copy, so per-frame overrides never change the stored record.
          short[] map = new short[activeItems[i].length];
          for (int l = 0; l < activeItems[i].length; l++)
          {
            map[l] = activeItems[i][l];
          }

          drawSpriteItem(map, 0, 0);
        }

      } else
      {
        for (int j = 0; j < itemCount; j++)
        {
          int actorIndex = j << 1;
          int labelIndex = (j << 1) + 1;
          if (activeItems[actorIndex] == null)
          {
            continue;
          }
          short spriteOverride = -1;
          short labelOverride = -1;
          if (currentLayer == 5 && j == 3)
          {
            fitLabel = true;
            if (selectedIndex == j)
            {
              marqueeLabel = true;
            }
          }
          // The selected entry takes sprite and label overrides from columns 10 and 15, a disabled
          // one from 11 and 16, and a normal one only a label override from 14.
          if (selectedIndex == j)
          {
            spriteOverride = pageRecords[currentLayer][labelIndex][10];
            labelOverride = pageRecords[currentLayer][labelIndex][15];
          } else
          if ((itemFlags[j] & 0x80000000) == Integer.MIN_VALUE)
          {
            spriteOverride = pageRecords[currentLayer][labelIndex][11];
            labelOverride = pageRecords[currentLayer][labelIndex][16];
          } else
          {
            labelOverride = pageRecords[currentLayer][labelIndex][14];
          }
          short[] spriteRecord = new short[activeItems[actorIndex].length];
          for (int i2 = 0; i2 < activeItems[actorIndex].length; i2++)
          {
            spriteRecord[i2] = activeItems[actorIndex][i2];
          }

          if (spriteOverride > -1)
          {
            spriteRecord[8] = spriteOverride;
          }
          drawMenuSprite(spriteRecord, 0, 0, actorIndex);
          short[] labelRecord = new short[activeItems[labelIndex].length];
          for (int j2 = 0; j2 < activeItems[labelIndex].length; j2++)
          {
            labelRecord[j2] = activeItems[labelIndex][j2];
          }

          if (labelOverride > -1)
          {
            labelRecord[8] = labelOverride;
          }
          Animation animation = actors[actorIndex].animation;
          int anim = actors[actorIndex].animIndex;
          int frame = actors[actorIndex].frame;
          // The label is drawn with an x offset equal to the width of the actor's current frame.
          int frameWidth = animation.getFrameWidth(anim, frame);
          drawFrame(itemFlags[j] & 0xfffffff, currentLayer, labelRecord, frameWidth, 0);
        }

      }
    } else
    {
      // Columns 9 and 10 of the template row add up to the row step. With scrollOffset 2 and 20 +
      // 4, offsetY is -48.
      short rowHeight = pageRecords[currentLayer][currentTemplate][9];
      short rowGap = pageRecords[currentLayer][currentTemplate][10];
      int rowCount = itemCount >= visibleCount ? visibleCount : itemCount;
      for (int row = 0; row < rowCount; row++)
      {
        int entry = (scrollOffset + row) % itemCount;
        int offsetY = -(scrollOffset * (rowHeight + rowGap));
        short[] spriteRecord;
        int labelIndex;
        // The selected entry draws blocks 1 and 4, a disabled one blocks 2 and 5, and a normal one
        // blocks 0 and 3; the label is drawn 7 below the sprite.
        if (selectedIndex == entry)
        {
          spriteRecord = activeItems[entry + itemCount];
          labelIndex = entry + (itemCount << 2);
        } else
        if ((itemFlags[entry] & 0x80000000) == Integer.MIN_VALUE)
        {
          spriteRecord = activeItems[entry + (itemCount << 1)];
          labelIndex = entry + (itemCount << 2) + itemCount;
        } else
        {
          spriteRecord = activeItems[entry + 0];
          labelIndex = entry + itemCount * 3;
        }
        drawSpriteItem(spriteRecord, 0, offsetY);
        drawFrame(itemFlags[entry] & 0xfffffff, currentLayer, activeItems[labelIndex], 0, offsetY + 7);
      }

    }
  }

  private static void releaseResources()
  {
    // Sheet 1 is reset and re-marked and kept loaded, sheet 2 is reset, and the others are
    // dropped; sheets 1 and 2 must be non-null.
    for (int i = 0; i < 6; i++)
    {
      if (i == 1)
      {
        spriteSheets[i].resetAnimations(0, -1);
        spriteSheets[1].markAnimation(0, 41, -1);
        spriteSheets[1].markAnimation(1, 34, -1);
        spriteSheets[1].markAnimation(1, 35, -1);
        spriteSheets[1].markAnimation(1, 36, -1);
        spriteSheets[1].markAnimation(0, 30, -1);
        spriteSheets[1].setKeepLoaded(true);
      } else
      if (i != 2)
      {
        spriteSheets[i] = null;
      } else
      {
        spriteSheets[i].resetAnimations(0, -1);
      }
    }

    actors = null;
    medalMarkers = null;
    selectSprites = null;
    System.gc();
  }

  private static int soundPriorityOf(int soundId)
  {
    // A negative id gets priority 9 without reading the table.
    if (soundId < 0)
    {
      return 9;
    }
    return soundPriorities[soundId];
  }

  /**
   * channel selects a gate (1 and 2 need soundEnabled, 0 needs musicEnabled), but the stop and play
   * calls always pass 0 as their first argument.
   */
  private static void tryPlaySound(int channel, int soundId)
  {
    if (soundId < 0)
    {
      return;
    }
    if (channel == 1 || channel == 2)
    {
      if (!soundEnabled)
      {
        return;
      }
    } else
    if (channel == 0)
    {
      if (!musicEnabled)
      {
        return;
      }
    }
    // In mode 4, sound 27 is silent on channels 1 and 2.
    if (currentState == 4 && soundId == 27 && (channel == 1 || channel == 2))
    {
      return;
    }
    int priority = soundPriorityOf(soundId);
    try
    {
      boolean playing = Movement.isPlaying(0);
      if (playing)
      {
        // While channel 0 plays, a new sound is rejected if it repeats the current one, if the
        // current one is 0 to 9 and the new one is above 10, or if it lacks strictly lower
        // priority. Playing 12 with priority 3, a new 15 with priority 2 plays.
        if (lastSound >= 0 && lastSound <= 9 && soundId > 10)
        {
          return;
        }
        if (soundId == lastSound)
        {
          return;
        }
        if (soundPriorities[soundId] >= soundPriorities[lastSound])
        {
          return;
        }
        if (GameConfig.minSoundInterval > 0 && playing && (channel == 1 || channel == 2) && System.currentTimeMillis() - lastSoundTime <= GameConfig.minSoundInterval && soundPriorities[soundId] > 0)
        {
          return;
        }
      }
    }
    catch (Exception ex) { }
    lastSound = soundId;
    lastSoundTime = System.currentTimeMillis();
    // The optional delay applies only to channels 1 and 2, before the current sound is stopped.
    if (GameConfig.soundDelay > 0 && (channel == 1 || channel == 2))
    {
      try
      {
        Thread.sleep(GameConfig.soundDelay);
      }
      catch (Exception ex1) { }
    }
    Movement.stopChannel(0);
    Movement.playSound(0, soundId, 1, 100, priority);
  }

  public static void queueSound(int soundId)
  {
    if (soundId < 0)
    {
      return;
    }
    try
    {
      // A sound already held in blockedSound1 or blockedSound2, or already playing on Movement channel 1 or 2,
      // is not queued again; a failure in this check is printed and the sound goes ahead.
      if (blockedSound1 != -1 && blockedSound1 == soundId || blockedSound2 != -1 && blockedSound2 == soundId || Movement.isPlaying(1) && Movement.getPlayingSound(1) == soundId || Movement.isPlaying(2) && Movement.getPlayingSound(2) == soundId)
      {
        return;
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    if (soundEnabled)
    {
      tryPlaySound(1, soundId);
    }
  }

  public static void playEffect(int soundId, boolean flag)
  {
    // The flag argument does not affect the result; the sound goes through the channel 0 gate.
    if (soundId < 0)
    {
      return;
    }
    if (musicEnabled)
    {
      tryPlaySound(0, soundId);
    }
  }

  public static void stopIfIdle(int channel)
  {
    if (!soundEnabled && !musicEnabled)
    {
      return;
    }
    // Acts only for 0 and stops channel 0 only when its sound id is below 10; other arguments
    // return at this check.
    if (channel != 0)
    {
      return;
    }
    int playingSound = Movement.getPlayingSound(0);
    if (playingSound >= 10)
    {
      return;
    } else
    {
      Movement.stopChannel(0);
      return;
    }
  }

  public static void stopEffects()
  {
    if (soundEnabled)
    {
      stopIfIdle(1);
      stopIfIdle(2);
    }
  }

  private static void shutdownSound()
  {
    stopEffects();
    try
    {
      // Stops channel 0 whatever it plays, ignoring any exception.
      Movement.stopChannel(0);
    }
    catch (Exception exception) { }
  }

/*
 * Drives several menu-style screens and the in-game touch overlay from one canvas, with almost all
 * state held in static fields. Each screen handler takes a state code: 0 sets the screen up, 1
 * reads keys and advances the transition, 2 draws, and 3, 4 and 5 run on leaving or on latch
 * changes. A chosen entry sets nextState and targetState; phase and transitionTimer then delay
 * startAction until advanceTransition reports the transition done. Pointer events are rotated into
 * canvas coordinates and passed to touchController. The drawing helpers size touch regions from sprite
 * frame bounds and draw the action icons with a short press animation.
 */


    private static byte[] dataBytes;

    private static int[] layoutTwo;

    private static byte[] resourceBytes;

    private static byte[] recordBytes;

    private static short[][] animLookup;

    private static Movement[] buttonAnims;

    private static int stepIndex;

    static int lastButton;

    static boolean actionRequested;

    private static int[] levelData;

    /**
     * State handler for the stage picker. State 0 builds the queue and the menu layer, state 1
     * handles input and transitions, state 2 draws pages 1 and 10, and states 4 and 5 clear and
     * set interrupted.
     */
    private static void handleStageState(int state) {
        if (state == 0) {
            initQueue(11, menuItems, Pixelated.MENU_ROWS);
            loadMenuLayer(0, 10, 0, 10, 0, 3);
            resetTransition();
        }
        if (state == 1) {
            // After a confirmed dialog 183 to 185 (popupAnswer 1), the matching entry, 179 to
            // 181, is removed from the list and this frame's input is skipped. For example,
            // popupLabel 184 removes entry 180.
            if (popupAnswered) {
                popupAnswered = false;
                animStep = 0;
                panelDirection = 1;
                if (popupLabel == 183 && popupAnswer == 1) {
                    // Only confirming dialog 183 (entry 179) also sets the scroll offset, to 256.
                    offsetX = 256;
                    removeFromQueue(179, true);
                    return;
                }
                if (popupLabel == 184 && popupAnswer == 1) {
                    removeFromQueue(180, true);
                    return;
                }
                if (popupLabel == 185 && popupAnswer == 1) {
                    removeFromQueue(181, true);
                    return;
                }
                if (popupLabel == 186 && popupAnswer == 1) {
                    stepIndex++;
                    return;
                }
            }
            navigate();
            int key;
            // Key 18 backs out to the gameLoadSteps menu. nextState was just set to 1, so the else branch
            // always runs and a 1000-tick transition with ending set starts.
            if ((key = findReleasedKey()) == 18) {
                nextState = 1;
                targetState = 14;
                loadSteps = gameLoadSteps;
                if (nextState == 2) {
                    phase = 3;
                } else {
                    phase = 2;
                    transitionTimer = 1000;
                    ending = true;
                }
            }
            if (key == 5 || key == 11) {
                // With nothing selected, the suppressed touch screen is cleared and the rest of
                // the frame is skipped, as on the select screen.
                if (selectedIndex < 0) {
                    TouchController.suppressedScreen = -1;
                    return;
                }
                // The low 28 bits of the entry flags name the picked item. Items 179 to 182 open
                // levels 183 to 186 with a title, so 181 opens 185.
                if ((itemFlags[selectedIndex] & 0xfffffff) == 179) {
                    nextState = 2;
                    openLabelDialog(183, 0, true);
                }
                if ((itemFlags[selectedIndex] & 0xfffffff) == 180) {
                    nextState = 2;
                    openLabelDialog(184, 0, true);
                }
                if ((itemFlags[selectedIndex] & 0xfffffff) == 181) {
                    nextState = 2;
                    openLabelDialog(185, 0, true);
                }
                if ((itemFlags[selectedIndex] & 0xfffffff) == 182) {
                    nextState = 2;
                    openLabelDialog(186, 0, true);
                }
                // Only a picked level sets nextState to 2 and jumps straight to phase 3. Any other
                // entry falls back to the timed transition.
                if (nextState == 2) {
                    phase = 3;
                } else {
                    phase = 2;
                    transitionTimer = 1000;
                    ending = true;
                }
            }
            // Key 19 goes back to menu cursor 6. Here ending is false, which sets this exit apart
            // from the forward exits above.
            if (key == 19) {
                nextState = 4;
                targetState = 6;
                if (nextState == 2) {
                    phase = 3;
                } else {
                    phase = 2;
                    transitionTimer = 1000;
                    ending = false;
                }
            }
            // advanceTransition reports when the transition is finished. A pending autoPlayIndex of 0
            // or more forces completion and phase 3, so startAction runs this frame.
            boolean flag = advanceTransition(frameDelta);
            if (autoPlayIndex >= 0) {
                flag = true;
                phase = 3;
            }
            if (flag) {
                needsRedraw = true;
                if (phase == 3) {
                    startAction(nextState, targetState, loadSteps);
                }
            }
            needsRedraw = true;
        }
        if (state == 2) {
            renderPage(1);
            renderPage(10);
        }
        if (state == 4) {
            interrupted = false;
        }
        if (state == 5) {
            interrupted = true;
        }
    }

    private static void handleOptionsState(int state) {
        if (state == 0) {
            // The set-up order matters: the queue and the select sprites from map layer 2 come
            // before the menu layer and the transition reset. setPending(2, 0, false) then arms
            // the pending state.
            initQueue(3, optionsMenuItems, Pixelated.MENU_ROWS);
            initSelectSprites(pageRecords[2]);
            loadMenuLayer(0, 11, 0, 11, 0, 3);
            resetTransition();
            setPending(2, 0, false);
        }
        if (state == 1) {
            if (popupAnswered) {
                popupAnswered = false;
                animStep = 0;
                panelDirection = 1;
            } else {
                navigate();
                int key = findReleasedKey();
                // input is ignored while a transition is running
                if (phase == 0 || phase == 2 || transitionTimer == 0) {
                    key = -1;
                }
                // Keys 5, 11 and 18 all confirm. When nothing is selected, the suppressed touch
                // screen is cleared and the rest of the frame is skipped, so no transition starts.
                if (key == 5 || key == 11 || key == 18) {
                    if (selectedIndex < 0) {
                        TouchController.suppressedScreen = -1;
                        return;
                    }
                    // Items 32, 29 and 33 map to menu cursors 8, 26 and 15. nextState is always 4
                    // here, so a confirm always takes the timed path with ending set.
                    if ((itemFlags[selectedIndex] & 0xfffffff) == 32) {
                        nextState = 4;
                        targetState = 8;
                    }
                    if ((itemFlags[selectedIndex] & 0xfffffff) == 29) {
                        nextState = 4;
                        targetState = 26;
                    }
                    if ((itemFlags[selectedIndex] & 0xfffffff) == 33) {
                        nextState = 4;
                        targetState = 15;
                    }
                    if (nextState == 2) {
                        phase = 3;
                    } else {
                        phase = 2;
                        transitionTimer = 1000;
                        ending = true;
                    }
                }
                if (key == 19) {
                    nextState = 4;
                    targetState = 6;
                    if (nextState == 2) {
                        phase = 3;
                    } else {
                        phase = 2;
                        transitionTimer = 1000;
                        ending = false;
                    }
                }
                boolean flag = advanceTransition(frameDelta);
                if (autoPlayIndex >= 0) {
                    flag = true;
                    phase = 3;
                }
                if (flag) {
                    needsRedraw = true;
                    if (phase == 3) {
                        startAction(nextState, targetState, loadSteps);
                    }
                }
                needsRedraw = true;
            }
        }
        if (state == 2) {
            renderPage(2);
            renderPage(11);
            // The back label is centred horizontally at screenTitleY, using anchor 3.
            sprites[80].drawString(screenGraphics, getLabel(28), logicalWidth >> 1, screenTitleY, 3);
        }
        if (state == 3) {
            // Stores the selection in cursor memory slot 3 when the screen is left, so it can be
            // used again later.
            cursorMemory[3] = selectedIndex;
        }
        if (state == 4) {
            playEffect(8, true);
            interrupted = false;
        }
        if (state == 5) {
            interrupted = true;
        }
    }

    /**
     * Paged text viewer with 25 pages. State 0 resets the paging, state 1 turns pages or leaves,
     * and state 2 draws the current page, its counter and the arrow buttons.
     */
    private static void handleHelpState(int state) {
        if (state == 0) {
            setPending(2, -1, false);
            panelDirection = 1;
            animStep = 0;
            pageIndex = 0;
        }
        if (state == 1) {
            int key;
            if ((key = findReleasedKey()) == 3 || key == 10) {
                queueSound(27);
                pageIndex--;
            }
            if (key == 4 || key == 12) {
                queueSound(27);
                pageIndex++;
            }
            // When paging left from page 0, pageIndex becomes -1 and Math.abs(-1 + 25) wraps it to
            // 24, the last page. Paging right is never bounded; the modulo 25 on use wraps it.
            if (pageIndex < 0) {
                pageIndex = Math.abs(pageIndex + 25);
            }
            if (key == 19) {
                queueSound(26);
                // Leaving goes to pending key 25 only when the viewer was opened from previousState 25; in
                // all other cases it goes to 12.
                if (previousState == 25) {
                    queueState(25);
                } else {
                    queueState(12);
                }
            }
        }
        if (state == 2) {
            // The page text comes from the label id stored for pageIndex mod 25, with page 0's
            // label used when that lookup gives null. The text is then formatted with the
            // MIDlet-Version property as its only argument.
            title = getLabel(achievementFlags[pageIndex % 25]);
            if (title == null) {
                title = getLabel(achievementFlags[0]);
            }
            String appVersion = midlet.getAppProperty("MIDlet-Version");
            title = formatMessage(title, new String[]{appVersion});
            // The text is wrapped to the screen width less the text margin. The wrapped lines are
            // recomputed on every draw call.
            wrappedLines = sprites[79].wrapText(title, logicalWidth - GameConfig.textMargin, false);
            uiSheets[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
            setClipRect(screenGraphics, 0, 0, logicalWidth, logicalHeight);
            sprites[80].setPalette(0);
            sprites[80].drawString(screenGraphics, getLabel(29), labelPosX, labelPosY, 3);
            int fontLineHeight = sprites[79].getLineHeight();
            // lineSpacing is set to the font's own line height before and after the wrapped draw,
            // so later callers get the same spacing.
            sprites[79].lineSpacing = fontLineHeight;
            sprites[79].drawWrappedText(screenGraphics, title, wrappedLines, logicalWidth >> 1, textBottom, 0, 999, 3,
                    -1, false);
            sprites[79].lineSpacing = fontLineHeight;
            sprites[79].setPalette(0);
            // The counter is 1-based with 25 shown in place of 0. For example, pageIndex 24 gives
            // (24+1) % 25 = 0 and shows "25 / 25", while pageIndex 25 shows "1 / 25".
            sprites[79].drawString(screenGraphics,
                    new StringBuffer().append((pageIndex + 1) % 25 == 0 ? 25 : (pageIndex + 1) % 25).append(" / ")
                            .append(25).toString(),
                    ScreenSize.screenWidth >> 1, 300 + GameConfig.pageCounterOffsetY, 3);
            // The arrows switch to their pressed frames (8 on the left, 10 on the right) while
            // touch buttons 4 and 6 are held, and use frames 7 and 9 otherwise.
            if (touchController != null && touchController.isButtonPressed(4)) {
                drawAnimAt(uiSheets[1], 8, GameConfig.leftArrowOffset / 2,
                        logicalHeight - LevelConfig.arrowHeight >> 1);
            } else {
                drawAnimAt(uiSheets[1], 7, GameConfig.leftArrowOffset / 2,
                        logicalHeight - LevelConfig.arrowHeight >> 1);
            }
            if (touchController != null && touchController.isButtonPressed(6)) {
                drawAnimAt(uiSheets[1], 10, logicalWidth - GameConfig.rightArrowInset,
                        logicalHeight - LevelConfig.arrowHeight >> 1);
            } else {
                drawAnimAt(uiSheets[1], 9, logicalWidth - GameConfig.rightArrowInset,
                        logicalHeight - LevelConfig.arrowHeight >> 1);
            }
        }
        if (state == 4 && previousState == 25) {
            playEffect(8, true);
        }
    }

    // the touch panel is rotated against the canvas
    public final void pointerPressed(int eventX, int eventY) {
        // The raw event goes to Renderer unrotated. touchController gets it rotated: x becomes eventY
        // and y becomes logicalHeight - eventX, so the event (100, 300) becomes (300, 380) at
        // height 480.
        Renderer.pointerDown(eventX, eventY);
        int touchX = eventY;
        int touchY = logicalHeight - eventX;
        touchController.pressAt(touchX, touchY);
    }

    public final void pointerReleased(int eventX, int eventY) {
        // Same rotation as pointerPressed, so releases hit the same regions as presses.
        Renderer.pointerUp(eventX, eventY);
        int touchX = eventY;
        int touchY = logicalHeight - eventX;
        touchController.releaseAt(touchX, touchY);
    }

    public final void pointerDragged(int eventX, int eventY) {
        // Drag positions are rotated the same way before hover tracking.
        Renderer.pointerMove(eventX, eventY);
        int touchX = eventY;
        int touchY = logicalHeight - eventX;
        touchController.dragAt(touchX, touchY);
    }

    /**
     * Draws a frame at a point. A null sprite or a negative frame draws nothing, so -1 can be used
     * as "no icon".
     */
    private static void drawSpriteAt(Animation sprite, int index, int x, int y) {
        if (sprite != null && index >= 0) {
            sprite.drawFrame(screenGraphics, index, x, y, 0, 0, 0);
        }
    }

    /**
     * Like drawSpriteAt but draws animation frame 0 of the given animation index. A negative index
     * is ignored.
     */
    private static void drawAnimAt(Animation sprite, int index, int x, int y) {
        if (sprite != null && index >= 0) {
            sprite.draw(screenGraphics, index, 0, x, y, 0, 0, 0);
        }
    }

    /**
     * Width of the frame's bounds box. It also sets boundsCentreX to the box centre relative to the
     * frame origin. For example, a box at x -10 with width 40 returns 40 and sets the offset to
     * 10. A zero-width box falls back to the full frame width with offset 0.
     */
    private static int measureWidth(Animation sprite, int frame) {
        int[] bounds = new int[4];
        sprite.getFrameBounds(frame, 0, bounds, 0);
        boundsCentreX = 0;
        if (bounds[2] == 0) {
            return sprite.getFrameWidth(frame);
        }
        boundsCentreX = bounds[2] / 2 + bounds[0];
        return bounds[2];
    }

    /**
     * Vertical twin of measureWidth: it returns the box height and sets boundsCentreY to its centre,
     * for example a box at y 4 with height 20 gives an offset of 14.
     */
    private static int measureHeight(Animation sprite, int frame) {
        int[] bounds = new int[4];
        sprite.getFrameBounds(frame, 0, bounds, 0);
        boundsCentreY = 0;
        if (bounds[3] == 0) {
            return sprite.getFrameHeight(frame);
        }
        boundsCentreY = bounds[3] / 2 + bounds[1];
        return bounds[3];
    }

    /**
     * Draws nothing. It registers a touch region of the frame's bounds size, centred on the bounds
     * centre, and passes align on as the region's tag. It needs touchController and a frame of 0 or
     * more.
     */
    static void addSpriteRegion(Animation sprite, int frame, int x, int y, int align) {
        if (sprite != null && touchController != null && frame >= 0) {
            int w = measureWidth(sprite, frame);
            int h = measureHeight(sprite, frame);
            int x1 = x + boundsCentreX;
            int y1 = y + boundsCentreY;
            touchController.addPointerRegion(x1 - w / 2, y1 - h / 2, w, h, align);
        }
    }

    /**
     * Sets touch button buttonId to a box sized from frame 12 of the sprite, centred at the given
     * point, whatever frame is passed; frame and extra are not read.
     */
    static void setSpriteButton(Animation sprite, int frame, int x, int y, int buttonId, int extra) {
        if (sprite != null && touchController != null) {
            int w = measureWidth(sprite, 12);
            int h = measureHeight(sprite, 12);
            int x1 = x + boundsCentreX;
            int y1 = y + boundsCentreY;
            touchController.setButton(buttonId, x1 - w / 2, y1 - h / 2, w, h, 1);
        }
    }

    /**
     * Registers touch regions for the cells of one map layer whose type field is 207. Each cell
     * supplies the sheet index (5), animation (6) and position (2 and 3).
     */
    static void addTileRegions(int layer, int unused) {
        if (touchController != null && loadedRecords != null && layer >= 0 && layer < loadedRecords.length) {
            int maxColumn = 0;
            // In modes 20 and 28, a cell's column decides whether it is skipped; mode 20 allows
            // columns up to 8 and mode 28 up to 4, checked against stageProgress.
            if (currentState == 20) {
                maxColumn = 9;
            } else if (currentState == 28) {
                maxColumn = 5;
            }
            for (int cell = 0; cell < loadedRecords[layer].length; ++cell) {
                // Java integer division truncates toward zero, so cells 0, 1 and 2 all give column
                // 0 and cell 3 gives column 1.
                column = (cell - 1) / 2;
                if ((currentState != 20 || column <= stageProgress[0] || column > maxColumn - 1)
                        && (currentState != 28 || (stageProgress[1] != 0 || column != 0)
                                && (column <= stageProgress[1] - 9 || column > maxColumn - 1))
                        && loadedRecords[layer][cell][0] == 207) {
                    short tileIndex = loadedRecords[layer][cell][5];
                    short animId = loadedRecords[layer][cell][6];
                    short tileX = loadedRecords[layer][cell][2];
                    short tileY = loadedRecords[layer][cell][3];
                    String urlOperator = midlet.getAppProperty("URL-OPERATOR");
                    if ((layer != 9 || bonusReady || loadedRecords[layer][cell][1] != 6 || !firstRun)
                            && (layer != 5 || loadedRecords[layer][cell][1] != 5 || urlOperator.compareTo("0") != 0)) {
                        // On the first run, reaching column 1 of layer 4 ends the whole scan, so
                        // no later cells of that layer get regions.
                        if (layer == 4 && column == 1 && firstRun) {
                            return;
                        }
                        addSpriteRegion(spriteSheets[tileIndex], spriteSheets[tileIndex].getAnimFrame(animId, 0), tileX,
                                tileY, 53);
                    }
                }
            }
        }
    }

    /**
     * Picks the hint icon frame, 10 when hoverState is 0 and 9 otherwise. It draws the icon only
     * while fadeTimer is -1 or less.
     */
    private static void drawHintIcon() {
        if (hoverState >= 0 && hoverState == 0) {
            if (hoverState == 0) {
                hintIconFrame = 10;
            }
        } else {
            hintIconFrame = 9;
        }
        if (fadeTimer <= -1) {
            drawSpriteAt(uiSheets[0], hintIconFrame, LevelConfig.hintIconX, LevelConfig.hintIconY);
        }
    }

    /**
     * Chooses the action icon for the player's kind. Kind 18 uses frames 13 and 14, kind 0 uses 11
     * and 12, and kind 8 uses 15 and 16; the second of each pair is the hovered one. Frames 23 and
     * 24 replace them in one flagged player state.
     */
    private static void drawActionIcon() {
        switch (Geometry.player.kind) {
            case 18: {
                if (!blockedA && !blockedF) {
                    if (altActionIcon && Geometry.player.actionWord == 196608 &&
                            Geometry.player.mode == 317) {
                        if (hoverState >= 0 && hoverState == 1) {
                            if (hoverState == 1) {
                                actionIconFrame = 24;
                            }
                        } else {
                            actionIconFrame = 23;
                        }
                    } else if (hoverState >= 0 && hoverState == 1) {
                        if (hoverState == 1) {
                            actionIconFrame = 14;
                        }
                    } else {
                        actionIconFrame = 13;
                    }
                } else {
                    actionIconFrame = -1;
                }
                break;
            }
            case 0: {
                if (!blockedA && !blockedC && !blockedE) {
                    if (altActionIcon && Geometry.player.actionWord == 196608 &&
                            Geometry.player.mode == 317) {
                        if (hoverState >= 0 && hoverState == 1) {
                            if (hoverState == 1) {
                                actionIconFrame = 24;
                            }
                        } else {
                            actionIconFrame = 23;
                        }
                    } else if (hoverState >= 0 && hoverState == 1) {
                        if (hoverState == 1) {
                            actionIconFrame = 12;
                        }
                    } else {
                        actionIconFrame = 11;
                    }
                } else {
                    // Blocking kind 0 also cancels any pending press animation this frame.
                    actionIconFrame = -1;
                    pressPending = false;
                }
                break;
            }
            default: {
                actionIconFrame = -1;
                break;
            }
            // Kind 4 keeps whatever icon was chosen on an earlier call.
            case 4: {
                break;
            }
            case 8: {
                if (!blockedD && !blockedG) {
                    if (hoverState >= 0 && hoverState == 1) {
                        if (hoverState == 1) {
                            actionIconFrame = 16;
                        }
                    } else {
                        actionIconFrame = 15;
                    }
                } else {
                    actionIconFrame = -1;
                }
                break;
            }
        }
        // With no press pending, the plain icon is drawn and the hold counter resets. A -1 icon
        // draws nothing.
        if (!pressPending) {
            holdFrames = 0;
            drawSpriteAt(uiSheets[0], actionIconFrame, LevelConfig.actionIconX, LevelConfig.actionIconY);
        } else {
            ++holdFrames;
            // Key codes 121, 125 and 123 map to icon bases 11, 15 and 13. Any other key draws the
            // plain icon and stops the animation.
            switch (holdKey) {
                case 121: {
                    holdIcon = 11;
                    break;
                }
                case 125: {
                    holdIcon = 15;
                    break;
                }
                case 123: {
                    holdIcon = 13;
                    break;
                }
                default: {
                    drawSpriteAt(uiSheets[0], actionIconFrame, LevelConfig.actionIconX, LevelConfig.actionIconY);
                    holdIcon = -1;
                    holdFrames = 0;
                    break;
                }
            }
            // For example, with holdKey 121, frames 1 to 3 draw icon 12 and frames 4 to 6 draw
            // icon 11. On frame 6 the counter wraps to 0.
            if (holdFrames <= 3 && holdIcon != -1) {
                drawSpriteAt(uiSheets[0], holdIcon + 1, LevelConfig.actionIconX, LevelConfig.actionIconY);
            } else if (holdFrames <= 6 && holdIcon != -1) {
                drawSpriteAt(uiSheets[0], holdIcon, LevelConfig.actionIconX, LevelConfig.actionIconY);
                if (holdFrames == 6) {
                    holdFrames = 0;
                }
            }
            // The press request is used up here, so the caller must set pressPending and holdKey again
            // each frame to keep the animation running.
            pressPending = false;
            holdKey = -1;
        }
    }

    /**
     * Takes the third field of the first of the 20 triggers that is set (its first field is not
     * -1) and has type 0, 1 or 3. It stores -1 when none matches.
     */
    static void findPromptDigit() {
        for (int i = 0; i < 20; ++i) {
            if (Script.triggers[i][0] != -1 && (Script.triggers[i][1] == 0 || Script.triggers[i][1] == 1
                    || Script.triggers[i][1] == 3)) {
                promptDigit = Script.triggers[i][2];
                return;
            }
        }
        promptDigit = -1;
    }

    static void clearPromptDigit() {
        promptDigit = -1;
    }

    static void updateVehicleKind() {
        // Only unit kinds 19 and 25 open a dialog choice; any other kind, or no unit, clears it to
        // -1.
        if (Geometry.touchedVehicle != null && (Geometry.touchedVehicle.kind == 19 || Geometry.touchedVehicle.kind == 25)) {
            vehicleKind = Geometry.touchedVehicle.kind;
        } else {
            vehicleKind = -1;
        }
    }

    static void addOverlayRegions() {
        if (uiSheets != null && uiSheets[1] != null) {
            // Registers the two touch buttons at the saved button positions, tagged -6 and -7.
            addSpriteRegion(uiSheets[1], uiSheets[1].getAnimFrame(17, 0), yesButtonX, yesButtonY, -6);
            addSpriteRegion(uiSheets[1], uiSheets[1].getAnimFrame(11, 0), noButtonX, noButtonY, -7);
        }
    }

    static void addPauseMenuRegions() {
        if (uiSheets != null && uiSheets[1] != null) {
            addSpriteRegion(uiSheets[1], uiSheets[1].getAnimFrame(20, 0), LevelConfig.hudSlot1X, LevelConfig.hudSlot1Y, 53);
            addSpriteRegion(uiSheets[1], uiSheets[1].getAnimFrame(17, 0), LevelConfig.hudSlot2X, LevelConfig.hudSlot2Y, 53);
            addSpriteRegion(uiSheets[1], uiSheets[1].getAnimFrame(11, 0), LevelConfig.hudSlot3X, LevelConfig.hudSlot3Y, 53);
            if (level < 9) {
                addSpriteRegion(uiSheets[1], uiSheets[1].getAnimFrame(11, 0), LevelConfig.hudSlot4X,
                        LevelConfig.hudSlot4Y, 53);
            }
            // The region size comes from frame 1's bounds. It is placed twice, flush with the
            // bottom-left and bottom-right corners of the fixed 800 by 480 area.
            int hudW = measureWidth(uiSheets[1], uiSheets[1].getAnimFrame(1, 0));
            int hudH = measureHeight(uiSheets[1], uiSheets[1].getAnimFrame(1, 0));
            touchController.addPointerRegion(0, ScreenSize.screenHeight - hudH, hudW, hudH, 53);
            // Below level 9 the fifth slot uses its configured spot; from level 9 on it is centred
            // at x 400.
            if (level < 9) {
                addSpriteRegion(uiSheets[1], uiSheets[1].getAnimFrame(17, 0), LevelConfig.hudSlot5X,
                        LevelConfig.hudSlot5Y, 53);
            } else {
                addSpriteRegion(uiSheets[1], uiSheets[1].getAnimFrame(17, 0), ScreenSize.halfScreenWidth, LevelConfig.hudSlot5Y, 53);
            }
            touchController.addPointerRegion(ScreenSize.screenWidth - hudW, ScreenSize.screenHeight - hudH, hudW, hudH, 53);
        }
    }

    static void addOptionRegions() {
        if (uiSheets != null && uiSheets[1] != null) {
            addSpriteRegion(uiSheets[1], uiSheets[1].getAnimFrame(17, 0), LevelConfig.footerSlot1X,
                    LevelConfig.footerSlot1Y, 53);
            addSpriteRegion(uiSheets[1], uiSheets[1].getAnimFrame(11, 0), LevelConfig.footerSlot2X,
                    LevelConfig.footerSlot2Y, 53);
            addSpriteRegion(uiSheets[1], uiSheets[1].getAnimFrame(11, 0), LevelConfig.footerSlot3X,
                    LevelConfig.footerSlot3Y, 53);
        }
    }

    private static void drawBlinking() {
        // Bit 512 of the clock turns the label on and off about every half second without any
        // counter. The clip and palette are saved first and restored after, so the caller's
        // drawing state is unchanged.
        if ((System.currentTimeMillis() & 512L) != 0L) {
            savedClipX = getLogicalClipX(screenGraphics);
            savedClipY = getLogicalClipY(screenGraphics);
            savedClipWidth = getLogicalClipWidth(screenGraphics);
            savedClipHeight = getLogicalClipHeight(screenGraphics);
            setClipRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            savedAlpha = sprites[80].getPalette();
            sprites[80].setPalette(2);
            sprites[80].drawString(screenGraphics, getLabel(19), ScreenSize.halfScreenWidth, blinkY, 33);
            sprites[80].setPalette(savedAlpha);
            setClipRect(screenGraphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    /**
     * Creates the slot's Movement the first time it is used, then restarts it on the given frame,
     * looping (-1) at the origin.
     */
    private static void initAnimation(int slot, Animation sprite, int frame, int unused1, int unused2) {
        if (slot >= 0 && slot < 7 && buttonSprites[slot] == null && sprite != null && frame >= 0) {
            buttonSprites[slot] = new Movement(sprite, 0, 0);
        }
        buttonSprites[slot].setAnimation(frame, -1);
        buttonSprites[slot].x = 0;
        buttonSprites[slot].y = 0;
    }

    /**
     * Advances one animation slot each frame. When selected equals item, a slot showing matchValue
     * switches to setValue and plays it once. Otherwise it is forced back to looping matchValue. A
     * finished once-only animation falls back to looping resetValue.
     */
    private static void updateAnimation(int slot, int selected, int item, int matchValue, int setValue, int resetValue,
            int drawX, int drawY, Animation sprite, String text) {
        if (slot >= 0 && slot < 7 && buttonSprites[slot] != null) {
            if (selected == item) {
                if (buttonSprites[slot].animIndex == matchValue) {
                    buttonSprites[slot].setAnimation(setValue, 1);
                }
            } else if (buttonSprites[slot].animIndex != matchValue) {
                buttonSprites[slot].setAnimation(matchValue, -1);
            }
            if (buttonSprites[slot].isAnimationDone()) {
                buttonSprites[slot].setAnimation(resetValue, -1);
            }
            buttonSprites[slot].x = drawX;
            buttonSprites[slot].y = drawY;
            buttonSprites[slot].draw();
            // The text is shifted by the current frame's x offset, so a label follows the animated
            // sprite.
            if (sprite != null && text != null) {
                int animFrame = buttonSprites[slot].frame;
                int anim = buttonSprites[slot].animIndex;
                int frameOffsetX = buttonSprites[slot].animation.getFrameOffsetX(anim, animFrame);
                sprite.drawString(screenGraphics, text, drawX + frameOffsetX, drawY, 3);
            }
            // The animation advances only after drawing, so the frame shown is the one that was
            // current on entry.
            buttonSprites[slot].update(frameDelta);
        }
    }

    private static void updateTimer() {
        // Counts up only while the pointer hovers over the selected entry's own region.
        if (selectedIndex >= 0 && touchController != null && touchController.getTappedRegion() == selectedIndex) {
            ++blinkCounter;
        }
        // After enough hovering frames the counter resets and the hover is cleared. Entries 0 and
        // 1 are also deselected when their flag value matches the current soundEnabled or musicEnabled
        // setting.
        if (blinkCounter >= 4) {
            blinkCounter = -1;
            switch (selectedIndex) {
                case 0: {
                    if ((soundEnabled && itemFlags[selectedIndex] == 11) || (!soundEnabled
                            && itemFlags[selectedIndex] == 12)) {
                        selectedIndex = -1;
                    }
                    break;
                }
                case 1: {
                    if ((musicEnabled && itemFlags[selectedIndex] == 14) || (!musicEnabled
                            && itemFlags[selectedIndex] == 15)) {
                        selectedIndex = -1;
                    }
                    break;
                }
                default:
                    break;
            }
            touchController.clearTappedRegion(-1);
        }
        // With nothing selected the counter stays at rest, so a new selection starts counting from
        // -1.
        if (selectedIndex < 0) {
            blinkCounter = -1;
        }
    }

/*
 * Screen-state handlers for a Canvas-based game menu system. Each handler takes a state code: 0
 * sets up its menu, 1 reads input and advances the transition each frame, 2 paints, 3 (main menu
 * only) runs on leaving, and 4 keeps music 8 playing. The handlers share static fields:
 * selectedIndex indexes itemFlags, nextState and targetState name the destination, and phase,
 * transitionTimer and needsRedraw drive the transition. A select key on an entry either toggles a
 * setting in place, opens a confirmation dialog whose answer is handled on a later frame through
 * popupAnswered and popupLabel, or starts a transition through startAction or queueState.
 */

/**
 * All screen state is static, so every handler, including the instance ones, reads and writes the
 * same fields, and a value left by one screen is still there when the next screen's state 0 runs.
 */

    public static boolean contentLoaded;
    static int itemWidth, container_w, container_h;
    private static boolean dialogReady;
    static boolean resetPending;
    private static byte[] auxData;

    /**
     * Advances two key-sequence matchers by one key per call and returns true only on the call
     * that completes a sequence. Finishing A flips cheatArmed and shows label 48 when armed or 53
     * when disarmed. B is checked only while armed, and finishing it writes stageProgress and saves
     * progress.
     */
    private static boolean checkCheatSequence() {
        int key = findReleasedKey();

        // A frame with no held key (-1) never resets progress, so keys may be spread over frames.
        // A wrong key resets the index to 0; for example, three matching keys followed by any
        // other key start A over.
        if (key == armCode[armCodePos]) {
            armCodePos++;
            if (armCodePos == armCode.length) {
                armCodePos = 0;
                cheatArmed = !cheatArmed;
                popupOpen = true;
                if (cheatArmed)
                    openTitle(getLabel(48));
                else
                    openTitle(getLabel(53));

                return true;
            }
        } else if (key != -1) {
            armCodePos = 0;
        }

        // Both matchers see the same key in one call. After A completes and arms, the return above
        // skips B for that frame.
        if (cheatArmed && key == unlockCode[unlockCodePos]) {
            unlockCodePos++;

            if (unlockCodePos == unlockCode.length) {
                unlockCodePos = 0;
                // Writes the first two stageProgress entries and sets hasSavedLevel before
                // saveProgress runs, then returns true so the caller sees the sequence fired.
                stageProgress[0] = 8;
                stageProgress[1] = 14;
                hasSavedLevel = true;
                saveProgress();
                return true;
            }
        } else if (key != -1) {
            unlockCodePos = 0;
        }

        return false;
    }

    /**
     * Drops the references to the four shared Movement sprites; code that uses them afterwards
     * must reassign them first.
     */
    private static void clearSprites() {
        bonusGoalIcon = null;
        timeGoalIcon = null;
        scoreGoalIcon = null;
        focusSprite = null;
    }

    /**
     * Settings-style menu. Entries 11/12 and 14/15 are toggle pairs swapped in place with
     * replaceInQueue, entry 37 opens confirmation dialog 46, and entry 38 moves to state 4 with
     * cursor 10.
     */
    private static void handleSettingsState(int state) {
        if (state == 0) {
            initQueue(3, settingsMenuItems, Pixelated.MENU_ROWS);
            initSelectSprites(pageRecords[2]);
            loadMenuLayer(0, 9, 0, 9, 0, 3);

            // Entry 37 is removed when this is the first run and the bonus is not ready. Entry 29
            // is always removed from this menu.
            if (!bonusReady && firstRun) removeFromQueue(37, true);

            removeFromQueue(29, true);
            // Makes each toggle show the label for its current value. With soundEnabled false,
            // entry 11 becomes 12, and selecting 12 later swaps it back to 11 and sets the flag
            // true.
            if (!soundEnabled) replaceInQueue(11, 12);
            if (!musicEnabled) replaceInQueue(14, 15);
            panelDirection = 1;
            animStep = 0;
            ending = true;
            needsRedraw = true;
            resetTransition();
            setPending(2, 0, false);
        }

        if (state == 1) {
            // Dialog answers arrive here on a later frame. When popupAnswered is set, input
            // navigation is skipped for that frame and only the answer is acted on.
            if (popupAnswered) {
                popupAnswered = false;
                animStep = 0;
                panelDirection = 1;

                // A confirmed dialog 46 resets settings and the first-run flags, reloads settings,
                // removes entry 37 and opens level 47.
                if (popupLabel == 46 && popupAnswer == 1) {
                    resetProgress();
                    settingsChanged = false;
                    firstRun = true;
                    bonusUnlocked = false;
                    warningAccepted = false;
                    saveSettings();
                    removeFromQueue(37, true);
                    openLabel(47);
                    popupOpen = true;
                } else if (popupLabel == 47) {
                    nextState = 4;
                    targetState = 6;
                }
            } else {
                // Select keys are 18, 5 and 11; key 19 acts as back. ending is set true on entry
                // and cleared when a back transition starts, so further selects are ignored once
                // leaving.
                navigate();
                int key = findReleasedKey();

                // the low 28 bits of an entry hold its label id
                if ((key == 18 || key == 5 || key == 11) && ending) {
                    if (selectedIndex < 0) {
                        TouchController.suppressedScreen = -1;
                        return;
                    }
                    if ((itemFlags[selectedIndex] & 0xfffffff) == 37) {
                        queueSound(28);
                        nextState = 2;
                        openLabelDialog(46, 0, false);
                        if (nextState == 2) {
                            phase = 3;
                        } else {
                            phase = 2;
                            transitionTimer = 1000;
                            ending = true;
                        }
                    } else if ((itemFlags[selectedIndex] & 0xfffffff) == 11) {
                        replaceInQueue(11, 12);
                        stopEffects();
                        soundEnabled = false;
                        settingsChanged = true;
                        saveSettings();
                    } else if ((itemFlags[selectedIndex] & 0xfffffff) == 12) {
                        replaceInQueue(12, 11);
                        soundEnabled = true;
                        Movement.stopChannel(0);
                        Movement.playSound(0, 28, 1, 100, soundPriorityOf(28));
                        settingsChanged = true;
                        saveSettings();
                    } else if ((itemFlags[selectedIndex] & 0xfffffff) == 14) {
                        replaceInQueue(14, 15);
                        stopIfIdle(0);
                        musicEnabled = false;
                        settingsChanged = true;
                        saveSettings();
                    } else if ((itemFlags[selectedIndex] & 0xfffffff) == 15) {
                        replaceInQueue(15, 14);
                        musicEnabled = true;
                        playEffect(8, true);
                        settingsChanged = true;
                        saveSettings();
                    } else if ((itemFlags[selectedIndex] & 0xfffffff) == 38) {
                        nextState = 4;
                        targetState = 10;
                        editedSetting = 3;
                    }
                } else if (key == 19 && phase != 0 && phase != 2 && transitionTimer != 0) {
                    nextState = 4;
                    targetState = 25;
                    if (nextState == 2) {
                        phase = 3;
                    } else {
                        phase = 2;
                        transitionTimer = 1000;
                        ending = false;
                    }
                }
            }
            // A non-negative autoPlayIndex forces the transition to count as finished in phase 3, so
            // startAction runs this frame whatever the timer holds.
            boolean transitionDone = advanceTransition(frameDelta);
            if (autoPlayIndex >= 0) {
                transitionDone = true;
                phase = 3;
            }

            if (transitionDone) {
                needsRedraw = true;
                if (phase == 3) {
                    startAction(nextState, targetState, loadSteps);
                }
            }
            // needsRedraw is set unconditionally after the options refresh, so state 2 repaints on
            // every frame.
            updateTimer();
            needsRedraw = true;
            updateTransition(true);
        }

        // Paints pages 2 and 9, then label 32 centered at x = 400 on screenTitleY with anchor 3.
        if (state == 2 && (needsRedraw || forceRedraw)) {
            renderPage(2);
            renderPage(9);
            sprites[80].drawString(screenGraphics, getLabel(32), logicalWidth >> 1, screenTitleY, 3);
            needsRedraw = false;
        }

        if (state == 4)
            playEffect(8, true);
    }

    /**
     * Two-choice screen. Entry 35 sets difficulty to 0 and entry 36 sets it to 1, and any select
     * then heads for state 1 with cursor 14, using gameLoadSteps as the active menu.
     */
    private static void handleDifficultyState(int state) {
        if (state == 0) {
            initQueue(-1, difficultyMenuItems, Pixelated.MENU_ROWS);
            if (firstRun) removeFromQueue(36, false);
            setPending(2, 0, false);
            panelDirection = 1;
            animStep = 0;
            needsRedraw = true;
            loadMenuLayer(-1, 4, 0, 4, 0, 3);
            resetTransition();
            initSelectSprites(pageRecords[2]);
            selectedIndex = 0;
        }

        if (state == 1) {
            navigate();
            int key = findReleasedKey();

            if ((key == 18 || key == 5 || key == 11) && ending) {
                if (selectedIndex < 0) {
                    TouchController.suppressedScreen = -1;
                    return;
                }
                // Any other entry leaves difficulty as it was but still starts the transition.
                if ((itemFlags[selectedIndex] & 0xfffffff) == 35)
                    difficulty = 0;
                else if ((itemFlags[selectedIndex] & 0xfffffff) == 36)
                    difficulty = 1;

                nextState = 1;
                targetState = 14;
                loadSteps = gameLoadSteps;
                if (nextState == 2) {
                    phase = 3;
                } else {
                    phase = 2;
                    transitionTimer = 1000;
                    ending = false;
                }
            } else if (key == 19 && phase != 0 && phase != 2 && transitionTimer != 0) {
                phase = 2;
                transitionTimer = 1000;
                nextState = 4;
                targetState = 6;
            }

            boolean transitionDone = advanceTransition(frameDelta);
            if (transitionDone) {
                needsRedraw = true;
                if (phase == 3) {
                    startAction(nextState, targetState, loadSteps);
                }
            }
            // Forces a repaint every frame, as in the settings menu.
            needsRedraw = true;
        }

        if (state == 2 && (needsRedraw || forceRedraw)) {
            renderPage(2);
            renderPage(4);
            sprites[80].drawString(screenGraphics, getLabel(34), logicalWidth >> 1, screenTitleY, 3);
            setClipRect(screenGraphics, 0, 0, logicalWidth, logicalHeight);

            // The first-run notice temporarily switches font 79 to style 0, wraps label 176 to the
            // screen width less two text margins, draws it centered at y = 250 + noticeOffsetY,
            // and then restores the saved style.
            if (firstRun) {
                int style = sprites[79].getPalette();
                sprites[79].setPalette(0);
                messageText = getLabel(176);
                wrappedLines = sprites[79].wrapText(messageText, logicalWidth - 2 * GameConfig.textMargin, false);
                int lineGap = sprites[79].getLineSpacing();
                sprites[79].lineSpacing = lineGap;
                sprites[79].drawWrappedText(screenGraphics, messageText, wrappedLines, logicalWidth >> 1, 250 + GameConfig.noticeOffsetY, 0, 999, 3, -1, false);
                sprites[79].setPalette(style);
                sprites[79].lineSpacing = lineGap;
            }
            needsRedraw = false;
        }

        if (state == 4)
            playEffect(8, true);
    }

    /**
     * Main menu. It can throw ConnectionNotFoundException because entry 65 hands supportUrl to
     * MIDlet.platformRequest.
     */
    private void handlePauseMenu(int state) throws ConnectionNotFoundException {
        if (state == 0) {
            stopIfIdle(0);
            initQueue(4, pauseMenuItems, Pixelated.MENU_ROWS);

            // Entry 65 exists only when supportUrl is set and differs from "0"; entry 66 exists
            // only up to stage 8.
            if (supportUrl == null || supportUrl.equals("0")) removeFromQueue(65, true);

            if (level > 8) removeFromQueue(66, true);

            setPending(2, 0, false);
            panelDirection = 1;
            animStep = 0;
            // Clears the remembered cursor in slot 3, then places the five menu actors in slots 2
            // to 6 with their starting frames.
            cursorMemory[3] = 0;
            needsRedraw = true;
            initAnimation(2, uiSheets[1], 20, 0, 0);
            initAnimation(3, uiSheets[1], 17, 0, 0);
            initAnimation(4, uiSheets[1], 11, 0, 0);
            initAnimation(5, uiSheets[1], 11, 0, 0);
            initAnimation(6, uiSheets[1], 17, 0, 0);
        }

        // On leaving, the selection is remembered in cursorMemory[4] only when the last scene was
        // 12. Otherwise both it and pausedInDialog are reset.
        if (state == 3) {
            if (queuedState == 12) {
                cursorMemory[4] = selectedIndex;
            } else {
                cursorMemory[4] = 0;
                pausedInDialog = false;
            }

            transitioning = false;
        }

        if (state == 1) {
            // Exit countdown after dialog 62 or 67 is confirmed. Each frame subtracts
            // transitionStep, and the frame it goes negative calls restoreCheckpoint for 67 or
            // initGame otherwise. For example, a delay of 10 and step of 3 give 7, 4, 1, then
            // -2, which fires on the fourth frame. Return screen 22 bypasses the countdown.
            if (transitioning && fadeTimer >= 0 && previousState != 22) {
                fadeTimer -= transitionStep;

                if (fadeTimer < 0) {
                    if (popupLabel == 67)
                        restoreCheckpoint();
                    else
                        initGame();
                } else {
                    needsRedraw = false;
                }
            } else {
                if (popupAnswered) {
                    popupAnswered = false;
                    animStep = 0;
                    panelDirection = 1;

                    // Confirming dialog 20 sets exitFlag to -1 and returns at once, and state 2
                    // also skips painting in that case.
                    if (popupLabel == 20 && popupAnswer == 1) {
                        exitFlag = -1;
                        return;
                    } else if (popupLabel == 60 && popupAnswer == 1) {
                        loadSteps = menuReturnSteps;
                        targetState = 6;
                        queueState(4);
                    } else if (popupLabel == 62 && popupAnswer == 1) {
                        fadeTimer = transitionDelay;
                        cameraX = halfScreenWidth;
                        cameraY = halfScreenHeight;
                        clearPending();
                        needsRedraw = true;
                        transitioning = true;
                        return;
                    } else if (popupLabel == 67 && popupAnswer == 1) {
                        fadeTimer = transitionDelay;
                        cameraX = halfScreenWidth;
                        cameraY = halfScreenHeight;
                        clearPending();
                        needsRedraw = true;
                        transitioning = true;
                        return;
                    }
                } else {
                    moveSelection();
                    int key = findReleasedKey();

                    if (key == 18 || key == 5 || key == 11) {
                        // The soft key that paused the game is released on the menu's first frame.
                        if (selectedIndex < 0) return;
                        queueSound(28);
                        // Entry 65 opens supportUrl through the platform, then sets exitFlag to
                        // -1 and clears the selection to -1.
                        if ((itemFlags[selectedIndex] & 0xfffffff) == 65) {
                            midlet.platformRequest(supportUrl);
                            exitFlag = -1;
                            selectedIndex = -1;
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 58) {
                            nextState = 4;
                            setNextScene();
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 28) {
                            nextState = 4;
                            targetState = 12;
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 29) {
                            nextState = 4;
                            targetState = 26;
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 59) {
                            nextState = 2;
                            openLabelDialog(62, 0, false);
                            resetPending = true;
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 66) {
                            nextState = 2;
                            openLabelDialog(67, 0, false);
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 63) {
                            nextState = 2;
                            openLabelDialog(60, 0, false);
                        } else if ((itemFlags[selectedIndex] & 0xfffffff) == 30) {
                            nextState = 2;
                            openLabelDialog(20, 0, false);
                        }
                    } else if (key == 19) {
                        queueSound(26);
                        setNextScene();
                    }
                    // Runs only on ordinary input frames; countdown frames and dialog-answer
                    // frames skip it.
                    updateTransition(true);
                }
            }
        }

        if (state == 2) {
            if (popupLabel == 20 && popupAnswer == 1)
                return;

            needsRedraw = true;

            // During the countdown the screen is cleared and drawFrame runs only while the timer
            // is still within one step of transitionDelay. With delay 10 and step 3 that is only
            // while it reads 7 or more. Every countdown frame ends with releaseRedraw.
            if (transitioning && fadeTimer >= 0 && previousState != 22) {
                if (fadeTimer >= transitionDelay - transitionStep) {
                    Renderer.clear(0);
                    drawFrame();
                }
                releaseRedraw();
                return;
            }

            if (needsRedraw || forceRedraw) {
                // Items are not painted while popupOpen is set, while cursor 6 is the
                // destination, or while transitioning.
                if (!popupOpen && targetState != 6) {
                    if (transitioning)
                        return;

                    int width, height;
                    uiSheets[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                    sprites[80].setPalette(0);
                    sprites[80].drawString(screenGraphics, getLabel(56), logicalWidth >> 1, Pixelated.TOP_MARGIN + 10, 3);
                    // Paints at most min(itemCount, visibleCount) entries and wraps the position
                    // by itemCount. For example, with 6 items and scrollOffset 4, index 3 maps to
                    // item 7 % 6 = 1. A negative remainder, which Java's % gives for a negative
                    // sum, is skipped.
                    for (int index = 0; index < (itemCount < visibleCount ? itemCount : visibleCount); index++) {
                        int item;
                        if ((item = (scrollOffset + index) % itemCount) < 0)
                            continue;

                        // With no queueSource, the label is label 0, a space and the 1-based
                        // position, such as label 0 followed by " 3" for item 2.
                        final String str = queueSource != null ? getLabel(itemFlags[item] & 0xfffffff) : new StringBuffer().append(getLabel(0)).append(" ").append(item + 1).toString();

                        sprites[80].prepareText(str.toUpperCase(), null);
                        int highlight = 0;

                        // the top bit marks a disabled entry, which is never highlighted
                        if ((itemFlags[item] & 0x80000000) != Integer.MIN_VALUE && (index + scrollOffset) == selectedIndex) {
                            sprites[80].setPalette(1);
                            highlight = 5;
                        } else {
                            sprites[80].setPalette(0);
                        }

                        // From stage 9, entry 66 was removed in state 0, so the layout has six
                        // slots (0 to 5) instead of seven (0 to 6), and each later slot shifts
                        // down by one.
                        if (level >= 9) {
                            switch (item) {
                                case 0:
                                    updateAnimation(2, selectedIndex, 0, 20, 21, 22, GameConfig.option0X, GameConfig.option0Y, sprites[80], str.toUpperCase());
                                    break;
                                case 1:
                                    updateAnimation(3, selectedIndex, 1, 17, 18, 19, GameConfig.option1X, GameConfig.option1Y, sprites[80], str.toUpperCase());
                                    break;
                                case 2:
                                    updateAnimation(4, selectedIndex, 2, 11, 12, 13, GameConfig.option2X, GameConfig.option2Y, sprites[80], str.toUpperCase());
                                    break;
                                case 3:
                                    // Bottom-left button drawn from actor frames: frame 6 when
                                    // highlighted, else frame 5, placed at y = 480 minus the
                                    // height of frame 5.
                                    height = uiSheets[1].getFrameHeight(uiSheets[1].getAnimFrame(5, 0));
                                    if (highlight > 0)
                                        uiSheets[1].draw(screenGraphics, 6, 0, 0, ScreenSize.screenHeight - height, 0, 0, 0);
                                    else
                                        uiSheets[1].draw(screenGraphics, 5, 0, 0, ScreenSize.screenHeight - height, 0, 0, 0);
                                    break;
                                case 4:
                                    if (level < 9) {
                                        updateAnimation(6, selectedIndex, 5, 17, 18, 19, GameConfig.option5X, GameConfig.option5Y, sprites[80], str.toUpperCase());
                                        break;
                                    }
                                    // In this layout slot 4 is drawn with its x fixed at 400.
                                    updateAnimation(6, selectedIndex, 5, 17, 18, 19, ScreenSize.halfScreenWidth, GameConfig.option5Y, sprites[80], str.toUpperCase());
                                    break;
                                case 5:
                                    // Bottom-right button: frame 2 when highlighted, else frame 1,
                                    // placed at x = 800 and y = 480 minus the size of frame 1.
                                    width = uiSheets[1].getFrameWidth(uiSheets[1].getAnimFrame(1, 0));
                                    height = uiSheets[1].getFrameHeight(uiSheets[1].getAnimFrame(1, 0));
                                    if (highlight > 0)
                                        uiSheets[1].draw(screenGraphics, 2, 0, ScreenSize.screenWidth - width, ScreenSize.screenHeight - height, 0, 0, 0);
                                    else
                                        uiSheets[1].draw(screenGraphics, 1, 0, ScreenSize.screenWidth - width, ScreenSize.screenHeight - height, 0, 0, 0);
                                    break;
                            }
                        } else {
                            switch (item) {
                                case 0:
                                    updateAnimation(2, selectedIndex, 0, 20, 21, 22, GameConfig.option0X, GameConfig.option0Y, sprites[80], str.toUpperCase());
                                    break;
                                case 1:
                                    updateAnimation(3, selectedIndex, 1, 17, 18, 19, GameConfig.option1X, GameConfig.option1Y, sprites[80], str.toUpperCase());
                                    break;
                                case 2:
                                    updateAnimation(4, selectedIndex, 2, 11, 12, 13, GameConfig.option2X, GameConfig.option2Y, sprites[80], str.toUpperCase());
                                    break;
                                case 3:
                                    updateAnimation(5, selectedIndex, 3, 11, 12, 13, GameConfig.option3X, GameConfig.option3Y, sprites[80], str.toUpperCase());
                                    break;
                                case 4:
                                    height = uiSheets[1].getFrameHeight(uiSheets[1].getAnimFrame(5, 0));
                                    if (highlight > 0)
                                        uiSheets[1].draw(screenGraphics, 6, 0, 0, ScreenSize.screenHeight - height, 0, 0, 0);
                                    else
                                        uiSheets[1].draw(screenGraphics, 5, 0, 0, ScreenSize.screenHeight - height, 0, 0, 0);
                                    break;
                                case 5:
                                    updateAnimation(6, selectedIndex, 5, 17, 18, 19, GameConfig.option5X, GameConfig.option5Y, sprites[80], str.toUpperCase());
                                    break;
                                case 6:
                                    width = uiSheets[1].getFrameWidth(uiSheets[1].getAnimFrame(1, 0));
                                    height = uiSheets[1].getFrameHeight(uiSheets[1].getAnimFrame(1, 0));
                                    if (highlight > 0)
                                        uiSheets[1].draw(screenGraphics, 2, 0, ScreenSize.screenWidth - width, ScreenSize.screenHeight - height, 0, 0, 0);
                                    else
                                        uiSheets[1].draw(screenGraphics, 1, 0, ScreenSize.screenWidth - width, ScreenSize.screenHeight - height, 0, 0, 0);
                                    break;
                            }
                        }
                    }
                }
                // Clears the repaint request even when the item loop was skipped.
                needsRedraw = false;
            }
        }
    }

    /**
     * Always targets state 4. Return screen 12 goes to cursor 21 once if a hint was shown,
     * clearing the hint, and to cursor 14 otherwise. Return screen 22 also sets stepHeld, and
     * any screen other than 12 returns to itself.
     */
    private static void setNextScene() {
        nextState = 4;

        if (previousState == 22) stepHeld = true;
        if (previousState == 12) {
            if (pausedInDialog) {
                pausedInDialog = false;
                targetState = 21;
            } else
                targetState = 14;
        } else targetState = previousState;
    }

    /**
     * Ends a countdown frame of the main menu: the frame drawn when the countdown started stays on
     * screen, so the repaint request raised at the top of state 2 is dropped again.
     */
    private static void releaseRedraw() {
        needsRedraw = false;
    }

    /**
     * Scrolling credits text. Return screens 27 and 17 ignore back and continue with key 18
     * instead, and other return screens leave through back to cursor 25.
     */
    private void handleCreditsState(int state) {
        if (state == 0) {
            if (previousState == 27 || previousState == 17)
                setPending(-1, 4, false);
            else
                setPending(2, -1, false);

            // Substitutes the MIDlet-Version application property into label 70 and wraps it once
            // here, so state 1 and state 2 reuse wrappedLines without rewrapping.
            messageText = formatMessage(getLabel(70), new String[]{midlet.getAppProperty("MIDlet-Version")});
            wrappedLines = sprites[79].wrapText(messageText, logicalWidth - 2 * GameConfig.textMargin, false);
            // The text starts just above the bottom margin and scrolls upward.
            scrollY = logicalHeight - GameConfig.creditsBottomMargin;
        }

        if (state == 1) {
            int key = findReleasedKey();
            playEffect(8, true);
            // Scrolls creditsScrollSpeed pixels per frame, doubled while key 2 or 14 is held.
            int speed = creditsScrollSpeed;
            if (key == 19) {
                if (previousState != 27 && previousState != 17) {
                    queueSound(26);
                    queueState(25);
                }
            } else if (isKeyDown(2) || isKeyDown(14)) {
                speed <<= 1;
            } else if (key == 18 && (previousState == 27 || previousState == 17) && frameCount > 0) {
                if (Records.isAvailable()) {
                    loadSteps = menuReturnSteps;
                    targetState = 29;
                    queueState(4);
                    queueSound(28);
                } else {
                    loadSteps = menuReturnSteps;
                    targetState = 6;
                    queueState(4);
                    queueSound(28);
                }
            }
            // total height of the wrapped text: line heights plus the gaps between lines
            int lines = wrappedLines[0] + 1;
            Animation font = sprites[79];
            int textHeight = lines * font.getLineHeight() + (lines - 1) * font.getLineSpacing();
            if (scrollY > -textHeight)
                scrollY -= speed;
            else
                scrollY = logicalHeight - GameConfig.creditsBottomMargin;
        }

        if (state == 2) {
            uiSheets[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
            // Clips the text to the credits region and restores the full-screen clip before the
            // overlays, so the gradients and label are not cut.
            setClipRect(screenGraphics, 0, GameConfig.creditsClipY, GameConfig.creditsClipWidth, GameConfig.creditsClipHeight);
            sprites[79].setPalette(0);
            sprites[79].drawWrappedText(screenGraphics, messageText, wrappedLines, logicalWidth >> 1, scrollY, 0, 999, 17, -1, false);
            setClipRect(screenGraphics, 0, 0, logicalWidth, logicalHeight);
            // Overlays two gradient strips: the top half runs from 0 to 0xFF000000 and the bottom
            // half runs the reverse, both in 16 steps.
            fillGradientStrip(0, 0, logicalWidth, logicalHeight >> 1, 0, 0xFF000000, 16);
            fillGradientStrip(0, (logicalHeight >> 1), logicalWidth, (logicalHeight >> 1), 0xFF000000, 0, 16);
            sprites[80].setPalette(0);
            // Draws label 33 last so it sits above the gradients, at labelPosX and labelPosY.
            sprites[80].drawString(screenGraphics, getLabel(33), labelPosX, labelPosY, 3);
        }

        if (state == 4) playEffect(8, true);
    }

/*
 * Runs a set of static screen handlers on a MIDP Canvas. Each handler takes a state code: 0 builds
 * the screen, 1 reads input and advances one tick, 2 draws to screenGraphics, 3 stores or clears
 * data, and 4 and 5 toggle extras. The handlers share static fields. selectedIndex, itemFlags,
 * scrollOffset, itemCount and visibleCount drive the menu lists, and nextState, targetState and
 * loadSteps carry the next transition into startAction. State 0 must run before states 1 and 2,
 * because it builds the queue, sprites and wrapped text that they read.
 */

/**
 * All state is static, so every handler reads and writes the same fields no matter which instance
 * is running. The screen size defaults to 800x480 until something reassigns logicalWidth and
 * logicalHeight.
 */

    private static byte[] bytesA;

    /**
     * Runs the main menu. Items below index 9 start the level with that index, a higher item goes
     * to pending key 28, and action 19 opens a titled level screen.
     */
    private static void handleLevelSelect(int
                                               state) {
        if (state == 0) {
            initQueue(1, mainMenuItems, Pixelated.MENU_ROWS);
            defaultIndex = mainMenuItems.length - 1;
            (focusSprite = new Movement(spriteSheets[1], 0, 0)).setAnimation(37, -1);
            readSavedLevel();
            readSettings();
            initSelectSprites(pageRecords[2]);
            loadMenuLayer(1, 6, 0, 6, 0, 3);
            setPending(2, 0, false);
            // The filter is skipped only when stageProgress holds exactly 8 and 14. Otherwise items
            // 0..8 above stageProgress[0] and items 9 and up above stageProgress[1] are removed. For
            // example, stageProgress[0] = 3 removes items 4 to 8. The last item is never checked, so
            // it always stays.
            if (stageProgress[0] != 8 || stageProgress[1] != 14) {
                for (int i = 0; i < mainMenuItems.length - 1; i++) {
                    if (i < 9) {
                        if (i > stageProgress[0]) {
                            removeFromQueue(mainMenuItems[i], false);
                        }
                    } else if (stageProgress[1] < i) {
                        removeFromQueue(mainMenuItems[i], false);
                    }
                }
            }
            byte[] bytes = readRecord("SampleApp_v003");
            // sum over the 14 saved bytes, shown as "<sum>/42"
            medalCount = 0;
            for (int i = 0; i < 14; i++) {
                medalCount += countSetBits(bytes, i);
            }
            // Starts the page and animation counters fresh. ending must be true before a confirm
            // in state 1 is accepted.
            panelDirection = 1;
            animStep = 0;
            ending = true;
            needsRedraw = true;
            resetTransition();
            if (previousState == 4) {
                playEffect(8, true);
            }
        }
        if (state == 3) {
            cursorMemory[0] = selectedIndex;
        }
        if (state == 1) {
            int action = findReleasedKey();
            // The back flag is consumed here so it fires only once. It goes to pending key 6 only
            // when popupLabel is 60 and popupAnswer is 1, and otherwise it clears the selection to
            // -1.
            if (popupAnswered) {
                popupAnswered = false;
                animStep = 0;
                panelDirection = 1;
                if (popupLabel == 60 && popupAnswer == 1) {
                    queueState(6);
                } else {
                    selectedIndex = -1;
                }
            } else {
                checkCheatSequence();
                navigate();
                // A non-negative autoPlayIndex acts as a confirm on item autoPlayIndex - 1, limited to 9.
                // For example, autoPlayIndex 12 gives 11, which is limited to 9 and so goes to pending
                // key 28.
                if (autoPlayIndex >= 0) {
                    action = 18;
                    if ((selectedIndex = autoPlayIndex - 1) >= 9) {
                        selectedIndex = 9;
                    }
                }
                // Actions 18, 5 and 11 are all treated as confirm.
                if (selectedIndex < 0 && action != 19) action = -1; // nothing selected: no level to start
                if (ending && (action == 18 || action == 5 || action == 11)) {
                    queueSound(28);
                    if (selectedIndex < 9) {
                        nextState = 1;
                        targetState = 14;
                        loadSteps = gameLoadSteps;
                        level = selectedIndex;
                        startAction(nextState, targetState, loadSteps);
                        // nextState is read again after startAction. If it is now 2, phase jumps
                        // straight to 3; otherwise an animation starts with a timer of 1000.
                        if (nextState == 2) {
                            phase = 3;
                        } else {
                            startAnimation();
                            phase = 2;
                            transitionTimer = 1000;
                        }
                    } else {
                        queueState(28);
                    }
                } else if (action == 19) {
                    nextState = 2;
                    openLabelDialog(60, 0, false);
                }
            }
            // advanceTransition reports whether the frame changed. A pending autoPlayIndex forces a
            // redraw and phase 3, and phase 3 replays startAction with the stored nextState,
            // targetState and loadSteps.
            boolean redraw = advanceTransition(frameDelta);
            if (autoPlayIndex >= 0) {
                redraw = true;
                phase = 3;
            }
            if (redraw) {
                needsRedraw = true;
                if (phase == 3) {
                    startAction(nextState, targetState, loadSteps);
                }
            }
            // Set every tick, so the state 2 branch draws every frame whether or not anything
            // moved.
            needsRedraw = true;
            updateTransition(true);
        }
        if (state == 2 && (needsRedraw || forceRedraw)) {
            renderPage(2);
            renderPage(6);
            // The focus sprite is moved to focusX and focusY before each draw, and it advances by
            // frameDelta only after it has been drawn.
            focusSprite.x = focusX;
            focusSprite.y = focusY;
            focusSprite.visible = 1;
            focusSprite.draw();
            focusSprite.update(frameDelta);
            sprites[80].setPalette(1);
            // The counter sits 25 px right of and 10 px above the focus point, plus the GameConfig
            // offsets. For example, medalCount 17 draws "17/42".
            sprites[80].drawString(screenGraphics, new StringBuffer().append(medalCount).append("/").append(42).toString(), focusX + 25 + GameConfig.counterOffsetX,
                    focusY - 10 + GameConfig.counterOffsetY, 0);
            // Font style 1 is reset to 0 so that later text on the shared font is not affected.
            sprites[80].setPalette(0);
            needsRedraw = false;
        }
        // In this menu the effect plays on state 4 only when previousState is 6. The level menu plays it
        // on state 4 without that check.
        if (state == 4 && previousState == 6) {
            playEffect(8, true);
        }
    }

    /**
     * The array is created on the first call with room for 12 entries and never grows, so callers
     * must register at most 12 objects.
     */
    public static void registerLayer(Geometry lg) {
        if (drawList == null) {
            drawList = new Geometry[12];
        }
        drawList[actorCount++] = lg;
    }

    public static void flashMedals() {
        medalFlashTime = 2000;
    }

    /**
     * Shows a centred version message. Key 18 is confirm, and the screen then leaves for pending
     * key 17 or 15.
     */
    private static void handleEndingScreen(int
                                             state) {
        if (state == 0) {
            setPending(-1, 1, false);
            String label = getLabel(202);
            title = label;
            String appProperty = midlet.getAppProperty("MIDlet-Version");
            // The label is passed through formatMessage with the MIDlet-Version property as its
            // only argument. The result is wrapped once here to the screen width minus 10, so
            // state 2 does not wrap it again every frame.
            title = formatMessage(label, new String[]{appProperty});
            wrappedLines = sprites[79].wrapText(title, logicalWidth - 10, false);
            messageIndex = 0;
        }
        if (state == 1) {
            // Tick trace: the confirm tick sets the delay to 1, the next two ticks raise it to 2
            // and 3, and the tick after that changes screen. That gives three ticks between the
            // press and the change.
            if (messageIndex == 0) {
                if (findPressedKey() == 18) {
                    queueSound(28);
                    messageIndex++;
                }
            } else if (messageIndex < 3) {
                messageIndex++;
            } else {
                // warningAccepted is only ever set true here and is never cleared, so a bonus unlock
                // sticks.
                if (bonusUnlocked) {
                    warningAccepted = bonusUnlocked;
                }
                // Pending key 17 is chosen only when difficulty is 0 and no exit was requested.
                // Every other case goes to 15.
                if (difficulty == 0 && !warningAccepted) {
                    queueState(17);
                } else {
                    queueState(15);
                }
            }
        }
        if (state == 2) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, logicalWidth, logicalHeight);
            sprites[79].setPalette(0);
            // The wrapped text is centred on half the screen size. With the default size that is
            // (400, 240).
            sprites[79].drawWrappedText(screenGraphics, title, wrappedLines, logicalWidth >> 1, logicalHeight >> 1, 0, 999,
                    3, -1, false);
            drawBlinking();
        }
        // State 4 clears the latch and state 5 sets it. No other branch here touches it.
        if (state == 4) {
            interrupted = false;
        }
        if (state == 5) {
            interrupted = true;
        }
    }

    /**
     * Works like the main menu but for levels 9 and up. Item i maps to level i + 9, and items from
     * 5 up go to pending key 20.
     */
    private static void handleLevelMenu(int
                                                state) {
        if (state == 0) {
            initQueue(12, levelMenuItems, Pixelated.MENU_ROWS);
            defaultIndex = levelMenuItems.length - 1;
            (focusSprite = new Movement(spriteSheets[1], 0, 0)).setAnimation(37, -1);
            readSavedLevel();
            readSettings();
            initSelectSprites(pageRecords[2]);
            loadMenuLayer(12, 12, 0, 12, 0, 3);
            setPending(2, 0, false);
            byte[] bytes = readRecord("SampleApp_v003");
            // sum over the 14 saved bytes, shown as "<sum>/42"
            medalCount = 0;
            for (int i = 0; i < 14; i++) {
                medalCount += countSetBits(bytes, i);
            }
            // Item i is removed when i + 9 exceeds stageProgress[1]. For example, stageProgress[1] = 10
            // keeps items 0 and 1 (levels 9 and 10) and removes items 2 onward. The last item is
            // never checked.
            for (int i = 0; i < levelMenuItems.length - 1; i++) {
                if (i + 9 > stageProgress[1]) {
                    removeFromQueue(levelMenuItems[i], false);
                }
            }
            panelDirection = 1;
            animStep = 0;
            ending = true;
            needsRedraw = true;
            resetTransition();
            // When stageProgress[1] is below 9, every level item except the last is removed, so the
            // cursor is placed on that last item.
            if (9 > stageProgress[1]) {
                selectedIndex = levelMenuItems.length - 1;
            }
            if (previousState == 4) {
                playEffect(8, true);
            }
        }
        if (state == 3) {
            cursorMemory[0] = selectedIndex;
        }
        if (state == 1) {
            int action = findReleasedKey();
            if (popupAnswered) {
                popupAnswered = false;
                animStep = 0;
                panelDirection = 1;
                // Unlike the main menu, a back press here leaves selectedIndex unchanged unless it
                // goes to pending key 6.
                if (popupLabel == 60 && popupAnswer == 1) {
                    queueState(6);
                }
            } else {
                checkCheatSequence();
                navigate();
                if (autoPlayIndex >= 0) {
                    action = 18;
                    // autoPlayIndex maps to item autoPlayIndex - 10 with no limit. For example, autoPlayIndex 11
                    // selects item 1, which is level 10.
                    selectedIndex = autoPlayIndex - 9 - 1;
                }
                if (selectedIndex < 0 && action != 19) action = -1; // nothing selected: no level to start
                if (ending && (action == 18 || action == 5 || action == 11)) {
                    queueSound(28);
                    // Only items 0 to 4 start a level, as levels 9 to 13.
                    if (selectedIndex < 5) {
                        nextState = 1;
                        targetState = 14;
                        loadSteps = gameLoadSteps;
                        level = selectedIndex + 9;
                        startAction(nextState, targetState, loadSteps);
                        if (nextState == 2) {
                            phase = 3;
                        } else {
                            startAnimation();
                            phase = 2;
                            transitionTimer = 1000;
                        }
                    } else {
                        queueState(20);
                    }
                } else if (action == 19) {
                    nextState = 2;
                    openLabelDialog(60, 0, false);
                }
            }
            boolean redraw = advanceTransition(frameDelta);
            if (autoPlayIndex >= 0) {
                redraw = true;
                phase = 3;
            }
            if (redraw) {
                needsRedraw = true;
                if (phase == 3) {
                    startAction(nextState, targetState, loadSteps);
                }
            }
            needsRedraw = true;
            updateTransition(true);
        }
        if (state == 2 && (needsRedraw || forceRedraw)) {
            renderPage(2);
            renderPage(12);
            focusSprite.x = focusX;
            focusSprite.y = focusY;
            focusSprite.visible = 1;
            focusSprite.draw();
            focusSprite.update(frameDelta);
            sprites[80].setPalette(1);
            sprites[80].drawString(screenGraphics, new StringBuffer().append(medalCount).append("/").append(42).toString(), focusX + 25 + GameConfig.counterOffsetX,
                    focusY - 10 + GameConfig.counterOffsetY, 0);
            sprites[80].setPalette(0);
            needsRedraw = false;
        }
        // Plays effect 8 on every state 4, whatever the previousState.
        if (state == 4) {
            playEffect(8, true);
        }
    }

    /**
     * Same flow as the splash screen with label 177. It also sets warningAccepted and calls
     * saveSettings up front, and after the same three-tick delay it always goes to pending key 15.
     */
    private static void handleHardModeNotice(int
                                              state) {
        if (state == 0) {
            setPending(-1, 1, false);
            String label = getLabel(177);
            title = label;
            String appProperty = midlet.getAppProperty("MIDlet-Version");
            title = formatMessage(label, new String[]{appProperty});
            wrappedLines = sprites[79].wrapText(title, logicalWidth - 10, false);
            warningAccepted = true;
            firstRun = false;
            saveSettings();
            messageIndex = 0;
        }
        if (state == 1) {
            if (messageIndex == 0) {
                if (findPressedKey() == 18) {
                    queueSound(28);
                    messageIndex++;
                }
            } else if (messageIndex < 3) {
                messageIndex++;
            } else {
                queueState(15);
            }
        }
        if (state == 2) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, logicalWidth, logicalHeight);
            sprites[79].setPalette(0);
            sprites[79].drawWrappedText(screenGraphics, title, wrappedLines, logicalWidth >> 1, logicalHeight >> 1, 0, 999,
                    3, -1, false);
            drawBlinking();
        }
        if (state == 4) {
            interrupted = false;
        }
        if (state == 5) {
            interrupted = true;
        }
    }

    /**
     * Item menu with two toggles held as entry pairs: 11/12 for soundEnabled and 14/15 for musicEnabled.
     * Entry 29, entry 38 and back each leave through nextState 4 with a different cursor.
     */
    private void handleGameOptionsMenu(int
                                        state) {
        if (state == 0) {
            initQueue(3, settingsMenuItems, Pixelated.MENU_ROWS);
            removeFromQueue(37, true);
            // The queue always shows entry 11 while soundEnabled is true and 12 while it is false,
            // and 14 or 15 in the same way for musicEnabled. Confirming an entry swaps it and flips the
            // flag, which keeps this pairing.
            if (!soundEnabled) {
                replaceInQueue(11, 12);
            }
            if (!musicEnabled) {
                replaceInQueue(14, 15);
            }
            setPending(2, 0, false);
            panelDirection = 1;
            animStep = 0;
            needsRedraw = true;
            // Animation slots 3, 4 and 5 belong to list rows 0, 1 and 2 and are used by
            // updateAnimation in state 2.
            initAnimation(3, uiSheets[1], 17, 0, 0);
            initAnimation(4, uiSheets[1], 17, 0, 0);
            initAnimation(5, uiSheets[1], 17, 0, 0);
        }
        if (state == 3) {
            // The cursor is kept only when queuedState is 26. Any other last scene resets it to the
            // top.
            if (queuedState == 26) {
                cursorMemory[3] = selectedIndex;
            } else {
                cursorMemory[3] = 0;
            }
        }
        if (state == 1) {
            moveSelection();
            int action;
            if ((action = findReleasedKey()) == 18 || action == 5 || action == 11) {
                // Nothing is selected on entry; a confirm then has no entry to act on.
                if (selectedIndex < 0) return;
                int handled = 0;
                // The mask keeps the low 28 bits as the entry id and drops the top flag bit.
                if ((itemFlags[selectedIndex] & 0xfffffff) == 11) {
                    replaceInQueue(11, 12);
                    stopEffects();
                    soundEnabled = false;
                    saveSettings();
                } else if ((itemFlags[selectedIndex] & 0xfffffff) == 12) {
                    replaceInQueue(12, 11);
                    soundEnabled = true;
                    // Setting handled skips the queued sound 28 at the end. Here sound 28 is
                    // played directly on channel 0, after stopping whatever was playing there.
                    handled = 1;
                    Movement.stopChannel(0);
                    Movement.playSound(0, 28, 1, 100, soundPriorityOf(28));
                    saveSettings();
                } else if ((itemFlags[selectedIndex] & 0xfffffff) == 14) {
                    replaceInQueue(14, 15);
                    stopIfIdle(0);
                    handled = 1;
                    musicEnabled = false;
                    saveSettings();
                } else if ((itemFlags[selectedIndex] & 0xfffffff) == 15) {
                    replaceInQueue(15, 14);
                    musicEnabled = true;
                    playEffect(9, false);
                    saveSettings();
                    handled = 1;
                } else if ((itemFlags[selectedIndex] & 0xfffffff) == 29) {
                    nextState = 4;
                    targetState = 26;
                }
                needsRedraw = true;
                // Entry 38 sets editedSetting to 3, which tells the option menu to edit vibrationEnabled. This
                // path queues no confirm sound.
                if ((itemFlags[selectedIndex] & 0xfffffff) == 38) {
                    nextState = 4;
                    targetState = 13;
                    editedSetting = 3;
                } else if (handled == 0) {
                    queueSound(28);
                }
            } else if (action == 19) {
                queueSound(26);
                nextState = 4;
                targetState = 11;
            }
            updateTransition(true);
            updateTimer();
        }
        if (state == 2) {
            // rightSoftKeyDown remembers the press of panel button 13. That gives one redraw when it is
            // pressed and one when it is released.
            if (rightSoftKey != -1 && rightSoftKey != 5 && uiSheets != null && uiSheets[1] != null) {
                if (touchController != null && touchController.isButtonPressed(13)) {
                    needsRedraw = true;
                    rightSoftKeyDown = true;
                } else if (rightSoftKeyDown) {
                    needsRedraw = true;
                    rightSoftKeyDown = false;
                }
            }
            needsRedraw = true;
            if (true != false || forceRedraw) {
                uiSheets[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                sprites[80].setPalette(0);
                sprites[80].drawString(screenGraphics, getLabel(28).toUpperCase(), logicalWidth >> 1, Pixelated.TOP_MARGIN + 10, 3);
                // At most min(itemCount, visibleCount) rows are drawn, and the modulo wraps rows
                // past the end. For example, scrollOffset 2 and itemCount 3 make row 1 draw slot
                // 0.
                for (int
                     row = 0;
                     row < (itemCount < visibleCount ? itemCount : visibleCount);
                     row++) {
                    int slot;
                    if ((slot = (scrollOffset + row) % itemCount) >= 0) {
                        // With queueSource set, the label comes from the entry id. Otherwise a
                        // numbered fallback is built, such as label 0 followed by " 2" for slot 1.
                        String text = queueSource != null ? getLabel(itemFlags[slot] & 0xfffffff)
                                : new StringBuffer().append(getLabel(0)).append(" ").append(slot + 1).toString();
                        sprites[80].prepareText(text.toUpperCase(), null);
                        // Highlight style 1 is used only on the selected row, and only when its
                        // entry's top flag bit is clear.
                        if ((itemFlags[slot] & 0x80000000) != Integer.MIN_VALUE && row + scrollOffset == selectedIndex) {
                            sprites[80].setPalette(1);
                        } else {
                            sprites[80].setPalette(0);
                        }
                        // Only slots 0 to 2 have a draw case, each at its own LevelConfig position
                        // with its own animation slot.
                        switch (slot) {
                            case 0:
                                updateAnimation(3, selectedIndex, 0, 17, 18, 19, LevelConfig.menuItem0X, LevelConfig.menuItem0Y, sprites[80], text.toUpperCase());
                                break;
                            case 1:
                                updateAnimation(4, selectedIndex, 1, 17, 18, 19, LevelConfig.menuItem1X, LevelConfig.menuItem1Y, sprites[80], text.toUpperCase());
                                break;
                            case 2:
                                updateAnimation(5, selectedIndex, 2, 17, 18, 19, LevelConfig.menuItem2X, LevelConfig.menuItem2Y, sprites[80], text.toUpperCase());
                                break;
                        }
                    }
                }
                if (rightSoftKey != -1 && rightSoftKey != 5 && uiSheets != null && uiSheets[1] != null) {
                    // The corner button uses frame 4 while panel button 13 is held and frame 3
                    // otherwise. Both are placed at the bottom-right by the size of frame 3.
                    int width2 = uiSheets[1].getFrameWidth(uiSheets[1].getAnimFrame(3, 0));
                    int height2 = uiSheets[1].getFrameHeight(uiSheets[1].getAnimFrame(3, 0));
                    if (touchController != null && touchController.isButtonPressed(13)) {
                        drawAnimAt(uiSheets[1], 4, logicalWidth - width2, logicalHeight - height2);
                    } else {
                        drawAnimAt(uiSheets[1], 3, logicalWidth - width2, logicalHeight - height2);
                    }
                }
                needsRedraw = false;
            }
        }
    }

    /**
     * Edits one on/off setting chosen by editedSetting: 1 is soundEnabled, 2 is musicEnabled and 3 is vibrationEnabled.
     * Entry 16 turns it on and entry 17 turns it off.
     */
    private void handleOptionMenu(int
                                          state) {
        if (state == 0) {
            initQueue(-1, onOffItems, Pixelated.MENU_ROWS);
            // The cursor starts on row 0 when the setting is currently on and on row 1 when it is
            // off. Any other editedSetting starts on row 0.
            switch (editedSetting) {
                case 1:
                    selectedIndex = soundEnabled ? 0 : 1;
                    break;
                case 2:
                    selectedIndex = musicEnabled ? 0 : 1;
                    break;
                case 3:
                    selectedIndex = vibrationEnabled ? 0 : 1;
                    break;
                default:
                    selectedIndex = 0;
                    break;
            }
            setPending(2, 0, false);
            panelDirection = 1;
            animStep = 0;
            needsRedraw = true;
        }
        if (state == 1) {
            moveSelection();
            int action;
            if ((action = findReleasedKey()) == 18 || action == 5 || action == 11) {
                if ((itemFlags[selectedIndex] & 0xfffffff) == 16) {
                    switch (editedSetting) {
                        case 1:
                            soundEnabled = true;
                            saveDefaults();
                            queueSound(28);
                            break;
                        case 2:
                            queueSound(28);
                            musicEnabled = true;
                            saveDefaults();
                            break;
                        case 3:
                            vibrationEnabled = true;
                            saveDefaults();
                            // Enabling vibrationEnabled vibrates for 300 ms, but only while nextVibrateTime
                            // is below frameTimeMs. nextVibrateTime then moves 200 past
                            // frameTimeMs, which blocks further vibration until
                            // frameTimeMs passes that mark.
                            int vibrateMs = 300;
                            if (vibrationEnabled && nextVibrateTime < frameTimeMs) {
                                display.vibrate(vibrateMs);
                                nextVibrateTime = frameTimeMs + 200L;
                            }
                            break;
                    }
                } else if ((itemFlags[selectedIndex] & 0xfffffff) == 17) {
                    switch (editedSetting) {
                        case 1:
                            stopEffects();
                            soundEnabled = false;
                            saveDefaults();
                            break;
                        case 2:
                            stopIfIdle(0);
                            musicEnabled = false;
                            saveDefaults();
                            break;
                        case 3:
                            vibrationEnabled = false;
                            saveDefaults();
                            break;
                    }
                }
                // Every confirm, including one on an entry that is neither 16 nor 17, returns
                // through nextState 4 with cursor 12, the same as back.
                nextState = 4;
                targetState = 12;
            } else if (action == 19) {
                nextState = 4;
                targetState = 12;
            }
            updateTransition(true);
        }
        if (state == 2) {
            if (rightSoftKey != -1 && rightSoftKey != 5 && uiSheets != null && uiSheets[1] != null) {
                if (touchController != null && touchController.isButtonPressed(13)) {
                    needsRedraw = true;
                    rightSoftKeyDown = true;
                } else if (rightSoftKeyDown) {
                    needsRedraw = true;
                    rightSoftKeyDown = false;
                }
            }
            if (needsRedraw || forceRedraw) {
                uiSheets[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                sprites[80].setPalette(2);
                // Only editedSetting 1 and 2 draw a heading. editedSetting 3 shows the list without one.
                switch (editedSetting) {
                    case 1:
                        sprites[80].drawString(screenGraphics, getLabel(10), logicalWidth >> 1, Pixelated.TOP_MARGIN + 10, 3);
                        break;
                    case 2:
                        sprites[80].drawString(screenGraphics, getLabel(13), logicalWidth >> 1, Pixelated.TOP_MARGIN + 10, 3);
                        break;
                    default:
                        break;
                }
                for (int
                     row = 0;
                     row < (itemCount < visibleCount ? itemCount : visibleCount);
                     row++) {
                    int slot;
                    if ((slot = (scrollOffset + row) % itemCount) >= 0) {
                        String text = queueSource != null ? getLabel(itemFlags[slot] & 0xfffffff)
                                : new StringBuffer().append(getLabel(0)).append(" ").append(slot + 1).toString();
                        sprites[80].prepareText(text.toUpperCase(), null);
                        // A flagged entry is drawn in style 0 at rest. The selected row is also
                        // drawn in style 0 but 5 px lower, and other rows use style 2.
                        int offsetY = 0;
                        if ((itemFlags[slot] & 0x80000000) == Integer.MIN_VALUE) {
                            sprites[80].setPalette(0);
                        } else if (row + scrollOffset == selectedIndex) {
                            sprites[80].setPalette(0);
                            offsetY = 5;
                        } else {
                            sprites[80].setPalette(2);
                        }
                        // Only slots 0 and 1 have a draw position, matching the two-choice list.
                        switch (slot) {
                            case 0:
                                sprites[80].drawString(screenGraphics, text.toUpperCase(), LevelConfig.menuItem0X, LevelConfig.menuItem0Y + offsetY, 3);
                                break;
                            case 1:
                                sprites[80].drawString(screenGraphics, text.toUpperCase(), LevelConfig.menuItem1X, LevelConfig.menuItem1Y + offsetY, 3);
                                break;
                        }
                    }
                }
                if (rightSoftKey != -1 && rightSoftKey != 5 && uiSheets != null && uiSheets[1] != null) {
                    int width2 = uiSheets[1].getFrameWidth(uiSheets[1].getAnimFrame(3, 0));
                    int height2 = uiSheets[1].getFrameHeight(uiSheets[1].getAnimFrame(3, 0));
                    if (touchController != null && touchController.isButtonPressed(13)) {
                        drawAnimAt(uiSheets[1], 4, logicalWidth - width2, logicalHeight - height2);
                    } else {
                        drawAnimAt(uiSheets[1], 3, logicalWidth - width2, logicalHeight - height2);
                    }
                }
                needsRedraw = false;
            }
        }
    }

    /**
     * Error screen: state 2 draws a fixed message on black, and any key press returns to pending
     * key previousState.
     */
    private void handleError(int
                                     state) {
        if (state == 3) {
            errorText = null;
        }
        if (state == 1) {
            moveSelection();
            if (findPressedKey() != -1) {
                // Any key returns to the screen numbered by previousState.
                queueState(previousState);
            }
        }
        if (state == 2) {
            // The value is 0xFF000000. setColor uses only the low 24 bits, so this draws black.
            screenGraphics.setColor(-16777216);
            fillRect(screenGraphics, 0, 0, logicalWidth, logicalHeight);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the text hangs from y = 0 centred
            // on x = 120.
            sprites[80].drawString(screenGraphics, "404 - An Exception is watching you", 120, 0, 17);
        }
    }

/*
 * Runs a game canvas whose state is held almost entirely in static fields, so every routine reads
 * and writes the same dialog, timer, latch and layout values. drawFrame renders one frame: an
 * expanding iris wipe while irisRadius is non-negative, otherwise it issues actions to the
 * sorted actors and draws the HUD (hearts, a number readout, the countdown with its pulsing
 * border, a blinking banner and three icons). tickCountdown counts the countdown down. updateDialog
 * and updateGameOver both take a state code: 0 on entry, 1 for input, 2 for drawing, and 4 and 5 to
 * clear or set interrupted. The draw state of each calls drawFrame and then paints its own layer
 * on top. loadDialogLines must fill the dialog arrays before updateDialog pages through them.
 */

/**
 * Canvas subclass whose fields are static, so every instance shares the same state.
 */


    private static byte[] mapData;

    public static int currentFrameIndex;

    private static int[] layerBorderSprite;

    private static String loadingText2;

    private static boolean titleLatched;

    /**
     * Draws the player's position in red over a black box near Animation.canvasWidth.
     */
    public static boolean debugOverlay;

    ///////////////////////////////////////////////////////////////
    //
    // Redraw the screen
    //
    ///////////////////////////////////////////////////////////////

    private void drawFrame() {
        // Full buffer size, so the clip is reset to the whole canvas before anything else is
        // drawn.
        setClipRect(screenGraphics, 0, 0, logicalWidth, logicalHeight);

        Geometry.clearRegistered();

        // fade out and clear all game objects
        if (Geometry.player != null && Geometry.player.hasFlag(134217728)) {
            // With a target of 255 the level rises 0, 10, …, 250, and then 260 is capped to 255,
            // which takes 26 frames.
            if (fadeLevel < Geometry.player.counters[7]) {
                fadeLevel += 10;

                if (fadeLevel > 255) {
                    fadeLevel = 255;
                }
            }

            // Every slot is emptied on each frame for as long as the state bit stays set.
            for (int i = 0; i < Geometry.slots.length; i++) {
                if (Geometry.slots[i] != null) {
                    Geometry.slots[i] = null;
                }
            }
        }

        // check if the iris wipe is running
        if (irisRadius >= 0) {

            // The same value serves as the wipe's progress and as the radius of the visible
            // circle.
            int halfDiameter = irisRadius;

            // clear the top part of the screen
            screenGraphics.setColor(0x000000);
            // For example, with halfScreenHeight 240 and radius 40, rows 0 to 199 are filled
            // black.
            fillRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.halfScreenHeight - halfDiameter);

            int midX = ScreenSize.halfScreenWidth;
            int midY = ScreenSize.halfScreenHeight;

            // iterate through the circle points (count first, then packed x << 16 | y)
            int[] windingPoints = circlePoints(halfDiameter, halfDiameter, Geometry.circlePointBuffer);
            int winding = 0;
            int pointCount = windingPoints[winding];
            winding++;
            while (pointCount > 0) {

                // Each point gives an x inset from the circle's side and a y from its edge;
                // mirroring left/right and top/bottom lets one quadrant's points blank the whole
                // outside ring.
                int insetX = windingPoints[winding] >> 16;
                int pointY = -(windingPoints[winding] & 0xffff);

                int xLeft = midX - halfDiameter + insetX;
                int xRight = midX + halfDiameter - insetX;
                int yTop = midY + pointY + halfDiameter;
                int yBottom = midY - pointY - halfDiameter;

                // blank everything outside the circle on this row
                drawSegment(0, yTop, xLeft, yTop);
                drawSegment(xRight, yTop, ScreenSize.screenWidth, yTop);

                // When the two mirrored rows are the same row, it is blanked only once.
                if (yTop != yBottom) {
                    drawSegment(0, yBottom, xLeft, yBottom);
                    drawSegment(xRight, yBottom, ScreenSize.screenWidth, yBottom);
                }

                winding++;
                pointCount--;
            }

            // clear the bottom part of the screen
            int yBottom = ScreenSize.halfScreenHeight + irisRadius;
            fillRect(screenGraphics, 0, yBottom, ScreenSize.screenWidth, ScreenSize.halfScreenHeight - irisRadius);

            // grow the iris until it covers the screen, then stop the wipe
            irisRadius += 10;
            if (irisRadius > ScreenSize.halfScreenHeight) {
                irisRadius = -1;
            }

        } else {

            // sort objects from lowest to highest sortY using a selection sort
            for (int i = 0; i < actorCount; i++) {
                Geometry minImage = drawList[i];
                int minIndex = i;
                for (int j = i; j < actorCount; j++) {
                    if (drawList[j].sortY < minImage.sortY) {
                        minImage = drawList[j];
                        minIndex = j;
                    }
                }

                Geometry temp = drawList[i];
                drawList[i] = minImage;
                drawList[minIndex] = temp;
            }

            for (int i = 0; i < actorCount; i++) {

                Geometry image = drawList[i];

                // Action 14 is issued only when neither flag 64 nor flag 1048576 is set, no script
                // is busy, and scripting is enabled.
                if (!image.hasFlag(64) && !image.hasFlag(1048576) && !Script.anyBusy() && Script.enabled) {
                    image.applyAction(14, -1, -1);
                }

                // References are dropped so the array can be refilled for the next frame.
                drawList[i] = null;
            }

            actorCount = 0;

            // A set flag swallows exactly one frame's HUD and then clears itself.
            if (skipFrame) {
                // skip this frame
                skipFrame = false;

            } else {

                overlaySprite.x = Geometry.statusIconX;
                overlaySprite.y = statusIconY;
                if (!recordSaved && statusIconY > 0) {
                    overlaySprite.draw();
                }
                recordSaved = false;

                // draw player icon
                int frame = 0;
                // The kind checks run in this order, so if kind matches both playerKindFrame2 and playerKindFrame14,
                // frame 14 wins.
                if (Geometry.player.kind == playerKindFrame2) {
                    frame = 2;
                }
                if (Geometry.player.kind == playerKindFrame14 || Geometry.player.kind == 0) {
                    frame = 14;
                }
                sprites[19].draw(screenGraphics, frame, 0, playerIconX, playerIconY, 0, 0, 0);

                // draw player's health
                int healthSegments = Geometry.player.getHp() / 64;
                int maxHealthSegments = Geometry.player.getMaxHp() / 64;
                // Empty frame 15 is drawn for every slot first, then full frame 12 is drawn over
                // the filled ones.
                for (int i = 0; i < maxHealthSegments; i++) {
                    int drawX = GameConfig.healthX + i * healthStep;
                    sprites[19].draw(screenGraphics, 15, 1, drawX, 0, 0, 0, 0);
                }

                if (healthSegments > 0) {
                    setClipRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

                    for (int i = 0; i < healthSegments; i++) {
                        int drawX = GameConfig.healthX + i * healthStep;
                        sprites[19].draw(screenGraphics, 12, 1, drawX, 0, 0, 0, 0);
                    }
                }

                setClipRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

                if (statusIconY > 0) {
                    sprites[80].setPalette(0);
                    // Palette 0 is set before drawing and flush is called after, around the
                    // sprites[80] number of player.counters[3].
                    sprites[80].drawNumber(screenGraphics, Geometry.player.counters[3], 10, 3, scoreX, statusIconY, 32, true);
                    sprites[80].flush();
                }

                // draw countdown timer
                if (countdownMs > 0 && !countdownHidden) {

                    // convert from milliseconds to seconds
                    int seconds = countdownMs / 1000;

                    // The original palette is saved and restored so later sprites[80] text keeps
                    // its colours.
                    int orig = sprites[80].getPalette();
                    sprites[80].setPalette(1);
                    sprites[80].drawNumber(screenGraphics, seconds, 10, 2, 28, countdownY, 3, true);
                    sprites[80].setPalette(orig);

                    // display flashing warning border
                    if (countdownMs <= 10000) {
                        // The pulse value goes into the top byte as alpha, over white.
                        int RGB32Colour = 0xffffff | warningAlpha << 24;
                        Geometry.fillAlphaRect(0, 0, 6, ScreenSize.screenHeight, RGB32Colour);
                        Geometry.fillAlphaRect(ScreenSize.screenWidth - 6, 0, 6, ScreenSize.screenHeight, RGB32Colour);
                        Geometry.fillAlphaRect(6, 0, ScreenSize.screenWidth - 12, 6, RGB32Colour);
                        Geometry.fillAlphaRect(6, ScreenSize.screenHeight - 6, ScreenSize.screenWidth - 12, 6, RGB32Colour);

                        // bounce the alpha between 0 and 128
                        if (warningAlpha + warningAlphaStep >= 128 || warningAlpha + warningAlphaStep <= 0) {
                            warningAlphaStep = -warningAlphaStep;
                        }
                        warningAlpha = (warningAlpha + warningAlphaStep) % 128;
                    }
                }

                // blinking banner text
                if (bannerTimer > 0) {
                    // The banner is hidden on every fifth frame, which makes it blink.
                    if (frameCount % 5 != 0) {
                        sprites[80].setPalette(1);
                        sprites[80].drawString(screenGraphics, getLabel(64), ScreenSize.halfScreenWidth, 60, 17);
                        sprites[80].setPalette(0);
                    }
                    // Once the timer reaches zero or below, the banner stops.
                    bannerTimer -= frameDelta;
                }

                // icons, dimmed unless their bit in flashMask is set
                if (medalFlashTime > 0) {
                    int orig = sprites[19].getPalette();
                    for (int i = 0; i < 3; i++) {
                        // For example, a flashMask of 5 draws icons 0 and 2 with palette 0 and
                        // icon 1 with palette 1.
                        if ((flashMask & 1 << i) == 0) {
                            sprites[19].setPalette(1);
                        } else {
                            sprites[19].setPalette(0);
                        }
                        sprites[19].draw(screenGraphics, 17, 0, medalIconX + i * medalIconStep, medalIconY, 0, 0, 0);
                    }
                    sprites[19].setPalette(orig);
                }
            }
        }

        if (debugOverlay) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(Animation.canvasWidth - 30 - 60, 0, 60, 30);
            screenGraphics.setColor(0xff0000);
            screenGraphics.drawString(Geometry.player.posX + "," + Geometry.player.posY, Animation.canvasWidth - 30 - 60, 0, 0);
        }
    }

    /**
     * Counts countdownMs down by frameDelta. When it reaches zero, it sends event 1015 with the
     * player's centre offset by Geometry.cameraX and cameraY, then returns. In the last 10000 ms, if
     * musicEnabled is set, it raises channel 0's tempo from 100000 to 200000 unless that channel's
     * state is 10; the tempo check stops the change from being applied again.
     */
    private static void tickCountdown() {
        if (countdownMs > 0) {
            countdownMs -= DrawUtil.frameDelta;
            if (countdownMs <= 0) {
                Geometry.player.query(1015, Geometry.player.centerX() - Geometry.cameraX, Geometry.player.centerY() - Geometry.cameraY, -86065491, null);
                return;
            }
            if (countdownMs <= 10000 && musicEnabled) {
                // Any exception is printed and swallowed, so the countdown keeps running.
                try {
                    if (Movement.getState(0) != 10 && Movement.getTempo(0) == 100000) {
                        Movement.setTempo(0, 200000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateDialog(int state) {
        // Entry sets the pending state to 5 when a script is active and to -1 otherwise, then
        // requests a redraw.
        if (state == 0) {
            if (Script.anySkippableRunning()) {
                setPending(5, -1, false);
            } else {
                setPending(-1, -1, false);
            }

            needsRedraw = true;
            Geometry.frameCount = 0;
            pausedInDialog = false;
        }

        if (state == 3) {
            textOffsetX2 = 0;
        }

        if (state == 4) {
            textOffsetX2 = 10;
        }

        if (state == 5) {
            textOffsetX2 = 10;
        }

        if (state == 1) {
            // Because && binds tighter than ||, key 18 always confirms, while forceRedraw confirms
            // only while interrupted is clear.
            int key = findReleasedKey();
            if (key == 18 || forceRedraw && !interrupted) {

                interrupted = true;

                stopEffects();
                queueSound(28);

                pausedInDialog = true;

                queueState(11);
            }

            // Keys 11 and 5 advance the text. The first press reveals the rest of the page, and
            // the next press moves to the next page or line.
            if (isKeyJustPressed(11) || isKeyJustPressed(5)) {
                queueSound(28);

                Animation sprite = sprites[79];
                String source = dialogTexts[dialogIndex];
                int type = dialogTypes[dialogIndex];
                int width = dialogWrapWidth;
                if (type >= dialogCenteredType) {
                    width = dialogCenteredWrapWidth;
                }
                // wrapped lines: count first, then 3 entries per line
                short[] out = sprite.wrapText(source, width, false);
                short renderCount = out[0];
                int revealEnd;
                // While more lines follow this three-line page, the target is the entry of the
                // page's third line.
                if (renderCount > dialogPageStarts[0] + 3) {
                    revealEnd = out[((dialogPageStarts[0] + 3) - 1) * 3 + 1];
                } else {
                    // The condition reduces to renderCount of 4 or more; then the target is the
                    // difference between the last two lines' entries, for example out[10] - out[7]
                    // when renderCount is 4.
                    if (((renderCount - 1) * 3 + 1) - 3 > 4) {
                        revealEnd = (out[((renderCount - 1) * 3 + 1)] - out[((renderCount - 1) * 3 + 1) - 3]);
                    } else {
                        revealEnd = out[((renderCount - 1) * 3 + 1)];
                    }
                }

                // show all of the current page, else go to the next page or the next dialog
                if (dialogPageStarts[0] < renderCount - 3) {
                    if (dialogRevealedChars[0] >= revealEnd) {
                        dialogPageStarts[0] = dialogPageStarts[0] + 3;
                        dialogRevealedChars[0] = 0;
                    } else {
                        dialogRevealedChars[0] = revealEnd;
                    }
                } else {
                    if (dialogRevealedChars[0] >= revealEnd) {
                        // On the last page, a press after the full reveal moves to the next dialog
                        // line and resets the page and the reveal count.
                        dialogIndex++;
                        dialogPageStarts[0] = 0;
                        dialogRevealedChars[0] = 0;
                    } else {
                        dialogRevealedChars[0] = revealEnd;
                    }
                }

                // Key states are cleared so that one press advances only one step.
                clearKeyStates();
            }

            // Key 19 skips the whole dialog, but only while a script is active, and sets the
            // script to fast forward.
            if (isKeyJustPressed(19) && Script.anySkippableRunning()) {
                queueSound(28);

                dialogIndex = dialogCount;

                if (Script.anySkippableRunning()) {
                    Script.fastForward = true;
                }

                queueState(14);

                clearKeyStates();

                return;
            }

            // After the last line, the pending key becomes 14, the same as a skip.
            if (dialogIndex == dialogCount) {
                queueState(14);
            }

            Geometry.draw(0);
        }

        if (state == 2) {
            needsRedraw = true;

            // The condition always holds, so every draw call redraws the frame and the dialog.
            if (true != false || forceRedraw) {

                Geometry.draw(0);
                drawFrame();

                if (dialogIndex != dialogCount) {

                    Animation sprite = sprites[79];

                    sprite.setPalette(0);

                    // The line height is read here and written back after drawing, keeping the
                    // font unchanged for other callers.
                    int savedLineHeight = sprite.getLineHeight();
                    sprite.lineHeight = savedLineHeight;

                    String source = dialogTexts[dialogIndex];
                    if (source != null) {

                        int type = dialogTypes[dialogIndex];

                        // When the type moves between the below-2 group and the 2-or-above group
                        // relative to the previous line, and is not a select type, the previous
                        // line is wrapped with sprites[80] at dialogWrapWidth first.
                        if (dialogIndex > 0 && (type < 2 && dialogTypes[dialogIndex - 1] >= 2 || type >= 2 && dialogTypes[dialogIndex - 1] < 2) && type < dialogCenteredType) {
                            Animation previousFont = sprites[80];
                            String previous = dialogTexts[dialogIndex - 1];
                            if (previous != null) {
                                previousFont.wrapText(previous, dialogWrapWidth, false);
                            }
                        }

                        int width = dialogWrapWidth;
                        if (type >= dialogCenteredType) {
                            width = dialogCenteredWrapWidth;
                        }

                        short[] out = sprite.wrapText(source, width, false);
                        short renderCount = out[0];
                        short revealEnd;
                        // Unlike the input state, the draw target never uses the difference
                        // between the last two lines.
                        if (renderCount > dialogPageStarts[0] + 3) {
                            revealEnd = out[((dialogPageStarts[0] + 3) - 1) * 3 + 1];
                        } else {
                            revealEnd = out[((renderCount - 1) * 3 + 1)];
                        }

                        // reveal one more character
                        if (dialogRevealedChars[0] < revealEnd) {
                            dialogRevealedChars[0]++;
                        }

                        int background = dialogSpeakers[dialogIndex];
                        int iconX = 0;
                        int offsetX;
                        int cursorX;

                        // Types dialogCenteredType and dialogLowerCenteredType are centred at half the screen width
                        // with cursor x dialogCenteredCursorX, and iconX stays 0.
                        if (type != dialogCenteredType && type != dialogLowerCenteredType) {
                            if (type % 2 == 0) {
                                offsetX = dialogLeftTextX;
                                iconX = dialogLeftIconX;
                                cursorX = dialogLeftCursorX;
                            } else {
                                offsetX = dialogRightTextX;
                                iconX = dialogRightIconX;
                                cursorX = dialogRightCursorX;
                            }
                        } else {
                            offsetX = ScreenSize.screenWidth >> 1;
                            cursorX = dialogCenteredCursorX;
                        }

                        int textY;
                        int iconRowY;
                        int cursorY;
                        // Types of 2 or more, except dialogCenteredType, use the lower rows; dialogLowerCenteredType
                        // replaces the text row with dialogLowerCenteredTextY.
                        if (type >= 2 && type != dialogCenteredType) {
                            textY = dialogLowerTextY;
                            if (type == dialogLowerCenteredType) {
                                textY = dialogLowerCenteredTextY;
                            }
                            iconRowY = dialogLowerIconY;
                            cursorY = dialogLowerCursorY;

                            sprites[51].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                        } else {
                            textY = dialogUpperTextY;
                            if (type == dialogCenteredType) {
                                textY = dialogCenteredTextY;
                            }
                            iconRowY = dialogUpperIconY;
                            cursorY = dialogUpperCursorY;

                            sprites[51].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                        }

                        // blinking cursor
                        if (currentState == 21) {
                            if (DrawUtil.touchController != null && DrawUtil.touchController.isButtonPressed(5)) {
                                int frameID = DrawUtil.frameCount % sprites[51].getFrameCount(4);
                                sprites[51].draw(screenGraphics, 4, frameID, cursorX, cursorY, 0, 0, 0);
                            } else {
                                int frameID = DrawUtil.frameCount % sprites[51].getFrameCount(3);
                                sprites[51].draw(screenGraphics, 3, frameID, cursorX, cursorY, 0, 0, 0);
                            }
                        }

                        // Flag 6 centres the text on the full canvas width, 20 pixels below the
                        // row.
                        if (background == 6) {
                            sprite.drawText(screenGraphics, source, out, logicalWidth >> 1, textY + 20, dialogPageStarts[0], 3, 3, dialogRevealedChars[0]);
                        } else if (type < dialogCenteredType) {
                            sprite.drawText(screenGraphics, source, out, offsetX, textY, dialogPageStarts[0], 3, 20, dialogRevealedChars[0]);
                        } else {
                            sprite.drawText(screenGraphics, source, out, offsetX, textY + 15, dialogPageStarts[0], 3, 3, dialogRevealedChars[0]);
                        }

                        sprite.clearGlyphs();

                        sprite.resetBuffer();

                        // Only types below dialogCenteredType draw a speaker icon, using the animation
                        // chosen by the line's flag.
                        if (type < dialogCenteredType) {
                            int imageOffset = DrawUtil.frameCount % sprites[19].getFrameCount(background);
                            sprites[19].draw(screenGraphics, background, imageOffset, iconX, iconRowY, 0, 0, 0);
                        }

                        sprite.lineHeight = savedLineHeight;
                    }
                }

                drawHintIcon();
            }
        }

        // States 4 and 5 clear or set the latch that gates forceRedraw confirms.
        if (state == 4) {
            interrupted = false;
        }

        if (state == 5) {
            interrupted = true;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // Loads lines of text into the dialog container
    //
    // Each line starts with two digits: the dialog flag and the dialog type.
    //
    ///////////////////////////////////////////////////////////////////////

    public static boolean loadDialogLines(int mode, int category, int start, int end) {

        // A start of -1 means there is no text; the method returns false and leaves the previous
        // dialog intact.
        if (start == -1) {
            return false;
        }

        // An end before start is treated as a single line.
        if (end < start) {
            end = start;
        }

        // inclusive
        dialogCount = end - start + 1;

        // Both ends are inclusive; for example, start 5 and end 7 load 3 lines.
        for (int line = 0; line < dialogCount; line++) {
            int readLine = start + line;

            String label;
            int labelId = (category << 10) | readLine;
            label = DrawUtil.getLabel(labelId);

            // get control code as ASCII value (ASCII numerals are 0x30 through 0x39)
            int flag = label.charAt(0);
            // Subtracting 0x30 turns a digit character into its value. Labels shorter than two
            // characters make charAt throw StringIndexOutOfBoundsException.
            flag -= 0x30;

            dialogSpeakers[line] = flag;

            int type = label.charAt(1);
            type -= 0x30;

            dialogTypes[line] = type;

            // The text after the two-character prefix is trimmed of surrounding whitespace.
            label = label.substring(2, label.length());

            dialogTexts[line] = label.trim();
        }

        // Both reveal entries are reset, so the first line starts from an empty page.
        dialogIndex = 0;
        for (int i = 0; i < 2; i++) {
            dialogRevealedChars[i] = 0;
            dialogPageStarts[i] = 0;
        }

        return true;
    }

    private void updateGameOver(int state) {
        // Entry clears pending input; unless gameFinished is set, it opens screen 7, starts the
        // fade at transitionDelay and centres the camera.
        if (state == 0) {
            titleLatched = false;

            if (!gameFinished) {
                playEffect(7, false);
                fadeTimer = transitionDelay;
                cameraX = ScreenSize.halfScreenWidth;
                cameraY = ScreenSize.halfScreenHeight;
            }

            clearPending();
        }
        if (state == 1) {
            // handle fade out
            if (fadeTimer >= 0) {
                // For example, with a delay of 100 and a step of 5, the timer reaches 0 after 20
                // updates and goes negative on the 21st.
                fadeTimer -= transitionStep;

                if (fadeTimer < 0) {
                    // When the timer goes negative, exit is requested, the menu is reset and level
                    // 61 set 1 opens with its title.
                    popupOpen = true;

                    animStep = 0;
                    panelDirection = 1;

                    gameFinished = false;

                    openLabelDialog(61, 1, false);
                } else {
                    // While fading, needsRedraw stays cleared, because the draw state paints the
                    // fade on its own.
                    needsRedraw = false;
                }
            } else {
                if (popupAnswered) {
                    popupAnswered = false;

                    animStep = 0;
                    panelDirection = 1;

                    // Back opens menuReturnSteps with pending key 4, except when popupLabel is 61 and
                    // popupAnswer is 1, which resets the title state instead.
                    if (popupLabel != 61 || popupAnswer != 1) {
                        loadSteps = menuReturnSteps;
                        targetState = 6;
                        queueState(4);
                        return;
                    }
                    restoreCheckpoint();
                }
            }
        }

        if (state == 2) {
            // During the fade, each draw refreshes, redraws the frame and then renders the map on
            // top.
            if (fadeTimer >= 0) {

                Geometry.draw(0);
                drawFrame();

                drawSpotlight();

            } else {

                // After the fade, it repaints only on request, then covers the frame in black;
                // setColor uses only the low 24 bits of 0xff000000.
                if (needsRedraw || forceRedraw) {
                    drawFrame();
                    screenGraphics.setColor(0xff000000);
                    fillRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                }
            }
        }

        if (state == 4) {
            interrupted = false;
        }

        if (state == 5) {
            interrupted = true;
        }
    }

/*
 * Runs the end-of-stage results screen, in phases selected by the argument to updateResults, and
 * draws the spotlight transition that comes before it. Phase 0 compares the player's score and
 * elapsed time with per-stage goals, stores the results in per-stage byte arrays, updates progress
 * and medal totals, and builds the icon Movements. Phase 1 first shrinks the spotlight timer, then
 * reveals each earned medal in turn with a sparkle, then waits for a soft key and navigates after
 * a short delay. Phase 2 draws through drawSpotlight while timer is positive and draws the results page
 * after that. All state is held in static fields, so phase 0 must run before phases 1 and 2.
 */

/**
 * Every field is static, so all screens that run through this Canvas share one copy of each value.
 */

    public static boolean changeRequested;
    private static int[] curN;
    private static String[] loca;
    private static boolean clear;
    private static short[] dirs;
    private static int[] mode3;
    public static int shift;
    private static int start;
    private static int future;
    private static int hp;
    private static int scroll;
    private static int hp2;
    private static int stateValue;
    private static Movement[] movements;
    private static boolean toggled;
    private static int[] add;
    private static String unlockMessage;
    /**
     * -1 while waiting, 0 for key 18 and 1 for key 19; read once exitDelay has run out.
     */
    private static int nextAction;
    /**
     * progress[1] minus 9, or -1 when no tier is unlocked yet.
     */
    private static int bonusTier;
    private static int[] layoutValues;
    private static boolean newHighScore;
    private static int totalMedals;
    public static int specialMedals;
    /**
     * 0 while waiting for input; a key press starts it at 1, and the chosen action runs once it
     * reaches 3.
     */
    private static int exitDelay;

    // Results screen: 0 set up, 1 update, 2 draw, 3 tear down, 4/5 pause flag
    private static void updateResults(int resultsPhase) {
        // Setup starts the spotlight at transitionDelay, releases the earlier images and loads the
        // images drawSpotlight needs.
        if (resultsPhase == 0) {
            fadeTimer = transitionDelay;
            if (cameraX == 0) {
                cameraX = ScreenSize.halfScreenWidth;
            }
            if (cameraY == 0) {
                cameraY = ScreenSize.halfScreenHeight;
            }
            Movement.stopChannel(0);
            Movement.stopChannel(1);
            Movement.stopChannel(2);
            Movement.stopChannel(3);
            Movement.stopChannel(4);
            releaseImages();
            tileData = null;
            Geometry.flushLists();
            // Set to 4 here and cleared to 0 again in phase 3, so it brackets the results screen.
            spriteRequests[33] = 4;
            releaseUnused();
            loadQueuedSlots();
            needsRedraw = false;
            // Counts bits 0 to 2 of this stage's medal byte; for example, 0b101 gives 2.
            starCount = 0;
            for (int n = 0; n < 3; ++n) {
                if ((medalBits[(level << 1) + difficulty] & 1 << n) != 0) {
                    ++starCount;
                }
            }
            // Sums the medal counts of levels 0 to 13, then replaces the current level's stored
            // count with starCount.
            totalMedals = 0;
            for (int n = 0; n < 14; ++n) {
                totalMedals += countMedals(n);
            }
            totalMedals -= countMedals(level);
            totalMedals += starCount;
            playEffect(9, false);
            openArchive("/7");
            // Each sprite is built only if its slot is empty, and each openArchive/closeArchive pair
            // wraps the load that uses that archive.
            if (spriteSheets[1] == null) {
                spriteSheets[1] = createSpriteSimple(1, 1, true, false);
            }
            closeArchive();
            openArchive("/6");
            if (sprites[66] == null) {
                sprites[66] = createSpriteSimple(66, 1, true, false);
            }
            closeArchive();
            // All four icons use the same sheet and differ only by animation id 34 to 37; phase 2
            // overwrites the bonus, time and score positions with Layout values every frame.
            bonusGoalIcon = new Movement(spriteSheets[1], 0, 0);
            timeGoalIcon = new Movement(spriteSheets[1], 0, 0);
            scoreGoalIcon = new Movement(spriteSheets[1], 0, 0);
            focusSprite = new Movement(spriteSheets[1], 0, 0);
            bonusGoalIcon.setAnimation(34, -1);
            bonusGoalIcon.x = bonusIconX;
            bonusGoalIcon.y = bonusIconY;
            timeGoalIcon.setAnimation(35, -1);
            timeGoalIcon.x = timeIconX;
            timeGoalIcon.y = timeIconY;
            scoreGoalIcon.setAnimation(36, -1);
            scoreGoalIcon.x = scoreIconX;
            scoreGoalIcon.y = scoreIconY;
            focusSprite.setAnimation(37, -1);
            playerScore = Geometry.player.counters[3];
            // Example: 125000 ms gives 125 s, so 2 minutes and 5 seconds, which becomes "02:05".
            // Minutes above 99 keep all their digits.
            int minutes = elapsedMs / 1000 / 60;
            int seconds = elapsedMs / 1000 % 60;
            String minuteText;
            if (minutes < 10) {
                minuteText = "0" + minutes;
            } else {
                minuteText = "" + minutes;
            }
            String secondText;
            if (seconds < 10) {
                secondText = "0" + seconds;
            } else {
                secondText = "" + seconds;
            }
            timeText = minuteText + ":" + secondText;
            // Regular stages need a time at or below the limit, bonus stages at or above it
            if (level < 9) {
                if (difficulty == 0) {
                    // Each assignment inside the expression also sets the matching *Met flag.
                    // Table A applies when difficulty is 0 and table B when difficulty is 1. Any other difficulty
                    // stores nothing and leaves the flags as they were.
                    scoreGoalsMet[(level << 1) + difficulty] = (byte) ((scoreGoalMet = Geometry.player.counters[3] >= TableData.scoreGoals[level]) ? 1 : 0);
                    timeGoalsMet[(level << 1) + difficulty] = (byte) ((timeGoalMet = elapsedMs / 1000 <= TableData.timeGoals[level]) ? 1 : 0);
                    bonusGoalsMet[(level << 1) + difficulty] = (byte) (bonusGoalMet ? 1 : 0);
                }
                else if (difficulty == 1) {
                    scoreGoalsMet[(level << 1) + difficulty] = (byte) ((scoreGoalMet = Geometry.player.counters[3] >= TableData.hardScoreGoals[level]) ? 1 : 0);
                    timeGoalsMet[(level << 1) + difficulty] = (byte) ((timeGoalMet = elapsedMs / 1000 <= TableData.hardTimeGoals[level]) ? 1 : 0);
                    bonusGoalsMet[(level << 1) + difficulty] = (byte) (bonusGoalMet ? 1 : 0);
                }
            }
            else if (difficulty == 0) {
                scoreGoalsMet[(level << 1) + difficulty] = (byte) ((scoreGoalMet = Geometry.player.counters[3] >= TableData.scoreGoals[level]) ? 1 : 0);
                // On a bonus stage the time test is reversed: with a limit of 60, an elapsed 75 s
                // meets the goal here but would fail on a regular stage.
                timeGoalsMet[(level << 1) + difficulty] = (byte) ((timeGoalMet = elapsedMs / 1000 >= TableData.timeGoals[level]) ? 1 : 0);
                bonusGoalsMet[(level << 1) + difficulty] = (byte) (bonusGoalMet ? 1 : 0);
            }
            else if (difficulty == 1) {
                scoreGoalsMet[(level << 1) + difficulty] = (byte) ((scoreGoalMet = Geometry.player.counters[3] >= TableData.hardScoreGoals[level]) ? 1 : 0);
                timeGoalsMet[(level << 1) + difficulty] = (byte) ((timeGoalMet = elapsedMs / 1000 >= TableData.hardTimeGoals[level]) ? 1 : 0);
                bonusGoalsMet[(level << 1) + difficulty] = (byte) (bonusGoalMet ? 1 : 0);
            }
            objectiveIndex = 0;
            objectiveTimer = 300;
            initSelectSprites(pageRecords[2]);
            // Only clearing the furthest reached regular stage moves progress[0] forward, and the
            // new value is capped at 8.
            if (stageProgress[0] <= level && level < 9) {
                stageProgress[0] = ((level + 1 > 8) ? 8 : (level + 1));
            }
            hasSavedLevel = true;
            bonusReady = true;
            // Example: progress[1] = 10 gives tier 1, so the next threshold is medalThresholds[2]. Any
            // progress[1] below 9 gives -1, so medalThresholds[0] is tested first.
            bonusTier = stageProgress[1] - 9;
            if (bonusTier < 0) {
                bonusTier = -1;
            }
            // A new tier needs strictly more medals than the threshold and raises progress[1] by
            // one; no tier above 4 can unlock.
            if (bonusTier < 4 && totalMedals > TableData.medalThresholds[bonusTier + 1]) {
                stageProgress[1] = 9 + bonusTier + 1;
            }
            saveLevel((level < 8) ? (level + 1) : 8);
            // The last regular stage also records a high score.
            if (level == 8) {
                newHighScore = false;
                saveHighScore();
            }
            clean();
            // These two values put phase 1 into its waiting state.
            exitDelay = 0;
            nextAction = -1;
        }
        if (resultsPhase == 1) {
            if (exitDelay == 0) {
                // Example with a step of 50 starting from 300: 250, 200, 150, 100; reaching 100 or
                // less snaps to 10, then ten single steps reach 0.
                if (fadeTimer > 100) {
                    fadeTimer -= transitionStep;
                    if (fadeTimer <= 100) {
                        fadeTimer = 10;
                    }
                }
                else if (fadeTimer > 0) {
                    --fadeTimer;
                    // When the timer reaches zero, the map images are freed and the sparkle sprite
                    // is created; phase 2 switches to the results page on that same update.
                    if (fadeTimer <= 0) {
                        clean();
                        openArchive("/6");
                        sprites[14] = createSpriteSimple(14, 1, true, true);
                        closeArchive();
                        sparkleSprite = new Movement(sprites[14], 0, 0);
                    }
                }
                else {
                    // The buffer starts with label 175, and a tier label is appended only when an
                    // unlock message is built.
                    StringBuffer sb = new StringBuffer();
                    sb.append(getLabel(175));
                    // When confirmed is set, it is consumed here. If dx is 0, the save page opens,
                    // or screen 27 opens on stage 8. Otherwise, an unlocked bonus with option 1
                    // jumps to the bonus stage stored in progress[1].
                    if (popupAnswered) {
                        popupAnswered = false;
                        animStep = 0;
                        panelDirection = 1;
                        if (popupType == 0) {
                            if (level != 8) {
                                popupOpen = true;
                                openLabelDialog(174, 0, true);
                                return;
                            }
                            queueState(27);
                            return;
                        }
                        if (bonusUnlocked && popupAnswer == 1) {
                            targetState = 14;
                            loadSteps = levelLoadSteps;
                            level = stageProgress[1];
                            queueState(4);
                            return;
                        }
                    }
                    else {
                        boolean earned = false;
                        // Each step first checks whether its medal was earned; an unearned step is
                        // skipped within one update.
                        if (objectiveIndex < 6) {
                            switch (objectiveIndex) {
                                case 0: {
                                    earned = timeGoalMet;
                                    break;
                                }
                                case 1: {
                                    earned = scoreGoalMet;
                                    break;
                                }
                                case 2: {
                                    earned = bonusGoalMet;
                                    break;
                                }
                                case 3: {
                                    earned = ((specialMedals & 1) != 0x0);
                                    break;
                                }
                                case 4: {
                                    earned = ((specialMedals & 0x2) != 0x0);
                                    break;
                                }
                                case 5: {
                                    earned = ((specialMedals & 0x4) != 0x0);
                                    break;
                                }
                                default:
                                    break;
                            }
                            if (earned) {
                                // Earned step trace: 300, 250, 200, 150, 100. The next update sets
                                // -10 for steps 0 to 2 or -5 for medal steps, plays the sound and
                                // places the sparkle. The pause then counts up to 0, after which
                                // the timer resets to 300 and the step advances.
                                if (objectiveTimer >= 0) {
                                    if (objectiveTimer > 100) {
                                        objectiveTimer -= 50;
                                    }
                                    else {
                                        objectiveTimer = ((objectiveIndex < 3) ? -10 : -5);
                                        queueSound((objectiveIndex < 3) ? 18 : 13);
                                        sparkleSprite.setAnimation(120, 1);
                                        switch (objectiveIndex) {
                                            case 0: {
                                                sparkleSprite.x = timeGoalIcon.x;
                                                sparkleSprite.y = timeGoalIcon.y;
                                                break;
                                            }
                                            case 1: {
                                                sparkleSprite.x = scoreGoalIcon.x;
                                                sparkleSprite.y = scoreGoalIcon.y;
                                                break;
                                            }
                                            case 2: {
                                                sparkleSprite.x = bonusGoalIcon.x;
                                                sparkleSprite.y = bonusGoalIcon.y;
                                                break;
                                            }
                                            case 3:
                                            case 4:
                                            case 5: {
                                                // Medal steps 3 to 5 map to slots 0 to 2; for
                                                // example, step 4 puts the sparkle at rowStartX +
                                                // rowSpacing.
                                                sparkleSprite.x = rowStartX + (objectiveIndex - 3) * rowSpacing;
                                                sparkleSprite.y = rowY;
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                }
                                else if (++objectiveTimer == 0) {
                                    objectiveTimer = 300;
                                    ++objectiveIndex;
                                }
                            }
                            else {
                                ++objectiveIndex;
                            }
                            // Soft keys are set once, when the reveal finishes. Stage 8 offers no
                            // first key and bonus stages offer no second key, matching the key 19
                            // check below.
                            if (objectiveIndex == 6) {
                                if (level < 8) {
                                    setPending(2, 4, false);
                                }
                                else if (level == 8) {
                                    setPending(-1, 4, false);
                                }
                                else {
                                    setPending(2, -1, false);
                                }
                            }
                        }
                        else {
                            // The unlock test repeats on every waiting update with the tier from
                            // phase 0, which lags progress[1] by one after an unlock. Reloading
                            // bonusTier afterwards moves the test to the next threshold, so this
                            // tier's message is shown once.
                            if (bonusTier < 4 && totalMedals > TableData.medalThresholds[bonusTier + 1]) {
                                bonusUnlocked = true;
                                sb.append(getLabel(153 + bonusTier + 1));
                                sb.append(".");
                                unlockMessage = sb.toString();
                                popupOpen = true;
                                openTitle(unlockMessage);
                                bonusTier = stageProgress[1] - 9;
                            }
                            // Key 18 chooses action 0 and key 19 chooses action 1, but key 19 is
                            // ignored on stage 8. Either key plays a sound and starts exitDelay.
                            int key = findReleasedKey();
                            if (key == 18 && leftSoftKey != -1) {
                                queueSound(28);
                                nextAction = 0;
                                ++exitDelay;
                            }
                            else if (key == 19 && rightSoftKey != -1 && level != 8) {
                                queueSound(26);
                                nextAction = 1;
                                ++exitDelay;
                            }
                        }
                    }
                }
            }
            else if (exitDelay < 3) {
                ++exitDelay;
            }
            else {
                // For action 0, stages below 8 advance current and return to screen 4 with view
                // 14, and stage 8 goes to screen 27. For stages above 8, exitDelay is only reset,
                // so the screen goes back to waiting.
                switch (nextAction) {
                    case 0: {
                        exitDelay = 0;
                        boolean lastStage = level == 8;
                        if (!lastStage) {
                            if (level < 8) {
                                if (level < 9) {
                                    targetState = 14;
                                    loadSteps = levelLoadSteps;
                                    ++level;
                                    queueState(4);
                                    break;
                                }
                                queueState(4);
                                targetState = 20;
                                loadSteps = menuReturnSteps;
                            }
                            break;
                        }
                        queueState(27);
                        break;
                    }
                    // Action 1 saves the next step again and returns to screen 4 with view 20 and
                    // the letters menu.
                    case 1: {
                        exitDelay = 0;
                        saveLevel((level < 8) ? (level + 1) : 8);
                        queueState(4);
                        targetState = 20;
                        loadSteps = menuReturnSteps;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        if (resultsPhase == 2) {
            // While timer is above 100, the spotlight is scaled by timer / 100. During the final
            // 10-to-1 countdown it is drawn at 100, so it holds full sprite size, and the real
            // timer is restored afterwards.
            if (fadeTimer > 0) {
                if (fadeTimer <= 100) {
                    int savedTimer = fadeTimer;
                    fadeTimer = 100;
                    drawSpotlight();
                    fadeTimer = savedTimer;
                }
                else {
                    drawSpotlight();
                }
            }
            else {
                renderPage(2);
                sprites[66].draw(screenGraphics, 3, 0, GameConfig.resultsBackdropX, GameConfig.resultsBackdropY, 0, 0, 0);
                spriteSheets[1].draw(screenGraphics, 33, 0, 0, 0, 0, 0, 0);
                drawLabel("" + playerScore, 7, 3, 0, 0);
                drawLabel("" + timeText, 7, 2, 0, 0);
                // Label 41 is used for regular stages and label 44 for bonus stages.
                if (level < 9) {
                    drawLabel(getLabel(41), 7, 4, 0, 0);
                }
                else {
                    drawLabel(getLabel(44), 7, 4, 0, 0);
                }
                drawLabel(headerText, 7, 5, 0, 0);
                drawLabel(footerText, 7, 6, 0, 0);
                // The icons are visible only for this draw and hidden again at its end.
                bonusGoalIcon.visible = 1;
                timeGoalIcon.visible = 1;
                scoreGoalIcon.visible = 1;
                focusSprite.visible = 1;
                bonusGoalIcon.x = GameConfig.resultsIconX;
                bonusGoalIcon.y = GameConfig.resultsBonusIconY;
                timeGoalIcon.x = GameConfig.resultsIconX;
                timeGoalIcon.y = GameConfig.resultsTimeIconY;
                scoreGoalIcon.x = GameConfig.resultsIconX;
                scoreGoalIcon.y = GameConfig.resultsScoreIconY;
                // Each goal icon appears once its step is reached. During its own step, while
                // objectiveTimer is positive, its frame update runs inside effect 13 with objectiveTimer
                // as the parameter. The time icon needs no step test because step 0 is always
                // reached.
                if (timeGoalMet) {
                    if (objectiveIndex == 0 && objectiveTimer > 0) {
                        setFlag(13, false);
                        config[13][1] = objectiveTimer;
                    }
                    timeGoalIcon.draw();
                    if (objectiveIndex == 0 && objectiveTimer > 0) {
                        clearFlag(13, false);
                    }
                    timeGoalIcon.update(frameDelta);
                }
                if (scoreGoalMet && objectiveIndex >= 1) {
                    if (objectiveIndex == 1 && objectiveTimer > 0) {
                        setFlag(13, false);
                        config[13][1] = objectiveTimer;
                    }
                    scoreGoalIcon.draw();
                    if (objectiveIndex == 1 && objectiveTimer > 0) {
                        clearFlag(13, false);
                    }
                    scoreGoalIcon.update(frameDelta);
                }
                if (bonusGoalMet && objectiveIndex >= 2) {
                    if (objectiveIndex == 2 && objectiveTimer > 0) {
                        setFlag(13, false);
                        config[13][1] = objectiveTimer;
                    }
                    bonusGoalIcon.draw();
                    if (objectiveIndex == 2 && objectiveTimer > 0) {
                        clearFlag(13, false);
                    }
                    bonusGoalIcon.update(frameDelta);
                }
                if (specialMedals > 0) {
                    // Medal n is handled once objectiveIndex - 2 > n; for example, objectiveIndex 5 covers
                    // bits 0 to 2, and n = 2 is the one still being revealed.
                    for (int n = 0; n < objectiveIndex - 2; ++n) {
                        if ((specialMedals & 1 << n) != 0x0) {
                            if (n == objectiveIndex - 2 - 1 && objectiveTimer > 0) {
                                setFlag(13, false);
                                config[13][1] = objectiveTimer;
                            }
                            focusSprite.x = rowStartX + n * rowSpacing;
                            focusSprite.y = rowY;
                            focusSprite.draw();
                            if (n == objectiveIndex - 2 - 1 && objectiveTimer > 0) {
                                clearFlag(13, false);
                            }
                        }
                    }
                    focusSprite.update(frameDelta);
                }
                // The sparkle is drawn on every results frame; it exists because it was created
                // when timer reached 0, the same moment drawing switched to this branch.
                sparkleSprite.draw();
                sparkleSprite.update(frameDelta);
                bonusGoalIcon.visible = 0;
                scoreGoalIcon.visible = 0;
                timeGoalIcon.visible = 0;
                focusSprite.visible = 0;
                sprites[80].setPalette(0);
                drawLabel(getLabel(40), 7, 1, 0, 0);
            }
        }
        if (resultsPhase == 3) {
            elapsedFrames = 0;
            spriteRequests[33] = 0;
            sprites[33] = null;
            fadeTimer = -1;
            clearSprites();
            sparkleSprite = null;
            sprites[14] = null;
            bonusUnlocked = false;
        }
        if (resultsPhase == 4) {
            interrupted = false;
        }
        if (resultsPhase == 5) {
            interrupted = true;
        }
    }

    // Draws the shrinking spotlight around the player and blacks out the rest of the screen
    private static void drawSpotlight() {
        // Width is scaled by timer / 100 with rounding at each step; for example, a 64-pixel frame
        // at timer 150 gives 96, and at timer 100 stays 64. Height follows the same path.
        final int frameWidthFixed = Geometry.toFixed(sprites[33].getFrameWidth(0));
        final int widthTimerFixed = Geometry.toFixed(fadeTimer);
        final int widthTimesTimer = (int)((long)frameWidthFixed * widthTimerFixed + 128 >> 8);
        final int widthDivisorFixed = Geometry.toFixed(100);
        int spotWidth = Geometry.fromFixed((int)(((long)widthTimesTimer << 8 << 1) / widthDivisorFixed + 1L) >> 1);
        final int frameHeightFixed = Geometry.toFixed(sprites[33].getFrameHeight(0));
        final int heightTimerFixed = Geometry.toFixed(fadeTimer);
        final int heightTimesTimer = (int)((long)frameHeightFixed * heightTimerFixed + 128 >> 8);
        final int heightDivisorFixed = Geometry.toFixed(100);
        int spotHeight = Geometry.fromFixed((int)(((long)heightTimesTimer << 8 << 1) / heightDivisorFixed + 1L) >> 1);
        final int halfWidth = spotWidth >> 1;
        final int halfHeight = spotHeight >> 1;
        setFlag(13, false);
        // Effect 13 gets the timer as its parameter while the spotlight sprite is drawn.
        config[13][1] = fadeTimer;
        // Centres on the player's screen position, raised by half the height of the player's
        // bounds.
        cameraX = Geometry.player.posX - Geometry.cameraX;
        cameraY = Geometry.player.posY - Geometry.cameraY - (Geometry.player.bounds[3] - Geometry.player.bounds[1]) / 2;
        sprites[33].drawFrame(screenGraphics, 0, cameraX, cameraY, 0, 0, 0);
        clearFlag(13, false);
        // Four black rectangles cover the area outside the scaled box. A rectangle is skipped when
        // its edge lies off-screen, and the +3 and +1 stretch each one slightly into the sprite's
        // edge.
        screenGraphics.setColor(0);
        if (cameraX + halfWidth < ScreenSize.screenWidth) {
            fillRect(screenGraphics, cameraX + halfWidth, 0, ScreenSize.screenWidth - (cameraX + halfWidth) + 3, ScreenSize.screenHeight);
        }
        if (cameraX - halfWidth > 0) {
            fillRect(screenGraphics, 0, 0, cameraX - halfWidth + 3, ScreenSize.screenHeight);
        }
        if (cameraY + halfHeight < ScreenSize.screenHeight) {
            fillRect(screenGraphics, 0, cameraY + halfHeight, ScreenSize.screenWidth, ScreenSize.screenHeight - (cameraY + halfHeight) + 1);
        }
        if (cameraY - halfHeight > 0) {
            fillRect(screenGraphics, 0, 0, ScreenSize.screenWidth, cameraY - halfHeight + 1);
        }
    }

    /**
     * Counts bits 0 to 2 of the entry at 128 + (level << 1) + difficulty, using the current difficulty; for
     * example, level 2 with difficulty 1 reads index 133. Returns 0 to 3.
     */
    private static int countSetBits(final byte[] array, final int level) {
        int count = 0;
        for (int i = 0; i < 3; ++i) {
            if ((array[128 + (level << 1) + difficulty] & 1 << i) != 0x0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Counts bits 0 to 2 of medals at (level << 1) + difficulty for the current difficulty, giving 0 to 3; phase
     * 0 adds these up over all levels.
     */
    private static int countMedals(final int level) {
        int count = 0;
        for (int i = 0; i < 3; ++i) {
            if ((medalBits[(level << 1) + difficulty] & 1 << i) != 0x0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Keeps the best score of the last regular stage in bytes 16 to 19 of the save record, which no
     * other field uses; newHighScore is raised when this result beats the kept score.
     */
    private static void saveHighScore() {
        byte[] record = readRecord("SampleApp_v003");
        if (record == null || record.length < 160 || record[0] != 1) {
            return;
        }
        if (playerScore > readInt(record, 16)) {
            writeInt(record, 16, playerScore);
            writeRecord("SampleApp_v003", record);
            newHighScore = true;
        }
    }

    // Asks for garbage collection, so the images released before it are freed before the next load
    private static void clean() {
        System.gc();
    }

/*
 * Scales, mirrors and re-alphas ARGB pixel arrays for a MIDP Canvas, and draws colour gradients
 * and an antialiased line whose alpha fades along its length. transformPixels is the main path:
 * static flags choose the effect and config rows 12 and 13 supply its parameters. It turns and
 * scales the pixels through Animation, clips them to Animation's canvas size and writes the result
 * into the scaled buffer. It then either returns that buffer or draws it in row batches through
 * drawRgb. It records the sizes it used in srcWidth, srcHeight, dstWidth and dstHeight. The
 * gradient and line helpers build their pixels in scratch buffers taken from Animation and draw
 * them with drawRgb, and fillGradientStrip draws onto screenGraphics.
 */

    private static short[][][] shortTables;
    private static String text;

    // Transforms, scales and tints ARGB pixel data; when flush is set the result is drawn in row batches.
    static final int[] transformPixels(Graphics g, int[] pixels, int x, int y, int w, int h, int transformFlags,
            boolean processAlpha, boolean alpha, boolean flush) {
        // The size fields are written before any early return, so callers can read them even when
        // the method returns null.
        alphaApplied = processAlpha;
        srcWidth = w;
        srcHeight = h;
        dstWidth = w;
        dstHeight = h;

        if ((flags & 0x5600) != 0) {
            // Bit 4 swaps width and height, as for a quarter turn, so the transform and every
            // later step use the turned dimensions.
            if ((transformFlags & 4) != 0) {
                srcWidth = h;
                srcHeight = w;
                w = srcWidth;
                h = srcHeight;
            }
            pixels = Animation.transform(
                    pixels,
                    w,
                    h,
                    transformFlags,
                    null);
        }
        // In the scaled path this buffer is reused as the output scratch area, and its length
        // limits how many output rows fit in one batch.
        int[] buffer = Animation.scale(pixels, w, h);

        if ((flags & 0x2000) != 0) {
            int alphaConfig = config[13][0];
            // For example, config[13][0] == 2 keeps the source alpha even if the caller passed
            // false.
            boolean keepAlpha = alphaConfig == 1 ? false : alphaConfig == 2 ? true : alpha;

            // Width and height percentages for the rounding below.
            int widthPercent = getScaleX();
            int heightPercent = getScaleY();
            int alphaValue = config[13][2];

            // bit 0 mirrors horizontally; the remaining bits are applied as a separate transform
            int mirrorFlags = transformFlags;
            // Without bit 4 the mirror bit is left for the copy loops, which mirror by walking the
            // source backwards, and the other bits go to Animation.transform. With bit 4 every bit
            // goes to the transform and the loops do no mirroring.
            int extraFlags = transformFlags & ~1;
            if ((transformFlags & 4) != 0) {
                extraFlags = transformFlags;
                mirrorFlags = 0;
            }
            if (extraFlags != 0) {
                // The same width/height swap as above is needed before transforming and rescaling
                // with the extra bits.
                if ((extraFlags & 4) != 0) {
                    srcWidth = h;
                    srcHeight = w;
                    w = srcWidth;
                    h = srcHeight;
                }
                pixels = Animation.transform(pixels, w, h, extraFlags, null);
                buffer = Animation.scale(pixels, w, h);
            }

            // scale factors are percentages, rounded up
            int pixelWidth = w * widthPercent / 100 + (w * widthPercent % 100 != 0 ? 1 : 0);
            int pixelHeight = h * heightPercent / 100 + (h * heightPercent % 100 != 0 ? 1 : 0);

            dstWidth = pixelWidth;
            dstHeight = pixelHeight;

            if (pixelWidth <= 0 || pixelHeight <= 0) {
                return null;
            }

            // Source steps per output pixel in 8.8 fixed point: w=10 scaled to 15 gives
            // 2560/15=170, so each output column advances 170/256 of a source column.
            int stepX = (w << 8) / pixelWidth;
            int stepY = (h << 8) / pixelHeight;

            int canvasW = Animation.canvasWidth;
            int canvasH = Animation.canvasHeight;

            // The unclipped width is kept because the mirrored cursors count back from the full
            // right edge.
            int fullWidth = pixelWidth;
            int offsetX = 0;
            int endX = pixelWidth;
            int offsetY = 0;

            // Left clip: with x=-3 and a width of 15, 12 columns stay visible, sampling starts at
            // output column 3, and drawing starts at x=0.
            if (x < 0) {
                pixelWidth += x;
                if (pixelWidth <= 0) {
                    return null;
                }
                offsetX = -x;
                x = 0;
            }

            if (y < 0) {
                pixelHeight += y;
                if (pixelHeight <= 0) {
                    return null;
                }
                offsetY = -y;
                y = 0;
            }

            // Right clip: endX becomes one past the last visible output column, measured from the
            // unclipped left edge.
            if (x + pixelWidth > canvasW) {
                pixelWidth = canvasW - x;
                if (pixelWidth <= 0) {
                    return null;
                }
                endX = offsetX + pixelWidth;
            }

            // Bottom clip only shrinks the row count, so rows below the canvas are never produced.
            if (y + pixelHeight > canvasH) {
                pixelHeight = canvasH - y;
                if (pixelHeight <= 0) {
                    return null;
                }
            }

            // number of rows the buffer can hold at once
            int bufferHeight = buffer.length / pixelWidth;
            if (bufferHeight <= 0) {
                return null;
            }

            int rowsBeforeFlush = bufferHeight;
            int startY = y;

            // With a negative alpha value the pixels are copied unchanged, filling each batch from
            // its end so output rows are made bottom first.
            if (alphaValue < 0) {
                // fills the buffer from its end, bottom row first
                int bufferSize = bufferHeight * pixelWidth;
                int startCursor;
                int srcAdvance;

                // Columns are written right to left. Mirroring therefore starts at the source's
                // left edge and steps forward, and the normal case starts at the last visible
                // column and steps back.
                if ((mirrorFlags & 1) != 0) {
                    startCursor = (fullWidth - endX) * stepX;
                    srcAdvance = stepX;
                } else {
                    startCursor = (endX - 1) * stepX;
                    srcAdvance = -stepX;
                }

                // The first batch takes the leftover rows so later batches are full: 10 rows with
                // room for 4 gives 2 rows at y+8, then 4 at y+4, then 4 at y.
                int rowsThisBatch = pixelHeight - pixelHeight / bufferHeight * bufferHeight;
                if (rowsThisBatch == 0) {
                    rowsThisBatch = bufferHeight;
                }
                int batchHeight = rowsThisBatch;
                int batchPixels = rowsThisBatch * pixelWidth;
                int batchY = y + pixelHeight - rowsThisBatch;
                int rowsLeft = pixelHeight;
                // Starts one row past the last visible source row, because it is decremented
                // before each use.
                int verticalCursor = (pixelHeight + offsetY) * stepY;

                while (--rowsLeft >= 0) {
                    verticalCursor -= stepY;
                    // Row start times w, shifted into 8.8 so it can be added to the column cursor,
                    // with the whole index taken by one shift.
                    int sourceCursor = ((verticalCursor >> 8) * w << 8) + startCursor;
                    int column = endX;

                    while (--column >= offsetX) {
                        batchPixels--;
                        buffer[batchPixels] = pixels[sourceCursor >> 8];
                        sourceCursor += srcAdvance;
                    }

                    rowsThisBatch--;
                    if (rowsThisBatch == 0) {
                        // When flush is false the batches still overwrite each other, so only the
                        // last batch (the top rows) stays in the returned buffer.
                        if (flush) {
                            drawPixelBlock(g,
                                    buffer,
                                    0,
                                    pixelWidth,
                                    x,
                                    batchY,
                                    pixelWidth,
                                    batchHeight,
                                    processAlpha);
                        }
                        // Every batch after the first is full, so the cursors reset to a whole
                        // buffer and move up one buffer height.
                        batchHeight = bufferHeight;
                        batchY -= bufferHeight;
                        rowsThisBatch = bufferHeight;
                        batchPixels = bufferSize;
                    }
                }
            } else {
                int horizontalCursor;
                int stepXVal;
                int writeIndex = 0;

                // Mirrored rows start at the source column for the last visible output column and
                // step backwards, so the image is reversed left to right.
                if ((mirrorFlags & 1) != 0) {
                    horizontalCursor = (fullWidth - offsetX - 1) * stepX;
                    stepXVal = -stepX;
                } else {
                    horizontalCursor = offsetX * stepX;
                    stepXVal = stepX;
                }

                int scanY;
                // Replaces each pixel's alpha with the low byte of alphaValue and keeps only its
                // RGB.
                if (!keepAlpha && !processAlpha) {
                    int alphaBits = (alphaValue & 0xFF) << 24;
                    scanY = offsetY * stepY;
                    int rowsCopied = 0;

                    while (rowsCopied < pixelHeight) {
                        int rowStart = (scanY >> 8) * w;
                        int columnsCopied = 0;
                        int columnCursor = horizontalCursor;

                        while (columnsCopied < pixelWidth) {
                            buffer[writeIndex++] = alphaBits | pixels[rowStart + (columnCursor >> 8)] & 0xFFFFFF;
                            columnsCopied++;
                            columnCursor += stepXVal;
                        }

                        // A full buffer is drawn, or only discarded when flush is false, and
                        // filling restarts at index 0.
                        rowsBeforeFlush--;
                        if (rowsBeforeFlush == 0) {
                            if (flush) {
                                drawPixelBlock(g,
                                        buffer,
                                        0,
                                        pixelWidth,
                                        x,
                                        startY,
                                        pixelWidth,
                                        bufferHeight,
                                        true);
                            }
                            startY += bufferHeight;
                            rowsBeforeFlush = bufferHeight;
                            writeIndex = 0;
                        }

                        rowsCopied++;
                        scanY += stepY;
                    }
                } else if (!keepAlpha && processAlpha) {
                    // magenta and black are treated as transparent
                    int alphaBits = (alphaValue & 0xFF) << 24;
                    scanY = offsetY * stepY;
                    int rowsCopied = 0;

                    while (rowsCopied < pixelHeight) {
                        int rowStart = (scanY >> 8) * w;
                        int columnsCopied = 0;
                        int columnCursor = horizontalCursor;

                        while (columnsCopied < pixelWidth) {
                            // Source alpha is masked off first, so a transparent magenta pixel is
                            // still matched by its RGB.
                            int color = pixels[rowStart + (columnCursor >> 8)] & 0xFFFFFF;
                            if (color != 0xFF00FF && color != 0) {
                                buffer[writeIndex++] = alphaBits | color;
                            } else {
                                buffer[writeIndex++] = 0;
                            }
                            columnsCopied++;
                            columnCursor += stepXVal;
                        }

                        rowsBeforeFlush--;
                        if (rowsBeforeFlush == 0) {
                            if (flush) {
                                drawPixelBlock(g,
                                        buffer,
                                        0,
                                        pixelWidth,
                                        x,
                                        startY,
                                        pixelWidth,
                                        bufferHeight,
                                        true);
                            }
                            startY += bufferHeight;
                            rowsBeforeFlush = bufferHeight;
                            writeIndex = 0;
                        }

                        rowsCopied++;
                        scanY += stepY;
                    }
                } else {
                    // scales the existing alpha of each pixel by alphaValue / 256
                    scanY = offsetY * stepY;
                    int rowsCopied = 0;

                    while (rowsCopied < pixelHeight) {
                        int rowStart = (scanY >> 8) * w;
                        int columnsCopied = 0;
                        int columnCursor = horizontalCursor;

                        while (columnsCopied < pixelWidth) {
                            int sourceIndex = rowStart + (columnCursor >> 8);
                            // For example, source alpha 200 with alphaValue 128 gives 200*128>>8 =
                            // 100.
                            int alphaPart = ((pixels[sourceIndex] >>> 24) * alphaValue >> 8 & 0xFF) << 24;
                            buffer[writeIndex++] = alphaPart | pixels[sourceIndex] & 0xFFFFFF;
                            columnsCopied++;
                            columnCursor += stepXVal;
                        }

                        rowsBeforeFlush--;
                        if (rowsBeforeFlush == 0) {
                            if (flush) {
                                drawPixelBlock(g,
                                        buffer,
                                        0,
                                        pixelWidth,
                                        x,
                                        startY,
                                        pixelWidth,
                                        bufferHeight,
                                        true);
                            }
                            startY += bufferHeight;
                            rowsBeforeFlush = bufferHeight;
                            writeIndex = 0;
                        }

                        rowsCopied++;
                        scanY += stepY;
                    }
                }

                // Draws the rows left over after the last full batch: 10 rows with room for 4
                // leaves 2 here.
                if (flush && rowsBeforeFlush != bufferHeight) {
                    drawPixelBlock(g,
                            buffer,
                            0,
                            pixelWidth,
                            x,
                            startY,
                            pixelWidth,
                            bufferHeight - rowsBeforeFlush,
                            true);
                }
            }

            // Flushed output returns null, so only the non-flushing call gets the pixel array
            // back.
            return flush ? null : buffer;
        } else if ((flags & 0x10000) == 0 && (flags & 0x1000) != 0) {
            int alphaConfig = config[12][0];
            // Same three-way choice as config[13][0], read from row 12.
            boolean keepAlpha = alphaConfig == 1 ? false : alphaConfig == 2 ? true : alpha;
            // Works on all w*h pixels without scaling by percentage or clipping, and its result is
            // returned directly.
            return applyAlpha(
                    pixels,
                    buffer,
                    w * h,
                    config[12][1],
                    processAlpha,
                    keepAlpha);
        } else {
            // No matching flag bits: nothing is drawn and null is returned, though the transform
            // may already have run.
            return null;
        }
    }

    /**
     * Fills the rectangle with one-pixel lines whose colour moves from colorStart to colorEnd.
     * Direction 4 starts at the right edge, 8 at the left, 16 at the bottom and 32 at the top. Any
     * other value draws nothing.
     */
    public static void fillGradientRect(Graphics g, int x, int y, int w, int h, int colorStart, int colorEnd, int direction) {
        int startR = (colorStart >> 16) & 0xFF;
        int startG = (colorStart >> 8) & 0xFF;
        int startB = colorStart & 0xFF;
        int endR = (colorEnd >> 16) & 0xFF;
        int endG = (colorEnd >> 8) & 0xFF;
        int endB = colorEnd & 0xFF;
        int diffR = endR - startR;
        int diffG = endG - startG;
        int diffB = endB - startB;

        // Both edges are inclusive, so the gradient covers length+1 lines and the last one reaches
        // colorEnd.
        int x2 = x + w - 1;
        int y2 = y + h - 1;
        // Channels are kept in 16.16 fixed point so fractional steps add up without drift.
        int currentR = startR << 16;
        int currentG = startG << 16;
        int currentB = startB << 16;

        if (direction == 4) { // Horizontal Right to Left
            int length = x2 - x;
            // For red going from 0 to 255 with w=6, length is 5 and each step adds 51<<16, giving
            // 0, 51, 102, 153, 204, 255.
            int incR = (diffR << 16) / length;
            int incG = (diffG << 16) / length;
            int incB = (diffB << 16) / length;
            for (int i = x2; i >= x; i--) {
                int b = currentB >> 16;
                int gVal = currentG >> 16;
                int r = currentR >> 16;
                g.setColor(r << 16 | gVal << 8 | b);
                drawLine(g, i, y, i, y2);
                currentR += incR;
                currentG += incG;
                currentB += incB;
            }
            return;
        }
        if (direction == 8) { // Horizontal Left to Right
            int length = x2 - x;
            int incR = (diffR << 16) / length;
            int incG = (diffG << 16) / length;
            int incB = (diffB << 16) / length;
            for (int i = x; i <= x2; i++) {
                int b = currentB >> 16;
                int gVal = currentG >> 16;
                int r = currentR >> 16;
                g.setColor(r << 16 | gVal << 8 | b);
                drawLine(g, i, y, i, y2);
                currentR += incR;
                currentG += incG;
                currentB += incB;
            }
            return;
        }
        if (direction == 16) { // Vertical Bottom to Top
            int length = y2 - y;
            int incR = (diffR << 16) / length;
            int incG = (diffG << 16) / length;
            int incB = (diffB << 16) / length;
            for (int i = y2; i >= y; i--) {
                int b = currentB >> 16;
                int gVal = currentG >> 16;
                int r = currentR >> 16;
                g.setColor(r << 16 | gVal << 8 | b);
                drawLine(g, x, i, x2, i);
                currentR += incR;
                currentG += incG;
                currentB += incB;
            }
            return;
        }
        if (direction == 32) { // Vertical Top to Bottom
            int length = y2 - y;
            int incR = (diffR << 16) / length;
            int incG = (diffG << 16) / length;
            int incB = (diffB << 16) / length;
            for (int i = y; i <= y2; i++) {
                int b = currentB >> 16;
                int gVal = currentG >> 16;
                int r = currentR >> 16;
                g.setColor(r << 16 | gVal << 8 | b);
                drawLine(g, x, i, x2, i);
                currentR += incR;
                currentG += incG;
                currentB += incB;
            }
        }
    }

    // Fills a rectangle with a vertical ARGB gradient, drawn in strips as wide as the shared buffer allows.
    private static void fillGradientStrip(int x, int y, int width, int height, int bottomColor, int topColor, int length) {
        // Draws a vertical gradient from topColor at row y to bottomColor at the last row, alpha
        // included.
        int segmentWidth = width;
        int[] rowBuffer = Animation.takeBuffer(null);
        // The strip is as wide as fits in the buffer with every row present: 1000 entries at
        // height 20 give 50 columns, so a 100-wide fill takes two draws.
        int stripWidth = width < rowBuffer.length / height ? width : rowBuffer.length / height;

        // Row 0 gets topColor exactly, and each later row gets one more step, so the last row
        // lands at or next to bottomColor after rounding down.
        int color = topColor;
        int startA = topColor >>> 24;
        int startR = topColor >> 16 & 0xff;
        int startG = topColor >> 8 & 0xff;
        int startB = topColor & 0xff;
        int endA = bottomColor >>> 24;
        int endR = bottomColor >> 16 & 0xff;
        int endG = bottomColor >> 8 & 0xff;
        int endB = bottomColor & 0xff;

        // There are height-1 steps, so both end colours are reached.
        int steps = height - 1;
        int stepA = (endA - startA << 16) / steps;
        int stepR = (endR - startR << 16) / steps;
        int stepG = (endG - startG << 16) / steps;
        int stepB = (endB - startB << 16) / steps;

        int va = startA << 16;
        int vr = startR << 16;
        int vg = startG << 16;
        int vb = startB << 16;

        int idx = 0;
        for (int row = 0; row < height; row++) {
            int count = stripWidth;
            while (--count >= 0) {
                rowBuffer[idx] = color;
                idx++;
            }
            va += stepA;
            vr += stepR;
            vg += stepG;
            vb += stepB;
            // Repacks the 16.16 channels into ARGB: va<<8 puts alpha's whole part in the top byte,
            // vr is masked in place, and vg and vb shift down to their bytes.
            color = va << 8 & ~0xffffff | vr & 0xff0000 | vg >> 8 & 0xff00 | vb >> 16 & 0xff;
        }

        // Every strip is the same, so one buffer is drawn again at each x, and the last strip may
        // be narrower than the buffer.
        for (; segmentWidth > 0; segmentWidth -= stripWidth) {
            int cur = stripWidth < segmentWidth ? stripWidth : segmentWidth;
            // The scan length stays stripWidth while only cur columns are drawn, so the narrow
            // last strip still reads each row correctly.
            drawRgb(
                    screenGraphics,
                    rowBuffer,
                    0,
                    stripWidth,
                    x,
                    y,
                    cur,
                    height,
                    true,
                    true,
                    0,
                    -1,
                    true);
            x += stripWidth;
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    // Draws an antialiased line in one color whose alpha fades from alphaStart to alphaEnd.
    private static void drawGradientLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int alphaStart, int alphaEnd) {
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        // Walks the longer axis one pixel at a time, so each step moves at most one pixel on the
        // other axis and the line has no gaps.
        if ((deltaX < 0 ? -deltaX : deltaX) > (deltaY < 0 ? -deltaY : deltaY)) {
            // Endpoints are swapped so x rises, and the alphas are swapped with them so the fade
            // keeps its direction.
            if (x2 < x1) {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
                swap = alphaStart;
                alphaStart = alphaEnd;
                alphaEnd = swap;
            }
            int lengthX = x2 - x1;
            int lengthY = y2 - y1;
            int slopeY = 0;
            if (lengthX != 0) {
                // Rise per x step in 16.16; a zero-length run leaves the slope and fade steps at
                // 0.
                slopeY = (lengthY << 16) / lengthX;
            }
            // The y cursor starts one step past y1.
            int scanLineY = (y1 << 16) + slopeY;
            int gradientStep = 0;
            if (lengthX != 0) {
                gradientStep = (alphaEnd - alphaStart << 16) / lengthX;
            }
            int[] pixelBuffer = Animation.takeBuffer(null);
            int alpha = alphaStart << 16;
            boolean drawn = false;

            // Drawing runs from the clip's left edge or x1, whichever is larger, up to but not
            // including x2 or the clip's right edge.
            int startX = x1 > graphics.getClipX() ? x1 : graphics.getClipX();
            int endX = x2 < graphics.getClipX() + graphics.getClipWidth()
                    ? x2
                    : graphics.getClipX() + graphics.getClipWidth();

            // Columns skipped by the clip still advance the y cursor and the alpha, so the visible
            // part stays on the same line.
            int skipped = startX - x1;
            scanLineY += slopeY * skipped;
            alpha += gradientStep * skipped;
            int clipBottom = graphics.getClipY() + graphics.getClipHeight();
            int clipTop = graphics.getClipY();

            for (int px = startX; px < endX; px++) {
                int py = scanLineY >> 16;
                if (py >= clipTop && py < clipBottom) {
                    drawn = true;
                    // The fractional y position splits coverage: a quarter (0x4000) gives weights
                    // 191 and 64, and with alpha 255 the pixel alphas become 190 and 63.
                    int fraction = scanLineY & 0xFFFF;
                    // split coverage between the two pixels the line passes between
                    pixelBuffer[0] = ((65535 - fraction) >> 8) * alpha & ~0xFFFFFF | color;
                    pixelBuffer[1] = (fraction >> 8) * alpha & ~0xFFFFFF | color;
                    // Draws a column one wide and two tall at (px, py) and (px, py+1).
                    drawRgb(
                            graphics,
                            pixelBuffer,
                            0,
                            1,
                            px,
                            py,
                            1,
                            2,
                            true,
                            true,
                            0,
                            -1,
                            true);
                    scanLineY += slopeY;
                    alpha += gradientStep;
                } else {
                    scanLineY += slopeY;
                    alpha += gradientStep;
                    // y only moves one way, so once the line has been drawn and then leaves the
                    // clip it cannot come back, and the loop stops.
                    if (drawn) {
                        return;
                    }
                }
            }
            return;
        }

        // Mostly vertical line: the same steps with the axes swapped, after ordering the endpoints
        // so y rises.
        if (y2 < y1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
            swap = y1;
            y1 = y2;
            y2 = swap;
            swap = alphaStart;
            alphaStart = alphaEnd;
            alphaEnd = swap;
        }
        int lengthX = x2 - x1;
        int lengthY = y2 - y1;
        int slopeX = 0;
        if (lengthY != 0) {
            slopeX = (lengthX << 16) / lengthY;
        }
        int scanLineX = (x1 << 16) + slopeX;
        int gradientStep = 0;
        if (lengthY != 0) {
            gradientStep = (alphaEnd - alphaStart << 16) / lengthY;
        }
        int alpha = alphaStart << 16;
        // This branch writes its two pixels into the first entries of Animation.scratchBuffer
        // instead of a buffer from takeBuffer.
        int[] pixelBuffer = Animation.scratchBuffer;
        boolean drawn = false;

        int startY = y1 > graphics.getClipY() ? y1 : graphics.getClipY();
        int endY = y2 < graphics.getClipY() + graphics.getClipHeight()
                ? y2
                : graphics.getClipY() + graphics.getClipHeight();

        int skipped = startY - y1;
        scanLineX += slopeX * skipped;
        alpha += gradientStep * skipped;
        int clipRight = graphics.getClipX() + graphics.getClipWidth();
        int clipLeft = graphics.getClipX();

        for (int py = startY; py < endY; py++) {
            int px = scanLineX >> 16;
            if (px >= clipLeft && px < clipRight) {
                drawn = true;
                int fraction = scanLineX & 0xFFFF;
                // split coverage between the two pixels the line passes between
                pixelBuffer[0] = ((65535 - fraction) >> 8) * alpha & ~0xFFFFFF | color;
                pixelBuffer[1] = (fraction >> 8) * alpha & ~0xFFFFFF | color;
                // Draws a row two wide and one tall at (px, py) and (px+1, py).
                drawRgb(
                        graphics,
                        pixelBuffer,
                        0,
                        2,
                        px,
                        py,
                        2,
                        1,
                        true,
                        true,
                        0,
                        -1,
                        true);
                scanLineX += slopeX;
                alpha += gradientStep;
            } else {
                scanLineX += slopeX;
                alpha += gradientStep;
                if (drawn) {
                    return;
                }
            }
        }
    }

   /*
    * Members that the level scripts (Script) and the touch layer (TouchController) read and set.
    */

   /**
    * When true, PathNode.findHit tests every node, not only the nodes on the active object's edge.
    * Nothing sets it, so it stays false.
    */
   static boolean anyEdge;

   /**
    * Frames left before the scripts step again. Script.stepScript returns at once while it is above
    * 0, and Script.updateAll allows no skip until it is 0 or below. The game loop counts it down
    * once per frame.
    */
   static int waitTimer;
   /**
    * The number of frames that a used-up resetPending puts into waitTimer.
    */
   static int waitTime;

   /**
    * Cancels a pending wait: clears resetPending and waitTimer, so the scripts step again at once.
    */
   static void endWait() {
      resetPending = false;
      waitTimer = 0;
   }

   /**
    * True once Script.updateAll has stepped a script in the current frame. The game loop clears it
    * at the start of every frame.
    */
   static boolean ranScript;

   /**
    * Sets script switch 0..6, which are blockedA, altActionIcon and blockedC..blockedG in that order. Any other number is
    * ignored.
    */
   static void setSwitch(int index, boolean on) {
      switch (index) {
         case 0:
            blockedA = on;
            break;
         case 1:
            altActionIcon = on;
            break;
         case 2:
            blockedC = on;
            break;
         case 3:
            blockedD = on;
            break;
         case 4:
            blockedE = on;
            break;
         case 5:
            blockedF = on;
            break;
         case 6:
            blockedG = on;
            break;
         default:
            break;
      }
   }

   /**
    * The level-script phase: opcode 103 with 0 resets it, and any other value advances it by one.
    */
   static int scriptPhase;

   static void setPhase(int value) {
      scriptPhase = value;
   }

   static void nextPhase() {
      ++scriptPhase;
   }

   /**
    * Cleared by TouchController when a level-select entry is touched (screens 20 and 28).
    */
   static boolean fired;
   static boolean wasPressed;

   /**
    * Index of the last entry of the level-select list: the entry that leads to the other list. A
    * touch on a region after the unlocked levels selects it.
    */
   static int defaultIndex;
}
