/**
 * Runs a menu-and-grid screen on the shared state array inherited from GameContext. initGrid fills
 * the default slots, shuffles track and mode codes, and packs three kind codes per layout cell
 * into state[100] onward. syncState writes the cursor, done flags and counters back for the
 * current screen, and describeAction builds a cell's info text from text ids and cellPalette.
 * onInput parses the reply to the pending requestType, while selectSprite and stopActive keep at
 * most one MidiPlayer playing.
 */
public final class GameCanvas extends GameContext {
	private static final byte[] cellKinds = new byte[]{
		1,6,11,12,1,10,22,18,1,7,9,17,21,
		1,1,1,19,23,5,1,15,22,6,13,1,7,16,18,10,1
	};
	/**
	 * Indexed by cursor in describeAction: bits 0-7, 8-15 and 16-23 give the three per-level
	 * numbers, and the arithmetic shift by 24 gives the value shown for action 22 and tested for
	 * action 10.
	 */
	private static final int[] cellPalette = new int[]{
		262914, 66051, -1, -1, 262914, 17440301, 503778580, 395791, 262914, 663080, -1,
		-1, -1, 197121, 197121, 197121, -1, -1, 1321020, 197121, -1, 336203540, 131844, -1, 197121, 1978940, -1,
		660505, 1977660, 197121
	};

	private boolean active;

	public final void onInput(String inputName) {
		setLabels(3, 5, -1, false);
		// Only request types 24 and 23 are parsed, so any other type, including the 27 set by
		// showRequestPrompt, only resets the labels.
		switch (requestType) {
			case 24:
				try {
					// The parts are expected in name/value pairs, so an odd count makes parts[i +
					// 1] throw, and that falls into the catch like a bad number.
					String[] parts = wrapText(inputName, textWidth, 16, 0, 1, (char) 64);
					// Clears page 1 of the item arrays (slots pageSize to 2*pageSize-1) so that
					// entries left from an earlier, longer reply don't survive.
					int offset = 1 * pageSize;
					for (int i = 0; i < pageSize; i++) {
						itemValues[i + offset] = 0;
						itemNames[i + offset] = "";
					}
					for (int i = 0; i < parts.length; i += 2) {
						setItem(Integer.parseInt(parts[i + 1]), parts[i], 1);
					}
					refreshView();
				} catch (Exception e) {
					// Any parse or index failure leaves the item page partly filled and goes to
					// screen 10 instead of 20.
					enterScreen(10);
					return;
				}
				enterScreen(20);
				return;
			case 23:
				// The credits slot is cleared before the number is checked, so even a rejected
				// reply resets it.
				state[13] = 0;
				refreshView();
				try {
					// A negative number shows text 107, any other shows text 106 followed by the
					// input, and non-numeric input throws and goes to screen 10.
					if (Integer.parseInt(inputName) < 0) {
						showMessage(getText(107), getText(3), "", 10, -1, true);
						return;
					} else {
						showMessage(new StringBuffer().append(getText(106)).append(" ").append(inputName).toString(), getText(3), "", 10, -1, true);
						return;
					}
				} catch (Exception e) {
					enterScreen(10);
					return;
				}
		}
	}

	public final void showRequestPrompt() {
		requestType = 27;
		setLabels(27, 103, -1, false);
		showMessage(getText(102), getText(27), getText(103), 25, 10, true);
	}

	private int difficulty;
	private int activeSprite;
	private MidiPlayer[] menuSprites;
	private int requestType;

	private void stopActive() {
		if (activeSprite != -1) {
			menuSprites[activeSprite].stopAndRelease();
			activeSprite = -1;
		}
	}

	private void selectSprite(int index) {
		// Asking again for the sprite that is already playing leaves it running, but -1 always
		// falls through and stops whatever is playing.
		if (index == activeSprite && index != -1) {
			return;
		}
		stopActive();
		// A new sprite starts only when difficulty is 1 and the canvas is active, so otherwise the
		// call just stops playback.
		if (activeSprite == -1 && difficulty == 1 && index != -1 && active) {
			// Indices 0, 3 and 4 are played with argument -1 and all others with 1.
			if (index != 0 && index != 3 && index != 4) {
				menuSprites[index].play(1);
			} else {
				menuSprites[index].play(-1);
			}
			activeSprite = index;
		}
	}

	private byte cursorCell;
	private byte cursor;
	private byte[] flags;
	private byte[][] cellGrid;
	private boolean[] cellDone;

	private void syncState() {
		int offset;
		// Screens 52 and 54 use interleaved slot pairs (14/15, 16/17, 18/19, 20/21), picked by an
		// offset of 0 or 1.
		if (currentScreen == 52 || currentScreen == 54) {
			if (currentScreen == 54) {
				offset = 1;
			} else {
				offset = 0;
			}
			state[14 + offset] = (cursorCell);
			state[16 + offset] = (cursor);
			// pack the done flags into two bit masks, one per half
			int mask1 = 0;
			int mask2 = 0;
			// Example with 10 flags: half is 5, so done flags at indices 1 and 6 give mask1 = 2
			// and mask2 = 2; each bit is added once, so += acts as OR.
			int half = cellDone.length >> 1;
			for (int i = 0; i < half; i++) {
				if (cellDone[i]) {
					mask1 += 1 << i;
				}
			}
			for (int i = half; i < cellDone.length; i++) {
				if (cellDone[i]) {
					mask2 += 1 << i - half;
				}
			}
			state[18 + offset] = (mask1);
			state[20 + offset] = (mask2);
		} else {
			state[28] = (cursor);
			state[23] = (budget);
			state[24] = (lockMaskA);
			state[25] = (lockMaskB);
			state[26] = (lockMaskC);
			state[27] = (doneCount);
		}
		state[13] = (credits);
		refreshView();
	}

	private int budget;
	private int lockMaskA;
	private int lockMaskB;
	private int lockMaskC;
	private int doneCount;
	private byte savedCell;
	private int credits;

	public final void onEnter() {
		flushState();
		// Screens 11 and 50 stop any playing sprite before the options menu is rebuilt on entry,
		// and stop it again on leave.
		if (currentScreen == 11 || currentScreen == 50) {
			stopActive();
			buildOptionsMenu();
		}
	}

	public final void onLeave() {
		if (currentScreen == 11 || currentScreen == 50) {
			stopActive();
		}
	}

	public static final byte[] carIds = new byte[]{1, 2, 3, 4, 5};

	// Replaces the first "<V>" placeholder in text with value.
	private static String replaceMarker(String text, String value) {
		int pos = text.indexOf("<V>");
		if (pos != -1) {
			String prefix = text.substring(0, pos);
			String result = new StringBuffer().append(prefix).append(value).toString();
			// Skips the three marker characters; with "Lap <V>" and "3" nothing follows the
			// marker, so the result is "Lap 3".
			int end = pos + 3;
			if (end < text.length()) {
				result = new StringBuffer().append(result).append(text.substring(end)).toString();
			}
			return result;
		}
		return text;
	}

	private String describeAction(byte action, boolean fallback, boolean isNode) {
		int power = 0;
		String detail = null;
		int weapon = 0;
		if (action == 21 || action == 13 || action == 19) {
			weapon = 1;
		}
		String name;
		// Actions 24 and up take their name from the shuffled flags table (text 84 plus
		// flags[action-24]); actions 0-4 share text 60 and use the action itself as power.
		if (action >= 24) {
			name = getText(84 + flags[action - 24]);
		} else if (action <= 4) {
			name = getText(60);
			detail = new StringBuffer().append(". ").append(getText(130)).toString();
			if (!fallback) {
				power = action;
			}
		} else {
			name = getText(action + 60);
			if (action == 22) {
				weapon = 1;
				detail = new StringBuffer().append(" ").append(getText(30)).toString();
				if (!fallback) {
					power = 18;
					codeOffset = 25;
				} else {
					codeOffset = cellPalette[cursor] >> 24;
				}
				name = replaceMarker(name, String.valueOf(codeOffset));
			} else if (action == 5) {
				weapon = 1;
				detail = new StringBuffer().append("% ").append(getText(131)).toString();
				if (!fallback) {
					power = 50;
				}
			} else if (action == 6) {
				detail = new StringBuffer().append(" ").append(getText(132)).toString();
				if (!fallback) {
					// With five car ids this is max(5, 5) - 1 - 2 = 2.
					power = ((carIds.length < 5 ? 5 : carIds.length) - 1 - 2);
				}
			} else if (action == 7) {
				weapon = 1;
				detail = new StringBuffer().append(" ").append(getText(30)).toString();
				if (!fallback) {
					power = 10;
				}
			} else if (action == 10) {
				// In fallback mode a non-zero top palette byte selects text 136 over 135 for the
				// marker in text 134.
				boolean zero = fallback && (cellPalette[cursor] >> 24 != 0);
				detail = new StringBuffer().append("% ").append(replaceMarker(getText(134), getText(zero ? 136 : 135))).toString();
				if (!fallback) {
					power = 60;
				}
			} else if (action == 18) {
				detail = new StringBuffer().append(" ").append(getText(137)).toString();
				if (!fallback) {
					power = 10;
				}
			}
		}
		// isNode picks a literal backslash-N sequence as the line separator, otherwise a space.
		String newline = isNode ? "\\N" : " ";
		if (action == 23) {
			name = new StringBuffer().append(name).append(newline).append(getText(138)).append(newline).append(RaceRenderer.getSpeedForLevel(true, savedCell)).append(" KM/H").toString();
			name = new StringBuffer().append(name).append(newline).append(getText(139)).append(newline).append(RaceRenderer.getSpeedForLevel(false, savedCell)).append(" KM/H.").toString();
		}
		if (fallback) {
			int weaponCodeA;
			int weaponCodeB;
			int weaponCodeC;
			// Actions without a detail string get fixed 75/60/45 percent values, and every such
			// action except 9 and 17 is marked with text 148.
			if (detail == null) {
				weaponCodeA = 75;
				weaponCodeB = 60;
				weaponCodeC = 45;
				detail = new StringBuffer().append("% ").append(getText(131)).toString();
				if (action == 17 || action == 9) {
					weapon = 0;
				} else {
					weapon = 1;
				}
			} else {
				weaponCodeA = cellPalette[cursor] & 0xFF;
				weaponCodeB = cellPalette[cursor] >> 8 & 0xFF;
				weaponCodeC = cellPalette[cursor] >> 16 & 0xFF;
				// For action 6 each palette byte is inverted against ceil = 4, so a byte of 1
				// shows as 3.
				if (action == 6) {
					int ceil = (carIds.length < 5 ? 5 : carIds.length) - 1;
					weaponCodeA = ceil - weaponCodeA;
					weaponCodeB = ceil - weaponCodeB;
					weaponCodeC = ceil - weaponCodeC;
				}
			}
			name = new StringBuffer().append(name).append(newline).append(getText(129)).append(newline).toString();
			name = new StringBuffer().append(name).append(getText(31)).append(" ").append(weaponCodeA).append(detail).append(",").append(newline).toString();
			name = new StringBuffer().append(name).append(getText(32)).append(" ").append(weaponCodeB).append(detail).append(",").append(newline).toString();
			name = new StringBuffer().append(name).append(getText(33)).append(" ").append(weaponCodeC).append(detail).append(".").toString();
		} else if (detail != null) {
			name = new StringBuffer().append(name).append(newline).append(getText(129)).append(newline).toString();
			name = new StringBuffer().append(name).append(power).append(detail).append(".").toString();
		}
		if (weapon != 0) {
			name = new StringBuffer().append(name).append(newline).append(getText(148)).toString();
		}
		return name;
	}

	private void initGrid() {
		state[4] = (1);
		state[5] = (1);
		state[131] = (0);
		state[11] = (3);
		state[12] = (-1);
		state[13] = (0);
		// With five car ids ceil is 4, stored in slots 96-99 alongside the per-side defaults.
		int ceil = carIds.length - 1;
		state[16] = (1);
		state[14] = (-1);
		state[18] = (0);
		state[20] = (0);
		state[93] = (-1);
		state[96] = (ceil);
		state[22] = (-1);
		state[23] = (0);
		state[24] = (0);
		state[25] = (0);
		state[26] = (0);
		state[27] = (3);
		state[28] = (0);
		state[95] = (-1);
		state[98] = (ceil);
		state[29] = (-1);
		state[17] = (1);
		state[15] = (-1);
		state[19] = (0);
		state[21] = (0);
		state[94] = (-1);
		state[97] = (ceil);
		state[99] = (ceil);
		state[92] = (-1);
		cellGrid = new byte[layoutGrid.length][layoutGrid[0].length];
		byte[] duel1Tracks = new byte[19];
		flags = new byte[14];
		int count = 0;
		for (byte y = 0; y < layoutGrid.length; y++) {
			for (byte x = 0; x < layoutGrid[0].length; x++) {
				// Only layout values 5 to 23 are collected, and their shuffled order becomes the
				// second code of those cells.
				if (layoutGrid[y][x] > 4 && layoutGrid[y][x] < 24) {
					duel1Tracks[count++] = layoutGrid[y][x];
				}
			}
		}
		int modeValue = 0;
		int modeIndex = 0;
		// modeValue cycles through 0-6, and each value RaceHud accepts takes the next slot, so a
		// mode can appear more than once across the 14 slots.
		while (modeIndex < 14) {
			if (RaceHud.isKnownMode((byte) modeValue)) {
				flags[modeIndex++] = (byte) modeValue;
			}
			modeValue = ((byte) (modeValue + 1) % 7);
		}
		for (int i = 0; i < 40; i++) {
			int a = nextRandom(19);
			int b = nextRandom(19);
			// Equal indices are retried by undoing the increment, so exactly 40 real swaps take
			// place.
			if (a == b) {
				i--;
			} else {
				byte temp = duel1Tracks[a];
				duel1Tracks[a] = duel1Tracks[b];
				duel1Tracks[b] = temp;
			}
		}
		// Swaps stay within slots 0-6 and within slots 7-13, so modes never move between the two
		// halves.
		for (int i = 0; i < 10; i++) {
			int a = nextRandom(7);
			int b = nextRandom(7);
			byte temp = flags[a];
			flags[a] = flags[b];
			flags[b] = temp;
			a = nextRandom(7) + 7;
			b = nextRandom(7) + 7;
			temp = flags[a];
			flags[a] = flags[b];
			flags[b] = temp;
		}
		for (int i = 0; i < duel1Tracks.length; i++) {
			byte value = duel1Tracks[i];
			state[i + 30] = (value);
		}
		for (int i = 0; i < 14; i++) {
			byte value = flags[i];
			state[i + 78] = (value);
		}
		int[] duel1Cells = new int[cellKinds.length];
		cellIndex = 0;
		while (cellIndex < duel1Cells.length) {
			duel1Cells[cellIndex] = 0;
			cellIndex++;
		}
		cellIndex = 0;
		int cellCount = 0;
		for (int y = 0; y < layoutGrid.length; y++) {
			for (int x = 0; x < layoutGrid[0].length; x++) {
				// Each cell with a layout value below 24 packs kindCode(layout) in byte 0 and, in
				// byte 1, the next shuffled track code, or kindCode(4) for values 0-4.
				if (layoutGrid[y][x] < 24) {
					duel1Cells[cellIndex] = kindCode(layoutGrid[y][x]);
					if (layoutGrid[y][x] > 4) {
						duel1Cells[cellIndex++] += kindCode(duel1Tracks[cellCount++]) << 8;
					} else {
						duel1Cells[cellIndex++] += kindCode(4) << 8;
					}
				}
			}
		}
		cellIndex = 0;
		// Byte 2 comes from the fixed cellKinds table, matched to cells by position rather than by
		// layout.
		while (cellIndex < cellKinds.length) {
			duel1Cells[cellIndex] += kindCode(cellKinds[cellIndex]) << 16;
			cellIndex++;
		}
		cellIndex = 0;
		while (cellIndex < duel1Cells.length) {
			state[100 + cellIndex] = (duel1Cells[cellIndex]);
			cellIndex++;
		}
		refreshView();
	}

	private int cellIndex;
	private int codeOffset;

	private int kindCode(int kind) {
		byte[] rain = new byte[]{2, 3, 5, 8, 11, 12, 13, 18, 23};
		byte[] chicane = new byte[]{3, 5, 11, 23};
		byte[] sand = new byte[]{0, 1, 10, 11, 14, 21, 22};
		byte[] oil = new byte[]{3, 4, 5, 11, 16, 17};
		byte[] ice = new byte[]{3, 4, 5, 13, 17, 18, 23, 24};
		byte[] index = new byte[]{2, 3, 4, 5, 11, 12, 13, 16, 17, 19, 23};
		byte[] night = new byte[]{0, 1, 2, 3, 4};
		byte[] list = null;
		// Kinds 7 and 18 share the sand list; kinds with no list, such as 4, return nextRandom(25)
		// directly.
		switch (kind) {
			case 5 :
				list = rain;
				break;
			case 6 :
				list = chicane;
				break;
			case 7 :
			case 18 :
				list = sand;
				break;
			case 9 :
				list = oil;
				break;
			case 13 :
				list = ice;
				break;
			case 16 :
				list = night;
				break;
			case 23 :
				list = index;
				break;
			default :
				return nextRandom(25);
		}
		return list[nextRandom(list.length)];
	}

}
