/*
 * Drives the field menu through the Game helper and checks canvas fields after each key: the tab
 * in menuCursor, the map cell in cursorCell, playMode, roomId and the dialog's titleText. toMap
 * plays from the lab's start entry through the home-room battle until play mode 2, and each test
 * starts from it. labelReads checks the map tab's points label on screen: it draws the expected
 * text white on black with the canvas font and compares the pure-white pixels of a 120 by 20 box
 * at (200, 220) with the last painted frame. Some tests write canvas arrays directly (item slots,
 * room ranks, reachability, cell flags) to reach a state quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The field menu (in-game mode 2): the map tab with travel between rooms, the items tab with the
 * radio, and the system tab's way back to the main menu.
 */
public class FieldMenuTest {
    /** From the lab's 开始行动 through the home-room exit and its tip to the map, hint closed. */
    private static Game toMap() throws Exception {
        // toLab stops on the lab's menu with no entry chosen, where UP selects the last entry and
        // fire starts the mission, as LabTest shows.
        Game game = Game.fresh().toLab();
        game.press(Game.UP).press(Game.FIRE);
        // Fire steps through the lab's farewell until the play mode leaves 4; the bound of 30 lets
        // a stuck game fail on the asserts instead of hanging.
        for (int i = 0; i < 30 && game.canvas.playMode == 4; i++) {
            game.press(Game.FIRE);
        }
        // Waits up to 200 frames for sceneFrame to reach 48 before the tip is answered.
        for (int i = 0; i < 200 && game.canvas.sceneFrame != 48; i++) {
            game.frames(1);
        }
        game.frames(20).press(Game.FIRE);
        // Plays single frames until the canvas switches to play mode 2, at most 100.
        for (int i = 0; i < 100 && game.canvas.playMode != 2; i++) {
            game.frames(1);
        }
        // settle lets the new screen's fade end, since keys are ignored while fadeStep is not 0.
        game.settle().frames(10);
        return game.press(Game.FIRE);
    }

    /** Whether the map tab's points label reads text, drawn as paintMapMenu draws it. */
    private static boolean labelReads(Game game, String text) {
        // Same size as Game.screen, so the coordinates below address the same pixels in both
        // images.
        Image image = Image.createImage(320, 240);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        // The canvas font gives the same glyph shapes and widths as the label the game draws.
        g.setFont(game.canvas.font);
        g.setColor(16777215);
        // Anchor 0 is taken by MIDP as top-left, so the text starts at (200, 220), inside the box
        // read below.
        g.drawString(text, 200, 220, 0);
        int[] want = new int[120 * 20];
        int[] got = new int[120 * 20];
        // Reads the 120 by 20 box starting at (200, 220) with scan length 120, 2400 pixels in all.
        image.getRGB(want, 0, 120, 200, 220, 120, 20);
        game.screen.getRGB(got, 0, 120, 200, 220, 120, 20);
        for (int i = 0; i < want.length; i++) {
            // Only "pure white or not" is compared, with alpha masked off; a grey smoothed edge
            // pixel on both sides matches, but a pixel white in the reference and grey on screen
            // ends the check with false.
            if (((want[i] & 0xffffff) == 0xffffff) != ((got[i] & 0xffffff) == 0xffffff)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void fireOnTheChosenRoomStartsItsBattle() throws Exception {
        Game game = toMap();
        // Tab 1 is the map; the items tab is 0 in the tests below.
        assertEquals("map tab", 1, game.canvas.menuCursor);
        assertEquals("the cursor starts one step off the lab", 11, game.canvas.cursorCell);
        // One more frame paints the map tab with the current points before the label is read.
        game.frames(1);
        assertTrue(labelReads(game, "\u884c\u52a8\u529b:2/3"));
        // From cell 11, UP reaches the lab's cell 0 and RIGHT the next cell, room 1, as the roomId
        // check confirms.
        game.press(Game.UP).press(Game.RIGHT).press(Game.FIRE);
        assertEquals("battle", 1, game.canvas.playMode);
        assertEquals("in room 1", 1, game.canvas.roomId);
    }

    @Test
    public void fireOnAnEmptyItemSlotAsksNothing() throws Exception {
        Game game = toMap();
        // From the map tab 'r' steps to the items tab.
        game.press('r').settle();
        assertEquals("items tab", 0, game.canvas.menuCursor);
        // The slot under itemCursor holds -1, the value of an empty slot.
        assertEquals(-1, game.canvas.itemSlots[game.canvas.itemCursor]);
        game.press(Game.FIRE);
        assertEquals("no dialog", 0, game.canvas.dialogType);
        // 'y' steps back to the map tab, showing that the fire on the empty slot left the menu
        // taking keys.
        game.press('y').settle();
        assertEquals("keys still taken", 1, game.canvas.menuCursor);
    }

    @Test
    public void theRadioCallsTheCarBackToTheLab() throws Exception {
        Game game = toMap();
        game.press(Game.FIRE).frames(30);
        // 18 is the radio's item id, the value the shop puts in slot 0 in LabTest.
        game.canvas.itemSlots[0] = 18;
        game.canvas.radioCharges = 2;
        // The left soft key opens the items tab.
        game.press(Game.LEFT_SOFT).settle();
        assertEquals("items tab", 0, game.canvas.menuCursor);
        game.press(Game.FIRE);
        assertEquals("\u8981\u4f7f\u7528'\u65e0\u7ebf\u7535'\u5417?", game.canvas.titleText);
        // The second fire answers the question and uses the radio.
        game.press(Game.FIRE);
        assertEquals("every visited room is reachable", 50, game.canvas.actionPoints);
        assertEquals("a charge is used", 1, game.canvas.radioCharges);
        game.press(Game.RIGHT_SOFT);
        for (int i = 0; i < 300 && game.canvas.playMode != 2; i++) {
            game.frames(1);
            // A tip stops play until it is answered, so it is closed with fire after 20 frames.
            if (game.canvas.activeTip != 0) {
                game.frames(20).press(Game.FIRE);
            }
        }
        // UP moves the cursor to the lab's cell and fire enters it.
        game.settle().press(Game.UP).press(Game.FIRE).settle();
        assertEquals("the lab", 4, game.canvas.playMode);
    }

    @Test
    public void theSystemTabReturnsToTheMainMenu() throws Exception {
        Game game = toMap();
        // 'y' steps to the system tab, and UP wraps to its last entry, which asks about the main
        // menu.
        game.press('y').press(Game.UP).press(Game.FIRE);
        assertEquals("\u8981\u79fb\u52a8\u5230\u4e3b\u83dc\u5355\u5417?", game.canvas.titleText);
        // LEFT moves the choice to yes before fire confirms.
        game.press(Game.LEFT).press(Game.FIRE);
        assertEquals("main menu", 3, game.canvas.gameState);
    }

    @Test
    public void theSystemTabSettingsAreStored() throws Exception {
        Game game = toMap();
        game.press('y').press(Game.DOWN).press(Game.FIRE).press(Game.FIRE).press(Game.DOWN).press(Game.RIGHT);
        // Restarting with no back key pressed shows that the settings were written to the records
        // when they were changed.
        game = Game.restart();
        assertEquals("sound on", 1, game.canvas.soundEnabled);
        assertEquals("speed medium", 1, game.canvas.speed);
    }

    @Test
    public void theCursorKeepsWithinThePointsAndTheExits() throws Exception {
        Game game = toMap();
        // Cell 11 and the cell to its right are both unexplored, so RIGHT leaves the cursor where
        // it is.
        game.press(Game.RIGHT);
        assertEquals("no step between two unexplored rooms", 11, game.canvas.cursorCell);
        game.press(Game.UP);
        // Marks rooms 1 to 5 of map 0 as ranked and reachable so the rightward walk is limited
        // only by the points.
        for (int n = 1; n < 6; n++) {
            game.canvas.roomRanks[0][n] = 2;
            game.canvas.reachable[n] = 1;
        }
        // Four presses but only three points: the cursor goes 0, 1, 2, 3 and the fourth press is
        // refused.
        game.press(Game.RIGHT).press(Game.RIGHT).press(Game.RIGHT).press(Game.RIGHT);
        assertEquals("three points, three steps", 3, game.canvas.cursorCell);
        // Clearing bit 1 of cell 3's flags removes its left exit.
        game.canvas.cellFlags[3] &= ~1;
        game.press(Game.LEFT);
        assertEquals("no exit to the left", 3, game.canvas.cursorCell);
    }

    @Test
    public void thePointsLabelCountsFromAPlayerOnTheTopRow() throws Exception {
        Game game = toMap();
        game.press(Game.UP).press(Game.RIGHT).press(Game.FIRE).frames(30);
        // room 1 won: the room end opens the map on it
        game.canvas.roomRanks[0][1] = 2;
        // Requests play mode 2 with entry kind 1; the switch takes effect on the next frame.
        game.canvas.nextPlayMode = 2;
        game.canvas.playModeEntry = 1;
        game.frames(1).settle();
        assertEquals("the cursor steps left to the lab", 0, game.canvas.cursorCell);
        game.press(Game.DOWN);
        assertEquals(11, game.canvas.cursorCell);
        // Room 1 to the lab to cell 11 is two steps, so one point of three remains and the label
        // must read 1/3.
        assertTrue("two steps of three", labelReads(game, "\u884c\u52a8\u529b:1/3"));
    }

    @Test
    public void theDescriptionHoldsStillWhileADialogIsUp() throws Exception {
        Game game = toMap();
        game.press(Game.FIRE).frames(30);
        game.canvas.itemSlots[0] = 18;
        game.canvas.radioCharges = 1;
        game.press(Game.LEFT_SOFT).settle().press(Game.FIRE);
        // The radio question is up here; the counter must not move while it stays open.
        int count = game.canvas.frameCounter;
        game.frames(5);
        assertEquals(count, game.canvas.frameCounter);
    }
}
