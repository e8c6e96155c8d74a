/*
 * Static helper toolkit for a MIDP game that draws on a Graphics object, decodes packed resource
 * files, persists byte records in a RecordStore and watches key input for typed sequences. Every
 * method first compares gateA with SplashCanvas.seedTable[18] or gateB with seedTable[19], and on
 * a mismatch returns at once with nothing drawn or with null, 0 or false. The drawing helpers
 * build on each other: the aligned image and text helpers compute a top-left corner with
 * alignX/alignY and then call drawRotatedImage or drawOutlinedString. Shared static state ties the
 * calls together: loadResources fills resourceBlocks, which getResourceImage and getResourceBytes
 * then index, and resetHistory must run before pushKeyCode and matchesSequence use inputHistory.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class CanvasUtils {

   /**
    * Must be set before loadResources or readResourceEntry, whose
    * getClass().getResourceAsStream(path) call goes through this object.
    */
   public static MIDlet midlet;
   /**
    * Shared by every text helper; setFontSize replaces it and keeps fontHeight in step with it.
    */
   public static Font font;
   public static int fontHeight;
   public static int counter = 0;
   /**
    * gateA and gateB are the two values that the methods' guards compare with seedTable[18] and
    * seedTable[19].
    */
   public static int gateA = 14401;
   public static int gateB = 19849;
   /**
    * Holds the decoded entries from the last loadResources call; getResourceImage and
    * getResourceBytes index into it, and clearResources drops it.
    */
   public static byte[][] resourceBlocks;
   public static int loadingTarget = 0;
   private static Random random;
   /**
    * Key codes pushed since the last reset, oldest first; it is null until resetHistory first
    * runs.
    */
   private static byte[] inputHistory;
   /**
    * Number of consecutive zero key codes seen since the last real key; matchesSequence only
    * matches while this is 0.
    */
   private static byte repeatCount;

   public static final void fillColorRect(Graphics graphics, int x, int y, int width, int height, int color) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return;
      } else {
         // The top byte is alpha: fully opaque colors use plain fillRect, partly transparent ones
         // go through drawRGB with alpha processing, and an alpha of 0 draws nothing.
         if((color & -16777216) == -16777216) {
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
         } else if((color & -16777216) != 0) {
            int[] row;
            (row = new int[width])[0] = color;

            // fill the row by doubling the already copied part
            int filled;
            // Each pass copies the filled prefix onto the next stretch, so width 10 fills 1, 2, 4,
            // 8 and then 10 slots in four copies.
            for(filled = 1; filled < row.length; filled += filled) {
               System.arraycopy(row, 0, row, filled, filled + filled > row.length?row.length - filled:filled);
            }

            try {
               // A scan length of 0 makes drawRGB reuse the single row for every one of the height
               // lines.
               graphics.drawRGB(row, 0, 0, x, y, width, height, true);
            } catch (RuntimeException e) {
               // scan length 0 not supported: draw line by line
               int line = height;

               while(true) {
                  --line;
                  if(line < 0) {
                     return;
                  }

                  // Draws from the bottom line upward, one row per call, until line drops below 0.
                  graphics.drawRGB(row, 0, width, x, y + line, width, 1, true);
               }
            }
         }

      }
   }

   public static final void drawFrame(Graphics graphics, int x, int y, int width, int height, int thickness, int color) {
      if(gateA != SplashCanvas.seedTable[18]) {
         return;
      } else {
         // The four strips overlap nowhere: top and bottom stop short by thickness on opposite
         // ends, and the sides start below the top and end above the bottom, so a translucent
         // color blends every pixel once.
         fillColorRect(graphics, x, y, width - thickness, thickness, color);
         fillColorRect(graphics, x + width - thickness, y, thickness, height - thickness, color);
         fillColorRect(graphics, x + thickness, y + height - thickness, width - thickness, thickness, color);
         fillColorRect(graphics, x, y + thickness, thickness, height - thickness, color);
      }
   }

   public static final void drawColoredLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return;
      } else {
         graphics.setColor(color);
         graphics.drawLine(x1, y1, x2, y2);
      }
   }

   public static final void drawEllipseOutline(Graphics graphics, int centerX, int centerY, int width, int height, int startAngle, int arcAngle, int color) {
      if(gateA != SplashCanvas.seedTable[18]) {
         return;
      } else {
         graphics.setColor(color);
         // drawArc covers width+1 by height+1 pixels, so the 1 is taken off to match the box that
         // fillEllipse fills.
         graphics.drawArc(centerX - (width >> 1), centerY - (height >> 1), width - 1, height - 1, 0, 360);
      }
   }

   public static final void fillEllipse(Graphics graphics, int centerX, int centerY, int width, int height, int startAngle, int arcAngle, int color) {
      if(gateA != SplashCanvas.seedTable[18]) {
         return;
      } else {
         graphics.setColor(color);
         graphics.fillArc(centerX - (width >> 1), centerY - (height >> 1), width, height, 0, 360);
      }
   }

   public static final void fillPolygon(Graphics graphics, int[] xs, int[] ys, int color) {
      if(gateA != SplashCanvas.seedTable[18]) {
         return;
      } else {
         graphics.setColor(color);
         // Fans out from vertex 0: for four vertices last is 2 and triangles (0,2,3) and (0,1,2)
         // are filled; fewer than three vertices fill nothing.
         int last = xs.length - 2;

         // triangle fan around the first vertex
         for(int i = last; i > 0; --i) {
            graphics.fillTriangle(xs[0], ys[0], xs[i], ys[i], xs[i + 1], ys[i + 1]);
         }

      }
   }

   public static final void drawJaggedLine(Graphics graphics, int startX, int startY, int endX, int endY, int reservedX, int reservedY, int reservedFlags, int color) {
      if(gateA == SplashCanvas.seedTable[18]) {
         int dx = endX - startX;
         int dy = endY - startY;
         // When start equals end, distanceSquared is 0, so the first step already lands on the end
         // point and the division below never runs.
         int distanceSquared = dx * dx + dy * dy;
         int distance = FixedMath.sqrt(distanceSquared << 6) >> 6;
         int travelled = 0;
         int lastX = startX;
         int lastY = startY;

         while(true) {
            int nextX;
            int nextY;
            // travelled grows by 2 to 4 each step; once its square reaches distanceSquared the
            // segment snaps to the end point, e.g. a 30 by 40 line ends when travelled reaches 50.
            if((travelled += randomRange(2, 4)) * travelled >= distanceSquared) {
               nextX = endX;
               nextY = endY;
            } else {
               // The point at fraction travelled/distance along the line is shifted by up to 10
               // pixels on each axis to make the zigzag.
               nextX = startX + dx * travelled / distance + randomRange(-10, 10);
               nextY = startY + dy * travelled / distance + randomRange(-10, 10);
            }

            drawColoredLine(graphics, lastX, lastY, nextX, nextY, color);
            // The end point is only ever produced by the final branch, so this is the loop's sole
            // exit.
            if(nextX == endX && nextY == endY) {
               return;
            }

            lastX = nextX;
            lastY = nextY;
         }
      }
   }

   public static final void drawRotatedImage(Graphics graphics, Image image, int x, int y, int transform) {
      if(gateA != SplashCanvas.seedTable[18]) {
         return;
      } else {
         if(transform == 0) {
            // x and y are the top left corner of the drawn image.
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
         } else {
            // With a transform the anchor refers to the top-left of the transformed region, so x
            // and y stay the visible corner.
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
         }

      }
   }

   public static final void drawImageAligned(Graphics graphics, Image image, int x, int y, int areaWidth, int areaHeight, int transform, int anchor) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return;
      } else {
         int height;
         int width;
         // transforms from 4 on swap width and height
         if(transform < 4) {
            width = image.getWidth();
            height = image.getHeight();
         } else {
            width = image.getHeight();
            height = image.getWidth();
         }

         // Both axes use the anchor bits: LEFT or TOP keeps the given coordinate, RIGHT or BOTTOM
         // aligns to the far edge, and anything else centers.
         int drawX = alignX(width, x, areaWidth, anchor);
         int drawY = alignY(height, y, areaHeight, anchor);
         drawRotatedImage(graphics, image, drawX, drawY, transform);
      }
   }

   public static final void tileImage(Graphics graphics, Image image, int x, int y, int areaWidth, int areaHeight, int transform) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return;
      } else {
         int tileHeight;
         int tileWidth;
         if(transform < 4) {
            tileWidth = image.getWidth();
            tileHeight = image.getHeight();
         } else {
            tileWidth = image.getHeight();
            tileHeight = image.getWidth();
         }

         // Rounds up so a partial tile covers the remainder: an area 50 wide with 16-pixel tiles
         // needs 4 columns, the last one cut by the clip.
         int columns = (areaWidth + tileWidth - 1) / tileWidth;
         int rows = (areaHeight + tileHeight - 1) / tileHeight;
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         // clipRect intersects with the current clip, so tiles never spill outside the area; the
         // saved clip is restored after the loop.
         graphics.clipRect(x, y, areaWidth, areaHeight);

         // y itself moves down one tile height per row, while tileX restarts at x for each row.
         for(int row = 0; row < rows; y += tileHeight) {
            int tileX = x;

            for(int column = 0; column < columns; ++column) {
               drawRotatedImage(graphics, image, tileX, y, transform);
               tileX += tileWidth;
            }

            ++row;
         }

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   public static final void setFontSize(int size) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return;
      } else {
         if(font.getSize() != size) {
            // Only the size changes; face and style are carried over from the current font.
            font = Font.getFont(font.getFace(), font.getStyle(), size);
            fontHeight = font.getHeight();
         }

      }
   }

   public static final int getStringWidth(String text) {
      return gateB != SplashCanvas.seedTable[19]?0:font.stringWidth(text);
   }

   public static final void drawOutlinedString(Graphics graphics, String text, int x, int y, int color, int outlineColor, int outlineMask) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return;
      }
      graphics.setFont(font);
      if(outlineMask != 0) {
         graphics.setColor(outlineColor);

         // each bit of the mask selects one of the 3x3 neighbour offsets
         for(int row = y - 1; row <= y + 1; ++row) {
            for(int column = x - 1; column <= x + 1; ++column) {
               if((outlineMask & 1) != 0) {
                  graphics.drawString(text, column, row, Graphics.TOP | Graphics.LEFT);
               }

               outlineMask >>= 1;
            }
         }
      }

      // The main text is drawn last so it sits on top of the outline copies.
      graphics.setColor(color);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public static final void drawAlignedString(Graphics graphics, String text, int color, int outlineColor, int x, int y, int areaWidth, int areaHeight, int outlineMask, int anchor) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return;
      } else {
         // The string is aligned as a box of its measured width and fontHeight, then drawn with
         // its top-left anchor.
         drawOutlinedString(graphics, text, alignX(font.stringWidth(text), x, areaWidth, anchor), alignY(fontHeight, y, areaHeight, anchor), color, outlineColor, outlineMask);
      }
   }

   public static final void drawBitmapString(Graphics graphics, ImageBank digits, char baseChar, int spacing, String text, int x, int y, int areaWidth, int areaHeight, int anchor) {
      if(gateA != SplashCanvas.seedTable[18]) {
         return;
      } else {
         // The total width is estimated from image 0's width plus 1 pixel per character, while the
         // loop below advances by each character's own width plus 1.
         int drawX = alignX((digits.getImageWidth(0) + 1) * text.length() - 1, x, areaWidth, anchor);
         int drawY = alignY(digits.getImageHeight(0), y, areaHeight, anchor);

         for(int i = 0; i < text.length(); ++i) {
            // Characters map to images by subtracting '0', so "42" draws images 4 and 2.
            digits.drawImage(graphics, text.charAt(i) - 48, drawX, drawY);
            drawX += digits.getImageWidth(text.charAt(i) - 48) + 1;
         }

      }
   }

   public static final String decodeUtf8(byte[] data) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return null;
      } else {
         StringBuffer buffer = new StringBuffer();
         int pos = 0;

         while(pos < data.length) {
            int lead = data[pos++] & 255;
            // Lead bytes below 128 are one byte; 192 to 223 start a two-byte form, e.g. C3 A9
            // gives (3 << 6) | 0x29 = 0xE9; any other lead is read as a three-byte form.
            if(lead < 128) {
               buffer.append((char)lead);
            } else if(lead > 191 && lead < 224) {
               // A sequence cut short by the end of data reads past the array and throws
               // ArrayIndexOutOfBoundsException.
               buffer.append((char)((lead & 31) << 6 | data[pos++] & 63));
            } else {
               buffer.append((char)((lead & 15) << 12 | (data[pos++] & 63) << 6 | data[pos++] & 63));
            }
         }

         return buffer.toString();
      }
   }

   public static final String[] splitLines(byte[] data, char separator) {
      if(gateA != SplashCanvas.seedTable[18]) {
         return null;
      } else {
         String text = decodeUtf8(data);
         Vector lines = new Vector();
         int start = 0;

         for(int end = 0; end < text.length(); start = end + 1) {
            // Splits on '\n' only; a trailing newline yields a final empty string, so "a\n" gives
            // {"a", ""}, and an empty text gives an empty array.
            if((end = text.indexOf(10, start)) == -1) {
               end = text.length();
            }

            lines.addElement(text.substring(start, end));
         }

         String[] result = new String[lines.size()];
         lines.copyInto(result);
         return result;
      }
   }

   public static final byte[][] loadResources(String path) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return null;
      } else {
         try {
            resourceBlocks = null;
            Class owner = midlet.getClass();
            DataInputStream stream;
            // The file is a big-endian short count followed, per entry, by a short length and that
            // many bytes.
            short count = (stream = new DataInputStream(owner.getResourceAsStream(path))).readShort();
            resourceBlocks = new byte[count][];
            // each stored byte is shifted by (count * 2 + 1)
            int key = (count << 1) + 1;

            for(int entry = 0; entry < count; ++entry) {
               short length = stream.readShort();
               resourceBlocks[entry] = new byte[length];
               stream.readFully(resourceBlocks[entry]);

               for(int i = length - 1; i >= 0; --i) {
                  // Subtraction wraps within a byte: with 3 entries the key is 7, so a stored 10
                  // becomes 3 and a stored 2 becomes -5.
                  resourceBlocks[entry][i] -= key;
               }
            }

            stream.close();
         } catch (IOException e) {
            // On a read error the method still returns resourceBlocks, with entries after the
            // failure left null.
            ;
         }

         return resourceBlocks;
      }
   }

   public static final void clearResources() {
      if(gateB != SplashCanvas.seedTable[19]) {
         return;
      } else {
         resourceBlocks = null;
      }
   }

   public static final Image getResourceImage(int index) {
      // Needs a prior loadResources; the block must hold encoded image data that Image.createImage
      // accepts.
      return gateA != SplashCanvas.seedTable[18]?null:Image.createImage(resourceBlocks[index], 0, resourceBlocks[index].length);
   }

   public static final byte[] getResourceBytes(int index) {
      return gateB != SplashCanvas.seedTable[19]?null:resourceBlocks[index];
   }

   public static final byte[] readResourceEntry(String path, int index) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return null;
      } else {
         byte[] data = null;

         try {
            Class owner = midlet.getClass();
            DataInputStream stream;
            short count = (stream = new DataInputStream(owner.getResourceAsStream(path))).readShort();

            // Skips whole entries by their length prefixes, so only the wanted entry is read and
            // decoded.
            for(int entry = 0; entry < index && entry < count; ++entry) {
               stream.skipBytes(stream.readShort());
            }

            data = new byte[stream.readShort()];
            stream.readFully(data);
            // Uses the same key rule as loadResources, so both return identical bytes for the same
            // entry.
            int key = (count << 1) + 1;

            for(int i = data.length - 1; i >= 0; --i) {
               data[i] -= key;
            }

            stream.close();
         } catch (Exception e) {
            ;
         }

         // Returns null when the failure happens before the entry's array is allocated.
         return data;
      }
   }

   public static final byte[] readRecord(int index) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return null;
      } else {
         byte[] data = null;

         try {
            RecordStore store;
            // Record ids start at 1, so slot index maps to record index + 1; a slot past the
            // stored count gives null.
            if((store = RecordStore.openRecordStore("HavenLight_N7370", true)).getNumRecords() > index) {
               data = store.getRecord(index + 1);
            }

            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }

         return data;
      }
   }

   public static final void writeRecord(int index, byte[] data) {
      if(gateA != SplashCanvas.seedTable[18]) {
         return;
      } else {
         try {
            RecordStore store = RecordStore.openRecordStore("HavenLight_N7370", true);
            // Slots past the stored records start as zero-length arrays, so writing index 4 into a
            // 2-record store also stores empty records 3 and 4.
            byte[][] records = new byte[Math.max(index + 1, store.getNumRecords())][0];

            for(int recordId = store.getNumRecords(); recordId > 0; --recordId) {
               records[recordId - 1] = store.getRecord(recordId);
            }

            records[index] = data;
            store.closeRecordStore();
            // the store is rebuilt so record ids stay contiguous
            RecordStore.deleteRecordStore("HavenLight_N7370");
            // Re-adding in array order makes record i + 1 hold slot i again, keeping readRecord's
            // index mapping valid.
            store = RecordStore.openRecordStore("HavenLight_N7370", true);

            for(int i = 0; i < records.length; ++i) {
               store.addRecord(records[i], 0, records[i].length);
            }

            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }

      }
   }

   public static final int clamp(int value, int min, int max) {
      return gateA != SplashCanvas.seedTable[18]?0:(value < min?min:(value > max?max:value));
   }

   public static final boolean pointInRect(int px, int py, int rectX, int rectY, int rectWidth, int rectHeight) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return false;
      } else {
         // Both edges are inclusive; a zero width or height makes right below rectX or bottom
         // below rectY, so no point matches.
         int bottom = rectY + rectHeight - 1;
         int right = rectX + rectWidth - 1;
         return px >= rectX && px <= right && py >= rectY && py <= bottom;
      }
   }

   public static final byte[] insertByte(byte[] source, int index, int count) {
      if(gateA != SplashCanvas.seedTable[18]) {
         return null;
      } else {
         int length = source.length;
         byte[] result;
         // The new slot at index stays 0 for the caller to fill; e.g. {1,2} with index 2 becomes
         // {1,2,0}. count is not read.
         System.arraycopy(source, 0, result = new byte[length + 1], 0, index);
         System.arraycopy(source, index, result, index + 1, length - index);
         return result;
      }
   }

   public static final int[][] removeRow(int[][] source, int index, int count) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return null;
      } else {
         int length = source.length;
         int[][] result;
         // Copies the rows before index and shifts the rest down by one; the row arrays themselves
         // are shared, not copied.
         System.arraycopy(source, 0, result = new int[length - 1][], 0, index);
         System.arraycopy(source, index + 1, result, index, length - 1 - index);
         return result;
      }
   }

   public static final boolean hasFlag(int value, int flag) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return false;
      } else {
         if((value & flag) != 0) {
            return true;
         } else {
            return false;
         }
      }
   }

   public static final int randomRange(int min, int max) {
      // Shifting out the sign bit keeps the value non-negative, and the result covers both ends:
      // randomRange(-10, 10) takes a modulus of 21 and returns -10 to 10.
      return gateA != SplashCanvas.seedTable[18]?0:(random.nextInt() >>> 1) % (max - min + 1) + min;
   }

   // CRC-32 lookup table (reflected polynomial 0xEDB88320)
   private static final int[] buildCrcTable() {
      if(gateA != SplashCanvas.seedTable[18]) {
         return null;
      } else {
         int[] table = new int[256];

         for(int n = 0; n < 256; ++n) {
            int crc = n;

            for(int bit = 0; bit < 8; ++bit) {
               if((crc & 1) != 0) {
                  // Each input byte is processed over eight shift steps, and the polynomial is
                  // applied whenever the bit shifted out is 1.
                  crc = crc >>> 1 ^ -306674912;
               } else {
                  crc >>>= 1;
               }
            }

            table[n] = crc;
         }

         return table;
      }
   }

   public static final int alignX(int width, int x, int areaWidth, int anchor) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return 0;
      } else if((anchor & Graphics.LEFT) != 0) {
         return x;
      } else {
         return (anchor & Graphics.RIGHT) != 0?x + areaWidth - width:x + (areaWidth - width >> 1);
      }
   }

   public static final int alignY(int height, int y, int areaHeight, int anchor) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return 0;
      } else if((anchor & Graphics.TOP) != 0) {
         return y;
      } else {
         return (anchor & Graphics.BOTTOM) != 0?y + areaHeight - height:y + (areaHeight - height >> 1);
      }
   }

   public static void resetHistory() {
      if(gateB != SplashCanvas.seedTable[19]) {
         return;
      } else {
         // Must run once before pushKeyCode or matchesSequence, since inputHistory starts out
         // null.
         inputHistory = new byte[]{};
         repeatCount = 0;
      }
   }

   // a zero key code counts idle ticks; after more than three the history is cleared
   public static final void pushKeyCode(int keyCode, int modifiers) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return;
      } else {
         if(keyCode == 0) {
            if(inputHistory.length > 0) {
               // The first three zero codes after a key only increment repeatCount; the fourth
               // clears the history.
               if(repeatCount < 3) {
                  ++repeatCount;
                  return;
               }

               resetHistory();
            }
         } else {
            repeatCount = 0;
            int length = inputHistory.length;
            // Grows the array by one slot, and the key code is stored as a byte, so only its low 8
            // bits are kept.
            inputHistory = insertByte(inputHistory, length, 1);
            inputHistory[length] = (byte)keyCode;
         }

      }
   }

   public static boolean matchesSequence(byte[] sequence) {
      if(gateB != SplashCanvas.seedTable[19]) {
         return false;
      } else if(repeatCount == 0 && sequence.length <= inputHistory.length) {
         int length = sequence.length;

         for(int offset = 1; offset <= length; ++offset) {
            // Compares from the end: history {1,2,3,4} matches sequence {3,4}; a successful match
            // clears the history so it fires once.
            if(sequence[length - offset] - inputHistory[inputHistory.length - offset] != 0) {
               return false;
            }
         }

         resetHistory();
         return true;
      } else {
         return false;
      }
   }

   static {
      // Falls back to the small system font when no default font is returned.
      if((font = Font.getDefaultFont()) == null) {
         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      }
      // fontHeight is cached so layout code reads it without querying the font each time.
      fontHeight = font.getHeight();
      // One generator is shared by randomRange and through it drawJaggedLine.
      random = new Random();
      buildCrcTable();
   }
}
