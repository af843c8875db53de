/*
 * Boots the emulator and starts the MIDlet. After 1.5 seconds it checks that the canvas is the
 * displayed screen, has painted more than five frames and is still in logo state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheCanvasPaintingTheLogos() throws Exception {
        Game.boot();
        Game.emulator.initMIDlet(true);
        Boltman midlet = (Boltman) org.microemu.MIDletBridge.getCurrentMIDlet();
        GameCanvas canvas = midlet.canvas;
        // This is a real sleep, not game.frames, because frameCounter has to climb on the canvas's
        // own loop in wall-clock time.
        Thread.sleep(1500);
        assertTrue(javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent() == canvas);
        assertTrue("the loop paints frames", canvas.frameCounter > 5);
        assertEquals("logo screen", 0, canvas.gameState);
        canvas.gameThread = null;
    }
}
