package ralrarex.android.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The audio controller (the name is the app's). Each channel has a volume 0..255 and a mute flag;
 * apply() pushes them to the players. play starts a sound on channel 0 (music); a sound is an
 * asset path (String) or the bytes of a sound file (byte[]). While the screen is off or locked
 * (onInactive) players are paused, and onActive resumes them.
 */
public class ScreenLock {
    public static final int CHANNELS = 4;

    private static ScreenLock instance;

    private final int[] volume = new int[CHANNELS];
    private final boolean[] muted = new boolean[CHANNELS];
    private final MediaPlayer[] players = new MediaPlayer[CHANNELS];
    private final boolean[] pausedByLock = new boolean[CHANNELS];
    private boolean active = true;
    private Object lastSound;

    public ScreenLock() {
        for (int i = 0; i < CHANNELS; i++) {
            volume[i] = 255;
        }
    }

    public static synchronized ScreenLock getInstance() {
        if (instance == null) {
            instance = new ScreenLock();
        }
        return instance;
    }

    /** The same as setVolume (Main uses this name) followed by apply. */
    public void setLock(int channel, int vol) {
        setVolume(channel, vol);
        apply();
    }

    public synchronized void setVolume(int channel, int vol) {
        if (channel >= 0 && channel < CHANNELS) {
            volume[channel] = Math.max(0, Math.min(255, vol));
        }
    }

    public synchronized void setMute(int channel, boolean mute) {
        if (channel >= 0 && channel < CHANNELS) {
            muted[channel] = mute;
        }
    }

    /** Pushes volumes and mute flags to the players. */
    public synchronized void apply() {
        for (int i = 0; i < CHANNELS; i++) {
            if (players[i] != null) {
                float v = muted[i] ? 0f : volume[i] / 255f;
                try {
                    players[i].setVolume(v, v);
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    /** Plays a sound on channel 0, replacing what played there. */
    public void play(Object sound) {
        play(0, sound);
    }

    public synchronized void play(int channel, Object sound) {
        if (channel < 0 || channel >= CHANNELS) {
            return;
        }
        lastSound = sound;
        stop(channel);
        if (sound == null) {
            return;
        }
        Context context = IApplication.getInstance();
        if (context == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            if (sound instanceof String) {
                AssetFileDescriptor fd = context.getAssets().openFd((String) sound);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (sound instanceof byte[]) {
                File f = new File(context.getCacheDir(), "sound" + channel + ".dat");
                FileOutputStream out = new FileOutputStream(f);
                try {
                    out.write((byte[]) sound);
                } finally {
                    out.close();
                }
                player.setDataSource(f.getPath());
            } else {
                player.release();
                return;
            }
            player.setLooping(channel == 0);
            player.prepare();
            players[channel] = player;
            apply();
            if (active) {
                player.start();
            } else {
                pausedByLock[channel] = true;
            }
        } catch (IOException | RuntimeException e) {
            player.release();
            players[channel] = null;
        }
    }

    public synchronized void stop(int channel) {
        if (channel >= 0 && channel < CHANNELS && players[channel] != null) {
            try {
                players[channel].stop();
            } catch (IllegalStateException ignored) {
            }
            players[channel].release();
            players[channel] = null;
            pausedByLock[channel] = false;
        }
    }

    public synchronized boolean isActive() {
        return active;
    }

    /** Resumes the players that onInactive paused. */
    public synchronized void onActive() {
        if (active) {
            return;
        }
        active = true;
        for (int i = 0; i < CHANNELS; i++) {
            if (pausedByLock[i] && players[i] != null) {
                try {
                    players[i].start();
                } catch (IllegalStateException ignored) {
                }
            }
            pausedByLock[i] = false;
        }
    }

    /** Pauses the playing players while the screen is off or locked. */
    public synchronized void onInactive() {
        if (!active) {
            return;
        }
        active = false;
        for (int i = 0; i < CHANNELS; i++) {
            if (players[i] != null) {
                try {
                    if (players[i].isPlaying()) {
                        players[i].pause();
                        pausedByLock[i] = true;
                    }
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }
}
