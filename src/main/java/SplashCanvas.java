import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas
    extends Canvas
    implements Runnable {

    private byte formatVersion;

    private final byte[] rc4State;

    private int rc4X, rc4Y;

    private int digestA, digestB, digestC, digestD, digestE;

    private long byteCount;

    private int bufferLength;

    private byte[] buffer;

    private int[] words;

    private static String[] strings;

    public static int[] seedTable;

    private int seedIndex;

    public SplashCanvas() {
        this.formatVersion = 2; 
        this.rc4State = new byte[256];
        this.seedIndex = 0;
    }

    private int frameInterval;

    private long totalDuration;

    private long elapsedTime;

    public static MIDlet midlet;

    private Image splashImage;

    public static Displayable getForeignDisplayable() {
        return (Display.getDisplay((MIDlet)SplashCanvas.midlet).getCurrent() == null) ? 
               null : 
               ((Display.getDisplay((MIDlet)SplashCanvas.midlet).getCurrent() instanceof SplashCanvas) ? 
                null : 
                Display.getDisplay((MIDlet)SplashCanvas.midlet).getCurrent());
    }

    public final void startLoop() {
        new Thread(this) .start();
    }
    
    public final void run() {
        for(; this.elapsedTime <= this.totalDuration;) {
            if(!this.isShown()) {
               // Without a call in the loop, a JIT may read isShown's fields once and spin forever.
               Thread.yield();
               continue;
            }
            
            // Record the start time of the frame.
            final long startTime = System.currentTimeMillis();
            
            decodeSeedStep();
            
            this.repaint();
            this.serviceRepaints();
            
            // Calculate how long the frame took to render.
            final int renderTime = (int)(System.currentTimeMillis() - startTime);
            
            // Sleep for the remainder of the frame interval.
            if(renderTime < this.frameInterval) {
                try {
                    Thread.sleep((long)(this.frameInterval - renderTime));
                }
                catch(Exception ignored) {}
            }
            
            // Update the total elapsed time.
            this.elapsedTime += (long)this.frameInterval;
        }
        
        this.onStop();
        
        try {
            this.startGameAfterSplash();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public SplashCanvas(final MIDlet midlet) {
        this.formatVersion = 2;
        this.rc4State = new byte[256];
        this.seedIndex = 0;
        this.frameInterval = 50;
        this.totalDuration = 2000L;
        this.elapsedTime = 0L;
        SplashCanvas.midlet = midlet;
        this.loadSplashImage();
        this.setFullScreenMode(true);
        Display.getDisplay(SplashCanvas.midlet).setCurrent((Displayable)this);
    }

    private final void onStop() {
    }

    private final void loadSplashImage() {
        try {
            final byte[] imageData = this.readDecrypted(decodeString("").getClass().getResourceAsStream(decodeString(SplashCanvas.strings[0])));
            this.splashImage = Image.createImage(imageData, 0, imageData.length);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            SplashCanvas.midlet.notifyDestroyed();
        }
    }

    static {
        final int[] seedTable = new int[20];
        seedTable[0] = -1959755514;
        seedTable[1] = 703201344;
        seedTable[2] = 1208575684;
        seedTable[3] = -1984941317;
        seedTable[4] = 1851980976;
        seedTable[5] = -369082157;
        seedTable[6] = -1823746555;
        seedTable[7] = -1235203959;
        seedTable[8] = -1068659979;
        seedTable[9] = 1500406524;
        seedTable[10] = 1148787126;
        seedTable[11] = 2031728224;
        seedTable[12] = -1963640766;
        seedTable[13] = 1615366576;
        seedTable[14] = 1566286475;
        seedTable[15] = -83348910;
        seedTable[16] = -694989866;
        seedTable[17] = 951916073;
        seedTable[18] = -1963640766;
        seedTable[19] = -641708662;
        SplashCanvas.seedTable = seedTable;

        // XOR keys applied to the characters in rotation.
        final int[] charKeys = {48, 105, 50, 80, 53}; 
        final String[] strings = new String[3];
        String decodedString;

        // First block
        char[] chars = "\000(@3\004wV\030;TU".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            int key = charKeys[i % charKeys.length];
            chars[i] = (char)(c ^ key);
        }
        decodedString = new String(chars);
        System.out.println("good");
        strings[0] = decodedString;

        // Second block
        chars = "D0[g|}'\000".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            int key = charKeys[i % charKeys.length];
            chars[i] = (char)(c ^ key);
        }
        decodedString = new String(chars);
        System.out.println("good");
        strings[1] = decodedString;

        // Third block
        chars = "i3c*szVb".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            int key = charKeys[i % charKeys.length];
            chars[i] = (char)(c ^ key);
        }
        decodedString = new String(chars);
        System.out.println("good");
        strings[2] = decodedString;

        SplashCanvas.strings = strings;
    }

    public final byte[] readDecrypted(final InputStream inputStream) {
        final byte[] buffer = new byte[1024];
        int read = -1;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while((read = inputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
            final byte[] key = new byte[16];
            System.arraycopy(decodeString(SplashCanvas.strings[2]).getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString(SplashCanvas.strings[1]).getBytes(), 0, key, 8, 8);
            return this.decryptPayload(key, byteArrayOutputStream.toByteArray());
        }
        catch(Exception ex) {
        }
        return null;
    }

    private final void decodeSeedStep() {
        int seed = 0;
        if(this.seedIndex < 20) {
            seed = (int)decodeString(String.valueOf((char)SplashCanvas.seedTable[this.seedIndex])).charAt(0);
            SplashCanvas.seedTable[this.seedIndex] = seed;
        }
        ++this.seedIndex;
    }

    public final void startGameAfterSplash()
    throws Exception {
        ((GameMIDlet)SplashCanvas.midlet).startGame();
        ((GameMIDlet)SplashCanvas.midlet).restartGame();
    }

    protected final void paint(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(16777215);
        if (this.splashImage != null) {
            graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
        }
    }

    private final byte[] decryptPayload(final byte[] key, final byte[] payload) {
        final int length;
        if((length = payload.length) < 36 || payload[0] != this.formatVersion) {
            throw new IllegalArgumentException();
        }
        
        // The RC4 key is the SHA-1 of header bytes 1..7 followed by the passphrase.
        this.initSha1();
        this.updateSha1(payload, 1, 7);
        this.updateSha1(key, 0, key.length);
        this.initRc4(this.getSha1Digest());
        
        final byte[] decrypted = new byte[length - 8];
        this.rc4Crypt(payload, 8, decrypted, 0, length - 8);
        this.initSha1();
        this.updateSha1(payload, 0, 8);
        this.updateSha1(decrypted, 0, length - 28);
        
        final byte[] sha1Digest = this.getSha1Digest();
        
        for(int i = 0; i < 20; ++i) {
            if(sha1Digest[i] != decrypted[length - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        
        final int size = readIntBigEndian(decrypted, 0);
        final int sizeComplement = readIntBigEndian(decrypted, 4);
        
        final byte[] result = new byte[size];
        
        if(sizeComplement != -1) {
            throw new IllegalArgumentException();
        }
        
        System.arraycopy(decrypted, 8, result, 0, length - 36);
        
        return result;
    }

    private final void initRc4(final byte[] key) {
        for(int i = 0; i < 256; ++i) {
            this.rc4State[i] = (byte)i;
        }
        
        int j = 0;
        for(int i = 0; i < 256; i++) {
            j = j + this.rc4State[i] + key[i % key.length] & 255;
            final byte swap = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = swap;
        }
        this.rc4X = 0;
        
        this.rc4Y = 0;
    }

    private final void decryptInPlace(final byte[] data, final int offset, final int length) {
        this.rc4Crypt(data, offset, data, offset, length);
    }

    private final void rc4Crypt(final byte[] input, final int inputOffset, final byte[] output, final int outputOffset, final int length) {
        int x = this.rc4X;
        int y = this.rc4Y;
        
        int i = 0;
        
        while (i < length) {
            x = x + 1 & 255;
            y = y + this.rc4State[x] & 255;
            
            final byte b = this.rc4State[x];
            this.rc4State[x] = this.rc4State[y];
            this.rc4State[y] = b;
            
            final int idx1 = this.rc4State[x] + this.rc4State[y] & 255;
            final int val = (byte)(input[inputOffset + i] ^ this.rc4State[idx1]);
            final byte val2 = (byte)val;
            output[outputOffset + i] = val2;
            
            ++i;
        }
        
        this.rc4X = x;
        this.rc4Y = y;
    }

    private final void initSha1() {
        this.digestA = 1732584193;
        this.digestB = -271733879;
        this.digestC = -1732584194;
        this.digestD = 271733878;
        this.digestE = 0;
        this.byteCount = 0L;
        this.bufferLength = 0;
        this.digestE = -1009589776;
        this.buffer = new byte[64];
        this.words = new int[80];
    }

    private final void updateSha1(final byte[] data, int offset, int length) {
        if(this.bufferLength > 0) {
            int arrayCopyLength = 64 - this.bufferLength;
            if(length >= arrayCopyLength) {
                System.arraycopy(data, offset, this.buffer, this.bufferLength, arrayCopyLength);
                this.processSha1Block(this.buffer, 0);
                this.bufferLength = 0;
                offset += arrayCopyLength;
                length -= arrayCopyLength;
            }
        }
        
        int blockStart = offset;
        
        while (length >= 64) {
            this.processSha1Block(data, blockStart);
            blockStart += 64;
            length -= 64;
        }
        
        System.arraycopy(data, blockStart, this.buffer, this.bufferLength, length);
        this.bufferLength += length;
    }

    private final byte[] getSha1Digest() {
        final byte[] digest = new byte[20];

        this.finishSha1(digest, 0);
        return digest;
    }

    private final void finishSha1(final byte[] output, final int offset) {
        final byte[] buffer = this.buffer;
        if(buffer != null) {
            int position = this.bufferLength;
            final long bitLength = this.byteCount + (position << 3);
            buffer[position++] = -128;
            if(position > 56) {
                while(position < 64) {
                    buffer[position++] = 0;
                }
                this.processSha1Block(buffer, 0);
                position = 0;
            }
            while(position < 56) {
                buffer[position++] = 0;
            }
            writeIntBigEndian(buffer, 56, (int)(bitLength >> 32));
            writeIntBigEndian(buffer, 60, (int)bitLength);
            this.processSha1Block(buffer, 0);
            this.buffer = null;
            this.words = null;
        }
        writeIntBigEndian(output, offset, this.digestA);
        writeIntBigEndian(output, offset + 4, this.digestB);
        writeIntBigEndian(output, offset + 8, this.digestC);
        writeIntBigEndian(output, offset + 12, this.digestD);
        writeIntBigEndian(output, offset + 16, this.digestE);
    }

    private final void processSha1Block(final byte[] block, final int offset) {
        final int[] words = this.words;
        
        for(int i = 0; i < 16; ++i) {
            words[i] = (block[offset + i * 4] << 24 | (block[offset + i * 4 + 1] & 255) << 16 | (block[offset + i * 4 + 2] & 255) << 8) | (block[offset + i * 4 + 3] & 255);
        }
        
        int expanded;
        for(int i = 16; i < 80; ++i) {
            expanded = (words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16]);
            words[i] = expanded << 1 | expanded >>> 31;
        }
        
        int a = this.digestA;
        int b = this.digestB;
        int c = this.digestC;
        int d = this.digestD;
        int e = this.digestE;
        
        int K;
        int temp;
        
        for(int i = 0; i < 20; ++i) {
            K = 1518500249;
            temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[i] + K;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        
        for(int i = 20; i < 40; ++i) {
            K = 1859775393;
            temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[i] + K;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        
        for(int i = 40; i < 60; ++i) {
            K = -1894007588;
            temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[i] + K;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        
        for(int i = 60; i < 80; ++i) {
            K = -899497514;
            temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[i] + K;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        
        this.digestA += a;
        this.digestB += b;
        this.digestC += c;
        this.digestD += d;
        this.digestE += e;
        
        this.byteCount += 512L;
    }

    private static void writeIntBigEndian(final byte[] output, final int offset, final int value) {
        output[offset] = (byte)(value >>> 24);
        output[offset + 1] = (byte)(value >>> 16);
        output[offset + 2] = (byte)(value >>> 8);
        output[offset + 3] = (byte)value;
    }

    private static int readIntBigEndian(final byte[] input, final int offset) {
        return (input[offset] & 255) << 24 | (input[offset + 1] & 255) << 16 | (input[offset + 2] & 255) << 8 | (input[offset + 3] & 255);
    }

    public static String decodeString(final String s) {
        final char[] array = new char[s.length()];
        s.getChars(0, s.length(), array, 0);
        
        char key = '\u0000';

        for(int i = 0; i < array.length; i++) {
            final int shifted = array[i] - 1;
            final char xorVal = key;
            key++;
            array[i] = (char)(shifted ^ xorVal);
        }
        return new String(array);
    }
}
