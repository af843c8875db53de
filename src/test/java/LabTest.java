/*
 * Checks the lab's screens through canvas fields and, where only the screen shows it, through
 * painted colours. open starts a fresh game in the lab, sets gold and bolts, then chooses an
 * entry; buy answers a purchase question with its default yes. Prices and limits are checked from
 * the change in gold, bolts, levels, maxHp and maxEnergy after each buy; refusals are checked by
 * titleText. The last test restarts the MIDlet and continues, so the values it checks must have
 * been written to the records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The lab (in-game mode 4): greeting, the four-entry menu, skill upgrade, shop, status upgrade,
 * start mission, and the purchases kept by the save.
 */
public class LabTest {
    /** Counts the pixels near one colour (text is smoothed) in a rectangle of the painted screen. */
    private static int count(Game game, int color, int x0, int y0, int x1, int y1) {
        // A pixel counts when each of its three 8-bit channels lies within 0x60 of the colour's;
        // for 0xff0000, a pixel 0xc01010 differs by 0x3f, 0x10 and 0x10 and is counted.
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int p = game.pixel(x, y);
                boolean near = true;
                // Shifts of 0, 8 and 16 pick out blue, green and red; alpha is not compared.
                for (int shift = 0; shift < 24; shift += 8) {
                    near &= Math.abs((p >> shift & 255) - (color >> shift & 255)) <= 0x60;
                }
                if (near) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Fire on a question, then fire again on its preselected yes. */
    private static Game buy(Game game) {
        // The two frames let the purchase take effect before the caller checks the values.
        return game.press(Game.FIRE).press(Game.FIRE).frames(2);
    }

    /** The lab's menu with gold and bolts to spend, entry n opened. */
    private static Game open(int entry, int gold, int bolts) throws Exception {
        Game game = Game.fresh().toLab();
        game.canvas.goldCoins = gold;
        game.canvas.boltCount = bolts;
        // The lab's menu starts with no entry chosen (cursor -1), so entry n needs n + 1 DOWN
        // presses; entry 1, the shop, takes two.
        for (int i = 0; i <= entry; i++) {
            game.press(Game.DOWN);
        }
        return game.press(Game.FIRE).frames(5);
    }

    @Test
    public void greetingRestoresHpAndStaysUnderTheMenuUntilAnEntryIsChosen() throws Exception {
        Game game = Game.fresh().toMenu().press(Game.FIRE).settle();
        // A low hp makes the greeting's restore visible.
        game.canvas.hp = 100;
        // 'j' skips the story and tutorial straight to the lab.
        game.press('j').settle();
        GameCanvas c = game.canvas;
        assertEquals("hp restored", c.maxHp, c.hp);
        assertEquals("the greeting that says so", 33, c.hintIndex);
        for (int i = 0; i < 40 && c.screenState != 1; i++) {
            game.press(Game.FIRE);
        }
        game.frames(5);
        assertEquals("no entry chosen yet", -1, c.menuCursor);
        // The greeting's white text is still painted in the message box at the bottom.
        assertTrue("the greeting goes on in the message box", count(game, 0xffffff, 64, 180, 300, 220) > 20);
        // With no entry chosen, the menu area holds no red.
        assertEquals("no entry drawn red", 0, count(game, 0xff0000, 110, 40, 210, 180));
        game.press(Game.FIRE);
        assertEquals("fire waits for a choice", 1, c.screenState);

        game.press(Game.DOWN);
        assertEquals(0, c.menuCursor);
        // The red strip from y 40 to 70 is the first entry's row.
        assertTrue("技能升级 drawn red", count(game, 0xff0000, 110, 40, 210, 70) > 0);
        game.press(Game.UP);
        assertEquals("up from the first entry wraps to the last", 3, c.menuCursor);
        // The red strip from y 145 to 175 is the last entry's row.
        assertTrue("开始行动 drawn red", count(game, 0xff0000, 110, 145, 210, 175) > 0);
    }

    @Test
    public void skillUpgradeBoltsFillTheSlotsGoldFillsTheBarUpToLevel5() throws Exception {
        Game game = open(0, 100000, 100);
        GameCanvas c = game.canvas;
        assertEquals(2, c.screenState);
        // A new game starts skills at level 3, so the loop buys levels 4 and 5 in turn.
        for (int level = 4; level <= 5; level++) {
            int bolts = c.boltCount;
            // Bolts still needed for this level: the tier's total less the bolts already in the
            // skill.
            int slots = c.boltTiers[level] - c.skillBolts[0];
            for (int i = 0; i < slots; i++) {
                buy(game);
            }
            assertEquals("one bolt a slot", bolts - slots, c.boltCount);
            assertEquals(c.boltTiers[level], c.skillBolts[0]);
            // Waits before the bar takes fire presses.
            game.frames(15);
            int gold = c.goldCoins;
            // Steps still needed on the bar for this level; each fire press pays for one.
            int steps = c.barTiers[level] - c.skillProgress[0];
            for (int i = 0; i < steps; i++) {
                game.press(Game.FIRE);
            }
            assertEquals("100 gold a step of the bar", gold - 100 * steps, c.goldCoins);
            assertEquals(level, c.skillLevels[0]);
            // The shown level catches up with the real one over these frames.
            game.frames(30);
            assertEquals("the full bar shows the new level", level, c.displayedLevels[0]);
        }
        int gold = c.goldCoins;
        buy(game);
        assertEquals("nothing more at level 5", gold, c.goldCoins);
        assertEquals(5, c.skillLevels[0]);
    }

    @Test
    public void shopRechargesTheRadioAndSellsOneThreeAndTenBolts() throws Exception {
        Game game = open(1, 2400, 0);
        GameCanvas c = game.canvas;
        // The first entry charges the radio for 200 gold: 2400 becomes 2200 and charges reach 3.
        buy(game);
        assertEquals("radio charged", 3, c.radioCharges);
        assertEquals(18, c.itemSlots[0]);
        assertEquals(2200, c.goldCoins);
        // The three bolt packs add 1, 3 and 10 bolts and cost 200, 500 and 1500 gold, leaving
        // 2000, 1500 and 0.
        int[] bolts = {1, 4, 14};
        int[] gold = {2000, 1500, 0};
        for (int i = 0; i < 3; i++) {
            buy(game.press(Game.DOWN));
            assertEquals(bolts[i], c.boltCount);
            assertEquals(gold[i], c.goldCoins);
        }
    }

    @Test
    public void purchasesAreRefusedWhenShortOrFull() throws Exception {
        Game game = open(1, 100, 0);
        GameCanvas c = game.canvas;
        // The one-bolt pack costs 200, more than the 100 held, so the refusal shows and nothing
        // changes.
        game.press(Game.DOWN).press(Game.FIRE);
        assertEquals("金币不足.", c.titleText);
        game.press(Game.FIRE).frames(2);
        assertEquals(0, c.boltCount);
        assertEquals(100, c.goldCoins);

        c.goldCoins = 1000;
        // UP back to the radio; the first fire and yes buy a charge for 200 (1000 to 800), then
        // the next fire is refused with charges full.
        game.press(Game.UP).press(Game.FIRE).press(Game.FIRE).frames(2).press(Game.FIRE);
        assertEquals("不能再充电了.", c.titleText);
        game.press(Game.FIRE).frames(2);
        assertEquals(800, c.goldCoins);

        // The right soft key leaves the shop; UP goes to entry 0 and its first fire is refused
        // with no bolts.
        game.press(Game.RIGHT_SOFT).press(Game.UP).press(Game.FIRE).frames(5).press(Game.FIRE);
        assertEquals("skill upgrade without bolts", "螺栓不足.", c.titleText);
        game.press(Game.FIRE);
        c.boltCount = 4;
        c.goldCoins = 50;
        // Four bolts fill the four slots left at level 3, leaving 50 gold, less than the 100 of a
        // bar step.
        for (int i = 0; i < 4; i++) {
            buy(game);
        }
        game.frames(15).press(Game.FIRE);
        assertEquals("the bar without gold", "金币不足.", c.titleText);
        assertEquals(15, c.skillProgress[0]);
        // Back to the menu, two DOWN presses reach entry 2, and its fire is refused since the
        // bolts were spent.
        game.press(Game.FIRE).press(Game.RIGHT_SOFT).press(Game.DOWN).press(Game.DOWN).press(Game.FIRE).frames(5).press(Game.FIRE);
        assertEquals("status upgrade without bolts", "螺栓不足.", c.titleText);
        game.press(Game.FIRE).frames(2);
        assertEquals(750, c.maxHp);
    }

    @Test
    public void statusUpgradeAdds125ForBoltsAndGoldUpTo1000() throws Exception {
        Game game = open(2, 2000, 20);
        GameCanvas c = game.canvas;
        // Each buy adds 125 to maxHp and raises hp with it: 750 becomes 875.
        buy(game);
        assertEquals(875, c.maxHp);
        assertEquals(875, c.hp);
        assertEquals("3 bolts", 17, c.boltCount);
        assertEquals("400 gold", 1600, c.goldCoins);
        // A second buy reaches 1000, the cap, so the next fire is refused.
        buy(game);
        assertEquals(1000, c.maxHp);
        game.press(Game.FIRE);
        assertEquals("不能再升级了.", c.titleText);
        game.press(Game.FIRE).press(Game.DOWN);
        // DOWN moves to energy; after the second hp buy and this one, bolts have gone from 17 to
        // 10 and gold from 1600 to 700.
        buy(game);
        assertEquals("energy", 875, c.maxEnergy);
        assertEquals(10, c.boltCount);
        assertEquals(700, c.goldCoins);
        game.press(Game.RIGHT_SOFT);
        assertEquals("back to the menu", 1, c.screenState);
    }

    @Test
    public void startMissionWishesLuckThenTheBattleOfTheNodeBegins() throws Exception {
        Game game = Game.fresh().toLab();
        GameCanvas c = game.canvas;
        // UP from no choice wraps to the last entry, start mission; screenState -1 is its
        // farewell.
        game.press(Game.UP).press(Game.FIRE).frames(5);
        assertEquals(-1, c.screenState);
        assertEquals("祝你好运!", GameText.hints[c.hintIndex]);
        game.press(Game.FIRE).settle();
        assertEquals("battle", 1, c.playMode);
    }

    @Test
    public void purchasesAreSavedAndThereAfterContinue() throws Exception {
        Game game = open(1, 2000, 10);
        // The one-bolt pack: 10 bolts and 2000 gold become 11 and 1800.
        buy(game.press(Game.DOWN));
        // From the shop, DOWN reaches entry 2; the status buy then costs 3 bolts and 400 gold,
        // leaving 8 and 1400.
        game.press(Game.RIGHT_SOFT).press(Game.DOWN).press(Game.FIRE).frames(5);
        buy(game);

        // With a save the main menu's cursor starts on continue, so fire continues.
        game = Game.restart().toMenu().press(Game.FIRE).settle();
        GameCanvas c = game.canvas;
        assertEquals("continue enters the lab", 4, c.playMode);
        assertEquals(8, c.boltCount);
        assertEquals(1400, c.goldCoins);
        assertEquals(875, c.maxHp);
    }
}
