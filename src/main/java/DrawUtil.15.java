/*
 * A full-screen MIDP canvas that runs a game loop and also offers fixed-point math and geometry
 * helpers. A thread started by startLoop repaints at a paced interval. Each paint snapshots and
 * ages the per-key counters, measures the frame time, and runs the numbered dispatchState
 * callbacks. When exitRequested2 is set, paint also drives and draws a two-button overlay menu.
 * Key events write only to keyState2, and paint copies it into prevKeyState, so every query sees
 * one stable snapshot per frame. The loop stops when exitFlag turns negative, and run then
 * releases buffers and destroys the midlet.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class DrawUtil extends Canvas implements OffsetConstants, MenuLayout, Pixelated, SpriteTable, Runnable, ScreenSize {
   public static int gameMode;
   public static int previousMode;
   public static int mode2;
   private static int lastScene;
   private static boolean paused;
   private static boolean animating;
   private static int frameCount;
   private static int currentTime;
   private static byte[] tileData;
   public static int frameIndex;
   public static int keyState;
   private static boolean lastFlag;
   private static int[] bufferInts;
   private static int[] stepTable;
   public static boolean gameOver;
   public static boolean jumpHeld;
   public static int selectedIndex;
   private static int nextState;
   public static boolean exitRequested2;
   private static boolean backPressed;
   public static int lastLoaded;
   private static int anchorZ;
   public static int decodedCount;
   private static boolean dirty;
   private static int lineHeight;
   private static int buttonX1;
   private static int buttonY1;
   private static int buttonX2;
   private static int buttonY2;
   private static int introTimer;
   public static byte[] flagBytes;
   public static byte[] drawBuffer;
   private static short[][][] mapLayers;
   private static short[][][] mapCells;
   private static short[][] activeItems;
   private static Movement[] actors;
   private static Movement[] sprites2;
   private static int hoverX;
   private static int hoverY;
   private static int clipWidth;
   private static int clipHeight;
   static TouchController hintPanel;
   static Animation[] actors2;
   private static int savedX2;
   private static int blinkCounter;
   private static boolean bonusUnlocked;
   public static Animation[] sprites;
   private static String title;
   private static int menuPage;
   public static boolean needsRedraw;
   private static int frameTick;
   private static long lastCallTimeMs;
   /**
    * Pixel buffer of GameConfig.ellipseMaxRows × ellipseMaxCols that holds the last rasterized
    * ellipse.
    */
   private static int[] bufferPixels;
   /**
    * These three fields hold the width, height and mode of the ellipse now in bufferPixels, not a
    * center or radius.
    */
   private static int cacheCenterX;
   private static int cacheCenterY;
   private static int cacheRadius;
   public static Graphics screenGraphics = null;
   private static Graphics mainGraphics = null;
   private static Graphics paintGraphics = null;
   /**
    * While true, run only sleeps and paint does no frame work.
    */
   static boolean hidden;
   /**
    * A negative value means the loop is stopped. startLoop sets it to 0, and any exception sets it
    * back to -1.
    */
   static int exitFlag;
   private static long lastVibrateTime;
   private static long lastPaintMs;
   private static boolean forceRedraw;
   static int screenWidth2 = 800;
   static int screenHeight2 = 480;
   private static Display display;
   /**
    * Re-entry guard, so resumeGame does not request a repaint from inside paint.
    */
   private static boolean inPaint;
   private static MIDlet midlet;
   /**
    * Target milliseconds per frame, used only while drawMode is negative.
    */
   private static int frameDelayMs = 66;
   private long lastTickMs;
   /**
    * 0 makes run yield between frames, a positive value is a fixed sleep, and a negative value
    * paces to frameDelayMs.
    */
   private static int drawMode = -1;
   /**
    * Milliseconds since the previous frame, clamped to 0..1000 in paint.
    */
   static int frameDelta;
   private static long lastFrameMs;
   private static int totalTimeMs;
   private static int frameTotal;
   private static byte[] prevKeyState;
   /**
    * Live key counters written by the key events. A positive value is the frames held (capped at
    * 126), a negative value marks a release, and 0 means idle.
    */
   private static byte[] keyState2;
   /**
    * While positive, key input is wiped every frame. Integer.MAX_VALUE is never counted down.
    */
   private static int timerMs;
   private static Hashtable cacheTable;
   private static Hashtable keyDefaults;
   private static int keyCount = 25;
   static Random random;
   /**
    * Written only when segmentIntersect returns 1.
    */
   static int hitX;
   static int hitY;
   private static int[] bootTableA;
   private static int[] bootTableB;
   static final int quarterSteps;
   static final int sinHalf;
   static final int sinThreeQuarter;
   static final int sinFull;
   private static final int scaleFactor;
   private static byte[][] cachedBytes;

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

      int baseX = left;
      int drawY = Animation.screenBottom - top - height;
      int drawX = baseX;
      if (cacheCenterX == width && cacheCenterY == height && cacheRadius == mode) {
         screenGraphics.drawRGB(bufferPixels, 0, GameConfig.ellipseMaxCols, drawY, drawX, height, width, true);
      } else {
         cacheCenterX = width;
         cacheCenterY = height;
         cacheRadius = mode;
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
         int cy = halfH;
         int rawMode = mode;
         int rx = halfW;
         int ry = halfH;
         int centerX = halfW;
         int centerY = cy;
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
         plotEllipseSpan(centerY, centerX, 0, rx, rawMode);

         while(ry2 * yPos > rx2 * x) {
            if (err >= 0) {
               err += fourRx2 * (x * 2 + 3) - fourRy2 * (yPos * 2 - 2);
               --yPos;
            } else {
               err += fourRx2 * (x * 2 + 3);
            }

            ++x;
            plotEllipseSpan(centerY, centerX, x, yPos, rawMode);
         }

         // Second region with the radii swapped. plotEllipseSpan gets its offsets in reverse
         // order, so both regions fill the same orientation.
         int yy = ry;
         int xx = 0;
         int err2 = rx2 - fourRx2 * ry + fourRy2;
         plotEllipseSpan(centerY, centerX, ry, 0, rawMode);

         while(rx2 * yy > ry2 * xx) {
            if (err2 >= 0) {
               err2 += fourRy2 * (xx * 2 + 3) - fourRx2 * (yy * 2 - 2);
               --yy;
            } else {
               err2 += fourRy2 * (xx * 2 + 3);
            }

            ++xx;
            plotEllipseSpan(centerY, centerX, yy, xx, rawMode);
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

      screenWidth2 = 800;
      screenHeight2 = 480;
      prevKeyState = new byte[keyCount];
      keyState2 = new byte[keyCount];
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
         lastVibrateTime = currentTimeMillis = System.currentTimeMillis();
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
         this.enterFullScreen();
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
               if (drawMode >= 0) {
                  if (drawMode == 0) {
                     Thread.yield();
                  } else {
                     Thread.sleep((long)drawMode);
                  }
               } else {
                  Thread.sleep(Math.max(1L, (long)frameDelayMs - (currentTimeMillis - lastTickMs)));
               }

               lastTickMs = System.currentTimeMillis();
            }
         }
      } catch (Exception e) {
         exitFlag = -1;
      }

      prevKeyState = null;
      keyState2 = null;
      cachedBytes = null;
      System.gc();
      midlet.notifyDestroyed();
   }

   public final void paint(Graphics graphics) {
      Graphics gfx = graphics;
      DrawUtil self = this;
      paintGraphics = gfx;
      // A gap of over 2 s between paints is handled as an interruption: pausing and then resuming
      // resets timing and keys.
      long elapsed = System.currentTimeMillis() - lastPaintMs;
      lastPaintMs = System.currentTimeMillis();
      if (elapsed > 2000L && lastPaintMs != 0L) {
         pauseGame();
         self.resumeGame();
      }

      if (!hidden && !inPaint) {
         inPaint = true;

         // Copies each counter into prevKeyState before aging it, so a snapshot of 1 means the key
         // went down this frame. A snapshot that is negative means it was released, and the live
         // value then resets to 0 on the next frame. Example: a press gives 1, this frame copies 1
         // and bumps it to 2, and the next frame copies 2.
         for(int idx = 0; idx < keyCount; ++idx) {
            prevKeyState[idx] = keyState2[idx];
            if (keyState2[idx] != 0) {
               if (keyState2[idx] < 0) {
                  keyState2[idx] = 0;
               } else if (keyState2[idx] < 126) {
                  ++keyState2[idx];
                  // keys from index 18 on are flagged as released right away
                  if (idx >= 18) {
                     keyState2[idx] = (byte)(-keyState2[idx]);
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
         if ((frameDelta = (int)((lastVibrateTime = System.currentTimeMillis()) - lastFrameMs)) < 0) {
            frameDelta = 0;
         }

         if (frameDelta > 1000) {
            frameDelta = 1000;
         }

         lastFrameMs = lastVibrateTime;
         totalTimeMs += frameDelta;
         ++frameTotal;

         try {
            mainGraphics = gfx;
            screenGraphics = gfx;
            if (hintPanel != null) {
               hintPanel.update();
            }

            // Scene switch order: state 3 runs for the leaving scene, then mode2 takes lastScene.
            // The animating flag then makes state 0 run with reset counters, before the usual
            // update (1) and draw (2).
            if (paused) {
               self.dispatchState(3);
               paused = false;
               animating = true;
               previousMode = mode2;
               mode2 = lastScene;
               lastScene = -1;
            }

            if (animating) {
               animating = false;
               frameCount = 0;
               currentTime = 0;
               self.dispatchState(0);
            }

            // Overlay input: introTimer counts from 1 to 2 over successive frames after key 18
            // with lastLoaded 0, then closes the overlay. findHeldKey returns the highest slot
            // whose snapshot shows a release.
            if (exitRequested2) {
               if (introTimer > 0 && introTimer < 2) {
                  ++introTimer;
               } else if (introTimer == 2) {
                  needsRedraw = false;
                  introTimer = 0;
                  nextState = 3;
                  backPressed = true;
               }

               int releasedKey;
               if ((releasedKey = findHeldKey()) == 18) {
                  if (anchorZ != 9) {
                     queueSound(28);
                  }

                  if (lastLoaded == 1) {
                     decodedCount = 1;
                  }

                  if (lastLoaded != 0) {
                     nextState = 3;
                     backPressed = true;
                  } else if (lastLoaded == 0) {
                     needsRedraw = true;
                     ++introTimer;
                  }
               }

               if (releasedKey == 19 && anchorZ != 9 && lastLoaded != 0) {
                  queueSound(26);
                  selectedIndex = -1;
               }

               // dirty is forced true just here, so the branch below fires whenever lastLoaded is
               // 1 and key 19 was released.
               dirty = true;
               if (lastLoaded == 1 && dirty && releasedKey == 19) {
                  backPressed = true;
                  nextState = 3;
                  selectedIndex = -1;
               }

               // If updateTransition clears exitRequested2, keys are wiped before the normal
               // update, so the key that closed the overlay is not seen again.
               updateTransition(true);
               if (!exitRequested2) {
                  clearKeyStates();
                  self.dispatchState(1);
               }
            } else {
               self.dispatchState(1);
            }

            ++frameCount;
            currentTime += frameDelta;
            Movement.tick();
            // The black full-screen clear happens only on request or right after a resume. Other
            // frames draw over the previous contents.
            if (needsRedraw || forceRedraw) {
               screenGraphics.setColor(0);
               int w = screenWidth2;
               int h = screenHeight2;
               fillRect(screenGraphics, 0, 0, w, h);
            }

            if (exitRequested2) {
               needsRedraw = true;
               // The condition is always true, so the state draw and overlay run on every overlay
               // frame.
               if (true != false || forceRedraw) {
                  self.dispatchState(2);
                  int w = screenWidth2;
                  // With w equal to screenWidth2, x0 evaluates to 0, so the clip covers the whole
                  // screen.
                  int x0 = screenWidth2 - w >> 1;
                  int h = screenHeight2;
                  setClipRect(screenGraphics, x0, 0, w, h);
                  int titleY = Pixelated.menuTitleY;
                  if (lastLoaded == 0) {
                     Animation panel = actors2[1];
                     panel.draw(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                     sprites[80].setStyle(2);
                     Animation titleAnim = sprites[80];
                     String titleText = title;
                     int cx = screenWidth2 >> 1;
                     titleAnim.drawString(screenGraphics, titleText, cx, titleY, 3, 0, titleText.length());
                     drawBlinking();
                  } else if (lastLoaded == 1) {
                     Animation panel = actors2[1];
                     panel.draw(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                     // Spacing is read before the title and written back after, so the title draw
                     // leaves the shared font's spacing as it found it.
                     int savedSpacing = sprites[80].getSpacing();
                     Animation titleAnim = sprites[80];
                     titleAnim.spacing = savedSpacing;
                     sprites[80].setStyle(0);
                     Animation titleFont = sprites[80];
                     String titleText = title;
                     int cx = screenWidth2 >> 1;
                     titleFont.drawString(screenGraphics, titleText, cx, titleY, 3, 0, titleText.length());
                     sprites[80].spacing = savedSpacing;
                     // Two buttons sit at one quarter and three quarters of the width.
                     // decodedCount 1 highlights the first with style 1, and decodedCount 0
                     // highlights the second.
                     buttonX1 = screenWidth2 >> 2;
                     buttonY1 = titleY + 25 + GameConfig.menuButton1OffsetY + (lineHeight >> 1);
                     sprites[80].setStyle(0);
                     if (decodedCount == 1) {
                        sprites[80].setStyle(1);
                     }

                     updateAnimation(0, decodedCount, 1, 17, 18, 19, buttonX1, buttonY1, sprites[80], getLabel(6).toUpperCase());
                     buttonX2 = (screenWidth2 >> 2) * 3;
                     buttonY2 = titleY + 50 + GameConfig.menuButton2OffsetY + (lineHeight >> 1);
                     sprites[80].setStyle(0);
                     if (decodedCount == 0) {
                        sprites[80].setStyle(1);
                     }

                     updateAnimation(1, decodedCount, 0, 11, 12, 13, buttonX2, buttonY2, sprites[80], getLabel(7).toUpperCase());
                     sprites[80].setStyle(0);
                  }

                  // The soft-key values are saved, replaced for the overlay's updateMainMenu call,
                  // and restored right after, so the overlay's setup does not leak into game
                  // state.
                  int frameIdx = frameIndex;
                  int savedKeyState = keyState;
                  boolean lastFlagSave = lastFlag;
                  if (lastLoaded == 1) {
                     if (anchorZ == 9) {
                        setPending(-4, 0, true);
                     } else {
                        setPending(2, 0, true);
                     }
                  } else {
                     setPending(-1, 1, true);
                  }

                  updateMainMenu();
                  setPending(savedKeyState, frameIdx, lastFlagSave);
                  needsRedraw = false;
               }
            } else {
               self.dispatchState(2);
               updateMainMenu();
            }

            // Cleared at the end of every frame, so a hover position lasts only one frame.
            hoverX = -1;
            hoverY = -1;
            ++frameTick;
            // A gap between frames longer than GameConfig.callInterruptMs is handled as an
            // incoming interruption, by running hideNotify and then showNotify.
            if (GameConfig.callInterruptMs > 0) {
               long now;
               long elapsedCall;
               if ((elapsedCall = (now = System.currentTimeMillis()) - lastCallTimeMs) > (long)GameConfig.callInterruptMs && lastCallTimeMs != 0L) {
                  System.out.println("call interrupt");
                  self.hideNotify();
                  self.showNotify();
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
      byte keyIndex = getKeyState(keyCode);
      if (keyState2 == null) {
         return;
      } else if (keyState2[keyIndex] > 0) {
         return;
      } else {
         if (keyState2[keyIndex] < 0) {
            keyState2[keyIndex] = 0;
         }

         if (keyState2[keyIndex] < 126) {
            ++keyState2[keyIndex];
         }
      }
   }

   /**
    * Negating the hold count lets paint report the release on the next frame. A release for a slot
    * that is not held is ignored.
    */
   protected final void keyReleased(int keyCode) {
      byte keyIndex = getKeyState(keyCode);
      if (keyState2 == null) {
         return;
      } else {
         if (keyState2[keyIndex] > 0) {
            byte[] states = keyState2;
            states[keyIndex] = (byte)(-states[keyIndex]);
         }
      }
   }

   /**
    * Maps a device key code to a slot and replaces any earlier mapping. cacheTable must already
    * exist.
    */
   private static void putKeyOverride(boolean flag, int keyCode, int keyIndex) {
      Integer key = new Integer(keyCode);
      Hashtable table;
      Integer existing;
      if ((existing = (Integer)(table = cacheTable).get(key)) != null) {
         table.remove(key);
      }

      table.put(key, new Integer(keyIndex));
   }

   /**
    * Looks up the slot in cacheTable first, then in keyDefaults, and returns slot 0 when neither
    * has the key. keyDefaults must be non-null whenever cacheTable is.
    */
   private static byte getKeyState(int keyCode) {
      Integer key = new Integer(keyCode);
      if (cacheTable == null) {
         return 0;
      } else {
         Integer found;
         if ((found = (Integer)cacheTable.get(key)) != null) {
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
      if (prevKeyState != null && keyState2 != null) {
         for(int idx = 0; idx < keyCount; ++idx) {
            prevKeyState[idx] = 0;
            keyState2[idx] = 0;
         }
      }
   }

   /**
    * The argument is a slot index, 0..keyCount-1, not a device code. Returns true on every frame
    * the key is down.
    */
   public static boolean isKeyPressed(int keyCode) {
      if (prevKeyState[keyCode] > 0) {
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

         if (prevKeyState[idx] == 1) {
            return idx;
         }
      }
   }

   /**
    * Returns the highest slot whose snapshot is negative, that is, released since the last frame,
    * or -1 if there is none.
    */
   public static int findHeldKey() {
      int idx = keyCount;

      while(true) {
         --idx;
         if (idx < 0) {
            return -1;
         }

         if (prevKeyState[idx] < 0) {
            return idx;
         }
      }
   }

   /**
    * Returns true only on the first frame of a press, when the snapshot is exactly 1.
    */
   public static boolean isKeyHeld(int keyCode) {
      if (prevKeyState[keyCode] == 1) {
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
    * Folds any angle into an index of 0..quarterSteps in bootTableA, using symmetry and negating
    * in the two middle ranges. The table therefore stores one quarter of a period. The mask
    * requires sinFull to be a power of two.
    */
   static int fixedSin(int angle) {
      if (angle < 0) {
         angle = -angle;
      }

      int wrapped;
      int index;
      if ((wrapped = angle & sinFull - 1) <= quarterSteps) {
         return bootTableA[wrapped];
      } else if (wrapped < sinHalf) {
         index = sinHalf - wrapped;
         return -bootTableA[index];
      } else if (wrapped <= sinThreeQuarter) {
         index = wrapped - sinHalf;
         return -bootTableA[index];
      } else {
         index = sinFull - wrapped;
         return bootTableA[index];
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
         int cosVal;
         return ((cosVal = fixedSin(quarterSteps - angle)) << 8) / sinVal;
      }
   }

   /**
    * Each 2-bit shift of the input is matched by a 1-bit shift of the output, since sqrt(v) =
    * sqrt(v/4^k)·2^k. This keeps table indices at most 255. Example: 300 reads bootTableB[75] >>
    * 3, because 300 >> 2 = 75. Negative input returns 0.
    */
   static int fixedSqrt(int value) {
      if (value >= 65536) {
         if (value >= 16777216) {
            if (value >= 268435456) {
               if (value >= 1073741824) {
                  return bootTableB[value >> 24] << 8;
               } else {
                  return bootTableB[value >> 22] << 7;
               }
            } else if (value >= 67108864) {
               return bootTableB[value >> 20] << 6;
            } else {
               return bootTableB[value >> 18] << 5;
            }
         } else if (value >= 1048576) {
            if (value >= 4194304) {
               return bootTableB[value >> 16] << 4;
            } else {
               return bootTableB[value >> 14] << 3;
            }
         } else if (value >= 262144) {
            return bootTableB[value >> 12] << 2;
         } else {
            return bootTableB[value >> 10] << 1;
         }
      } else if (value >= 256) {
         if (value >= 4096) {
            if (value >= 16384) {
               return bootTableB[value >> 8];
            } else {
               return bootTableB[value >> 6] >> 1;
            }
         } else if (value >= 1024) {
            return bootTableB[value >> 4] >> 2;
         } else {
            return bootTableB[value >> 2] >> 3;
         }
      } else {
         return value >= 0 ? bootTableB[value] >> 4 : 0;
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
      long dx12 = (long)(x2 - x1);
      long dx34 = (long)(x3 - x4);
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

      long dy12 = (long)(y2 - y1);
      long dy34 = (long)(y3 - y4);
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
      long dx13 = (long)(x1 - x3);
      long dy13 = (long)(y1 - y3);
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
         hitX = (int)((long)x1 + (offX + ((offX ^ denom) >= 0L ? denom >> 1 : -denom >> 1)) / denom);
         long offY = numA * dy12;
         hitY = (int)((long)y1 + (offY + ((offY ^ denom) >= 0L ? denom >> 1 : -denom >> 1)) / denom);
         return 1;
      }
   }

   /**
    * Multiplies by scaleFactor as an 8.8 fixed-point factor and rounds to nearest. Example: value
    * 10 with scaleFactor 384 gives (3840 + 128) >> 8 = 15.
    */
   static final int fixedScale(int value) {
      return (int)((long)value * (long)scaleFactor + 128L >> 8);
   }
}
