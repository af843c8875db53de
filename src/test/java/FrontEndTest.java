/*
 * Checks each screen ahead of the game by its gameState value: 0 for the logos, 2 the title, 3 the
 * main menu, 6 options, 7 help and 8 about. The main menu has six entries, reached by wrapping up
 * or down from entry 0. Option values are checked again after Game.restart, which keeps the
 * records in memory. The last test calls hideNotify directly, as the platform does when the canvas
 * is hidden, and checks that only fire ends the pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The screens before the game: logos, title, main menu, options, help, about, exit and the
 * interruption prompt.
 */
public class FrontEndTest {
    @Test
    public void logosThenTitleThenMenuOnFire() throws Exception {
        Game game = Game.fresh();
        game.frames(40);
        // After 40 frames the logos are still showing; 15 more and a settle reach the title.
        assertEquals("the three logos take about a second each", 0, game.canvas.gameState);
        game.frames(15).settle();
        assertEquals("title", 2, game.canvas.gameState);
        game.press(Game.FIRE).settle();
        assertEquals("main menu", 3, game.canvas.gameState);
    }

    @Test
    public void menuCursorWrapsAndFireOpensTheEntry() throws Exception {
        Game game = Game.fresh().toMenu();
        assertEquals(0, game.canvas.menuCursor);
        game.press(Game.UP);
        // Entries run from 0 to 5, so UP from 0 wraps to 5.
        assertEquals("up from the first entry wraps to exit", 5, game.canvas.menuCursor);
        // From 5, three DOWN presses go 0, 1, 2.
        game.press(Game.DOWN).press(Game.DOWN).press(Game.DOWN);
        assertEquals(2, game.canvas.menuCursor);
        game.press(Game.FIRE).settle();
        assertEquals("entry 2 opens the options", 6, game.canvas.gameState);
    }

    @Test
    public void optionsAreStoredAndBackAfterRestart() throws Exception {
        Game game = Game.fresh().toMenu();
        // Two DOWN presses reach entry 2, the options.
        game.press(Game.DOWN).press(Game.DOWN).press(Game.FIRE).settle();
        game.press(Game.RIGHT);
        assertEquals("sound on", 1, game.canvas.soundEnabled);
        game.press(Game.DOWN).press(Game.RIGHT);
        assertEquals("speed medium", 1, game.canvas.speed);
        game.press(Game.RIGHT_SOFT).settle();
        assertEquals("back to the menu", 3, game.canvas.gameState);

        // The new start reads sound and speed back from the records.
        game = Game.restart();
        assertEquals(1, game.canvas.soundEnabled);
        assertEquals(1, game.canvas.speed);
    }

    @Test
    public void helpTurnsFifteenPages() throws Exception {
        Game game = Game.fresh().toMenu();
        // Three UP presses from 0 go 5, 4, 3, the help entry.
        game.press(Game.UP).press(Game.UP).press(Game.UP).press(Game.FIRE).settle();
        assertEquals(7, game.canvas.gameState);
        game.press(Game.LEFT);
        // Page 14 after wrapping left means pages 0 to 14, fifteen in all.
        assertEquals("left from the first page goes to the last", 14, game.canvas.helpPage);
        game.press(Game.RIGHT);
        assertEquals(0, game.canvas.helpPage);
        game.press(Game.RIGHT_SOFT).settle();
        assertEquals(3, game.canvas.gameState);
    }

    @Test
    public void aboutTurnsThreePages() throws Exception {
        Game game = Game.fresh().toMenu();
        // Two UP presses reach entry 4, the about screen.
        game.press(Game.UP).press(Game.UP).press(Game.FIRE).settle();
        assertEquals(8, game.canvas.gameState);
        // Two RIGHT presses reach page 2 and a third wraps to 0, so there are three pages.
        game.press(Game.RIGHT).press(Game.RIGHT);
        assertEquals(2, game.canvas.aboutPage);
        game.press(Game.RIGHT);
        assertEquals(0, game.canvas.aboutPage);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game game = Game.fresh().toMenu();
        game.press(Game.UP).press(Game.FIRE).settle();
        // After exit the emulator's current MIDlet is no longer a Boltman.
        assertFalse("the MIDlet is gone", MIDletBridge.getCurrentMIDlet() instanceof Boltman);
    }

    @Test
    public void hiddenCanvasShowsThePromptAndFireResumes() throws Exception {
        Game game = Game.fresh().toMenu();
        game.canvas.hideNotify();
        game.frames(1);
        // The first frame after hiding paints the prompt, whose pixel at (5, 5) is black.
        assertEquals("black prompt screen", 0, game.pixel(5, 5));
        game.press(Game.DOWN);
        assertEquals("keys wait for fire", 0, game.canvas.menuCursor);
        game.press(Game.FIRE);
        assertFalse(game.canvas.paused);
        game.press(Game.DOWN);
        assertEquals(1, game.canvas.menuCursor);
    }
}
