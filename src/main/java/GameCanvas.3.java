import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    Boltman midlet;
    Font font;
    Thread gameThread;
    Random random;
    Graphics graphics;
    Image backBuffer;
    Graphics backGraphics;
    Graphics savedGraphics;
    GameHost host;
    GameEngine engine;
    // When set, a text screen is shown first and fire leaves it for state 2.
    boolean showIntro = false;
    int textHalfWidth = 0;
    int viewLevel = 2;
    long frameTime = 0L;
    public int pendingOffer;
    public int charIndex;
    public int effect = 0;
    public int selectedIndex = 0;
    public final int maxLevel;
    public final int maxStage;
    public final int[] frameIndices;
    public final int[] frames2;
    public int stageValue;
    public int[] levelData;
    public final int maxItems;
    int baseY;
    int scaledWidth;
    int animStep;
    int originX;
    int originY;
    int centerX;
    int centerY;
    int gameState;
    // -1 when no state change is waiting
    int pendingState;
    int previousState;
    int cursor3;
    int round;
    int inGame;
    int speed;
    // Non-zero while a screen transition is being drawn
    int countdown;
    int menuIndex;
    int optionIndex;
    int level2;
    int timer;
    int confirmChoice;
    int actionCode;
    int alertType;
    int flashCounter;
    int lastKey;
    int actionType;
    int hintTimer;
    int chapter;
    int turn;
    int itemCount;
    int enemyCount;
    int goldAmount;
    int fadeTimer;
    int dayCount;
    int attempts;
    int[] itemIds;
    int[] itemCounts;
    int[] prices;
    int[] stock;
    int[] mapCells;
    int[] mapFlags;
    int[] unitX;
    int[] unitY;
    public final int slotCount;
    int dialogType;
    int dialogResult;
    int confirmStep;
    final int[] costs;
    public final int baseCost;
    public final int maxGold;
    public final int maxDays;
    public final int maxUnits;
    public final int maxSlots;
    String titleText;
    String dialogText;
    String dialogExtra;
    String label2;
    int colorRed;
    int colorGreen;
    int colorBlue;
    int viewWidth;
    int viewHeight;
    int screenWidth;
    int screenHeight;
    int frameCounter;
    int animPhase;
    int animTick2;
    int animTick6;
    Image[] images;
    int[] imageFlags;
    boolean[] imageLoaded;
    int gold2;
    int itemAmount;
    int confirmMode;
    // Set while the application is hidden; paint then shows a resume prompt.
    boolean paused;
    int option;
    int amount;
    int upgrade;
    int[] newIndices;
    String[] messages;

    /**
     * The engine is paused only during play, but paused is always set, so the resume prompt
     * appears in every state.
     */
    public void hideNotify() {
        if (inGame == 1) {
            pauseGame();
        }
        paused = true;
    }

    public void showNotify() {
    }

    public void run() {
        try {
            while (gameThread != null) {
                frameTime = System.currentTimeMillis();
                repaint(0, 0, screenWidth, screenHeight);
                frameTime = System.currentTimeMillis() - frameTime;
                // Each frame aims at 85 - speed * 15 ms: 85 at speed 0, 70 at 1, 55 at 2.
                // repaint() only queues a paint, so frameTime measures the request, not the
                // drawing. An overrun frame still yields with sleep(0).
                if (frameTime < 85 - speed * 15) {
                    Thread.sleep(85 - speed * 15 - frameTime);
                } else {
                    Thread.sleep(0L);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void resumeGame() {
        // The engine is resumed only when a game is running outside state 0.
        if (inGame == 1 && gameState != 0) {
            engine.resume();
            dispatchCommand(1, true, 0);
        }
    }

    public void paint(Graphics graphics) {
        int offsetX = 0;
        this.graphics = graphics;
        this.graphics.setFont(font);

        // The prompt is drawn in raw pixels and returns before frameCounter advances, so
        // animations freeze while paused.
        if (this.paused) {
            this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawString("按确认键", (screenWidth / 2) - 25, (screenHeight / 2) - 10, 0);
            this.graphics.drawString("继续游戏", (screenWidth / 2) - 25, (screenHeight / 2) + 10, 0);
            return;
        }
        try {
            if (showIntro) {
                // The intro state is set directly and pendingState is cleared first. That way the
                // generic exit/enter switch below never sees 999999.
                if (pendingState == 999999) {
                    gameState = 999999;
                    pendingState = -1;
                }
                if (pendingState == -1 && gameState == 999999) {
                    fillScaledRect(0, 0, viewWidth - 1, viewHeight - 1, 0, 0, 0);
                    drawPanel(28, originY - 85, 142, originY + 85, 0);
                    for (int line = 0; line < 14; ++line) {
                        drawText(42, originY - 75 + 11 * line, MenuIds.lines[line], line >= 12 ? (animPhase != 0 ? getRedColor() : getYellowColor()) : getWhiteColor(), 1);
                    }
                }
            }
            // A requested state change runs once per paint in this order: exit the old state,
            // record it in previousState, enter the new one, then paint it.
            if (pendingState != -1) {
                // Leave the current state
                switch (gameState) {
                    case 0:
                        exitMenu();
                        break;
                    case 2:
                        exitGame();
                        break;
                    case 4:
                        exitWarning();
                        break;
                    case 5:
                        exitNoSave();
                        break;
                    default:
                        break;
                }
                previousState = gameState;
                gameState = pendingState;
                pendingState = -1;
                // Enter the new state
                switch (gameState) {
                    case 0:
                        enterMenu();
                        break;
                    case 2:
                        enterGame();
                        break;
                    case 3:
                        enterMain();
                        break;
                    case 4:
                        enterWarning();
                        break;
                    case 5:
                        enterNoSave();
                        break;
                    case 6:
                        enterOptions();
                        break;
                    case 7:
                        enterHelp();
                        break;
                    case 8:
                        enterAbout();
                        break;
                    case 12:
                        enterInit();
                        break;
                    default:
                        break;
                }
            }
            switch (gameState) {
                case 0:
                    paintMenu();
                    break;
                case 2:
                    paintGame();
                    break;
                case 3:
                    paintMain();
                    break;
                case 4:
                    paintWarning();
                    break;
                case 5:
                    paintNoSave();
                    break;
                case 6:
                    paintOptions();
                    break;
                case 7:
                    paintHelp();
                    break;
                case 8:
                    paintAbout();
                    break;
                // State 9 frees the cached images and then ends the application.
                case 9:
                    releaseImages();
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                    break;
                case 12:
                    paintInit();
                    break;
                default:
                    break;
            }
            if (dialogType != 0) {
                if (dialogType == 3) {
                    drawPanel(originX - 80, originY - 44, originX + 80 - 1, originY + 20 - 1, 0);
                    // Halving the pixel width and scaling by 10/14 turns it back into logical
                    // units. drawText then scales by 14/10 again, which centres the title: a 56 px
                    // title gives half 28 → 20 logical → 28 px.
                    textHalfWidth = font.stringWidth(titleText) / 2;
                    drawText(originX - textHalfWidth * 10 / 14, originY - 22 - 14, titleText, getWhiteColor(), 1);
                } else if (dialogType == 4) {
                    drawPanel(originX - 80, originY - 44, originX + 80 - 1, originY + 20 - 1, 0);
                    drawSprite(originX - 80 + 5, originY - 44 + 5 + 0, frameIndices[43]);
                    drawText(originX - 74 + 8, originY - 28 + 5 + 14, "x", getWhiteColor(), 0);
                    drawNumber(originX - 74 + 20, originY - 26 + 5 + 14, itemAmount, 1, 2, 1);
                    drawText(originX - 74 + 25, originY - 32 + 5 - 14, titleText, getWhiteColor(), 1);
                    drawText(originX - 74 + 25, originY - 30 + 5 + 0, dialogText, getWhiteColor(), 1);
                } else if (dialogType == 5) {
                    textHalfWidth = font.stringWidth(titleText) / 2;
                    drawPanel(originX - 80, originY - 64, originX + 80 - 1, originY + 20 - 1, 0);
                    drawText(originX - textHalfWidth * 10 / 14, originY - 42 - 14, titleText, getWhiteColor(), 1);
                    drawText(originX - 74 + 5, originY - 45 + 28, label2, getWhiteColor(), 1);
                } else if (dialogType == 6) {
                    drawPanel(originX - 80, originY - 44, originX + 80 - 1, originY + 20 - 1, 0);
                    textHalfWidth = font.stringWidth(titleText) / 2;
                    drawText(originX - textHalfWidth * 10 / 14, originY - 22 - 14, titleText, getWhiteColor(), 1);
                } else {
                    drawPanel(originX - 60, originY - 30, originX + 60 - 1, originY + 20 - 1, 0);
                    textHalfWidth = font.stringWidth(titleText) / 2;
                    drawText(originX - textHalfWidth * 10 / 14, originY - 30 + 8 + 0, titleText, getWhiteColor(), 1);
                }
                switch (dialogType) {
                    case 2:
                    case 6:
                        drawText(originX, originY - 30 + 28, "确认", getWhiteColor(), 0);
                        break;

                    case 1:
                    case 3:
                        // The cursor sits at originX - 48 for choice 0 and originX - 6 for choice
                        // 1.
                        drawRotatedSprite(originX - 48 + 42 * alertType, originY + 4, frames2[8], 0, 0, 1, 3);
                        drawText(originX - 28, originY + 3 - 5, "是", alertType == 0 ? getYellowColor() : getWhiteColor(), 1);
                        drawText(originX + 12, originY + 3 - 5, "否", alertType == 1 ? getYellowColor() : getWhiteColor(), 1);
                        break;

                    case 5:
                        drawRotatedSprite(originX - 48 + 42 * alertType, originY + 9 - 5, frames2[8], 0, 0, 1, 3);
                        drawText(originX - 28, originY + 4 - 5, "是", alertType == 0 ? getYellowColor() : getWhiteColor(), 1);
                        drawText(originX + 12, originY + 4 - 5, "否", alertType == 1 ? getYellowColor() : getWhiteColor(), 1);
                        break;

                    case 4:
                        drawRotatedSprite(originX - 48 + 42 * alertType, originY + 9 - 5, frames2[8], 0, 0, 1, 3);
                        drawText(originX - 28, originY + 3 - 5, "是", alertType == 0 ? getYellowColor() : getWhiteColor(), 1);
                        drawText(originX + 12, originY + 3 - 5, "否", alertType == 1 ? getYellowColor() : getWhiteColor(), 1);
                        break;

                    default:
                        break;
                }
            }
            if (countdown != 0) {
                // The effect is drawn with no vertical offset and wider, taller extents. The
                // values below put baseY back to 8, the offset every scaled draw adds.
                baseY = 0;
                scaledWidth = 297;
                viewHeight = 213;
                resetClip();
                int frame;
                // A negative countdown steps -1, -2, -3, drawing frames 3, 2, 1. It then stays at
                // -4 with frame 0, because the default case does not decrement. Keys stay blocked
                // for as long as countdown is non-zero.
                if (countdown < 0) {
                    switch (countdown) {
                        case -3:
                            frame = 1;
                            --countdown;
                            break;
                        case -2:
                            frame = 2;
                            --countdown;
                            break;
                        case -1:
                            frame = 3;
                            --countdown;
                            break;
                        default:
                            frame = 0;
                            break;
                    }
                    drawEffect(24, 0, 0, viewWidth, viewHeight + 20, frame, 0, 0, 0);
                } else {
                    // A positive countdown always reaches 0. Values above 3 each draw frame 0
                    // once, then 3, 2 and 1 draw frames 1, 2 and 3. Starting at 5 gives frames 0,
                    // 0, 1, 2, 3.
                    switch (countdown) {
                        case 1:
                            frame = 3;
                            --countdown;
                            break;
                        case 2:
                            frame = 2;
                            --countdown;
                            break;
                        case 3:
                            frame = 1;
                            --countdown;
                            break;
                        default:
                            frame = 0;
                            --countdown;
                            break;
                    }
                    drawEffect(24, 0, 0, viewWidth, viewHeight + 20, frame, 0, 0, 0);
                }
                baseY = 8;
                scaledWidth = 288;
                viewHeight = 202;
                resetClip();
            }
            ++frameCounter;
            // When frameCounter overflows to negative, it is reset so the modulo phases below stay
            // non-negative.
            if (frameCounter < 0) {
                frameCounter = 0;
            }

            animPhase = frameCounter % 2;
            animTick2 = frameCounter % 3;
            animTick6 = frameCounter % 6;
            // paint catches everything, so a failing frame is skipped and the next repaint still
            // runs.
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void init() {
        releaseImagesState();

        for (int i = 0; i < 1172; i++) {
            imageLoaded[i] = false;
        }

        viewWidth = 320;
        viewHeight = 240;
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        baseY = 8;
        scaledWidth = 288;
        // The screen size is captured here before viewWidth and viewHeight are reused for the 234
        // x 152 logical view. At 14/10 that view maps to about 327 x 212 pixels.
        screenWidth = viewWidth;
        screenHeight = viewHeight;
        viewWidth = 234;
        viewHeight = 152;
        host.reset();

        // With the logical view, originX is 117 and originY is 76.
        originX = viewWidth >> 1;
        originY = viewHeight >> 1;
        confirmChoice = 0;

        flashCounter = 0;
        level2 = 0;
        menuIndex = 0;
        optionIndex = 0;
        alertType = 0;
        actionCode = 0;
        dialogType = 0;
        dialogResult = 0;
        countdown = 0;
        previousState = -1;
        // gameState -1 matches no exit case, so the first paint only enters state 0. With
        // showIntro, 999999 instead sends paint straight to the intro text.
        gameState = -1;
        pendingState = 0;
        cursor3 = 0;
        actionType = 2;
        hintTimer = 1;
        if (showIntro) {
            pendingState = 999999;
        }
        colorRed = packRgb(255, 0, 0);
        colorGreen = packRgb(0, 255, 0);
        colorBlue = packRgb(0, 0, 255);
        startLevel(100);
        charIndex = 1;
    }


    public void keyPressed(int key) {
        this.lastKey = key;
        // Only fire leaves the intro. Handling continues below, so the same key also reaches the
        // normal handlers.
        if (showIntro && gameState == 999999) {
            switch (key) {
                case -5:
                case 103:
                    pendingState = 2;
                    break;
                default:
                    break;
            }
        }
        // While paused, every key is swallowed. Only -5 resumes, and paused is cleared after
        // resumeGame.
        if (paused) {
            if (this.lastKey == -5) {
                resumeGame();
                this.lastKey = 0;
                int cleared = 0;
                paused = false;
            }
            return;
        }
        if (countdown != 0) {
            return;
        }
        if (dialogType != 0) {
            switch (dialogType) {
                case 1:
                case 3:
                case 4:
                case 5:
                    switch (key) {
                        case -7:
                            // Once a confirm sequence has started, -7 cannot dismiss the dialog.
                            if (confirmStep > 0) {
                                return;
                            }
                            dialogType = 0;
                            dialogResult = 0;
                            break;
                        case -5:
                        case 103:
                            dialogType = 0;
                            // The result is 1 when choice 0 was selected and 2 for choice 1. A
                            // result of 0 means the dialog was dismissed with -7.
                            dialogResult = alertType + 1;
                            if (confirmMode == 1) {
                                // In confirm mode 1, picking choice 0 at step 1 or 2 advances to
                                // the next step. Any other answer resets the step and clears
                                // pendingOffer.
                                if (confirmStep > 0 && confirmStep < 3 && dialogResult != 2) {
                                    selectedIndex = 0;
                                    alertType = 0;
                                    confirmStep++;
                                } else {
                                    selectedIndex = 0;
                                    alertType = 0;
                                    confirmStep = 0;
                                    pendingOffer = 0;
                                }
                            }
                            break;
                        case -4:
                        case -3:
                        case 102:
                        case 104:
                            alertType = (alertType + 1) % 2;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (key) {
                        case -5:
                        case 103:
                            dialogType = 0;
                            dialogResult = 4;
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (key) {
                        case -5:
                        case 103:
                            dialogType = 0;
                            dialogResult = 4;
                            // confirmStep is capped at 3 here.
                            if (confirmStep < 3) {
                                confirmStep++;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (gameState) {
            case 2:
                keyGame(key);
                break;
            case 3:
                keyMain(key);
                break;
            case 4:
                keyWarning(key);
                break;
            case 5:
                keyNoSave(key);
                break;
            case 6:
                keyOptions(key);
                break;
            case 7:
                keyHelp(key);
                break;
            case 8:
                keyAbout(key);
                break;
            case 12:
                keyInit(key);
                break;
            default:
                break;
        }
    }

    public void keyReleased(int key) {
        fadeTimer = 0;
    }

    /**
     * Only chapter 2 has tile data; every other chapter reads 0.
     */
    int getTileAt(int x, int y) {
        switch (chapter) {
            case 2: {
                return TileData.tiles[x][y];
            }
            default:
                return 0;
        }
    }

    int loadImage(int id) {
        if (imageLoaded[id] == true) {
            return id;
        }
        String s = new StringBuffer().append("").append(id).append(".png").toString();
        try {
            // Image 525 alone goes through fadeImage with strength 40 before it is cached.
            if (id == 525) {
                images[id] = fadeImage(Image.createImage(new StringBuffer().append(
                        "/img/").append(s).toString()), 40);
            } else {
                images[id] = Image.createImage(new StringBuffer().append(
                        "/img/").append(s).toString());
            }
            imageLoaded[id] = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // The slot is marked loaded even when createImage throws, so a failing id is attempted
        // only once and is not retried.
        imageLoaded[id] = true;
        return id;
    }


    int getDefaultValue() {
        return 0;
    }

    int getWhiteColor() {
        return 0xffffff;
    }

    int getYellowColor() {
        return 0xffff00;
    }

    int getRedColor() {
        return 0xff0000;
    }

    int readByte(byte[] data, int offset) {
        return data[offset];
    }

    void fillScaledRect(int x, int y, int width, int height, int r, int g, int b) {
        x = x * 14 / 10;
        y = y * 14 / 10;
        y += baseY;
        width = width * 14 / 10;
        height = height * 14 / 10;
        graphics.setColor(r, g, b);
        graphics.fillRect(x, y, width, height);
    }

    void fillRectAt(int x, int y, int width, int height, int r, int g, int b) {
        y += baseY;
        graphics.setColor(r, g, b);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * The fill ignores the current translation, the same way resetClip does.
     */
    void clearScreen() {
        graphics.setColor(0, 0, 0);
        int tx = graphics.getTranslateX();
        int ty = graphics.getTranslateY();
        graphics.translate(-tx, -ty);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.translate(tx, ty);
    }

    /**
     * endBuffer restores savedGraphics, so it must follow beginBuffer. Nesting would overwrite the
     * saved context.
     */
    void beginBuffer() {
        savedGraphics = graphics;
        graphics = backGraphics;
        resetClip();
    }

    void endBuffer() {
        graphics = savedGraphics;
        resetClip();
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * This draws the back buffer to the current context without switching contexts.
     */
    void flushBuffer() {
        resetClip();
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

    void setScaledClip(int x, int y, int width, int height) {
        x = x * 14 / 10;
        y = y * 14 / 10;
        y += baseY;
        width = width * 14 / 10;
        height = height * 14 / 10;
        graphics.setClip(x, y, width, height);
    }

    /**
     * Only the position is scaled. Width and height are taken as pixels.
     */
    void setClipRaw(int x, int y, int width, int height) {
        x = x * 14 / 10;
        y = y * 14 / 10;
        y += baseY;
        graphics.setClip(x, y, width, height);
    }

    void setClipRect(int x1, int y1, int x2, int y2) {
        x1 = x1 * 14 / 10;
        y1 = y1 * 14 / 10;
        y1 += baseY;
        x2 = x2 * 14 / 10;
        y2 = y2 * 14 / 10;
        y2 += baseY;
        // The corners are inclusive, hence the +1. Corners x 0 and 9 scale to 0 and 12, a width of
        // 13.
        graphics.setClip(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
    }

    /**
     * No scaling is applied, only baseY. A negative x is cut off at 0 and the width shrinks to
     * match: x -10, width 30 gives x 0, width 20. The width never drops below 1.
     */
    void setClipClamped(int x, int y, int width, int height) {
        int cx = x;
        int cy = y + baseY;
        int cw = width;
        int ch = height;
        if (cx < 0) {
            cw += cx;
            if (cw <= 0) {
                cw = 1;
            }
            cx = 0;
        }
        graphics.setClip(cx, cy, cw, ch);
    }

    /**
     * The translation is undone so the clip covers the whole screen in device coordinates, then it
     * is restored.
     */
    void resetClip() {
        int x = graphics.getTranslateX();
        int y = graphics.getTranslateY();
        graphics.translate(-x, -y);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.translate(x, y);
    }

    /**
     * Coordinates are logical and scaled by 14/10 plus baseY. Type 0 centres horizontally, type 1
     * anchors left and type 2 anchors right, all at the top. Any other type draws nothing.
     */
    void drawText(int x, int y, String text, int color, int type) {
        x = x * 14 / 10;
        y = y * 14 / 10 + baseY;
        graphics.setColor(color);
        if (type == 0) {
            graphics.drawString(text, x, y, 17);
        } else if (type == 1) {
            graphics.drawString(text, x, y, 20);
        } else if (type == 2) {
            graphics.drawString(text, x, y, 24);
        }
    }

    void drawRectScaled(int x, int y, int width, int height, int r, int g, int b) {
        x = x * 14 / 10;
        y = y * 14 / 10;
        y += baseY;
        width = width * 14 / 10;
        height = height * 14 / 10;
        graphics.setColor(r, g, b);
        graphics.drawRect(x, y, width, height);
    }

    void drawRectAt(int x, int y, int width, int height, int r, int g, int b) {
        y += baseY;
        graphics.setColor(r, g, b);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Red goes in bits 0-7 and blue in bits 16-23, the reverse of the 0xRRGGBB that
     * Graphics.setColor(int) expects.
     */
    int packRgb(int r, int g, int b) {
        return (r & 255) | ((g & 255) << 8) | ((b & 255) << 16);
    }

    int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Returns 1 for positive, 0 for zero and -1 for negative.
     */
    int sign(int value) {
        return value <= 0 ? value == 0 ? 0 : value >= 0 ? value : -1 : 1;
    }

    /**
     * range must be non-zero; % by zero throws ArithmeticException.
     */
    int randomInRange(int base, int range) {
        return abs(random.nextInt()) % range + base;
    }

    int max(int a, int b) {
        return a > b ? a : b;
    }

    int min(int a, int b) {
        return a < b ? a : b;
    }

    void fillScreen(int r, int g, int b) {
        graphics.setColor(r, g, b);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    void drawLineScaled(int x1, int y1, int x2, int y2, int r, int g, int b) {
        x1 = x1 * 14 / 10;
        y1 = y1 * 14 / 10;
        y1 += baseY;
        x2 = x2 * 14 / 10;
        y2 = y2 * 14 / 10;
        y2 += baseY;
        graphics.setColor(r, g, b);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * count acts as the exclusive end index, not a length. fillArray(a, 2, 5, v) sets a[2] to
     * a[4].
     */
    void fillArray(int[] array, int start, int count, int value) {
        for (int i = start; i < count; i++) {
            array[i] = value;
        }
    }

    void startLevel(int mapIndex) {
        engine.start(mapIndex);
    }

    void drawLineColor(int x1, int y1, int x2, int y2, int color) {
        x1 = x1 * 14 / 10;
        y1 = y1 * 14 / 10;
        y1 += baseY;
        x2 = x2 * 14 / 10;
        y2 = y2 * 14 / 10;
        y2 += baseY;
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Mode 1 gives width, mode 2 height and mode 3 the first SpriteSizes column. Any other mode
     * returns 0. The image is loaded even for mode 3.
     */
    int getImageSize(int id, int mode) {
        int size = 0;
        int index = loadImage(id);
        if (mode == 1) {
            size = images[index].getWidth();
        }
        if (mode == 2) {
            size = images[index].getHeight();
        }
        if (mode == 3) {
            size = SpriteSizes.sizes[id][0];
        }
        return size;
    }

    /**
     * Both loops assume the image arrays hold at least 1172 entries.
     */
    void releaseImages() {
        for (int i = 0; i < 1172; ++i) {
            if (imageLoaded[i]) {
                images[i] = null;
                imageLoaded[i] = false;
            }
        }
    }

    /**
     * packRgb puts red in the low byte, so colorRed and colorBlue are swapped against 0xRRGGBB.
     * Each mask is used only on its own channel, so the blend is the same for all three. The key
     * 32,144,32 reads the same in either byte order.
     */
    int blendColor(int rgb, int bgColor, int alpha) {
        int transparentKey = packRgb(32, 144, 32);
        if (rgb == transparentKey) {
            return bgColor;
        } else if (alpha == 0) {
            return rgb;
        } else if (alpha <= -32) {
            return 0;
        } else if (alpha >= 32) {
            return 0xFFFFFF;
        } else if (alpha > 0) {
            // Positive alpha moves each channel toward full by alpha/32. A channel value of 128
            // with alpha 16 becomes 128 + (127 * 16 >> 5) = 191.
            int red = (rgb & colorRed) + (((colorRed - (rgb & colorRed)) * alpha) >> 5);
            int green = (rgb & colorGreen) + (((colorGreen - (rgb & colorGreen)) * alpha) >> 5);
            int blue = (rgb & colorBlue) + (((colorBlue - (rgb & colorBlue)) * alpha) >> 5);
            return (red & colorRed) | (green & colorGreen) | (blue & colorBlue);
        } else {
            // Negative alpha scales each channel toward zero by (alpha + 32)/32. A value of 128
            // with alpha -16 becomes 128 * 16 >> 5 = 64. Masking afterwards drops bits that the
            // shift moved into the lower channel.
            alpha += 32;
            int red = (rgb & colorRed) * alpha >> 5;
            int green = (rgb & colorGreen) * alpha >> 5;
            int blue = (rgb & colorBlue) * alpha >> 5;
            return (red & colorRed & colorRed) | (green & colorGreen & colorGreen)
                    | (blue & colorBlue & colorBlue);
        }
    }

    /**
     * The position is logical and scaled by 14/10. The table offsets are then subtracted in
     * pixels.
     */
    void drawSprite(int x, int y, int id) {
        int offsetX = 0;
        int offsetY = 0;
        int drawX = x * 14 / 10;
        int drawY = y * 14 / 10;
        drawY += this.baseY;
        int imageIndex = this.loadImage(id);
        if (id == 803) {
            offsetX = SpriteSizes.sizes[id][0];
            offsetY = SpriteSizes.sizes[id][1] + 1;
        } else if (id == 804) {
            offsetX = SpriteSizes.sizes[id][0] + 2;
            offsetY = SpriteSizes.sizes[id][1];
        } else if (id == 42) {
            offsetX = SpriteSizes.sizes[id][0];
            offsetY = SpriteSizes.sizes[id][1] + 1;
        } else if (id == 43) {
            offsetX = SpriteSizes.sizes[id][0] + 2;
            offsetY = SpriteSizes.sizes[id][1];
        } else if (id == 44) {
            offsetX = SpriteSizes.sizes[id][0];
            offsetY = SpriteSizes.sizes[id][1] + 1;
        } else if (id < 863) {
            offsetX = SpriteSizes.sizes[id][0];
            offsetY = SpriteSizes.sizes[id][1];
        } else if (id >= 1128) {
            offsetX = 0;
            offsetY = 0;
        }
        graphics.drawImage(images[imageIndex], drawX - offsetX, drawY - offsetY, 20);
    }

}
