/*
 * Runs a sprite-based menu screen and its sound effects. setupMenu turns rows of mapLayers into
 * item records and Movement actors. navigate then reads the held key each frame, moves
 * selectedIndex while skipping disabled entries, and switches actor animations. layoutItems draws
 * the records. busy2 and fullRedraw choose between a one-actor-per-item layout, a paired
 * sprite-and-label layout and a scrolling list layout. All state is static and shared, so the
 * arrays must be built before navigate, startAnimation or layoutItems run, and sprites2 must come
 * from allocateArrays(false) before resetItemSprite is called.
 */
import javax.microedition.lcdui.Canvas;

public final class DrawUtil extends Canvas implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize
{
  public static int           level;
  public static boolean       isPlaying;
  public static int           mode2;
  private static byte[]       tileData;
  private static byte[]       bytesB;
  public static int           frameIndex;
  private static int[]        idList;
  private static String[]     labels;
  private static short[]      shortTable;
  private static int[]        indexTable;
  private static int[]        flagData;
  /**
   * Per-entry flags: bit 31 marks the entry disabled and skipped by navigation; the low 28 bits
   * are passed to drawFrame.
   */
  private static int[]        itemFlags;
  /**
   * Index of the highlighted entry; navigate treats -1 as nothing selected.
   */
  public static int           selectedIndex;
  /**
   * First visible list entry; navigation keeps selectedIndex inside [scrollOffset, scrollOffset +
   * visibleCount - 1].
   */
  private static int          scrollOffset;
  private static int          itemCount;
  private static int          visibleCount;
  public static int[]         colorTable;
  public static boolean       bonusReady;
  /**
   * Per layer, rows of item data; row j + 1 describes item j, and columns such as 5 (sprite
   * sheet), 6 to 8 and 10 to 16 are read below.
   */
  private static short[][][]  mapLayers;
  private static Animation[]  spriteSheets;
  /**
   * Item records from buildItemState; the list layout reads six blocks of itemCount records, the
   * paired layout uses index 2j for the sprite and 2j + 1 for the label.
   */
  private static short[][]    activeItems;
  private static short[][]    frameTables;
  private static Movement[]   actors;
  private static Movement[]   layers2;
  private static Movement[]   sprites2;
  /**
   * Transition state: 0 fading in, 1 done, 2 fading out, 3 finished.
   */
  static int                  phase;
  private static int          transitionTimer;
  private static int          activeIndex2;
  private static int          currentLayer;
  private static int          currentTemplate;
  private static int          markA;
  private static int          colStart;
  private static int          markC;
  /**
   * Set by setupMenu; selects the sprite layouts over the list layout and makes buildItemState
   * copy row columns 13 and 14.
   */
  private static boolean      busy2;
  /**
   * Chooses one actor per item (true) over actor pairs at index 2j (false).
   */
  private static boolean      fullRedraw;
  public static int           pendingSelection;
  /**
   * mode2 seen by the previous navigate; while it differs, resetItemSprite recreates actors
   * instead of reusing them.
   */
  private static int          lastType;
  private static boolean      active;
  private static boolean      needsLabelWrap;
  private static int          labelScroll;
  /**
   * Gates sound channels 1 and 2; fadeIn gates channel 0.
   */
  private static boolean      masterSwitch;
  private static boolean      fadeIn;
  private static int          lastSound;
  private static long         lastSoundTime;
  /**
   * queueSound drops a sound whose id equals hoverX or hoverY, unless the field is -1.
   */
  private static int          hoverX;
  private static int          hoverY;
  static int                  activeIndex;
  static int                  dialogSelect;
  private static int[]        codeSeqD;
  private static int[]        codeSeqE;
  private static int[]        cheatSequenceB;
  private static int[]        easyPool;
  private static boolean      ending;
  /**
   * Indexed by sound id; a new sound replaces a playing one only if its value is strictly lower.
   */
  private static byte[]       soundPriority;
  public static boolean       needsRedraw;
  static int                  frameDelta;

  /**
   * Builds records and actors for layer layerIndex. Only the length of items is used. Items come
   * from rows 1 to length - 1 and stop at the first null row, so a layer with 5 rows yields at
   * most 4 items.
   */
  private static void setupMenu(int menuId, int[] items, int layerIndex, int templateIndex)
  {
    activeIndex2 = -1;
    String s = "\tmenu ID: ";
    s = new StringBuffer().append(s).append(menuId).toString();
    s = "\tlayer ID: ";
    s = new StringBuffer().append(s).append(layerIndex).toString();
    s = "\tmenu template index: ";
    s = new StringBuffer().append(s).append(templateIndex).toString();
    // Must be set before buildItemState, which copies columns 13 and 14 only while busy2 is true.
    busy2 = true;
    currentLayer = layerIndex;
    currentTemplate = templateIndex;
    markA = -1;
    colStart = -1;
    markC = -1;
    int nItems = mapLayers[layerIndex].length - 1;
    actors = new Movement[items.length];
    activeItems = new short[items.length][];
    for (int j = 0; j < nItems; j++)
    {
      int j1 = j + 1;
      if (j1 >= mapLayers[layerIndex].length || mapLayers[layerIndex][j1] == null)
      {
        break;
      }
      short[] menuItemRecord = buildItemState(layerIndex, j, mapLayers[layerIndex][j1][2], mapLayers[layerIndex][j1][3], mapLayers[layerIndex][j1]);
      if (j == 0)
      {
        short[] is2 = menuItemRecord;
        if (bonusReady)
        {
          // Item 0 gets its animation columns shifted by 8 when bonusReady, matching the +8 that
          // playIdleAnim adds for item 0.
          is2[7] += 8;
          is2[8] += 8;
          is2[9] += 8;
        }
      }
      activeItems[j] = menuItemRecord;
      // resetItemSprite also writes sprites2[j * 3 .. j * 3 + 2], so sprites2 must already hold at
      // least 3 * (j + 1) slots.
      resetItemSprite(j, menuItemRecord);
    }
  }

  /**
   * true sizes for the list layout: 3n actors and 6n records, so for n = 4 that is 12 actors and
   * 24 records. false sizes for paired items: n actors, three extra sprites per actor and 2n
   * records.
   */
  private static void allocateArrays(boolean flag)
  {
    if (flag)
    {
      int i1 = itemFlags.length * 3;
      int l2 = i1 + itemFlags.length * 3;
      actors = new Movement[i1];
      activeItems = new short[l2][];
    } else
    {
      int i = itemFlags.length;
      int l = i + itemFlags.length;
      actors = new Movement[i];
      sprites2 = new Movement[i * 3];
      activeItems = new short[l][];
    }
  }

  private static short[] buildItemState(int i, int j, int k, int l, short[] map)
  {
    // Indices up to 17 are written, so getRecordSize(205) must return at least 13.
    int i1 = getRecordSize(205);
    short[] is2 = new short[i1 + 5];
    // Slot 0 holds the record kind, slot 5 the sprite sheet index read by resetItemSprite, and
    // slots 7 to 9 copy row columns 6 to 8.
    is2[0] = 205;
    is2[1] = (short) i;
    is2[2] = (short) k;
    is2[3] = (short) l;
    is2[4] = (short) i1;
    is2[5] = map[5];
    is2[6] = -1;
    is2[7] = map[6];
    is2[8] = map[7];
    is2[9] = map[8];
    is2[10] = 1;
    is2[11] = 1;
    is2[12] = 0;
    is2[13] = 0;
    is2[14] = 0;
    is2[15] = busy2 ? mapLayers[i][j + 1][13] : 0;
    is2[16] = busy2 ? mapLayers[i][j + 1][14] : 0;
    is2[17] = 0;
    return is2;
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

  private static void resetItemSprite(int i, short[] map)
  {
    // A mode change since the last navigate forces a new actor; otherwise an existing actor is
    // kept.
    if (lastType != mode2)
    {
      actors[i] = new Movement(spriteSheets[map[5]], 0, 0);
    } else
    {
      if (actors[i] == null)
      {
        actors[i] = new Movement(spriteSheets[map[5]], 0, 0);
      }
    }
    for (int j = 0; j < 3; j++)
    {
      sprites2[i * 3 + j] = new Movement(spriteSheets[map[5]], 0, 0);
    }
    // In modes 20 and 28 actors come in pairs, so i / 2 is the entry number; entries below k (9 or
    // 5) get item animations and entry k gets 63.
    if (mode2 == 20 || mode2 == 28)
    {
      int k = mode2 != 20 ? 5 : 9;
      if (i / 2 < k)
      {
        if (mode2 == 20)
        {
          actors[i].setAnimation(25, -1);
          for (int l = 0; l < 3; l++)
          {
            sprites2[i * 3 + l].setAnimation(61, -1);
          }

        } else
        {
          // Mode 28 picks 53 for entries up to colorTable[1] - 9. With colorTable[1] = 12, i = 6
          // gives 3 + 9 = 12 and picks 53, while i = 8 gives 13 and picks 24.
          if (i / 2 + 9 <= colorTable[1])
          {
            actors[i].setAnimation(53, -1);
          } else
          {
            actors[i].setAnimation(24, -1);
          }
          for (int i1 = 0; i1 < 3; i1++)
          {
            sprites2[i * 3 + i1].setAnimation(61, -1);
          }

        }
      } else
      if (i / 2 == k)
      {
        actors[i].setAnimation(63, -1);
      }
    } else
    if (map[7] > -1)
    {
      actors[i].setAnimation(map[7], -1);
    }
  }

  private static void navigate()
  {
    // Keys are read only outside fade phases and with a nonzero timer, which after
    // advanceTransition means phase 1.
    if (phase != 0 && phase != 2 && transitionTimer != 0)
    {
      int i = findHeldKey();
      // Up: modes 20 and 28 accept keys 3 or 10, and every mode except 20 accepts 1 or 8. In modes
      // 20 and 28 there is no wrap from the top because selectedIndex must be above 0.
      if (((mode2 == 20 || mode2 == 28) && (i == 3 || i == 10) || mode2 != 20 && (i == 1 || i == 8)) && (mode2 != 20 && mode2 != 28 || selectedIndex > 0))
      {
        int k4 = selectedIndex;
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
        } while ((itemFlags[selectedIndex] & 0x80000000) == -2147483648);
        needsRedraw = true;
        if (k4 != selectedIndex)
        {
          queueSound(27);
        }
      }
      // Down mirrors up, with keys 4 or 12 and 2 or 14, and wraps to entry 0 with offset 0.
      if (((mode2 == 20 || mode2 == 28) && (i == 4 || i == 12) || mode2 != 20 && (i == 2 || i == 14)) && (mode2 != 20 && mode2 != 28 || selectedIndex < itemCount - 1))
      {
        int l4 = selectedIndex;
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
        } while ((itemFlags[selectedIndex] & 0x80000000) == -2147483648);
        if (l4 != selectedIndex)
        {
          queueSound(27);
        }
        needsRedraw = true;
      }
      // Mode 20 treats entries 0 to 8 as a three-column grid with entry 9 below it. Up moves back
      // 3 (7 goes to 4), stays on the top row, and from 9 steps back to the nearest enabled entry.
      if (mode2 == 20 && (i == 1 || i == 8))
      {
        int i5 = selectedIndex;
        do
        {
          switch (selectedIndex)
          {
            case 9:
              do
              {
                selectedIndex--;
              } while ((itemFlags[selectedIndex] & 0x80000000) == -2147483648);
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
        } while ((itemFlags[selectedIndex] & 0x80000000) == -2147483648);
        if (i5 != selectedIndex)
        {
          queueSound(27);
        }
        needsRedraw = true;
      }
      // Down moves forward 3 (2 goes to 5), sends the bottom row 6 to 8 to entry 9, and keeps 9 in
      // place.
      if (mode2 == 20 && (i == 2 || i == 14))
      {
        int j5 = selectedIndex;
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
        } while ((itemFlags[selectedIndex] & 0x80000000) == -2147483648);
        if (j5 != selectedIndex)
        {
          queueSound(27);
        }
        needsRedraw = true;
      }
      // Confirm-type keys sound 28 except in modes 20 and 8; key 19 sounds 26.
      if ((i == 18 || i == 11 || i == 5) && mode2 != 20 && mode2 != 8)
      {
        queueSound(28);
      }
      if (i == 19)
      {
        queueSound(26);
      }
    }
    int j = pendingSelection;
    if (busy2)
    {
      // One actor per item. When pendingSelection differs from the selection, the pending actor is
      // reset and the selected one gets its idle animation; every actor is then updated.
      if (fullRedraw)
      {
        for (int i4 = 0; i4 < itemCount; i4++)
        {
          if (actors[i4] != null)
          {
            if (j != selectedIndex)
            {
              if (i4 == j)
              {
                resetItemSprite(i4, activeItems[i4]);
              } else
              if (i4 == selectedIndex)
              {
                playIdleAnim(i4);
              }
            }
            actors[i4].update(frameDelta);
          }
        }

        return;
      }
      // Paired layout: item j4 owns actor j4 << 1.
      for (int j4 = 0; j4 < itemCount; j4++)
      {
        int k1 = j4 << 1;
        if (actors[k1] != null)
        {
          if (mode2 != 20 && mode2 != 28)
          {
            // Outside grid modes, unselected actors are reset and the selected one starts its
            // activation animation once it shows its row's column 6 animation.
            if (selectedIndex == -1)
            {
              resetItemSprite(k1, activeItems[k1]);
            } else
            if (selectedIndex != j4)
            {
              resetItemSprite(k1, activeItems[k1]);
            } else
            if (actors[k1].animationId == mapLayers[currentLayer][k1 + 1][6])
            {
              playActivationAnim(selectedIndex);
            }
          } else
          {
            // Grid modes reset unselected entries while j4 - 1 is below the colorTable count, and
            // reset entry l2 (9 or 5) every frame.
            int l3 = mode2 != 20 ? colorTable[1] : colorTable[0];
            int l2 = mode2 != 20 ? 5 : 9;
            if (j4 == selectedIndex)
            {
              if (selectedIndex != -1)
              {
                playActivationAnim(selectedIndex);
              }
            } else
            if (j4 - 1 < l3)
            {
              resetItemSprite(k1, activeItems[k1]);
            }
            if (j4 == l2)
            {
              resetItemSprite(k1, activeItems[k1]);
            }
          }
          // Grid modes advance only the selected actor and its three extra sprites.
          if (mode2 != 20 && mode2 != 28)
          {
            actors[k1].update(frameDelta);
          } else
          if (selectedIndex << 1 == k1)
          {
            actors[k1].update(frameDelta);
            for (int i2 = 0; i2 < 3; i2++)
            {
              sprites2[k1 * 3 + i2].update(frameDelta);
            }

          }
          // When the selected actor's animation ends outside grid modes, it switches to record
          // slot 8 plus 1.
          if (selectedIndex == j4 && actors[k1].isAnimationDone())
          {
            short[] item = activeItems[k1];
            int i1 = k1;
            if (item[8] > -1 && mode2 != 20 && mode2 != 28)
            {
              actors[i1].setAnimation(item[8] + 1, -1);
            }
          }
        }
      }

      if (lastType != mode2)
      {
        lastType = mode2;
      }
    }
  }

  private static void startAnimation()
  {
    if (busy2)
    {
      if (fullRedraw)
      {
        playIdleAnim(selectedIndex);
      } else
      {
        playActivationAnim(selectedIndex);
      }
    } else
    {
      // List layout: the selected record lies in block 1 (l + n) and its label in block 4 (l +
      // 4n), so with n = 5 and l = 2 these are 7 and 22. This needs actors sized by
      // allocateArrays(true).
      int i = selectedIndex;
      int l = i;
      short word1 = frameTables[1][7];
      int k1 = l + itemCount;
      int i1 = l + (itemCount << 2);
      short word0 = activeItems[k1][17];
      // Nothing starts unless both the record's slot 17 and frameTables[1][7] hold an animation
      // id.
      if (word0 <= -1 || word1 <= -1)
      {
        return;
      }
      activeIndex2 = l;
      actors[k1].setAnimation(word1, 1);
      activeItems[k1][15] = 0;
      activeItems[k1][16] = 0;
      activeItems[i1][13] = 0;
      activeItems[i1][14] = 0;
    }
  }

  private static void playActivationAnim(int i)
  {
    // Item i uses actor i << 1 and row (i << 1) + 1; a negative column 7 means there is no
    // activation animation.
    int j = i << 1;
    short word0 = mapLayers[currentLayer][j + 1][7];
    if (word0 > -1)
    {
      String s = "activation anim : ";
      s = new StringBuffer().append(s).append(word0).toString();
      activeIndex2 = i;
      if (mode2 == 20 || mode2 == 28)
      {
        int k = mode2 != 20 ? 5 : 9;
        if (i < k)
        {
          if (mode2 == 20)
          {
            actors[j].setAnimation(42, -1);
            for (int l = 0; l < 3; l++)
            {
              sprites2[j * 3 + l].setAnimation(62, -1);
            }

          } else
          {
            actors[j].setAnimation(57, -1);
            for (int i1 = 0; i1 < 3; i1++)
            {
              sprites2[j * 3 + i1].setAnimation(62, -1);
            }

          }
        } else
        if (i == k)
        {
          actors[j].setAnimation(64, -1);
        }
      } else
      {
        actors[j].setAnimation(word0, 1);
      }
    }
  }

  private static void playIdleAnim(int i)
  {
    // Indexes actors by i directly, as in the one-actor-per-item layout.
    int word0 = mapLayers[currentLayer][i + 1][7];
    if (bonusReady && i == 0)
    {
      word0 += 8;
    }
    if (word0 > -1)
    {
      activeIndex2 = i;
      actors[i].setAnimation(word0, 1);
    }
  }

  private static void layoutItems()
  {
    if (busy2)
    {
      if (fullRedraw)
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
          int i1 = j << 1;
          int j1 = (j << 1) + 1;
          if (activeItems[i1] == null)
          {
            continue;
          }
          short word0 = -1;
          short word1 = -1;
          int k1 = (j << 1) + 1;
          if (currentLayer == 5 && j == 3)
          {
            active = true;
            if (selectedIndex == j)
            {
              needsLabelWrap = true;
            }
          }
          // The selected entry takes sprite and label overrides from columns 10 and 15, a disabled
          // one from 11 and 16, and a normal one only a label override from 14.
          if (selectedIndex == j)
          {
            word0 = mapLayers[currentLayer][j1][10];
            word1 = mapLayers[currentLayer][j1][15];
          } else
          if ((itemFlags[j] & 0x80000000) == -2147483648)
          {
            word0 = mapLayers[currentLayer][k1][11];
            word1 = mapLayers[currentLayer][k1][16];
          } else
          {
            word1 = mapLayers[currentLayer][k1][14];
          }
          short[] map1 = new short[activeItems[i1].length];
          for (int i2 = 0; i2 < activeItems[i1].length; i2++)
          {
            map1[i2] = activeItems[i1][i2];
          }

          if (word0 > -1)
          {
            map1[8] = word0;
          }
          drawMenuSprite(map1, 0, 0, i1);
          short[] map2 = new short[activeItems[j1].length];
          for (int j2 = 0; j2 < activeItems[j1].length; j2++)
          {
            map2[j2] = activeItems[j1][j2];
          }

          if (word1 > -1)
          {
            map2[8] = word1;
          }
          Animation animation = actors[i1].animation;
          int k = actors[i1].animationId;
          int l1 = actors[i1].frame;
          // The label is drawn with an x offset equal to the width of the actor's current frame.
          int i3 = animation.getFrameWidth(k, l1);
          drawFrame(itemFlags[j] & 0xfffffff, currentLayer, map2, i3, 0);
        }

      }
    } else
    {
      // Columns 9 and 10 of the template row add up to the row step. With scrollOffset 2 and 20 +
      // 4, l3 is -48.
      short word2 = mapLayers[currentLayer][currentTemplate][9];
      short word3 = mapLayers[currentLayer][currentTemplate][10];
      int j3 = itemCount >= visibleCount ? visibleCount : itemCount;
      for (int k2 = 0; k2 < j3; k2++)
      {
        int l2 = (scrollOffset + k2) % itemCount;
        int l3 = -(scrollOffset * (word2 + word3));
        short[] map3;
        int j4;
        // The selected entry draws blocks 1 and 4, a disabled one blocks 2 and 5, and a normal one
        // blocks 0 and 3; the label is drawn 7 below the sprite.
        if (selectedIndex == l2)
        {
          map3 = activeItems[l2 + itemCount];
          j4 = l2 + (itemCount << 2);
        } else
        if ((itemFlags[l2] & 0x80000000) == -2147483648)
        {
          map3 = activeItems[l2 + (itemCount << 1)];
          j4 = l2 + (itemCount << 2) + itemCount;
        } else
        {
          map3 = activeItems[l2 + 0];
          j4 = l2 + itemCount * 3;
        }
        drawSpriteItem(map3, 0, l3);
        drawFrame(itemFlags[l2] & 0xfffffff, currentLayer, activeItems[j4], 0, l3 + 7);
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
    sprites2 = null;
    layers2 = null;
    System.gc();
  }

  private static int soundPriorityOf(int i)
  {
    // A negative id gets priority 9 without reading the table.
    if (i < 0)
    {
      return 9;
    }
    return soundPriority[i];
  }

  /**
   * i selects a gate (1 and 2 need masterSwitch, 0 needs fadeIn), but the stop and play calls
   * always pass 0 as their first argument.
   */
  private static void tryPlaySound(int i, int j)
  {
    if (j < 0)
    {
      return;
    }
    if (i == 1 || i == 2)
    {
      if (!masterSwitch)
      {
        return;
      }
    } else
    if (i == 0)
    {
      if (!fadeIn)
      {
        return;
      }
    }
    // In mode 4, sound 27 is silent on channels 1 and 2.
    if (mode2 == 4 && j == 27 && (i == 1 || i == 2))
    {
      return;
    }
    int k = soundPriorityOf(j);
    try
    {
      boolean flag = Movement.isPlaying(0);
      if (flag)
      {
        // While channel 0 plays, a new sound is rejected if it repeats the current one, if the
        // current one is 0 to 9 and the new one is above 10, or if it lacks strictly lower
        // priority. Playing 12 with priority 3, a new 15 with priority 2 plays.
        if (lastSound >= 0 && lastSound <= 9 && j > 10)
        {
          return;
        }
        if (j == lastSound)
        {
          return;
        }
        if (soundPriority[j] >= soundPriority[lastSound])
        {
          return;
        }
        if (GameConfig.minSoundInterval > 0 && flag && (i == 1 || i == 2) && System.currentTimeMillis() - lastSoundTime <= GameConfig.minSoundInterval && soundPriority[j] > 0)
        {
          return;
        }
      }
    }
    catch (Exception ex) { }
    lastSound = j;
    lastSoundTime = System.currentTimeMillis();
    // The optional delay applies only to channels 1 and 2, before the current sound is stopped.
    if (GameConfig.soundDelay > 0 && (i == 1 || i == 2))
    {
      try
      {
        Thread.sleep(GameConfig.soundDelay);
      }
      catch (Exception ex1) { }
    }
    Movement.stop(0);
    Movement.play(0, j, 1, 100, k);
  }

  public static void queueSound(int i)
  {
    if (i < 0)
    {
      return;
    }
    try
    {
      // A sound already held in hoverX or hoverY, or already playing on Movement channel 1 or 2,
      // is not queued again; a failure in this check is printed and the sound goes ahead.
      if (hoverX != -1 && hoverX == i || hoverY != -1 && hoverY == i || Movement.isPlaying(1) && Movement.getPlayingSound(1) == i || Movement.isPlaying(2) && Movement.getPlayingSound(2) == i)
      {
        return;
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    if (masterSwitch)
    {
      tryPlaySound(1, i);
    }
  }

  public static void playEffect(int i, boolean flag)
  {
    // The flag argument does not affect the result; the sound goes through the channel 0 gate.
    if (i < 0)
    {
      return;
    }
    if (fadeIn)
    {
      tryPlaySound(0, i);
    }
  }

  public static void stopIfIdle(int i)
  {
    if (!masterSwitch && !fadeIn)
    {
      return;
    }
    // Acts only for 0 and stops channel 0 only when its sound id is below 10; other arguments
    // return at this check.
    if (i != 0)
    {
      return;
    }
    int j = Movement.getPlayingSound(0);
    if (j >= 10)
    {
      return;
    } else
    {
      Movement.stop(0);
      return;
    }
  }

  public static void clearScreen()
  {
    if (masterSwitch)
    {
      stopIfIdle(1);
      stopIfIdle(2);
    }
  }

  private static void shutdownSound()
  {
    clearScreen();
    try
    {
      // Stops channel 0 whatever it plays, ignoring any exception.
      Movement.stop(0);
    }
    catch (Exception exception) { }
  }

}
