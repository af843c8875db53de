import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts Boltman on MicroEmulator's device set up as org.microemu.app.Headless
 * does, with the records in memory, then stops the canvas loop and plays it frame by frame.
 */
public class Game {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Common emulator;

    Boltman midlet;

    GameCanvas canvas;

    Image screen = Image.createImage(320, 240);

    /** Starts the MIDlet with no records left from earlier tests. */
    static Game fresh() throws Exception {
        boot();
        MIDletBridge.getRecordStoreManager().deleteStores();
        return restart();
    }

    /** Starts the MIDlet again; the records of the last start stay, as on a phone. */
    static Game restart() throws Exception {
        emulator.initMIDlet(true);
        Game game = new Game();
        game.midlet = (Boltman) MIDletBridge.getCurrentMIDlet();
        game.canvas = game.midlet.canvas;
        Thread loop = game.canvas.gameThread;
        game.canvas.gameThread = null;
        loop.join();
        Thread.sleep(200);
        return game;
    }

    static void boot() {
        if (emulator != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        emulator = new Common(new EmulatorContext() {
            DisplayComponent displayComponent = new NoUiDisplayComponent();

            InputMethod inputMethod = new J2SEInputMethod();

            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
        ArrayList params = new ArrayList();
        String[] args = {"--rms", "memory", "--appclassloader", "system", "Boltman"};
        for (int i = 0; i < args.length; i++) {
            params.add(args[i]);
        }
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    boolean isCurrent() {
        return Display.getDisplay(midlet).getCurrent() == canvas;
    }

    /** Paints n frames, each running the game's logic once, as the loop does. */
    Game frames(int n) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
        return this;
    }

    /** Presses and releases a key, then plays a few frames. */
    Game press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        return frames(3);
    }

    /** Plays frames until the fade of a new screen is over and keys are taken again. */
    Game settle() {
        for (int i = 0; i < 50 && canvas.fadeStep != 0; i++) {
            frames(1);
        }
        return frames(1);
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** From start-up through the logos and the title to the main menu. */
    Game toMenu() {
        frames(60).settle();
        return press(FIRE).settle();
    }

    /** A new game from the menu with the tutorial skipped by #, through the greeting to the lab's menu. */
    Game toLab() {
        toMenu().press(FIRE).settle();
        press('j').settle();
        for (int i = 0; i < 40 && canvas.screenState != 1; i++) {
            press(FIRE);
        }
        return frames(5);
    }
}
