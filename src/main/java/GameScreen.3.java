import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameScreen extends FullCanvas implements Runnable,
		CommandListener {
	
	// =========================================================================
	//  Game code
	// =========================================================================

	public final void updateSprite(int i, int delta) {
		short[] sprite = sprites[i];
		short[] sprite0 = sprites[0];
		// Based on sprite's type:
		final short type = sprite[10];
		// Sprites with a negative type are skipped entirely, and their timer is left as it is.
		if (type < 0) return;
		// Check timer:
		int nextTimer = sprite[12];
		if (nextTimer >= 0) {
			nextTimer -= delta;
		}
		// The period in sprite[11] is added to the overshoot, so lateness carries over. For
		// example, a timer of 30, a delta of 50 and a period of 100 give -20 + 100 = 80.
		if (nextTimer < 0) { // Timed out.
			nextTimer += sprite[11];
			switch (type) {
			// Hero:
			case 0:
				if (dragState == 4) {
					if (dragFrames > 0) {
						if (dragFrames > 18) {
							sprite[17] = (short) (10 * dragFrames);
						} else {
							sprite[17] = (short) (10 * dragFrames);
						}
						if (dragFrames > 18) {
							sprite[1] += (dragFrames - 27);
						} else {
							sprite[1] += (9 - dragFrames);
						}
						// Vertical arc in three bands of dragFrames. Above 27 the sprite rises by
						// 36 - dragFrames; from 10 to 27 it moves down by 18 - dragFrames; at 9 or
						// less it moves down by dragFrames.
						if (dragFrames > 27) {
							sprite[2] -= (36 - dragFrames);
						} else if (dragFrames > 9) {
							sprite[2] += (18 - dragFrames);
						} else {
							sprite[2] += dragFrames;
						}
						if (dragFrames > 18) {
							sprite[17] -= 15;
						}
						dragFrames -= 1;
					} else {
						setTileFlags(false, 0);
						setTileFlags(true, 1);
						dragState = 1;
						addProgress(1, 250, 1);
					}
				} else if (dragState == 3) {
					if (dragFrames > 0) {
						sprite[17] = (short) (370 - 10 * dragFrames);
						if (dragFrames > 18) {
							sprite[1] += (27 - dragFrames);
						} else {
							sprite[1] += (dragFrames - 9);
						}
						if (dragFrames > 27) {
							sprite[2] -= (36 - dragFrames);
						} else if (dragFrames > 9) {
							sprite[2] += (18 - dragFrames);
						} else {
							sprite[2] += dragFrames;
						}
						dragFrames -= 1;
					} else {
						setTileFlags(true, 0);
						setTileFlags(false, 1);
						dragState = 2;
						addProgress(1, 250, 1);
					}
				} else {				
					int speed;
					// Ticks of 64 ms or longer accelerate by 5 instead of 4.
					if (delta < 64) {
						speed = 4;
					}
					else {
						speed = 5;
					}
					// Count down the hero's timed state.
					if (sprite0[22] == 2) {
						sprite0[23] -= delta;
						if (sprite0[23] <= 0) {
							// When the timed state runs out, play resumes only if sprite0[20] is
							// still non-negative.
							if (sprite0[20] >= 0) {
								sprite0[22] = 0;
							} else {
								// Game over.
								resumeOrNewGame();
							}
						}
					}
					// A negative sprite0[20] freezes all hero movement from here on.
					if (sprite0[20] < 0) {
						break;
					}
					int dx = sprite0[1] - 19;
					int dy = sprite0[2] - 19;
					final short anim = sprite0[20];
					if (doubleTapDirection == 1) {
						if (velocityX <= 0
								&& (sprite0[19] & 16) != 0
								&& anim > 0) {
							velocityX = -256;
							addEffect(3, dx + 38 - 6, dy
									+ 40, 6, 0);
							// Velocities are kept in 1/16 pixel units, so -256 >> 4 gives a step
							// of -16 px per tick.
							sprite[13] = (short) (velocityX >> 4);
							addProgress(1, 30, 0);
							if (!ignoreImpacts) {
								sprite0[20] -= 1;
							}
						} else if (velocityX > 0
								&& (sprite0[19] & 4) != 0) {
							velocityX = 0;
							addEffect(4, dx + 38 - 6, dy
									+ 40, 2, 0);
							sprite[13] = (short) (velocityX >> 4);
						}
					} else if (doubleTapDirection == 2) {
						if (velocityX >= 0
								&& (sprite0[19] & 16) != 0
								&& anim > 0) {
							velocityX = 256;
							addEffect(3, dx + 6, dy + 40, 2, 0);
							sprite[13] = (short) (velocityX >> 4);
							addProgress(1, 30, 0);
							if (!ignoreImpacts) {
								sprite0[20] -= 1;
							}
						} else if (velocityX < 0
								&& (sprite0[19] & 4) != 0) {
							velocityX = 0;
							addEffect(4, dx + 6, dy + 40, 6, 0);
							sprite[13] = (short) (velocityX >> 4);
						}
					} else if (doubleTapDirection == 3) {
						if (anim > 0 && (sprite0[19] & 1) != 0) {
							edgeFlags = true;
							if (invertY) {
								invertY = false;
							}
							velocityY -= 256;
							sprite[14] = (short) (velocityY >> 4);
							addEffect(2, dx + 7, dy + 50, 2, 0);
							addEffect(2, dx + 25, dy + 40, 2, 0);
							if (!ignoreImpacts) {
								sprite0[20] -= 1;
							}
							setPlayerState(12);
							addProgress(1, 30, 3);
						}
					}
					// A double tap is used at most once, on the next timed-out tick.
					doubleTapDirection = 0;

					// Both axes truncate toward zero. A velocity of -20 gives -(20 >> 4) = -1, not
					// -20 >> 4 = -2.
					int stepX = (velocityX < 0 ? -(Math.abs(velocityX) >> 4) : Math.abs(velocityX) >> 4);
					int stepY = (velocityY < 0 ? -(Math.abs(velocityY) >> 4) : Math
							.abs(velocityY) >> 4);
					if (stepX == 0 && stepY == 0) {
						// Over 3000 elapsed without movement switches to the idle state.
						if (elapsed > 3000) { // Show idle animation.
							setPlayerState(11);
						}
						else {
							sprite[3] = 0;
						}
					} else if (edgeFlags || airborne) {
						// Keep the jump animation.
					} else {
						sprite[3] = 1;
					}
					if (moveDirection == 1) {
						// While edgeFlags is set, acceleration doubles to 8 or 10 per tick. Speed
						// is capped at 256.
						velocityX -= edgeFlags ? speed << 1 : speed;
						if (velocityX < -256) {
							velocityX = -256;
						}
						// Pushing against the current velocity selects state 6, and moving with it
						// selects state 5.
						if (velocityX > 0) {
							setPlayerState(6);
						} else {
							setPlayerState(5);
						}
						sprite[13] = (short) (velocityX >> 4);
					} else if (moveDirection == 2) {
						velocityX += edgeFlags ? speed << 1 : speed;
						if (velocityX > 256) {
							velocityX = 256;
						}
						if (velocityX < 0) {
							setPlayerState(6);
						} else {
							setPlayerState(5);
						}
						sprite[13] = (short) (velocityX >> 4);
					} else if (moveDirection == 3 && !edgeFlags) {
						if (airborne) {
							airborne = false;
							invertY = true;
						}
						edgeFlags = true;
						_leveltime = 5;
						_levelcount = 300;
						// A jump sets velocityY to -256, which is a step of -16, matching
						// sprite[14].
						velocityY = -256;
						sprite[14] = -16;
						if (sprite[3] != 12) {
							setPlayerState(7);
						}
					}
					// Gravity is 24 per tick while edgeFlags is set and 48 otherwise. Falling is
					// capped at 256, a step of 16 px.
					velocityY += (edgeFlags ? 24 : 48);
					if (velocityY > 256) {
						velocityY = 256;
					}
					// This keeps y from going above 21. For example, at y = 25 with velocityY
					// -256, velocityY becomes (21 - 25) << 4 = -64, a step of -4.
					if (sprite[2]
							+ (velocityY < 0 ? -(Math.abs(velocityY) >> 4) : Math
									.abs(velocityY) >> 4) < 2 * 9 + 3) {
						velocityY = ((2 * 9 + 3) - sprite[2]) << 4;
					}
					// All else being equal, move sprite.
					if (moveHero(sprite[1], sprite[2], velocityX, velocityY)) {
						sprite[1] += sprite[13];
						sprite[2] += sprite[14];
					} else {
						edgeFlags = true;
						_leveltime += 1;
						sprite[1] += sprite[13];
						sprite[2] += sprite[14];
					}
					// Keeps x within [38, map width in pixels - 38] and y at 21 or more, zeroing
					// the matching velocity on contact.
					if (sprite[1] < 2 * 19) {
						sprite[1] = 2 * 19;
						sprite[13] = 0;
						velocityX = 0;
					}
					if (sprite[1] > (mapWidth << tileShift) - 2 * 19) {
						sprite[1] = (short) ((mapWidth << tileShift) - 2 * 19);
						sprite[13] = 0;
						velocityX = 0;
					}
					if (sprite[2] < 2 * 9 + 3) {
						sprite[2] = 2 * 9 + 3;
						sprite[14] = 0;
						velocityY = 0;
					}
					// Update sprite movement animation data.
					if (edgeFlags && _leveltime > 5) { // Are we in mid-air?
						if (velocityY > 0) { // and falling?
							setPlayerState(8);
						} else {
							// State 12 from an upward double tap is not overwritten.
							if (sprite[3] != 12) {
								setPlayerState(7);
							}
						}
					}
				}
				// Track the range of sprites around the visible area.
				int i2 = camY;
				// Walks camY through sprite indices 1 to 249 in the direction of velocityX. Null
				// slots are skipped, and the walk stops at the first sprite beyond 80 px left of
				// the screen. With velocityX at 0 nothing changes. sprites needs at least 250
				// slots.
				while ((velocityX < 0 || i2 != 249)
						&& (velocityX >= 0 || i2 > 1)) {
					if (sprites[velocityX < 0 ? --i2 : ++i2] == null) {
						continue;
					}
					if (velocityX < 0
							&& sprites[i2][1] > (mapScreenX << tileShift)
									- 80) {
						camY = i2;
					} else if (velocityX > 0
							&& sprites[i2][1] < (mapScreenX << tileShift)
									- 80) {
						camY = i2;
					} else {
						break;
					}
				}
				// Same walk for the right bound, 80 px past viewWidth.
				i2 = lightningTimer2;
				while ((velocityX < 0 || i2 != 249)
						&& (velocityX >= 0 || i2 > 1)) {
					if (sprites[velocityX < 0 ? --i2 : ++i2] == null) {
						continue;
					}
					if (velocityX > 0
							&& sprites[i2][1] < (mapScreenX << tileShift)
									+ viewWidth + 80) {
						lightningTimer2 = i2;
					} else if (velocityX < 0
							&& sprites[i2][1] > (mapScreenX << tileShift)
									+ viewWidth + 80) {
						lightningTimer2 = i2;
					} else {
						break;
					}
				}
				updateSprites();
				break;
			case 1:
				// State 4 sinks 4 px per 100 ms tick. The sprite is removed and the round ends
				// once sprite[9] is 20 or less.
				if (sprite[3] == 4) {
					sprite[2] += 4;
					sprite[9] -= 4;
					nextTimer = 100;
					if (sprite[9] <= 0 + 20) {
						sprites[currentSpriteIndex] = null;
						endRound();
						if (counter > 0) {
							menuSelection = 0;
						} else {
							menuSelection = 5;
						}
						scrollSpeed = 0;
						scrollX = canvasWidth;
						scrollY = 20;
						scrollOffsetY = 0;
						scrollOffset = 0;
					}
				} else if (sprite[3] == 5) {
					sprite[3] = 2;
					addEffect(0, sprite[1], sprite[2] - 30,
							6, 0);
					nextTimer = 1500;
				} else if (sprite[3] == 2) {
					sprite[3] = 0;
					nextTimer = 3000;
				} else if (sprite[3] == 0) {
					// The cycle runs 0 to 5 to 2 to 0, with 3000, 1500 and 3000 ms timers.
					sprite[3] = 5;
					nextTimer = 3000;
					int dx = (sprite0[1] - 19);
					// The scroll target is the hero position wrapped to the map size in pixels.
					int dy = (sprite0[2] - 19) % (mapHeight << tileShift);
					scrollX = dx % (mapWidth << tileShift);
					scrollY = dy;
				}
				break;
			case 2:
				// Same as case 1, but the tick period comes from sprite[11].
				if (sprite[3] == 4) {
					sprite[2] += 4;
					sprite[9] -= 4;
					if (sprite[9] <= 0 + 20) {
						sprites[currentSpriteIndex] = null;
						endRound();
						if (counter > 0) {
							menuSelection = 0;
						} else {
							menuSelection = 5;
						}
						scrollSpeed = 0;
						scrollX = canvasWidth;
						scrollY = 20;
						scrollOffsetY = 0;
						scrollOffset = 0;
					}
				} else if (sprite[6] == 1 && sprite[3] == 0) {
					sprite[3] = 2;
					// Within 200 px of the hero horizontally.
					if (Math.abs(sprite[1] - sprite0[1]) < 5 * 40) {
						scrollX = sprite[1] - 40;
						scrollY = sprite[2] + 10;
						invertX = true;
					}
					nextTimer = 500;
				} else if (sprite[6] == 0) {
					if (sprite[3] != 3) {
						sprite[3] = 0;
					}
					nextTimer = 100;
				}
				break;
			case 3:
				if (sprite[3] == 4) {
					// The round ends only when explosionsLeft reaches exactly 0, so it must be
					// positive on entering state 4.
					explosionsLeft--;
					// The & mask keeps the offsets non-negative even for negative ints: x spans
					// -30 to +1 and y spans -40 to +23.
					short[] sprites1 = createSprite(30, sprite[1]
							- 30 + (random.nextInt() & 31), sprite[2]
							- 40 + (random.nextInt() & 63), currentSpriteIndex);
					sprites1[4] = 8;
					sprites1[11] = sprites1[12] = 100;
					sprites1[6] = 0;
					sprites1[8] = frameTable[sprites1[4]][0];
					sprites1[9] = frameTable[sprites1[4]][1];
					if (explosionsLeft == 0) {
						sprites[currentSpriteIndex] = null;
						endRound();
						if (counter > 0) {
							menuSelection = 0;
						} else {
							menuSelection = 5;
						}
						scrollSpeed = 0;
						scrollX = canvasWidth;
						scrollY = 20;
						scrollOffsetY = 0;
						scrollOffset = 0;
					}
				} else {
					if (sprite[1] > sprite0[1]) {
						if (sprite[5] == 6) {
							// sprite[14] and sprite[15] are the left and right limits. The sprite
							// only walks while facing the hero.
							if (sprite[1] > sprite[14]) {
								sprite[1] -= 4;
							}
							flashTimer = 0;
						} else if (flashTimer == 0) {
							flashTimer = 10000;
						}
					} else {
						if (sprite[5] == 2) {
							if (sprite[1] < sprite[15]) {
								sprite[1] += 4;
							}
							flashTimer = 0;
						} else if (flashTimer == 0) {
							flashTimer = 10000;
						}
					}
				}
				break;
			// Moves up and down:
			case 4:
				// Patrols in 8 px steps between sprite[3] and sprite[3] + 80, and may overshoot by
				// up to 7 px.
				if (sprite[5] == 6) {
					sprite[2] -= 8;
					if (sprite[3] >= sprite[2]) {
						sprite[5] = 2;
					}
				} else {
					sprite[2] += 8;
					if (sprite[3] + 4 * 20 <= sprite[2]) {
						sprite[5] = 6;
					}
				}
				break;
			// Moves left and right:
			case 5:
				// Patrols in 6 px steps between sprite[3] and sprite[3] + 60.
				if (sprite[5] == 6) {
					sprite[1] -= 6;
					if (sprite[3] >= sprite[1]) {
						sprite[5] = 2;
					}
				} else {
					sprite[1] += 6;
					if (sprite[3] + 3 * 20 <= sprite[1]) {
						sprite[5] = 6;
					}
				}
				break;
			// Moves straight in its direction:
			case 7:
				if (sprite[5] == 6) {
					sprite[1] -= 4;
				} else {
					sprite[1] += 4;
				}
				break;
			}
		}
		// The timer is written back on every call, including calls where it did not time out.
		sprite[12] = (short) nextTimer;
	}

	public static final int toGameAction(int k) {
		// Soft keys map to 0 so they never act as game actions.
		for (int i = 0; i < keyCodes.length; i++) {
			if (k == keyCodes[i]) {
				return 0;
			}
		}
		switch (k) {
		// The returned values match the Canvas constants UP, LEFT, FIRE, RIGHT and DOWN.
		case '2':
			return 1;
		case '4':
			return 2;
		case '5':
			return 8;
		case '6':
			return 5;
		case '8':
			return 6;
		default:
		}
		try {
			// getGameAction throws on key codes it does not know, and those map to 0.
			return ((Canvas) instance).getGameAction(k);
		} catch (Exception exception) {
			return 0;
		}
	}

	public final void keyPressed(int key) {
		setLightLevel(100);
		if (disabled) {
			return;
		}
		lastKey = key;
		if (state == 9 || state == 16) {
			for (int i = 0; i < keyCodes.length; i++) {
				if (key == keyCodes[i]) {
					// An even keyCodes index gives 100, and an odd one gives 101.
					nextValue = 100 + (i % 2);
				}
			}
			// -1 means no choice has been made yet.
			if (nextValue == -1) {
				int action = toGameAction(key);
				switch (action) {
				case 8:
					nextValue = 0;
					break;
				case 1:
					nextValue = 1;
					break;
				case 6:
					nextValue = 2;
					break;
				}
			}
			return;
		}
		if (state == 1 || state == 13) {
			// Odd indices (the right soft key) work in both states. Even indices work only in
			// state 1.
			for (int i = 1; i < keyCodes.length; i += 2) {
				if (key == keyCodes[i]) {
					pendingAction = 4;
					return;
				}
			}
			for (int i = 0; i < keyCodes.length; i += 2) {
				if (key == keyCodes[i] && state == 1) {
					pendingAction = 3;
					return;
				}
			}
		}
		int action = toGameAction(key);
		moveDirection = 0;
		switch (action) {
		case 2:
			moveDirection = 1;
			break;
		case 5:
			moveDirection = 2;
			break;
		case 1:
		case 8:
			moveDirection = 3;
			break;
		case 6:
			moveDirection = 4;
			break;
		default:
		}
		// A second press of the same direction within 300 ms counts as a double tap.
		if (moveDirection != 0 && moveDirection == moveNormal
				&& lastTickTime - lastPressTime < 300L) {
			doubleTapDirection = moveDirection;
			// Resetting here makes a third press start a new pair.
			moveNormal = 0;
			lastPressTime = 0L;
		} else {
			moveNormal = moveDirection | 0x8000;
			lastPressTime = lastTickTime;
		}
		if (action == 8) {
			actionFlag = true;
		}
		switch (state) {
		case 1:
			if (action == 8 && ammo > 100) {
				ammo = 100;
			}
			break;
		case 13:
			if ((action == 2 || action == 1) && currentMenu > 1) {
				currentMenu--;
				statusText = "";
			}
			if ((action == 5 || action == 6)
					&& currentMenu < levelData.length - 1
					&& (levelData[currentMenu][11] > 0 || ignoreImpacts)) {
				// While counter is positive, the next level also needs levelData[...][11] above 0.
				if (counter == 0 || counter > 0
						&& levelData[currentMenu + 1][11] > 0) {
					currentMenu++;
				}
				statusText = "";
			}
			if (action == 8) {
				if (currentMenu == 10) {
					int i = 1;
					// Only levels 1 to 9 are checked. Any level with a value of 1 or less leaves i
					// below 10.
					for (i = 1; i <= 10; i++) {
						if (levelData[i][11] <= 1) {
							break;
						}
					}
					if (i < 10) {
						pendingAction = 1;
						break;
					}
					flags[10] = currentMenu;
					nextState = 1;
				} else {
					flags[10] = currentMenu;
					nextState = 1;
				}
			}
			break;
		case 2:
			if (action == 6) {
				if (subMenu == 0) {
					choiceScrollDir++;
				} else {
					menuScrollOffset++;
				}
			}
			if (action == 1) {
				if (subMenu == 0) {
					choiceScrollDir--;
				} else {
					menuScrollOffset--;
				}
			}
			if (subMenu == 0) {
				// Entry 0 is skippable only when levelData[0][11] is 0 and lastProgressIndex is
				// not 1.
				int bound1 = levelData[0][11] == 0
						&& lastProgressIndex != 1 ? 0 : 1;
				if (choiceScrollDir >= 7) {
					choiceScrollDir = bound1 != 0 ? 0 : 1;
				}
				if (choiceScrollDir < (bound1 != 0 ? 0 : 1)) {
					choiceScrollDir = 6;
				}
			} else {
				if (menuScrollOffset >= 0
						&& menuScrollOffset < optionCount
						&& optionTypes[menuScrollOffset] == 23) {
					if (action == 2) {
						// Keeps the volume within 0 to 100 in steps of 10. Volume errors are
						// ignored.
						if (pendingValue >= 10) {
							pendingValue -= 10;
						}
					} else if (action == 5 && pendingValue <= 90) {
						pendingValue += 10;
					}
					if (music != null) {
						try {
							((VolumeControl) ((Controllable) music)
									.getControl("VolumeControl"))
									.setLevel(pendingValue);
						} catch (Exception exception2) {
						}
					}
				}
				// Wraps only after the range check above has guarded the optionTypes index.
				if (menuScrollOffset >= optionCount) {
					menuScrollOffset = 0;
				}
				if (menuScrollOffset < 0) {
					menuScrollOffset = optionCount - 1;
				}
			}
			if (action == 8) {
				if (subMenu == 0) {
					pendingMenuAction = choiceScrollDir;
				} else {
					pendingMenuAction = menuScrollOffset;
				}
			}
			break;
		case 11:
			if (action == 8) {
				nextState = 2;
				scrollSpeed = -3 * 20;
			}
			break;
		case 15:
			// The first key press here only advances menuSelection.
			if (menuSelection == 0) {
				menuSelection++;
				break;
			}
			if (action == 1 && scrollSpeed > 0) {
				scrollSpeed--;
			}
			if (action == 6 && scrollSpeed < 4) {
				scrollSpeed++;
			}
			if (action == 8) {
				if (scrollSpeed == 4) {
					statusText = new StringBuffer()
							.append(String.valueOf(getText(198)))
							.append(" - ").append(playerName)
							.toString();
					nextState = 11;
					break;
				}
				nextState = 13;
				counter = 1;
				counter2 = scrollSpeed;
			}
			break;
		case 7:
		case 8:
			statusText = new StringBuffer()
					.append(String.valueOf(getText(198))).append(" - ")
					.append(playerName).toString();
			nextState = 2;
			break;
		case 5:
			if (animTimer && loadProgress == 100) {
				if (action == 8) {
					thread = null;
					midlet.quit();
				}
			}
			break;
		case 14:
			if (counter == 0) {
				if (canvasWidth <= 176) {
					if (action == 2) {
						scrollOffset += 16;
					}
					if (action == 5) {
						scrollOffset -= 16;
					}
					if (scrollOffset > 0) {
						scrollOffset = 0;
					}
					// Limits scrollOffset to [canvasWidth - 192, 0]. A 128 px screen gives [-64,
					// 0].
					if (scrollOffset < canvasWidth - 2 * 96) {
						scrollOffset = canvasWidth - 2 * 96;
					}
				}
				if (canvasHeight < 160) {
					if (action == 1) {
						scrollOffsetY += 16;
					}
					if (action == 6) {
						scrollOffsetY -= 16;
					}
					if (scrollOffsetY > 0) {
						scrollOffsetY = 0;
					}
					if (scrollOffsetY < canvasHeight - 160) {
						scrollOffsetY = canvasHeight
								- 160;
					}
				}
			} else if (counter == 2) {
				if (canvasWidth <= 160) {
					if (action == 2) {
						scrollOffset += 16;
					}
					if (action == 5) {
						scrollOffset -= 16;
					}
					if (scrollOffset > 0) {
						scrollOffset = 0;
					}
					if (scrollOffset < canvasWidth - 2 * 88) {
						scrollOffset = canvasWidth - 2 * 88;
					}
				}
			}
			if (action == 8) {
				if (counter == 0) {
					if (menuSelection == 3 && scrollSpeed < 1) {
						if (currentMenu == 9) {
							nextState = 17;
						} else {
							menuSelection = 7;
						}
					} else if (currentMenu == 0) {
						menuSelection = 8;
					} else {
						menuSelection = 3;
						scrollSpeed = 3;
						tmpHighScores[0] = lastValues[1];
						tmpHighScores[1] = lastValues[0];
						tmpHighScores[2] = bonusCount2;
						// For example, 500 + 100 * 3 - 10 * 2 = 780. Note that lastValues is read
						// in reverse order.
						tmpHighScores[3] = (tmpHighScores[0] + 100
								* tmpHighScores[1] - 10 * tmpHighScores[2]);
					}
				} else if (counter == 1) {
					if (menuSelection == 3 && scrollSpeed <= 1) {
						menuSelection = 6;
					} else {
						counter++;
						loadLevel(currentMenu);
						loadStartImages();
						nextState = 1;
					}
				} else {
					counter = 0;
					choiceSubType = true;
					statusText = new StringBuffer()
							.append(String.valueOf(getText(198)))
							.append(" - ").append(playerName)
							.toString();
					lastProgressIndex = 13;
					nextState = 11;
				}
			}
			break;
		case 17:
			endingCounter = 0;
			break;
		}

	}

	public final void keyReleased(int key) {
		setLightLevel(100);
		// Any release stops movement, even if another key is still held.
		moveDirection = 0;
		lastKey = 0;
		moveNormal &= 0x7fff;
	}

	// =========================================================================
	//  Purely UI code
	// =========================================================================

	public static final void flushRepaint() {
		if (gameStarted) {
			return;
		}
		// running is false only while the synchronous repaint is serviced.
		running = false;
		((Canvas) instance).repaint();
		((Canvas) instance).serviceRepaints();
		running = true;
		gameStarted = false;
	}

	public static TheMidlet midlet;
	public static Display display;
	public static GameScreen instance;
	public static volatile boolean running = true;
	public static volatile boolean gameStarted = false;
	public static volatile Thread thread = null;
	public static long lastTickTime;
	public static volatile boolean busy;
	public static volatile int state;
	public static int nextState = -1;
	public static int counter = 0;
	public static int counter2 = 0;
	public static int counter3 = 0;
	public static String playerName;
	public static String statusText;
	public static int nextValue;
	public static int screenWidth;
	public static int viewWidth;
	public static int canvasWidth;
	public static int canvasHeight;
	public static boolean animTimer;
	public static int[] flags;
	public static int[][] levelData;
	public static int lastKey;
	public static int moveDirection;
	public static long lastPressTime;
	public static int moveNormal;
	public static int doubleTapDirection;
	public static boolean disabled = false;
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	public static int tileShift = 0;
	public static int cameraTileY;
	public static int mapScreenX;
	public static int tileOffset;
	public static byte[][] mapData;
	public static int loadProgress;
	public static boolean actionFlag;
	public static Random random;
	public static Player music;
	public static short[][] sprites;
	public static int currentSpriteIndex;
	public static int endingCounter;
	public static int camY;
	public static int lightningTimer2;
	public static int _levelcount;
	public static short[][] frameTable;
	public static int elapsed;
	public static int explosionsLeft;
	public static int flashTimer;
	public static boolean airborne = false;
	public static boolean invertY = false;
	public static boolean invertX = false;
	public static int pendingAction = 0;
	public static int dragState;
	public static int dragFrames;
	public static boolean edgeFlags;
	public static int velocityX;
	public static int velocityY;
	public static int _leveltime;
	public static boolean choiceSubType = false;
	public static int[] lastValues = { 0, 0 };
	public static int bonusCount2 = 0;
	public static int currentMenu;
	public static int ammo;
	public static int[] tmpHighScores;
	public static int scrollOffset;
	public static int scrollOffsetY;
	public static int scrollX;
	public static int scrollY;
	public static int optionCount = 8;
	public static int choiceScrollDir;
	public static int pendingMenuAction = -1;
	public static int menuScrollOffset;
	public static int menuSelection;
	public static int scrollSpeed;
	public static int lastProgressIndex;
	public static int subMenu;
	public static boolean ignoreImpacts;
	public static int pendingValue = 50;
	public static byte[] optionTypes;
	/**
	 * Even and odd indices are told apart by the handlers above.
	 */
	public static int keyCodes[] = { -6, -7 }; // Left and right soft keys
}
