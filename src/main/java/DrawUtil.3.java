/*
 * Builds a level from numbered data blocks and draws the soft-key buttons over the game screen.
 * loadMap sizes the viewport in whole tiles, loads up to four layers through Movement according to
 * the level's five entries in compressedData, then reads the map size and tile grid that tileAt
 * queries. parseScript turns a packed record stream into Geometry objects, scales their
 * resolution-dependent fields by GameConfig ratios, and sizes drawBuffer from the objects it
 * created. setPending and clearPending store the key state that updateMainMenu reads to choose
 * which button frames to draw.
 */
import javax.microedition.lcdui.Canvas;

public final class DrawUtil extends Canvas implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {
	public static int level;
	public static boolean isPlaying;
	public static int stage;

	public static int mode2;

	public static boolean paused;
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
	/**
	 * frameIndex and keyState hold -1 when nothing is pending; clearPending restores that state
	 * and setPending overwrites it.
	 */
	public static int frameIndex;
	public static int keyState;
	private static boolean lastFlag;
	private static int[] bufferInts;
	private static int[] stepTable;
	private static byte[] layerShifts;
	/**
	 * Five entries per level, read at level * 5 + k; an entry of -1 means the level lacks item k,
	 * so loadMap and initSprites skip it.
	 */
	private static byte[] compressedData;
	private static int[] elapsedTicks;
	private static int[] activeMenu;
	public static boolean exitRequested2;
	/**
	 * Allocated only while still null, so the first parseScript call fixes its length.
	 */
	public static byte[] drawBuffer;

	private static short[][][] mapCells;
	private static short[][] frameTables;
	private static Movement[] actors;

	static int phase;
	private static int clipWidth;
	private static int clipHeight;
	static TouchController hintPanel;
	static Animation[] actors2;
	static int animCounter;
	static boolean busy;
	private static Geometry[] layers;
	public static Animation[] sprites;

	/**
	 * Default screen size; updateMainMenu anchors button sprites to its corners.
	 */
	static int screenWidth2 = 800;
	static int screenHeight2 = 480;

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
	 * Expects compressedData and the sprites entries 83, 84, 86 and 87 to be set, and reads the
	 * current level.
	 */
	private static void loadMap() {
		int width = screenWidth2;
		int height = screenHeight2;
		// A size that is not a whole number of tiles gets one more tile so the partial edge tile
		// is covered; with a tile width of 24, 800 leaves 8 over and becomes 824.
		if(width % ButtonLayout.buttonBase != 0) {
			width += ButtonLayout.buttonBase;
		}

		if(height % ButtonLayout.buttonHeight != 0) {
			height += ButtonLayout.buttonHeight;
		}

		Movement.initViewport(width, height, ButtonLayout.buttonBase, ButtonLayout.buttonHeight);
		boolean flag = false;
		byte[] buffer = new byte[80000];
		int slot;
		// Layer 4 loads first because its sprite size decides the flag passed to layer 0. The flag
		// is true only when layerInfo[4][5] and [4][6] are both positive, and layer 0 then
		// receives false. Each layer reads three consecutive blocks: header, table and one more,
		// here 16, 14 and 15.
		if(compressedData[level * 5 + 4] != -1) {
			int id = 16;
			byte[] header = decodeBlock(16);
			int tableId = 14;
			byte[] table = decodeBlock(14);
			int extra = 15;
			Movement.loadLayer(4, header, table, decodeBlock(15), sprites[87], true, 16, 1, 1);
			spriteWidth = Movement.layerInfo[4][5];
			spriteHeight = Movement.layerInfo[4][6];
			flag = spriteWidth > 0 && spriteHeight > 0;
		}

		if(compressedData[level * 5 + 1] != -1) {
			int id = 4;
			byte[] header = decodeBlock(4);
			int tableId = 2;
			byte[] table = decodeBlock(2);
			int extra = 3;
			Movement.loadLayer(0, header, table, decodeBlock(3), sprites[83], !flag, 16, 0, 0);
			Movement.configureLayer(0, 1, 1);
			// Layers 0, 1 and 3 all attach the same 80000-byte buffer allocated above.
			Movement.attachBuffer(0, buffer);
		}

		if(compressedData[level * 5 + 2] != -1) {
			int id = 7;
			byte[] header = decodeBlock(7);
			int tableId = 5;
			byte[] table = decodeBlock(5);
			int extra = 6;
			Movement.loadLayer(1, header, table, decodeBlock(6), sprites[84], false, 16, 0, 0);
			Movement.configureLayer(1, 1, 1);
			Movement.attachBuffer(1, buffer);
		}

		if(compressedData[level * 5 + 3] != -1) {
			int id = 13;
			byte[] header = decodeBlock(13);
			int tableId = 11;
			byte[] table = decodeBlock(11);
			int extra = 12;
			Movement.loadLayer(3, header, table, decodeBlock(12), sprites[86], false, 16, 0, 0);
			Movement.configureLayer(3, 1, 1);
			Movement.attachBuffer(3, buffer);
		}

		int id = 10;
		byte[] header;
		// Bytes 0 and 2 of block 10 hold the map width and height in tiles. The pixel size is
		// tiles times tile size, so 50 tiles of width 24 give 1200 pixels.
		mapWidth = readShort(header = decodeBlock(10), 0);
		mapHeight = readShort(header, 2);
		pixelWidth = mapWidth * ButtonLayout.buttonBase;
		pixelHeight = mapHeight * ButtonLayout.buttonHeight;
		slot = 8;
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
			int start = pos;
			byte[] dataRef = data;
			int type = data[start] & 255;
			int id = readShort(data, ++pos);
			pos += 2;
			id &= '\uffff';
			short fieldA = readShort(data, pos);
			pos += 2;
			short fieldB = readShort(data, pos);
			pos += 2;
			int countPos = pos;
			byte[] dataCopy = data;
			int count = data[countPos] & 255;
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
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					values[8] = values[8] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 11:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 12:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 13:
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					values[8] = values[8] * GameConfig.configValue012 / GameConfig.configValue013;
					values[9] = values[9] * GameConfig.configValue012 / GameConfig.configValue013;
					values[10] = values[10] * GameConfig.configValue012 / GameConfig.configValue013;
					values[11] = values[11] * GameConfig.configValue008 / GameConfig.configValue009;
					break;
				case 14:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 17:
					values[11] = values[11] * GameConfig.configValue008 / GameConfig.configValue009;
					values[12] = values[12] * GameConfig.configValue008 / GameConfig.configValue009;
					break;
				case 20:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					values[8] = values[8] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 21:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 23:
					// For type 23 the kind of object comes from values[6]; only kinds 0, 7, 9 and
					// 10 are scaled, and any other kind passes through unchanged.
					switch(values[6]) {
						case 0:
						case 9:
						case 10:
							values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
							values[8] = values[8] * GameConfig.configValue012 / GameConfig.configValue013;
							values[9] = values[9] * GameConfig.configValue012 / GameConfig.configValue013;
							values[10] = values[10] * GameConfig.configValue012 / GameConfig.configValue013;
							break;
						case 7:
							values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
							values[8] = values[8] * GameConfig.configValue012 / GameConfig.configValue013;
							// A -1 in values[9] is left as is, so it stays exactly -1 instead of
							// being scaled.
							if(values[9] != -1) {
								values[9] = values[9] * GameConfig.configValue012 / GameConfig.configValue013;
							}

							values[10] = values[10] * GameConfig.configValue012 / GameConfig.configValue013;
					}
					break;
				case 28:
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					values[8] = values[8] * GameConfig.configValue012 / GameConfig.configValue013;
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
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 39:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					values[8] = values[8] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 42:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					values[8] = values[8] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 43:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 46:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					values[8] = values[8] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 47:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 48:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 52:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					values[8] = values[8] * GameConfig.configValue008 / GameConfig.configValue009;
					break;
				case 54:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					values[8] = values[8] * GameConfig.configValue012 / GameConfig.configValue013;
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
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 59:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					values[8] = values[8] * GameConfig.configValue008 / GameConfig.configValue009;
					break;
				case 61:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					values[10] = values[10] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 62:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					values[8] = values[8] * GameConfig.configValue012 / GameConfig.configValue013;
					values[9] = values[9] * GameConfig.configValue012 / GameConfig.configValue013;
					values[10] = values[10] * GameConfig.configValue012 / GameConfig.configValue013;
					values[11] = values[11] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 64:
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 65:
					values[6] = values[6] * GameConfig.configValue010 / GameConfig.configValue011;
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 69:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					break;
				case 71:
					values[6] = values[6] * GameConfig.configValue012 / GameConfig.configValue013;
					values[7] = values[7] * GameConfig.configValue012 / GameConfig.configValue013;
					values[8] = values[8] * GameConfig.configValue012 / GameConfig.configValue013;
					values[9] = values[9] * GameConfig.configValue012 / GameConfig.configValue013;
			}

			// Types 1 and 2 are built here and added to Geometry lists 1 and 2. Their stats field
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
				entity.stats = values;
				Geometry.addToList(entity, 1);
			} else if(type == 2) {
				Geometry entity;
				(entity = new Geometry()).kind = type;
				entity.entityId = values[0];
				entity.posX = values[1];
				entity.posY = values[2];
				entity.facing = values[3];
				entity.allocateArrays();
				entity.stats = values;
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

		if(drawBuffer == null) {
			drawBuffer = new byte[size];
		}

	}

	/**
	 * Stores the pending state that updateMainMenu reads on each call until clearPending resets
	 * it.
	 */
	public static void setPending(int key, int frame, boolean flag) {
		frameIndex = frame;
		keyState = key;
		lastFlag = flag;
	}

	/**
	 * Draws the right soft key at the bottom-right corner and, in some modes, the left soft key at
	 * the bottom-left. The pressed frame is chosen whenever hintPanel reports the matching button
	 * as pressed.
	 */
	private static void updateMainMenu() {
		if(keyState != -1) {
			// Key state 5 uses frames 19 and 20 of actors2[0]; frame 20 is drawn while button 13
			// is held.
			if(keyState == 5) {
				if(actors2[0] != null) {
					int offsetX = actors2[0].getFrameWidth(19);
					int offsetY = actors2[0].getFrameHeight(19);
					if(hintPanel != null && hintPanel.isButtonPressed(13)) {
						// The frame's width and height are subtracted from the screen size so the
						// sprite's corner meets the screen corner: a 60-pixel-wide frame lands at
						// x = 800 - 60 = 740.
						drawSpriteAt(actors2[0], 20, screenWidth2 - offsetX, screenHeight2 - offsetY);
					} else {
						drawSpriteAt(actors2[0], 19, screenWidth2 - offsetX, screenHeight2 - offsetY);
					}
				}
			} else {
				// This return also skips the left-key drawing below, so these modes show no
				// buttons at all.
				if(exitRequested2 && (mode2 == 6 || mode2 == 8 || mode2 == 20 || mode2 == 28 || mode2 == 23) || mode2 == 11 || mode2 == 22 || mode2 == 12 || mode2 == 13 || mode2 == 3) {
					return;
				}

				int offsetX;
				int offsetY;
				// Mode 6 uses frames 1 and 2 of actors2[1]; the other modes use frames 3 and 4.
				// Both measure their offset from the unpressed frame.
				if(mode2 == 6) {
					if(actors2[1] != null) {
						offsetX = actors2[1].getFrameWidth(actors2[1].getFrameId(1, 0));
						offsetY = actors2[1].getFrameHeight(actors2[1].getFrameId(1, 0));
						if(hintPanel != null && hintPanel.isButtonPressed(13) && (phase == 1 || phase == 3)) {
							drawSpriteRight(actors2[1], 2, screenWidth2 - offsetX, screenHeight2 - offsetY);
						} else {
							drawSpriteRight(actors2[1], 1, screenWidth2 - offsetX, screenHeight2 - offsetY);
						}
					}
				} else if(actors2[1] != null) {
					offsetX = actors2[1].getFrameWidth(actors2[1].getFrameId(3, 0));
					offsetY = actors2[1].getFrameHeight(actors2[1].getFrameId(3, 0));
					if(hintPanel != null && hintPanel.isButtonPressed(13) && (phase == 1 || phase == 3)) {
						drawSpriteRight(actors2[1], 4, screenWidth2 - offsetX, screenHeight2 - offsetY);
					} else if(hintPanel != null && hintPanel.isButtonPressed(13) && (stage == 12 || mode2 == 23)) {
						drawSpriteRight(actors2[1], 4, screenWidth2 - offsetX, screenHeight2 - offsetY);
					} else {
						drawSpriteRight(actors2[1], 3, screenWidth2 - offsetX, screenHeight2 - offsetY);
					}
				}
			}
		}

		// The left key is drawn at x = 0 only in mode 15 during stages 27 or 17, or in mode 23,
		// with frame 24 while button 12 is held and frame 23 otherwise.
		if(frameIndex != -1) {
			if(exitRequested2 && mode2 == 23) {
				return;
			}

			if(mode2 == 15 && (stage == 27 || stage == 17)) {
				int offsetY = actors2[1].getFrameHeight(actors2[1].getFrameId(23, 0));
				if(hintPanel != null && hintPanel.isButtonPressed(12)) {
					System.out.println("---paint left softkey33333333333333----");
					drawSpriteRight(actors2[1], 24, 0, screenHeight2 - offsetY);
				} else {
					drawSpriteRight(actors2[1], 23, 0, screenHeight2 - offsetY);
				}
			} else if(mode2 == 23) {
				if(actors2[1] == null) {
					return;
				}

				int offsetY = actors2[1].getFrameHeight(actors2[1].getFrameId(23, 0));
				if(hintPanel != null && hintPanel.isButtonPressed(12)) {
					drawSpriteRight(actors2[1], 24, 0, screenHeight2 - offsetY);
				} else {
					drawSpriteRight(actors2[1], 23, 0, screenHeight2 - offsetY);
				}
			}

		}
	}

	public static void clearPending() {
		keyState = -1;
		frameIndex = -1;
		lastFlag = false;
	}

	/**
	 * Creates Geometry objects 506 first and 500 last. In between it creates 501, 502, 505 and 504
	 * only when this level's entries 0, 1, 4 and 3 in compressedData are not -1. Every call
	 * receives the same params array.
	 */
	private static void initSprites() {
		int[] params = new int[]{-10, 0, 0, -1, 196608, 0};
		Geometry.create(506, params).getParam(-1);
		if(compressedData[level * 5] != -1) {
			Geometry.create(501, params).getParam(-1);
		}

		if(compressedData[level * 5 + 1] != -1) {
			Geometry.create(502, params).getParam(-1);
		}

		if(compressedData[level * 5 + 4] != -1) {
			Geometry.create(505, params).getParam(-1);
		}

		if(compressedData[level * 5 + 3] != -1) {
			Geometry.create(504, params).getParam(-1);
		}

		Geometry.create(500, params).getParam(-1);
	}
}
