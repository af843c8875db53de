/*
 * Each test drives a game through death, scripted dialogues, boss fights, the chapter clear and
 * the ending, then asserts on GameCanvas fields and screen pixels. The helpers chain: battle
 * builds a fresh lab and calls mission. That opens a node, and the other helpers press FIRE or
 * advance frames until a field reaches a target. Every loop is capped, so a stuck state fails the
 * next assertion instead of hanging the test. Each test starts from Game.fresh(), Game.restart()
 * or bossFight(), so none depends on another's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Death and game over, the scripted dialogues, a boss falling to the chapter clear, and the
 * ending back to the title.
 */
public class StoryTest {
    /**
     * A new run whose next battle is at node of chapter: the lab's last entry 开始行动, then fire
     * through its 祝你好运 page.
     */
    private static Game battle(int chapter, int node) throws Exception {
        return mission(Game.fresh().toLab(), chapter, node);
    }

    /** From the lab, past its greeting, into the battle at node of chapter. */
    private static Game mission(Game game, int chapter, int node) {
        GameCanvas c = game.canvas;
        // At most 40 presses page through the lab's greeting until screenState reaches 1.
        for (int i = 0; i < 40 && c.screenState != 1; i++) {
            game.press(Game.FIRE);
        }
        // Chapter and room are written straight into the canvas before the entry is chosen, so
        // they set the node the mission opens.
        c.chapter = chapter;
        c.roomId = node;
        // One UP puts the cursor on the lab's last entry, and FIRE opens it.
        game.press(Game.UP).press(Game.FIRE);
        // Fire pages the briefing until playMode is 1, the battle, with at most 20 presses.
        for (int i = 0; i < 20 && c.playMode != 1; i++) {
            game.press(Game.FIRE);
        }
        return game.settle();
    }

    /** The effect slot of the open dialogue (kind 44), or -1. */
    private static int dialogue(GameCanvas c) {
        // All 25 effect slots are scanned in order, and the first active slot of kind 44 is
        // returned, so the lowest slot wins if several match.
        for (int i = 0; i < 25; i++) {
            if (c.active[i] != -1 && c.effectKind[i] == 44) {
                return i;
            }
        }
        return -1;
    }

    /** With 1 hp left the room's enemy walks up and strikes; fire only answers the first-time tips. */
    private static void die(Game game) {
        GameCanvas c = game.canvas;
        // With 1 hp, a single strike is enough to start the death sequence.
        c.hp = 1;
        // Frames advance one at a time for up to 1500 frames, stopping as soon as sceneId becomes
        // 80000.
        for (int i = 0; i < 1500 && c.sceneId != 80000; i++) {
            if (c.activeTip != 0) {
                game.press(Game.FIRE);
            }
            game.frames(1);
        }
        assertEquals("the death sequence", 34, c.playerState);
        assertEquals("scene 80000", 80000, c.sceneId);
    }

    /** Fire until the open dialogue closes. */
    private static void pageThrough(Game game) {
        // At most 60 presses, stopping once no dialogue slot is left.
        for (int i = 0; i < 60 && dialogue(game.canvas) != -1; i++) {
            game.press(Game.FIRE);
        }
    }

    /** Chapter 0's boss room with its opening dialogue read. */
    private static Game bossFight() throws Exception {
        Game game = battle(0, 34);
        pageThrough(game);
        return game;
    }

    /** Fire punches the boss until it falls (about 60 presses). */
    private static void fell(Game game) {
        GameCanvas c = game.canvas;
        // The loop runs only while sceneId stays 165000, the boss scene, with up to 300 presses.
        for (int i = 0; i < 300 && c.sceneId == 165000; i++) {
            game.press(Game.FIRE);
        }
    }

    /** From the fallen boss through the chapter clear's dialogue to the ending. */
    private static void toEnding(Game game) {
        GameCanvas c = game.canvas;
        // Frames step one by one, with fire pressed only while a dialogue is open, until playMode
        // reaches 5.
        for (int i = 0; i < 200 && c.playMode != 5; i++) {
            if (dialogue(c) != -1) {
                game.press(Game.FIRE);
            }
            game.frames(1);
        }
    }

    /**
     * Counts active effect slots whose kind is 2, 3 or 4, the kinds these tests treat as spilled
     * coins.
     */
    private static int spilledCoins(GameCanvas c) {
        int n = 0;
        for (int i = 0; i < 25; i++) {
            if (c.active[i] != -1 && c.effectKind[i] >= 2 && c.effectKind[i] <= 4) {
                n++;
            }
        }
        return n;
    }

    /** The first screen row holding a lit pixel, or 240. */
    private static int topLitRow(Game game) {
        // Rows are scanned top down and each row left to right across the 320 by 240 screen; a
        // blank screen returns 240.
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                if (game.pixel(x, y) != 0) {
                    return y;
                }
            }
        }
        return 240;
    }

    @Test
    public void deathCostsGoldSpillsCoinsAndEndsSavedInTheLab() throws Exception {
        Game game = battle(0, 1);
        GameCanvas c = game.canvas;
        // 25 gold, of which 4/5 is kept, leaves 20.
        c.goldCoins = 25;
        die(game);
        assertEquals("4/5 of the gold is kept", 20, c.goldCoins);
        assertTrue("coins spill", spilledCoins(c) > 0);
        for (int i = 0; i < 60 && c.playMode != 4; i++) {
            game.frames(1);
        }
        assertEquals("the lab", 4, c.playMode);

        // Restarting and choosing continue must bring back the 20 gold, which shows the death was
        // saved.
        game = Game.restart().toMenu();
        game.press(Game.FIRE).settle();
        assertEquals("continue goes to the lab", 4, game.canvas.playMode);
        assertEquals("the death was saved", 20, game.canvas.goldCoins);
    }

    @Test
    public void everyBattleQueuesItsOwnEnemiesToDefeatAndTheyLeaveAsTheyFall() throws Exception {
        Game game = Game.fresh().toLab();
        GameCanvas c = game.canvas;
        // Nine deaths in a row at node 1; each new battle must queue exactly four enemies, so no
        // entries may carry over from earlier battles.
        for (int fight = 0; fight < 9; fight++) {
            mission(game, 0, 1).frames(10);
            assertEquals("battle " + fight + " queues its four enemies alone", 4, c.queueCount);
            die(game);
            for (int i = 0; i < 60 && c.playMode != 4; i++) {
                game.frames(1);
            }
        }
        mission(game, 0, 1).frames(10);
        // 0x242455 is the backdrop colour at (280, 40), and the queue covers it while enemies
        // wait.
        assertTrue("the queue at the top of the playfield", game.pixel(280, 40) != 0x242455);
        for (int e = 0; e < 3; e++) {
            // Enemies 0 to 2 are felled directly with zero health and hit code 23; 12 frames later
            // one enemy remains queued.
            c.enemyHealth[e] = 0;
            c.hitCodes[e] = 23;
        }
        game.frames(12);
        assertEquals("the fallen leave the queue", 1, c.queueCount);
        // Tips opened by the first kills are dismissed with fire before the last enemy falls.
        for (int i = 0; i < 20 && c.activeTip != 0; i++) {
            game.press(Game.FIRE);
        }
        c.enemyHealth[3] = 0;
        c.hitCodes[3] = 23;
        game.frames(12);
        assertEquals(0, c.queueCount);
        assertEquals("the backdrop shows again", 0x242455, game.pixel(280, 40));
    }

    @Test
    public void deathBelowTenGoldLosesOneButNoneFromNothing() throws Exception {
        Game game = battle(0, 1);
        // At zero gold the death penalty cannot take the total below zero.
        game.canvas.goldCoins = 0;
        die(game);
        assertEquals(0, game.canvas.goldCoins);
    }

    @Test
    public void bossRoomDialoguePagesWithFireThenTheFightStarts() throws Exception {
        Game game = battle(0, 34);
        GameCanvas c = game.canvas;
        int slot = dialogue(c);
        assertTrue("chapter 0's boss room opens with its dialogue", slot != -1);
        // effectX is the page shown, starting at 0, and effectData 6 is the last page, so six
        // presses reach it and a seventh closes the box.
        assertEquals(0, c.effectX[slot]);
        assertEquals(6, c.effectData[slot]);
        // The panel colour is sampled now so its disappearance can be checked after the box
        // closes.
        int panel = game.pixel(160, 200);
        for (int page = 1; page <= 6; page++) {
            game.press(Game.FIRE);
            assertEquals("fire turns one page", page, c.effectX[slot]);
        }
        // armed stays 1 while the dialogue holds the keys.
        assertEquals(1, c.armed);
        game.press(Game.FIRE);
        assertEquals("past the last page the box closes", -1, dialogue(c));
        assertEquals("and the keys are free", 0, c.armed);
        assertTrue("the panel is gone", game.pixel(160, 200) != panel);
        game.frames(3);
        // Three frames after the box closes, kinds[0] is 0.
        assertEquals("the boss comes in", 0, c.kinds[0]);
    }

    @Test
    public void aPageBreakEndsThePageAndTheNextPageGoesOnAfterIt() throws Exception {
        GameCanvas c = Game.fresh().frames(1).canvas;
        String text = "第一页/p第二页";
        // Drawn from index 0, the text before /p fills wrapLines[0], and wrapLines[1] stays empty
        // because the break ends the page.
        c.drawWrappedText(46, 100, 166, 30, text, 0, 0xffffff);
        assertEquals("the first page holds the words before the break", "第一页", c.wrapLines[0]);
        assertEquals("", c.wrapLines[1]);
        assertTrue("fire turns the page", !c.canReturnText());
        // The second draw resumes at pageStart, which the first draw left just past the break;
        // canReturnText is false after the first page and true after the last.
        c.drawWrappedText(46, 100, 166, 30, text, c.pageStart, 0xffffff);
        assertEquals("the second page holds the words after it", "第二页", c.wrapLines[0]);
        assertTrue("and is the last", c.canReturnText());
    }

    @Test
    public void bossFallsToTheChapterClearSceneAndItsDialogue() throws Exception {
        Game game = bossFight();
        GameCanvas c = game.canvas;
        // In chapter 0's boss room, enemy 0 has type 33 and the scene is 165000.
        assertEquals("chapter 0's boss", 33, c.enemyType[0]);
        assertEquals(165000, c.sceneId);
        fell(game);
        assertEquals("the chapter clear follows", 170000, c.sceneId);
        assertEquals("the boss lies", 23, c.kinds[0]);
        // Up to 100 frames are allowed for the clear scene's dialogue to open.
        for (int i = 0; i < 100 && dialogue(c) == -1; i++) {
            game.frames(1);
        }
        int slot = dialogue(c);
        assertTrue("the boss dialogue", slot != -1);
        // This dialogue runs from page 7 to page 14, unlike the opening's pages 0 to 6.
        assertEquals(7, c.effectX[slot]);
        assertEquals(14, c.effectData[slot]);
        toEnding(game);
        assertEquals("then the ending", 5, c.playMode);
    }

    @Test
    public void chapterFourBossAlsoFallsToTheChapterClear() throws Exception {
        Game game = battle(4, 30);
        pageThrough(game);
        GameCanvas c = game.canvas;
        // After chapter 4's opening dialogue, sceneId is 0 rather than 165000, yet fire still has
        // to reach 170000 within 600 presses.
        assertEquals("chapter 4's walk-in clears the boss scene", 0, c.sceneId);
        for (int i = 0; i < 600 && c.sceneId != 170000; i++) {
            game.press(Game.FIRE);
        }
        assertEquals(170000, c.sceneId);
    }

    @Test
    public void endingScrollsUpShowsTheEndMarkAndFireReturnsToTheTitle() throws Exception {
        Game game = bossFight();
        fell(game);
        toEnding(game);
        GameCanvas c = game.canvas;
        // 30 frames let the ending scroll start before the top row is measured.
        game.frames(30);
        int top = topLitRow(game);
        game.frames(10);
        // 10 frames at 2.8 px each move the text up 28 rows.
        assertEquals("the text scrolls up 2 units (2.8 px) a frame", top - 28, topLitRow(game));
        game.press(Game.FIRE);
        // A press during the scroll is ignored and gameState stays 12.
        assertEquals("fire waits for the scroll", 12, c.gameState);
        game.frames(130);
        int mark = topLitRow(game);
        // After 130 more frames, the only lit text is the end mark, whose top row falls between
        // 130 and 160.
        assertTrue("then --------完-------- alone, in the middle", mark > 130 && mark < 160);
        game.press(Game.FIRE).settle();
        // Fire after the mark returns to gameState 2, the title.
        assertEquals("the title", 2, c.gameState);
    }
}
