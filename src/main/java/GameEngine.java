import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's sound through MMAPI. Sound id n is the resource /snd/n.mid; id 1 is the
 * music, which loops. A device without audio output refuses the player, and the game then runs
 * silent.
 */
public class GameEngine {
    GameCanvas canvas;

    Player player;

    int volume;

    public GameEngine(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Keeps the volume (0 to 100) for every player made later.
     */
    void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * Closes the player of the last sound, so the next one starts from a free device.
     */
    void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    void play(int id, boolean loop) {
        close();
        try {
            InputStream in = getClass().getResourceAsStream("/snd/" + id + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            player = null;
        }
    }

    /**
     * Stops the sound; resume() starts it again where it stopped.
     */
    void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void resume() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
