import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that draws a scripted sequence of numbered steps, one frame per updateFrame call. Most
 * fields are shared by several steps. The position, frame and counters one step leaves behind are
 * what the next step draws with.
 */
public class GameCanvas extends Canvas implements Runnable {
    Graphics graphics;
    Board menu;
    public int actionId;
    public int actionCount;
    public int charIndex;
    public int idleTimer;
    public final int[] frameIds2;
    public final int[] frameIds;
    public final int[] frames2;
    int originX;
    int originY;
    int actionChance;
    int arrowY;
    int arrowDy;
    int bodyRight;
    int drawMode;
    int countdown;
    int menuIndex;
    int barLength;
    int blinkState;
    int actionType;
    int state;
    int armed2;
    int facing2;
    int arrowFrame;
    int attempts2;
    int[] active;
    public final int maxLevel2;
    int dialogType;
    public final int screenMode;
    int barWidth;
    int cameraX2;
    int anchorX;
    String storyText;
    int attempts;
    int lastWidth;

    /**
     * Clears the screen and draws one frame of the current step in state. Some steps move on by
     * changing state themselves. The others stay put until state, blinkState or bodyRight is
     * changed outside this method. A state with no case here (1 to 11, 36 to 38, above 56) gets
     * only the cleared screen. When a case changes state, the rest of that case still runs, so
     * that frame is drawn with the old step's layout.
     */
    void updateFrame() {
        int i = 0;
        clearScreen();
        switch (state) {
            // The intro is the only step drawn with menu mode 1. Every other case sets mode 0 on
            // each frame.
            case 0:
                // scrolling intro text
                menu.setMode(1);
                // The text rises 2 px per frame. At blinkState 110 it has moved 220 px, which is
                // the top of the black strip drawn next.
                drawRegionAlpha(50, cameraX2 - blinkState * 2, 138, 320, storyText, actionId, getWhiteColor());
                graphics.setColor(0);
                // Drawn after the text, so the strip over y 220 to 239 covers whatever text has
                // scrolled into the bottom 20 px.
                graphics.fillRect(0, 220, 320, 20);
                drawSpriteAt(1, 0, 3);
                blinkState++;
                // The test is ==, so countdown is set to -1 only once, at frame 110. Later frames
                // leave any other value alone.
                if(blinkState == 110)
                    countdown = -1;
                // The step moves on only once countdown reads -4. This method never sets that
                // value, and the frame that sets -1 cannot pass this test.
                if(countdown == -4)
                {
                    countdown = 4;
                    state = 12;
                    // actionId is passed to every text draw. It and actionCount are reset on each
                    // step change made here.
                    actionId = 0;
                    actionCount = 0;
                    blinkState = 0;
                }
                break;

            case 12:
                menu.setMode(0);
                fillScaledRect(0, cameraX2 - 2, barWidth, cameraX2, 31,
                        50, 50);
                // The shift binds after the subtraction. (14 - blinkState) >> 1 gives frames 3, 2,
                // 2, 1, 1 for blinkState 8 to 12, then 0 or below, which is clamped to 0 through
                // 18.
                if(blinkState >= 8 && blinkState <= 18)
                    drawRotatedSprite(barWidth - 130, cameraX2 - 80, frames2[31],
                            max(14 - blinkState >> 1, 0), 0, 0, 0);
                // The frames rise again. (blinkState - 17) >> 1 gives 1, 1, 2, 2, 3, 3 for
                // blinkState 19 to 24. Nothing is drawn at 25 and 26.
                if(blinkState >= 19 && blinkState <= 24)
                    drawRotatedSprite(barWidth - 130, cameraX2 - 80, frames2[31],
                            min(blinkState - 17 >> 1, 3), 0, 0, 0);
                blinkState++;
                // This leaves blinkState at 27. Step 29 keys its switch on 1 to 10 after
                // incrementing, so it needs blinkState back at 0 when it starts, or it never
                // reaches 10.
                if(blinkState > 26)
                    state = 13;
                break;

            case 13:
                menu.setMode(0);
                // Steps 13 to 28 show one text page each. The text index is state minus 3 (13
                // shows texts[10], 28 shows texts[25]). The portrait is frameIds[3] on odd steps
                // and frameIds[7] on even ones. None of these steps changes state here.
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[3]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[10], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 14:
                menu.setMode(0);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[11], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 15:
                menu.setMode(0);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[3]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[12], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 16:
                menu.setMode(0);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[13], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 17:
                menu.setMode(0);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[3]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[14], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 18:
                menu.setMode(0);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[15], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 19:
                menu.setMode(0);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[3]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[16], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 20:
                menu.setMode(0);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[17], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 21:
                menu.setMode(0);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[3]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[18], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 22:
                menu.setMode(0);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[19], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 23:
                menu.setMode(0);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[3]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[20], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 24:
                menu.setMode(0);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[21], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 25:
                menu.setMode(0);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[3]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[22], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 26:
                menu.setMode(0);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[23], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 27:
                menu.setMode(0);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[3]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[24], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 28:
                menu.setMode(0);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[25], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 29:
                // character walks in over the first frames
                menu.setMode(0);
                // Incremented before the switch, so the first frame of this step runs case 1.
                // Frames 7 to 9 hold the last pose, and frame 10 moves on.
                blinkState++;
                switch(blinkState)
                {
                    case 1:
                        // actionChance is the x both character sprites are drawn at. It steps back
                        // 11 px a frame, from originX + 88 down to originX + 33 by frame 6.
                        actionChance = originX + 88;
                        arrowY = originY + 30;
                        // arrowDy raises only the second sprite above arrowY. It starts 24 px up
                        // and eases to -20, -10, then 0 on frame 6.
                        arrowDy = -24;
                        arrowFrame = frameIds2[3];
                        break;

                    case 2:
                        actionChance = originX + 77;
                        break;

                    case 3:
                        actionChance = originX + 66;
                        break;

                    case 4:
                        actionChance = originX + 55;
                        arrowDy = -20;
                        break;

                    case 5:
                        actionChance = originX + 44;
                        arrowDy = -10;
                        break;

                    case 6:
                        actionChance = originX + 33;
                        arrowDy = 0;
                        arrowFrame = frameIds2[0];
                        break;

                    case 10:
                        state = 30;
                        break;
                }
                // actionChance, arrowY, arrowDy and arrowFrame as set here are kept and reused by
                // every later step that draws the character. Step 29 therefore has to run before
                // those steps.
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                break;

            // Steps 30 to 34 and 39 redraw the pose left by step 29 with one text page each. The
            // text index is state minus 4 for 30 to 34, but 38 for step 39.
            case 30:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[4]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[26], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 31:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[3]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[27], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 32:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[28], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 33:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[3]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[29], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 34:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[30], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 35:
                menu.setMode(0);
                // Step 35 draws nothing and only sets actionType and menuIndex. It does not change
                // state itself.
                actionType = 4;
                menuIndex = 0;
                break;

            case 39:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[38], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 40:
                // move left after the left key was pressed
                switch(blinkState)
                {
                    // The increment lives inside each case, so at blinkState 0 the step holds
                    // still with the prompt showing. The move runs once blinkState becomes 1. Over
                    // three frames x moves 5 + 8 + 17 = 30 px left.
                    case 1:
                        blinkState++;
                        arrowFrame = frameIds2[1];
                        actionChance -= 5;
                        break;

                    case 2:
                        blinkState++;
                        actionChance -= 8;
                        break;

                    case 3:
                        blinkState++;
                        actionChance -= 17;
                        break;

                    case 4:
                        arrowFrame = frameIds2[0];
                        state = 41;
                        // Leaves blinkState at 0, the holding value that the next movement steps
                        // wait on.
                        blinkState = 0;
                        actionId = 0;
                        actionCount = 0;
                        idleTimer = 0;
                        break;
                }
                menu.setMode(0);
                // Testing state as well keeps the prompt hidden in the frame that has just
                // switched to step 41.
                if(state == 40 && blinkState == 0)
                {
                    // The prompt box runs from originX - 60 to originX + 54 and is 19 px high,
                    // starting 40 px above originY. The text sits 5 px below the box top.
                    drawBox(originX - 60, originY - 40, originX + 54, originY - 40 + 19, 0);
                    drawText(originX, originY - 35, "\u8BF7\u6309\u65B9\u5411\u952E\u2190", getWhiteColor(), 0);
                }
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                charIndex = 0;
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[39], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 41:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[40], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 42:
                // jump right after the right key was pressed
                switch(blinkState)
                {
                    // Net x change is 16 + 10 + 4 = 30 px right. arrowDy goes -6, then +4 and +2,
                    // so starting from the 0 left by step 29 it ends back at 0.
                    case 1:
                        blinkState++;
                        arrowFrame = frameIds2[2];
                        actionChance += 16;
                        arrowDy -= 6;
                        break;

                    case 2:
                        blinkState++;
                        actionChance += 10;
                        arrowDy += 4;
                        break;

                    case 3:
                        blinkState++;
                        actionChance += 4;
                        arrowDy += 2;
                        break;

                    case 4:
                        arrowFrame = frameIds2[0];
                        state = 43;
                        blinkState = 0;
                        actionId = 0;
                        actionCount = 0;
                        idleTimer = 0;
                        break;
                }
                menu.setMode(0);
                if(state == 42 && blinkState == 0)
                {
                    drawBox(originX - 60, originY - 40, originX + 54, originY - 40 + 19, 0);
                    drawText(originX, originY - 35, "\u8BF7\u6309\u65B9\u5411\u952E\u2192", getWhiteColor(), 0);
                }
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                charIndex = 0;
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[41], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 43:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[42], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 44:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[43], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 45:
                // drop down after the down key was pressed
                switch(blinkState)
                {
                    // arrowY itself moves here, so the whole character drops 1 + 5 + 7 + 12 + 10 =
                    // 35 px. Meanwhile arrowDy holds the upper sprite up to 10 px above that,
                    // until the fifth frame sets it back to 0.
                    case 1:
                        blinkState++;
                        arrowFrame = frameIds2[3];
                        arrowY++;
                        arrowDy = -4;
                        break;

                    case 2:
                        blinkState++;
                        arrowY += 5;
                        arrowDy = -8;
                        break;

                    case 3:
                        blinkState++;
                        arrowY += 7;
                        arrowDy = -9;
                        break;

                    case 4:
                        blinkState++;
                        arrowY += 12;
                        arrowDy = -10;
                        break;

                    case 5:
                        blinkState++;
                        arrowFrame = frameIds2[0];
                        arrowY += 10;
                        arrowDy = 0;
                        break;

                    // bodyRight is cleared on the way into the strike steps. At 0 those steps draw
                    // without counting, and they start counting only once it is 2 or more.
                    case 6:
                        state = 46;
                        blinkState = 0;
                        actionId = 0;
                        actionCount = 0;
                        idleTimer = 0;
                        bodyRight = 0;
                        break;
                }
                menu.setMode(0);
                if(state == 45 && blinkState == 0)
                {
                    drawBox(originX - 60, originY - 40, originX + 54, originY - 40 + 19, 0);
                    drawText(originX, originY - 35, "\u8BF7\u6309\u65B9\u5411\u952E\u2193", getWhiteColor(), 0);
                }
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                charIndex = 0;
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[44], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 46:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[45], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 47:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[46], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 48:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[47], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            // bodyRight runs one strike. Once it is set to 2 elsewhere, frame 11 shows, then frame
            // 12, then one held frame. At 5 the pose resets and bodyRight drops to 1. Values 0 and
            // 1 never count up, so 1 waits until it is set to 2 again. blinkState counts finished
            // strikes.
            case 49:
                // attack animation, repeated three times
                if(bodyRight == 2)
                    arrowFrame = frameIds2[11];
                if(bodyRight == 3)
                    arrowFrame = frameIds2[12];
                if(bodyRight == 5)
                {
                    arrowFrame = frameIds2[0];
                    bodyRight = 1;
                    blinkState++;
                }
                if(bodyRight >= 2)
                    bodyRight++;
                // After the third strike bodyRight is 1, so the step moves on within the same
                // frame.
                if(blinkState == 3 && bodyRight == 1)
                    blinkState = 4;
                if(blinkState == 4 && bodyRight != 0)
                {
                    arrowFrame = frameIds2[0];
                    state = 50;
                    blinkState = 0;
                    actionId = 0;
                    actionCount = 0;
                    idleTimer = 0;
                    // facing2 = 1 is the flip value the next steps draw with. Steps 51, 52 and 54
                    // turn from it.
                    facing2 = 1;
                }
                menu.setMode(0);
                // The prompt stays up until the third strike finishes. The state test hides it in
                // the frame that switched to step 50.
                if(state == 49 && blinkState < 3)
                {
                    drawBox(originX - 52, originY - 40, originX + 46, originY - 40 + 19, 0);
                    drawText(originX, originY - 35, "\u8BF7\u6309\u786E\u8BA4\u952E.", getWhiteColor(), 0);
                }
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, 1);
                drawTile(anchorX - 64, 64, 1);
                charIndex = 0;
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[48], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 50:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, facing2, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, facing2);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[49], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 51:
                // attack facing left
                if(bodyRight == 2)
                {
                    // The 9 px shift goes with the turn. Turning to 0 moves x 9 px left, and
                    // turning back to 1 in steps 52 and 54 adds 9, so a turn and its return leave
                    // x where it was.
                    if(facing2 == 1)
                    {
                        facing2 = 0;
                        actionChance -= 9;
                    }
                    arrowFrame = frameIds2[11];
                }
                if(bodyRight == 3)
                    arrowFrame = frameIds2[12];
                if(bodyRight == 5)
                {
                    arrowFrame = frameIds2[0];
                    bodyRight = 1;
                    blinkState++;
                }
                if(bodyRight >= 2)
                    bodyRight++;
                if(blinkState == 3 && bodyRight == 1)
                    blinkState = 4;
                if(blinkState == 4 && bodyRight != 0)
                {
                    arrowFrame = frameIds2[0];
                    state = 52;
                    blinkState = 0;
                    actionId = 0;
                    actionCount = 0;
                    idleTimer = 0;
                }
                menu.setMode(0);
                if(state == 51 && blinkState < 3)
                {
                    drawBox(originX - 50, originY - 40, originX + 44, originY - 40 + 19, 0);
                    drawText(originX, originY - 35, "\u8BF7\u6309\u6570\u5B57\u952E3.", getWhiteColor(), 0);
                }
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, facing2, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, facing2);
                drawTile(anchorX - 64, 64, 1);
                charIndex = 0;
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[50], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 52:
                // attack facing right
                if(bodyRight == 2)
                {
                    if(facing2 == 0)
                    {
                        facing2 = 1;
                        actionChance += 9;
                    }
                    arrowFrame = frameIds2[11];
                }
                if(bodyRight == 3)
                    arrowFrame = frameIds2[12];
                if(bodyRight == 5)
                {
                    arrowFrame = frameIds2[0];
                    bodyRight = 1;
                    blinkState++;
                }
                if(bodyRight >= 2)
                    bodyRight++;
                if(blinkState == 3 && bodyRight == 1)
                    blinkState = 4;
                if(blinkState == 4 && bodyRight != 0)
                {
                    arrowFrame = frameIds2[0];
                    state = 53;
                    blinkState = 0;
                    actionId = 0;
                    actionCount = 0;
                    idleTimer = 0;
                    // The effect is placed 20 px left of the character's x, on arrowY.
                    spawnEffect(81, actionChance - 20, arrowY, 0, 0);
                }
                menu.setMode(0);
                if(state == 52 && blinkState < 3)
                {
                    drawBox(originX - 50, originY - 40, originX + 44, originY - 40 + 19, 0);
                    drawText(originX, originY - 35, "\u8BF7\u6309\u6570\u5B57\u952E1.", getWhiteColor(), 0);
                }
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, facing2, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, facing2);
                drawTile(anchorX - 64, 64, 1);
                charIndex = 0;
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[51], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 53:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, facing2, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, facing2);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                // Step 53 shows texts[57], outside the run around it. Steps 54 to 56 use 52 to 54,
                // so the text index cannot be derived from state in these steps.
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[57], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 54:
                // shooting animation with effects
                if(bodyRight == 2)
                {
                    if(facing2 == 0)
                    {
                        facing2 = 1;
                        actionChance += 9;
                    }
                    arrowFrame = frameIds2[11];
                }
                if(bodyRight == 3)
                {
                    // At bodyRight 3 the effects depend on how many strikes have finished. The
                    // first two strikes spawn effects 1 and 4, and the third spawns 1 and 41.
                    // armed2 is set only on the first.
                    arrowFrame = frameIds2[2];
                    switch(blinkState)
                    {
                        case 0:
                            armed2 = 1;
                            spawnEffect(1, actionChance - 18, arrowY + 20, 0, 0);
                            spawnEffect(4, actionChance - 20, arrowY + 1, 0, 0);
                            break;
                        case 1:
                            spawnEffect(1, actionChance - 18, arrowY + 20, 0, 0);
                            spawnEffect(4, actionChance - 20, arrowY + 1, 0, 0);
                            break;
                        case 2:
                            spawnEffect(1, actionChance - 18, arrowY + 20, 0, 0);
                            spawnEffect(41, actionChance - 20, arrowY + 1, 0, 0);
                            break;
                        default:
                            break;
                    }
                }
                // This step resets at 4 instead of 5, so each strike here takes three frames
                // (bodyRight 2, 3, 4) against four in steps 49 to 52.
                if(bodyRight == 4)
                {
                    arrowFrame = frameIds2[0];
                    bodyRight = 1;
                    blinkState++;
                }
                if(bodyRight >= 2)
                    bodyRight++;
                if(blinkState == 3 && bodyRight == 1)
                    blinkState = 4;
                if(blinkState == 4 && bodyRight != 0)
                {
                    arrowFrame = frameIds2[0];
                    state = 55;
                    blinkState = 0;
                    actionId = 0;
                    actionCount = 0;
                    idleTimer = 0;
                }
                menu.setMode(0);
                if(state == 54 && blinkState < 3)
                {
                    drawBox(originX - 50, originY - 40, originX + 44, originY - 40 + 19, 0);
                    drawText(originX, originY - 35, "\u8BF7\u6309\u6570\u5B57\u952E7.", getWhiteColor(), 0);
                }
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, facing2, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, facing2);
                drawTile(anchorX - 64, 64, 1);
                charIndex = 0;
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[52], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 55:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, facing2, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, facing2);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[53], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;

            case 56:
                menu.setMode(0);
                drawRotatedSprite(actionChance, arrowY, frameIds2[21], 1, 0, facing2, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, arrowFrame, facing2);
                drawTile(anchorX - 64, 64, 1);
                drawSprite(2, cameraX2 - lastWidth, frameIds[7]);
                drawRegionAlpha(46, cameraX2 - attempts, 166, 30, MenuIds.texts[54], actionId, getWhiteColor());
                drawSpriteAt(1, 0, 3);
                break;
        }
        // from step 51 on, active entities and layers are updated as well
        if(state >= 51 && state <= 56)
        {
            // Only slots 1 to 9 are updated. Slot 0 is never touched here, and a slot holding -1
            // is skipped.
            for(i = 1; i < 10; i++)
                if(active[i] != -1)
                    updateEntity(i);

            // Layers are drawn after the switch, on top of the character and the text box, in
            // order 0 to 5.
            drawLayer(0);
            drawLayer(1);
            drawLayer(2);
            drawLayer(3);
            drawLayer(4);
            drawLayer(5);
        }
    }
}
