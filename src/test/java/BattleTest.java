/*
 * Plays chapter 0 battles through the canvas and checks the values its Board code and data tables
 * produce. Each test enters a room from the lab with battle. It then either sets canvas fields
 * directly (position, health, hit codes) or presses keys and runs frames, and reads the results
 * back from the same canvas. Room 1 holds four type 0 enemies from TileData: three on the field
 * and one waiting, which the kill and room-clear counts depend on. Room 7 is the escape room, with
 * its one enemy far ahead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In-game mode 1, the battle: the hero's moves and blows, the enemies' attacks, falls and bodies,
 * loot, first-time tips, the room clear and the escape chase.
 */
public class BattleTest {
    /** From the lab, room n of chapter 0 as the map's fire enters it (nextPlayMode 1, playModeEntry 6). */
    private static Game battle(int room) throws Exception {
        Game game = Game.fresh().toLab();
        game.canvas.roomId = room;
        game.canvas.nextPlayMode = 1;
        game.canvas.playModeEntry = 6;
        return game.frames(1).settle();
    }

    /** Puts enemy slot e 30 px in front of the hero, on his lane. */
    private static void ahead(GameCanvas c, int e) {
        // 30 px is inside the 50 px reach that Board.updateAttack passes to checkStrike, so the
        // placed enemy can land its blow at step 4.
        c.enemyX[e] = c.playerX + 30;
        c.enemyLaneY[e] = c.playerY;
    }

    /** Presses fire until the tip panel closes. */
    private static void closeTip(Game game) {
        // The cap of 20 presses keeps a tip that never closes from looping forever; callers check
        // activeTip themselves where it matters.
        for (int i = 0; i < 20 && game.canvas.activeTip != 0; i++) {
            game.press(Game.FIRE);
        }
    }

    @Test
    public void firstBattleAfterStartUpStandsOnTheLanes() throws Exception {
        GameCanvas c = battle(1).canvas;
        assertEquals("the hero walks in on the middle lane", 123, c.playerY);
        for (int e = 0; e < 4; e++) {
            int y = c.enemyLaneY[e];
            // The three lanes sit 35 px apart, and the hero's 123 is the middle one.
            assertTrue("enemy " + e + " on a lane", y == 88 || y == 123 || y == 158);
        }
    }

    @Test
    public void heroWalksHopsLanesAndRuns() throws Exception {
        Game game = battle(1);
        GameCanvas c = game.canvas;
        int x = c.playerX;
        game.press(Game.RIGHT).frames(2);
        assertTrue("a step right", c.playerX > x);
        game.press('t').frames(5);
        assertEquals("key 2 hops up a lane", c.laneTop, c.playerY);
        game.press(Game.DOWN).frames(5);
        assertEquals(c.laneMid, c.playerY);
        c.keyPressed('h');
        game.frames(1);
        c.keyPressed('h');
        game.frames(2);
        assertEquals("a double tap runs", 32, c.playerState);
    }

    @Test
    public void blowsHurtAndPushEnemiesAndChainACombo() throws Exception {
        Game game = battle(1);
        GameCanvas c = game.canvas;
        ahead(c, 0);
        // BalanceTable gives every type 100 health; 1000 keeps one blow from killing, so the test
        // sees the hit reaction and not a fall.
        c.enemyHealth[0] = c.enemyMaxHealth[0] = 1000;
        int x = c.enemyX[0];
        game.press(Game.FIRE);
        assertTrue("the blow hurts", c.enemyHealth[0] < 1000);
        // With playerFacing 0, updateReaction adds the knockback to enemyX, so an enemy on the
        // right moves further right.
        assertTrue("and knocks back", c.enemyX[0] > x);
        boolean lunge = false;
        boolean finisher = false;
        for (int i = 0; i < 12; i++) {
            c.keyPressed(Game.FIRE);
            game.frames(2);
            lunge |= c.playerState >= 3 && c.playerState <= 6;
            // Board.updateReaction pushes 16 px instead of 6 for hit codes 9 to 13, the closing
            // blows of a combo.
            finisher |= c.playerState >= 7 && c.playerState <= 12;
        }
        assertTrue("fire again in time chains a lunge", lunge);
        assertTrue("and the finisher", finisher);
    }

    @Test
    public void aBlowThatLandsOnOneEnemyLandsOnTheDodgerBesideItOutsideItsWindow() throws Exception {
        Game game = battle(1);
        GameCanvas c = game.canvas;
        ahead(c, 0);
        ahead(c, 1);
        // Type 33 is chapter 0's boss in TileData; only the type changes here, and the stats stay
        // the shared BalanceTable values.
        c.enemyType[1] = 33;
        for (int e = 0; e < 2; e++) {
            c.enemyHealth[e] = c.enemyMaxHealth[e] = 1000;
        }
        game.press(Game.FIRE);
        assertTrue("the plain enemy is hurt", c.enemyHealth[0] < 1000);
        assertTrue("and so is the type 33 out of its dodge window", c.enemyHealth[1] < 1000);
    }

    @Test
    public void theHelperStrikesAndGrabsOnlyWhatItHasReached() throws Exception {
        GameCanvas c = battle(1).canvas;
        c.helperState = 1;
        c.helperFacing = 0;
        c.kinds[5] = 23;
        // bodyTicks 3 is the first tick at which a body can be searched, and grabsLeft 2 leaves
        // drops to take.
        c.bodyTicks[5] = 3;
        c.grabsLeft[5] = 2;
        c.enemyLaneY[5] = c.helperY;
        c.enemyX[5] = c.helperX - 100;
        c.helperItem = 9;
        c.updateHelper();
        assertEquals("no strike at a body 100 px behind", 0, c.helperStep);
        for (int i = 0; i < 30 && c.helperStep == 0; i++) {
            c.updateHelper();
        }
        assertTrue("the strike comes once the helper is at the body", Math.abs(c.enemyX[5] - c.helperX - 8) < 8);

        c.helperState = 1;
        c.kinds[5] = -1;
        int k = 24;
        // Slot 24 is the last of the 25 effect slots; effectStep 1000 marks a coin that has been
        // grabbed, as the coin loop below also relies on.
        c.active[k] = 0;
        c.effectStep[k] = 9;
        c.effectKind[k] = 2;
        c.effectY[k] = c.helperY;
        c.effectX[k] = c.helperX - 100;
        c.helperItem = 10;
        c.updateHelper();
        assertEquals("no grab of a coin 100 px behind", 9, c.effectStep[k]);
        for (int i = 0; i < 30 && c.effectStep[k] != 1000; i++) {
            c.updateHelper();
        }
        assertTrue("the grab comes once the helper is at the coin", Math.abs(c.effectX[k] - c.helperX - 6) < 6);
    }

    @Test
    public void tiledStripsFillTheirOwnSpanWhateverTheCameraOffset() throws Exception {
        Game game = battle(1);
        GameCanvas c = game.canvas;
        c.graphics = game.screen.getGraphics();
        c.graphics.setColor(0);
        c.graphics.fillRect(0, 0, 320, 240);
        c.cameraY = 8;
        // 17 scaled by 1.4 is about 23.8 px, which fits in one 24 px tile row, so the strip covers
        // y 20 but not y 40 even with cameraY 8.
        c.drawTiledAlpha(861, 0, 0, 20, 17, 0, 0, 0, 0);
        assertTrue("one row of 24 px tiles covers 17 * 1.4 px", game.pixel(0, 20) != 0);
        assertEquals("and no second row", 0, game.pixel(0, 40));
    }

    @Test
    public void skillOnZeroSpends125Energy() throws Exception {
        Game game = battle(1);
        GameCanvas c = game.canvas;
        c.energy = 125;
        game.frames(1);
        assertEquals("the skill tip comes first", 58, c.activeTip);
        closeTip(game);
        game.press('j');
        assertEquals("# picks the next skill", 1, c.selectedSkill);
        game.press('u');
        assertEquals("* the previous one", 0, c.selectedSkill);
        game.press('m');
        assertEquals("the super shock", 14, c.playerState);
        assertEquals(0, c.energy);
    }

    @Test
    public void enemyAttackHurtsTheHero() throws Exception {
        Game game = battle(1);
        GameCanvas c = game.canvas;
        ahead(c, 0);
        // hp starts at 750, so the loop ends on the first blow; the 300-frame cap bounds the wait
        // for the attack cycle of Board.updateAttack.
        for (int i = 0; i < 300 && c.hp == 750; i++) {
            game.frames(1);
        }
        assertEquals("a blow of a plain enemy costs 40", 710, c.hp);
        assertEquals("hurt", 26, c.playerState);
        assertEquals("hurt pose", c.heroFrames[4], c.playerFrame);
    }

    @Test
    public void fallenEnemyLeavesABodyToLootThenGoes() throws Exception {
        Game game = battle(1);
        GameCanvas c = game.canvas;
        ahead(c, 0);
        // One health point lets the first blow empty it, so the enemy falls and its slot becomes a
        // body (kinds 23).
        c.enemyHealth[0] = 1;
        game.press(Game.FIRE).frames(5);
        assertEquals("a body", 23, c.kinds[0]);
        // sceneFrame starts at minus the four counted enemies, and Board.kill adds one per kill:
        // -4 becomes -3.
        assertEquals("three enemies left", -3, c.sceneFrame);
        assertEquals("the loot tip", 57, c.activeTip);
        int y = c.enemyLaneY[1];
        game.frames(5);
        assertEquals("the game waits under the tip", y, c.enemyLaneY[1]);
        closeTip(game);
        assertEquals(0, c.activeTip);
        game.press('n');
        // With firstDropState at 1 the first search drops a bolt; BalanceTable gives each body one
        // drop, so grabsLeft falls to 0.
        assertEquals("the first search finds a bolt", 1, c.boltCount);
        assertEquals("one drop taken", 0, c.grabsLeft[0]);
        assertEquals("and brings the tip on the enemies to defeat", 59, c.activeTip);
        closeTip(game);
        boolean faded = false;
        for (int i = 0; i < 100 && c.goldCoins == 0; i++) {
            for (int k = 0; k < 25; k++) {
                // Effect kinds 2 to 4 are coins; moving the hero onto a coin still below step 1000
                // lets it be collected.
                if (c.active[k] != -1 && c.effectKind[k] >= 2 && c.effectKind[k] <= 4) {
                    if (c.effectStep[k] < 1000) {
                        // the hero steps onto the bouncing coin
                        c.playerX = c.effectX[k] - 8;
                    }
                    faded |= c.effectAlpha[k] == 2;
                }
            }
            game.frames(1);
        }
        assertTrue("the coin flies to the gold and is counted", c.goldCoins > 0);
        assertTrue("after it faded out", faded);
        // The frames already run have aged the body, so BODY_TICKS more frames pass the 150 at
        // which updateReaction frees the slot.
        game.frames(Board.BODY_TICKS);
        assertEquals("the body is gone", -1, c.kinds[0]);
    }

    @Test
    public void roomClearsAfterTheLastEnemyAndOpensTheMap() throws Exception {
        Game game = battle(1);
        GameCanvas c = game.canvas;
        for (int e = 0; e < 3; e++) {
            c.enemyHealth[e] = 0;
            // Hit code 23 makes the next updateReaction call Board.kill. Each kill lowers
            // enemiesOnField, which lets the waiting fourth enemy in.
            c.hitCodes[e] = 23;
        }
        game.frames(2);
        assertEquals("the waiting enemy comes in", 0, c.kinds[3]);
        // Three kills take sceneFrame from -4 to -1; it is still below 0, so the loot tip comes up
        // and is closed here.
        assertEquals(-1, c.sceneFrame);
        closeTip(game);
        c.enemyHealth[3] = 0;
        c.hitCodes[3] = 23;
        // The fourth kill brings sceneFrame to 0, which starts the room-clear script; the rating
        // is stored at roomRanks[0][1], chapter 0 room 1.
        game.frames(40);
        assertTrue("the room is rated", c.roomRanks[0][1] >= 2);
        game.frames(30).settle();
        assertEquals("field menu", 2, c.playMode);
        assertEquals("on the map", 1, c.menuCursor);
    }

    @Test
    public void escapeRoomRunsTheKeyChase() throws Exception {
        // TileData puts room 7's only enemy in the last of its six columns, so the hero enters
        // running.
        Game game = battle(7);
        GameCanvas c = game.canvas;
        assertEquals("the hero runs", 30, c.playerState);
        for (int i = 0; i < 60 && c.keySequenceStep != 100; i++) {
            game.frames(1);
        }
        // Each keySequence entry (0 to 3) indexes this table, so the expected directions are
        // pressed in order.
        int[] keys = {Game.LEFT, Game.RIGHT, Game.UP, Game.DOWN};
        for (int k = 0; k < 4; k++) {
            c.keyPressed(keys[c.keySequence[k]]);
            game.frames(1);
        }
        assertEquals("all four keys taken", 0, c.missedKeyIndex);
        for (int i = 0; i < 120 && c.playerState == 30; i++) {
            game.frames(1);
        }
        assertEquals("the lunge at the enemy ahead", 31, c.playerState);
        assertEquals("which is now in play", 0, c.kinds[0]);
        // Emptying health without a hit code takes the last branch of updateReaction, which ends
        // the reaction and leads to the fall.
        c.enemyHealth[0] = 0;
        game.frames(90).settle();
        // As the room's only counted enemy, its kill takes sceneFrame from -1 to 0. Board.kill
        // only raises firstDropState while sceneFrame is below 0, so no loot tip appears.
        assertEquals("its fall, the chapter's first, clears the room: no tip", 2, c.playMode);
    }
}
