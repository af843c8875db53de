import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    GameEngine engine;

    int phase3;

    boolean paused;

    boolean dirty;

    int screenId;

    int exitCode;

    int blinkState;

    int auxCounter;

    public final int maxLevel2;

    int auxState;

    void handleSoftKey(int key) {
        // Keys are ignored until blinkState reaches 131.
        if (blinkState >= 131) {
            switch (key) {
            case -5:
            case 103:
                exitCode = 2;
                break;
            default:
                break;
            }
        }
    }

    void resetState() {
        paused = false;
        screenId = 3;
        phase3 = 1;
        dirty = false;
    }

    void dispatchCommand(int command, boolean enabled, int extra) {
        engine.setCommand(command, enabled);
    }

    void tickEngine() {
        engine.tick();
    }

    // Returns a copy of the image in which every non-transparent pixel gets an alpha level
    // picked from the given percentage; 100 and above leaves the alpha at 0.
    Image fadeImage(Image image, int alpha) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int value = 0;
        if (alpha < 20) {
            value = 63;
        } else if (alpha < 40) {
            value = 111;
        } else if (alpha < 60) {
            value = 159;
        } else if (alpha < 80) {
            value = 191;
        } else if (alpha < 100) {
            value = 223;
        }

        for (int i = 0; i < pixels.length; ++i) {
            // Only the alpha byte is tested, so fully transparent pixels stay transparent instead
            // of becoming tinted.
            if ((pixels[i] & ~0xffffff) != 0) {
                // Keeps the RGB bits and swaps in the new alpha; for alpha 50 the value is 159, so
                // 0xFF112233 becomes 0x9F112233.
                pixels[i] = value << 24 | pixels[i] & 16777215;
            }
        }

        // Passing true makes the new alpha levels take effect.
        Image result = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
        pixels = null;
        return result;
    }
}
