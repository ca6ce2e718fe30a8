package engine;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds from /sound/N.mid through the host's media players. Music, played looping, has channel
 * 0; a sound played once takes the last channel. A host that cannot play leaves the game silent.
 */
public class Sound {
    Player[] players = new Player[0];
    Player[] channels;
    int music = -1;
    boolean enabled = true;

    public static Sound create(int channelCount) {
        Sound sound = new Sound();
        sound.channels = new Player[channelCount];
        return sound;
    }

    /** table[i] is the number of the resource for sound i, or -1 for none */
    public void load(int[] table, int count) {
        players = new Player[count];
        for (int i = 0; i < count; i++) {
            if (table[i] < 0)
                continue;
            try {
                InputStream in = getClass().getResourceAsStream("/sound/" + table[i] + ".mid");
                players[i] = Manager.createPlayer(in, "audio/midi");
                players[i].prefetch();
            } catch (Throwable e) {
                players[i] = null;
            }
        }
    }

    /** loop 0 repeats the sound as the music until stopped, 1 plays it once */
    public void play(int i, int loop) {
        if (loop == 0)
            music = i;
        if (!enabled || players[i] == null)
            return;
        int channel = loop == 0 ? 0 : channels.length - 1;
        stop(channel);
        try {
            players[i].setLoopCount(loop == 0 ? -1 : loop);
            players[i].start();
            channels[channel] = players[i];
        } catch (Throwable e) {
        }
    }

    void stop(int channel) {
        if (channels[channel] == null)
            return;
        try {
            channels[channel].stop();
        } catch (Throwable e) {
        }
        channels[channel] = null;
    }

    public void stopAll() {
        for (int i = 0; i < channels.length; i++)
            stop(i);
    }

    public void setEnabled(boolean on) {
        enabled = on;
    }

    /** the music played last, again */
    public void resume() {
        if (music >= 0)
            play(music, 0);
    }
}
