import javax.microedition.lcdui.Canvas;

// This file shows one part of a larger game canvas class. This part draws enemies, their
// health bars and effects, and the sprite animation of the player and the cursor.
// Members used here but declared in other parts:
//   void drawTiledSprite(int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9)
//   void drawRotatedSprite(int a1, int a2, int a3, int a4, int a5, int a6, int a7)
//   void drawTransformedSprite(int a1, int a2, int a3, int a4, int a5, int a6, int a7)
//   void drawSpriteFlipped(int a1, int a2, int a3, int a4)
//   void drawSprite(int a1, int a2, int a3)
//   void setScaledClip(int a1, int a2, int a3, int a4)
//   void setClipClamped(int a1, int a2, int a3, int a4)
//   void drawTiledAlpha(int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9)
//   void resetClip()
//   int min(int a1, int a2)
//   int max(int a1, int a2)
//   int getImageSize(int a1, int a2)

public class GameCanvas extends Canvas implements Runnable {

int laneLeft;
int laneMid;
int laneRight;
public final int[] cardImages;
public final int[] frameIds2;
public final int[] animFrames2;
public int comboStage;
public int cursorImageId;
public int cursorFlag;
public int animFrame2;
public int cursorOffsetX;
public int clock;
public int cursorFlipX;
public int cursorFlipY;
public int animating;
public int animStep;
public int currentFrame;
public int animIndex;
public int drawX;
public int drawY;
public int frameDx;
public int frameDy;
public final int[] frameOffsetX;
public final int[] frameOffsetY;

int originX;
int originY;
int actionChance;
int attackRange;
int frameStep;
int cameraY2;
int frameDelay;
int bonusScore;
int state2;
int facing2;
int playerX;
int playerY;
int facing;
int velocityY;
int arrowFrame;
int fadeTimer;
int variant;

int[] kinds;
int[] colorIds;
int[] hitStates;
int[] enemyHealth;
int[] enemyType;
int[] actionStep;
int[] comboCounts;
int[] comboTimers;
int[] enemyFacing;
int[] enemyX;
int[] ys;
int[] extraBuf;
int[] bulletX;
int[] frameIndex;
int[] heights;
int[] codes2;
int[] markerTimers;
int[] active;
int[] effectKind;
int[] effectDir;
int[] effectParam;
int[] effectX;
int[] effectY;
int[] animFrames;

public final int maxLevel2;
public final int ajValue;
int barWidth;
int frameCounter;
/**
 * Per enemy of types 36 and 37: element 0 is the part count, then five ints per part. They are
 * image offset from FrameData.frames[177], x, y, flip flag, and the fourth draw argument, so a row
 * needs 5 * count + 1 entries.
 */
int[][] animations;
int barLength;




     /**
      * Draws one object. The value 20 selects the player, the cursor and their overlays and
      * returns early. Any other n is an index into the per-enemy arrays, so index 20 of those
      * arrays is never read here.
      */
     void drawObject(int n) {
        char[] buffer = new char[21];
        char[] buffer2 = new char[21];

        if (n == 20) {
            // The arrow is drawn only while playerY sits in the band that attackRange names. 0 is
            // on laneLeft, 1 is strictly between laneLeft and laneMid, 2 is on laneMid, 3 is
            // strictly between laneMid and laneRight, and 4 is on laneRight. Any other value draws
            // no arrow. In every band the frameIds2[21] sprite under the arrow is skipped while
            // arrowFrame equals frameIds2[22].
            switch (this.attackRange) {
                case 0:
                    if (this.laneLeft == this.playerY) {
                        if (this.arrowFrame != this.frameIds2[22]) {
                            drawRotatedSprite(this.cameraY2 + this.playerX + this.facing, this.frameDelay + this.playerY, this.frameIds2[21], 1, 0, this.facing2, 0);
                        }
                        drawSpriteFlipped(this.cameraY2 + this.playerX + this.facing, this.frameDelay + this.playerY + this.velocityY, this.arrowFrame, this.facing2);
                    }
                    break;
                case 1:
                    if (this.laneLeft < this.playerY && this.playerY < this.laneMid) {
                        if (this.arrowFrame != this.frameIds2[22]) {
                            drawRotatedSprite(this.cameraY2 + this.playerX + this.facing, this.frameDelay + this.playerY, this.frameIds2[21], 1, 0, this.facing2, 0);
                        }
                        drawSpriteFlipped(this.cameraY2 + this.playerX + this.facing, this.frameDelay + this.playerY + this.velocityY, this.arrowFrame, this.facing2);
                    }
                    break;
                case 2:
                    if (this.laneMid == this.playerY) {
                        if (this.arrowFrame != this.frameIds2[22]) {
                            drawRotatedSprite(this.cameraY2 + this.playerX + this.facing, this.frameDelay + this.playerY, this.frameIds2[21], 1, 0, this.facing2, 0);
                        }
                        drawSpriteFlipped(this.cameraY2 + this.playerX + this.facing, this.frameDelay + this.playerY + this.velocityY, this.arrowFrame, this.facing2);
                    }
                    break;
                case 3:
                    if (this.laneMid < this.playerY && this.playerY < this.laneRight) {
                        if (this.arrowFrame != this.frameIds2[22]) {
                            drawRotatedSprite(this.cameraY2 + this.playerX + this.facing, this.frameDelay + this.playerY, this.frameIds2[21], 1, 0, this.facing2, 0);
                        }
                        drawSpriteFlipped(this.cameraY2 + this.playerX + this.facing, this.frameDelay + this.playerY + this.velocityY, this.arrowFrame, this.facing2);
                    }
                    break;
                case 4:
                    if (this.laneRight == this.playerY) {
                        if (this.arrowFrame != this.frameIds2[22]) {
                            drawRotatedSprite(this.cameraY2 + this.playerX + this.facing, this.frameDelay + this.playerY, this.frameIds2[21], 1, 0, this.facing2, 0);
                        }
                        drawSpriteFlipped(this.cameraY2 + this.playerX + this.facing, this.frameDelay + this.playerY + this.velocityY, this.arrowFrame, this.facing2);
                    }
                    break;
            }
            if (this.comboStage != 0 && this.state2 != 34 && this.bonusScore != 2110000) {
                drawRotatedSprite(this.cameraY2 + this.cursorOffsetX + this.cursorFlipX, this.frameDelay + this.clock + this.cursorFlipY, this.cursorImageId, 0, 0, this.cursorFlag, this.animFrame2);
            }

            if (this.animating != 0) {
                // Ease the drawn position toward its target, at least 1 and at most 10 per frame.
                int targetX = this.playerX + 20 * (this.facing2 == 0 ? 1 : -1);
                if (this.drawX != targetX) {
                    if (this.drawX > targetX) {
                        // Subtraction binds tighter than the shift, so the step is half the
                        // remaining distance. At distance 30 the step is min(10, 15) = 10. At
                        // distance 1 the shift gives 0 and max lifts it to 1, so the position
                        // always arrives. The clamp below stops any overshoot.
                        this.drawX -= max(1, min(10, this.drawX - targetX >> 1));
                        if (this.drawX < targetX) {
                            this.drawX = targetX;
                        }
                    } else if (this.drawX < targetX) {
                        this.drawX += max(1, min(10, targetX - this.drawX >> 1));
                        if (this.drawX > targetX) {
                            this.drawX = targetX;
                        }
                    }
                }
                int targetY = this.playerY;
                if (this.drawY != targetY) {
                    if (this.drawY > targetY) {
                        this.drawY -= max(1, min(10, this.drawY - targetY >> 1));
                        if (this.drawY < targetY) {
                            this.drawY = targetY;
                        }
                    } else if (this.drawY < targetY) {
                        this.drawY += max(1, min(10, targetY - this.drawY >> 1));
                        if (this.drawY > targetY) {
                            this.drawY = targetY;
                        }
                    }
                }
                // The offsets are read at animIndex before it advances, and animIndex runs 0..7,
                // so frameOffsetX and frameOffsetY need at least 8 entries.
                this.frameDx = this.frameOffsetX[this.animIndex];
                this.frameDy = this.frameOffsetY[this.animIndex];
                // All four cases pick cardImages[68 + 4 * (animStep - 13) + animIndex % 4]. For
                // example, animStep 14 with animIndex 5 gives 68 + 4 + 1 = 73.
                switch (this.animIndex % 4) {
                    case 0:
                        this.currentFrame = this.cardImages[68 + 4 * (this.animStep - 13)];
                        break;
                    case 1:
                        this.currentFrame = this.cardImages[69 + 4 * (this.animStep - 13)];
                        break;
                    case 2:
                        this.currentFrame = this.cardImages[70 + 4 * (this.animStep - 13)];
                        break;
                    case 3:
                        this.currentFrame = this.cardImages[71 + 4 * (this.animStep - 13)];
                        break;
                }
                // The index advances even when the sprite below is not drawn, so the cycle keeps
                // time while it is hidden.
                this.animIndex = (this.animIndex + 1) % 8;
                if (this.bonusScore != 2110000) {
                    drawSprite(this.cameraY2 + this.drawX + this.frameDx, this.frameDelay + this.drawY + this.frameDy, this.currentFrame);
                }
            }
            // The player bar uses the enemy health-bar layout. The fill is (120 - fadeTimer) * 44
            // / 20 wide: 44 at fadeTimer 100, shrinking to 8 at 116. Coordinates are scaled by 14
            // / 10 in integer math, so x = 50 becomes 70.
            if (this.fadeTimer >= 100 && this.fadeTimer <= 116) {
                setClipClamped((this.cameraY2 + this.playerX + (this.facing2 == 1 ? -21 : -9)) * 14 / 10, (this.frameDelay + this.playerY + 5) * 14 / 10, 46, 5);
                drawTiledSprite(24, (this.cameraY2 + this.playerX + (this.facing2 == 1 ? -21 : -9)) * 14 / 10, (this.frameDelay + this.playerY + 5) * 14 / 10, 46, 5, 0, 0, 0, 0);
                setClipClamped((this.cameraY2 + this.playerX + (this.facing2 == 1 ? -21 : -9)) * 14 / 10 + 1, (this.frameDelay + this.playerY + 5) * 14 / 10 + 1, (120 - this.fadeTimer) * 44 / 20, 3);
                drawTiledSprite(861, (this.cameraY2 + this.playerX + (this.facing2 == 1 ? -21 : -9)) * 14 / 10 + 1, (this.frameDelay + this.playerY + 5) * 14 / 10 + 1, (120 - this.fadeTimer) * 44 / 20, 3, 0, 0, 0, 0);
                resetClip();
                return;
            }
            return;
        }

        switch (this.enemyType[n]) {
            case 0:
            case 3:
            case 4:
            case 6:
            case 8:
            case 12:
            case 15:
            case 17:
            case 20:
            case 31:
            case 32:
                // For these types and the default, the frameIds2[21] sprite is placed 12 pixels
                // off the enemy's x, on the side its facing selects, and the body is drawn after
                // it. Both take the flipped facing.
                drawRotatedSprite(this.cameraY2 + this.enemyX[n] + (this.enemyFacing[n] == 1 ? -12 : 12), this.frameDelay + this.ys[n], this.frameIds2[21], 1, 0, this.enemyFacing[n] ^ 1, 0);
                drawRotatedSprite(this.cameraY2 + this.enemyX[n] + this.extraBuf[n], this.frameDelay + this.ys[n] + this.bulletX[n], this.frameIndex[n], this.heights[n], 0, this.enemyFacing[n] ^ 1, 0);
                break;
            default:
                // The default falls into case 18, so type 18 draws only the body and has no
                // frameIds2[21] sprite.
                drawRotatedSprite(this.cameraY2 + this.enemyX[n] + (this.enemyFacing[n] == 1 ? -12 : 12), this.frameDelay + this.ys[n], this.frameIds2[21], 1, 0, this.enemyFacing[n] ^ 1, 0);
                // falls through
            case 18:
                drawRotatedSprite(this.cameraY2 + this.enemyX[n] + this.extraBuf[n], this.frameDelay + this.ys[n] + this.bulletX[n], this.frameIndex[n], this.heights[n], 0, this.enemyFacing[n] ^ 1, 0);
                break;
            case 29:
                drawRotatedSprite(this.cameraY2 + this.enemyX[n] + (this.enemyFacing[n] == 1 ? -8 : 8), this.frameDelay + this.ys[n], this.frameIds2[21], 1, 0, this.enemyFacing[n] ^ 1, 0);
                drawRotatedSprite(this.cameraY2 + this.enemyX[n] + this.extraBuf[n], this.frameDelay + this.ys[n] + this.bulletX[n], this.frameIndex[n], this.heights[n], 0, this.enemyFacing[n] ^ 1, 0);
                break;
            case 36:
            case 37:
                // actionChance is reused as the loop counter, so its earlier value is lost and it
                // ends equal to the part count.
                this.actionChance = 0;
                while (this.actionChance < this.animations[n][0]) {
                    // The parts come from animations[n]; see its field comment. Each part is
                    // shifted by -134 and -141 before the 14 / 10 scale. When its flag is 1, x
                    // moves right by getImageSize(image, 1) - 1.
                    drawTransformedSprite((this.cameraY2 + this.enemyX[n] + this.animations[n][this.actionChance * 5 + 2] - 134) * 14 / 10 + (this.animations[n][this.actionChance * 5 + 4] == 1 ? getImageSize(FrameData.frames[177] + this.animations[n][this.actionChance * 5 + 1], 1) - 1 : 0), (this.frameDelay + this.ys[n] + this.animations[n][this.actionChance * 5 + 3] - 141) * 14 / 10, FrameData.frames[177] + this.animations[n][this.actionChance * 5 + 1], this.animations[n][this.actionChance * 5 + 5], 0, this.animations[n][this.actionChance * 5 + 4], 0);
                    this.actionChance++;
                }
                break;
            case 40:
                // Type 40 passes enemyFacing unflipped, and its frameIds2[21] sprite offset has
                // the opposite sign to the other types.
                drawRotatedSprite(this.cameraY2 + this.enemyX[n] + (this.enemyFacing[n] == 1 ? 2 : -2), this.frameDelay + this.ys[n], this.frameIds2[21], 1, 0, this.enemyFacing[n], 0);
                drawRotatedSprite(this.cameraY2 + this.enemyX[n] + this.extraBuf[n], this.frameDelay + this.ys[n] + this.bulletX[n], this.frameIndex[n], this.heights[n], 0, this.enemyFacing[n], 0);
                break;
        }
        // Types 23 and 24 add an overlay only inside a step window: actionStep 101..115 for type
        // 23, codes2 101..117 for type 24. On the listed steps it sits 1 pixel lower, so it bobs.
        // The player sprite is redrawn on top while arrowFrame equals frameIds2[22].
        switch (this.enemyType[n]) {
            case 23:
                if (this.actionStep[n] >= 101 && this.actionStep[n] < 116) {
                    if (this.arrowFrame == this.frameIds2[22]) {
                        drawSpriteFlipped(this.cameraY2 + this.playerX, this.frameDelay + this.playerY + this.velocityY, this.frameIds2[this.variant == 8357571 ? 28 : 4], this.facing2);
                    }
                    switch (this.actionStep[n]) {
                        case 101:
                        case 104:
                        case 107:
                        case 110:
                        case 113:
                            drawRotatedSprite(this.cameraY2 + this.enemyX[n], this.frameDelay + this.ys[n] + this.bulletX[n] + 1, FrameData.frames[102], 0, 0, this.enemyFacing[n] ^ 1, 0);
                            break;
                        default:
                            drawRotatedSprite(this.cameraY2 + this.enemyX[n], this.frameDelay + this.ys[n] + this.bulletX[n], FrameData.frames[102], 0, 0, this.enemyFacing[n] ^ 1, 0);
                            break;
                    }
                    break;
                }
                break;
            case 24:
                if (this.codes2[n] >= 101 && this.codes2[n] < 118) {
                    if (this.arrowFrame == this.frameIds2[22]) {
                        drawSpriteFlipped(this.cameraY2 + this.playerX, this.frameDelay + this.playerY + this.velocityY, this.frameIds2[this.variant == 8357571 ? 28 : 4], this.facing2);
                    }
                    switch (this.codes2[n]) {
                        case 101:
                        case 106:
                        case 109:
                        case 112:
                        case 115:
                            drawRotatedSprite(this.cameraY2 + this.enemyX[n], this.frameDelay + this.ys[n] + this.bulletX[n] + 1, FrameData.frames[112], 0, 0, this.enemyFacing[n] ^ 1, 0);
                            break;
                        default:
                            drawRotatedSprite(this.cameraY2 + this.enemyX[n], this.frameDelay + this.ys[n] + this.bulletX[n], FrameData.frames[112], 0, 0, this.enemyFacing[n] ^ 1, 0);
                            break;
                    }
                    break;
                }
                break;
        }
        if (this.comboTimers[n] > 0) {
            drawSpriteFlipped(this.cameraY2 + this.enemyX[n] + this.extraBuf[n], this.frameDelay + this.ys[n], this.cardImages[88], this.enemyFacing[n]);
        }

        // Markers and health bars are skipped while the enemy's frame equals frameIds2[22].
        if (this.frameIndex[n] != this.frameIds2[22]) {
            if (this.kinds[n] == 23) {
                if (this.markerTimers[n] <= 0) {
                    switch (this.enemyType[n]) {
                        case 18:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 39:
                            break;
                        default:
                            // The marker sits 35 pixels above the enemy and moves 1 pixel on
                            // alternate frames. Its x offset is half of BalanceTable entry 5 minus
                            // entry 6 (ten entries per type), mirrored by facing. Values 30 and 10
                            // put it 10 pixels ahead.
                            drawSprite(this.cameraY2 + this.enemyX[n] + (BalanceTable.values[this.enemyType[n] * 10 + 5] - BalanceTable.values[this.enemyType[n] * 10 + 6]) / 2 * (this.enemyFacing[n] == 0 ? 1 : -1), this.frameDelay + this.ys[n] - 35 - this.frameCounter % 2, this.cardImages[4]);
                            break;
                    }
                } else {
                    // While markerTimers is positive the marker alternates between animFrames2[0]
                    // and animFrames2[1], and types are not filtered.
                    drawSprite(this.cameraY2 + this.enemyX[n] + (BalanceTable.values[this.enemyType[n] * 10 + 5] - BalanceTable.values[this.enemyType[n] * 10 + 6]) / 2 * (this.enemyFacing[n] == 0 ? 1 : -1), this.frameDelay + this.ys[n] - 35 - this.frameCounter % 2, this.animFrames2[this.frameCounter % 2]);
                }
            }
            // Kind 23 and type 29 never get a health bar.
            if (this.kinds[n] != 23 && this.enemyType[n] != 29) {
                // Health bar: frame, then the filled part scaled to 44 pixels.
                setClipClamped((this.cameraY2 + this.enemyX[n] + (this.enemyFacing[n] == 1 ? -21 : -9)) * 14 / 10, (this.frameDelay + this.ys[n] + 5) * 14 / 10, 46, 5);
                // The fifth-from-last argument is 0 while comboCounts is in 1..25 and 3 otherwise,
                // for both frame and fill.
                drawTiledSprite(24, (this.cameraY2 + this.enemyX[n] + (this.enemyFacing[n] == 1 ? -21 : -9)) * 14 / 10, (this.frameDelay + this.ys[n] + 5) * 14 / 10, 46, 5, this.comboCounts[n] != 0 && this.comboCounts[n] <= 25 ? 0 : 3, 0, 0, 0);
                // The fill is inset 1 pixel inside the 46 by 5 frame. Its width is health * 44 /
                // hitStates, so 30 of 60 gives 22. A health of 0 or less skips the fill. Otherwise
                // hitStates[n] must be nonzero or the division throws.
                if (this.enemyHealth[n] > 0) {
                    setClipClamped((this.cameraY2 + this.enemyX[n] + (this.enemyFacing[n] == 1 ? -21 : -9)) * 14 / 10 + 1, (this.frameDelay + this.ys[n] + 5) * 14 / 10 + 1, this.enemyHealth[n] * 44 / this.hitStates[n], 3);
                    drawTiledSprite(861, (this.cameraY2 + this.enemyX[n] + (this.enemyFacing[n] == 1 ? -21 : -9)) * 14 / 10 + 1, (this.frameDelay + this.ys[n] + 5) * 14 / 10 + 1, this.enemyHealth[n] * 44 / this.hitStates[n], 3, this.comboCounts[n] != 0 && this.comboCounts[n] <= 25 ? 0 : 3, 0, 0, 0);
                }
                resetClip();
            }
        }
    }

     /**
      * Draws the 25 effect slots that are active (not -1) and whose animFrames entry equals n, so
      * n selects one layer per call.
      */
     void drawSlots(int n) {
        for (int i = 0; i < 25; i++) {
            if (this.active[i] != -1 && n == this.animFrames[i]) {
                // Kinds 24 to 26 leave through continue rather than break. It acts the same here,
                // but code added after this switch would not run for them.
                switch (this.effectKind[i]) {
                    case 23:
                        // A cardImages[21] band across barWidth, 149 pixels tall, from originY -
                        // 74.
                        drawTiledAlpha(this.cardImages[21], 0, this.originY - 74, this.barWidth, 149, 0, 0, 0, 0);
                        // Parameter 1 draws one 160-pixel line centred on originX, 27 pixels above
                        // playerY.
                        if (this.effectParam[i] == 1) {
                            setScaledClip(this.originX - 80, this.playerY - 27, 160, 1);
                            drawTiledAlpha(861, this.originX - 80, this.playerY - 27, 160, 1, 0, 0, 0, 0);
                            resetClip();
                        }
                        if (this.effectParam[i] == 2) {
                            // Parameter 2 draws the same row in segments with gaps. The outer
                            // pieces run from x 0 to originX - 59 and from originX + 77 for
                            // barWidth.
                            drawTiledAlpha(861, 0, this.playerY - 27, this.originX - 59, 1, 0, 0, 0, 0);
                            drawTiledAlpha(861, this.originX - 56, this.playerY - 27, 4, 1, 0, 0, 0, 0);
                            drawTiledAlpha(861, this.originX - 50, this.playerY - 27, 1, 1, 0, 0, 0, 0);
                            drawTiledAlpha(861, this.originX - 39, this.playerY - 27, 1, 1, 0, 0, 0, 0);
                            drawTiledAlpha(861, this.originX + 56, this.playerY - 27, 1, 1, 0, 0, 0, 0);
                            drawTiledAlpha(861, this.originX + 63, this.playerY - 27, 1, 1, 0, 0, 0, 0);
                            drawTiledAlpha(861, this.originX + 70, this.playerY - 27, 4, 1, 0, 0, 0, 0);
                            drawTiledAlpha(861, this.originX + 77, this.playerY - 27, this.barWidth, 1, 0, 0, 0, 0);
                        }
                        break;
                    case 24:
                        switch (this.effectParam[i]) {
                            case 2:
                                // Kinds 24 and 26 follow the player. Kind 25 uses its own effect
                                // position and direction. Parameter 2 passes 1 as the fourth
                                // argument. Parameter 4 passes 3 and draws 9 pixels higher.
                                drawRotatedSprite(this.cameraY2 + this.playerX, this.frameDelay + this.playerY, this.cardImages[23], 1, 0, this.facing2, 0);
                                continue;
                            case 4:
                                drawRotatedSprite(this.cameraY2 + this.playerX, this.frameDelay + this.playerY - 9, this.cardImages[23], 3, 0, this.facing2, 0);
                                continue;
                            default:
                                continue;
                        }
                    case 25:
                        switch (this.effectParam[i]) {
                            case 2:
                                drawRotatedSprite(this.cameraY2 + this.effectX[i], this.frameDelay + this.effectY[i], this.cardImages[23], 1, 0, this.effectDir[i], 0);
                                continue;
                            case 4:
                                drawRotatedSprite(this.cameraY2 + this.effectX[i], this.frameDelay + this.effectY[i] - 9, this.cardImages[23], 3, 0, this.effectDir[i], 0);
                                continue;
                            default:
                                continue;
                        }
                    case 26:
                        switch (this.effectParam[i]) {
                            case 2:
                            // Kind 26 repeats the kind 24 pattern every 5 steps: 2, 7, 12 and 4,
                            // 9, 14.
                            case 7:
                            case 12:
                                drawRotatedSprite(this.cameraY2 + this.playerX, this.frameDelay + this.playerY, this.cardImages[23], 1, 0, this.facing2, 0);
                                continue;
                            case 4:
                            case 9:
                            case 14:
                                drawRotatedSprite(this.cameraY2 + this.playerX, this.frameDelay + this.playerY - 9, this.cardImages[23], 3, 0, this.facing2, 0);
                                continue;
                            default:
                                continue;
                        }
                    case 53:
                        // Kinds 53 to 58 take the effect's position but the player's facing2.
                        // Kinds 53 to 55 go behind (negative x offsets when facing2 is 0) and
                        // kinds 56 to 58 go ahead.
                        drawRotatedSprite(this.cameraY2 + this.effectX[i] + (this.facing2 == 0 ? -15 : 15), this.frameDelay + this.effectY[i] - 7, this.cardImages[66], 0, 0, this.facing2, 0);
                        break;
                    case 54:
                        drawRotatedSprite(this.cameraY2 + this.effectX[i] + (this.facing2 == 0 ? -15 : 15), this.frameDelay + this.effectY[i] - 7, this.cardImages[66], 0, 0, this.facing2, 0);
                        drawRotatedSprite(this.cameraY2 + this.effectX[i] + (this.facing2 == 0 ? -26 : 26), this.frameDelay + this.effectY[i] - 13, this.cardImages[67], 2, 0, this.facing2, 0);
                        break;
                    case 55:
                        drawRotatedSprite(this.cameraY2 + this.effectX[i] + (this.facing2 == 0 ? -38 : 38), this.frameDelay + this.effectY[i] - 13, this.cardImages[67], 2, 0, this.facing2, 0);
                        break;
                    case 56:
                        drawRotatedSprite(this.cameraY2 + this.effectX[i] + (this.facing2 == 0 ? 27 : -27), this.frameDelay + this.effectY[i] - 7, this.cardImages[66], 0, 0, this.facing2, 0);
                        break;
                    case 57:
                        drawRotatedSprite(this.cameraY2 + this.effectX[i] + (this.facing2 == 0 ? 28 : -28), this.frameDelay + this.effectY[i] - 7, this.cardImages[66], 0, 0, this.facing2, 0);
                        drawRotatedSprite(this.cameraY2 + this.effectX[i] + (this.facing2 == 0 ? 37 : -37), this.frameDelay + this.effectY[i] - 12, this.cardImages[67], 2, 0, this.facing2, 0);
                        break;
                    case 58:
                        drawRotatedSprite(this.cameraY2 + this.effectX[i] + (this.facing2 == 0 ? 29 : -29), this.frameDelay + this.effectY[i] - 15, this.cardImages[67], 2, 0, this.facing2, 0);
                        break;
                }
            }
        }
    }

}
