/**
 * Turns touch input into synthetic keypad events for a UI that is driven by screen states.
 * pressAt, dragAt and releaseAt only record a position and a phase. The per-frame update then
 * reads DrawUtil.currentState and rebuilds that screen's touch layout when the screen changes or a
 * redraw is requested. It then tests the touch against the fixed button table, the pointer regions
 * and the id-sorted hit regions that back an on-screen joystick. Every match ends in pressKey or
 * keyReleased calls on the DrawUtil handed to getInstance, and many releases are deferred one
 * update through queueKeyRelease. All state lives in one shared instance and in static fields, so
 * touches are only acted on when update next runs.
 */
public final class TouchController
{

	/**
	 * Created lazily by getInstance and never replaced, so every caller shares one controller and
	 * its touch state.
	 */
	private static TouchController	instance;
	/**
	 * Receives every synthetic key press and release. It is static and set by the constructor, so
	 * no key can be sent before getInstance has run once.
	 */
	private static DrawUtil	keyHandler;
	/**
	 * Key code of the most recent pressKey call, whether it came from a button, a region or the
	 * joystick.
	 */
	static public int	lastKeyPressed;

	/**
	 * Touch phase:
	 * <ul>
	 * 	<li>-1: No touch</li>
	 * 	<li> 2: Set by pressAt</li>
	 * 	<li> 1: Set by releaseAt, activates what is under the pointer</li>
	 * 	<li> 0: Set by dragAt</li>
	 * </ul>
	 * Phases 0 and 2 highlight what is under the pointer.
	 */
	private int touchPhase = -1;

	/**
	 * Records where a finger went down and sets phase 2. Nothing reacts until the next update
	 * reads touchX, touchY and touchPhase.
	 */
	final void pressAt(final int px, final int py)
	{
		int[] temp = pair(px, py);
		touchX = temp[0];
		touchY = temp[1];

		touchPhase = 2;
	}

	/**
	 * Like pressAt, but for movement with the finger down. Phase 0 highlights like a press, yet a
	 * type 0 button that is already held does not get a second key press.
	 */
	final void dragAt(final int px, final int py)
	{
		int[] temp = pair(px, py);
		touchX = temp[0];
		touchY = temp[1];

		touchPhase = 0;
	}

	/**
	 * Marks the lift. The next update uses phase 1 to activate the button or region under this
	 * point, and most paths then clear the touch so it fires once.
	 */
	final void releaseAt(final int px, final int py)
	{
		int[] temp = pair(px, py);
		touchX = temp[0];
		touchY = temp[1];

		touchPhase = 1;
	}

	/**
	 * Panel direction last seen by state 23. It is compared each frame so that a page change
	 * triggers a redraw.
	 */
	private static int lastMenuPage = -1;
	/** Last left soft-key state (leftSoftKey) seen from DrawUtil. */
	private int lastLeftSoftKey = -1;
	/** Last right soft-key state (rightSoftKey) seen from DrawUtil. */
	private int lastRightSoftKey = -1;

	/** Popup icon x-coordinate */
	static int iconPopUpX = -1;
	/** Popup icon y-coordinate */
	static int iconPopUpY = -1;

	/** Picks up soft-key changes from DrawUtil; returns true if anything changed. */
	private boolean refreshInput()
	{
		// Redraws only when DrawUtil's soft keys change. The return value lets callers rebuild
		// their regions.
		if (lastLeftSoftKey != DrawUtil.leftSoftKey || lastRightSoftKey != DrawUtil.rightSoftKey)
		{
			// Taking both snapshots here makes the comparison above false on later frames until
			// DrawUtil changes the soft keys again.
			lastLeftSoftKey 		= DrawUtil.leftSoftKey;
			lastRightSoftKey 	= DrawUtil.rightSoftKey;

			// Across the three branches, the right soft key is shown exactly when lastRightSoftKey
			// is not -1, and the left one stays hidden. For example, left 3 with right -1 falls
			// through to the last branch.
			if (lastLeftSoftKey != -1 && lastRightSoftKey != -1)
			{
				setSoftKeys(false, true);
			}
			else if (lastLeftSoftKey == -1 && lastRightSoftKey != -1)
			{
				setSoftKeys(false, true);
			}
			else
			{
				setSoftKeys(false, false);
			}
			// Applies the flags just set to button rows 12 and 13 at once, instead of waiting for
			// a redraw.
			updateSoftKeys();

			return true;
		}

		return false;
	}
	/**
	 * The next four fields are snapshots that state 14 compares every frame. Any difference forces
	 * a rebuild of the layout.
	 */
	private static boolean lastLockState = false;
	private static int lastPendingCommand = -1;
	private static int lastDigit = -1;
	private static int lastVehicleKind = -1;
	/**
	 * Initialised from DrawUtil at class load and shared by every state that watches the popup. A
	 * popup toggled on one screen is therefore already recorded when another screen checks it.
	 */
	private static boolean lastInMenu = DrawUtil.popupOpen;

	/**
	 * Shows the popup icon for a digit key code ('1' to '9').
	 */
	private static void setDigitButton(final int digit)
	{
	    // Guarded because the sprite sheet may not be loaded yet. The icon placement below still
	    // runs either way.
	    if (DrawUtil.uiSheets[0] != null)
	    {
	        DrawUtil.uiSheets[0].resetAnimation(12);
	        DrawUtil.uiSheets[0].resetAnimation(12);
	    }

	    // Debug output of the popup icon position on every call.
	    System.out.println("s_IconPopUpX = " + iconPopUpX + ", s_IconPopUpY = " + iconPopUpY);

		// digit - 48 turns the key code into its digit value before it goes to DrawUtil with the
		// popup icon position. For example, 55 ('7') becomes 7.
		DrawUtil.setSpriteButton(DrawUtil.uiSheets[0] , 12 , iconPopUpX
				, iconPopUpY , digit - 48 , 1);
	}
	/**
	 * Last DrawUtil.currentState seen by update. A mismatch means a new screen whose layout must
	 * be built from scratch.
	 */
	private int screenState = -1;
	/**
	 * If this or pendingSub holds anything but -1, the next update does the same rebuild as for a
	 * screen change and then resets both to -1.
	 */
	private int pendingState = -1;
	private int pendingSub = -1;
	/**
	 * True only during the update in which a rebuild happened. Each state's layout block runs when
	 * this or redraw is set.
	 */
	private boolean changed = true;
	/**
	 * Clears the pointer regions now and makes the current state's layout block rebuild them on
	 * the next update. Screens without a case in update's switch ignore the flag.
	 */
	final void requestRedraw()
	{
		resetPointer();
		redraw = true;
	}

	/**
	 * One flag per button row, set by queueKeyRelease. The next update releases that row's key
	 * code and clears the flag.
	 */
	private boolean[] keysDown = new boolean[15];
	/**
	 * Set together with any keysDown flag, so update scans for queued releases only when there is
	 * one.
	 */
	private boolean keyReleasePending = false;
	/**
	 * While true, update only counts down delayCountdown and returns early. All touch processing
	 * pauses until the delayed press fires.
	 */
	private boolean pressDelayed = false;
	/**
	 * Frames left before the delayed press. It fires once the value drops below 0, so a start of 2
	 * fires on the third update.
	 */
	private int delayCountdown = -1;
	/**
	 * Value 1 presses activeButton's key, applying activeFlags. Value 2 presses delayedKey and
	 * queues its release.
	 */
	private int delayedAction = 0;
	/**
	 * Set by requestRedraw and by change checks inside update. The layout block that consumes it
	 * clears it.
	 */
	private boolean redraw = false;
	/** touch buttons: x, y, width, height, key code, state, type, repeat delay */
	private int[][] buttons =
		{
			{-1, -1, -1, -1, 48, 0, 0, 0},
			{-1, -1, -1, -1, 49, 0, 0, 0},
			{-1, -1, -1, -1, 50, 0, 0, 0},
			{-1, -1, -1, -1, 51, 0, 0, 0},
			{-1, -1, -1, -1, 52, 0, 0, 0},
			{-1, -1, -1, -1, 53, 0, 0, 0},
			{-1, -1, -1, -1, 54, 0, 0, 0},
			{-1, -1, -1, -1, 55, 0, 0, 0},
			{-1, -1, -1, -1, 56, 0, 0, 0},
			{-1, -1, -1, -1, 57, 0, 0, 0},
			{-1, -1, -1, -1, 35, 0, 0, 0},
			{-1, -1, -1, -1, 42, 0, 0, 0},
			{-1, -1, -1, -1, -6, 0, 0, 0},
			{-1, -1, -1, -1, -7, 0, 0, 0},
			{-1, -1, -1, -1, 56, 0, 0, 0},
		};
	/**
	 * Button row that the delayed press belongs to.
	 */
	private int activeButton = -1;
	/**
	 * State written into that row when bit 2 of activeFlags is set.
	 */
	private int activeValue = -1;
	/**
	 * Bit 1 clears the touch, bit 2 stores activeValue as the row's state, and bit 4 queues the
	 * key release. Type 1 and type 2 buttons both store 7, which sets all three.
	 */
	private int activeFlags = 0;
	/** Button touched in the last frame. */
	private int hoverButton = -1;
	/**
	 * Frames left for hoverButton. holdButton sets it to 1 and processTouchButtons counts it down
	 * before scanning, so a hover lasts only until the next scan unless the button is held again.
	 */
	private int hoverTimer = 0;

	/**
	 * Places a button and enables it with state 1, leaving the key code and delay columns as they
	 * are. buttonID must be 0 to 14. Type 0 acts as a held key, type 1 fires on release and type 2
	 * fires on press.
	 */
	public final void setButton(final int buttonID, final int x, final int y,
			final int width, final int height, final int type)
	{
		buttons[buttonID][0] = x;
		buttons[buttonID][1] = y;
		buttons[buttonID][2] = width;
		buttons[buttonID][3] = height;
		buttons[buttonID][5] = 1;
		buttons[buttonID][6] = type;
	}
	/**
	 * Soft-key helper. Type 1 means the soft key fires when the finger lifts inside it.
	 */
	private void setButtonRegion(final int buttonID, final int x, final int y,
			final int width, final int height)
	{
		setButton(buttonID, x, y, width, height, 1);
	}

	/**
	 * State 0 makes processTouchButtons skip the row, because it handles only rows whose state is
	 * above 0.
	 */
	private void clearButtonFlag(final int i)
	{
		buttons[i][5] = 0;
	}

	/**
	 * Number of entries used in pointerData, at most 20. addPointerRegion drops any region past
	 * that limit.
	 */
	private int pointerCount;
	/** pointer regions: x, y, width, height, key code */
	private int[] pointerData = new int[20 * 5];
	/**
	 * Index of the pointer region under the finger on the last press or drag, or -1. A lift
	 * activates a region only when it lands on this same index.
	 */
	private int pointerIndex;
	private int touchedCount = 0;
	private int delayedKey = 0;
	/**
	 * Disables all 15 rows without moving them. A later setButton or setButtonRegion re-enables a
	 * row with its existing key code.
	 */
	private void clearAllButtonFlags()
	{
		for (int i = 0; i < buttons.length; i++)
		{
			clearButtonFlag(i);
		}
	}
	/**
	 * -9999 marks no touch. It lies outside every region, so a cleared touch never matches a
	 * button or region test.
	 */
	private int touchX, touchY;
	/** hit regions: id, x, y, width, height, flags (1 used, 2 enabled, 4 touched) */
	private int[] hitRegions = new int[20 * 6];
	/**
	 * Entries used in hitRegions, at most 20. update sets it to 0 on each screen change, which
	 * drops the joystick region.
	 */
	private int hitCount = 0;
	/**
	 * Last phase handled by the joystick hit test. Starting at -9999 makes the first untouched
	 * frame clear every touched bit once; the -1 stored afterwards stops that from repeating each
	 * frame.
	 */
	private int lastHitState = -9999;

	/** Lays out the 3x2 grid of selectable cells, or a full-screen region in touch mode. */
	private void layoutGrid()
	{
		// With a popup open, the grid is replaced. panelDirection 0 gives one full-screen region
		// sending -6; any other value uses DrawUtil's overlay regions.
		if (DrawUtil.popupOpen)
		{
			resetPointer();
			if (DrawUtil.panelDirection == 0)
			{
				addPointerRegion(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight, -6);
			}
			else
			{
				DrawUtil.addOverlayRegions();
			}
			setSoftKeys(false, false);
			return;
		}
		// Cells are added row by row, so a region's index is row * 3 + col. State 9 has no case in
		// processHitRegions, so its default branch copies that index into DrawUtil.selectedIndex.
		resetPointer();
		for (int row = 0; row < 2; row++)
		{
			for (int col = 0; col < 3; col++)
			{
				// Each column step adds the cell width plus the gap. With gridX 10, gridCellWidth
				// 40 and gridSpacing 5, column 2 starts at 10 + 80 + 10 = 100. Every cell sends
				// key 53, so only the index tells cells apart.
				addPointerRegion(LevelConfig.gridX + LevelConfig.gridCellWidth * col + LevelConfig.gridSpacing * col,
						LevelConfig.gridY + LevelConfig.gridCellHeight * row + LevelConfig.gridSpacing * row,
						LevelConfig.gridCellWidth, LevelConfig.gridCellHeight, 53);
			}
		}
		setSoftKeys(false, true);
	}

	/**
	 * Tests the touch against the 15 button rows and turns a match into key events according to
	 * the row's type. Edges count as inside here, unlike the tests for pointer and hit regions.
	 */
	private void processTouchButtons()
	{
		final int px = touchX;
		final int py = touchY;
		int hit = 0;
		// While the current screen is suppressed by a tap in processHitRegions, buttons ignore
		// touches and the hover timer stays frozen.
		if (suppressedScreen <= -1 || suppressedScreen != DrawUtil.currentState)
		{
			// Counting down before the scan ends a hover set by holdButton in the previous frame,
			// unless the same button is touched again below.
			if (hoverTimer > 0)
			{
				hoverTimer--;
				if (hoverTimer == 0)
				{
					hoverButton = -1;
				}
			}
			if (touchPhase != -1)
			{
				// Rows are scanned from last to first, and only the first match sets hit, so the
				// higher row wins where rows overlap. In state 15, rows 8 and 14 both contain x =
				// screenWidth - softKeyWidth, and row 14 takes that touch.
				for (int i = buttons.length - 1; i >= 0; i--)
				{
					final int type = buttons[i][6];
					// State 0 means disabled, 1 means enabled and idle, and 2 means currently
					// held.
					if (buttons[i][5] > 0)
					{
						switch (type)
						{
							// Type 0 works like a physical key. It presses on the first frame of
							// contact and releases on lift or when the pointer leaves.
							case 0:
								if (hit == 0 && px >= buttons[i][0]
										&& px <= buttons[i][0] + buttons[i][2]
										&& py >= buttons[i][1]
										&& py <= buttons[i][1] + buttons[i][3])
								{
									hit = 1;
									// A lift inside a type 0 button sends only the release,
									// because the press went out when the finger arrived. Clearing
									// the phase consumes the touch.
									if (touchPhase == 1)
									{
										final int key = buttons[i][4];
										keyHandler.keyReleased(key);
										touchPhase = -1;

										buttons[i][5] = 1;
										clearTouch();
									}
									else if (touchPhase == 2
											|| touchPhase == 0)
									{
										// Checking for state 2 first sends keyPressed only on the
										// frame the finger arrives, not again on every drag frame.
										if (buttons[i][5] != 2)
										{
											pressKey(buttons[i][4]);
										}
										holdButton(i);

										buttons[i][5] = 2;
									}
								}
								else
								{
									// The finger slid off, or another row took the hit. A held key
									// is released here so it never stays down after the pointer
									// leaves.
									if (buttons[i][5] == 2)
									{
										final int key = buttons[i][4];
										keyHandler.keyReleased(key);
									}
									buttons[i][5] = 1;
								}
								break;
							// Type 1 fires on release (phase 1). Type 2 fires on press (phase 2).
							// Either one defers the press by the repeat delay in column 7 when
							// that delay is above 0.
							case 1:
								if (hit == 0 && px >= buttons[i][0]
										&& px <= buttons[i][0] + buttons[i][2]
										&& py >= buttons[i][1]
										&& py <= buttons[i][1] + buttons[i][3])
								{
									hit = 1;
									if (touchPhase == 1)
									{
										// Column 7 holds a delay in frames. The delayed path
										// leaves the touch in place and lets update press the key
										// later with flags 7.
										if (buttons[i][7] > 0)
										{
											pressDelayed = true;
											delayedAction = 1;
											delayCountdown = buttons[i][7];
											activeButton = i;
											activeValue = 1;
											activeFlags = 7;
										}
										else
										{
											// Presses now and queues the release for the next
											// update, so the key arrives as a complete tap.
											// clearTouch consumes the lift.
											pressKey(buttons[i][4]);
											clearTouch();
											buttons[i][5] = 1;
											queueKeyRelease(buttons[i][4]);
											holdButton(i);
										}
									}
									else if (touchPhase == 2
											|| touchPhase == 0)
									{
										// Pressing or dragging over a type 1 button only shows it
										// as held. No key goes out until the lift.
										holdButton(i);

										buttons[i][5] = 2;
									}
								}
								else
								{
									buttons[i][5] = 1;
								}
								break;
							case 2:
								if (hit == 0 && px >= buttons[i][0]
										&& px <= buttons[i][0] + buttons[i][2]
										&& py >= buttons[i][1]
										&& py <= buttons[i][1] + buttons[i][3])
								{
									hit = 1;
									// Type 2 fires on the frame the finger lands. Dragging onto it
									// does not fire it.
									if (touchPhase == 2)
									{
										if (buttons[i][7] > 0)
										{
											pressDelayed = true;
											delayedAction = 1;
											delayCountdown = buttons[i][7];
											activeButton = i;
											activeValue = 1;
											activeFlags = 7;
										}
										else
										{
											pressKey(buttons[i][4]);
											// clearTouch sets touchPhase to -1, so the check below
											// is false and the row is not marked held on this
											// path. The delayed path keeps phase 2, so its row is
											// marked held.
											clearTouch();
											queueKeyRelease(buttons[i][4]);
											buttons[i][5] = 1;
										}
									}
									if (touchPhase == 2
											|| touchPhase == 0)
									{
										holdButton(i);
										buttons[i][5] = 2;
									}
								}
								else
								{
									buttons[i][5] = 1;
								}
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Gives one frame of hover: isButtonPressed keeps reporting the row as pressed until the next
	 * scan counts hoverTimer down.
	 */
	private void holdButton(final int i)
	{
		hoverButton = i;
		hoverTimer = 1;
	}

	/**
	 * Only the first row with a matching key code is marked, so key 56 marks row 8 rather than row
	 * 14. A code with no row queues nothing, and that key gets no release through this path.
	 */
	private void queueKeyRelease(final int key)
	{
		for (int i = 0; i < buttons.length; i++)
		{
			if (buttons[i][4] == key)
			{
				keyReleasePending = true;
				keysDown[i] = true;
				break;
			}
		}
	}

	/**
	 * A button counts as pressed while held (state 2). While idle, it also counts if it was the
	 * hovered button and hoverTimer is still above 0.
	 */
	public final boolean isButtonPressed(final int id)
	{
		if (buttons[id][5] == 2 || (id == hoverButton && buttons[id][5] == 1
				&& hoverTimer > 0))
			return true;

			return false;
	}

	/** Adds a hit region and keeps the list sorted by id. */
	private void addHitRegion(final int type, final int x, final int y,
			final int width, final int height)
	{
		// The slot is chosen in three passes: reuse a slot that already holds id 10000, otherwise
		// reuse a slot whose used bit is clear, otherwise append while fewer than 20 exist. If all
		// three fail, nothing is stored.
		int index = -1;

		// Every region is stored with id 10000, so this pass makes repeated calls replace the
		// joystick region instead of adding a second one.
		for (int o = 0, i = 0; i < hitCount; i++, o += 6)
		{
			if (hitRegions[o] == 10000)
			{
				index = i;
				break;
			}
		}

		if (index == -1)
		{
			for (int o = 0, i = 0; i < hitCount; i++, o += 6)
			{
				if ((hitRegions[o + 5] & 1) == 0)
				{
					index = i;
					break;
				}
			}
		}

		if (index == -1 && hitCount < 20)
		{
			index = hitCount;
			hitCount++;
		}

		if (index >= 0)
		{
			final int ofs = index * 6;
			hitRegions[ofs] = 10000;
			hitRegions[ofs + 1] = x;
			hitRegions[ofs + 2] = y;
			hitRegions[ofs + 3] = width;
			hitRegions[ofs + 4] = height;
			// Flags 3 mark the slot as used and enabled, with the touched bit (4) clear.
			hitRegions[ofs + 5] = 1 + 2;
		}

		// Exchange sort of whole 6-int records by ascending id, which the binary search in
		// updateDragKey depends on. Records with equal ids are never swapped.
		for (int n = 0, i = 0; i < hitCount - 1; i++, n += 6)
		{
			int oNext = n + 6;
			for (int o = i + 1; o < hitCount; o++, oNext += 6)
			{
				if (hitRegions[n] > hitRegions[oNext])
				{
					final int[] temp = new int[6];
					System.arraycopy(hitRegions, n, temp, 0, 6);
					System.arraycopy(hitRegions, oNext, hitRegions, n, 6);
					System.arraycopy(temp, 0, hitRegions, oNext, 6);
				}
			}
		}
	}

	/**
	 * Copies of the touch taken in state 14 before the hit test. sectorForTouch measures from
	 * these rather than from touchX and touchY, which clearTouch may reset in the same frame.
	 */
	private int hitTouchX = -9999;
	private int hitTouchY = -9999;
	/**
	 * Index of the hit region under a press or drag in this frame, or -1. State 14 resets it every
	 * frame before the test.
	 */
	private int targetHit = -1;
	/**
	 * Previous targetHit. When the two differ, update calls releaseDragKey for the old target and
	 * then copies the new value.
	 */
	private int lastTargetHit = -1;
	/**
	 * Id, not index, of the hit region that a lift landed on. Any value of 0 or more triggers
	 * releaseDragKey once and is then reset to -1.
	 */
	private int pendingReleaseHit = -1;
	/**
	 * Visibility of soft-key rows 12 and 13. setSoftKeys sets it and updateSoftKeys applies it.
	 */
	private boolean softKeyLeftVisible = false;
	private boolean softKeyRightVisible = false;
	/**
	 * When true, updateSoftKeys keeps a visible left soft key enabled but shrinks it to a
	 * zero-size rectangle at the origin.
	 */
	private boolean hideSoftKeys = false;
	/**
	 * Joystick radius in pixels. Together with s_Margin, it places the pad's center this far from
	 * the left and bottom screen edges.
	 */
	private static int s_Radius = LevelConfig.joystickRadius;
	/**
	 * Dead zone: a touch whose offsets on both axes are below this value yields no key.
	 */
	private static int s_StartRadius = LevelConfig.joystickDeadZone;
	private static int s_Margin = 0;
	/**
	 * Center x. The pad hugs the left edge; for example, radius 60 and margin 0 give 60.
	 */
	public static final int joystickX = s_Radius + s_Margin;
	/**
	 * Center y, measured up from the bottom edge; screen height 320 and radius 60 give 260. It is
	 * computed once at class load, so a later change of screen size does not move it.
	 */
	public static final int joystickY = ScreenSize.screenHeight - s_Radius - s_Margin;
	/**
	 * Sector split ratio in 8.8 fixed point. The four values below are derived from it.
	 */
	private static int s_Ratio0 = LevelConfig.joystickSectorRatio;
	/**
	 * Three keys per quadrant, 12 in all. sectorForTouch picks a quadrant offset of 0, 3, 6 or 9,
	 * then one of three angle bands within it.
	 */
	private static int[] s_SectorKeys = new int[]
	                                             {
		54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54
	};
	private static int s_CenterX = joystickX;
	private static int s_CenterY = joystickY;
	/**
	 * * binds tighter than >>, so this is (r * r) >> 8, the ratio squared. For r = 128 it gives
	 * 64, then s_Ratio2 192, s_RatioLow 85 and s_RatioHigh 768. LevelConfig.joystickSectorRatio
	 * must not make s_Ratio1 0 or 256, or a division below throws at class load.
	 */
	private static int s_Ratio1 = s_Ratio0 * s_Ratio0 >> 8;
	private static int s_Ratio2 = 256 - s_Ratio1;
	/**
	 * Band limits, compared against the squared tangent in 8.8 form. With r = 128, 85 is about
	 * 0.33 and 768 is 3.0, i.e. tangents of about 0.58 and 1.73, which split each quadrant at 30
	 * and 60 degrees.
	 */
	private static int s_RatioLow= (s_Ratio1 << 8) / s_Ratio2;
	private static int s_RatioHigh = (s_Ratio2 << 8) / s_Ratio1;
	/**
	 * True while the joystick region exists in state 14, and then update calls updateDragKey at
	 * the end of every frame. Cleared on every screen change.
	 */
	private static boolean s_JoystickActive = false;
	/**
	 * Sector key under the finger, -1 when there is none, or -9999 inside the dead zone. Read from
	 * outside through keyToDirection.
	 */
	public static int s_Key = -1;
	/**
	 * Sector key currently held down through keyHandler. It is kept so it can be released when the
	 * finger moves to another sector or leaves.
	 */
	private static int s_PrevKey = -1;
	/**
	 * updateDragKey steers only while this is 0, and releaseDragKey sends a tap only when it is
	 * not 0. State 14 sets it to 0 on each rebuild.
	 */
	private static int s_TouchState = -1;
	private static boolean s_DragTouch = false;
	/**
	 * In state 14 with player kind 8, the hover region a press started on, or -1. Sliding to
	 * another region releases that region's key.
	 */
	private int pendingChoice = -1;
	/**
	 * Screen number on which touches are ignored after a tap in states 6 and 25. update clears it
	 * once the screen changes or a popup opens.
	 */
	static int suppressedScreen = -1;
	/**
	 * Pointer region last activated by a lift in state 8 or 12, or -1. Lifts in most other states
	 * clear it; callers read it with getTappedRegion.
	 */
	private int tappedRegion = -1;

	/**
	 * Runs once per frame in a fixed order: the delayed press, queued releases, screen-change
	 * reset, the per-screen layout and hit tests, and finally the joystick.
	 */
	public final void update()
	{
		// A suppressed screen stays suppressed only while it is current and no popup is open.
		if (suppressedScreen > -1)
		{
			if (suppressedScreen != DrawUtil.currentState || DrawUtil.popupOpen)
			{
				suppressedScreen = -1;
			}
		}
		if (pressDelayed)
		{
			delayCountdown--;
			if (delayCountdown < 0)
			{
				pressDelayed = false;
				if (delayedAction == 1)
				{
					pressKey(buttons[activeButton][4]);
					if ((activeFlags & 1) != 0)
					{
						clearTouch();
					}
					if ((activeFlags & 2) != 0)
					{
						buttons[activeButton][5] = activeValue;
					}
					if ((activeFlags & 4) != 0)
					{
						queueKeyRelease(buttons[activeButton][4]);
					}
				}
				else if (delayedAction == 2)
				{
					pressKey(delayedKey);
					queueKeyRelease(delayedKey);
				}
			}
			return;
		}
		// Keys flagged by queueKeyRelease are released one frame after being pressed, so every tap
		// gives a press and release pair across two updates.
		if (keyReleasePending)
		{
			keyReleasePending = false;
			for (int i = 0; i < keysDown.length; i++)
			{
				if (keysDown[i])
				{
					final int key = buttons[i][4];
					keyHandler.keyReleased(key);
					// Also drops any touch still pending, so the lift that produced the tap cannot
					// fire a second time.
					touchPhase = -1;
					keysDown[i] = false;
				}
			}
		}
		final int screen = DrawUtil.currentState;
		if (screen != screenState || pendingSub != -1 || pendingState != -1)
		{
			screenState = screen;
			pendingState = -1;
			pendingSub = -1;
			changed = true;
		}
		else
		{
			changed = false;
		}
		if (changed)
		{
			// A new screen starts with no touch and no pointer regions. All buttons are zeroed
			// except their key codes, which disables them and resets type and delay; hit regions
			// are dropped and both soft keys hidden.
			clearTouch();
			resetPointer();
			for (int i = 0; i < buttons.length; i++)
			{
				for (int j = 0; j < buttons[i].length; j++)
				{
					if (j != 4)
					{
						buttons[i][j] = 0;
					}
				}
			}
			hitCount = 0;
			DrawUtil.clearPromptDigit();
			setSoftKeys(false, false);
			clearAllButtonFlags();
			s_JoystickActive = false;
		}
		// Every case follows one pattern: build the layout when changed or redraw is set, scan
		// buttons and/or pointer regions, then pass joystick changes to releaseDragKey. The cases
		// differ in which scans they run. States without a case get only the joystick step after
		// the switch.
		switch (screenState)
		{
			case 3:
				if (changed || redraw)
				{
					redraw = false;
					if (DrawUtil.popupOpen)
					{
						DrawUtil.addOverlayRegions();
					}
					updateSoftKeys();
				}
				processHitRegions();
				// When the finger moved from one hit region to another, or off one, the old target
				// gets releaseDragKey before the new index is stored.
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				// A lift on a hit region is handled exactly once. The id is reset so the next
				// frame does not repeat it.
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 4:
				if (changed || redraw)
				{
					redraw = false;
					if (DrawUtil.loadFinished && DrawUtil.introStarted)
					{
						// Button 8 covers the screen left of the soft-key strip as a type 0 key,
						// held while the finger is down. It is added only once loading has
						// finished and the intro has started.
						setButton(8, 0, 0, ScreenSize.screenWidth - LevelConfig.softKeyWidth, ScreenSize.screenHeight, 0);
					}
					// With no right soft key, the whole screen becomes one region that sends 53 on
					// lift.
					if (lastRightSoftKey == -1)
					{
						addPointerRegion(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight, 53);
					}
					updateSoftKeys();
				}
				// A soft-key change clears the regions and requests a redraw, so the layout above
				// is rebuilt on the next frame.
				if (refreshInput())
				{
					resetPointer();
					redraw = true;
				}
				processTouchButtons();
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 5:
				if (changed || redraw)
				{
					redraw = false;
					addPointerRegion(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight, 53);
					updateSoftKeys();
				}
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 6:
				if (changed || redraw)
				{
					redraw = false;
					if (DrawUtil.popupOpen)
					{
						resetPointer();
						clearAllButtonFlags();
						if (DrawUtil.panelDirection == 0)
						{
							addPointerRegion(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight, -6);
						}
						else
						{
							DrawUtil.addOverlayRegions();
						}
						setSoftKeys(false, false);
					}
					else
					{
						resetPointer();
						DrawUtil.addTileRegions(5, 53);
						setSoftKeys(false, true);
					}
					updateSoftKeys();
				}
				// Toggling the popup schedules a rebuild for the next update, because the layout
				// above depends on popupOpen.
				if (lastInMenu != DrawUtil.popupOpen)
				{
					redraw = true;
					lastInMenu = DrawUtil.popupOpen;
				}
				processTouchButtons();
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 7:
				if (changed || redraw)
				{
					redraw = false;
					updateSoftKeys();
				}
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 8:
				if (changed || redraw)
				{
					redraw = false;
					if (DrawUtil.popupOpen)
					{
						resetPointer();
						if (DrawUtil.panelDirection == 0)
						{
							addPointerRegion(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight, -6);
						}
						else
						{
							DrawUtil.addOverlayRegions();
						}
						setSoftKeys(false, false);
					}
					else
					{
						resetPointer();
						DrawUtil.addTileRegions(9, 53);
						setSoftKeys(false, true);
					}
					updateSoftKeys();
				}
				if (lastInMenu != DrawUtil.popupOpen)
				{
					redraw = true;
					lastInMenu = DrawUtil.popupOpen;
				}
				processTouchButtons();
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 9:
				if (changed || redraw)
				{
					redraw = false;
					layoutGrid();
					updateSoftKeys();
				}
				if (lastInMenu != DrawUtil.popupOpen)
				{
					redraw = true;
					lastInMenu = DrawUtil.popupOpen;
				}
				processTouchButtons();
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 10:
				if (changed || redraw)
				{
					redraw = false;
					DrawUtil.addTileRegions(4, 53);
					setSoftKeys(false, true);
					updateSoftKeys();
				}
				processTouchButtons();
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 11:
				if (changed || redraw)
				{
					redraw = false;
					if (DrawUtil.popupOpen)
					{
						resetPointer();
						DrawUtil.addOverlayRegions();
					}
					else
					{
						resetPointer();
						DrawUtil.addPauseMenuRegions();
					}
					setSoftKeys(false, false);
					updateSoftKeys();
				}
				if (lastInMenu != DrawUtil.popupOpen)
				{
					redraw = true;
					lastInMenu = DrawUtil.popupOpen;
				}
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 12:
				if (changed || redraw)
				{
					redraw = false;
					DrawUtil.addOptionRegions();
					setSoftKeys(false, true);
					updateSoftKeys();
				}
				processTouchButtons();
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 13:
				if (changed || redraw)
				{
					redraw = false;
					DrawUtil.addOptionRegions();
					setSoftKeys(false, true);
					updateSoftKeys();
				}
				processTouchButtons();
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 14:
				if (changed || redraw)
				{
					redraw = false;
					// Hint region first, then the action and second buttons. processHitRegions
					// reads the key codes of pointer entries 1 and 2 in this state, so adding
					// regions in another order changes which keys those slots send.
					DrawUtil.addSpriteRegion(
							DrawUtil.uiSheets[0], 10,
							LevelConfig.hintButtonX,
							LevelConfig.hintButtonY, -6);
					if (DrawUtil.popupOpen)
					{
						addPointerRegion(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight, -6);
					}
					if (!DrawUtil.inputBlocked)
					{
						// 48 + promptDigit lies in 49..57 only for promptDigit 1..9. In that case no
						// joystick is set up.
						if (48 + DrawUtil.promptDigit > 48 && 48 + DrawUtil.promptDigit <= 57)
						{
							s_JoystickActive = false;
						}
						else
						{
							s_JoystickActive = false;
							s_Key = -1;
							s_PrevKey = -1;
							s_TouchState = 0;
							s_DragTouch = false;
							// With s_Margin 0 or above, the joystick hit box grows by s_Margin on
							// every side. Its side is 2 * (s_Radius + s_Margin), because + binds
							// tighter than <<.
							if (s_Margin < 0)
							{
								// A negative margin would shrink the box, so it is kept at 2 *
								// s_Radius per side.
								addHitRegion(10000,
										joystickX - s_Radius,
										joystickY - s_Radius,
										s_Radius << 1, s_Radius << 1);
							}
							else
							{
								addHitRegion(10000,
										joystickX - s_Radius - s_Margin,
										joystickY - s_Radius - s_Margin,
										s_Radius + s_Margin << 1,
										s_Radius + s_Margin << 1);
							}
							s_JoystickActive = true;
							// Player kind decides the action button, and every one sends 53. Kind
							// 0 gets sprite 12, kind 8 sprite 16 unless vehicleKind is 25, and
							// kind 18 sprite 14 unless vehicleKind is 19. Other kinds, including
							// 4, only print.
							switch (Geometry.player.kind)
							{
								case 0:
									System.out.println("ACTOR_HEROMIKISAYAKA, cActor.hero.m_type = " + Geometry.player.kind );
									DrawUtil.addSpriteRegion(
											DrawUtil.uiSheets[0],
											12,
											LevelConfig.actionButtonX,
											LevelConfig.actionButtonY,
											53);
									break;

								case 4:
									System.out.println("ACTOR_HERO_SCRAT, cActor.hero.m_type = " + Geometry.player.kind);
									break;
								case 8:
									System.out.println("ACTOR_MANNY, cActor.hero.m_type = " + Geometry.player.kind);
									if (DrawUtil.vehicleKind != 25)
									{
										DrawUtil.addSpriteRegion(
												DrawUtil.uiSheets[0],
												16,
												LevelConfig.actionButtonX,
												LevelConfig.actionButtonY,
												53);
									}
									break;
								case 18:
									System.out.println("ACTOR_SID, cActor.hero.m_type = " + Geometry.player.kind);
									if (DrawUtil.vehicleKind != 19)
									{
										DrawUtil.addSpriteRegion(
												DrawUtil.uiSheets[0],
												14,
												LevelConfig.actionButtonX,
												LevelConfig.actionButtonY,
												53);
									}
									break;

								default:
									System.out.println("cActor.hero.m_type = " + Geometry.player.kind);
									break;
							}
							// Second button: kind 0 sends 50, kind 8 sends 56 unless vehicleKind
							// is 25, and kind 18 sends 48 with no vehicle check.
							switch (Geometry.player.kind)
							{
								case 0:
									DrawUtil.addSpriteRegion(
											DrawUtil.uiSheets[0],
											18,
											LevelConfig.secondButtonX,
											LevelConfig.secondButtonY,
											50);
									break;
								case 8:
									if (DrawUtil.vehicleKind != 25)
									{
										DrawUtil.addSpriteRegion(
												DrawUtil.uiSheets[0],
												25,
												LevelConfig.secondButtonX,
												LevelConfig.secondButtonY,
												56);
									}
									break;
								case 18:
									DrawUtil.addSpriteRegion(
											DrawUtil.uiSheets[0],
											21,
											LevelConfig.secondButtonX,
											LevelConfig.secondButtonY,
											48);
									break;
								default:
									break;
							}
						}
					}
					else
					{
						s_JoystickActive = false;
						// While input is blocked, the joystick is off and only digit icons are
						// placed. 48 + pendingCommand in 49..57 means pendingCommand is 1 to 9.
						if ((48 + Script.pendingCommand > 48 && 48 + Script.pendingCommand <= 57))
						{
							resetPointer();
							setDigitButton(48 + Script.pendingCommand);
						}
						// Checked after the command digit, so when both are valid the prompt
						// digit's setup runs last.
						if ((48 + DrawUtil.promptDigit > 48 && 48 + DrawUtil.promptDigit <= 57))
						{
							resetPointer();
							setDigitButton(48 + DrawUtil.promptDigit);
						}
					}
					// Resetting lastLeftSoftKey and lastRightSoftKey makes the next refreshInput see a change and
					// rebuild the soft keys.
					lastLeftSoftKey = -1;
					lastRightSoftKey = -1;
					updateSoftKeys();
				}
				// Refreshed first, so the snapshot comparison below sees the current vehicle kind.
				DrawUtil.updateVehicleKind();
				// The result is ignored here, since refreshInput applies any soft-key change
				// itself.
				refreshInput();
				// Any change in edit mode, command, digit or vehicle kind rebuilds the layout on
				// the next update.
				if (lastLockState != DrawUtil.inputBlocked
						|| lastPendingCommand != Script.pendingCommand
						|| lastDigit != DrawUtil.promptDigit
						|| lastVehicleKind != DrawUtil.vehicleKind)
				{
					resetPointer();
					redraw = true;

					lastLockState = DrawUtil.inputBlocked;
					lastPendingCommand = Script.pendingCommand;
					lastDigit = DrawUtil.promptDigit;
					lastVehicleKind = DrawUtil.vehicleKind;
				}
				processTouchButtons();
				processHitRegions();
				// The hit-region test runs only with the joystick layout: input not blocked and no
				// prompt digit from 1 to 9.
				if (!DrawUtil.inputBlocked && (48 + DrawUtil.promptDigit <= 48 || 48 + DrawUtil.promptDigit > 57))
				{
					final int px = touchX;
					final int py = touchY;
					if (hitCount != 0)
					{
						hitTouchX = px;
						hitTouchY = py;
						// Reset every frame, so a target that is no longer touched shows up below
						// as a change from lastTargetHit.
						targetHit = -1;
						pendingReleaseHit = -1;
						switch (touchPhase)
						{
							case -1:
								if (lastHitState != -1)
								{
									lastHitState = -1;
									for (int i = 0, n = 0; i < hitCount; i++, n += 6)
									{
										// Masking with 0xFFFFFFFB clears only bit 4, the touched
										// flag.
										hitRegions[n + 5] &= 0xFFFFFFFB;
									}
								}
								break;

							case 0:
							case 2:
								lastHitState = touchPhase;
								boolean hitActive = false;
								for (int i = 0, n = 0;  i < hitCount; i++, n += 6)
								{
									// Only used and enabled regions are tested. The first one
									// containing the point gets the touched bit, and all others
									// lose it.
									if ((hitRegions[n + 5] & 1) != 0 && (hitRegions[n + 5] & 2) != 0)
									{
										final int hitX = hitRegions[n + 1];
										final int hitY = hitRegions[n + 2];
										final int width = hitRegions[n + 3];
										final int height = hitRegions[n + 4];
										if (!hitActive && !hitActive && pointInRect(px, py, hitX, hitY, width, height))
										{
											hitRegions[n + 5] |= 4;
											hitActive = true;
											targetHit = i;
										}
										else
										{
											hitRegions[n + 5] &= 0xFFFFFFFB;
										}
									}
								}
								break;
							case 1:
								lastHitState = touchPhase;
								for (int i = 0, o = 0; i < hitCount; i++, o += 6)
								{
									// Stores the region's id, not its index. For the joystick that
									// is 10000, which triggers releaseDragKey below.
									if (pendingReleaseHit < 0 && (hitRegions[o + 5] & 1) != 0
											&& (hitRegions[o + 5] & 2) != 0
											&& pointInRect(px, py, hitRegions[o + 1], hitRegions[o + 2], hitRegions[o + 3], hitRegions[o + 4]))
									{
										pendingReleaseHit = hitRegions[o];
									}
									hitRegions[o + 5] &= 0xFFFFFFFB;
								}
								// Consumes the lift, so later frames do not treat it as a lift
								// again.
								if (pendingReleaseHit >= 0)
								{
									clearTouch();
								}
								break;
							default:
								break;
						}
					}
					updateDragKey();
				}
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 15:
				if (changed || redraw)
				{
					redraw = false;
					setButton(8, 0, 0, ScreenSize.screenWidth - LevelConfig.softKeyWidth, ScreenSize.screenHeight, 0);
					// Button 14 fills the strip above the right soft key and is also a held '8'.
					setButton(14, ScreenSize.screenWidth - LevelConfig.softKeyWidth, 0, LevelConfig.softKeyWidth, ScreenSize.screenHeight - LevelConfig.softKeyHeight, 0);
					// Coming back from state 27 or 17 shows only the left soft key. Every other
					// previous state shows only the right one.
					if (DrawUtil.previousState != 27 && DrawUtil.previousState != 17)
					{
						setSoftKeys(false, true);
					}
					else
					{
						setSoftKeys(true, false);
					}
					updateSoftKeys();
				}
				processTouchButtons();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 17:
				if (changed || redraw)
				{
					redraw = false;
					addPointerRegion(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight, -6);
					updateSoftKeys();
				}
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 20:
				if (changed || redraw)
				{
					redraw = false;
					if (DrawUtil.popupOpen)
					{
						resetPointer();
						DrawUtil.addOverlayRegions();
						setSoftKeys(false, false);
					}
					else
					{
						resetPointer();
						DrawUtil.addTileRegions(6, 53);
						setSoftKeys(false, true);
					}
					updateSoftKeys();
				}
				if (lastInMenu != DrawUtil.popupOpen)
				{
					redraw = true;
					lastInMenu = DrawUtil.popupOpen;
				}
				processTouchButtons();
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 21:
				if (changed || redraw)
				{
					redraw = false;
					DrawUtil.addSpriteRegion(DrawUtil.uiSheets[0] , 10 , LevelConfig.hintButtonX
							, LevelConfig.hintButtonY , -6);
					// Row 5 ('5') covers the dialog button and, as type 1, sends its key on lift.
					setButton(5, LevelConfig.dialogButtonX, LevelConfig.dialogButtonY, LevelConfig.dialogButtonWidth, LevelConfig.dialogButtonHeight, 1);
					// Resetting these makes refreshInput below report a change, and rebuild the
					// soft keys, unless both DrawUtil soft keys are -1.
					lastLeftSoftKey = -1;
					lastRightSoftKey = -1;
					updateSoftKeys();
				}
				refreshInput();
				processTouchButtons();
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 22:
				if (changed || redraw)
				{
					redraw = false;
					if (DrawUtil.popupOpen)
					{
						resetPointer();
						DrawUtil.addOverlayRegions();
					}
					updateSoftKeys();
				}
				if (lastInMenu != DrawUtil.popupOpen)
				{
					redraw = true;
					lastInMenu = DrawUtil.popupOpen;
				}
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 23:
				if (changed || redraw)
				{
					redraw = false;

					if (DrawUtil.popupOpen)
					{
						resetPointer();
						clearAllButtonFlags();
						if (DrawUtil.panelDirection == 0)
						{
							addPointerRegion(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight, -6);
						}
						else
						{
							DrawUtil.addOverlayRegions();
						}
						setSoftKeys(false, false);
					}
					else
					{
						resetPointer();
						// Outside the popup, this screen shows both soft keys and adds no regions.
						setSoftKeys(true, true);
					}
					updateSoftKeys();
				}
				if (lastInMenu != DrawUtil.popupOpen)
				{
					redraw = true;
					lastInMenu = DrawUtil.popupOpen;
					// Recording the page together with the popup flag avoids a second redraw from
					// the page check below.
					lastMenuPage = DrawUtil.panelDirection;
				}
				if (lastMenuPage != DrawUtil.panelDirection)
				{
					redraw = true;
					lastMenuPage = DrawUtil.panelDirection;
				}
				processTouchButtons();
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 25:
				if (changed || redraw)
				{
					redraw = false;
					if (DrawUtil.popupOpen)
					{
						resetPointer();
						DrawUtil.addOverlayRegions();
						setSoftKeys(false, false);
					}
					else
					{
						resetPointer();
						DrawUtil.addTileRegions(11, 53);
						setSoftKeys(false, true);
					}
					updateSoftKeys();
				}
				if (lastInMenu != DrawUtil.popupOpen)
				{
					redraw = true;
					lastInMenu = DrawUtil.popupOpen;
				}
				processTouchButtons();
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 26:
				if (changed || redraw)
				{
					redraw = false;
					// Left button '4' and right button '6' are softKeyWidth * 3 / 2 wide and
					// centered vertically. With width 40 and height 30, each is 60 by 30 and
					// starts 15 pixels above the middle.
					setButton(4, 0, ScreenSize.halfScreenHeight - (LevelConfig.softKeyHeight >> 1), LevelConfig.softKeyWidth * 3 / 2, LevelConfig.softKeyHeight, 1);
					setButton(6, ScreenSize.screenWidth - LevelConfig.softKeyWidth * 3 / 2, ScreenSize.halfScreenHeight - (LevelConfig.softKeyHeight >> 1), LevelConfig.softKeyWidth * 3 / 2, LevelConfig.softKeyHeight, 1);
					setSoftKeys(false, true);
					updateSoftKeys();
				}
				processTouchButtons();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 27:
				if (changed || redraw)
				{
					redraw = false;
					addPointerRegion(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight, -6);
					updateSoftKeys();
				}
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 28:
				if (changed || redraw)
				{
					redraw = false;
					if (DrawUtil.popupOpen)
					{
						resetPointer();
						DrawUtil.addOverlayRegions();
						setSoftKeys(false, false);
					}
					else
					{
						resetPointer();
						DrawUtil.addTileRegions(12, 53);
						setSoftKeys(false, true);
					}
					updateSoftKeys();
				}
				if (lastInMenu != DrawUtil.popupOpen)
				{
					redraw = true;
					lastInMenu = DrawUtil.popupOpen;
				}
				processTouchButtons();
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			case 29:
				if (changed || redraw)
				{
					redraw = false;
					addPointerRegion(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight, -6);
					updateSoftKeys();
				}
				processHitRegions();
				if (lastTargetHit != targetHit)
				{
					if (lastTargetHit >= 0)
					{
						releaseDragKey();
					}
					lastTargetHit = targetHit;
				}
				if (pendingReleaseHit >= 0)
				{
					releaseDragKey();
					pendingReleaseHit = -1;
				}
				break;
			default:
				break;
		}
		// Runs after the switch on every screen while the joystick is active, so in state 14
		// updateDragKey runs a second time in the same update.
		if (s_JoystickActive)
		{
			updateDragKey();
		}
	}

	private void resetPointer()
	{
		pointerCount = 0;
		pointerIndex = -1;
		touchedCount = 0;
		if (DrawUtil.currentState != 20)
		{
			DrawUtil.selectedIndex = -1;
			DrawUtil.popupAnswer = -1;
		}
	}

	public final void addPointerRegion(final int x, final int y, final int w,
			final int h, final int id)
	{
		if (pointerCount < 20)
		{
			final int ofs = pointerCount * 5;
			pointerData[ofs] = x;
			pointerData[ofs + 1] = y;
			pointerData[ofs + 2] = w;
			pointerData[ofs + 3] = h;
			pointerData[ofs + 4] = id;
			pointerCount++;
		}
	}
	/**
	 * Tests the touch against the pointer regions and updates DrawUtil's selection or hover per
	 * screen. On a lift it sends the region's key as a tap. Returns the region index, or -1.
	 */
	private int processHitRegions()
	{
		final int px = touchX;
		final int py = touchY;
		if (suppressedScreen > -1)
		{
			if (suppressedScreen == DrawUtil.currentState)
				return -1;
		}
		if (touchPhase == -1)
			return -1;
		int index = -1;
		// Half-open test: x is inclusive and x + w exclusive. The first region in insertion order
		// wins.
		for (int i = 0, n = 0; i < pointerCount; i++, n += 5)
		{
			final int x = pointerData[n];
			final int y = pointerData[n + 1];
			final int w = pointerData[n + 2];
			final int h = pointerData[n + 3];
			if (px < x || py < y || px >= x + w || py >= y + h)
				continue;
			index = i;
			break;
		}
		if (index >= 0)
		{
			switch (touchPhase)
			{
			case 0:
			case 2:
				{
					// Remembered so the lift can be checked against the region the press started
					// on.
					pointerIndex = index;
					switch (DrawUtil.currentState)
					{
					case 3:
					case 8:
					case 11:
					case 12:
					case 13:
					case 22:
					case 23:

						if (DrawUtil.popupOpen == true)
						{
							// In touch mode only two choices exist: region 0 maps to popupAnswer 1,
							// and any other region maps to 0.
							DrawUtil.popupAnswer = (index) == 0 ? 1 : 0;
						}
						else
						{
							DrawUtil.selectedIndex = index;
						}
						DrawUtil.needsRedraw = true;
						break;
					case 6:
					case 25:
						if (DrawUtil.popupOpen == true)
						{
							DrawUtil.popupAnswer = (index) == 0 ? 1 : 0;
						}
						else
						{
							// On these screens the selection changes only in DrawUtil.phase 1 or
							// 3.
							if (DrawUtil.phase == 1
									|| DrawUtil.phase == 3) {
								DrawUtil.selectedIndex = index;
							}
						}
						DrawUtil.needsRedraw = true;
						break;

					case 14:
						// While a script is busy, only region 0 can become the hover target.
						if (!Script.anyBusy() || index == 0)
						{
							DrawUtil.hoverState = index;
						}
						switch (Geometry.player.kind)
						{
						case 0:
						case 18:
							// && binds tighter than ||, so this reads: (hover 2, actions enabled
							// and not climbing) or (vehicleKind 19 and hover 1).
							if (DrawUtil.hoverState == 2
									&& !DrawUtil.actionsDisabled
									&& !DrawUtil.climbing
									|| DrawUtil.vehicleKind == 19
									&& DrawUtil.hoverState == 1)
							{
								// The key chosen by movement direction is written back into entry
								// 2. The release on slide-off or lift then sends the same code.
								if (Geometry.player.isMovingLeft())
								{
									pointerData[2 * 5 + 4] = 49;
								}
								else if (Geometry.player.isMovingRight())
								{
									pointerData[2 * 5 + 4] = 51;
								}
								else
								{
									pointerData[2 * 5 + 4] = 48;
								}
								// Sent on every press or drag frame while this condition holds,
								// not only on the frame the finger arrives.
								pressKey(pointerData[2 * 5 + 4]);
							}
							else if (DrawUtil.hoverState == 1)
							{
								pressKey(pointerData[1 * 5 + 4]);
							}
							break;
						case 8:
							if (pendingChoice == -1)
							{
								pendingChoice = DrawUtil.hoverState;
							}
							else if (pendingChoice != DrawUtil.hoverState)
							{
								// The break skips the press for this frame. Clearing hoverState
								// lets the next frame start a new choice.
								queueKeyRelease(pointerData[pendingChoice * 5 + 4]);
								pendingChoice = -1;
								DrawUtil.hoverState = -1;
								break;
							}
							if (DrawUtil.hoverState == 2)
							{
								pressKey(pointerData[2 * 5 + 4]);
							}
							else if (DrawUtil.hoverState == 1)
							{
								pressKey(pointerData[1 * 5 + 4]);
							}
							break;
						default:
							break;
						}
						break;

					case 20:
						DrawUtil.fired = false;
						DrawUtil.wasPressed = false;
						if (DrawUtil.popupOpen)
						{
							DrawUtil.popupAnswer = (index) == 0 ? 1 : 0;
						}
						DrawUtil.pendingSelection = DrawUtil.selectedIndex;
						// pendingSelection keeps the previous selection. Indices above
						// stageProgress[0] fall back to defaultIndex: with progress 3, index 5
						// selects defaultIndex while index 3 selects 3.
						if (index > DrawUtil.stageProgress[0])
						{
							DrawUtil.selectedIndex = DrawUtil.defaultIndex;
						}
						else
						{
							DrawUtil.selectedIndex = index;
						}
						DrawUtil.needsRedraw = true;
						break;

					case 21:
						DrawUtil.hoverState = index;
						break;

					case 28:
						DrawUtil.fired = false;
						DrawUtil.wasPressed = false;
						if (DrawUtil.popupOpen)
						{
							DrawUtil.popupAnswer = (index) == 0 ? 1 : 0;
						}
						DrawUtil.pendingSelection = DrawUtil.selectedIndex;
						// The -9 offset and the nonzero check limit selection to the slots that
						// stageProgress[1] allows. Any other index falls back to defaultIndex.
						if (index <= DrawUtil.stageProgress[1] - 9 && DrawUtil.stageProgress[1] != 0)
						{
							// With stageProgress[1] at 12, indices 0 to 3 pass.
							DrawUtil.selectedIndex = index;
						}
						else
						{
							DrawUtil.selectedIndex = DrawUtil.defaultIndex;
						}
						DrawUtil.needsRedraw = true;
						break;

					default:
						DrawUtil.selectedIndex = index;
						break;
					}
				}
				break;

			case 1:
				// A release activates a region only if it is the same region the press started on.
				// Moving to another region cancels the touch.
				if (pointerIndex == index)
				{
					final int x = pointerData[index * 5];
					final int y = pointerData[index * 5 + 1];
					final int w = pointerData[index * 5 + 2];
					final int h = pointerData[index * 5 + 3];
					// Strict test: a lift exactly on the left or top edge finds the region above
					// but fails here, so no key is sent.
					if (touchX > x && touchY > y && touchX < x + w && touchY < y + h)
					{
						switch (DrawUtil.currentState)
						{
						case 6:
						case 25:
							if (DrawUtil.phase == 1
									|| DrawUtil.phase == 3)
							{
								// Suppresses this screen, so further touches are ignored until
								// update sees another screen or a popup.
								suppressedScreen = DrawUtil.currentState;
							}
							break;

						case 8:
						case 12:
							tappedRegion = index;
							break;

						case 14:
						case 21:
							if (DrawUtil.vehicleKind == 19 && index == 1)
							{
								// With vehicleKind 19, hovering entry 1 pressed entry 2's key, so
								// that key is released here.
								queueKeyRelease(pointerData[2 * 5 + 4]);
							}
							pendingChoice = -1;
							DrawUtil.hoverState = -1;
							break;

						default:
							tappedRegion = -1;
							break;
						}
						// The region's key is sent as a tap: pressed now and released on the next
						// update.
						pressKey(pointerData[index * 5 + 4]);
						queueKeyRelease(pointerData[index * 5 + 4]);
					}
				}
				else
				{
					// A lift on another region, or one with no recorded press, cancels the touch
					// without sending a key.
					clearTouch();
				}
				break;
			default:
				break;
			}
		}
		else if (pointerIndex >= 0)
		{
			// The finger slid off every region. pointerIndex becomes -1 and the screen's selection
			// or hover is cleared; state 14 also queues the release of keys held by that hover.
			pointerIndex = index;
			switch (DrawUtil.currentState)
			{
			case 3:
			case 6:
			case 8:
			case 11:
			case 12:
			case 13:
			case 20:
			case 22:
			case 23:
			case 25:
			case 28:
				if (DrawUtil.popupOpen)
				{
					DrawUtil.popupAnswer = -1;
				}
				else
				{
					DrawUtil.selectedIndex = -1;
				}
				DrawUtil.needsRedraw = true;
				break;
			case 14:
				switch (Geometry.player.kind)
				{
				case 0:
				case 18:
					if (DrawUtil.hoverState == 2
							&& !DrawUtil.actionsDisabled
							&& !DrawUtil.climbing
							|| DrawUtil.vehicleKind == 19
							&& DrawUtil.hoverState == 1)
					{
						queueKeyRelease(pointerData[2 * 5 + 4]);
					}
					else if (DrawUtil.hoverState == 1)
					{
						queueKeyRelease(pointerData[1 * 5 + 4]);
					}
					break;

				case 8:
					pendingChoice = -1;
					if (DrawUtil.hoverState == 1 || DrawUtil.hoverState == 2)
					{
						// hoverState 1 or 2 names the pointer entry whose key was pressed.
						queueKeyRelease(pointerData[DrawUtil.hoverState * 5 + 4]);
					}
					break;
				default:
					break;
				}
				DrawUtil.hoverState = -1;
				break;
			case 21:
				DrawUtil.hoverState = -1;
				break;
			default:
				DrawUtil.selectedIndex = -1;
				break;
			}
		}
		return index;
	}

	/**
	 * Rebuilds row 12 (bottom left) and row 13 (bottom right) from the visibility flags. A hidden
	 * soft key is disabled rather than moved.
	 */
	private void updateSoftKeys()
	{
		if (!hideSoftKeys)
		{
			if (softKeyLeftVisible)
			{
				setButtonRegion(12, 0, ScreenSize.screenHeight - LevelConfig.softKeyHeight, LevelConfig.softKeyWidth, LevelConfig.softKeyHeight);
			}
			else
			{
				clearButtonFlag(12);
			}
		}
		else if (softKeyLeftVisible)
		{
			// With the inclusive button test, only the point (0, 0) can still hit this zero-size
			// rectangle.
			setButtonRegion(12, 0, 0, 0, 0);
		}
		else
		{
			clearButtonFlag(12);
			// hideSoftKeys clears itself once the left key is no longer visible.
			hideSoftKeys = false;
		}
		if (softKeyRightVisible)
		{
			setButtonRegion(13, ScreenSize.screenWidth - LevelConfig.softKeyWidth, ScreenSize.screenHeight - LevelConfig.softKeyHeight, LevelConfig.softKeyWidth, LevelConfig.softKeyHeight);
		}
		else
		{
			clearButtonFlag(13);
		}
	}
	/**
	 * Only stores the flags. They take effect at the next updateSoftKeys.
	 */
	private void setSoftKeys(final boolean left, final boolean right)
	{
		softKeyLeftVisible = left;
		softKeyRightVisible = right;
	}
	/**
	 * Edges are excluded: a point at x1 or at x1 + w is outside.
	 */
	private static boolean pointInRect(final int px, final int py,
			final int x1, final int y1,
			final int w, final int h)
	{
		if (px > x1 && py > y1 && px < x1 + w && py < y1 + h)
			return true;
		else
			return false;
	}
	/**
	 * Keeps the sector key under the finger held. It releases the old key and presses the new one
	 * when the sector changes, and releases everything once the joystick region is no longer
	 * touched.
	 */
	private void updateDragKey()
	{
		if (!s_JoystickActive)
		{
			return;
		}
		if (s_JoystickActive && s_TouchState == 0)
		{
			int foundRegion;
			// binary search for the joystick region (id 10000)
			{
				// Search over [low, high) for id 10000 among the id-sorted records.
				int low = 0;
				int high = hitCount;
				while (true)
				{
					if (high <= low)
					{
						foundRegion = -1;
						break;
					}
					final int idx = low + (high - low >> 1);
					final int region = hitRegions[idx * 6];
					if (10000 > region)
					{
						low = idx;
						continue;
					}
					if (10000 >= region)
					{
						foundRegion = idx;
						break;
					}
					high = idx;
				}
			}

			boolean hit = foundRegion >= 0 && (hitRegions[foundRegion * 6 + 5] & 4) != 0;
			if (hit)
			{
				s_Key = sectorForTouch();
				if (s_PrevKey != s_Key) {
					if (s_PrevKey >= 0) {
						keyHandler.keyReleased(s_PrevKey);
					}

					s_PrevKey = s_Key;
					// -9999 from the dead zone is negative, so entering the dead zone releases the
					// old key and presses nothing.
					if (s_Key >= 0) {
						pressKey(s_Key);
					}
				}
			}
			else {
				// After releaseDragKey has set s_Key to -1, the held key is released through
				// s_PrevKey below.
				if (s_Key >= 0) {
					keyHandler.keyReleased(s_Key);
				}

				if (s_PrevKey >= 0) {
					keyHandler.keyReleased(s_PrevKey);
				}
				s_Key = -1;
				s_PrevKey = -1;
			}
		}
	}
	/**
	 * Called on a target change or lift. It sends a one-frame tap of the sector key when
	 * s_TouchState is not 0, and always clears s_Key, leaving s_PrevKey for updateDragKey to
	 * release.
	 */
	private void releaseDragKey()
	{
		if (!s_JoystickActive)
		{
			return;
		}
		if (s_JoystickActive && s_TouchState != 0) {
			int eventKeyCode = sectorForTouch();
			if (eventKeyCode >= 0) {
				pressKey(eventKeyCode);
				queueKeyRelease(eventKeyCode);
			}
		}
		s_Key = -1;
	}
	/** Maps the touch position around the joystick center to a keypad key code, or -9999 inside the dead zone. */
	private int sectorForTouch() {
		// Offsets from the pad center, with y growing downward as in screen coordinates.
		int py = hitTouchY - s_CenterY;
		int px = hitTouchX - s_CenterX;
		int offset = 0;
		// Each quadrant is rotated into the one where both offsets are nonnegative and gets its
		// offset into s_SectorKeys. For example, px -5 and py 20 become px 20 and py 5 with offset
		// 3.
		if (px < 0 && py < 0) {
			offset = 6;
			px = -px;
			py = -py;
		}
		else if (px < 0) {
			offset = 3;
			final int swap = -px;
			px = py;
			py = swap;
		}
		else if (py < 0) {
			offset = 9;
			final int swap = -py;
			py = px;
			px = swap;
		}
		// Square dead zone: both offsets must be below s_StartRadius.
		if (px < s_StartRadius && py < s_StartRadius) {
			return -9999;
		}
		if (px != 0) {
			// ratio is the tangent in 8.8 form and tanSq its square in 16.16, so >> 8 compares it
			// with the 8.8 limits. With px 30 and py 5: ratio 42, tanSq 1764, 1764 >> 8 = 6, which
			// is within s_RatioLow, so the result is s_SectorKeys[offset].
			int ratio = (py << 8) / px;
			int tanSq = ratio * ratio;
			if (tanSq >> 8 <= s_RatioLow) {
				return s_SectorKeys[offset];
			}
			if (tanSq >> 8 <= s_RatioHigh) {
				return s_SectorKeys[offset + 1];
			}
			return s_SectorKeys[offset + 2];
		}
		// px 0 after rotation lies on the steep edge and takes the quadrant's third key.
		return s_SectorKeys[offset + 2];
	}
	/**
	 * Maps s_Key to a direction from 1 to 8, going clockwise around the keypad ring from '2' (2,
	 * 3, 6, 9, 8, 7, 4, 1). '5', -1 and -9999 give 0.
	 */
	public static int keyToDirection() {
		switch(s_Key) {
			case '1': {
				return 8;
			}
			case '2': {
				return 1;
			}
			case '3': {
				return 2;
			}
			case '4': {
				return 7;
			}
			case '6': {
				return 3;
			}
			case '7': {
				return 6;
			}
			case '8': {
				return 5;
			}
			case '9': {
				return 4;
			}
			default: {
				return 0;
			}
		}
	}
	/**
	 * Allocates a new array on every touch event.
	 */
	private static int[] pair(final int x, final int y)
	{
		final int[] ar;
		ar = new int[2];
		ar[0] = x;
		ar[1] = y;
		return ar;
	}
	/**
	 * Every synthetic press passes through here, so DrawUtil.lastKeyCode and lastKeyPressed track
	 * the newest one.
	 */
	private static void pressKey(final int keyCode)
	{
		DrawUtil.lastKeyCode = keyCode;
		keyHandler.keyPressed(keyCode);
		lastKeyPressed = keyCode;
	}
	/**
	 * Consumes the touch: phase -1 stops both hit tests, and -9999 coordinates match nothing.
	 */
	private void clearTouch()
	{
		touchX = -9999;
		touchY = -9999;
		touchPhase = -1;
	}
	/**
	 * Reading does not reset it. It stays set until clearTappedRegion or a lift in a state that
	 * resets it.
	 */
	public final int getTappedRegion()
	{
		return tappedRegion;
	}
	/**
	 * Sets -1 whatever the argument is.
	 */
	public final void clearTappedRegion(final int i)
	{
		tappedRegion = -1;
	}

	/**
	 * Stores the handler in a static field shared by the static key helpers.
	 */
	private TouchController(final DrawUtil keyHandler)
	{
		TouchController.keyHandler = keyHandler;
		touchX = -9999;
		touchY = -9999;
	}

	/**
	 * Only the first call creates the instance. The handler passed on later calls is ignored.
	 */
	public static TouchController getInstance(final DrawUtil keyHandler)
	{
		if (instance == null)
			instance = new TouchController(keyHandler);
		return instance;
	}
}
