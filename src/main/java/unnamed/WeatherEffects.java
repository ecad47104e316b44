/*
 * Draws full-screen overlay effects over a 240x320 area. render runs every frame and handles, in
 * order, a vertical bar wipe, snow, rain, closing or opening top and bottom bars, and a fade to or
 * from black. Each effect runs only while its slot in effectEnabled (2, 5, 6, 8, 10) is positive.
 * The start methods record those slots through setValue into the array that getValues returns. All
 * state is static, and snow and rain share the same particle arrays and wind timer.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import game.GameUtils;
import game.MainCanvas;

public final class WeatherEffects {
   /**
    * The particle arrays hold 30 entries, so snowCount and rainCount must stay at or below 30.
    */
   private static int snowCount = 30;
   private static int[] particleX = new int[30];
   private static int[] particleY = new int[snowCount];
   private static int[] dropSpeed = new int[snowCount];
   private static int[] drift = new int[snowCount];
   private static byte[] dropType = new byte[snowCount];
   private static int windSpeed;
   private static int windTimer;
   /**
    * On its first call each weather effect only seeds particles and draws nothing.
    */
   private static boolean snowInitialized = false;
   private static boolean rainInitialized = false;
   private static boolean weatherActive = true;
   private static int dropSpeedBase = 10;
   private static int driftBase = 3;
   private static int windTimerBase = 20;
   private static int rainCount = 30;
   private static int barProgress;
   private static int barMode;
   private static int transitionCounter;
   private static int transitionTimer;
   /**
    * render pre-increments wipeStep, so -1 makes the first drawn step 0.
    */
   private static int wipeStep = -1;
   private static byte wipeDirection;
   private static byte fadeDirection;
   private static int fadeStep;
   private static int fadeAlpha;
   public static int[] effectEnabled;
   private static int[] values;

   static {
      values = new int[19];
   }

   // The area arguments are ignored; the rain always covers the 240x320 screen.
   private static void drawRain(Graphics graphics, int x, int y, int width, int height) {
      // A fresh Random on each call; nextInt() % n can be negative, so every roll below ranges
      // over -(n-1)..n-1.
      Random random = new Random();
      int drop;
      if (!rainInitialized) {
         for(drop = 0; drop < rainCount; ++drop) {
            // Drops start 8 pixels apart, from x 0 up to 232.
            particleX[drop] = drop << 3;
            // Starting y ranges from -316 to 316; a roll of -50 gives -160, and the wrap below
            // repairs negatives after the first move.
            particleY[drop] = random.nextInt() % 100 * 320 / 100;
            dropSpeed[drop] = dropSpeedBase + random.nextInt() % 6;
            // 3 plus a roll of -4..4 gives drift 0..7 after abs.
            drift[drop] = Math.abs(driftBase + random.nextInt() % 5);
            // Only zero gives the short drop; any other value, negative ones included, draws a
            // long streak.
            dropType[drop] = (byte)(random.nextInt() % 6);
         }

         rainInitialized = true;
      } else {
         graphics.setColor(167, 167, 167);
         // windTimer is only counted down by the snow code, so while snow is off, rain rerolls
         // wind only once the timer is at or below 1. The new timer ranges over -59..99.
         if (weatherActive && windTimer <= 1) {
            windTimer = windTimerBase + random.nextInt() % 80;
            windSpeed = Math.abs(random.nextInt() % 5);
         }

         for(drop = 0; drop < rainCount; ++drop) {
            if (weatherActive) {
               if (dropType[drop] == 0) {
                  particleY[drop] += 5;
                  particleX[drop] -= 3;
               } else {
                  particleY[drop] += 7;
                  particleX[drop] -= 5;
               }

               // Adding the size before the modulo keeps values non-negative: y -10 becomes 310,
               // and x -5 becomes 235.
               particleY[drop] = (particleY[drop] + 320) % 320;
               particleX[drop] = (particleX[drop] + 240) % 240;
               int roll;
               // roll ranges -9..9, so only 9 raises drift while -9..1 lowers it; drift above 5
               // drops back to 4. Drift is not added to the drop's position here.
               if ((roll = random.nextInt() % 10) > 8) {
                  ++drift[drop];
               }

               if (roll < 2) {
                  --drift[drop];
               }

               if (drift[drop] < 0) {
                  drift[drop] = 0;
               }

               if (drift[drop] > 5) {
                  drift[drop] = 4;
               }
            }

            if (dropType[drop] == 0) {
               graphics.drawLine(particleX[drop], particleY[drop], particleX[drop] - 1, particleY[drop] + 1);
            } else {
               // The long streak reaches 7 left and 13 down, so near an edge it can extend past
               // the screen.
               graphics.drawLine(particleX[drop], particleY[drop], particleX[drop] - 7, particleY[drop] + 13);
            }
         }

      }
   }

   /**
    * Modes 0, 1 and 2 enable the bar slot and set the starting progress; mode 3 disables it; mode
    * 6 clears the screen and keeps the progress. Any other mode changes nothing.
    */
   public static void setTransition(int mode) {
      if (mode == 1) {
         barMode = 1;
         barProgress = 15;
         setValue(1, 8);
      } else if (mode == 2) {
         barMode = 2;
         barProgress = 0;
         setValue(1, 8);
      } else if (mode == 0) {
         barProgress = 0;
         barMode = 0;
         setValue(1, 8);
      } else if (mode == 3) {
         barMode = 3;
         transitionCounter = 0;
         transitionTimer = 0;
         barProgress = 0;
         setValue(0, 8);
      } else if (mode == 6) {
         GameUtils.clearScreen(MainCanvas.currentGraphics, 0, 0, 240);
         barMode = 6;
      }

   }

   /**
    * Resetting to -1 restarts the wipe at step 0 on the next render.
    */
   public static void startWipe(byte direction) {
      wipeStep = -1;
      wipeDirection = direction;
      setValue(1, 2);
   }

   /**
    * duration must be nonzero, or the division throws ArithmeticException. Duration 70 gives a
    * step of 255, a single frame; duration 700 gives 25, which reaches 255 on the eleventh frame
    * via the clamp. Direction 1 darkens from 0; any other value lightens from 255.
    */
   public static void startFade(byte direction, int unused, int duration) {
      if (direction == 1) {
         fadeAlpha = 0;
      } else {
         fadeAlpha = 255;
      }

      fadeDirection = direction;
      fadeStep = 17850 / duration;
      setValue(1, 10);
   }

   /**
    * A fade toward black stays enabled once clamped at 255, so this keeps returning true until the
    * slot is cleared.
    */
   public static boolean isFadedOut() {
      if (effectEnabled[10] > 0) {
         if (fadeAlpha == 255) {
            return true;
         }
      }

      return false;
   }

   /**
    * Indices outside 0..18 are ignored, and any value, zero included, is stored.
    */
   public static void setValue(int value, int index) {
      if (index >= 0) {
         if (index >= 19) {
            return;
         }

         values[index] = value;
         if (value > 0) {
            return;
         }
      }

   }

   /**
    * Returns the live array, so callers see and make later changes.
    */
   public static final int[] getValues() {
      return values;
   }

   public static void render(Graphics graphics) {
      // Vertical bar wipe
      if (effectEnabled[2] > 0) {
         // Steps 0..10 draw eleven frames, and the twelfth call disables the wipe. At direction 0,
         // step 0 gives bars 22 wide every 20 pixels, covering the whole width; they shrink to 2
         // at step 10. Other directions grow from 0 to 20.
         if (++wipeStep >= 0 && wipeStep < 11) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            int barWidth = wipeDirection == 0 ? 11 - wipeStep : wipeStep;

            for(int bar = 0; bar < 12; ++bar) {
               graphics.fillRect(bar * 20, 0, barWidth << 1, 320);
            }
         } else {
            setValue(0, 2);
            wipeDirection = -1;
         }
      }

      // Snow
      if (effectEnabled[5] > 0) {
         int height = 320;
         int width = 240;
         int originX = 0;
         int originY = 0;
         Random random = new Random();
         int flake;
         if (!snowInitialized) {
            for(flake = 0; flake < snowCount; ++flake) {
               // Starting coordinates can be negative, like the rain's, until the wrap after the
               // first move.
               particleX[flake] = random.nextInt() % 100 * (originX + width) / 100;
               particleY[flake] = random.nextInt() % 100 * (originY + height) / 100;
               // drift and dropType each fall in -1..1.
               drift[flake] = random.nextInt() % 2;
               dropType[flake] = (byte)(random.nextInt() % 2);
            }

            snowInitialized = true;
         } else {
            graphics.setColor(255, 255, 255);
            if (weatherActive) {
               if (windTimer > 1) {
                  --windTimer;
               } else {
                  // The new timer is 13..27. The loop below rerolls until windSpeed is -1 or 1, so
                  // snow never settles into still air.
                  windTimer = windTimerBase + random.nextInt() % 8;
                  windSpeed = random.nextInt() % 2;

                  for(; windSpeed == 0; windSpeed = random.nextInt() % 2) {
                     ;
                  }
               }
            }

            for(flake = 0; flake < snowCount; ++flake) {
               if (weatherActive) {
                  particleX[flake] += drift[flake];
                  ++particleY[flake];
                  particleX[flake] = (particleX[flake] + width) % width;
                  particleY[flake] = (particleY[flake] + height) % height;
                  // Only on frames when the timer is at or below 1 does each flake retarget: rolls
                  // of -7..-9 pick a random nonzero ±1, and all others follow windSpeed.
                  if (windTimer <= 1) {
                     int roll;
                     if ((roll = random.nextInt() % 10) < -6) {
                        drift[flake] = random.nextInt() % 2;

                        while(drift[flake] == 0) {
                           drift[flake] = random.nextInt() % 2;
                        }
                     } else {
                        drift[flake] = windSpeed;
                     }
                  }
               }

               // A nonzero type draws one pixel; a zero type draws a 2x2 outline.
               if (dropType[flake] != 0) {
                  graphics.drawLine(particleX[flake], particleY[flake], particleX[flake], particleY[flake]);
               } else {
                  graphics.drawRect(particleX[flake], particleY[flake], 1, 1);
               }
            }
         }
      }

      if (effectEnabled[6] > 0) {
         drawRain(graphics, 0, 0, 240, 320);
      }

      // Top and bottom black bars that close or open the screen
      if (effectEnabled[8] > 0) {
         // Mode 1 counts 15 down to 0 and then disables the bars through mode 3; mode 2 counts up
         // past 15 into mode 6, which clears the screen on every later frame instead of drawing
         // bars.
         if (barMode == 1) {
            --barProgress;
            if (barProgress < 0) {
               barProgress = 0;
               setTransition(3);
            }
         } else if (barMode == 2) {
            ++barProgress;
            if (barProgress > 15) {
               barProgress = 15;
               setTransition(6);
            }
         } else if (barMode == 0) {
            barProgress = 0;
            GameUtils.clearScreen(MainCanvas.currentGraphics, 0, 0, 240);
         }

         if (barMode == 6) {
            GameUtils.clearScreen(MainCanvas.currentGraphics, 0, 0, 240);
         }

         int topHeight = 0;
         int bottomHeight = 0;
         if (barMode == 2 || barMode == 1 || barMode == 0) {
            // Progress 15 gives heights 241 and 121, which overlap and cover all 320 rows;
            // progress 8 gives 128 and 64.
            int progress = barProgress > 15 ? 15 : barProgress;
            topHeight = progress * 241 / 15;
            bottomHeight = progress * 121 / 15;
         }

         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, topHeight);
         graphics.fillRect(0, 320 - bottomHeight, 240, bottomHeight);
      }

      // Full-screen fade to or from black
      if (effectEnabled[10] > 0) {
         // A fade toward black holds at 255; a fade out stops itself at 0.
         if (fadeDirection == 1) {
            fadeAlpha += fadeStep;
            if (fadeAlpha >= 255) {
               fadeAlpha = 255;
            }
         } else {
            fadeAlpha -= fadeStep;
            if (fadeAlpha <= 0) {
               fadeAlpha = 0;
               setValue(0, 10);
            }
         }

         // fadeAlpha goes in the top byte over black, so 128 yields 0x80000000; the width of 241
         // reaches one pixel past the screen.
         int color = fadeAlpha << 24;
         graphics.setClip(0, 0, 240, 320);
         GameUtils.fillAlphaRect(graphics, 0, 0, 241, 320, color);
      }

   }
}
