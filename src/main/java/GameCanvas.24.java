import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * 游戏主类
 */
public class GameCanvas extends Canvas implements Runnable {

	Font font;

	Graphics graphics;

	GameHost host;

	Board menu;

	boolean canAct = false;

	String[] wrapLines = new String[20];

	public int dialogResult;

	public int actionId;

	public int actionCount;

	public int charIndex;

	public int idleTimer;

	public int effect = 0;

	public final int[] frameImages;

	public final int[] frameIndices;

	public final int[] iconImages;

	public final int[] buttonImages;

	public final int[] barImages;

	public final int[] spriteImages;

	public int[] frameBuffer;

	boolean initialized;

	String label;

	int rowOffset;

	int checksum;

	int hasBonus;

	int phaseFlag;

	public final int maxItems;

	int phase;

	int menuIndex;

	int confirmChoice;

	int shopCursor;

	int alertType;

	int pendingChoice;

	int flashCounter;

	int[][] hitBoxes;

	int actionType;

	int hintTimer;

	int chapter;

	int startStep;

	int startCounter;

	int bonusScore;

	int[] itemLevels;

	int[] itemProgress;

	int maxHp;//体力上限

	int limitValue;//气力上限

	int enemyCount;

	int gaugeValue;

	int ammo2;

	int talkResult;

	int playerX;

	int playerY;

	int blocked;

	int[] paramA;

	int[] effectParam;

	public final int maxLevel2;

	int screenState;

	int dialogType;

	final int[] levelThresholds;

	final int[] tierBonuses;

	final int[] rechargeCosts;

	final int[] itemCosts;

	public final int height;

	public final int width;

	String titleText, dialogLeft, detailText;

	int barWidth;

	int cameraX2;

	int boardTop;

	int anchorX;

	int frameCounter;

	int tickCount;

	int menuTransition;

	int cursorFrame;

	int cycle;

	int scrollCounter;

	int shopTimer;

	int[] slideOffsets;

	int[] itemTypes;

	String endingText;//对话文

	String endMarker;


	// 处理按键
	void handleGameKey(int key) {
		int temp = 0;
		switch (screenState) {

		case -1:
		case 0:
			switch (key) {

			case -7:
			case -5:
			case 103:
				checksum = 671289;

				host.notifyAction();

				// In phases 1 to 3 each confirm that ends a text counts. Counts 5, 10 and 13 move
				// to phases 2, 3 and 4.
				if (phase >= 1 && phase <= 3) {
					if (this.canReturnText()) {
						bonusScore++;

						actionId = 0;//还原控制参数

						actionCount = 0;

						if (bonusScore == 5) {
							phase = 2;
							phaseFlag = 1;
						}
						if (bonusScore == 10) {
							phase = 3;
							effectParam[0] = 10000;
						}
						if (bonusScore == 13) {
							phase = 4;
						}
					}
					break;
				}
				if (this.canReturnText()) {
					if (screenState == -1) {
						confirmChoice = 1;
						// confirmChoice was set to 1 on the line above, so actionType is always 1
						// here.
						actionType = confirmChoice == 0 ? 4 : 1;
						hintTimer = 6;
						startCounter = 0;
						startStep = 0;
					}
					screenState++;
					frameCounter = 0;

					if (screenState != -1) hasBonus = 1;
					talkResult = 0;
				}
				break;
			default:
				break;
			}
			break;

		case 1://四个选项的界面
			switch (key) {
			case -5:
			case 103:
				if (menuIndex == -1) {
					break;
				}
				// Options 0 to 2 open a sub-screen with cleared cursor and timers. Option 3 closes
				// the menu: menuIndex 4 and screenState -1.
				if (menuIndex != 3) {
					screenState++;
					shopCursor = 0;
					pendingChoice = -1;
					frameCounter = 0;
					shopTimer = 0;
					actionId = 0;//还原控制参数
					actionCount = 0;
					initialized = false;
					break;
				}
				actionId = 0;//还原控制参数

				menuIndex = 4;
				screenState = -1;//关闭选择
				releaseImages();
				host.notifyAction();
				break;
			case -2://下
			case 98:
				// Moves are ignored while menuTransition is nonzero. The index wraps within 0..3.
				if (menuTransition == 0) {
					actionId = 0;//还原控制参数

					++menuIndex;
					if (menuIndex > 3) menuIndex = 0;
					frameCounter = 0;
					releaseImages();
				}
				break;
			case -1://上
			case 116:
				if (menuTransition == 0) {
					actionId = 0;//还原控制参数

					--menuIndex;
					if (menuIndex < 0) menuIndex = 3;
					frameCounter = 0;
					releaseImages();
				}
				break;
			default:
				break;
			}
			break;

		case 2:
			// When canAct is set, key 117 adds 1050 to ammo2 and key 106 adds one to gaugeValue
			// before normal handling.
			if (canAct) {
				switch (key) {
				case 117://u
					ammo2 += 1050;
					break;
				case 106://j
					++gaugeValue;
					break;
				default:
					break;
				}
			}

			switch (menuIndex) {
			case 0:
				switch (key) {
				case -7:
					screenState--;
					initialized = false;
					host.notifyAction();
					break;
				case -5:
				case 103:
					// Items cap at level 5. Buying needs the slide offset at -39 or less and costs
					// 100 per progress step. The level rises when progress reaches the threshold
					// for the next level.
					if (itemLevels[shopCursor] < 5) {
						if (slideOffsets[shopCursor] <= -39) {
							if (levelThresholds[itemTypes[shopCursor] + 1] > itemProgress[shopCursor]) {
								if (ammo2 < 100) {
									titleText = "金币不足.";
									dialogLeft = "";
									detailText = "";
									dialogType = 2;
								} else {
									ammo2 -= 100;
									itemProgress[shopCursor]++;
									if (itemProgress[shopCursor] == levelThresholds[itemLevels[shopCursor] + 1]) {
										itemLevels[shopCursor]++;
									}
									host.notifyAction();
								}
							}
						} else if (slideOffsets[shopCursor] == 0 && itemLevels[shopCursor] < 5) {
							if (gaugeValue > 0) {
								titleText = "要使用螺栓吗?";
								dialogLeft = "";
								detailText = "";
								dialogType = 1;
								alertType = 0;
							} else {
								titleText = "螺栓不足.";
								dialogLeft = "";
								detailText = "";
								dialogType = 2;
							}
						}
					}
					break;
				case -2:
				case -1:
				case 98:
				case 116:
					// Adding 3 modulo 4 steps back by one: cursor 0 going up becomes 3.
					shopCursor = (shopCursor + (key != -1 && key != 116 ? 1 : 3)) % 4;
					break;
				default:
					break;
				}
				break;

			case 1:
				switch (key) {
				case -7:
					screenState--;
					initialized = false;
					host.notifyAction();
					break;
				case -5:
				case 103:
					if (shopCursor == 0) {
						if (ammo2 < rechargeCosts[0]) {
							titleText = "金币不足.";
							dialogLeft = "";
							detailText = "";
							dialogType = 2;
							break;
						}
						if (shopCursor == 0) {
							// Recharging is offered only while blocked is below 3.
							if (blocked < 3) {
								titleText = "要充电'无线电'吗?";
								dialogLeft = "";
								dialogType = 1;
								alertType = 0;
							} else {
								titleText = "不能再充电了.";
								dialogLeft = "";
								detailText = "";
								dialogType = 2;
							}
						}
						break;
					}
					if (shopCursor > 0) {
						// Cursors 1 to 3 read their price from itemCosts[4] to itemCosts[6].
						// gaugeValue stops at 999.
						if (ammo2 < itemCosts[shopCursor + 2]) {
							titleText = "金币不足.";
							dialogLeft = "";
							detailText = "";
							dialogType = 2;
						} else if (gaugeValue < 999) {
							titleText = "要购买螺栓吗?";
							dialogLeft = "";
							dialogType = 1;
							alertType = 0;
						} else {
							titleText = "不能再购买螺栓了.";
							dialogLeft = "";
							detailText = "";
							dialogType = 2;
						}
					}
					break;
				case -2:
				case -1:
				case 98:
				case 116:
					shopCursor = (shopCursor + (key != -1 && key != 116 ? 1 : 3)) % 4;
					break;
				default:
					break;
				}
				break;

			case 2:
				switch (key) {
				case -7:
					screenState--;
					initialized = false;
					host.notifyAction();
					break;
				case -5:
				case 103:
					// Cursor 0 reads maxHp, cursor 1 reads limitValue. Upgrades stop at 1000.
					if ((shopCursor == 0 ? maxHp : limitValue) >= 1000) {
						titleText = "不能再升级了.";
						dialogLeft = "";
						detailText = "";
						dialogType = 2;
						break;
					}
					// Each 100-point tier takes two entries, bolts then coins. At 700 the entries
					// are 4 and 5. Values below 500 give a negative index.
					if (tierBonuses[((shopCursor == 0 ? maxHp : limitValue) - 500) / 100 * 2] > gaugeValue) {
						titleText = "螺栓不足.";
						dialogLeft = "";
						detailText = "";
						dialogType = 2;
						break;
					}
					if (tierBonuses[((shopCursor == 0 ? maxHp : limitValue) - 500) / 100 * 2 + 1] > ammo2) {
						titleText = "金币不足.";
						dialogLeft = "";
						detailText = "";
						dialogType = 2;
						break;
					}
					if (shopCursor == 0) {
						titleText = "要升级体力吗?";
					} else {
						titleText = "要升级气力吗?";
					}
					dialogLeft = "";
					dialogType = 1;
					alertType = 0;
					break;
				case -2:
				case -1:
				case 98:
				case 116:
					shopCursor = (shopCursor + 1) % 2;
					break;
				default:
					break;
				}
				break;

			case 3:
				switch (key) {
				case -5:
				case 103:
					actionId = 0;//还原控制参数
					menuIndex = 4;
					screenState = -1;//关闭选择
					releaseImages();
					host.notifyAction();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Tiles 2-pixel top, bottom, left and right edges and fills the interior. Each tile is clipped
	 * to its own strip so repeats do not spill over.
	 */
	void drawFrame(int x, int y, int x2, int y2) {
		setClipClamped(x, y, x2 - x + 1, 2);
		drawTiledSprite(buttonImages[1], x, y, x2 - x + 1, 2, 0, 0, 0, 0);

		setClipClamped(x, y2 - 1, x2 - x + 1, 2);
		drawTiledSprite(buttonImages[1], x, y2 - 1, x2 - x + 1, 2, 0, 0, 0, 0);

		setClipClamped(x, y, 2, y2 - y + 1);
		drawTiledSprite(buttonImages[2], x, y, 2, y2 - y + 1, 0, 0, 0, 0);

		setClipClamped(x2 - 1, y, 2, y2 - y + 1);
		drawTiledSprite(buttonImages[2], x2 - 1, y, 2, y2 - y + 1, 0, 0, 0, 0);

		setClipClamped(x + 1, y + 1, x2 - x - 1, y2 - y - 1);
		drawTiledSprite(buttonImages[0], x + 1, y + 1, x2 - x - 1, y2 - y - 1, 0, 0, 0, 0);

		resetClip();
	}

	void drawFrameInset(int left, int top, int right, int bottom) {
		setClipClamped(left + 1, top, right - left - 1, 2);
		drawTiledSprite(frameImages[17], left + 1, top, right - left - 1, 2, 0, 0, 0, 0);

		setClipClamped(left + 1, bottom - 1, right - left - 1, 2);
		drawTiledSprite(frameImages[17], left + 1, bottom - 1, right - left - 1, 2, 0, 0, 0, 0);

		setClipClamped(left, top + 1, 2, bottom - top - 1);
		drawTiledSprite(frameImages[17], left, top + 1, 2, bottom - top - 1, 0, 0, 0, 0);

		setClipClamped(right - 1, top + 1, 2, bottom - top - 1);
		drawTiledSprite(frameImages[17], right - 1, top + 1, 2, bottom - top - 1, 0, 0, 0, 0);

		resetClip();

		// The inner frame is drawn one pixel inside the outer ring and overlaps it.
		left++;
		top++;
		right--;
		bottom--;

		drawFrame(left, top, right, bottom);
	}

	void drawScaledBox(int left, int top, int right, int bottom, int c) {
		// Scales design coordinates by 1.4: 10 becomes 14, 25 becomes 35.
		left = left * 14 / 10;
		top = top * 14 / 10;
		right = right * 14 / 10;
		bottom = bottom * 14 / 10;
		setClipClamped(left, top, right - left + 1, bottom - top + 1);

		drawTiledSprite(buttonImages[0], left, top, right - left + 1, bottom - top + 1, c, 0, 0, 0);

		resetClip();

		drawRectAt(left + 1, top + 1, right - left - 2, bottom - top - 2, 36, 36, 85);
	}

	void drawCorners(int x1, int y1, int x2, int y2) {
		drawTiledSprite(frameImages[18], x1, y1, 2, y2 - y1 + 1, 0, 0, 0, 0);
		drawTiledSprite(frameImages[18], x2 - 1, y1, 2, y2 - y1 + 1, 0, 0, 0, 0);

		drawTiledSprite(frameImages[18], x1, y1, x2 - x1 + 1, 2, 0, 0, 0, 0);
		drawTiledSprite(frameImages[18], x1, y2 - 1, x2 - x1 + 1, 2, 0, 0, 0, 0);
	}

	/**
	 * r 0 draws digits left to right from cx. Any other r right-aligns from cx using the last
	 * digit first. r 2 first measures the total width, then draws left to right centred on cx.
	 * value must not be negative, since each digit indexes the image array.
	 */
	void drawNumber(int cx, int cy, int value, int fontId, int r, int gap) {
		int t1 = 0;
		int x1 = 0;

		label = new StringBuffer().append("").append(value).toString();
		int length = label.length();
		// r == 2: 居中，先量总宽
		if (r == 2) {
			// The measuring pass consumes value, so it is restored before drawing.
			int preserve = value;
			r = 0;
			for (int i = 0; i < length; i++) {
				int t2;
				if (fontId == 2) {
					t2 = spriteImages[(r == 0) ? (value / power(10, length - i - 1)) : (value % 10)];
				} else {
					t2 = barImages[(r == 0) ? (value / power(10, length - i - 1)) : (value % 10)];
				}
				// Leading-digit order: for 305, digits are 305/100 = 3, then 5/10 = 0, then 5/1 =
				// 5.
				if (r == 0) value %= power(10, length - i - 1);
				else {
					value /= 10;
				}
				t1 += getImageSize(t2, 1) + gap;
			}
			value = preserve;
			x1 = -t1 / 2;
			t1 = 0;
		}
		for (int index = 0; index < length; index++) {
			int t3;
			if (fontId == 2) {
				t3 = spriteImages[(r == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			} else {
				t3 = barImages[(r == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			}
			if (r == 0) value %= power(10, length - index - 1);
			else {
				value /= 10;
			}
			int t2;
			if (fontId == 2) {
				t2 = spriteImages[(r == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			} else {
				t2 = barImages[(r == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			}
			drawSprite(x1 + cx - ((r == 0) ? 0 : getImageSize(t3, 1)) + (r == 0 ? (t1) : (-index * getImageSize(t2, 1))), cy, t3);
			t1 += getImageSize(t3, 1) + gap;
		}
	}

	void drawNumberAlt(int cx, int cy, int value, int fontId, int r, int gap) {
		int t1 = 0;
		int x1 = 0;

		label = new StringBuffer().append("").append(value).toString();
		int length = label.length();
		// r == 2: 居中，先量总宽
		if (r == 2) {
			int preserve = value;
			r = 0;
			for (int i = 0; i < length; i++) {
				int t2;
				if (fontId == 2) {
					t2 = spriteImages[(r == 0) ? (value / power(10, length - i - 1)) : (value % 10)];
				} else {
					t2 = barImages[(r == 0) ? (value / power(10, length - i - 1)) : (value % 10)];
				}
				if (r == 0) value %= power(10, length - i - 1);
				else {
					value /= 10;
				}
				t1 += getImageSize(t2, 1) + gap;
			}
			value = preserve;
			x1 = -t1 / 2;
			t1 = 0;
		}
		for (int index = 0; index < length; index++) {
			int t3;
			if (fontId == 2) {
				t3 = spriteImages[(r == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			} else {
				t3 = barImages[(r == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			}
			if (r == 0) value %= power(10, length - index - 1);
			else {
				value /= 10;
			}
			int extra = 0;
			int t2;
			if (fontId == 2) {
				t2 = spriteImages[(r == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			} else {
				t2 = barImages[(r == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			}
			drawSpriteAt(x1 + cx - ((r == 0) ? 0 : getImageSize(t3, 1)) + (r == 0 ? (t1) : (-index * getImageSize(t2, 1))), cy, t3);
			t1 += getImageSize(t3, 1) + gap;
		}
	}

	// 求幂
	int power(int i, int j) {
		// Returns 1 when j is 0 or less.
		int result = 1;
		for (int index = 0; index < j; index++) {
			result *= i;
		}
		return result;
	}

	// 画泡泡文：分行绘制，"/n" 换行，"/m" 空一行，"/p" 结束本页，"/1" "/a"~"/d" 触发事件
	void drawWrappedText(int DROW_H, int DROW_V, int DROW_W, int DROW_N, String str2, int startIndex, int color) {
		int s1 = startIndex;
		int line = 0;
		int unusedCount = 0;
		int preserve = startIndex;
		int drawW = DROW_W * 13 / 10;
		int drawH = DROW_N * 14 / 10;
		// Lines per page are the smaller of 9 and (drawH + 1) / 13 - 1. For DROW_N 320, drawH is
		// 448, which gives 33, so 9 applies.
		int max = 9;//结行限制
		if (drawW >= 6 && drawH >= 12 && s1 < str2.length()) {
			// wrapLines is reused between calls, so lines from the previous page must be blanked
			// first.
			for (int i = 0; i < 20; i++) wrapLines[i] = "";// 清空

			try {
				int lineWidth = drawW;
				int lastBreak = -1;
				String dialogText = null;
				graphics.setColor(color);
				int testPos;
				do {
					int testPos2 = 0;
					testPos = str2.indexOf("/", s1);
					if (testPos == -1) {
						dialogText = str2.substring(s1, str2.length());
					} else {
						switch (str2.charAt(testPos + 1)) {
						case '1':
							if (actionCount == 0) {
								spawnMonster(71, 0, 0, 0, chapter);
							}
							testPos2 = 1;
							break;
						case 'a':
							if (actionCount == 0) {
								spawnMonster(76, playerX, playerY, 0, 0);
							}
							testPos2 = 1;
							break;
						case 'b':
							if (actionCount == 0) {
								spawnMonster(77, 0, 0, 0, 0);
							}
							testPos2 = 1;
							break;
						case 'c':
							if (actionCount == 0) {
								frameBuffer[5] = spawnSprite(37, barWidth + 60, playerY);
								spawnMonster(78, 0, 0, 0, 0);
							}
							testPos2 = 1;
							break;
						case 'd':
							if (actionCount == 0) {
								spawnMonster(79, 0, 0, 0, 0);
							}
							testPos2 = 1;
							break;
						default:
							break;
						}
						if (str2.charAt(testPos + 1) == 'n') {
							testPos2 = 2;
						}
						if (str2.charAt(testPos + 1) == 'm') {
							testPos2 = 3;
						}
						if (str2.charAt(testPos + 1) == 'p') {
							int endCode = 4;
							break;
						}
						if (testPos2 > 1) {
							dialogText = str2.substring(s1, testPos);
							s1 = testPos + 2;
							preserve += 2;
						} else if (testPos2 == 1) {
							s1 += 2;
							preserve += 2;
							continue;
						}
					}
					do {
						//刚好
						if (font.stringWidth(dialogText) <= lineWidth) {
							wrapLines[line++] = dialogText;
							preserve += dialogText.length();
							break;
						}
						//截字
						int z = dialogText.length();
						// Cuts at the first prefix that reaches the width and keeps k1 - 1
						// characters. The rest is wrapped on the next pass.
						for (int k1 = 1; k1 <= z; k1++) {
							if (font.substringWidth(dialogText, 0, k1) >= lineWidth) {
								wrapLines[line++] = dialogText.substring(0, k1 - 1);
								dialogText = dialogText.substring(k1 - 1, z);
								preserve += k1 - 1;
								break;
							}
						}
					} while (line < max && line < (drawH + 1) / 13 - 1);
					dialogText = null;
					if (testPos2 == 3) {
						wrapLines[line++] = "";
					} else if (testPos2 == 4) {
						break;
					}
					if (line >= max || line >= (drawH + 1) / 13 - 1) {
						int endPos = preserve;
						break;
					}
				} while (testPos >= 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		line--;
		for (; line >= 0; line--) {
			// Typewriter reveal: one more line appears every two calls, since actionCount grows by
			// one per call.
			if (line <= actionCount / 2 - 1) {
				drawText2(DROW_H * 14 / 10, DROW_V * 14 / 10 + 8 + 20 * line - (font.getHeight() - 2), wrapLines[line], color, 1);
			}
		}
		// The page-end arrow shows only after every line is revealed plus two more frames.
		// tickCount picks between the two arrow sprites.
		if (charIndex != 0 && idleTimer > line * 2 + 4 && actionCount > line * 2 + 4) {
			if (tickCount == 0) {
				drawSpriteAt(DROW_H * 14 / 10 + drawW - 15, DROW_V * 14 / 10 - 9, 25);
			} else {
				drawSpriteAt(DROW_H * 14 / 10 + drawW - 15, DROW_V * 14 / 10 - 9, 26);
			}
		}
		charIndex = 1;
		// -1 means the whole string is consumed. Otherwise this is the index where the next page
		// starts.
		dialogResult = (preserve >= str2.length() ? -1 : preserve);
		actionCount++;
	}

	/**
	 * Returns true only when the text is finished. Otherwise it moves actionId to the next page
	 * start and resets actionCount, so the next page types in again and its events fire again.
	 */
	boolean canReturnText() {

		if (dialogResult == -1) return true;
		actionId = dialogResult;

		actionCount = 0;
		return false;
	}

	void drawBuffs(int bufActive, int effectActive, int equipActive) {
		int item = 0;
		int x = 0;

		int frame = -1;
		// Slots sit at the left edge, the centre and the right edge. The centre icon is offset by
		// half its width, and the right one is right-aligned with a 4-pixel margin.
		for (int i = 0; i < 3; i++) {
			if (i == 0) {
				item = bufActive;
				x = 4;
			}
			if (i == 1) {
				item = effectActive;
				x = boardTop / 2;
			}
			if (i == 2) {
				item = equipActive;
				x = boardTop;
			}

			if (item != 0) {
				switch (item) {
				case 1:
					frame = iconImages[24];
					break;
				case 2:
					frame = iconImages[25];
					break;
				case 3:
					frame = iconImages[26];
					break;
				case 4:
					frame = iconImages[34];
					break;
				case 5:
					frame = iconImages[35];
					break;
				case 6:
					frame = frameIndices[6];
					break;
				default:
					break;
				}
				if (i == 1) x -= getImageSize(frame, 1) >> 1;
				if (i == 2) x -= getImageSize(frame, 1) + 4;
				drawSpriteAt(x, anchorX - 14 - 8, frame);
			}
		}
	}

	void resetState() {
		flashCounter = 0;
		scrollCounter = 0;
		rowOffset = 0;
		hitBoxes[3][1] = -108;
		hitBoxes[0][1] = 0;
		hitBoxes[1][1] = 0;
		hitBoxes[2][0] = 0;
		hitBoxes[2][1] = 0;
		initialized = false;
	}

	void drawEnding() {
		int i2 = 0;

		clearScreen();

		menu.setMode(1);

		// Clearing charIndex hides the page-end arrow for this frame. drawWrappedText sets it back
		// to 1.
		charIndex = 0;

		// The ending text scrolls up 2 pixels per frame and stops after 160 frames, 320 pixels.
		// Only then does endMarker appear.
		drawWrappedText(10, cameraX2 - flashCounter * 2, 132 + 6, 320, endingText, actionId, getWhiteColor());

		if (flashCounter == 160) {
			drawWrappedText(60, 100, 132 + 6, 320, endMarker, actionId, getWhiteColor());
		}

		if (++flashCounter > 160) flashCounter = 160;
	}
}
