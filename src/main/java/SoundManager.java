/*
 * Keeps a growing table of sound clips read from resources and a single MMAPI Player for the clip
 * in use. addSound appends an entry and play builds or reuses the player for that entry. stop,
 * closePlayer and release tear things down in increasing depth. Volume, current clip index and
 * player are static and shared by every caller.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    /**
     * Each entry holds the raw bytes, an index into mimeTypes chosen from the first byte ('#',
     * 'M', 'R' or any other), and a loop count of -1, which MMAPI treats as looping without end.
     */
    public static final void addSound(final int resourceIndex, final int extra) {
        final int length = SoundManager.sounds.length;
        final Object[][] previous = SoundManager.sounds;
        SoundManager.sounds = new Object[length + 1][];
        System.arraycopy(previous, 0, SoundManager.sounds, 0, length);
        final byte[] bytes = CanvasUtils.getResourceBytes(resourceIndex);
        final Object[] entry = new Object[3];
        entry[0] = bytes;
        
        final byte b;
        
        switch (bytes[0] & 0xFF) {
            case 35: {
                b = 3;
                break;
            }
            case 77: {
                b = 1;
                break;
            }
            case 82: {
                b = 0;
                break;
            }
            default: {
                b = 2;
                break;
            }
        }
        
        entry[1] = new Byte(b);
        entry[2] = new Byte((byte)-1);
        SoundManager.sounds[length] = entry;
    }

    public static final synchronized void play(final int index) {
        // volume starts at 0, so nothing plays until setVolume is given a positive level.
        if (SoundManager.volume > 0) {
            // A clip that is already running is neither restarted nor replaced, so play has no
            // effect until the player stops.
            final boolean playing = SoundManager.player != null && SoundManager.player.getState() == Player.STARTED;

            if (!playing) {
                try {
                    // Only a different index rebuilds the player; playing the same index again
                    // resumes the existing player from where it stopped.
                    if (SoundManager.currentSound != index) {
                        closePlayer();
                        SoundManager.soundStream = new ByteArrayInputStream((byte[])SoundManager.sounds[index][0]);
                        final String mimeType = SoundManager.mimeTypes[((Byte)SoundManager.sounds[index][1]).byteValue()];
                        
                        SoundManager.player = Manager.createPlayer(SoundManager.soundStream, mimeType);
                        SoundManager.player.realize();
                        
                        SoundManager.player.setLoopCount(((Byte)SoundManager.sounds[index][2]).byteValue());
                        
                        SoundManager.currentSound = (byte)index;
                    }
                    // The volume is reapplied before each start, so a player built after the last
                    // setVolume still gets the stored level.
                    setVolume(SoundManager.volume);
                    SoundManager.player.start();
                }
                catch (Exception ignored) {}
            }
        }
    }

    public static final void stop() {
        try {
            if (SoundManager.player != null) {
                SoundManager.player.stop();
                return;
            }
        }
        catch (final MediaException ignored) {
            // Do nothing.
        }
    }

    public static final void closePlayer() {
        if (SoundManager.player != null) {
            SoundManager.player.close();
            SoundManager.player = null;
        }
        if (SoundManager.soundStream != null) {
            try {
                SoundManager.soundStream.close();
            }
            catch (IOException ignored) {
            }
            SoundManager.soundStream = null;
        }
        // Resetting to -1 forces the next play to build a new player, even for the same index.
        SoundManager.currentSound = -1;
    }

    public static final void release() {
        closePlayer();
        SoundManager.sounds = null;
    }

    public static final void setVolume(int level) {
        // The level is stored even when there is no player, and play applies it later.
        SoundManager.volume = (byte)level;
        if (SoundManager.player != null) {
            ((VolumeControl)SoundManager.player.getControl("VolumeControl"))
             .setLevel(level);
        }
    }

    private static byte volume;

    private static InputStream soundStream;

    private static Player player;

    private static byte currentSound;

    private static Object[][] sounds;

    private static final String[] mimeTypes;

    static {
        SoundManager.sounds = new Object[0][];
        SoundManager.currentSound = -1;
        mimeTypes = new String[] { "audio/x-wav", "audio/midi", "audio/x-tone-seq", "audio/amr" };
    }
}
