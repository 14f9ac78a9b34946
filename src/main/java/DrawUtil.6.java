/*
 * Loads a page of layout records from the archive "/8" and draws rectangle, sprite and other
 * record types onto screenGraphics. loadPage reads each record into a short array whose entries 0
 * to 4 are a shared header and whose later entries are a type-specific payload. The decoded
 * records stay in mapCells, while decodePage copies them into mapLayers, which renderPage reads. A
 * page must be loaded before renderPage is called for it, and screenGraphics must already be set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DrawUtil extends Canvas implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {
   public static int level;
   public static int mode2;
   public static int frameIndex;
   private static int[] indexTable;
   public static boolean exitRequested2;
   /**
    * Working copy of each page's records, indexed by page and then record; renderPage draws from
    * here.
    */
   private static short[][][] mapLayers;
   /**
    * Decoded records of each page, indexed by page and then record; decodePage copies from here,
    * so these arrays are left as first read.
    */
   private static short[][][] mapCells;
   private static short[][] frameTables;
   private static Movement[] sprites2;
   private static boolean busy2;
   private static int[] codeSeqE;
   private static Geometry[] layers;
   /**
    * Drawing target for renderPage; it stays null until assigned, so rendering before then fails.
    */
   public static Graphics screenGraphics = null;

   // Each record is a type byte and a common header, followed by a type-specific payload.
   private static void loadPage(int page, boolean refresh) {
      // A page that was loaded before is not read again: its working copy is only rebuilt from
      // mapCells.
      if(mapLayers[page] != null) {
         decodePage(page);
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
         mapCells[page] = new short[count][];
         mapLayers[page] = new short[count][];

         // Second pass: decode each record.
         for(int n = 0; n < count; ++n) {
            int type = data[offset] & 255;
            // getRecordSize gives payload fields, not bytes, because a short takes two bytes but
            // one field; type 204 has 15 payload bytes but 10 fields, so its array has length 15.
            int length = 5 + getRecordSize(type);
            mapCells[page][n] = new short[length];
            short[] record = mapCells[page][n];
            switch(type) {
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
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
               record[5] = (short)data[offset++];
               record[6] = (short)data[offset++];
               record[7] = (short)data[offset++];
               record[8] = (short)data[offset++];
               record[9] = (short)data[offset++];
               record[10] = (short)data[offset++];
               record[11] = (short)data[offset++];
               record[12] = (short)data[offset++];
               record[13] = (short)data[offset++];
               record[14] = (short)data[offset++];
               record[15] = (short)data[offset++];
               record[16] = (short)data[offset++];
               record[17] = (short)data[offset++];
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
         decodePage(page);
         releaseResources2();
      }
   }

   // Copies the loaded records of a page into its working layer.
   private static void decodePage(int page) {
      // Allocates new arrays on every call, so any changes made to a page's working records are
      // lost when the page is loaded again; the length comes from the type kept in entry 0.
      for(int n = mapCells[page].length - 1; n >= 0; --n) {
         int length = 5 + getRecordSize(mapCells[page][n][0]);
         mapLayers[page][n] = new short[length];

         for(int k = length - 1; k >= 0; --k) {
            mapLayers[page][n][k] = mapCells[page][n][k];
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
      for(int n = 0; n < mapLayers[page].length; ++n) {
         if(mapLayers[page][n] != null) {
            short[] item = mapLayers[page][n];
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
            // Types 206 and 208 both call renderSpecialItem with no arguments, so the record's
            // fields are not passed to it.
            case 206:
               renderSpecialItem();
               break;
            case 208:
               renderSpecialItem();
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
      drawMenuItem(text, mapLayers[7][itemIndex], 0, 0, -1);
   }
}
