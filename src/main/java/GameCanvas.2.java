/*
 * Renders bitmap-font text, wraps and measures it, and builds the short status strings used on the
 * game screen. loadFontTables reads the small and large font files into per-character tables, and
 * drawText, wrapText, measureText, clipText and fitCharCount all index those tables by the low
 * byte of each char, so it must run before any drawing or measuring. loadLanguage fills the texts
 * array that getText reads, and that text feeds the labels built elsewhere in the class.
 * updateValueLabel combines decoder values, the cellPalette thresholds and the lock masks into
 * hintText, and showMessage prepares the text box and the message timers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameContext {

	private Image	smallFontImage;

	private Image	largeFontImage;

	private Image	largeFontImageAlt;

	private Image	backImage;

	/**
	 * cellStates holds the small-font advance width for each char code, and gridCells holds the
	 * large-font width; unlisted codes stay 0 and take no room.
	 */
	private byte[]	cellStates, gridCells;

	/**
	 * levelShorts gives each small-font glyph's vertical offset in its image strip; gridShorts and
	 * smallFontRowOffset give a large-font glyph's vertical offset within its column and that
	 * column's horizontal offset.
	 */
	private short[]	smallFontRowOffset, levelShorts, gridShorts;

	private byte	spaceWidthLarge, largeFontRowStep;

	public byte		fontHeight2;

	private byte	spaceWidthSmall;

	public byte		fontHeight;

	private String[] texts, labels;

	private int		languageIndex;

	private DataReader textTable;
    private int[] textKeys;
    public int		animTick;

	private int		bottomBarHeight, boxX;

	private String	leftText, messageBody, titleText;

	private boolean	bottomBarVisible;

	private int		gameState;

	private TextBox	textBox;

	private int		messageDuration, messageArg;

	private boolean	panningDisabled;

	DataDecoder		decoder;

	private RaceStatus	bounds;

	private byte	cursor, itemCode;

	private boolean	dirty;

	/**
	 * Indexed by cursor. An entry of -1 selects the default thresholds 75/60/45; otherwise bits
	 * 0–7, 8–15 and 16–23 give the low, mid and high thresholds, and a nonzero top byte makes
	 * option 10 show 100 minus its value.
	 */
	private static final int[]	cellPalette	= { 262914, 66051, -1, -1, 262914, 17440301, 503778580, 395791, 262914, 663080, -1,
			-1, -1, 197121, 197121, 197121, -1, -1, 1321020, 197121, -1, 336203540, 131844, -1, 197121, 1978940, -1,
			660505, 1977660, 197121 };

	/**
	 * Bit number cursor in each mask decides which of the three thresholds becomes the target
	 * shown in state 53.
	 */
	private int		lockMaskA, lockMaskB, lockMaskC;

	private int		bitSeed;

	private int[]	itemQuantities;

	private byte	currentOption;

	private String	hintText;

	private int		scrollOffset;

	/**
	 * Builds hintText as "value / target" with an optional % or trailing dot on both numbers,
	 * followed by the suffix. For example, percent with value 52 and target 60 gives "52% / 60%"
	 * plus the suffix. In state 53 the target comes from the thresholds; otherwise it is fixed per
	 * option.
	 */
	private void updateValueLabel(boolean autoAdjust) {
		int currentValue = -1;
		int newValue = -1;
		scrollOffset = -1;
		hintText = "";
		boolean percent = false;
		boolean ordinal = false;
		String suffix = "";
		// -1 lorsque la valeur doit décroître vers l'objectif
		int direction = 1;

		// Options 24 and above only show lap figures, and only for item codes 1, 2 and 5; any
		// other code leaves newValue at -1 and hintText empty.
		if (currentOption >= 24) {
			if (itemCode == 1 || itemCode == 2 || itemCode == 5) {
				newValue = bounds.lapCount;
				currentValue = bounds.lapTotal;
			}
		} else {
			// When decoder value 21 equals 3, text 145 replaces the label and the threshold logic
			// is skipped.
			if (decoder.getValue(21, 0) == 3) {
				hintText = getText(145);
				return;
			}

			if (currentOption == 6) {
				newValue = decoder.getValue(20, 0) - 1;
				if (gameState != 53) {
					// Outside state 53 the target is the quantity array length minus 3.
					currentValue = itemQuantities.length - 2 - 1;
				}
				direction = -1;
				suffix = new StringBuffer().append(" ").append(getText(132)).toString();
			} else if (currentOption == 10) {
				newValue = decoder.getValue(10, bitSeed);
				if (gameState != 53) {
					currentValue = 60;
				} else if (((cellPalette[cursor] >> 24) != 0)) {
					newValue = 100 - newValue;
				}
				percent = true;
			} else {
				// Option 5, and any other option whose palette entry is -1 in state 53, takes the
				// percentage branch below; options 7 and 22 read value 8, option 18 reads value
				// 11, and options 0–4 show an ordinal rank. Any other option leaves newValue at
				// -1.
				if (currentOption != 5 && (gameState != 53 || cellPalette[cursor] != -1)) {
					if (currentOption != 7 && currentOption != 22) {
						if (currentOption == 18) {
							scrollOffset = 1;
							newValue = decoder.getValue(11, bitSeed);
							if (gameState != 53) {
								currentValue = 10;
							}
						} else if (currentOption <= 4) {
							newValue = decoder.getValue(2, bitSeed);
							if (gameState != 53) {
								currentValue = currentOption;
							}
							suffix = new StringBuffer().append(" ").append(getText(144)).toString();
							direction = -1;
							ordinal = true;
						}
					} else {
						scrollOffset = 0;
						newValue = decoder.getValue(8, bitSeed);
						if (gameState != 53) {
							currentValue = 10;
						}
					}
				} else {
					newValue = decoder.getValue(6, bitSeed);
					if (gameState != 53) {
						currentValue = 50;
					}
					percent = true;
					suffix = new StringBuffer().append(" ").append(getText(131)).toString();
				}
			}
		}

		// Objectif choisi parmi trois seuils selon les masques de verrouillage
		if (gameState == 53) {
			boolean adjust = false;
			// cursor selects both the palette entry and the mask bit, so it must stay below the 30
			// palette entries.
			int mask = 1 << cursor;
			int low, mid, high;

			if (cellPalette[cursor] == -1) {
				low = 75;
				mid = 60;
				high = 45;
			} else {
				low = cellPalette[cursor] & 0xff;
				mid = cellPalette[cursor] >> 8 & 0xff;
				high = cellPalette[cursor] >> 16 & 0xff;
			}

			// Inverse les seuils si currentOption == 6
			if (currentOption == 6) {
				// Worked example: with a quantity array of length 10, a low of 2 becomes 7.
				low = itemQuantities.length - low - 1;
				mid = itemQuantities.length - mid - 1;
				high = itemQuantities.length - high - 1;
			}

			// Logique de verrouillage selon l'état des masques
			if ((lockMaskA & mask) == 0 &&
					(lockMaskB & mask) == 0 &&
					(lockMaskC & mask) == 0) {

				// With no mask bit set, the target starts at high, and adjust records whether the
				// value already passes it in the direction that counts. The blocks below then move
				// the target on to mid and then low.
				currentValue = high;
				adjust = (direction * newValue) > (direction * currentValue);
			}
			if (adjust ||
					((lockMaskA & mask) == 0 &&
							(lockMaskB & mask) == 0 &&
					(lockMaskC & mask) != 0)) {

				// Example with direction 1, defaults 75/60/45 and value 50: 50 passes 45, so the
				// target becomes 60. Since 50 does not pass 60, autoAdjust sends the target back
				// to 45, and without it the target stays 60.
				currentValue = mid;
				adjust = (direction * newValue) > (direction * currentValue);

				// Ajustement automatique si activé
				if ((direction * newValue) < (direction * currentValue) & autoAdjust &&
						(lockMaskC & mask) == 0) {
					currentValue = high;
				}
			}
			if (adjust ||
					(lockMaskB & mask) != 0 ||
					(lockMaskA & mask) != 0) {

				// A set A or B bit always forces the low target. autoAdjust falls back to mid
				// while the value has not reached low and the B bit is clear.
				currentValue = low;

				// Ajustement automatique vers le bas si nécessaire
				if ((direction * newValue) < (direction * currentValue) & autoAdjust &&
						(lockMaskB & mask) == 0) {
					currentValue = mid;
				}
			}
		}
		// A computed value of -1 also leaves hintText empty, for example option 6 when decoder
		// value 20 is 0.
		if (newValue != -1) {
			hintText = String.valueOf(newValue);
			if (percent) {
				hintText = new StringBuffer().append(hintText).append("%").toString();
			} else if (ordinal) {
				hintText = new StringBuffer().append(hintText).append(".").toString();
			}
			hintText = new StringBuffer().append(hintText).append(" / ").append(currentValue).toString();
			if (percent) {
				hintText = new StringBuffer().append(hintText).append("%").toString();
			} else if (ordinal) {
				hintText = new StringBuffer().append(hintText).append(".").toString();
			}
			hintText = new StringBuffer().append(hintText).append(suffix).toString();
		}
	}

	/**
	 * The bottom-bar fields are only replaced when subtitle or body is given; otherwise the
	 * previous ones stay. The box is inset by boxX on each side and bottomBarHeight top and
	 * bottom, so a 240-pixel screen with boxX 10 gives a width of 220.
	 */
	private void showMessage(String title, String subtitle, String body, int duration, int arg, boolean disablePanning) {
		if (subtitle != "" || body != "") {
			leftText = subtitle;
			messageBody = body;
			titleText = "";
			bottomBarVisible = true;
		}
		textBox.setup(title, boxX, bottomBarHeight, screenWidth - (boxX << 1), screenHeight - (bottomBarHeight << 1), 0, -1, 1, 0);
		// A pending dirty state clears the particles and reselects item 1 before the message
		// starts.
		if (dirty) {
			resetParticles();
			selectItem(1);
		}
		animTick = 0;
		panningDisabled = disablePanning;
		messageDuration = duration;
		messageArg = arg;
		displayTimer = 30;
	}

	/**
	 * The small-font file holds the space width and the glyph height, then pairs of char code and
	 * width, ending with a -1 byte. All glyphs sit in one vertical strip, so with height 10 the
	 * third listed glyph starts at y 20.
	 */
	private void loadFontTables() {
		smallFontImage = loadImage("FS1");
		backImage = loadImageVariant("FS1", "FS2");
		DataReader reader = loadData("FS");
		spaceWidthSmall = reader.readByte();
		fontHeight = reader.readByte();
		cellStates = new byte[256];
		int charValue = 0;
		levelShorts = new short[256];
		for (int i = 0; i < 256; i++) {
			cellStates[i] = 0;
		}
		int index = 0;
		int value = 0;
		// Only the -1 marker ends this loop; index is masked to 0–255, so the while test never
		// stops it.
		while (index != -1) {
			value = reader.readByte();
			if (value != -1) {
				index = value & 0xff;
				cellStates[index] = reader.readByte();
				levelShorts[index] = (short) charValue;
				charValue += fontHeight;
			} else
				break;
		}
		// Space gets its width but an offset of 8000, which places the image far outside the clip,
		// so it advances without drawing anything.
		cellStates[32] = spaceWidthSmall;
		levelShorts[32] = 8000;
		// The large font is laid out in columns. Glyphs stack down by fontHeight2 until the image
		// height is reached, then continue in a new column largeFontRowStep to the right. With an
		// image height of 40 and a glyph height of 10, the fifth glyph lands at x rowStep, y 0.
		largeFontImage = loadImage("FB1");
		largeFontImageAlt = loadImageVariant("FB1", "FB2");
		DataReader reader2 = loadData("FB");
		spaceWidthLarge = reader2.readByte();
		fontHeight2 = reader2.readByte();
		gridCells = new byte[256];
		largeFontRowStep = reader2.readByte();
		smallFontRowOffset = new short[256];
		int offset = 0;
		gridShorts = new short[256];
		for (int i = 0; i < 256; i++) {
			gridCells[i] = 0;
		}
		int rowIndex = 0;
		int rowOffset = 0;
		int charCode = 0;
		while (rowIndex != -1) {
			charCode = reader2.readByte();
			if (charCode != -1) {
				rowIndex = charCode & 0xff;
				gridCells[rowIndex] = reader2.readByte();
				gridShorts[rowIndex] = (short) rowOffset;
				rowOffset += fontHeight2;
				// The column is recorded before the wrap check, so the current glyph keeps the
				// column it was placed in.
				smallFontRowOffset[rowIndex] = (short) offset;
				// Passe à la colonne suivante lorsque la hauteur de l'image est atteinte
				if (rowOffset >= largeFontImage.getHeight()) {
					rowOffset = 0;
					offset += largeFontRowStep;
				}
			} else
				break;
		}
		gridCells[32] = spaceWidthLarge;
		gridShorts[32] = 8000;
	}

	/**
	 * At boot this allocates the text arrays and reads 24 labels from "L"; on later calls it drops
	 * the previous table. languageIndex 0–5 picks the table file.
	 */
	private void loadLanguage(boolean isBoot) {
		if (isBoot) {
			texts = new String[256];
			textKeys = new int[256];
			labels = new String[24];
			DataReader reader = loadData("L");
			for (int i = 0; i < 24; i++) {
				labels[i] = reader.readString();
			}
		} else
			textTable = null;
		if (languageIndex == 0) {
			textTable = loadData("T_EN");
		}
		if (languageIndex == 1) {
			textTable = loadData("T_FR");
		}
		if (languageIndex == 2) {
			textTable = loadData("T_DE");
		}
		if (languageIndex == 3) {
			textTable = loadData("T_ES");
		}
		if (languageIndex == 4) {
			textTable = loadData("T_PT");
		}
		if (languageIndex == 5) {
			textTable = loadData("T_IT");
		}
		// Record layout: a count byte, then for each entry the low key byte, the slot index, the
		// high key byte and the string. For example, 0x34, 7, 0x12 stores key 0x1234 in slot 7.
		int i = textTable.readByte() & 0xff;
		for (int j = 0; j < i; j++) {
			int low = textTable.readByte() & 0xff;
			int index = textTable.readByte() & 0xff;
			textKeys[index] = ((textTable.readByte() & 0xff) << 8) | low;
			texts[index] = textTable.readString();
			// Only entry 203 is rewritten: each "<VER>" becomes versionText and every other '<' is
			// kept as is.
			if (index == 203) {
				String str = texts[index];
				String copy = "";
				for (int i2 = 0; i2 < str.length(); i2++) {
					char ch = str.charAt(i2);
					if (ch == '<') { // remplace la balise <VER>
						if (str.charAt(i2 + 1) == 'V' && str.charAt(i2 + 2) == 'E' && str.charAt(i2 + 3) == 'R' && str.charAt(i2 + 4) == '>') {
							copy = new StringBuffer().append(copy).append(versionText).toString();
							i2 += 4;
						} else {
							copy = new StringBuffer().append(copy).append(ch).toString();
						}
					} else {
						copy = new StringBuffer().append(copy).append(ch).toString();
					}
				}
				texts[index] = copy;
			}
		}
	}

	/**
	 * The index must be 0–255, and slots that were never loaded return null.
	 */
	public final String getText(int index) {
		String result;
		result = texts[index];
		return result;
	}

	/**
	 * Positions advance in fixed point with 12 fractional bits, so fractional spacing adds up
	 * across the string. alignType 1 and 2 shift the start by half or all of availableWidth, and 3
	 * raises the spacing from availableWidth, clamped at zero.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int charSpacing, int fontType, int alignType, int availableWidth) {
		int textLength = text.length();
		if (textLength <= 0)
			return;
		if (alignType == 1)
			x += availableWidth >> 1;
		else if (alignType == 2)
			x += availableWidth;
		else if (alignType == 3 && textLength > 1) {
			charSpacing += (availableWidth << 12) / (textLength - 1);
			if (charSpacing < 0)
				charSpacing = 0;
		}
		Image image = smallFontImage;
		byte fontH = fontHeight;
		byte[] cellArray = cellStates;
		short[] offsets = levelShorts;
		int origY = y;
		byte rowStep = 0;
		short[] xOffsets = null;

		// fontType above 4 uses the small font, drawn from backImage for 12 and 20. Types 0–4 use
		// the large font, 0 with its primary image and the others with the alternate one.
		if (fontType > 4) {
			if (fontType == 12 || fontType == 20)
				image = backImage;
		} else {
			fontH = fontHeight2;
			rowStep = largeFontRowStep;
			cellArray = gridCells;
			offsets = gridShorts;
			image = (fontType == 0) ? largeFontImage : largeFontImageAlt;
			xOffsets = smallFontRowOffset;
		}
		int charSpacingFixed = charSpacing << 12;
		int xFixed = x << 12;
		// The small font only needs a clip to its row band. Each large glyph is also clipped to a
		// rowStep-wide column, so neighbouring columns don't show.
		g.setClip(0, y, screenWidth, fontH);
		for (int i = 0; i < textLength; i++) {
			char ch = text.charAt(i);
			int idx = ch & 0xff;
			int drawX = xFixed >> 12;

			if (fontType <= 4) {
				g.setClip(drawX, y, rowStep, fontH);
			}

			// The image is drawn shifted so that the glyph's cell lands at drawX, y; a glyph at
			// offset 30 is drawn at y minus 30. Anchor 20 is TOP|LEFT.
			int srcX = (fontType > 4) ? 0 : xOffsets[idx];
			g.drawImage(image, drawX - srcX, origY - offsets[idx], 20);
			// With width 6 and spacing 1, each char advances x by 7.
			xFixed += (cellArray[idx] << 12) + charSpacingFixed;
		}
	}

	private int wrapLineIndex;

	/**
	 * Two passes apply the same break rules: the first only counts lines to size the array, and
	 * the second fills it. A line breaks at its last space once the width passes maxWidth, at a
	 * literal backslash followed by N, and at breakChar. fontType below 8 uses large-font widths
	 * with a per-char adjustment of -1 instead of space.
	 */
	public final String[] wrapText(String text, int maxWidth, int fontType, int space, int mode, char breakChar) {

		// Initialisation des variables
		wrapLineIndex = 0;
		int useFixedWidth = space;
		byte[] fontCells = cellStates;

		if (fontType < 8) {
			fontCells = gridCells;
			useFixedWidth = -1;
		}

		int width = 0; // Largeur courante de la ligne
		int lastSpaceIndex = -1; // Index du dernier espace
		int wordBreakIdx = 0; // Début de la ligne suivante

		int savedWidth = 0; // Largeur sauvegardée au dernier espace

		int lineStart = 0;
		int numLines = 0; // Nombre de lignes requises
		String currentLine = null; // Ligne en cours de construction
		int carriageReturn = 0;

		// PREMIER PASSE: Compter le nombre de lignes

		int textLen = text.length();
		for (int i = 0; i < textLen; i++) {
			char ch = text.charAt(i);
			int charWidth = fontCells[ch & 0xff]; // Largeur du caractère

			// Gestion des espaces
			if (ch == ' ') {
				// Overflow is only noticed when the next space arrives. i rewinds to the earlier
				// space, so scanning resumes just after it and the overflowing word starts the
				// next line.
				if (lastSpaceIndex != -1) {
					// Espace après espace - vérifier si la ligne dépasse
					if (width > maxWidth) {
						carriageReturn = 1;
						i = lastSpaceIndex;
						width = savedWidth;
						lastSpaceIndex = -1;
					} else {
						lastSpaceIndex = i;
						savedWidth = width;
					}
				} else {
					// Premier espace trouvé
					lastSpaceIndex = i;
					savedWidth = width;
				}
			}
			// Gestion du dernier caractère
			else if (i == textLen - 1) {
				if (lastSpaceIndex != -1) {
					// Dernier caractère après un espace
					if ((width + charWidth) > maxWidth) {
						carriageReturn = 1;
						i = lastSpaceIndex;
						width = savedWidth;
						lastSpaceIndex = -1;
					}
				}
			}
			// Gestion du saut de ligne forcé "\N"
			else if (ch == '\\') {
				if (i < textLen - 1 && text.charAt(i + 1) == 'N') {
					// Vérifier si la ligne dépasse malgré le saut forcé
					if (width > maxWidth && lastSpaceIndex != -1) {
						carriageReturn = 1;
						i = lastSpaceIndex;
						width = savedWidth;
						lastSpaceIndex = -1;
					} else {
						// Saut de ligne normal
						carriageReturn = 1;
						i += 1; // Sauter le "N"
						lastSpaceIndex = -1;
					}
				}
			}
			// Gestion du séparateur de mot
			else if (ch == breakChar) {
				if (i < textLen - 1) {
					// Vérifier si la ligne dépasse malgré le séparateur
					if (width > maxWidth && lastSpaceIndex != -1) {
						carriageReturn = 1;
						i = lastSpaceIndex;
						width = savedWidth;
						lastSpaceIndex = -1;
					} else {
						// Brisure normale après séparateur
						carriageReturn = 1;
						lastSpaceIndex = -1;
					}
				}
			}

			// Ajouter une nouvelle ligne si nécessaire
			if (carriageReturn != 0 || i == textLen - 1) {
				carriageReturn = 0;
				numLines++;
				width = 0;
			} else {
				// Accumuler la largeur
				width += charWidth;
			}

			width += useFixedWidth; // Ajouter l'espacement fixe
		}

		// DEUXIÈME PASSE: Construire le tableau des lignes
		String[] lines = new String[numLines];
		int lineMode = mode;
		width = 0;
		int lastAccepted = 0; // Dernier caractère conservé sur la ligne
		lastSpaceIndex = -1;
		savedWidth = 0;
		int currentLineIdx = 0;
		currentLine = "";

		carriageReturn = 0;

		for (int i = 0; i < textLen; i++) {
			char ch = text.charAt(i);
			int charWidth = fontCells[ch & 0xff];

			// Gestion des espaces
			if (ch == ' ') {
				if (lastSpaceIndex != -1) {
					if (width > maxWidth) {
						carriageReturn = 1;
						// lineStart is the text index of the line's first char. With lineStart 0
						// and the space at 5, chars 0–4 are kept.
						lastAccepted = lastSpaceIndex - 1;
						wordBreakIdx = lastSpaceIndex + 1;
						i = lastSpaceIndex;
						width = savedWidth;
						lastSpaceIndex = -1;
						currentLine = currentLine.substring(0, (lastAccepted - lineStart) + 1);
					} else {
						lastSpaceIndex = i;
						savedWidth = width;
					}
				} else {
					lastSpaceIndex = i;
					savedWidth = width;
				}
			}
			// Gestion du dernier caractère
			else if (i == textLen - 1) {
				if (lastSpaceIndex != -1) {
					if ((width + charWidth) > maxWidth) {
						carriageReturn = 1;
						lastAccepted = lastSpaceIndex - 1;
						wordBreakIdx = lastSpaceIndex;
						i = lastSpaceIndex;
						width = savedWidth;
						lastSpaceIndex = -1;
						currentLine = currentLine.substring(0, (lastAccepted - lineStart) + 1);
					}
				}
			}
			// Gestion du saut de ligne forcé "\N"
			else if (ch == '\\') {
				if (i < textLen - 1 && text.charAt(i + 1) == 'N') {
					if (width > maxWidth && lastSpaceIndex != -1) {
						carriageReturn = 1;
						lastAccepted = lastSpaceIndex - 1;
						wordBreakIdx = lastSpaceIndex + 1;
						i = lastSpaceIndex;
						width = savedWidth;
						lastSpaceIndex = -1;
						currentLine = currentLine.substring(0, (lastAccepted - lineStart) + 1);
					} else {
						// Saut de ligne normal
						carriageReturn = 1;
						wordBreakIdx = i + 2;
						i += 1;
						lastSpaceIndex = -1;
						if (lineMode == 3) {
							lineMode = 0; // Réinitialiser après saut de ligne justifié
						}
					}
				}
			}
			// Gestion du séparateur de mot
			else if (ch == breakChar && i < textLen - 1) {
				if (width > maxWidth && lastSpaceIndex != -1) {
					carriageReturn = 1;
					lastAccepted = lastSpaceIndex - 1;
					wordBreakIdx = lastSpaceIndex;
					i = lastSpaceIndex;
					width = savedWidth;
					lastSpaceIndex = -1;
					currentLine = currentLine.substring(0, (lastAccepted - lineStart) + 1);
				} else {
					carriageReturn = 1;
					wordBreakIdx = i;
					lastSpaceIndex = -1;
					if (lineMode == 3) {
						lineMode = 0; // Réinitialiser après brisure justifiée
					}
				}
			}

			// Traitement final du caractère et de la ligne
			if (carriageReturn != 0 || i == textLen - 1) {
				// Ajouter le caractère s'il n'a pas été ajouté
				if (carriageReturn == 0) {
					currentLine = (new StringBuffer()).append(currentLine).append(ch).toString();
				}

				// Stocker la ligne
				lines[currentLineIdx] = currentLine;
				currentLineIdx++;

				// Réinitialiser pour la prochaine ligne
				lineMode = mode;
				width = 0;
				carriageReturn = 0;
				lineStart = wordBreakIdx;
				currentLine = "";
			} else {
				// Accumuler la largeur et le caractère
				currentLine = (new StringBuffer()).append(currentLine).append(ch).toString();
				width += charWidth;
			}

			// Ajouter l'espacement entre caractères
			width += useFixedWidth;
		}

		return lines;
	}

	/**
	 * The width is (n-1)*spacing plus the glyph widths; "ab" with widths 5 and 6 and spacing 1
	 * gives 12. An empty string gives -charSpacing. fontFlag selects the large font.
	 */
	public final int measureText(String text, int charSpacing, boolean fontFlag) {
		int length = text.length();
		int totalWidth = (length - 1) * charSpacing;
		if (fontFlag) {
			for (int i = 0; i < length; i++) {
				int ch = text.charAt(i) & 0xff;
				totalWidth += gridCells[ch];
			}
		} else {
			for (int i = 0; i < length; i++) {
				int ch = text.charAt(i) & 0xff;
				totalWidth += cellStates[ch];
			}
		}
		return totalWidth;
	}

	/**
	 * Chars reached while offsetX is still negative are treated as scrolled off and skipped.
	 * Visible chars are then added while maxWidth stays non-negative. With offsetX -7 and 7-pixel
	 * chars, the first char is skipped.
	 */
	public final String clipText(String text, int offsetX, int charSpacing, int fontType, int maxWidth) {
		int textLen;
		byte[] fontCells = cellStates;
		String result = null;
		if ((textLen = text.length()) <= 0)
			return "";
		result = "";
		if (fontType <= 4)
			fontCells = gridCells;
		for (int i = 0; i < textLen; i++) {
			char ch = text.charAt(i);
			int charWidth = fontCells[ch & 0xff] + charSpacing;
			if (offsetX >= 0) {
				maxWidth -= charWidth;
				if (maxWidth < 0)
					break;
				result = (new StringBuffer()).append(result).append(ch).toString();
			}
			offsetX += charWidth;
		}
		return result;
	}

	/**
	 * Returns the first non-negative offset reached, that is the position of the first visible
	 * char, or 0 if there is none. Starting at -10 with 7-pixel chars, the offset goes -10, -3, 4,
	 * so 4 is returned at the third char.
	 */
	public final int fitCharCount(String text, int offsetX, int charSpacing, int fontType) {
		int textLen;
		byte[] fontCells = cellStates;
		if ((textLen = text.length()) <= 0)
			return 0;
		if (fontType <= 4)
			fontCells = gridCells;
		for (int i = 0; i < textLen; i++) {
			char ch = text.charAt(i);
			int charWidth = fontCells[ch & 0xff] + charSpacing;
			// Renvoie le premier décalage positif atteint
			if (offsetX >= 0)
				return offsetX;
			offsetX += charWidth;
		}
		return 0;
	}

}
