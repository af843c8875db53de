/*
 * Checks the main menu's new game and continue choices and what the records keep across
 * Game.restart. playTutorial drives story mode by feeding each step's key, and clearHomeRoom goes
 * from the lab through start mission until the home room has a rank, which also saves the run.
 * gameState 12 is the game itself, 4 the overwrite prompt and 5 the no-save prompt; playMode 0 is
 * the story and tutorial, 4 the lab. Tests set run values directly before saving and compare them
 * after a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * New game, the opening story and tutorial, continue, and the saved run across restarts.
 */
public class NewGameTest {
    /** Plays the story and tutorial, pressing every 6 frames the key the step asks for. */
    private static Game playTutorial(Game game, int untilState) {
        // Stops at 3000 frames, when the game leaves play mode 0, or when storyStep reaches
        // untilState; callers pass -1 to run until the mode changes.
        for (int f = 0; f < 3000 && game.canvas.playMode == 0 && game.canvas.storyStep != untilState; f++) {
            game.frames(1);
            // A key every sixth frame, on f = 5, 11, 17 and so on.
            if (f % 6 == 5) {
                int step = game.canvas.storyStep;
                // Drill steps need their own key: 40 LEFT, 42 RIGHT, 45 DOWN, 51 'y', 52 'r', 54
                // 'v'; every other step gets fire.
                int key = step == 40 ? Game.LEFT : step == 42 ? Game.RIGHT : step == 45 ? Game.DOWN
                        : step == 51 ? 'y' : step == 52 ? 'r' : step == 54 ? 'v' : Game.FIRE;
                // The key goes straight to the canvas, not through Game.press, so no extra frames
                // are played and the step count stays exact.
                game.canvas.keyPressed(key);
                game.canvas.keyReleased(key);
            }
        }
        return game;
    }

    /** From the lab's menu: "start mission" (which saves), into the home room until it is cleared. */
    private static Game clearHomeRoom(Game game) {
        game.press(Game.UP).press(Game.FIRE);
        for (int i = 0; i < 30 && game.canvas.playMode == 4; i++) {
            game.press(Game.FIRE);
        }
        // Waits up to 50 frames for the home room's rank in map 0 to become nonzero.
        for (int i = 0; i < 50 && game.canvas.roomRanks[0][0] == 0; i++) {
            game.frames(1);
        }
        return game;
    }

    @Test
    public void newGameWithoutSaveStartsTheStory() throws Exception {
        Game game = Game.fresh().toMenu();
        game.press(Game.FIRE).settle();
        // With no save there is no overwrite prompt.
        assertEquals("no prompt: straight into the game", 12, game.canvas.gameState);
        assertEquals("story and tutorial mode", 0, game.canvas.playMode);
        assertEquals(0, game.canvas.storyStep);
        assertEquals(750, game.canvas.hp);
    }

    @Test
    public void newGameOverASaveClearsTheRunAndKeepsTheSettings() throws Exception {
        Game game = Game.fresh().toMenu();
        // Options: DOWN DOWN fire opens them, then speed is set to medium before backing out.
        game.press(Game.DOWN).press(Game.DOWN).press(Game.FIRE).settle();
        game.press(Game.DOWN).press(Game.RIGHT).press(Game.RIGHT_SOFT).settle();
        // Two UP presses go 2, 1, 0, back to new game; 'j' then skips the tutorial.
        game.press(Game.UP).press(Game.UP).press(Game.FIRE).settle().press('j').settle();
        for (int i = 0; i < 40 && game.canvas.screenState != 1; i++) {
            game.press(Game.FIRE);
        }
        // Values unlike a new game's, so their reset can be seen.
        game.canvas.goldCoins = 900;
        game.canvas.skillLevels[0] = 5;
        clearHomeRoom(game);

        game = Game.restart().toMenu();
        // With a save the cursor starts on continue, so UP moves to new game.
        game.press(Game.UP).press(Game.FIRE).settle();
        assertEquals("the overwrite prompt", 4, game.canvas.gameState);
        // LEFT moves to yes.
        game.press(Game.LEFT).press(Game.FIRE).settle();
        assertEquals(0, game.canvas.playMode);
        assertEquals("gold of the old run is gone", 0, game.canvas.goldCoins);
        assertEquals(3, game.canvas.skillLevels[0]);
        assertEquals("map of the old run is gone", 0, game.canvas.roomRanks[0][0]);

        // Another restart reads what the new game left in the records.
        game = Game.restart();
        assertEquals("speed kept", 1, game.canvas.speed);
        game.toMenu();
        assertEquals("no saved game: the cursor stays on new game", 0, game.canvas.menuCursor);
    }

    @Test
    public void overwritePromptNoOrRightSoftKeyKeepsTheSave() throws Exception {
        Game game = Game.fresh().toLab();
        game = Game.restart().toMenu();
        game.press(Game.UP).press(Game.FIRE).settle();
        assertEquals(4, game.canvas.gameState);
        // No is preselected, so fire alone backs out.
        game.press(Game.FIRE).settle();
        assertEquals("no is preselected", 3, game.canvas.gameState);
        // The prompt again, LEFT to yes, then the right soft key backs out anyway.
        game.press(Game.FIRE).settle().press(Game.LEFT).press(Game.RIGHT_SOFT).settle();
        assertEquals("right soft key backs out even on yes", 3, game.canvas.gameState);
        game = Game.restart().toMenu();
        // The cursor starting on continue shows the save survived.
        assertEquals("still a saved game", 1, game.canvas.menuCursor);
    }

    @Test
    public void tutorialWaitsForEachDrillKeyAndEndsInTheLab() throws Exception {
        Game game = Game.fresh().toMenu();
        game.press(Game.FIRE).settle();
        playTutorial(game, 40);
        // Wrong keys at the left drill: fire, DOWN and 24 frames leave the step unchanged.
        game.frames(12).press(Game.FIRE).press(Game.DOWN).frames(12);
        assertEquals("the left drill waits for left", 40, game.canvas.storyStep);
        game.press(Game.LEFT).frames(6);
        assertEquals(41, game.canvas.storyStep);
        playTutorial(game, 55);
        int drops = 0;
        // Scans the 25 effect slots for live ones (active not -1) of kind 4 or 41.
        for (int i = 0; i < 25; i++) {
            int kind = game.canvas.effectKind[i];
            if (game.canvas.active[i] != -1 && (kind == 4 || kind == 41)) {
                drops++;
            }
        }
        assertTrue("coins and a bolt jump out of the body", drops >= 2);
        // Passing -1 plays on until the game leaves the story mode.
        playTutorial(game, -1).settle();
        assertEquals("the lab", 4, game.canvas.playMode);
        assertTrue(game.isCurrent());
    }

    @Test
    public void hashSkipsTheTutorialToTheLab() throws Exception {
        Game game = Game.fresh().toMenu();
        game.press(Game.FIRE).settle();
        playTutorial(game, 20);
        // 'j' skips from step 20.
        game.press('j').settle();
        assertEquals("the lab", 4, game.canvas.playMode);
        assertTrue("the game goes on", game.isCurrent());
        assertEquals(0, game.canvas.screenState);
    }

    @Test
    public void newGameAfterARunDrawsTheTutorialBodyOnScreen() throws Exception {
        Game game = Game.fresh().toMenu();
        // where the last battle room of a run leaves the view scrolled
        game.canvas.screenOffsetX = 234;
        game.press(Game.FIRE).settle();
        playTutorial(game, 53).frames(5);
        // Row 100 and row 130 of column 177 must differ, so the body is drawn despite the scrolled
        // offset.
        assertNotEquals("the downed body next to the hero", game.pixel(177, 100), game.pixel(177, 130));
    }

    @Test
    public void continueWithSaveResumesInTheLab() throws Exception {
        Game game = Game.fresh().toLab();
        game = Game.restart().toMenu();
        assertEquals("the cursor starts on continue", 1, game.canvas.menuCursor);
        game.press(Game.FIRE).settle();
        assertEquals(12, game.canvas.gameState);
        assertEquals("the lab", 4, game.canvas.playMode);
    }

    @Test
    public void continueWithoutSaveAsksAndYesStartsANewGame() throws Exception {
        Game game = Game.fresh().toMenu();
        // DOWN to continue; with no save it asks instead.
        game.press(Game.DOWN).press(Game.FIRE).settle();
        assertEquals("the no-save prompt", 5, game.canvas.gameState);
        game.press(Game.FIRE).settle();
        assertEquals("yes is preselected", 12, game.canvas.gameState);
        assertEquals(0, game.canvas.playMode);
    }

    @Test
    public void runIsKeptAcrossARestart() throws Exception {
        Game game = Game.fresh().toLab();
        // what the run has earned so far
        game.canvas.goldCoins = 1234;
        game.canvas.boltCount = 17;
        game.canvas.skillLevels[2] = 4;
        game.canvas.maxHp = 875;
        clearHomeRoom(game);
        // Copies row 0, so the later restart cannot change the value compared.
        int[] map = game.canvas.roomRanks[0].clone();
        assertNotEquals("the home room is cleared on the map", 0, map[0]);

        game = Game.restart().toMenu().press(Game.FIRE).settle();
        assertEquals(4, game.canvas.playMode);
        assertEquals(1234, game.canvas.goldCoins);
        assertEquals(17, game.canvas.boltCount);
        assertEquals(4, game.canvas.skillLevels[2]);
        assertEquals(875, game.canvas.maxHp);
        assertArrayEquals(map, game.canvas.roomRanks[0]);
    }
}
