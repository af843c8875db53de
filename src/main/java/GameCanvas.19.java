import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A Canvas that also runs as a Runnable. Effect slots live in parallel int arrays indexed by slot
 * number (effectKind, effectX, effectY, effectParam, active, animFrames and the rest). Every array
 * read with a slot index must hold at least as many entries as drawLayer scans.
 */
public class GameCanvas extends Canvas implements Runnable {
    Graphics graphics;
    int laneLeft;
    int laneMid;
    boolean isActive = true;
    /**
     * drawLayer sets this false while the dialog (kind 44) and kind 77 draw, then sets it back to
     * true. After either kind has drawn, it is true whatever it started as.
     */
    boolean alphaDisabled = false;
    public int actionId;
    public int actionCount;
    public int overlayFrame;
    /**
     * Fixed indices read from this table in drawLayer go up to 93. Several other indices are
     * computed from effectParam, so the table must cover those too.
     */
    public final int[] cardImages;
    public final int[] frameIds2;
    public final int[] frames;
    public final int[] frameIds;
    public final int[] buttonImages;
    public final int[] barImages;
    public int dashCooldown;
    public int bombCooldown;
    public int[] frameBuffer;
    public int[] frameOffsets;
    public int[] facingSeq;
    int cameraY;
    int originX;
    int originY;
    int gridOffsetX;
    int prevSelectedSlave;
    int prevSkillsList;
    int stepIndex;
    public final int maxEffects;
    int stepTimer;
    int lastKey;
    int cameraX2;
    int cameraY2;
    int chapter;
    int actionTarget;
    int bonusPoints;
    int bonusScore;
    int facing2;
    int playerX;
    int playerY;
    int[] history;
    int focusEnemy;
    int armed;
    int busy2;
    int introTimer;
    int attempts2;
    int[] keyMap;
    int[] kinds;
    int[] enemyAction;
    int[] actionStep;
    int[] enemyFacing;
    int[] enemyX;
    int[] ys;
    int[] enemyOffsetX;
    int[] active;
    int[] effectKind;
    int[] effectSprite;
    int[] animMode;
    int[] effectDir;
    int[] effectParam;
    int[] effectData;
    int[] effectX;
    int[] effectY;
    int[] ammo;
    int[] cooldowns;
    int[] animFrames;
    public final int maxItems;
    int textColor;
    /**
     * barOffsetsA and barOffsetsB are read at indices 0 to 9 by kinds 31 and 70, so each needs at
     * least ten entries.
     */
    final int[] barOffsetsA;
    final int[] barOffsetsB;
    int busyFlag;
    int dialogY;
    int boardTop;
    int anchorX;
    int frameCounter;
    int animPhase;
    int[] caseCounts;
    int attempts;
    int lastWidth;

    /** Draws every active effect slot that belongs to the given layer. */
    void drawLayer(int layerIndex) {
        // The loop scans a fixed 25 slots, so every per-slot array read here needs at least 25
        // entries. A slot is free when active[i] is -1, and animFrames[i] holds the layer it draws
        // on. Kinds with no case below (23, 51-59, 61, 71, 76, 78, 79) draw nothing.
        for (int i = 0; i < 25; i++) {
            if (active[i] == -1 || layerIndex != animFrames[i]) continue;
            switch (effectKind[i]) {
                case 1:
                    drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], animMode[i], 0, effectDir[i], 0);
                    break;
                case 2:
                    // An effectParam of 1000 or more drops cameraX2 from x, so the sprite stays
                    // put horizontally on screen while y still follows cameraY2. Kinds 2, 3 and 4
                    // share this rule.
                    drawRotatedSprite((effectParam[i] < 1000 ? cameraX2 : 0) + effectX[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], animMode[i], 0, effectDir[i], 0);
                    break;
                case 3:
                    drawRotatedSprite((effectParam[i] < 1000 ? cameraX2 : 0) + effectX[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], animMode[i], 0, effectDir[i], 0);
                    break;
                case 4:
                    drawRotatedSprite((effectParam[i] < 1000 ? cameraX2 : 0) + effectX[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], animMode[i], 0, effectDir[i], 0);
                    break;
                case 5:
                    drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], animMode[i], 0, effectDir[i], 0);
                    break;
                case 6:
                    drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], animMode[i], 0, effectDir[i], 0);
                    break;
                case 7:
                case 8:
                case 9:
                case 73:
                case 81:
                    // frameIds2[21] is drawn first so the sprite lands on top of it. It sits 6 px
                    // toward effectDir (1 means +6) and ignores cooldowns[i], so only the sprite
                    // moves with that offset. animMode drives only this first draw; the sprite
                    // itself always uses mode 0.
                    drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? 6 : -6), cameraY2 + effectY[i], frameIds2[21], animMode[i], 0, effectDir[i], 0);
                    drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 0, 0, effectDir[i], 0);
                    break;
                case 10:
                    drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], animMode[i], 0, effectDir[i], 0);
                    break;
                case 11:
                    // Only effectParam 1 to 3 draw anything; any other value leaves the slot
                    // invisible this pass.
                    switch (effectParam[i]) {
                        case 1:
                            drawSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], cardImages[0]);
                            break;
                        case 2:
                            drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], cardImages[0], 127, 0, 0, 0);
                            drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], cardImages[1], 127, 0, 0, 0);
                            break;
                        case 3:
                            drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], cardImages[1], 127, 0, 0, 0);
                            break;
                    }
                    break;
                case 12:
                    if (effectParam[i] >= 16) {
                        // From 16 up, the image is cardImages[45 + (effectParam - 15)], so 16
                        // gives cardImages[46]. Below 16, only frameIds2[21] is drawn, and without
                        // the cooldowns offset.
                        drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], cardImages[45 + (effectParam[i] - 15)], 0, 0, 0, 0);
                    } else {
                        drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i], frameIds2[21], 1, 0, 0, 0);
                    }
                    break;
                case 13:
                    // animPhase selects among consecutive sprites starting at index 175.
                    drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i], FrameData.sprites[175 + animPhase], 0, 0, 0, 0);
                    break;
                case 14:
                case 15:
                    // While effectParam is below 9, the stack follows enemy effectData[i] and
                    // rises 15 px per step. At effectParam 2 the top piece sits 70 px above ys.
                    // More pieces appear as effectParam grows: two at 1, all five from 4.
                    if (effectParam[i] < 9) {
                        drawSprite(cameraX2 + enemyX[effectData[i]] + randomInRange(0, 3) - 1 + (enemyX[i] - effectX[i]) / 4, cameraY2 + ys[effectData[i]] - effectParam[i] * 15 - 40, FrameData.sprites[194]);
                        drawSprite(cameraX2 + enemyX[effectData[i]] + randomInRange(0, 5) - 2 + (enemyX[i] - effectX[i]) / 4, cameraY2 + ys[effectData[i]] - effectParam[i] * 15 - 38 + randomInRange(0, 5), cardImages[89]);
                        if (effectParam[i] > 1) {
                            drawSprite(cameraX2 + enemyX[effectData[i]] + randomInRange(0, 5) - 2 + (enemyX[i] - effectX[i]) / 4, cameraY2 + ys[effectData[i]] - effectParam[i] * 15 - 21 + randomInRange(0, 5), cardImages[90]);
                        }
                        if (effectParam[i] > 2) {
                            drawSprite(cameraX2 + enemyX[effectData[i]] + randomInRange(0, 5) - 2 + (enemyX[i] - effectX[i]) / 4, cameraY2 + ys[effectData[i]] - effectParam[i] * 15 - 8 + randomInRange(0, 5), cardImages[91]);
                        }
                        if (effectParam[i] > 3) {
                            drawSprite(cameraX2 + enemyX[effectData[i]] + randomInRange(0, 5) - 2 + (enemyX[i] - effectX[i]) / 4, cameraY2 + ys[effectData[i]] - effectParam[i] * 15 + 4 + randomInRange(0, 5), cardImages[92]);
                        }
                    } else {
                        // When effectParam is exactly 9, nothing is drawn for either kind. This
                        // break leaves the whole kind 14/15 case, so the kind 15 extras below are
                        // skipped as well.
                        if (effectParam[i] <= 9) break;
                        // From 10 on, the stack comes back down onto the slot's own position,
                        // offset by (20 - effectParam) * 15: 150 px at 10, 0 at 20. Each piece has
                        // its own upper limit (below 20, 21, 22, 23, 24). So from 20 to 23 they
                        // drop out one per step, sprite 194 first and cardImages[92] last.
                        drawRotatedSprite(cameraX2 + effectX[i] - 7, cameraY2 + effectY[i], frameIds2[21], 1, 0, 0, 0);
                        if (effectParam[i] < 20) {
                            drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] - (20 - effectParam[i]) * 15 - 5, FrameData.sprites[194], 0, 0, 0, 2);
                        }
                        if (effectParam[i] < 21) {
                            drawSprite(cameraX2 + effectX[i] + randomInRange(0, 5) - 2, cameraY2 + effectY[i] - (20 - effectParam[i]) * 15 - 7 - randomInRange(0, 5), cardImages[89]);
                        }
                        if (effectParam[i] < 22) {
                            drawSprite(cameraX2 + effectX[i] + randomInRange(0, 5) - 2, cameraY2 + effectY[i] - (20 - effectParam[i]) * 15 - 24 - randomInRange(0, 5), cardImages[90]);
                        }
                        if (effectParam[i] < 23) {
                            drawSprite(cameraX2 + effectX[i] + randomInRange(0, 5) - 2, cameraY2 + effectY[i] - (20 - effectParam[i]) * 15 - 37 - randomInRange(0, 5), cardImages[91]);
                        }
                        if (effectParam[i] < 24) {
                            drawSprite(cameraX2 + effectX[i] + randomInRange(0, 5) - 2, cameraY2 + effectY[i] - (20 - effectParam[i]) * 15 - 49 - randomInRange(0, 5), cardImages[92]);
                        }
                    }
                    if (effectKind[i] == 15) {
                        if (effectParam[i] >= 20 && effectParam[i] < 101) {
                            drawRotatedSprite(cameraX2 + effectX[i] - 7, cameraY2 + effectY[i], frameIds2[21], 1, 0, 0, 0);
                            drawRotatedSprite(cameraX2 + effectX[i] - 5, cameraY2 + effectY[i] - 3, FrameData.sprites[194], 0, 0, 0, 1);
                        }
                        // From 101 up, the image is cardImages[effectParam - 55], so 101 gives
                        // cardImages[46]. effectParam has to stay within the table.
                        if (effectParam[i] >= 101) {
                            drawSprite(cameraX2 + effectX[i] + randomInRange(0, 5) - 2, cameraY2 + effectY[i] + randomInRange(0, 5) - 12, cardImages[effectParam[i] - 55]);
                        }
                    }
                    // Here 26 is added to the image id stored at cardImages[effectParam], not to
                    // the index.
                    if (effectParam[i] >= 20 && effectParam[i] <= 23) {
                        drawSprite(cameraX2 + effectX[i] + randomInRange(0, 5) - 2, cameraY2 + effectY[i] + randomInRange(0, 5) - 12, cardImages[effectParam[i]] + 26);
                    }
                    break;
                case 16:
                    // Mode is 0 while effectParam is 2 to 5 and 3 otherwise. effectDir ^ 1 swaps 0
                    // and 1, so the sprite faces opposite to the slot.
                    drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], FrameData.sprites[196], effectParam[i] >= 2 && effectParam[i] <= 5 ? 0 : 3, 0, effectDir[i] ^ 1, 0);
                    break;
                case 17:
                    // Params 1-4 step through sprites 186 to 189, and 24-27 step back through them
                    // in reverse. The same frames therefore open and close the effect, and 5 to 23
                    // show none of them.
                    switch (effectParam[i]) {
                        case 1:
                        case 27:
                            drawSprite(cameraX2 + effectX[i] - 11, cameraY2 + effectY[i] - 55, FrameData.sprites[186]);
                            break;
                        case 2:
                        case 26:
                            drawSprite(cameraX2 + effectX[i] - 11, cameraY2 + effectY[i] - 55, FrameData.sprites[187]);
                            break;
                        case 3:
                        case 25:
                            drawSprite(cameraX2 + effectX[i] - 11, cameraY2 + effectY[i] - 55, FrameData.sprites[188]);
                            break;
                        case 4:
                        case 24:
                            drawSprite(cameraX2 + effectX[i] - 11, cameraY2 + effectY[i] - 55, FrameData.sprites[189]);
                            break;
                    }
                    // From 7 to 20 the same image is drawn facing both ways. cardImages[62 +
                    // frameCounter % 4] cycles through four images, one per frame count.
                    if (effectParam[i] >= 7 && effectParam[i] <= 20) {
                        drawRotatedSprite(cameraX2 + effectX[i] - 4, cameraY2 + effectY[i] - 50, cardImages[62 + frameCounter % 4], 0, 0, 0, animPhase * 2);
                        drawRotatedSprite(cameraX2 + effectX[i] - 4, cameraY2 + effectY[i] - 50, cardImages[62 + frameCounter % 4], 0, 0, 1, animPhase * 2);
                    }
                    if (effectParam[i] >= 5 && effectParam[i] <= 22) {
                        drawSprite(cameraX2 + effectX[i] - 4, cameraY2 + effectY[i] - 50, cardImages[84 + frameCounter % 4]);
                    }
                    break;
                case 18:
                    // Four overlapping windows (1-3, 2-4, 3-5, 4-6) add segments 6 px apart along
                    // effectDir. Up to three show at once, so the effect grows and then retracts.
                    // Each segment stacks cardImages[43], a tiled strip of cardImages[44], and
                    // cardImages[45].
                    if (effectParam[i] >= 1 && effectParam[i] <= 3) {
                        drawSpriteFlipped(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], cardImages[43], effectDir[i]);
                        // Facing 1 shifts the 5 px wide strip left by its own width. Later
                        // segments follow the same rule, e.g. -6 - 5 = -11.
                        drawTiledAlpha(cardImages[44], cameraX2 + effectX[i] + (effectDir[i] == 0 ? 0 : -5), cameraY2 + effectY[i] + cooldowns[i] + 4, 5, 5, 0, 0, 0, 0);
                        drawSpriteFlipped(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i] + 9, cardImages[45], effectDir[i]);
                    }
                    if (effectParam[i] >= 2 && effectParam[i] <= 4) {
                        drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 0 ? 6 : -6), cameraY2 + effectY[i] + cooldowns[i] - 2, cardImages[43], effectDir[i]);
                        drawTiledAlpha(cardImages[44], cameraX2 + effectX[i] + (effectDir[i] == 0 ? 6 : -11), cameraY2 + effectY[i] + cooldowns[i] + 2, 5, 9, 0, 0, 0, 0);
                        drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 0 ? 6 : -6), cameraY2 + effectY[i] + cooldowns[i] + 11, cardImages[45], effectDir[i]);
                    }
                    if (effectParam[i] >= 3 && effectParam[i] <= 5) {
                        drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 0 ? 12 : -12), cameraY2 + effectY[i] + cooldowns[i] - 4, cardImages[43], effectDir[i]);
                        drawTiledAlpha(cardImages[44], cameraX2 + effectX[i] + (effectDir[i] == 0 ? 12 : -17), cameraY2 + effectY[i] + cooldowns[i], 5, 13, 0, 0, 0, 0);
                        drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 0 ? 12 : -12), cameraY2 + effectY[i] + cooldowns[i] + 13, cardImages[45], effectDir[i]);
                    }
                    if (effectParam[i] >= 4 && effectParam[i] <= 6) {
                        drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 0 ? 18 : -18), cameraY2 + effectY[i] + cooldowns[i] - 4, cardImages[43], effectDir[i]);
                        drawTiledAlpha(cardImages[44], cameraX2 + effectX[i] + (effectDir[i] == 0 ? 18 : -23), cameraY2 + effectY[i] + cooldowns[i], 5, 13, 0, 0, 0, 0);
                        drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 0 ? 18 : -18), cameraY2 + effectY[i] + cooldowns[i] + 13, cardImages[45], effectDir[i]);
                    }
                    break;
                case 19:
                    switch (effectParam[i]) {
                        case 1:
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 0 ? -8 : 8), cameraY2 + effectY[i] + 2, cardImages[25], 1, 0, effectDir[i], 0);
                            // The strip starts at cameraY2 + 2 whatever effectY is, and is effectY
                            // - 9 tall. It therefore reaches down toward the effect: effectY 100
                            // gives a 91 px strip. Widths 30, 26 and 14 go with params 1, 2 and 3.
                            drawTiledAlpha(cardImages[24], cameraX2 + effectX[i] + (effectDir[i] == 0 ? -8 : -21), cameraY2 + 2, 30, effectY[i] - 9, 1, 0, 0, 0);
                            // Every branch of this inner switch ends in continue, default
                            // included, because no break follows it. A branch added here must also
                            // end in continue, or kind 19 falls through and draws the kind 20
                            // sprites too.
                            continue;
                        case 2:
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 0 ? -6 : 6), cameraY2 + effectY[i] + 2, cardImages[27], 2, 0, effectDir[i], 0);
                            drawTiledAlpha(cardImages[26], cameraX2 + effectX[i] + (effectDir[i] == 0 ? -6 : -19), cameraY2 + 2, 26, effectY[i] - 9, 2, 0, 0, 0);
                            continue;
                        case 3:
                            drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + 2, cardImages[29], 3, 0, effectDir[i], 0);
                            drawTiledAlpha(cardImages[28], cameraX2 + effectX[i] + (effectDir[i] == 0 ? 0 : -13), cameraY2 + 2, 14, effectY[i] - 9, 3, 0, 0, 0);
                            continue;
                        default:
                            continue;
                    }
                case 20:
                    if (effectParam[i] < 12) {
                        drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 0, 0, 0, 0);
                    } else {
                        drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i] - 12, cardImages[34 + effectParam[i]], 0, 0, 0, 0);
                    }
                    break;
                case 21:
                case 84:
                    drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], animMode[i], 0, effectDir[i], 0);
                    break;
                case 22:
                    drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i], frameIds2[21], 1, 0, 0, 0);
                    drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], animMode[i], 0, effectDir[i], 0);
                    break;
                case 24:
                    // drawn at 1.4x scale around the player
                    switch (effectParam[i]) {
                        case 1: {
                            // Scaled positions multiply before dividing, so only the final result
                            // truncates: x 105 becomes 147, x 7 becomes 9. cardImages[22] is drawn
                            // unscaled on top.
                            drawTransformedSprite((cameraX2 + playerX + (facing2 == 0 ? -8 : 8)) * 14 / 10, (cameraY2 + playerY + 2) * 14 / 10, cardImages[25], 1, 0, facing2, 0);
                            // Strip widths 42, 37 and 19 are close to 1.4 times kind 19's 30, 26
                            // and 14 (exactly 42, 36.4 and 19.6).
                            drawTiledSprite(cardImages[24], (cameraX2 + playerX + (facing2 == 0 ? -8 : -21)) * 14 / 10, (cameraY2 + 2) * 14 / 10, 42, (playerY - 9) * 14 / 10 + 1, 1, 0, 0, 0);
                            drawRotatedSprite(cameraX2 + playerX, cameraY2 + playerY + 2, cardImages[22], 0, 0, facing2, 0);
                            break;
                        }
                        case 2: {
                            drawTransformedSprite((cameraX2 + playerX + (facing2 == 0 ? -6 : 6)) * 14 / 10, (cameraY2 + playerY + 2) * 14 / 10, cardImages[27], 2, 0, facing2, 0);
                            drawTiledSprite(cardImages[26], (cameraX2 + playerX + (facing2 == 0 ? -6 : -19)) * 14 / 10, (cameraY2 + 2) * 14 / 10, 37, (playerY - 9) * 14 / 10 + 1, 2, 0, 0, 0);
                            break;
                        }
                        case 3: {
                            drawTransformedSprite((cameraX2 + playerX) * 14 / 10, (cameraY2 + playerY + 2) * 14 / 10, cardImages[29], 3, 0, facing2, 0);
                            drawTiledSprite(cardImages[28], (cameraX2 + playerX + (facing2 == 0 ? 0 : -13)) * 14 / 10, (cameraY2 + 2) * 14 / 10, 19, (playerY - 9) * 14 / 10 + 1, 3, 0, 0, 0);
                            drawRotatedSprite(cameraX2 + playerX, cameraY2 + playerY - 9, cardImages[22], 2, 0, facing2, 0);
                            break;
                        }
                    }
                    break;
                case 25:
                    // These are the same pieces as kind 24, but placed at the slot's
                    // effectX/effectY and effectDir instead of at the player.
                    switch (effectParam[i]) {
                        case 1:
                            drawTransformedSprite((cameraX2 + effectX[i] + (effectDir[i] == 0 ? -8 : 8)) * 14 / 10, (cameraY2 + effectY[i] + 2) * 14 / 10, cardImages[25], 1, 0, effectDir[i], 0);
                            drawTiledSprite(cardImages[24], (cameraX2 + effectX[i] + (effectDir[i] == 0 ? -8 : -21)) * 14 / 10, cameraY2 + 2, 42, (effectY[i] - 9) * 14 / 10 + 1, 1, 0, 0, 0);
                            drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + 2, cardImages[22], 0, 0, effectDir[i], 0);
                            break;
                        case 2:
                            drawTransformedSprite((cameraX2 + effectX[i] + (effectDir[i] == 0 ? -6 : 6)) * 14 / 10, (cameraY2 + effectY[i] + 2) * 14 / 10, cardImages[27], 2, 0, effectDir[i], 0);
                            drawTiledSprite(cardImages[26], (cameraX2 + effectX[i] + (effectDir[i] == 0 ? -6 : -19)) * 14 / 10, (cameraY2 + 2) * 14 / 10, 37, (effectY[i] - 9) * 14 / 10 + 1, 2, 0, 0, 0);
                            break;
                        case 3:
                            drawTransformedSprite((cameraX2 + effectX[i]) * 14 / 10, (cameraY2 + effectY[i] + 2) * 14 / 10, cardImages[29], 3, 0, effectDir[i], 0);
                            drawTiledSprite(cardImages[28], (cameraX2 + effectX[i] + (effectDir[i] == 0 ? 0 : -13)) * 14 / 10, (cameraY2 + 2) * 14 / 10, 19, (effectY[i] - 9) * 14 / 10 + 1, 3, 0, 0, 0);
                            drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] - 9, cardImages[22], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 26:
                    // This kind follows the player. The first switch picks one of three strip
                    // widths by effectParam; values outside 1-15 draw nothing.
                    switch (effectParam[i]) {
                        case 1:
                        case 3:
                        case 7:
                        case 9:
                        case 13:
                            drawTransformedSprite((cameraX2 + playerX + (facing2 == 0 ? -8 : 8)) * 14 / 10, (cameraY2 + playerY + 2) * 14 / 10, cardImages[25], 1, 0, facing2, 0);
                            drawTiledSprite(cardImages[24], (cameraX2 + playerX + (facing2 == 0 ? -8 : -21)) * 14 / 10, (cameraY2 + 2) * 14 / 10, 42, (playerY - 9) * 14 / 10 + 1, 1, 0, 0, 0);
                            break;
                        case 2:
                        case 4:
                        case 6:
                        case 8:
                        case 10:
                        case 12:
                        case 14:
                            drawTransformedSprite((cameraX2 + playerX + (facing2 == 0 ? -6 : 6)) * 14 / 10, (cameraY2 + playerY + 2) * 14 / 10, cardImages[27], 2, 0, facing2, 0);
                            drawTiledSprite(cardImages[26], (cameraX2 + playerX + (facing2 == 0 ? -6 : -19)) * 14 / 10, (cameraY2 + 2) * 14 / 10, 36, (playerY - 9) * 14 / 10 + 1, 2, 0, 0, 0);
                            break;
                        case 5:
                        case 11:
                        case 15:
                            drawTransformedSprite((cameraX2 + playerX) * 14 / 10, (cameraY2 + playerY + 2) * 14 / 10, cardImages[29], 3, 0, facing2, 0);
                            drawTiledSprite(cardImages[28], (cameraX2 + playerX + (facing2 == 0 ? 0 : -13)) * 14 / 10, cameraY2 + 2, 20, (playerY - 9) * 14 / 10 + 1, 3, 0, 0, 0);
                            break;
                    }
                    // Each branch ends in continue, because a fall-through would run kind 27 for
                    // this slot and rewrite gridOffsetX and its neighbours. Only params 1, 6 and
                    // 11 add cardImages[22] at the player's height. Params 3, 8 and 13 add it 9 px
                    // above playerY.
                    switch (effectParam[i]) {
                        case 1:
                        case 6:
                        case 11:
                            drawRotatedSprite(cameraX2 + playerX, cameraY2 + playerY + 2, cardImages[22], 0, 0, facing2, 0);
                            continue;
                        case 3:
                        case 8:
                        case 13:
                            drawRotatedSprite(cameraX2 + playerX, cameraY2 + playerY - 9, cardImages[22], 2, 0, facing2, 0);
                            continue;
                        default:
                            continue;
                    }
                case 27:
                    switch (effectParam[i]) {
                        case 1:
                            // Kind 27 writes overlayFrame, gridOffsetX, prevSelectedSlave and
                            // prevSkillsList, and these values outlive this slot. Params 2 and 4
                            // keep whatever overlayFrame held. Any other param redraws using the
                            // values last stored.
                            overlayFrame = 0;
                            gridOffsetX = -88;
                            prevSelectedSlave = -101;
                            prevSkillsList = 1;
                            break;
                        case 2:
                            gridOffsetX = -92;
                            prevSelectedSlave = -111;
                            prevSkillsList = 2;
                            break;
                        case 3:
                            overlayFrame = 0;
                            gridOffsetX = -92;
                            prevSelectedSlave = -115;
                            prevSkillsList = 3;
                            break;
                        case 4:
                            gridOffsetX = -92;
                            prevSelectedSlave = -119;
                            prevSkillsList = 3;
                            break;
                    }
                    // Ten copies sit at fixed offsets from originX/originY, not from the camera.
                    // prevSelectedSlave shifts all of them: param 1 puts this first copy at
                    // originY - 13 (88 - 101), and param 4 puts it at originY - 31.
                    drawRotatedSprite(originX + 31 + gridOffsetX, originY + 88 + prevSelectedSlave, cardImages[30], prevSkillsList, 0, 0, 0);
                    drawRotatedSprite(originX + 71 + gridOffsetX, originY + 97 + prevSelectedSlave, cardImages[30], prevSkillsList, 0, 0, 0);
                    drawRotatedSprite(originX + 116 + gridOffsetX, originY + 85 + prevSelectedSlave, cardImages[30], prevSkillsList, 0, 0, 0);
                    drawRotatedSprite(originX + 157 + gridOffsetX, originY + 96 + prevSelectedSlave, cardImages[30], prevSkillsList, 0, 0, 0);
                    drawRotatedSprite(originX + 26 + gridOffsetX, originY + 133 + prevSelectedSlave, cardImages[30], prevSkillsList, 0, 0, 0);
                    drawRotatedSprite(originX + 67 + gridOffsetX, originY + 123 + prevSelectedSlave, cardImages[30], prevSkillsList, 0, 0, 0);
                    drawRotatedSprite(originX + 111 + gridOffsetX, originY + 130 + prevSelectedSlave, cardImages[30], prevSkillsList, 0, 0, 0);
                    drawRotatedSprite(originX + 152 + gridOffsetX, originY + 122 + prevSelectedSlave, cardImages[30], prevSkillsList, 0, 0, 0);
                    drawRotatedSprite(originX + 67 + gridOffsetX, originY + 169 + prevSelectedSlave, cardImages[30], prevSkillsList, 0, 0, 0);
                    drawRotatedSprite(originX + 152 + gridOffsetX, originY + 168 + prevSelectedSlave, cardImages[30], prevSkillsList, 0, 0, 0);
                    break;
                case 28:
                    // Flipped by facing2, as the player-following kinds are, not by effectDir.
                    drawSpriteFlipped(cameraX2 + effectX[i], cameraY2 + effectY[i], cardImages[16 + effectParam[i]], facing2);
                    break;
                case 29:
                    // All six parts scale their position by 1.4. Two of them are lifted a further
                    // 46 px after scaling.
                    drawTransformedSprite((cameraX2 + effectX[i]) * 14 / 10, (cameraY2 + effectY[i]) * 14 / 10 - 4, cardImages[31], effectDir[i], 0, 0, 0);
                    drawTransformedSprite((cameraX2 + effectX[i]) * 14 / 10, (cameraY2 + effectY[i]) * 14 / 10, cardImages[32], effectDir[i], 0, 0, 0);
                    drawTransformedSprite((cameraX2 + effectX[i]) * 14 / 10, (cameraY2 + effectY[i]) * 14 / 10, cardImages[33], effectDir[i], 0, 0, 0);
                    drawTransformedSprite((cameraX2 + effectX[i]) * 14 / 10 - 1, (cameraY2 + effectY[i]) * 14 / 10 - 46, cardImages[33], effectDir[i], 0, 0, 2);
                    drawTransformedSprite((cameraX2 + effectX[i]) * 14 / 10, (cameraY2 + effectY[i]) * 14 / 10 - 46, cardImages[32], effectDir[i], 0, 0, 2);
                    drawTransformedSprite((cameraX2 + effectX[i]) * 14 / 10, (cameraY2 + effectY[i]) * 14 / 10, cardImages[34], effectDir[i], 0, 0, 0);
                    break;
                case 30:
                    switch (effectParam[i]) {
                        // Tracks enemy focusEnemy; the slot's effectX and effectY are not used.
                        // Params 3 to 6 differ only in mode and in how far cardImages[41] sits
                        // above the enemy (1, 4, 7 and 10 px).
                        case 1:
                            drawRotatedSprite(cameraX2 + enemyX[focusEnemy] + (enemyFacing[focusEnemy] == 0 ? -8 : 8), cameraY2 + ys[focusEnemy] + 2, cardImages[36], 1, 0, enemyFacing[focusEnemy], 0);
                            drawTiledAlpha(cardImages[35], cameraX2 + enemyX[focusEnemy] + (enemyFacing[focusEnemy] == 0 ? -8 : -21), cameraY2 + 2, 30, ys[focusEnemy] - 9, 1, 0, 0, 0);
                            drawRotatedSprite(cameraX2 + enemyX[focusEnemy], cameraY2 + ys[focusEnemy] + 8, cardImages[41], 0, 0, enemyFacing[focusEnemy], 0);
                            break;
                        case 2:
                            drawRotatedSprite(cameraX2 + enemyX[focusEnemy] + (enemyFacing[focusEnemy] == 0 ? -6 : 6), cameraY2 + ys[focusEnemy] + 2, cardImages[38], 2, 0, enemyFacing[focusEnemy], 0);
                            drawTiledAlpha(cardImages[37], cameraX2 + enemyX[focusEnemy] + (enemyFacing[focusEnemy] == 0 ? -6 : -19), cameraY2 + 2, 26, ys[focusEnemy] - 9, 2, 0, 0, 0);
                            drawRotatedSprite(cameraX2 + enemyX[focusEnemy], cameraY2 + ys[focusEnemy] + 2, cardImages[41], 0, 0, enemyFacing[focusEnemy], 0);
                            break;
                        case 3:
                            drawRotatedSprite(cameraX2 + enemyX[focusEnemy], cameraY2 + ys[focusEnemy] + 2, cardImages[40], 3, 0, enemyFacing[focusEnemy], 0);
                            drawTiledAlpha(cardImages[39], cameraX2 + enemyX[focusEnemy] + (enemyFacing[focusEnemy] == 0 ? 0 : -13), cameraY2 + 2, 14, ys[focusEnemy] - 9, 3, 0, 0, 0);
                            drawRotatedSprite(cameraX2 + enemyX[focusEnemy], cameraY2 + ys[focusEnemy] - 1, cardImages[41], 0, 0, enemyFacing[focusEnemy], 0);
                            break;
                        case 4:
                            drawRotatedSprite(cameraX2 + enemyX[focusEnemy], cameraY2 + ys[focusEnemy] + 2, cardImages[40], 1, 0, enemyFacing[focusEnemy], 0);
                            drawTiledAlpha(cardImages[39], cameraX2 + enemyX[focusEnemy] + (enemyFacing[focusEnemy] == 0 ? 0 : -13), cameraY2 + 2, 14, ys[focusEnemy] - 9, 1, 0, 0, 0);
                            drawRotatedSprite(cameraX2 + enemyX[focusEnemy], cameraY2 + ys[focusEnemy] - 4, cardImages[41], 0, 0, enemyFacing[focusEnemy], 0);
                            break;
                        case 5:
                            drawRotatedSprite(cameraX2 + enemyX[focusEnemy], cameraY2 + ys[focusEnemy] + 2, cardImages[40], 3, 0, enemyFacing[focusEnemy], 0);
                            drawTiledAlpha(cardImages[39], cameraX2 + enemyX[focusEnemy] + (enemyFacing[focusEnemy] == 0 ? 0 : -13), cameraY2 + 2, 14, ys[focusEnemy] - 9, 3, 0, 0, 0);
                            drawRotatedSprite(cameraX2 + enemyX[focusEnemy], cameraY2 + ys[focusEnemy] - 7, cardImages[41], 0, 0, enemyFacing[focusEnemy], 0);
                            break;
                        case 6:
                            drawRotatedSprite(cameraX2 + enemyX[focusEnemy], cameraY2 + ys[focusEnemy] + 2, cardImages[40], 1, 0, enemyFacing[focusEnemy], 0);
                            drawTiledAlpha(cardImages[39], cameraX2 + enemyX[focusEnemy] + (enemyFacing[focusEnemy] == 0 ? 0 : -13), cameraY2 + 2, 14, ys[focusEnemy] - 9, 1, 0, 0, 0);
                            drawRotatedSprite(cameraX2 + enemyX[focusEnemy], cameraY2 + ys[focusEnemy] - 10, cardImages[41], 0, 0, enemyFacing[focusEnemy], 0);
                            break;
                    }
                    break;
                // barOffsetsA and barOffsetsB are read at effectParam minus the window's start.
                // Each ten-value window therefore reads indices 0 to 9.
                case 31: {
                    // rising particle pairs around the player, mirrored by facing
                    if (effectParam[i] >= 1 && effectParam[i] <= 10) {
                        // frameCounter % 4 / 2 * 2 is 0 for counts 0-1 and 2 for counts 2-3. This
                        // pair therefore switches between 52/53 and 50/51 every two frames, in
                        // opposite phase to the pairs based at 50.
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 8 : -8), cameraY2 + playerY - barOffsetsA[effectParam[i] - 1],
                            cardImages[52 - frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 8 : -8), cameraY2 + playerY - barOffsetsB[effectParam[i] - 1],
                            cardImages[53 - frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                    }
                    // Windows start at 1, 3, 4, 5, 5, 7 and 8, so the pairs appear one after
                    // another; the last one leaves after 17.
                    if (effectParam[i] >= 3 && effectParam[i] <= 12) {
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 1 : -1), cameraY2 + playerY - 15 - barOffsetsA[effectParam[i] - 3],
                            cardImages[50 + frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 1 : -1), cameraY2 + playerY - 15 - barOffsetsB[effectParam[i] - 3],
                            cardImages[51 + frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                    }
                    if (effectParam[i] >= 4 && effectParam[i] <= 13) {
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 16 : -16), cameraY2 + playerY - 10 - barOffsetsA[effectParam[i] - 4],
                            cardImages[50 + frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 16 : -16), cameraY2 + playerY - 10 - barOffsetsB[effectParam[i] - 4],
                            cardImages[51 + frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                    }
                    if (effectParam[i] >= 5 && effectParam[i] <= 14) {
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 4 : -4), cameraY2 + playerY - 5 - barOffsetsA[effectParam[i] - 5],
                            cardImages[52 - frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 4 : -4), cameraY2 + playerY - 5 - barOffsetsB[effectParam[i] - 5],
                            cardImages[53 - frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                    }
                    if (effectParam[i] >= 5 && effectParam[i] <= 14) {
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 24 : -24), cameraY2 + playerY - 14 - barOffsetsA[effectParam[i] - 5],
                            cardImages[50 + frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 24 : -24), cameraY2 + playerY - 14 - barOffsetsB[effectParam[i] - 5],
                            cardImages[51 + frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                    }
                    if (effectParam[i] >= 7 && effectParam[i] <= 16) {
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 10 : -10), cameraY2 + playerY - 6 - barOffsetsA[effectParam[i] - 7],
                            cardImages[52 - frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 10 : -10), cameraY2 + playerY - 6 - barOffsetsB[effectParam[i] - 7],
                            cardImages[53 - frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                    }
                    if (effectParam[i] >= 8 && effectParam[i] <= 17) {
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? -10 : 10), cameraY2 + playerY - 8 - barOffsetsA[effectParam[i] - 8],
                            cardImages[50 + frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? -10 : 10), cameraY2 + playerY - 8 - barOffsetsB[effectParam[i] - 8],
                            cardImages[51 + frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                    }
                    break;
                }
                case 32:
                    // The offset mirrors around the slot: facing 1 subtracts
                    // enemyOffsetX[effectData[i]] and facing 0 adds it, with the small constant on
                    // the opposite side. Kinds 33 to 38 follow the same rule with their own
                    // constants.
                    switch (effectParam[i]) {
                        case 1:
                            drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 2 : enemyOffsetX[effectData[i]] - 2), cameraY2 + effectY[i] - 44, cardImages[0], effectDir[i]);
                            break;
                        case 2:
                            drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 2 : enemyOffsetX[effectData[i]] - 2), cameraY2 + effectY[i] - 44, cardImages[1], effectDir[i]);
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 2 : enemyOffsetX[effectData[i]] - 2), cameraY2 + effectY[i] - 44, cardImages[0], 2, 0, effectDir[i], 0);
                            break;
                        case 3:
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] - 2 : enemyOffsetX[effectData[i]] + 2), cameraY2 + effectY[i] - 45, cardImages[1], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 33:
                    switch (effectParam[i]) {
                        case 1:
                            drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 6 : enemyOffsetX[effectData[i]] - 6), cameraY2 + effectY[i] - 51, cardImages[0], effectDir[i]);
                            break;
                        case 2:
                            drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 6 : enemyOffsetX[effectData[i]] - 6), cameraY2 + effectY[i] - 51, cardImages[1], effectDir[i]);
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 6 : enemyOffsetX[effectData[i]] - 6), cameraY2 + effectY[i] - 51, cardImages[0], 2, 0, effectDir[i], 0);
                            break;
                        case 3:
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 2 : enemyOffsetX[effectData[i]] - 2), cameraY2 + effectY[i] - 52, cardImages[1], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 34:
                    switch (effectParam[i]) {
                        case 1:
                            drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 10 : enemyOffsetX[effectData[i]] - 10), cameraY2 + effectY[i] - 31, cardImages[0], effectDir[i]);
                            break;
                        case 2:
                            drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 10 : enemyOffsetX[effectData[i]] - 10), cameraY2 + effectY[i] - 31, cardImages[1], effectDir[i]);
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 10 : enemyOffsetX[effectData[i]] - 10), cameraY2 + effectY[i] - 31, cardImages[0], 2, 0, effectDir[i], 0);
                            break;
                        case 3:
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 6 : enemyOffsetX[effectData[i]] - 6), cameraY2 + effectY[i] - 32, cardImages[1], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 35:
                    switch (effectParam[i]) {
                        case 1:
                            drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 14 : enemyOffsetX[effectData[i]] - 14), cameraY2 + effectY[i] - 37, cardImages[0], effectDir[i]);
                            break;
                        case 2:
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 14 : enemyOffsetX[effectData[i]] - 14), cameraY2 + effectY[i] - 37, cardImages[1], 2, 0, effectDir[i], 0);
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 14 : enemyOffsetX[effectData[i]] - 14), cameraY2 + effectY[i] - 37, cardImages[0], 2, 0, effectDir[i], 0);
                            break;
                        case 3:
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 9 : enemyOffsetX[effectData[i]] - 9), cameraY2 + effectY[i] - 38, cardImages[1], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 36:
                    switch (effectParam[i]) {
                        case 1:
                            drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 4 : enemyOffsetX[effectData[i]] - 4), cameraY2 + effectY[i] - 27, cardImages[0], effectDir[i]);
                            break;
                        case 2:
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 4 : enemyOffsetX[effectData[i]] - 4), cameraY2 + effectY[i] - 27, cardImages[1], 0, 0, effectDir[i], 0);
                            break;
                        case 3:
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 1 : enemyOffsetX[effectData[i]] - 1), cameraY2 + effectY[i] - 29, cardImages[1], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 37:
                    switch (effectParam[i]) {
                        case 1:
                            drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 14 : enemyOffsetX[effectData[i]] - 14), cameraY2 + effectY[i] - 47, cardImages[0], effectDir[i]);
                            break;
                        case 2:
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 14 : enemyOffsetX[effectData[i]] - 14), cameraY2 + effectY[i] - 47, cardImages[1], 0, 0, effectDir[i], 0);
                            break;
                        case 3:
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 11 : enemyOffsetX[effectData[i]] - 11), cameraY2 + effectY[i] - 49, cardImages[1], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 38:
                    switch (effectParam[i]) {
                        case 1:
                            drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 4 : enemyOffsetX[effectData[i]] - 4), cameraY2 + effectY[i] - 27, cardImages[0], effectDir[i]);
                            break;
                        case 2:
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 4 : enemyOffsetX[effectData[i]] - 4), cameraY2 + effectY[i] - 27, cardImages[1], 2, 0, effectDir[i], 0);
                            break;
                        case 3:
                            drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 14 : enemyOffsetX[effectData[i]] - 14), cameraY2 + effectY[i] - 37, cardImages[0], effectDir[i]);
                            break;
                        case 4:
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 14 : enemyOffsetX[effectData[i]] - 14), cameraY2 + effectY[i] - 37, cardImages[1], 2, 0, effectDir[i], 0);
                            break;
                        case 5:
                            drawSpriteFlipped(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 18 : enemyOffsetX[effectData[i]] - 18), cameraY2 + effectY[i] - 39, cardImages[0], effectDir[i]);
                            break;
                        case 6:
                            drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -enemyOffsetX[effectData[i]] + 18 : enemyOffsetX[effectData[i]] - 18), cameraY2 + effectY[i] - 39, cardImages[1], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 39:
                    // Nothing shows before introTimer reaches 100. The four keyMap images appear
                    // two counts apart. Each is drawn plainly on its first count (100, 102, 104,
                    // 106), then through drawSpriteAnchored with 16 from the next count on.
                    if (introTimer >= 100) {
                        fillScaledRect(originX - 48, originY - 53, 98, 27, 244, 227, 184);
                        drawRectScaled(originX - 47, originY - 52, 96, 25, 185, 121, 137);
                        if (introTimer > 100) {
                            drawSpriteAnchored(originX - 45, originY - 50, cardImages[55 + keyMap[0]], 16);
                        } else {
                            drawSprite(originX - 45, originY - 50, cardImages[55 + keyMap[0]]);
                        }
                        if (introTimer > 101) {
                            if (introTimer > 102) {
                                drawSpriteAnchored(originX - 21, originY - 50, cardImages[55 + keyMap[1]], 16);
                            } else {
                                drawSprite(originX - 21, originY - 50, cardImages[55 + keyMap[1]]);
                            }
                        }
                        if (introTimer > 103) {
                            if (introTimer > 104) {
                                drawSpriteAnchored(originX + 3, originY - 50, cardImages[55 + keyMap[2]], 16);
                            } else {
                                drawSprite(originX + 3, originY - 50, cardImages[55 + keyMap[2]]);
                            }
                        }
                        if (introTimer > 105) {
                            if (introTimer > 106) {
                                drawSpriteAnchored(originX + 27, originY - 50, cardImages[55 + keyMap[3]], 16);
                            } else {
                                drawSprite(originX + 27, originY - 50, cardImages[55 + keyMap[3]]);
                            }
                        }
                        // An attempts2 of 0 hides the marker. Otherwise it moves 24 px per
                        // attempt, the same spacing as the images, so 1 puts it at originX - 37.
                        if (attempts2 != 0) {
                            drawSprite(originX - 61 + 24 * attempts2, originY - 42, cardImages[93]);
                        }
                    }
                    break;
                case 40:
                    switch (effectParam[i]) {
                        // Only param 12 adds cardImages[65] 8 px above; kind 42 does the same at
                        // param 7. The slot's own sprite is drawn in every case.
                        case 12:
                            drawSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i] - 8, cardImages[65]);
                            break;
                    }
                    drawSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i]);
                    break;
                case 41:
                    switch (effectParam[i]) {
                        case 12:
                            drawSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i] - 8, cardImages[65]);
                            break;
                    }
                    drawSprite(cameraX2 + effectX[i] - 6, cameraY2 + effectY[i] + cooldowns[i] - 8, effectSprite[i]);
                    break;
                case 42:
                    switch (effectParam[i]) {
                        case 7:
                            drawSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i] - 8, cardImages[65]);
                            break;
                    }
                    drawRotatedSprite(cameraX2 + effectX[i] - 6, cameraY2 + effectY[i] + cooldowns[i] - 15, buttonImages[40], animMode[i], 0, effectDir[i], 0);
                    break;
                case 43:
                    drawRotatedSprite(cameraX2 + 177, laneLeft, cardImages[60], 2, 0, 0, 0);
                    drawSprite(cameraX2 + 177, laneLeft, cardImages[59]);
                    // The extra pieces show only while history[chapter] is 1 or less, so chapter
                    // must be a valid index into history. The two animated pieces use animPhase
                    // and 1 - animPhase, so with animPhase 0 or 1 they are always in opposite
                    // states.
                    if (history[chapter] <= 1) {
                        drawSprite(cameraX2 + 153, laneLeft - 39, cardImages[61]);
                        drawSprite(cameraX2 + 153, laneLeft - 13, cardImages[61]);
                        drawRotatedSprite(cameraX2 + 125, laneLeft + 7, cardImages[62], 0, 0, 0, animPhase * 2);
                        drawRotatedSprite(cameraX2 + 125, laneLeft + 33, cardImages[62], 0, 0, 0, (1 - animPhase) * 2);
                    }
                    drawRotatedSprite(cameraX2 + 93, laneLeft + 84, cardImages[60], 2, 0, 0, 0);
                    drawSprite(cameraX2 + 93, laneLeft + 84, cardImages[59]);
                    if (history[chapter] <= 1) {
                        drawSprite(cameraX2 + 69, laneLeft + 45, cardImages[61]);
                        drawSprite(cameraX2 + 69, laneLeft + 71, cardImages[61]);
                    }
                    break;
                case 44:
                    // dialogue box: a confirm key turns the page; past the last page the box closes
                    if (lastKey == -5 || lastKey == 103) {
                        // A confirm key turns the page only once isFinished() returns true.
                        // Otherwise the key is dropped at lastKey = -1.
                        if (isFinished()) {
                            effectX[i]++;
                            // Turning the page also zeroes actionId, which is passed to
                            // drawRegionAlpha below, and actionCount, so the next page starts from
                            // zero.
                            actionId = 0;
                            actionCount = 0;
                            if (effectX[i] > effectData[i]) {
                                busy2 = 0;
                                armed = 0;
                                active[i] = -1;
                                if (bonusScore == 2110000) {
                                    bonusPoints = 10;
                                    armed = 1;
                                }
                                if (bonusScore == 720000 || bonusScore == 170000) {
                                    bonusPoints = 10000;
                                    armed = 1;
                                }
                                // Runs only when all four hold: bonusScore is not 175000, chapter
                                // is 4, actionTarget is 30 and kinds[0] is not 23.
                                if (!(bonusScore == 175000 || chapter != 4 || actionTarget != 30 || kinds[0] == 23)) {
                                    enemyAction[0] = 6;
                                    actionStep[0] = 0;
                                    frameBuffer[6] = 6;
                                    dashCooldown = 0;
                                    bombCooldown = 0;
                                }
                                if (bonusScore == 890000) {
                                    // The three remaps are tested in sequence. None of them
                                    // produces a value another one tests for (17, 54 and 61 are
                                    // not 15, 52 or 59), so at most one applies.
                                    armed = 1;
                                    if (bonusPoints == 15) {
                                        bonusPoints = 17;
                                    }
                                    if (bonusPoints == 52) {
                                        bonusPoints = 54;
                                    }
                                    if (bonusPoints == 59) {
                                        bonusPoints = 61;
                                    }
                                }
                                if (bonusScore == 980000) {
                                    armed = 1;
                                    bonusPoints = 2;
                                }
                                // This leaves the case before the drawing below. At this point
                                // effectX[i] is one past the last page, so DialogData.itemIds is
                                // not read with it. On this path lastKey keeps its value.
                                break;
                            }
                        }
                        // Consumes the key so the same press is not handled again on the next
                        // call.
                        lastKey = -1;
                    }
                    // While busyFlag is set, the key handling above still runs but nothing is
                    // drawn.
                    if (busyFlag != 0) break;
                    // alphaDisabled stays false while the dialog draws and is set back to true at
                    // the end. A break added between these lines would leave it false.
                    isActive = false;
                    alphaDisabled = false;
                    drawDialogFrame(anchorX - 64, 64, 1);
                    // An itemIds entry of 999 selects the wider layout. In that case the number
                    // 999 is drawn as-is, and the text region is 162x38 at originX - 81 instead of
                    // 166x30 at x 46.
                    if (DialogData.itemIds[effectX[i]] == 999) {
                        drawNumber(2, dialogY - lastWidth, 999);
                    } else {
                        drawNumber(2, dialogY - lastWidth, frameIds[DialogData.itemIds[effectX[i]]]);
                    }
                    if (DialogData.itemIds[effectX[i]] == 999) {
                        drawRegionAlpha(originX - 81, dialogY - attempts, 162, 38, DialogData.itemImages[effectX[i]], actionId, getWhiteColor());
                    } else {
                        drawRegionAlpha(46, dialogY - attempts, 166, 30, DialogData.itemImages[effectX[i]], actionId, getWhiteColor());
                    }
                    drawCounter(1, 0, 0);
                    alphaDisabled = true;
                    break;
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                    // Below 1000 the sprite is shifted by ammo[i]. From 1000 up it goes through
                    // the switch, where only 1011 and 1012 draw differently.
                    if (effectParam[i] < 1000) {
                        drawSprite(cameraX2 + effectX[i] + ammo[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i]);
                        break;
                    }
                    // Both branches end in continue because no break follows this switch. Leaving
                    // it normally would run the kind 60/62 bar code for this slot.
                    switch (effectParam[i]) {
                        // 1011 and 1012 pick cardImages[50] and cardImages[51], lowered by half of
                        // getImageSize(effectSprite[i], 2); the >> 1 halves it, so 17 gives 8.
                        case 1011:
                        case 1012:
                            drawSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i] + (getImageSize(effectSprite[i], 2) >> 1), cardImages[50 + effectParam[i] - 1011]);
                            continue;
                        default:
                            drawSprite(cameraX2 + effectX[i] + ammo[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i]);
                            continue;
                    }
                case 60:
                case 62:
                    // This is a screen-space bar: x advances 15 px per effectX step and y is
                    // fixed. Kind 60 draws frames[8] and kind 62 draws frames[10]. Every sixth
                    // count uses mode 2.
                    drawRotatedSprite(15 * effectX[i], 47, frames[8 + effectKind[i] - 60], effectParam[i] % 6 == 0 ? 2 : 0, 0, 0, 0);
                    drawTiledAlpha(24, 15 * effectX[i], 62, 15, 6, 2, 0, 0, 0);
                    // digits of the remaining count (150 - effectParam)
                    if (effectParam[i] < 50) {
                        drawSprite(15 * effectX[i], 62, barImages[(150 - effectParam[i]) / 1000 % 10]);
                        drawSprite(5 + 15 * effectX[i], 62, barImages[(150 - effectParam[i]) / 100 % 10]);
                        drawSprite(10 + 15 * effectX[i], 62, barImages[(150 - effectParam[i]) / 10 % 10]);
                        break;
                    }
                    if (effectParam[i] < 140) {
                        drawSprite(3 + 15 * effectX[i], 62, barImages[(150 - effectParam[i]) / 100 % 10]);
                        drawSprite(8 + 15 * effectX[i], 62, barImages[(150 - effectParam[i]) / 10 % 10]);
                        break;
                    }
                    drawSprite(5 + 15 * effectX[i], 62, barImages[(150 - effectParam[i]) / 10 % 10]);
                    break;
                // effectParam offsets the image index. Kind 63 starts at cardImages[45], 64 at 88
                // and 65 at 83, so effectParam 1 gives 46, 89 and 84.
                case 63:
                    drawSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], cardImages[45 + effectParam[i]]);
                    break;
                case 64:
                    drawSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], cardImages[88 + effectParam[i]]);
                    break;
                case 65:
                    drawSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], cardImages[83 + effectParam[i]]);
                    break;
                case 66:
                    drawSprite(cameraX2 + effectX[i] + ammo[i], cameraY2 + effectY[i] + cooldowns[i], cardImages[88]);
                    break;
                case 67:
                    // Same layout as kind 31, but with seven-value windows. Indices stay in 0-6,
                    // and only the first three pairs are used.
                    if (effectParam[i] >= 1 && effectParam[i] <= 7) {
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 8 : -8), cameraY2 + playerY - barOffsetsA[effectParam[i] - 1],
                            cardImages[52 - frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 8 : -8), cameraY2 + playerY - barOffsetsB[effectParam[i] - 1],
                            cardImages[53 - frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                    }
                    if (effectParam[i] >= 3 && effectParam[i] <= 9) {
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 1 : -1), cameraY2 + playerY - 15 - barOffsetsA[effectParam[i] - 3],
                            cardImages[50 + frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 1 : -1), cameraY2 + playerY - 15 - barOffsetsB[effectParam[i] - 3],
                            cardImages[51 + frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                    }
                    if (effectParam[i] >= 4 && effectParam[i] <= 10) {
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 16 : -16), cameraY2 + playerY - 10 - barOffsetsA[effectParam[i] - 4],
                            cardImages[50 + frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                        drawRotatedSprite(cameraX2 + playerX + (facing2 == 0 ? 16 : -16), cameraY2 + playerY - 10 - barOffsetsB[effectParam[i] - 4],
                            cardImages[51 + frameCounter % 4 / 2 * 2], 1, 0, facing2, 0);
                    }
                    break;
                case 68:
                    // Follows enemy effectData[i] and its actionStep rather than effectParam.
                    // Strip height is 8 px per step, capped at 40. It grows from 8 at step 3 to 40
                    // at step 7 and holds there. From step 15 it shrinks as 20 - step, down to 8
                    // at step 19.
                    if (actionStep[effectData[i]] >= 3 && actionStep[effectData[i]] <= 19) {
                        drawTiledAlpha(FrameData.sprites[198], cameraX2 + enemyX[effectData[i]] - 10, cameraY2 + ys[effectData[i]] - 43, 12, 8 * min(5, actionStep[effectData[i]] >= 15 ? 20 - actionStep[effectData[i]] : actionStep[effectData[i]] - 2), 0, 0, 0, 0);
                    }
                    if (actionStep[effectData[i]] <= 7) {
                        drawRotatedSprite(cameraX2 + enemyX[effectData[i]], cameraY2 + ys[effectData[i]] + 9, frameIds2[21], 1, 0, 0, 0);
                        drawSprite(cameraX2 + enemyX[effectData[i]], cameraY2 + ys[effectData[i]] - 25, FrameData.sprites[190]);
                    }
                    // Steps 8 to 13 alternate sprites 191 and 192, rising 4 px per step: step 8
                    // sits at -32 and step 13 at -52.
                    switch (actionStep[effectData[i]]) {
                        case 8:
                        case 10:
                        case 12:
                            drawSprite(cameraX2 + enemyX[effectData[i]] - 13, cameraY2 + ys[effectData[i]] - 32 - 4 * (actionStep[effectData[i]] - 8), FrameData.sprites[191]);
                            break;
                        case 9:
                        case 11:
                        case 13:
                            drawSprite(cameraX2 + enemyX[effectData[i]] - 13, cameraY2 + ys[effectData[i]] - 32 - 4 * (actionStep[effectData[i]] - 8), FrameData.sprites[192]);
                            break;
                    }
                    break;
                case 69:
                    drawRotatedSprite(cameraX2 + effectX[i] - 54, cameraY2 + effectY[i] - 6, FrameData.sprites[195], 0, 0, 0, 1);
                    drawRotatedSprite(cameraX2 + effectX[i] + 5, cameraY2 + effectY[i] - 6, FrameData.sprites[195], 0, 0, 0, 1);
                    break;
                case 70:
                    // effectParam % 28 repeats the pattern every 28 counts, so 30 behaves like 2.
                    // Counts 0 and 27 show nothing. Window indices stay in 0-9 as in kind 31.
                    if (effectParam[i] % 28 >= 1 && effectParam[i] % 28 <= 10) {
                        drawRotatedSprite(cameraX2 + effectX[i] + 8, cameraY2 + effectY[i] - barOffsetsA[effectParam[i] % 28 - 1], cardImages[52 - frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                        drawRotatedSprite(cameraX2 + effectX[i] + 8, cameraY2 + effectY[i] - barOffsetsB[effectParam[i] % 28 - 1], cardImages[53 - frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                    }
                    if (effectParam[i] % 28 >= 4 && effectParam[i] % 28 <= 13) {
                        drawRotatedSprite(cameraX2 + effectX[i] + 1, cameraY2 + effectY[i] - 15 - barOffsetsA[effectParam[i] % 28 - 4], cardImages[50 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                        drawRotatedSprite(cameraX2 + effectX[i] + 1, cameraY2 + effectY[i] - 15 - barOffsetsB[effectParam[i] % 28 - 4], cardImages[51 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                    }
                    if (effectParam[i] % 28 >= 6 && effectParam[i] % 28 <= 15) {
                        drawRotatedSprite(cameraX2 + effectX[i] + 16, cameraY2 + effectY[i] - 10 - barOffsetsA[effectParam[i] % 28 - 6], cardImages[50 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                        drawRotatedSprite(cameraX2 + effectX[i] + 16, cameraY2 + effectY[i] - 10 - barOffsetsB[effectParam[i] % 28 - 6], cardImages[51 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                    }
                    if (effectParam[i] % 28 >= 8 && effectParam[i] % 28 <= 17) {
                        drawRotatedSprite(cameraX2 + effectX[i] + 4, cameraY2 + effectY[i] - 5 - barOffsetsA[effectParam[i] % 28 - 8], cardImages[52 - frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                        drawRotatedSprite(cameraX2 + effectX[i] + 4, cameraY2 + effectY[i] - 5 - barOffsetsB[effectParam[i] % 28 - 8], cardImages[53 - frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                    }
                    if (effectParam[i] % 28 >= 11 && effectParam[i] % 28 <= 20) {
                        drawRotatedSprite(cameraX2 + effectX[i] + 24, cameraY2 + effectY[i] - 14 - barOffsetsA[effectParam[i] % 28 - 11], cardImages[50 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                        drawRotatedSprite(cameraX2 + effectX[i] + 24, cameraY2 + effectY[i] - 14 - barOffsetsB[effectParam[i] % 28 - 11], cardImages[51 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                    }
                    if (effectParam[i] % 28 >= 14 && effectParam[i] % 28 <= 23) {
                        drawRotatedSprite(cameraX2 + effectX[i] + 10, cameraY2 + effectY[i] - 6 - barOffsetsA[effectParam[i] % 28 - 14], cardImages[52 - frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                        drawRotatedSprite(cameraX2 + effectX[i] + 10, cameraY2 + effectY[i] - 6 - barOffsetsB[effectParam[i] % 28 - 14], cardImages[53 - frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                    }
                    if (effectParam[i] % 28 >= 17 && effectParam[i] % 28 <= 26) {
                        drawRotatedSprite(cameraX2 + effectX[i] - 10, cameraY2 + effectY[i] - 8 - barOffsetsA[effectParam[i] % 28 - 17], cardImages[50 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                        drawRotatedSprite(cameraX2 + effectX[i] - 10, cameraY2 + effectY[i] - 8 - barOffsetsB[effectParam[i] % 28 - 17], cardImages[51 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                    }
                    break;
                case 72:
                    // Screen coordinates, with no camera offset. Mode depends on effectParam: 0 up
                    // to 25, 1 at 26-27, 2 at 28, 3 above 28. frameOffsets and facingSeq are read
                    // at frameCounter % 4, so each needs four entries.
                    drawRotatedSprite(effectX[i], effectY[i], cardImages[11 + frameOffsets[frameCounter % 4]], effectParam[i] > 28 ? 3 : effectParam[i] > 27 ? 2 : effectParam[i] > 25 ? 1 : 0, 0, facingSeq[frameCounter % 4], 0);
                    break;
                case 74:
                    // Thirteen copies sit 10 px apart, from +0 to +120, always to the right of
                    // effectX whatever effectDir is. Mode rises with distance: 0 at +0, 1 up to
                    // +40, 2 up to +80, 3 up to +120.
                    drawRotatedSprite(cameraX2 + effectX[i] + (effectDir[i] == 1 ? -12 : 12), cameraY2 + effectY[i], frameIds2[21], animMode[i], 0, effectDir[i], 0);
                    drawRotatedSprite(cameraX2 + effectX[i] + 120, cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 3, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(cameraX2 + effectX[i] + 110, cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 3, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(cameraX2 + effectX[i] + 100, cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 3, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(cameraX2 + effectX[i] + 90, cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 3, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(cameraX2 + effectX[i] + 80, cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 2, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(cameraX2 + effectX[i] + 70, cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 2, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(cameraX2 + effectX[i] + 60, cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 2, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(cameraX2 + effectX[i] + 50, cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 2, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(cameraX2 + effectX[i] + 40, cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 1, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(cameraX2 + effectX[i] + 30, cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 1, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(cameraX2 + effectX[i] + 20, cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 1, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(cameraX2 + effectX[i] + 10, cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 1, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 0, 0, effectDir[i] ^ 1, 0);
                    break;
                case 75:
                    drawRotatedSprite(cameraX2 + effectX[i] + 4, cameraY2 + effectY[i], frameIds2[21], animMode[i], 0, effectDir[i], 0);
                    // Params 20 to 22 add four copies around the centre, plus matching
                    // frameIds2[21] draws. The centre sprite is drawn last so it sits on top.
                    if (effectParam[i] == 20 || effectParam[i] == 21 || effectParam[i] == 22) {
                        drawRotatedSprite(cameraX2 + effectX[i] + 4 - (effectParam[i] == 26 ? 17 : 34), cameraY2 + effectY[i], frameIds2[21], animMode[i], 0, effectDir[i], 0);
                        drawRotatedSprite(cameraX2 + effectX[i] + 4 + (effectParam[i] == 26 ? 17 : 34), cameraY2 + effectY[i], frameIds2[21], animMode[i], 0, effectDir[i], 0);
                        drawRotatedSprite(cameraX2 + effectX[i] + 4, cameraY2 + effectY[i] - (effectParam[i] == 20 ? 21 : 22), frameIds2[21], animMode[i], 0, effectDir[i], 0);
                        drawRotatedSprite(cameraX2 + effectX[i] + 4, cameraY2 + effectY[i] + (effectParam[i] == 20 ? 21 : 22), frameIds2[21], animMode[i], 0, effectDir[i], 0);
                        drawRotatedSprite(cameraX2 + effectX[i] - (effectParam[i] == 26 ? 17 : 34), cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 0, 0, effectDir[i] ^ 1, 0);
                        drawRotatedSprite(cameraX2 + effectX[i] + (effectParam[i] == 26 ? 17 : 34), cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 0, 0, effectDir[i] ^ 1, 0);
                        drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i] - (effectParam[i] == 26 ? 17 : 35), effectSprite[i], 0, 0, effectDir[i] ^ 1, 0);
                        drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i] + (effectParam[i] == 26 ? 17 : 35), effectSprite[i], 0, 0, effectDir[i] ^ 1, 0);
                    }
                    drawRotatedSprite(cameraX2 + effectX[i], cameraY2 + effectY[i] + cooldowns[i], effectSprite[i], 0, 0, effectDir[i] ^ 1, 0);
                    break;
                case 77:
                    // drawn with the graphics origin shifted up by 27 pixels
                    graphics.translate(0, -27);
                    alphaDisabled = false;
                    // The phase is effectParam / 3 % 8, so it changes every 3 counts over a
                    // 24-count cycle. Phases 4 and 5 draw nothing. The others map 0→1, 1→1, 2→2,
                    // 3→3, 6→3 and 7→2, so the value ramps up and back down.
                    if (effectParam[i] / 3 % 8 < 4 || effectParam[i] / 3 % 8 > 5) {
                        drawTiledSprite(595, 0, 0 - cameraY, boardTop, anchorX, effectParam[i] / 3 % 8 >= 6 ? 9 - effectParam[i] / 3 % 8 : effectParam[i] / 3 % 8 == 0 ? 1 : effectParam[i] / 3 % 8, 0, 0, 0);
                    }
                    alphaDisabled = true;
                    // This must mirror the translate above, or everything drawn later this frame
                    // would be shifted by 27 px. alphaDisabled is restored just before it for the
                    // same reason.
                    graphics.translate(0, 27);
                    break;
                case 80:
                    // Placed at fixed offsets from cameraX2 and laneMid; 28 and 30 are passed
                    // directly as image ids.
                    drawSprite(cameraX2 + 260, laneMid - 10, 28);
                    drawSprite(cameraX2 + 276, laneMid - 10, 30);
                    break;
                case 82:
                    drawPanel(originX - 50, originY - 50, originX + 50, originY - 22, 0);
                    drawText(originX, originY - 46, "\u589e\u52a0\u4e86\u5956\u52b1\u8bf4\u660e.", getWhiteColor(), 0);
                    drawText(originX, originY - 33, " ", getWhiteColor(), 0);
                    break;
                case 83:
                    drawPanel(originX - 43, originY - 50, originX + 43, originY - 35, 0);
                    drawText(originX, originY - 46, "\u6c14\u529b\u4e0d\u8db3.", getWhiteColor(), 0);
                    break;
            }
        }
    }
}
