/*
 * A full-screen MIDP game canvas whose static fields hold the game, menu and key state shared by
 * every screen and by the shown helpers. Screen handlers take a phase number: 0 sets the screen
 * up, 1 reads input, 2 paints, 4 resumes and 5 pauses, and showNotify and hideNotify send phases 4
 * and 5 through dispatchState. A level starts either from saved unit records through runUpdate or,
 * when no unit was saved, from a fresh setup in initGame. The rest draws a two-coloured disc split
 * along a radius, built from quarter-circle row points and a Bresenham line.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor stores the newest instance in the static field instance, so the static methods
 * reach one canvas at a time.
 */
public final class DrawUtil extends Canvas implements
		OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {

	public static int level;
	public static int stage;
	public static int mode2;
	private static int exitFlag;
	public static boolean paused;
	private static boolean animating;
	private static int frameCount;
	private static int currentTime;
	private static byte[] tileData;
	private static byte[] scriptData;
	public static int selectedIndex;
	private static boolean loaded;
	private static int[] activeMenu;
	private static int[] bufferInts;
	private static int[] mainMenuItems;
	private static int[] levelMenuItems;
	private static String[] labels;
	private static byte[] compressedData;
	private static int[] itemMenuItems;
	public static boolean needsRedraw;
	private static boolean dirty;
	private static short[] shortTable;
	private static int[] xOffsets;
	private static int[] yOffsets;
	private static int[] stepTable;
	private static int[] easyPool;
	private static int[] colorTable;
	private static int[] cursorLayout;
	private static boolean forceRedraw;
	private static String title;
	private static boolean backPressed;
	public static int[] layers;
	public static byte[] flagBytes;
	public static int flagOffset;
	public static boolean demoMode;
	public static byte[] drawBuffer;
	/**
	 * Read cursor into drawBuffer while runUpdate restores units; each unit advances it by the
	 * bytes its records use.
	 */
	private static int drawOffset;
	private static short[][][] mapLayers;
	private static short[][] activeItems;
	private static Movement[] sprites2;
	private static Movement[] actors;
	static int countdown2;
	private static int[] mapRight;
	private static int[] mapBottom;
	public static int elapsedMs;
	public static int elapsedFrames;
	public static int transitionTimer2;
	public static final int transitionStep;
	public static int frameIndex;
	public static boolean menuReset;
	private static Movement buffer;
	private static Movement focusSprite;
	public static int offsetX;
	static TouchController hintPanel;
	static Animation[] actors2;
	static boolean busy;
	static int dialogSelect;
	private static int[] layoutOne;
	private static int[] layoutA;
	private static Geometry[] unitSlots;
	public static int tickCount;
	private static Movement activeLayer;
	private static boolean gameReady;
	private static boolean[] flagArray;
	public static Animation[] sprites;
	private static String messageText;
	private static short[] wrappedLines;
	public static boolean messageShown;
	private static boolean restoreMenu;
	/**
	 * Pixel rows of GameConfig.bufferWidth ints, indexed x + y * bufferWidth.
	 */
	private static int[] bufferPixels;
	public static Graphics screenGraphics = null;
	static boolean hidden;
	static int lastScene;
	private static boolean repaintAll;
	/**
	 * Text width for the message screen comes from this value minus 20, so 780 pixels unless it is
	 * changed.
	 */
	static int screenWidth2 = 800;
	private static Display display;
	private static boolean firstFrame;
	private static MIDlet midlet;
	private long lastTickMs;
	private static long lastFrameMs;
	static DrawUtil instance;
	/**
	 * Maps key codes to game action numbers; filled in the constructor.
	 */
	private static Hashtable cacheTable;
	/**
	 * Maps the negative key codes -1 to -5 to actions 1 to 5.
	 */
	private static Hashtable keyDefaults;
	static final int angleSteps;
	static final int quarterSteps;

	/**
	 * The phases are tested with separate ifs, but each call passes one phase, so only one block
	 * runs.
	 */
	private static void updateMenuScreen(int phase) {
		if (phase == 0) {
			setSoftKeys(-1, -1, false);
			resetInput();
			// Phase 0 either resumes the menu left open earlier or opens a fresh one titled with
			// text 18; restoreMenu is cleared so the resume happens once.
			if (restoreMenu) {
				restoreMenu = false;
				MenuScreen.resume();
			} else {
				MenuScreen.open(getText(18), 0);
			}
		}
		if (phase == 1) {
			int item = getSelectedItem();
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
				setPendingKey(6);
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
			setSoftKeys(-1, 1, false);
			// Text 206 is wrapped once here with the font in sprites[80]; phase 2 then reuses
			// wrappedLines rather than wrapping on every paint.
			messageText = getText(206);
			Animation font = sprites[80];
			wrappedLines = font.wrapText(messageText, screenWidth2 - 20, false);
			messageShown = true;
		}
		// Action 18 is the one the constructor maps to key code -6; it queues key 30 and moves to
		// state 28.
		if (phase == 1 && getKeyAction() == 18) {
			setPendingKey(30);
			switchState(28);
		}
		// Painting runs only after phase 0 has set messageShown or when a full repaint is asked
		// for, which also sets messageShown for later frames.
		if (phase == 2 && (messageShown || repaintAll)) {
			if (repaintAll) {
				messageShown = true;
			}
			// Fills the whole screen in black, then draws the wrapped text centred on the screen.
			screenGraphics.setColor(0);
			fillRect(screenGraphics, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
			sprites[80].setPalette(0);
			sprites[80].drawText(screenGraphics, messageText, wrappedLines, ScreenSize.centerX, ScreenSize.centerY,
					0, -1, 3, -1, false);
			finishFrame();
		}
	}

	DrawUtil(Object midlet, Object display) {
		instance = this;
		lastScene = -1;

		firstFrame = true;

		// The casts throw ClassCastException unless a MIDlet and a Display are passed in.
		this.midlet = (MIDlet) midlet;
		this.display = (Display) display;

		enterFullScreen();

		keyDefaults = new Hashtable();
		// key code -> game action
		cacheTable = new Hashtable();
		cacheTable.put(new Integer('0'), new Integer(6));
		cacheTable.put(new Integer('1'), new Integer(7));
		cacheTable.put(new Integer('2'), new Integer(1));
		cacheTable.put(new Integer('3'), new Integer(9));
		cacheTable.put(new Integer('4'), new Integer(3));
		cacheTable.put(new Integer('5'), new Integer(5));
		cacheTable.put(new Integer('6'), new Integer(4));
		cacheTable.put(new Integer('7'), new Integer(13));
		cacheTable.put(new Integer('8'), new Integer(2));
		cacheTable.put(new Integer('9'), new Integer(15));
		cacheTable.put(new Integer('#'), new Integer(17));
		cacheTable.put(new Integer('*'), new Integer(16));

		// The negative codes -6, -7 and -8 map to actions 18, 19 and 24.
		cacheTable.put(new Integer(-6), new Integer(18));
		cacheTable.put(new Integer(-7), new Integer(19));
		cacheTable.put(new Integer(-8), new Integer(24));

		keyDefaults.put(new Integer(-5), new Integer(5));
		keyDefaults.put(new Integer(-1), new Integer(1));
		keyDefaults.put(new Integer(-2), new Integer(2));
		keyDefaults.put(new Integer(-3), new Integer(3));
		keyDefaults.put(new Integer(-4), new Integer(4));

		// Both clocks start at the same moment, so the first time step is measured from
		// construction.
		lastFrameMs = System.currentTimeMillis();
		lastTickMs = lastFrameMs;

		hintPanel = TouchController.create(this);

		actors2 = new Animation[2];

		// 50, 52, 54, 56 and 53 are the character codes of '2', '4', '6', '8' and '5', given the
		// override actions 8, 10, 12, 14 and 11.
		putKeyOverride(false, 50, 8);
		putKeyOverride(false, 52, 10);
		putKeyOverride(false, 54, 12);
		putKeyOverride(false, 56, 14);
		putKeyOverride(false, 53, 11);

		// Stage and exitFlag start at -1, which is not a valid index, and animation starts running
		// and unpaused.
		mode2 = 1;
		stage = -1;
		exitFlag = -1;
		paused = false;
		animating = true;
		frameCount = 0;
		currentTime = 0;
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
		resumeGame();
		dispatchState(4);
	}

	private static void initGame() {

		Geometry.resetCamera();
		ObjectPool.clearPool();
		Script.resetAll();
		Geometry.flushLists();
		initSprites();

		// The scroll offset is set to 192 before parseScript runs, so the script may override it.
		DrawUtil.offsetX = 192;
		parseScript(scriptData);

		// Levels other than 8 reset the menu, except level 0 in demo mode; those two cases start
		// the transition timer instead.
		if (level != 8 && (!demoMode || level != 0)) menuReset = true;
		else
			transitionTimer2 = transitionStep;

		// Zeroing Geometry.buffer leaves the stored unit id at 0, so a later runUpdate starts a
		// new game unless the buffer is filled again.
		for (int i = 0; i < Geometry.buffer.length; ++i) Geometry.buffer[i] = 0;
		setPendingKey(14);
		Geometry.initCursor();

		countdown2 = -1;
		byte[] record;
		// The record is used only when it has at least 160 bytes (5 << 5) and its first byte is 1;
		// the level's flag is copied from 128 + level * 2 + flagOffset, so level 3 with flagOffset
		// 0 copies record[134] into flagBytes[6].
		if ((record = readRecord("SampleApp_v003")) != null && record.length >= (5 << 5) && (record[0] == 1)) {
			flagBytes[(level << 1) + flagOffset] = record[128 + (level << 1) + 0 + (flagOffset)];

			byte param_val = flagBytes[(level << 1) + flagOffset + 0];
		} else {
			// With no usable record, defaults are saved and flagOffset goes back to 0; with a
			// valid record flagOffset keeps its value.
			saveDefaults();
			flagOffset = 0;
		}

		gameReady = true;
		tickCount = 0;
		elapsedMs = 0;

	}

	// Restores the saved unit states; starts a new game when nothing was saved.
	private static void runUpdate() {

		Script.clearSavedState();
		Geometry.resetCamera();
		Script.resetAll();

		elapsedFrames++;
		// Geometry.buffer holds shorts: the unit id at 0, player x at 2, player y at 4, offsetX at
		// 8 and the enabled flag at 10 (1 enables); an id of 0 means nothing was saved.
		short selectedUnitId = readShort(Geometry.buffer, 0 + 0);
		if (selectedUnitId != 0) {
			Geometry.player.posX = readShort(Geometry.buffer, 0 + 2);
			Geometry.player.posY = readShort(Geometry.buffer, 0 + 4);
			DrawUtil.offsetX = readShort(Geometry.buffer, 0 + 8);

			Geometry unit = Geometry.findById(selectedUnitId);
			Geometry.player.setEnabled(readShort(Geometry.buffer, 0 + 10) == 1);

			Geometry cursor = Geometry.heads[0];
			// per-unit records in drawBuffer start at offset 15
			DrawUtil.drawOffset = 0 + 15;
			// Walks every unit from Geometry.heads[0] through nextUnit; units that take a branch
			// other than the last else read no bytes, so the same units must be skipped when
			// drawBuffer is written or every later record shifts.
			while (cursor != null) {
				// With flag 268435456 set, the next unit's target is removed from the lists and
				// that next unit becomes the cursor.
				if (cursor.isFlagSet(268435456)) {
					Geometry nextActor = cursor.nextUnit;
					nextActor.target.removeFromLists();
					cursor = nextActor;

				} else if (!cursor.isFlagSet(2097152) || (cursor.kind != -2 && cursor.kind != -9)) {
					if (cursor.kind != 3 || cursor.mode != 1) {
						if (cursor.entityId <= 0 && cursor != Geometry.selectedUnit) {
							cursor = cursor.nextUnit;

						} else if (cursor.isFlagSet(2097152) || cursor == Geometry.selectedUnit || cursor.kind < 0 || cursor.kind == 3) {
							cursor = cursor.nextUnit;

						} else {
							Geometry actor = cursor;
							// moveDelays[kind] is a bit mask of the record blocks stored for this
							// kind: 2 position, 16 facing and frame, 4 motion, 8 counters, 64
							// sequence, 32 patrol, 128 and 256 one byte each. A missing block
							// falls back to the stats values; with mask 18 a unit reads 12 bytes,
							// so one starting at 15 leaves the next at 27.
							int fcs = Geometry.moveDelays[actor.kind];

							if ((fcs & 2) != 0) {
								actor.setPosX(readShort(DrawUtil.drawBuffer, DrawUtil.drawOffset));
								DrawUtil.drawOffset += 2;
								actor.setPosY(readShort(DrawUtil.drawBuffer, DrawUtil.drawOffset));
								DrawUtil.drawOffset += 2;
							} else {
								actor.setPosX(actor.stats[1]);
								actor.setPosY(actor.stats[2]);
							}

							if ((fcs & 16) != 0) {
								actor.facing = readInt(DrawUtil.drawBuffer, DrawUtil.drawOffset);
								DrawUtil.drawOffset += 4;
								actor.animFrame = readInt(DrawUtil.drawBuffer, DrawUtil.drawOffset);
								DrawUtil.drawOffset += 4;
							} else {
								// Bits 0x43030000 already set in facing are kept and ORed onto the
								// stats[4] value.
								int facingMask = actor.facing & 0x43030000;
								actor.facing = actor.stats[4];
								actor.facing |= facingMask;
								actor.animFrame = actor.stats[5];
							}

							if ((fcs & 4) != 0) {
								// Each short is shifted left 8 bits, and the four are read in the
								// order velocityX, velY, velX, cooldown2.
								actor.velocityX = (readShort(DrawUtil.drawBuffer, DrawUtil.drawOffset) << 8);
								DrawUtil.drawOffset += 2;
								actor.velY = (readShort(DrawUtil.drawBuffer, DrawUtil.drawOffset) << 8);
								DrawUtil.drawOffset += 2;
								actor.velX = (readShort(DrawUtil.drawBuffer, DrawUtil.drawOffset) << 8);
								DrawUtil.drawOffset += 2;
								actor.cooldown2 = (readShort(DrawUtil.drawBuffer, DrawUtil.drawOffset) << 8);
								DrawUtil.drawOffset += 2;
							} else actor.resetMotion();

							if ((fcs & 8) != 0 && actor.counters != null)
								for (int counterIdx = 0; counterIdx < actor.counters.length; ++counterIdx) {
									actor.counters[counterIdx] = readInt(DrawUtil.drawBuffer, DrawUtil.drawOffset);
									DrawUtil.drawOffset += 4;
								}
							if ((fcs & 64) != 0) {
								short gid1 = readShort(DrawUtil.drawBuffer, DrawUtil.drawOffset);
								DrawUtil.drawOffset += 2;
								short gid2 = readShort(DrawUtil.drawBuffer, DrawUtil.drawOffset);
								DrawUtil.drawOffset += 2;

								int fcs_gid = readInt(DrawUtil.drawBuffer, DrawUtil.drawOffset);
								DrawUtil.drawOffset += 4;

								// The high 16 bits stay in place rather than being shifted down;
								// the low 16 bits are the second sequence argument.
								int gid1_2 = fcs_gid & -65536;
								int gid2_2 = fcs_gid & 65535;

								// The marker -86065491 picks resetTo instead of setSequence and
								// sets flag 536870912; the else below stores the same marker when
								// no sequence block exists.
								if (fcs_gid != -86065491) {
									actor.seed2 = fcs_gid;
									actor.removeFlag(536870912);
									actor.setSequence(gid1, gid1_2, gid2_2);
									actor.movement.setValue(gid2);
								} else {
									actor.seed2 = fcs_gid;
									actor.addFlag(536870912);
									actor.resetTo(gid1);
									actor.movement.setValue(gid2);
								}
							}

							else {
								if (actor.movement != null) actor.resetTo(actor.stats[3]);
								actor.seed2 = -86065491;
							}

							// Transient state is cleared and the target set to the restored
							// position whatever blocks were present.
							actor.flags2 = 0;
							actor.mode = 0;

							actor.health = 0;
							actor.timer = 0;
							actor.idleTime = 0;
							actor.targetX = actor.posX;
							actor.targetY = actor.posY;

							if ((fcs & 32) != 0) {
								// x is shifted left 16 bits while y is passed as read; the 12
								// bytes are consumed even when moveTo is skipped, keeping later
								// records aligned.
								int patrolPosX = readShort(DrawUtil.drawBuffer, DrawUtil.drawOffset) << 16;
								DrawUtil.drawOffset += 2;
								short patrolPosY = readShort(DrawUtil.drawBuffer, DrawUtil.drawOffset);
								DrawUtil.drawOffset += 2;
								int patrolTimer = readInt(DrawUtil.drawBuffer, DrawUtil.drawOffset);
								DrawUtil.drawOffset += 4;
								int idleTimer = readInt(DrawUtil.drawBuffer, DrawUtil.drawOffset);
								DrawUtil.drawOffset += 4;

								if (!actor.isFlagSet(1048576) && actor.isClean()) {
									actor.moveTo(patrolPosX, patrolPosY);
									actor.timer = patrolTimer;
									actor.idleTime = idleTimer;
								}
							}

							byte isBonusDone;
							// The byte is read whenever bit 128 is set; a nonzero byte sets flag
							// 1048576, which selects applyAction(-3) below instead of -2.
							if ((fcs & 128) != 0 && (isBonusDone = drawBuffer[DrawUtil.drawOffset++]) != 0) {
								actor.addFlag(1048576);
							}

							if (!actor.isFlagSet(1048576)) {
								actor.applyAction(-2, 0, 0);
							} else {
								actor.applyAction(-3, 0, 0);
							}

							byte actorIsDirty;
							// The assignment runs before the comparison, so the offset advances
							// whenever bit 256 is set; only a zero byte clears the dirty state.
							if ((fcs & 256) != 0 && (actorIsDirty = drawBuffer[DrawUtil.drawOffset++]) == 0) {
								actor.clearDirty();
							}

							cursor = cursor.nextUnit;

						}
					} else {
						cursor.isAt(2);

						cursor = cursor.nextUnit;

					}
				} else {
					cursor.resetStates();

					cursor = cursor.nextUnit;

				}
			}

			if (!unit.isExtFlagSet(8)) {
				// The player is placed above the unit by twice buttonHeight, so a buttonHeight of
				// 16 puts it 32 higher.
				Geometry.player.setTargetPos(unit.posX, unit.posY - (ButtonLayout.buttonHeight << 1));
				if (Geometry.player.kind == 0) Geometry.player.setDashFlag();
				else
					Geometry.player.snapToFloor();
				Geometry.player.resetMotion();
				Geometry.player.setState(0);
				Geometry.player.moveTo(0, 0);
			}
			Geometry.player.applyAction(-2, -1, -1);

			// The placement is repeated after applyAction so the target position and dash or floor
			// state apply after that call.
			if (unit != null && !unit.isExtFlagSet(8)) {
				Geometry.player.setTargetPos(unit.posX, unit.posY - (ButtonLayout.buttonHeight << 1));
				if (Geometry.player.kind == 0) Geometry.player.setDashFlag();
				else
					Geometry.player.snapToFloor();
			}

			// Same closing steps as the end of initGame.
			transitionTimer2 = transitionStep;
			setPendingKey(14);
			Geometry.initCursor();
		}

		else {
			initGame();
		}
	}

	public static void drawRotatedEllipse(int cx, int cy, int r, int color1, int color2, int angle) {

		// Row points for radius r go into the shared array Geometry.angleTable2; vertices[0] is
		// their count.
		int[] vertices = circlePoints(r, r, Geometry.angleTable2);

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
					fillRectAlpha(screenGraphics, x1, cy - y - r, x2, cy - y - r, color2);

				}

			} else {

				if (upper != 0) {

					if (cy + y + r != cy - y - r) {
						fillRectAlpha(screenGraphics, x1, cy + y + r, x2, cy + y + r, color1);

					}

				}
				if (cy + y + r != cy - y - r) {
					if (upper == 0) {
						fillRectAlpha(screenGraphics, x1, cy - y - r, x2, cy - y - r, color1);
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
		int[] pix2 = Geometry.angleTable3;

		// Bresenham line from the centre to (xx, yy), stored as x << 16 | y; pix2[0] holds the count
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
		// (3,1), (4,2), with y stepping when error drops below 0, so pix2[0] ends at 5.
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
				pix2[lineCount] = Math.abs(lineY) << 16 | Math.abs(lineX);
			} else {
				pix2[lineCount] = Math.abs(lineX) << 16 | Math.abs(lineY);
			}
			if ((error -= deltaY) < 0) {
				lineY += stepY;
				error += deltaX;
			}
			lineCount++;
		}
		pix2[0] = lineCount - 1;

		int count2 = vertices[0];

		boolean flipy2 = false;
		// When the first stored point has the larger y, the walk runs backwards so rows come in
		// rising y order.
		if ((pix2[0] >= 2) && ((pix2[1] & 65535) > (pix2[pix2[0]] & 65535)))
			flipy2 = true;
		int start2 = flipy2 ? pix2[0] : 1;
		final int inc2 = flipy2 ? -1 : 1;

		if (angle <= 180) {
			// For each row down to the line's end, finds the circle point for that row and the
			// line point on it, then fills between the circle edge and the line in color1 on one
			// side and color2 on the other.
			for (int py = 0; py < yy - cy; ++py) {
				int px;
				while (true) {
					px = vertices[count2] >> 16;
					int py2 = vertices[count2--] & 65535;
					if (r - py2 == py) {
						break;
					}
				}

				int px2;
				while (true) {
					px2 = pix2[start2] >> 16;
					int py3 = pix2[start2] & 65535;
					start2 += inc2;
					if (py3 - cy == py) {
						break;
					}
				}

				// When upper is set, x and y are mirrored through the centre, since cx * 2 - (cx +
				// r - px) is cx - r + px and cy * 2 - (cy + py) is cy - py.
				if (upper != 0) {
					fillRectAlpha(screenGraphics, (cx << 1) - (cx + r - px), (cy << 1) - (cy + py), (cx << 1) - px2,
							(cy << 1) - (cy + py), color1);
					fillRectAlpha(screenGraphics, cx + r - px, (cy << 1) - (cy + py), (cx << 1) - px2,
							(cy << 1) - (cy + py), color2);
				} else {
					fillRectAlpha(screenGraphics, cx + r - px, cy + py, px2, cy + py, color1);
					fillRectAlpha(screenGraphics, (cx << 1) - (cx + r - px), cy + py, px2, cy + py, color2);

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
						fillRectAlpha(screenGraphics, x1, cy + y1 + r, x2, cy + y1 + r, angle > 90 ? color1 : color2);

					if (upper != 0 && (cy + y1 + r != cy - y1 - r || upper != 0)) {
						fillRectAlpha(screenGraphics, x1, cy - y1 - r, x2, cy - y1 - r, ((angle > 90) ? color1 : color2));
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
			DrawUtil.bufferPixels[px + (cy + y) * GameConfig.bufferWidth] = color;

			DrawUtil.bufferPixels[px + (cy - y) * GameConfig.bufferWidth] = color;

		}
	}

}
