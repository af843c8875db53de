import javax.microedition.lcdui.Canvas;

/**
 * This part holds the per-tick update for effect slots stored in parallel arrays.
 */
public class GameCanvas extends Canvas implements Runnable {

    Board menu;

    // Lane Y positions for 3-row gameplay
    int laneLeft;
    int laneMid;
    int laneRight;

    public int hitState;
    /** Score added per collected item of kinds 2, 3 and 4. */
    public final int[] scoreSteps = new int[]{1, 10, 100};

    public final int[] cardImages;

    public final int[] frameIds2;

    public final int[] frames;

    /**
     * Shared scratch: [2] and [3] keep kind 75's target, [5] is the enemy index kinds 78 to 80
     * drive, and those kinds also write [0] and [1].
     */
    public int[] frameBuffer;

    public int[] frameOffsets;

    public int[] facingSeq;
    int lastKey;
    int cameraY2;
    int energy2;
    int hitsType2;
    int hitsType3;
    int hitsOther;
    int armed2;
    int state2;
    int maxHp;
    int limitValue;
    int hp;
    int energy;
    int ammo2;
    int playerX;
    int playerY;
    int velocityY;
    int arrowFrame;
    int variant;
    int baseLine;
    int menuShiftY;
    int introTimer;
    /**
     * kinds, enemyAction, actionStep, enemyX, ys, bulletX and baseFrame are read through an enemy
     * index from effectData or frameBuffer[5], not through an effect slot.
     */
    int[] kinds;
    int[] enemyAction;
    int[] actionStep;
    int[] enemyX;
    int[] ys;
    int[] extraBuf;
    int[] bulletX;
    int[] baseFrame;
    /**
     * From active to animFrames, arrays are indexed by effect slot; active[i] == -1 marks a freed
     * slot.
     */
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
    public final int maxLevel2;
    int barWidth;
    int cameraX2;

    /**
     * Advances effect slot i by one tick according to effectKind[i]. Most kinds raise
     * effectParam[i] once per call and act on fixed step numbers, and setting active[i] to -1
     * frees the slot. effectData[i] means different things per kind: an enemy index, a bank and
     * drift pair, or a target Y. Kinds with no case here, such as 43, 44 or anything above 84, do
     * nothing and are never freed.
     */
    void updateEntity(int i) {
                switch (effectKind[i]) {
                    case 1:
                        switch (++effectParam[i]) {
                            case 1:
                                effectSprite[i] = cardImages[0];
                                break;
                            case 2:
                                animMode[i] = 2;
                                effectSprite[i] = cardImages[1];
                                break;
                            case 3:
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 2:
                    case 3:
                    case 4:
                        effectParam[i]++;
                        // The bases for kinds 2, 3 and 4 are three slots apart in cardImages (5,
                        // 8, 11), so a frameOffsets entry above 2 would read the next kind's
                        // images. The step modulo 4 cycles both the image and facingSeq.
                        effectSprite[i] = cardImages[5 + 3 * (effectKind[i] - 2) + frameOffsets[effectParam[i] % 4]];
                        effectDir[i] = facingSeq[effectParam[i] % 4];
                        
                        // The low byte of effectData minus 7 is the sideways speed, so 7 means no
                        // drift. A low byte of 10 gives +3 on steps 2 to 6 (15) and 3 >> 1 = 1 on
                        // steps 7 to 9 (3), 18 in all. >> rounds toward minus infinity, so a low
                        // byte of 4 gives -3, then -2 rather than -1.
                        if (effectParam[i] >= 2 && effectParam[i] <= 6) effectX[i]+= (effectData[i] & 0xFF)-7;
                        if (effectParam[i] >= 7 && effectParam[i] <= 9) effectX[i]+= ((effectData[i] & 0xFF)-7)>>1;

                        // Keep inside the field
                        if (effectX[i] < 8) effectX[i] = 8;
                        if (effectX[i] > barWidth*armed2-8) effectX[i] = barWidth*armed2-8;

                        // Collection is tested only while the step is below 1000 and state2 is not
                        // 34. Setting 1000 and breaking out skips the bounce and the hit-phase
                        // code for this tick; the next increment makes it 1001, the first homing
                        // step.
                        if (state2 != 34 && effectParam[i] < 1000 && checkEffectHit(i, 4, 4)) {
                            effectParam[i] = 1000;
                            effectX[i]+=cameraY2;
                            animFrames[i] = 5;
                            animMode[i] = 0;
                            break;
                        }

                        // Vertical bounce, chosen by the high byte of the effect data
                        int bank = effectData[i] >> 8;
                        // Each bank nets +11 over steps 1 to 9 (bank 0: -10 - 4 - 2 + 10 + 12 + 5
                        // - 3 + 3), so all three end at the same offset; keep that sum if a table
                        // changes. A bank other than 0 to 2, including a negative effectData,
                        // leaves the offset alone and never reaches the step-36 removal.
                        switch (bank) {
                            case 0:
                                switch (effectParam[i]) {
                                    case 1:
                                        cooldowns[i] -= 10;
                                        break;
                                    case 2:
                                        cooldowns[i] -= 4;
                                        break;
                                    case 3:
                                        cooldowns[i] -= 2;
                                        break;
                                    case 4:
                                        cooldowns[i] += 10;
                                        break;
                                    case 5:
                                        cooldowns[i] += 12;
                                        break;
                                    case 6:
                                        cooldowns[i] += 5;
                                        break;
                                    case 7:
                                        cooldowns[i] -= 3;
                                        break;
                                    case 9:
                                        cooldowns[i] += 3;
                                        break;
                                    case 36:
                                        active[i] = -1;
                                        break;
                                }
                                break;
                            case 1:
                                switch (effectParam[i]) {
                                    case 1:
                                        cooldowns[i] -= 12;
                                        break;
                                    case 2:
                                        cooldowns[i] -= 9;
                                        break;
                                    case 3:
                                        cooldowns[i] -= 5;
                                        break;
                                    case 4:
                                        cooldowns[i] += 11;
                                        break;
                                    case 5:
                                        cooldowns[i] += 16;
                                        break;
                                    case 6:
                                        cooldowns[i] += 10;
                                        break;
                                    case 7:
                                        cooldowns[i] -= 4;
                                        break;
                                    case 9:
                                        cooldowns[i] += 4;
                                        break;
                                    case 36:
                                        active[i] = -1;
                                        break;
                                }
                                break;
                            case 2:
                                switch (effectParam[i]) {
                                    case 1:
                                        cooldowns[i] -= 4;
                                        break;
                                    case 2:
                                        cooldowns[i] -= 2;
                                        break;
                                    case 3:
                                        cooldowns[i]--;
                                        break;
                                    case 4:
                                        cooldowns[i] += 6;
                                        break;
                                    case 5:
                                        cooldowns[i] += 9;
                                        break;
                                    case 6:
                                        cooldowns[i] += 3;
                                        break;
                                    case 7:
                                        cooldowns[i] -= 2;
                                        break;
                                    case 9:
                                        cooldowns[i] += 2;
                                        break;
                                    case 36:
                                        active[i] = -1;
                                        break;
                                }
                                break;
                        }
                        
                        // Odd steps 27 to 35 set animMode 3 ahead of removal at step 36.
                        if (effectParam[i] >= 26 && effectParam[i] <= 36 && (effectParam[i] % 2) == 1) {
                            animMode[i] = 3;
                        }

                        // After a hit: move towards the score counter, then add to the score
                        if (effectParam[i] > 1000) {
                            switch (effectParam[i]) {
                                case 1001:
                                case 1002:
                                case 1003:
                                case 1004:
                                case 1005:
                                case 1006:
                                    // Moves the offset 4 toward zero without crossing it; after
                                    // the first block runs, the second test cannot pass.
                                    if (cooldowns[i] > 0) {
                                        cooldowns[i] -= 4;
                                        if (cooldowns[i] < 0) {
                                            cooldowns[i] = 0;
                                        }
                                    }
                                    if (cooldowns[i] < 0) {
                                        cooldowns[i] += 4;
                                        if (cooldowns[i] > 0) {
                                            cooldowns[i] = 0;
                                        }
                                    }
                                    // The divisor 1007 - step runs 6, 5, 4, 3, 2, 1, so step 1006
                                    // lands exactly on x = 10 and y = cameraX2 - 36. From x = 70
                                    // the path is 60, 50, 40, 30, 20, 10. Extending this case
                                    // range to 1007 would divide by zero.
                                    effectX[i] -= (effectX[i] - 10) / (1007 - effectParam[i]);
                                    effectY[i] += (cameraX2 - 36 - effectY[i]) / (1007 - effectParam[i]);
                                    break;
                                case 1007:
                                    cooldowns[i] = 0;
                                    effectY[i] -= 4;
                                    break;
                                case 1008:
                                    effectY[i] -= 3;
                                    break;
                                case 1009:
                                    effectY[i] -= 2;
                                    break;
                                case 10010:
                                    effectY[i]--;
                                    animMode[i] = 2;
                                    break;
                                case 10011:
                                    effectY[i]--;
                                    animMode[i] = 3;
                                    break;
                                case 10012:
                                    effectY[i]--;
                                    animMode[i] = 3;
                                    break;
                                // Credits the item and frees the slot in the same step, so the
                                // score, the per-kind counter and the spawn happen once per item.
                                default:
                                    // The test uses the score before the add. With 95 points, a
                                    // 1-point item gives 96 and nothing spawns, while a 10-point
                                    // item gives 105 and spawnEffect runs. A 100-point item always
                                    // passes the first test. There is no spawn when the sum would
                                    // pass the 99999 cap.
                                    if ((ammo2 % 100) + scoreSteps[effectKind[i] - 2] >= 100 && ammo2 + scoreSteps[effectKind[i] - 2] <= 99999) {
                                        spawnEffect(72, barWidth - 13, cameraX2 - 30 + 10, 0, 0);
                                    }
                                    ammo2+= scoreSteps[effectKind[i] - 2];
                                    if (effectKind[i] == 2) {
                                        hitsType2++;
                                    } else if (effectKind[i] == 3) {
                                        hitsType3++;
                                    } else {
                                        hitsOther++;
                                    }
                                    // The cap is applied after the add; the spawn test above
                                    // already refused sums past 99999.
                                    if (ammo2 > 99999) {
                                        ammo2 = 99999;
                                    }
                                    active[i] = -1;
                                    break;
                            }
                        }
                        break;

                    case 5:
                        switch (++effectParam[i]) {
                            case 1: 
                                cooldowns[i] = -5;
                                effectSprite[i] = cardImages[2];
                                effectDir[i] ^= 1;
                                break;
                            case 2: 
                                effectSprite[i] = cardImages[3];
                                break;
                            case 3: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 6:
                        switch (++effectParam[i]) {
                            case 1: 
                                cooldowns[i] = -5;
                                effectSprite[i] = cardImages[14]; 
                                effectDir[i] ^= 1;
                                break;
                            case 2: 
                                effectSprite[i] = cardImages[15];
                                break;
                            case 3: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 7:
                        if (++effectParam[i] == 1) {
                            effectSprite[i] = cardImages[16];
                            effectDir[i] ^= 1;
                        }
                        {
                            // The stride is 10 plus half the width read for effectData, recomputed
                            // every tick; a width of 20 moves 20 per tick.
                            int bw = getSpriteWidth(effectData[i]);
                            if (effectDir[i] == 1) {
                                effectX[i] += 10 + (bw >> 1);
                            } else {
                                effectX[i] -= 10 + (bw >> 1);
                            }
                        }
                        // A hit sets the step to 46, so the next tick's 47 frees the slot; a miss
                        // lets the effect fly until then.
                        if (effectParam[i] <= 46) {
                            if (checkEffectHit(i, 10, 0)) {
                                effectParam[i] = 46;
                                animMode[i] = 2;
                            }
                        } else {
                            active[i] = -1;
                        }
                        // Kinds 7, 8 and 9 are cancelled on any tick where energy2 equals exactly
                        // 50.
                        if (energy2 == 50) active[i] = -1;
                        break;

                    case 8:
                        switch (++effectParam[i]) {
                            case 1:
                                // From this step on, effectData no longer indexes ys; it holds the
                                // target Y. If the indexed row is the left lane and the player is
                                // below it, or the right lane and the player above it, the target
                                // becomes the middle lane.
                                if ((ys[effectData[i]] == laneLeft && playerY > laneLeft) || 
                                    (ys[effectData[i]] == laneRight && playerY < laneRight)) {
                                    effectData[i] = laneMid;
                                } else {
                                    // 18 units below each lane still count as that lane. With
                                    // lanes at 40, 75 and 110, a playerY of 57 picks 40 and 58
                                    // picks 75.
                                    effectData[i] = (playerY < laneLeft + 18) ? laneLeft : (playerY < laneMid + 18) ? laneMid : laneRight;
                                }
                                effectSprite[i] = cardImages[42];
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                cooldowns[i] = -31;
                                break;
                            case 2:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                cooldowns[i] = -38;
                                break;
                            case 3:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                cooldowns[i] = -42;
                                break;
                            case 4:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                cooldowns[i] = -40;
                                break;
                            case 5:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                cooldowns[i] = -35;
                                break;
                            case 6:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                cooldowns[i] = -28;
                                break;
                            case 7:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                cooldowns[i] = -18;
                                break;
                            case 8:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                cooldowns[i] = -4;
                                break;
                            case 9:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                effectY[i] = effectData[i];
                                cooldowns[i] = 0;
                                break;
                            case 10:
                                effectSprite[i] = cardImages[46];
                                break;
                            case 11:
                                effectSprite[i] = cardImages[47];
                                break;
                            case 12:
                                effectSprite[i] = cardImages[48];
                                break;
                            case 13:
                                effectSprite[i] = cardImages[49];
                                break;
                            case 14: 
                                active[i] = -1;
                                break;
                        }
                        // Target following
                        if (effectParam[i] >= 1 && effectParam[i] <= 8) {
                            // Moves 4 per tick toward the target over steps 1 to 8, at most 32,
                            // and step 9 then sets Y to the target exactly.
                            effectY[i] += effectData[i] > effectY[i] ? 4 : (effectData[i] < effectY[i] ? -4 : 0);
                        }
                        // The wide 14 x 14 test runs before the narrow one. It only fires when
                        // step 10 is reached by counting: a narrow hit sets the step to 10 after
                        // this line, and the next tick is already 11.
                        if (effectParam[i] == 10) checkEffectHit(i, 14, 14);
                        if (effectParam[i] < 10) {
                            if (checkEffectHit(i, 6, 6)) {
                                effectParam[i] = 10;
                                effectSprite[i] = cardImages[46];
                            }
                        }
                        if (energy2 == 50) active[i] = -1;
                        break;

                    case 9:
                        switch (++effectParam[i]) {
                            case 1:
                            case 2:
                                effectSprite[i] = SpriteTable.frameIds[177 - effectParam[i]];
                                effectX[i] += effectDir[i] == 0 ? 5 : -5;
                                cooldowns[i] = -16;
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 6: 
                                effectSprite[i] = cardImages[43 + effectParam[i]];
                                effectX[i] += effectDir[i] == 0 ? 9 : -9;
                                cooldowns[i] = -22;
                                // While the enemy at effectData has kind 1, step 4 is rewound to
                                // 3, so the next increment repeats step 4. Each repeat moves the
                                // effect by half that enemy's width. Once x passes baseLine - 30
                                // (direction 1) or menuShiftY + barWidth + 30 (direction 0), the
                                // step stays 4 and the count goes on to 5.
                                if (effectParam[i] == 4 && kinds[effectData[i]] == 1) {
                                    effectParam[i] = 3;
                                    effectX[i] += effectDir[i] == 0 ? (getSpriteWidth(effectData[i]) >> 1) : -(getSpriteWidth(effectData[i]) >> 1);
                                    if ((effectDir[i] == 1 && effectX[i] < baseLine - 30) ||
                                        (effectDir[i] == 0 && effectX[i] > menuShiftY + barWidth + 30)) {
                                        effectParam[i] = 4;
                                    }
                                }
                                break;
                            case 7: 
                                active[i] = -1;
                                break;
                        }
                        if (effectParam[i] >= 3 && effectParam[i] <= 6) {
                            // The switch may have left the step at 3 after a rewind. A hit then
                            // sets it to 4, so the next tick goes to 5 and the loop ends.
                            if (checkEffectHit(i, 11, 11) && kinds[effectData[i]] == 1 && effectParam[i] == 3) {
                                effectParam[i] = 4;
                            }
                        }
                        if (energy2 == 50) active[i] = -1;
                        break;

                    case 10:
                        switch (++effectParam[i]) {
                            case 1: 
                                animMode[i] = 0;
                                effectSprite[i] = cardImages[20];
                                break;
                            case 2: 
                                animMode[i] = 3;
                                break;
                            case 3: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 11:
                        // Kinds 11, 12 and 14 each test once with a 17 x 17 box, at steps 1, 15
                        // and 20, and end 3 or 4 steps later.
                        if (++effectParam[i] == 1) checkEffectHit(i, 17, 17);
                        if (effectParam[i] == 4) active[i] = -1;
                        break;

                    case 12:
                        if (++effectParam[i] == 15) checkEffectHit(i, 17, 17);
                        if (effectParam[i] == 19) active[i] = -1;
                        break;

                    case 13:
                        switch (++effectParam[i]) {
                            case 1: 
                            case 2: 
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6: 
                            case 7:
                                // barWidth / 8 per tick for 7 ticks: a barWidth of 176 gives 22,
                                // 154 in all, and a barWidth under 8 gives no movement.
                                effectX[i] -= barWidth / 8;
                                break;
                            case 8: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 14:
                        if (++effectParam[i] == 20) checkEffectHit(i, 17, 17);
                        if (effectParam[i] == 24) active[i] = -1;
                        break;

                    case 15:
                        // Within this case the count stops at 25. The 100 to 105 branch only runs
                        // once effectParam has been set to 100 or more by another path.
                        if (effectParam[i] < 25) effectParam[i]++;
                        if (effectParam[i] >= 100) {
                            if (++effectParam[i] >= 105) active[i] = -1;
                        }
                        break;

                    case 16:
                        switch (++effectParam[i]) {
                            case 2:
                                checkEffectHit(i, 53, 0);
                                break;
                            case 3:
                            case 4:
                            case 5:
                                // 30 per tick on steps 3 to 5, 90 in all, with a 53-wide test
                                // after each move and once before them at step 2.
                                effectX[i] += effectDir[i] == 0 ? 30 : -30;
                                checkEffectHit(i, 53, 0);
                                break;
                            case 7: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 17:
                        if (++effectParam[i] == 28) active[i] = -1;
                        break;

                    case 18:
                        switch (++effectParam[i]) {
                            case 1:
                                effectX[i] += effectDir[i] == 0 ? 38 : -38;
                                // The offset is set once, at step 1, from bulletX at index
                                // effectData minus 25.
                                cooldowns[i] = -25 + bulletX[effectData[i]];
                                break;
                            case 7: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 19:
                        if (++effectParam[i] == 4) active[i] = -1;
                        break;

                    case 20:
                        if (++effectParam[i] == 1) {
                            cooldowns[i] = bulletX[effectData[i]];
                            // Direction 1 jumps straight to step 12 with the offset raised by 6,
                            // so its hit test runs on this first tick; direction 0 reaches step 12
                            // by counting.
                            if (effectDir[i] == 1) {
                                effectParam[i] = 12;
                                cooldowns[i] += 6;
                            }
                        }
                        if (effectParam[i] == 12) checkEffectHit(i, 11, 11);
                        if (effectParam[i] == 16) active[i] = -1;
                        break;

                    case 21: 
                        switch (++effectParam[i]) {
                            case 1:
                                effectSprite[i] = cardImages[19];
                                break;
                            case 3:
                                animMode[i] = 2;
                                effectSprite[i] = cardImages[18];
                                break;
                            case 4: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 22: 
                        switch (++effectParam[i]) {
                            case 1:
                                animMode[i] = 1;
                                cooldowns[i] = bulletX[effectData[i]];
                                effectSprite[i] = baseFrame[effectData[i]] + 4;
                                break;
                            case 2: 
                                animMode[i] = 2;
                                effectSprite[i] = baseFrame[effectData[i]] + 5;
                                break;
                            case 3: 
                                animMode[i] = 3;
                                effectSprite[i] = baseFrame[effectData[i]] + 4;
                                break;
                            case 4: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    // Kinds 23 to 26 fall through to the next kind after their first tick
                    case 23:
                    if (++effectParam[i] == 4) {
                            active[i] = -1;
                        }
                    if (effectParam[i] == 1) {
                            break;
                        }
                    case 24:
                    case 25: 
                        if (++effectParam[i] == 5) active[i] = -1;
                        if (effectParam[i] == 1) {
                            break;
                            }   
                    case 26: 
                        if (++effectParam[i] == 16) active[i] = -1;
                        if (effectParam[i] == 1) {
                            break;
                            }   
                    case 27:
                        if (++effectParam[i] == 5) active[i] = -1;
                        break;

                    case 28:
                        if (++effectParam[i] == 3) active[i] = -1;
                        break;

                    case 29:
                        if (++effectParam[i] == 2) active[i] = -1;
                        break;

                    case 30:
                        switch (++effectParam[i]) {
                            case 1: 
                            case 3: 
                            case 5: 
                                hitState = 2;
                                break;
                            case 7: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 31:
                        if (++effectParam[i] == 18) active[i] = -1;
                        break;

                    case 32: 
                    case 33: 
                    case 34: 
                    case 35: 
                    case 36: 
                    case 37: 
                        if (++effectParam[i] == 4) active[i] = -1;
                        break;

                    case 38:
                        if (++effectParam[i] == 7) active[i] = -1;
                        break;

                    case 39:
                        // introTimer is one field, not per slot, so two live kind-39 slots would
                        // each advance it once per tick. Leaving state 30 frees the slot at once.
                        if (introTimer < 30) {
                            if (++introTimer >= 30) introTimer = 100;
                        }
                        switch (introTimer) {
                            case 101:
                            case 103:
                            case 105: 
                                introTimer++; 
                                break;
                            case 107: 
                                introTimer = 990; 
                                break;
                        }
                        if (introTimer >= 990) {
                            if (++introTimer == 999) active[i] = -1;
                        }
                        if (state2 != 30) active[i] = -1;
                        break;

                    case 40: 
                    case 41: 
                        switch (++effectParam[i]) {
                            case 1: 
                            case 2: 
                            case 3: 
                            case 4: 
                                // Rises 4 x 4 + 3 x 2 + 3 x 1 = 25 over steps 1 to 10, then holds
                                // until step 15.
                                cooldowns[i] -= 4;
                                break;
                            case 5: 
                            case 6: 
                            case 7: 
                                cooldowns[i] -= 2;
                                break;
                            case 8: 
                            case 9: 
                            case 10: 
                                cooldowns[i]--;
                                break;
                            case 15: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 42: 
                        switch (++effectParam[i]) {
                            case 1: 
                            case 2: 
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6: 
                                // The divisor 7 - step runs 6 down to 1, so step 6 sets x to
                                // exactly 20 - cameraY2 and y to cameraX2 - 5. Steps 7 to 11 hold,
                                // and step 12 frees the slot.
                                effectX[i] -= (cameraY2 + effectX[i] - 20) / (7 - effectParam[i]);
                                effectY[i] += (cameraX2 - 5 - effectY[i]) / (7 - effectParam[i]);
                                break;
                            case 12: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 45: 
                    case 46: 
                    case 47: 
                    case 48: 
                    case 49: 
                    case 50: 
                        if (++effectParam[i] == 1) {
                            // Kinds 45 to 50 map to frames[3] through frames[8], and the image
                            // sizes are read once, on the first step.
                            effectSprite[i] = frames[3 + effectKind[i] - 45];
                            ammo[i] = getImageSize(effectSprite[i], 3) - (getImageSize(effectSprite[i], 1) >> 1);
                            cooldowns[i] = getImageSize(effectSprite[i], 4) - getImageSize(effectSprite[i], 2);
                        }
                        if (effectParam[i] < 1000) {
                            if (checkEffectHit(i, 4, 4)) {
                                // Unlike kinds 2 to 4, the step jumps straight to 1001, so the
                                // rise below starts on the collecting tick. There is no state2
                                // test for these kinds.
                                effectParam[i] = 1001;
                                animFrames[i] = 5;
                                animMode[i] = 0;

                                switch (effectKind[i] - 45) {
                                    case 0: // Heal 15%
                                        // Multiply before dividing: with maxHp 30, 30 * 3 / 20 =
                                        // 4, where 30 / 20 * 3 would give 3.
                                        hp += maxHp * 3 / 20;
                                        if (hp > maxHp) hp = maxHp;
                                        break;
                                    case 1: // Heal 30%
                                        hp += maxHp * 3 / 10;
                                        if (hp > maxHp) hp = maxHp;
                                        break;
                                    case 2: // Heal 50%
                                        hp += maxHp / 2;
                                        if (hp > maxHp) hp = maxHp;
                                        break;
                                    case 3: // Energy up
                                        energy += limitValue / 4;
                                        if (energy > limitValue) energy = limitValue;
                                        break;
                                }
                            }
                        }
                        if (effectParam[i] < 1000) {
                            animMode[i] = 0;
                            // Before pickup, animMode is 1 on even steps and 0 on odd ones.
                            if ((effectParam[i] % 2) == 0) {
                                animMode[i] = 1;
                            }
                        } else {
                            // After pickup the offset drops 16 + 6 + 3 = 25 over steps 1001 to
                            // 1010, and step 1013 frees the slot.
                            switch (effectParam[i]) {
                                case 1001:
                                case 1002:
                                case 1003:
                                case 1004: 
                                    cooldowns[i] -= 4;
                                    break;
                                case 1005:
                                case 1006:
                                case 1007: 
                                    cooldowns[i] -= 2;
                                    break;
                                case 1008:
                                case 1009:
                                case 1010: 
                                    cooldowns[i]--;
                                    break;
                                case 1013: 
                                    active[i] = -1;
                                    break;
                            }
                        }
                        break;

                    case 53: 
                    case 54: 
                    case 55: 
                    case 56: 
                    case 57: 
                    case 58: 
                        if (++effectParam[i] == 2) active[i] = -1;
                        break;

                    case 60:
                    case 62:
                        if (++effectParam[i] == 150) active[i] = -1;
                        break;

                    case 63: 
                    case 64: 
                    case 65: 
                        if (++effectParam[i] == 5) active[i] = -1;
                        break;

                    case 66:
                        // Counts down from its starting effectParam, setting ammo to -1 or 1 on
                        // each step from 6 down to 1. A start of 1 or less frees the slot on the
                        // first tick. A start above 7 leaves ammo unchanged until the count
                        // reaches 6.
                        switch (--effectParam[i]) {
                            case 1: 
                            case 3: 
                            case 5: 
                                ammo[i] = -1;
                                break;
                            case 2: 
                            case 4: 
                            case 6: 
                                ammo[i] = 1;
                                break;
                        }
                        if (effectParam[i] <= 0) active[i] = -1;
                        break;

                    case 67:
                        if (++effectParam[i] == 11) active[i] = -1;
                        break;

                    case 68:
                        // Lives while actionStep at index effectData stays below 20; effectParam
                        // is not used.
                        if (actionStep[effectData[i]] >= 20) active[i] = -1;
                        break;

                    case 70:
                    case 71:
                    case 77:
                        // These kinds only count; this method never frees them.
                        effectParam[i]++;
                        break;

                    case 72:
                        if (++effectParam[i] == 31) active[i] = -1;
                        // Rises 30 + 10 + 2 = 42 over steps 1 to 7 and falls the same 42 over
                        // steps 8 to 14, ending where it started. Steps 15 to 30 hold.
                        if (effectParam[i] <= 3) effectY[i] -= 10;
                        else if (effectParam[i] <= 5) effectY[i] -= 5;
                        else if (effectParam[i] <= 7) effectY[i]--;
                        else if (effectParam[i] <= 9) effectY[i]++;
                        else if (effectParam[i] <= 11) effectY[i] += 5;
                        else if (effectParam[i] <= 14) effectY[i] += 10;
                        break;

                    case 73:
                        if (effectParam[i] == 0) {
                            // While the step is 0, the effect moves left 10 per tick until it is
                            // within 30 of effectData or x - 30 is below playerX + cameraY2;
                            // either ends the approach. The player test runs after the move.
                            if (effectX[i] - 30 > effectData[i]) effectX[i] -= 10;
                            else effectParam[i] = 1;

                            if (effectX[i] - 30 < playerX + cameraY2) effectParam[i] = 1;
                        }
                        if (effectParam[i] >= 1) {
                            // Steps 2 to 7 slide a further 18 + 9 = 27 left, with one hit test at
                            // step 8.
                            switch (++effectParam[i]) {
                                case 2: 
                                case 3: 
                                case 4: 
                                    effectX[i] -= 6;
                                    break;
                                case 5: 
                                case 6: 
                                case 7: 
                                    effectX[i] -= 3;
                                    break;
                                case 8: 
                                    checkEffectHit(i, 14, 14);
                                    break;
                                case 9: 
                                case 10: 
                                case 11: 
                                    break;
                                case 12: 
                                    active[i] = -1;
                                    break;
                            }
                            // Only the frames 8 to 11 show the sprite
                            if (effectParam[i] >= 8 && effectParam[i] <= 11) {
                                cooldowns[i] = -30;
                                // Steps 8 to 11 show cardImages[46] to [49].
                                effectSprite[i] = cardImages[38 + effectParam[i]];
                            }
                        }
                        break;

                    case 74:
                        {
                            effectX[i] -= 40;
                            checkEffectHit(i, 14, 120);
                            // Moves 40 left per tick with a 14 x 120 test every tick, until x
                            // drops below -135.
                            if (effectX[i] < -135) active[i] = -1;
                        }
                        break;

                    case 75:
                        switch (++effectParam[i]) {
                            case 1: 
                                // The target is taken when the effect starts and applied at step
                                // 11. frameBuffer is shared, so a second kind-75 effect starting
                                // before step 11 replaces the first one's target.
                                frameBuffer[2] = playerX + 12;
                                frameBuffer[3] = playerY < laneLeft + 18 ? laneLeft : playerY < laneMid + 18 ? laneMid : laneRight;

                            // Step 1 has no break and falls into this group, so it also takes the
                            // 15 drop after saving the target.
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8: 
                                // 44 - 29 is 15 per step. Steps 1 to 8 lower the offset by 120 in
                                // all, and step 11 (+15) plus steps 12 to 18 (+105) give all of it
                                // back. The net change over the effect is zero, so keep the two
                                // sides equal if either changes.
                                cooldowns[i] -= 44 - 29;
                                break;
                            case 9:
                            case 10:
                                break;
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18: 
                                cooldowns[i] += 44 - 29;
                                break;
                            case 19: 
                                checkEffectHit(i, 17, 17);
                                break;
                            case 20: 
                                checkEffectHit(i, 34, 34);
                                break;
                            case 21:
                            case 22:
                                {
                                    // Tests the effect's own row with a 51 box, then 35 above and
                                    // 35 below with 17. The three moves add up to zero, so effectY
                                    // is unchanged afterwards.
                                    checkEffectHit(i, 51, 51);
                                    effectY[i] -= 35;
                                    checkEffectHit(i, 17, 17);
                                    effectY[i] += 70;
                                    checkEffectHit(i, 17, 17);
                                    effectY[i] -= 35;
                                }
                                break;
                            case 11:
                                effectX[i] = frameBuffer[2];
                                effectY[i] = frameBuffer[3];
                                cooldowns[i] += 15;
                                break;
                            case 23: 
                                active[i] = -1;
                                break;
                        }
                        // Runs on every step, cycling cardImages[84] to [87] by step modulo 4.
                        effectSprite[i] = cardImages[84 + (effectParam[i] % 4)];
                        break;

                    case 76:
                        // Feeds handleCommand fixed key codes: -4 on steps 1 and 2, 110 on steps 6
                        // to 13, and -3 on step 16. Step 17 drops back to 16, so -3 is sent once
                        // and the effect then idles without being freed here.
                        switch (++effectParam[i]) {
                            case 1:
                            case 2: 
                                lastKey = -4;
                                handleCommand(lastKey);
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13: 
                                lastKey = 110;
                                handleCommand(lastKey);
                                break;
                            case 16: 
                                lastKey = -3;
                                handleCommand(lastKey);
                                break;
                            case 17: 
                                effectParam[i]--;
                                break;
                        }
                        break;

                    case 78:
                        if (++effectParam[i] == 2) {
                            // Kinds 78 to 80 drive the enemy at index frameBuffer[5] through
                            // menu.updateEnemy; none of them frees its own slot in this method.
                            enemyAction[frameBuffer[5]] = 6;
                            actionStep[frameBuffer[5]] = 2;
                            frameBuffer[0] = playerX + 50;
                            frameBuffer[1] = playerY - 10;
                        }
                        if (effectParam[i] >= 2 && effectParam[i] <= 20) {
                            menu.updateEnemy(frameBuffer[5]);
                        }
                        break;

                    case 79:
                        switch (++effectParam[i]) {
                            case 9:
                                // Steps 9 to 13 move the player 20 right and 10 up in all while
                                // velocityY ramps to -45. Step 14 lifts playerY a further 35 and
                                // zeroes velocityY.
                                arrowFrame = frameIds2[variant == 8357571 ? 27 : 3];
                                playerX += 4;
                                playerY -= 2;
                                velocityY = -10;
                                break;
                            case 10: 
                                playerX += 4;
                                playerY -= 2;
                                velocityY = -20;
                                break;
                            case 11: 
                                playerX += 4;
                                playerY -= 2;
                                velocityY = -30;
                                break;
                            case 12: 
                                playerX += 4;
                                playerY -= 2;
                                velocityY = -40;
                                break;
                            case 13: 
                                playerX += 4;
                                playerY -= 2;
                                velocityY = -45;
                                break;
                            case 14:
                                playerY -= 35;
                                velocityY = 0;
                                break;
                            case 18: 
                                enemyAction[frameBuffer[5]] = 6;
                                actionStep[frameBuffer[5]] = 2;
                                frameBuffer[0] = -60;
                                frameBuffer[1] = ys[frameBuffer[5]];
                                break;
                        }
                        if (effectParam[i] >= 18 && effectParam[i] <= 35) {
                            menu.updateEnemy(frameBuffer[5]);
                        }
                        break;

                    case 80:
                        switch (++effectParam[i]) {
                            case 1: 
                                enemyAction[frameBuffer[5]] = 6;
                                actionStep[frameBuffer[5]] = 2;
                                enemyX[frameBuffer[5]] = -60;
                                ys[frameBuffer[5]] = laneMid;
                                frameBuffer[0] = 65;
                                frameBuffer[1] = laneMid - 10;
                                break;
                            case 15:
                                arrowFrame = frameIds2[variant == 8357571 ? 27 : 3];
                                // Places the player at (45, laneMid - 8). Steps 16 to 19 then move
                                // it 16 left and 8 down while velocityY eases from -40 to 0.
                                playerX = 45;
                                playerY = laneMid - 8;
                                velocityY = -40;
                                break;
                            case 16: 
                                playerX -= 4;
                                playerY += 2;
                                velocityY = -30;
                                break;
                            case 17: 
                                playerX -= 4;
                                playerY += 2;
                                velocityY = -20;
                                break;
                            case 18: 
                                playerX -= 4;
                                playerY += 2;
                                velocityY = -10;
                                break;
                            case 19:
                                arrowFrame = frameIds2[variant == 8357571 ? 24 : 0];
                                playerX -= 4;
                                playerY += 2;
                                velocityY = 0;
                                break;
                        }
                        if (effectParam[i] >= 1 && effectParam[i] <= 17) {
                            menu.updateEnemy(frameBuffer[5]);
                        }
                        break;

                    case 82:
                    case 83:
                        if (++effectParam[i] == 25) {
                            active[i] = -1;
                        }
                        break;

                    case 84:
                        switch (++effectParam[i]) {
                            case 1: 
                                // Picks the opposite frameIds2 index from kinds 79 and 80 under
                                // the same variant test. The offset then rises 20 per tick from
                                // -100 to 0 at step 6, where spawnEffect runs once.
                                effectSprite[i] = frameIds2[variant == 8357571 ? 3 : 27];
                                cooldowns[i] = -100;
                                break;
                            case 2: 
                                cooldowns[i] = -80;
                                break;
                            case 3: 
                                cooldowns[i] = -60;
                                break;
                            case 4: 
                                cooldowns[i] = -40;
                                break;
                            case 5: 
                                cooldowns[i] = -20;
                                break;
                            case 6:
                                cooldowns[i] = 0;
                                effectSprite[i] = frameIds2[variant == 8357571 ? 20 : 32];
                                spawnEffect(27, 0, playerY, 0, 0);
                                break;
                            case 8: 
                                effectSprite[i] = frameIds2[variant == 8357571 ? 0 : 24];
                                break;
                            case 12: 
                                active[i] = -1;
                                break;
                        }
                        break;

                }
    }

}
