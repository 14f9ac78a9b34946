/*
 * Menu-screen state and drawing for a Canvas, with all state held in static fields. loadMenuLayer
 * reads a layer from mapCells and mapLayers and fills activeItems with per-item short arrays. For
 * some layouts it also creates Movement objects in actors and sprites2. The draw methods then take
 * one item array at a time and paint it through the shared screenGraphics, adding a slide-in
 * offset driven by phase and transitionTimer. screenGraphics must be assigned, and a layer loaded,
 * before any draw method runs, because the draws index the arrays that loading fills.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DrawUtil extends Canvas implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {
    public static int state;

    /**
     * Compared against 20 and 28 to pick the item layouts and sprite placement in loadMenuLayer
     * and drawMenuSprite.
     */
    public static int mode2;

    private static byte[] dataBuffer;

    private static byte[] chunkSizes;

    public static int frameIndex;
    private static boolean dialogOpen;
    private static String[] labels;
    private static boolean hasPointer;
    private static boolean redrawQueued;
    private static boolean isSelecting;
    private static short[] flags;
    private static int[] indices;
    private static int[] itemFlags;
    public static int selectedIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleCount;
    private static boolean backPressed;
    private static boolean dirty;
    public static int[] colorTable;
    /**
     * Read as two bytes per menu item starting at flagOffset; bits 0 to 2 of the first byte switch
     * the three marker sprites of that item on.
     */
    public static byte[] flagBytes;
    public static int flagOffset;

    private static short[][][] mapLayers;
    private static short[][][] mapCells;

    private static Animation[] spriteSheets;
    /**
     * For a plain menu layer, even indices hold built item states and odd indices hold each item's
     * companion array; for a list layer, the row states come first and the row backgrounds after
     * them.
     */
    private static short[][] activeItems;
    private static short[][] frameTables;

    /**
     * Indexed by slot; sprites2 holds three marker Movements per actor, at slot * 3 + k.
     */
    private static Movement[] actors;
    private static Movement[] layers2;
    private static Movement[] sprites2;

    /**
     * Phases 0 and 2, or a zero transitionTimer, turn on the slide-in offset in every draw method.
     */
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

    private static boolean active;

    /**
     * active and needsLabelWrap act for a single call only: drawMenuItem clears both after drawing
     * any non-null string, so the caller must set them again before each label.
     */
    private static boolean needsLabelWrap;
    /**
     * Horizontal offset of a scrolling label; it loses 2 pixels per draw and wraps back to 0.
     */
    private static int labelScroll;
    public static Animation[] sprites;

    /**
     * Stays null until assigned; every draw method paints through it.
     */
    public static Graphics screenGraphics = null;
    static int screenWidth2 = 800;
    static int screenHeight2 = 480;

    static int frameDelta;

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
            if (active) {
                // measureText leaves the measured width in Animation.textWidth, which the branches
                // below read.
                sprites[font].measureText(str, null);
                if (needsLabelWrap) {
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
                        sprites[font].measureText(str, null);
                        int labelWidth = Animation.textWidth;
                        // The offset wraps once the text and a 25-pixel gap have fully left the
                        // box; e.g. a 150-pixel label wraps when labelScroll reaches -176.
                        if (labelScroll + labelWidth + 25 < 0) {
                            labelScroll = 0;
                        }

                        if (labelWidth > width) {
                            setClipRect(screenGraphics, x, 0, width, screenHeight2);
                            sprites[80].drawString(screenGraphics, str, labelScroll + scrollX, scrollY, scrollAnchor);
                            // A second copy is drawn labelWidth + 25 to the right once the gap
                            // scrolls into view, which gives a seamless loop; with width 100 and
                            // labelWidth 150 this starts below -75.
                            if (-labelScroll + width > labelWidth + 25) {
                                sprites[80].drawString(screenGraphics, str, labelScroll + scrollX + labelWidth + 25, scrollY, scrollAnchor);
                            }

                            setClipRect(screenGraphics, 0, 0, screenWidth2, screenHeight2);
                        } else {
                            sprites[font].drawString(screenGraphics, str, x + (width >> 1), y + (height >> 1), 3);
                        }
                    } else {
                        sprites[font].drawString(screenGraphics, str, textX, textY, anchor);
                    }
                } else {
                    // Without wrapping, an overlong label is left-aligned at x and cut off by a
                    // clip box of the item's width spanning the full screen height.
                    setClipRect(screenGraphics, x, 0, width, screenHeight2);
                    if (Animation.textWidth > width) {
                        int clippedAnchor = anchor & ~1 & ~8;
                        sprites[font].drawString(screenGraphics, str, x, textY, clippedAnchor | 4);
                    } else {
                        sprites[font].drawString(screenGraphics, str, textX, textY, anchor);
                    }

                    setClipRect(screenGraphics, 0, 0, screenWidth2, screenHeight2);
                }
            } else {
                sprites[font].drawString(screenGraphics, str, textX, textY, anchor);
            }

            active = false;

            needsLabelWrap = false;
        }

        sprites[font].setPalette(savedPalette);

    }

    /**
     * slot indexes actors, layers2 and sprites2. In a plain menu layer it equals the item's even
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
        // and advances a layers2 entry, and any other type draws the actor and its markers.
        if (animation == 255) {
            sprite.drawFrame(screenGraphics, animId, itemState[2] + offsetX, itemState[3] + offsetY, 0, 0, 0);
        } else if (layerType == 1) {
            layers2[slot].x = itemState[2] + offsetX;
            layers2[slot].y = itemState[3] + offsetY;

            layers2[slot].draw();
            // Only layers2 entries are advanced by frameDelta here; actors are drawn without an
            // update.
            layers2[slot].update(frameDelta);
        } else {
            actors[slot].x = itemState[2] + offsetX;
            actors[slot].y = itemState[3] + offsetY;

            actors[slot].draw();

            for (int k = 0; k < 3; k++) {
                // In mode 28 the flag bytes start nine items further on, and item 5 is skipped;
                // other modes skip item 9.
                int base = mode2 == 28 ? 9 : 0;
                int skipped = mode2 != 28 ? 9 : 5;
                // (slot / 2 + base) << 1 picks the item's byte. E.g. mode 28 and slot 4 give item
                // 2, base 9, and byte 22 + flagOffset.
                if (slot / 2 != skipped && (flagBytes[(slot / 2 + base << 1) + flagOffset] & (1 << k)) != 0) {
                    if (mode2 != 28) {
                        switch (k) {
                        case 0:
                            // The three markers sit 17 pixels apart (left, centre, right) and 8
                            // pixels below the item, adjusted by GameConfig offsets.
                            sprites2[slot * 3 + k].x = itemState[2] + offsetX - 17 - GameConfig.configValue042;
                            sprites2[slot * 3 + k].y = itemState[3] + offsetY + 8 + GameConfig.configValue043;

                            break;
                        case 1:
                            sprites2[slot * 3 + k].x = itemState[2] + offsetX;
                            sprites2[slot * 3 + k].y = itemState[3] + offsetY + 8 + GameConfig.configValue043;

                            break;
                        case 2:
                            sprites2[slot * 3 + k].x = itemState[2] + offsetX + 17 + GameConfig.configValue042;
                            sprites2[slot * 3 + k].y = itemState[3] + offsetY + 8 + GameConfig.configValue043;

                            break;
                        default:
                            break;
                        }
                    } else {
                        switch (k) {
                        case 0:
                            // In mode 28 the marker row is shifted 5 pixels left and sits 15
                            // pixels down, with its own GameConfig adjustments.
                            sprites2[slot * 3 + k].x = itemState[2] + offsetX - 5 - 17 - GameConfig.configValue044;
                            sprites2[slot * 3 + k].y = itemState[3] + offsetY + 15 + GameConfig.configValue046;

                            break;
                        case 1:
                            sprites2[slot * 3 + k].x = itemState[2] + offsetX - 5 - GameConfig.configValue045;
                            sprites2[slot * 3 + k].y = itemState[3] + offsetY + 15 + GameConfig.configValue046;

                            break;
                        case 2:
                            sprites2[slot * 3 + k].x = itemState[2] + offsetX - 5 + 17 + GameConfig.configValue044 - GameConfig.configValue047;
                            sprites2[slot * 3 + k].y = itemState[3] + offsetY + 15 + GameConfig.configValue046;

                            break;
                        default:
                            break;
                        }
                    }

                    sprites2[slot * 3 + k].draw();
                }
            }

            // In mode 28, each of the first five items whose number + 9 exceeds colorTable[1] also
            // gets the number TableData.stageIds[item] + 1, drawn with font 80.
            if (mode2 == 28 && slot / 2 < 5 && slot / 2 + 9 > colorTable[1]) {
                sprites[80].drawNumber(screenGraphics, TableData.stageIds[slot / 2] + 1, 10, 2, itemState[2] + offsetX - 5, itemState[3] + offsetY + 2 + GameConfig.configValue049, 0, true);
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

        // 255 means a static frame; otherwise an entry is positioned, drawn, and for layers2 also
        // advanced by frameDelta.
        if (animation == 255) {
            sprite.drawFrame(screenGraphics, animId, itemState[2] + offsetX, itemState[3] + offsetY, 0, 0, 0);
        } else if (depthLayer == 1) {
            layers2[depthLayer].x = itemState[2] + offsetX;
            layers2[depthLayer].y = itemState[3] + offsetY;
            layers2[depthLayer].draw();
            layers2[depthLayer].update(frameDelta);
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
        if (mapCells[layerId][0][0] == 206) {
            // List layer: rows built from three frame tables.
            busy2 = false;
            currentLayer = layerId;
            currentTemplate = 0;
            markA = frameLayerId;
            colStart = 0;
            // Row layouts come from three consecutive entries of layer frameLayerId, starting at
            // index 0.
            markC = 3;
            short[] itemState = mapLayers[layerId][0];

            frameTables = new short[markC][];

            for (int i = 0; i < markC; i++) {
                frameTables[i] = mapLayers[markA][colStart + i];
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

            activeIndex2 = -1;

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
                    int layer = currentLayer;
                    short[] template = mapLayers[currentLayer][currentTemplate];
                    short[] framedata = frameTables[f];
                    int extraLength = dataLength(204);
                    // The array writes up to index 14, so dataLength(204) must be at least 10.
                    short[] background = new short[extraLength + 5];
                    background[0] = 204;
                    background[1] = (short) layer;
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
        if (mapCells[layerId][0][6] == 0) {
            // Menu-layer dispatch.
            fullRedraw = false;
            activeIndex2 = -1;

            // debug text, built but never printed
            StringBuffer menuStuff = new StringBuffer();
            menuStuff.append("\tmenu ID: ").append(menuId);
            menuStuff = new StringBuffer();
            menuStuff.append("\tlayer ID: ").append(layerId);
            menuStuff = new StringBuffer();
            menuStuff.append("\tmenu template index: ").append(0);

            busy2 = true;
            currentLayer = layerId;
            currentTemplate = 0;
            markA = -1;
            colStart = -1;
            markC = -1;
            // From index 1, entries come in pairs: an odd index for item data and the next index
            // for its companion. A length of 7 gives 3 items, and the loop also stops at the first
            // null entry.
            int itemsNum = (mapLayers[layerId].length - 1) / 2;
            allocateArrays(false);

            for (int i = 0; i < itemsNum && (i << 1) + 1 < mapLayers[layerId].length && mapLayers[layerId][(i << 1) + 1] != null; i++) {
                int index = (i << 1) + 1;
                // cache item state at i offsets
                short[] menudata = buildItemState(layerId, index, mapLayers[layerId][index][2], mapLayers[layerId][index][3], mapLayers[layerId][index]);
                activeItems[index - 1] = menudata;

                // Modes 20 and 28 give each item its own actor and three markers on the item's
                // sheet, picking the animations from colorTable[0] and colorTable[1]; other modes
                // use resetItemSprite.
                if (mode2 == 20) {
                    actors[index - 1] = new Movement(spriteSheets[menudata[5]], 0, 0);
                    for (int k = 0; k < 3; k++) {
                        sprites2[(index - 1) * 3 + k] = new Movement(spriteSheets[menudata[5]], 0, 0);
                    }
                    // E.g. with colorTable {3, 11}, item 2 gets 25/61, item 5 gets 48, item 10
                    // gets 53/61, item 12 gets 24, and item 9 is overridden to 63 below.
                    if (i > colorTable[0] && (8 >= i || i - 1 >= colorTable[1])) {
                        if (i < 9) {
                            actors[index - 1].setAnimation(48, -1);
                        } else {
                            actors[index - 1].setAnimation(24, -1);
                        }
                    } else if (menudata[7] > -1) {
                        if (i <= colorTable[0]) {
                            if (i == 0) {
                                actors[index - 1].setAnimation(42, -1);

                                for (int k = 0; k < 3; k++) {
                                    sprites2[(index - 1) * 3 + k].setAnimation(62, -1);
                                }
                            } else {
                                actors[index - 1].setAnimation(25, -1);

                                for (int k = 0; k < 3; k++) {
                                    sprites2[(index - 1) * 3 + k].setAnimation(61, -1);
                                }
                            }
                        } else {
                            actors[index - 1].setAnimation(53, -1);

                            for (int k = 0; k < 3; k++) {
                                sprites2[(index - 1) * 3 + k].setAnimation(61, -1);
                            }
                        }
                    }

                    if (i == 9) {
                        actors[index - 1].setAnimation(63, -1);
                    }
                } else if (mode2 == 28) {
                    actors[index - 1] = new Movement(spriteSheets[menudata[5]], 0, 0);

                    for (int k = 0; k < 3; k++) {
                        sprites2[(index - 1) * 3 + k] = new Movement(spriteSheets[menudata[5]], 0, 0);
                    }

                    // Items below colorTable[1] - 8 get 53/61 when menudata[7] is not negative;
                    // the rest get 24, and item 5 is overridden to 63 below.
                    if (i < colorTable[1] - 9 + 1) {
                        if (menudata[7] > -1) {
                            actors[index - 1].setAnimation(53, -1);

                            for (int k = 0; k < 3; k++) {
                                sprites2[(index - 1) * 3 + k].setAnimation(61, -1);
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
                short[] menudata2 = mapLayers[layerId][index + 1];
                activeItems[index] = menudata2;
            }
            return;
        }
        // Branch where the layer has a non-zero type.
        fullRedraw = true;
        // Non-zero layer types are built by setupMenu from itemFlags, with a full redraw flagged.
        setupMenu(menuId, itemFlags, layerId, 0);
    }

    /**
     * Replaces layers2 with one slot per entry; only entries whose [6] is 255 get a Movement, so
     * other slots stay null and must not be drawn through layers2.
     */
    private static void initSelectSprites(short[][] itemDataSlice) {
        layers2 = new Movement[itemDataSlice.length];

        for (int i = 0; i < itemDataSlice.length; i++) {
            if (itemDataSlice[i][6] == 255) {
                layers2[i] = new Movement(spriteSheets[itemDataSlice[i][5]], 0, 0);

                // A negative [7] leaves the new Movement on its default animation.
                if (itemDataSlice[i][7] > -1) {
                    layers2[i].setAnimation(itemDataSlice[i][7], -1);
                }
            }
        }
    }
}
