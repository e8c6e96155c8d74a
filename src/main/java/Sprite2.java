/*
 * Loads a sprite's frames, collision boxes and animation sequences from a binary resource, then
 * draws the current frame as image regions placed around a world position. create builds a sprite
 * from a resource-name index, reads the data and fills frames from sequence 0. setAnim switches
 * sequences. stepFrame and loopFrame advance the frame index using per-frame durations stored in
 * the same sequence tables. animate copies a frame's two boxes into bounds, mirrored by the flip
 * flags, for the box getters. paint combines frame, the flip flags, posX/posY and the TileMap
 * camera to position each part.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 implements StageData {
   private Image image;
   private byte mode = 0;
   public int frame;
   /**
    * Ticks since the last frame change; advanceTimer resets it to zero when it fires.
    */
   private int tickCount;
   public byte layer;
   public int posX;
   public int posY;
   private boolean animated;
   public boolean visible;
   public int timer;
   public int timerPeriod;
   public int type;
   public int subType;
   public boolean flippedX;
   public boolean flippedY;
   public byte facing;
   /**
    * Frame numbers of the current sequence; entry i is the byte at 2*i of that sequence's data.
    */
   public int[] frames;
   private byte[] rawData;
   private byte[][] frameData;
   private byte[] frameBounds;
   /**
    * Per sequence, byte pairs of frame number and duration in ticks.
    */
   private byte[][] sequenceData;
   /**
    * Four slots per sequence, filled from the trailing shorts of each sequence record.
    */
   private short[] extraShorts;
   private byte[] sequenceLengths;
   private byte[] sequenceLoops;
   private int currentSequence;
   public byte[] counters;
   public short[] stats;
   /**
    * Working copy of the current frame's boxes, overwritten by each animate call.
    */
   private byte[] bounds = new byte[8];
   public int velX;
   public int velY;

   public Sprite2() {
   }

   private Sprite2(int resourceIndex, int x, int y, byte layer) {
      this.loadData(new StringBuffer("/").append(StageData.resourceNames[resourceIndex]).append(".dat").toString());
      // currentSequence is still 0 here, so a new sprite starts on sequence 0.
      this.frames = new int[this.sequenceLengths[0]];
      this.loadFrames(this.currentSequence, this.frames);
      this.animated = true;
      this.visible = true;
      this.type = resourceIndex;
      this.layer = layer;
      this.setPosition(x, y);
   }

   public final void animate(int frame, boolean flipX, boolean flipY) {
      int i;
      for(i = 0; i < 8; ++i) {
         // The eight bound bytes of a frame hold two boxes, each as x1, y1, x2, y2. Box 1 uses
         // bytes 0 to 3 and any other box number uses bytes 4 to 7. The frame number comes from
         // the current sequence, not from the frame field.
         this.bounds[i] = this.frameBounds[(this.frames[frame] << 3) + i];
      }

      if (flipX) {
         for(i = 0; i < 8; i += 2) {
            // Mirroring negates the x values, then swaps x1 and x2 so x1 stays the left edge. For
            // example, a box from -4 to 10 becomes 4 and -10, and the swap gives -10 to 4.
            this.bounds[i] = (byte)(-this.bounds[i]);
         }

         this.bounds = swap(this.bounds, 0, 2);
         this.bounds = swap(this.bounds, 4, 6);
      }

      if (flipY) {
         for(i = 1; i < 8; i += 2) {
            this.bounds[i] = (byte)(-this.bounds[i]);
         }

         this.bounds = swap(this.bounds, 1, 3);
         this.bounds = swap(this.bounds, 5, 7);
      }

   }

   private static byte[] swap(byte[] array, int first, int second) {
      byte temp = array[first];
      array[first] = array[second];
      array[second] = temp;
      return array;
   }

   public final int boxX(int box) {
      return this.bounds[box == 1?0:4];
   }

   public final int boxW(int box) {
      // The absolute difference gives a positive width even if the edges are out of order.
      return Math.abs(this.bounds[box == 1?2:6] - this.bounds[box == 1?0:4]);
   }

   public final int boxY(int box) {
      return this.bounds[box == 1?1:5];
   }

   public final int boxH(int box) {
      return Math.abs(this.bounds[box == 1?3:7] - this.bounds[box == 1?1:5]);
   }

   // File layout: raw block, then frames (parts + 8 bound bytes each), then sequences.
   private void loadData(String path) {
      try {
         // "a".getClass() is String's class; the path starts with "/", so the lookup starts at the
         // resource root.
         InputStream stream = "a".getClass().getResourceAsStream(path);
         // The stored count is multiplied by four to get the number of bytes.
         int rawSize = readShort(stream) << 2;
         this.rawData = new byte[rawSize];
         readBytes(stream, this.rawData, 0, rawSize);
         int frameCount = readShort(stream);
         this.frameBounds = new byte[frameCount << 3];
         this.frameData = new byte[frameCount][];

         for(int i = 0; i < frameCount; ++i) {
            // The first byte of each frame record is read and discarded.
            readByte(stream);
            // Each part is four bytes, so the stored part count is multiplied by four.
            int partSize = readByte(stream) << 2;
            int boundsOffset = i << 3;
            this.frameData[i] = new byte[partSize];
            readBytes(stream, this.frameData[i], 0, partSize);
            readBytes(stream, this.frameBounds, boundsOffset, 8);
         }

         int sequenceCount = readShort(stream);
         this.sequenceData = new byte[sequenceCount][];
         this.extraShorts = new short[sequenceCount << 2];
         this.sequenceLengths = new byte[sequenceCount];
         this.sequenceLoops = new byte[sequenceCount];

         for(int i = 0; i < sequenceCount; ++i) {
            // blockSize counts the rest of the record in bytes: the length byte, the pairs, the
            // loop byte and any trailing shorts.
            int blockSize = readByte(stream);
            int length = readByte(stream);
            int dataSize = length << 1;
            this.sequenceLengths[i] = (byte)length;
            this.sequenceData[i] = new byte[dataSize];
            readBytes(stream, this.sequenceData[i], 0, dataSize);
            this.sequenceLoops[i] = (byte)readByte(stream);
            // For example, blockSize 12 and length 3 give (12 - 1 - 6 - 1) / 2 = 2 shorts. The
            // layout reserves four slots per sequence.
            int extraCount = (blockSize - 1 - (length << 1) - 1) / 2;

            for(int j = 0; j < extraCount; ++j) {
               this.extraShorts[(i << 2) + j] = (short)readShort(stream);
            }
         }

         stream.close();
      } catch (Exception e) {
         // If reading fails, including when getResourceAsStream returns null and the first read
         // throws, the failure is only printed. Any table not yet assigned stays null.
         e.printStackTrace();
      }

   }

   private void loadFrames(int sequence, int[] target) {
      for(int i = 0; i < this.sequenceLengths[sequence]; ++i) {
         int value = -1;
         if (sequence >= 0 && sequence < this.sequenceLengths.length) {
            if (i < this.sequenceLengths[sequence]) {
               // The byte is signed, so frame numbers above 127 come back negative.
               value = this.sequenceData[sequence][i << 1];
            }
         }

         target[i] = value;
      }

   }

   private static int readShort(InputStream stream) throws IOException {
      // Big-endian. At end of stream read returns -1, and the masking turns that into 0xFFFF
      // rather than an error.
      return (stream.read() & 255) << 8 | stream.read() & 255;
   }

   private static int readBytes(InputStream stream, byte[] buffer, int offset, int count) {
      try {
         for(int i = 0; i < count; ++i) {
            // At end of stream this stores (byte)-1 and keeps looping.
            buffer[offset + i] = (byte)stream.read();
         }

         return count;
      } catch (Exception e) {
         return -1;
      }
   }

   private static int readByte(InputStream stream) {
      try {
         return stream.read();
      } catch (Exception e) {
         return -1;
      }
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final void move(int dx, int dy) {
      this.posX += dx;
      this.posY += dy;
   }

   public final void advance() {
      this.posX += this.velX;
      this.posY += this.velY;
   }

   public final void turn(int value) {
      // facing mirrors flippedX: 1 when flipped, 0 otherwise.
      this.flippedX = !this.flippedX;
      this.facing = (byte)(this.flippedX?1:0);
   }

   public final void paint(Graphics g, int imageIndex) {
      if (this.visible) {
         // frame indexes the current sequence; frames maps it to an index in frameData.
         byte[] parts = this.frameData[this.frames[this.frame]];
         this.image = GameCanvas.images[imageIndex];
         int imageWidth = this.image.getWidth();
         int imageHeight = this.image.getHeight();

         // Each part: clip index, transform flags, x offset, y offset.
         for(int p = 0; p < parts.length; p += 4) {
            // Each clip takes four ints in clipRects: x, y, width and height.
            int clip = (parts[p] & 255) << 2;
            int transform = parts[p + 1] & 255;
            int srcX = StageData.clipRects[imageIndex][0][clip];
            int srcY = StageData.clipRects[imageIndex][0][clip + 1];
            int srcW = StageData.clipRects[imageIndex][0][clip + 2];
            int srcH = StageData.clipRects[imageIndex][0][clip + 3];
            // Clips that extend past the image edge are trimmed. A clip trimmed to zero or less is
            // skipped below.
            if (srcX + srcW > imageWidth) {
               srcW = imageWidth - srcX;
            }

            if (srcY + srcH > imageHeight) {
               srcH = imageHeight - srcY;
            }

            if (srcW > 0 && srcH > 0) {
               int x = this.posX;
               int y = this.posY;
               int drawX;
               if (this.flippedX) {
                  // Mirroring flips the part offset around posX and toggles the horizontal flip
                  // bit, so parts keep their place when the whole sprite turns.
                  drawX = x - parts[p + 2];
                  transform ^= 1;
               } else {
                  drawX = x + parts[p + 2];
               }

               int drawY;
               if (this.flippedY) {
                  drawY = y - parts[p + 3];
                  transform ^= 2;
               } else {
                  drawY = y + parts[p + 3];
               }

               int drawW;
               int drawH;
               // Bit 4 swaps width and height. The anchor then shifts so the drawn region still
               // starts at the mirrored edge.
               if ((transform & 4) != 0) {
                  if ((transform & 1) == 0) {
                     drawX -= srcH;
                  }

                  if ((transform & 2) != 0) {
                     drawY -= srcW;
                  }

                  drawW = srcH;
                  drawH = srcW;
               } else {
                  if ((transform & 1) != 0) {
                     // For example, a 16-wide clip with offset 3 at posX 100 under flip bit 1
                     // gives drawX = 103 - 16 = 87, so it extends leftward from 103.
                     drawX -= srcW;
                  }

                  if ((transform & 2) != 0) {
                     drawY -= srcH;
                  }

                  drawW = srcW;
                  drawH = srcH;
               }

               // Flags 1..3 map to drawRegion transforms; 4..7 remap the source region instead.
               int rotation;
               int temp;
               switch(transform) {
               case 1:
                  // Flag 1 maps to Graphics' TRANS_MIRROR (2), flag 2 to TRANS_MIRROR_ROT180 (1)
                  // and flag 3 to TRANS_ROT180 (3).
                  rotation = 2;
                  break;
               case 2:
                  rotation = 1;
                  break;
               case 3:
                  rotation = 3;
                  break;
               case 4:
                  rotation = 0;
                  temp = srcX;
                  srcX = imageHeight - srcY - srcH;
                  srcY = temp;
                  break;
               case 5:
                  rotation = 0;
                  temp = srcX;
                  srcX = srcY;
                  srcY = temp;
                  break;
               case 6:
                  rotation = 0;
                  temp = srcX;
                  srcX = imageHeight - srcY - srcH;
                  srcY = imageWidth - temp - srcW;
                  break;
               case 7:
                  rotation = 0;
                  temp = srcX;
                  srcX = srcY;
                  srcY = imageWidth - temp - srcW;
                  break;
               default:
                  rotation = 0;
                  break;
               }

               // Parts are drawn only when they overlap the camera view. Screen coordinates are
               // world coordinates minus the camera.
               if (drawX + drawW > TileMap.cameraX && drawX < GameCanvas.canvasWidth + TileMap.cameraX && drawY + drawH > TileMap.cameraY && drawY < GameCanvas.canvasHeight + TileMap.cameraY) {
                  if (rotation == 0) {
                     g.drawRegion(this.image, srcX, srcY, drawW, drawH, 0, drawX - TileMap.cameraX, drawY - TileMap.cameraY, Graphics.TOP | Graphics.LEFT);
                  } else {
                     g.drawRegion(this.image, srcX, srcY, drawW, drawH, rotation, drawX - TileMap.cameraX, drawY - TileMap.cameraY, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
         }
      }

   }

   private boolean advanceTimer(int limit) {
      ++this.tickCount;
      // The timer fires only after the count exceeds limit, so a duration d spends d + 1 calls on
      // a frame. With limit 2, calls one and two return false and call three returns true.
      if (this.tickCount > limit) {
         this.tickCount = 0;
         return true;
      } else {
         return false;
      }
   }

   public final void setAnim(int sequence, int frame) {
      // subType is set to the sequence as well, because stepFrame and loopFrame read durations
      // through subType. frame is not range-checked against the new length.
      this.frames = new int[this.sequenceLengths[sequence]];
      this.loadFrames(sequence, this.frames);
      this.currentSequence = sequence;
      this.subType = sequence;
      this.frame = frame;
   }

   public final boolean stepFrame() {
      if (this.animated && this.advanceTimer(this.getFrameDuration(this.subType, this.frame))) {
         // Once the timer fires on the last frame, the sprite holds that frame and returns true,
         // so callers can detect that a one-shot sequence has ended.
         if (this.frame >= this.frames.length - 1) {
            this.frame = this.frames.length - 1;
            return true;
         } else {
            ++this.frame;
            return false;
         }
      } else {
         return false;
      }
   }

   public final void loopFrame() {
      if (this.animated && this.advanceTimer(this.getFrameDuration(this.subType, this.frame))) {
         ++this.frame;
         if (this.frame >= this.frames.length) {
            this.frame = 0;
         }
      }

   }

   private int getFrameDuration(int sequence, int frame) {
      // The odd byte of each pair is the duration in ticks.
      return this.sequenceData[sequence][(frame << 1) + 1];
   }

   // Positive count inserts empty slots at index, negative removes them.
   public static final Sprite2[] insertSlots(Sprite2[] sprites, int index, int count) {
      // With length 5, index 2 and count 2, the result has 7 entries and slots 2 and 3 are null.
      // With count -1, entries from 3 onward shift down to 2. index must not exceed length, and
      // for a negative count index - count must not exceed length either.
      int length = sprites.length;
      Sprite2[] result = new Sprite2[length + count];
      System.arraycopy(sprites, 0, result, 0, index);
      if (count > 0) {
         System.arraycopy(sprites, index, result, index + count, length - index);
      } else {
         System.arraycopy(sprites, index - count, result, index, length + count - index);
      }

      return result;
   }

   public static final Sprite2 create(int resourceIndex, int x, int y, byte layer) {
      // Static factory for the private loading constructor.
      return new Sprite2(resourceIndex, x, y, layer);
   }
}
