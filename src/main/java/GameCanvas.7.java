/*
 * Implements two widgets on top of GameContext: a scrolling vertical text menu and a character
 * editor driven by a pattern. For the menu, call initMenu once to lay out the rows, then call
 * moveSelection on each tick to take up/down keys and advance the marquee, and paintItems to draw;
 * setItem changes one row after layout. For the editor, initSegments loads pairs of value and
 * pattern buffers and places the cursors. After that, checkBreaks applies the arrow keys to the
 * first pair through stepChar and reports whether enough slots are filled, and paintSegments draws
 * the value with a blinking cursor. Both widgets read the inherited key flags and animTick, and
 * they clear the keys they consume.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends GameContext {

    public byte fontHeight2;
    public int animTick;

    /**
     * Codes searched by findIndex; the position of the first match is left in matchIndex.
     */
    private int[] itemCodes;
    private int matchIndex;

    private int frameY;
    private int frameHeight;
    private int framePadding;
    private int highlightColor;

    private int displayX;
    private int displayY;
    private int width;
    private int height;

    private int visibleRows;
    private int selectedIndex;
    private int firstVisibleIndex;
    private int scrollY;
    private int rowHeight;
    private int charWidth;
    private int style;
    private int itemSpacing;
    private int itemPadding;
    private int menuAlignment;
    private int lineSpacing;
    /**
     * Pixel width of each item's full, unclipped text; moveSelection and paintItems compare it
     * with width to decide on the marquee or an ellipsis.
     */
    private int[] itemWidth;
    /**
     * Left x of each item's drawn text, computed from the clipped text so that alignment matches
     * what is drawn.
     */
    private int[] itemX;
    private String[] menuItems;
    /**
     * Current width of each of the two highlight bars; it is reset to 0 whenever the selection
     * changes so the bars grow again.
     */
    private int barWidth;
    private int marqueeTimer;
    private int marqueeMargin;
    private int marqueeDirection;
    /**
     * Horizontal shift of the selected over-wide item; it is 0 or negative, and moves by
     * marqueeDirection once per moveSelection call.
     */
    private int marqueeOffset;
    private int marqueeStep = 2;
    private int marqueeDelay = 12;

    // Kinds of editable characters: 'd' digit, 'c' capital letter, 'l' capital letter or digit
    private String charPriority = "dcl";
    /**
     * Value buffers sit at even indices and pattern buffers at odd ones; pattern characters found
     * in charPriority mark editable slots.
     */
    private StringBuffer[] charBuffers;
    private int charSpacing;
    private int charInNoise;
    private boolean charMeasureFlag;
    /**
     * Cursor position for each buffer pair; pair k (buffers 2k and 2k+1) uses charArray[k].
     */
    private int[] charArray;
    /**
     * Completion rule read by checkBreaks: -2 means any slot is filled, -1 means all are filled, 0
     * means always complete, n > 0 means the first n editable slots are filled.
     */
    private int charOutNoise;
    private boolean blinkCursor;
    /**
     * When set, the cursor cannot move right off an empty slot, and a slot can only be cleared if
     * the next editable slot is also empty.
     */
    private boolean requireFill;

    private void initMenu(int x, int y, int width, int height, String[] items, int startYRow,
                          int menuStarterIndex, int maxVisibleRows, int alignment, int fontType,
                          int selectedIndex, int fontColor) {
        displayX = x;
        displayY = y;
        this.width = width;
        this.height = height;

        charWidth = -1;
        itemSpacing = 0;
        style = 4;
        itemPadding = 3;
        menuItems = items;
        menuAlignment = 1;
        itemX = null;
        itemWidth = null;
        barWidth = 0;
        // Row pitch is the font line plus itemPadding; two further lines of height are reserved
        // for the scroll hints when the row count is computed below.
        lineSpacing = fontHeight2;
        rowHeight = lineSpacing + itemPadding;
        marqueeMargin = measureText("W", charWidth, itemSpacing > 4 ? false : true) + 1;
        marqueeDirection = marqueeStep;
        marqueeOffset = 0;
        marqueeTimer = 0;
        this.selectedIndex = selectedIndex;
        visibleRows = 0;
        firstVisibleIndex = 0;
        itemX = new int[menuItems.length];
        itemWidth = new int[menuItems.length];

        // Rows that fit are (height - 2*lineSpacing) / rowHeight. For example, height 100,
        // lineSpacing 10 and rowHeight 13 give 80/13 = 6 rows.
        visibleRows = this.height - (lineSpacing << 1);
        visibleRows /= rowHeight;
        visibleRows = (visibleRows >= menuItems.length) ? menuItems.length : visibleRows;

        // Rather than hide a single item, show them all
        if (visibleRows + 1 == menuItems.length) {
            visibleRows = menuItems.length;
        }
        // Vertically center the visible rows
        scrollY = displayY + (this.height - visibleRows * rowHeight + itemPadding >> 1);

        for (int i = 0; i < menuItems.length; i++) {
            String item = menuItems[i];
            int ellipsisLen = measureText("...", charWidth, itemSpacing > 4 ? false : true);
            itemWidth[i] = measureText(item, charWidth, true);
            // Text as wide as the menu or wider is cut to leave room for "..."; itemWidth keeps
            // the unclipped width so the selected row can scroll it later.
            if (itemWidth[i] >= this.width) {
                item = clipText(item, 0, charWidth, itemSpacing, this.width - ellipsisLen) + "...";
            }
            if (menuAlignment == 1) {
                itemX[i] = displayX + (this.width - measureText(item, charWidth, true) >> 1);
            } else if (menuAlignment == 2) {
                itemX[i] = displayX + this.width - measureText(item, charWidth, true);
            } else {
                itemX[i] = displayX;
            }
        }

        if (this.selectedIndex >= menuItems.length) {
            this.selectedIndex = 0;
        }
        // A selection past the first page becomes the top row, but the window is pulled back so
        // the last page stays full. For example, 10 items, 6 rows and selection 7 give
        // firstVisibleIndex 4, showing items 4 to 9.
        if (this.selectedIndex >= visibleRows) {
            firstVisibleIndex = this.selectedIndex;
            if (firstVisibleIndex + visibleRows >= menuItems.length) {
                firstVisibleIndex = menuItems.length - visibleRows;
            }
        }

        // The frame starts one pixel above the first row and is padded half above and half below;
        // frameY and frameHeight are only computed here.
        frameY = scrollY - 1 - (framePadding >> 1);
        frameHeight = visibleRows * rowHeight + framePadding;
        // Leave room for the scroll hints when not all items fit
        if (visibleRows != menuItems.length) {
            frameY -= lineSpacing >> 1;
            frameHeight += lineSpacing;
        }
    }

    private void setItem(int index, String value) {
        // An index past the end is ignored; no lower bound is checked.
        if (index >= menuItems.length) {
            return;
        }

        // Restarting the highlight bars makes the changed row regrow its bars on the next paints.
        barWidth = 0;
        menuItems[index] = value;
        int ellipsisLen = measureText("...", charWidth, (itemSpacing > 4 ? false : true));
        itemWidth[index] = measureText(value, charWidth, (itemSpacing < 8));
        if (itemWidth[index] >= width) {
            value = (clipText(value, 0, charWidth, itemSpacing, width - ellipsisLen) + "...");
        }

        if (menuAlignment == 1) {
            itemX[index] = displayX
                    + ((width
                    - measureText(value, charWidth, (itemSpacing < 8))) >> 1);
            return;
        }
        if (menuAlignment == 2) {
            itemX[index] = displayX + width
                    - measureText(value, charWidth, (itemSpacing < 8));
            return;
        }
        itemX[index] = displayX;
    }

    private void moveSelection() {
        // Both the primary and the alternate up/down flags are consumed here, so one press moves
        // the selection by exactly one row.
        if (keyUp || keyUpAlt) {
            keyUp = false;
            keyUpAlt = false;
            selectedIndex--;
            barWidth = 0;
            marqueeTimer = 0;
            marqueeOffset = 0;
            marqueeDirection = marqueeStep;
            // Stepping above the window scrolls it up by one row so the selection stays visible.
            if (selectedIndex < firstVisibleIndex) {
                firstVisibleIndex--;
            }
            // At the top the selection is pinned to 0, and the bars are set straight to full size
            // (width/2 + width/16, which is 72 for a width of 128) instead of regrowing.
            if (selectedIndex < 0) {
                selectedIndex = 0;
                firstVisibleIndex = 0;
                barWidth = ((width >> 1) + (width >> 4));
            }
            if (selectedIndex < firstVisibleIndex) {
                selectedIndex = firstVisibleIndex;
            }
        } else if (keyDown || keyDownAlt) {
            keyDown = false;
            keyDownAlt = false;
            selectedIndex++;
            barWidth = 0;
            marqueeTimer = 0;
            marqueeOffset = 0;
            marqueeDirection = marqueeStep;
            // Stepping past the last visible row scrolls the window down by one.
            if (selectedIndex - firstVisibleIndex >= visibleRows) {
                firstVisibleIndex++;
            }
            // Past the last item, the selection is pinned to it and the window is set to the final
            // page, which keeps firstVisibleIndex + visibleRows equal to the item count.
            if (selectedIndex >= menuItems.length) {
                barWidth = ((width >> 1) + (width >> 4));
                selectedIndex = menuItems.length - 1;
                firstVisibleIndex = menuItems.length - visibleRows;
            }
            if (selectedIndex >= firstVisibleIndex + visibleRows) {
                selectedIndex = firstVisibleIndex + visibleRows - 1;
                barWidth = ((width >> 1) + (width >> 4));
            }
        }

        // Scroll a too long selected item back and forth after a delay
        if (itemWidth[selectedIndex] > width) {
            // The timer gives a pause of marqueeDelay+1 calls at each end, because a reversal
            // resets it. For example, with itemWidth 150, width 128 and marqueeMargin 9, the
            // offset steps 0, -2, … to -32, passes -31 and reverses, then climbs until it goes
            // above 0.
            if (marqueeTimer++ > marqueeDelay) {
                marqueeOffset -= marqueeDirection;
                if ((marqueeDirection > 0
                        && marqueeOffset < -(itemWidth[selectedIndex] - width + marqueeMargin)) || (marqueeDirection < 0 && marqueeOffset > 0)) {
                    marqueeDirection = -marqueeDirection;
                    marqueeTimer = 0;
                }
            }
        }
    }

    private void paintItems(Graphics g) {
        drawMenuFrame(g);
        for (int i = 0; i < visibleRows; i++) {
            int itemIndex = firstVisibleIndex + i;
            // Rows are placed at scrollY plus whole row pitches, counted from the window's top row
            // and not from item 0.
            int y = scrollY + (i * rowHeight);
            String item = menuItems[itemIndex];
            int offset = 0;

            if (itemWidth[itemIndex] > width) {
                // Only the selected over-wide row scrolls, using the marquee offset; other
                // over-wide rows get a static ellipsis.
                if (itemIndex == selectedIndex) {
                    offset = fitCharCount(item, marqueeOffset, charWidth, itemSpacing);
                    item = clipText(menuItems[itemIndex], marqueeOffset, charWidth, itemSpacing, width - marqueeMargin);
                } else {
                    int ellipsisLen = measureText("...", charWidth, (itemSpacing <= 4));
                    item = (clipText(item, 0, charWidth, itemSpacing, width - ellipsisLen) + "...");
                }
            }

            if (itemIndex == selectedIndex) {
                // The clip is widened to the whole screen so the swaying bars are not cut off.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(highlightColor);
                // The sine of the tick gives a small sideways sway; it is applied to both bars and
                // taken from their width twice, so each bar stays centred on its own base
                // position.
                int sway = sineWave(animTick << 4) >> (framePadding < 16 ? 7 : 6);
                g.fillRect(displayX + sway, y - 1, barWidth - (sway << 1), lineSpacing + 4);
                g.fillRect(displayX + width - barWidth + sway, y - 1, barWidth - (sway << 1), lineSpacing + 4);
                // Grow the highlight bars from both sides
                if (barWidth < (width >> 1) + (width >> 4)) {
                    barWidth += (width >> 4);
                }
                // The selected row passes style where other rows pass itemSpacing, so it is drawn
                // differently from the unselected rows.
                drawText(g, item, itemX[itemIndex] + offset, y, charWidth, style, 0, 0);
            } else {
                drawText(g, item, itemX[itemIndex], y, charWidth, itemSpacing, 0, 0);
            }
        }

        // The up hint appears only when items are hidden above, and it blinks: it is drawn during
        // ticks 4 to 7 of each 8-tick cycle.
        if (firstVisibleIndex > 0 && (animTick & 7) > 3) {
            String hint = "{";
            // This local name hides the width field, which is why the menu width is read as
            // this.width on the next line.
            int width = measureText(hint, charWidth, (itemSpacing <= 4));
            drawText(g, hint, displayX + ((this.width - width) >> 1), scrollY - lineSpacing, 0, itemSpacing, 0, 0);
        }
        // The down hint sits just under the last visible row and blinks in the same phase as the
        // up hint.
        if (firstVisibleIndex + visibleRows < menuItems.length) {
            if ((animTick & 7) > 3) {
                String hint = "}";
                int width = measureText("{", charWidth, (itemSpacing <= 4));
                drawText(g, hint, displayX + ((this.width - width) >> 1), (scrollY + (visibleRows * rowHeight) - itemPadding), 0, itemSpacing, 0, 0);
            }
        }
    }

    private void findIndex(int code) {
        // A linear search in which the first equal code wins; when nothing matches, the result
        // falls back to 0.
        for (int i = 0; i < itemCodes.length; i++) {
            if (itemCodes[i] == code) {
                matchIndex = i;
                return;
            }
        }
        matchIndex = 0;
    }

    private void initSegments(String[] menuCode, int initChar, int menuColor, int charPadding, boolean isParsing, boolean circularCheckClamp) {
        charInNoise = 0;
        charSpacing = 1;
        charOutNoise = 1;
        requireFill = true;
        charMeasureFlag = true;
        blinkCursor = true;

        charBuffers = new StringBuffer[menuCode.length];
        charArray = new int[menuCode.length >> 1];

        // The cursor is reset before each buffer is scanned, so the odd (pattern) buffer, scanned
        // second, decides the pair's cursor.
        for (int i = 0; i < menuCode.length; i++) {
            charBuffers[i] = new StringBuffer(menuCode[i]);
            int idx = (i >> 1);
            charArray[idx] = 0;
            StringBuffer mc = charBuffers[i];
            int charIndex = charArray[idx];

            // Put the cursor on the first editable character after the start
            while (++charIndex < mc.length()) {
                char c = mc.charAt(charIndex);
                for (int ci = 0; ci < charPriority.length(); ci++) {
                    if (c == charPriority.charAt(ci)) {
                        charArray[idx] = charIndex;
                        charIndex = mc.length();
                        break;
                    }
                }
                if (charIndex >= mc.length()) {
                    break;
                }
            }
        }
    }

    // Steps a character up or down through the range allowed by its kind; '_' marks an empty slot
    private static char stepChar(char menuItem, char cChar, boolean actionKey, boolean doColor) {

        // actionKey set means stepping up. Going up, a letter-or-digit slot cycles '_', A to Z, 0
        // to 9, then '_' again; going down, it runs the same cycle in reverse. When doColor is
        // false, '_' is skipped at the wrap.
        if (actionKey) {
            if (menuItem == 'd') {
                if (cChar == '_') {
                    cChar = '0';
                } else if (++cChar > '9') {
                    if (doColor) {
                        cChar = '_';
                    } else {
                        cChar = '0';
                    }
                }
            } else if (menuItem == 'c') {
                if (cChar == '_') {
                    cChar = 'A';
                } else if (++cChar > 'Z') {
                    if (doColor) {
                        cChar = '_';
                    } else {
                        cChar = 'A';
                    }
                }
            } else if (menuItem == 'l') {
                if (cChar == '_') {
                    cChar = 'A';
                } else if (cChar >= 'A' && cChar <= 'Z') {
                    if (++cChar > 'Z') {
                        cChar = '0';
                    }
                } else if (++cChar > '9') {
                    if (doColor) {
                        cChar = '_';
                    } else {
                        cChar = 'A';
                    }
                }
            }
        } else {
            if (menuItem == 'd') {
                if (cChar == '_') {
                    cChar = '9';
                } else if (--cChar < '0') {
                    if (doColor) {
                        cChar = '_';
                    } else {
                        cChar = '9';
                    }
                }
            } else if (menuItem == 'c') {
                if (cChar == '_') {
                    cChar = 'Z';
                } else if (--cChar < 'A') {
                    if (doColor) {
                        cChar = '_';
                    } else {
                        cChar = 'Z';
                    }
                }
            } else if (menuItem == 'l') {
                if (cChar == '_') {
                    cChar = '9';
                } else if (cChar >= 'A' && cChar <= 'Z') {
                    if (--cChar < 'A') {
                        if (doColor) {
                            cChar = '_';
                        } else {
                            cChar = '9';
                        }
                    }
                } else if (--cChar < '0') {
                    cChar = 'Z';
                }
            }
        }

        return cChar;
    }

    /**
     * Edits only the first pair: buffer 1 is the pattern and buffer 0 is the value, which must be
     * at least as long wherever the pattern has editable slots.
     */
    private boolean checkBreaks(int target) {
        StringBuffer string = charBuffers[1];
        StringBuffer string2 = charBuffers[0];
        int cursor = charArray[0];
        boolean doColor = true;
        // A slot may only be cleared to '_' if the next editable slot is already empty, so the
        // filled characters stay contiguous. For example, with pattern "dd", value "5_" lets '5'
        // wrap to '_', but value "57" does not.
        if (requireFill) {
            for (int ch = cursor + 1; ch < string.length(); ch++) {
                char val = string.charAt(ch);
                for (int i = 0; i < charPriority.length(); i++) {
                    if (val == charPriority.charAt(i)) {
                        doColor = string2.charAt(ch) == '_';
                        ch = string.length();
                        break;
                    }
                }
            }
        }
        if (keyUp || keyDown) {
            char p;
            // Only the primary up/down flags are read here. Down steps the character down and up
            // steps it up, and both flags are cleared afterwards.
            if (keyDown) {
                p = stepChar(string.charAt(cursor), string2.charAt(cursor), false, doColor);
            } else {
                p = stepChar(string.charAt(cursor), string2.charAt(cursor), true, doColor);
            }
            string2.setCharAt(cursor, p);
            keyDown = false;
            keyUp = false;
        }
        if (keyLeft) {
            keyLeft = false;
            // Moves the cursor to the nearest editable slot to its left; if there is none, the
            // cursor stays where it is.
            for (int ch = charArray[0]; --ch >= 0;) {
                char val = string.charAt(ch);
                for (int i = 0; i < charPriority.length(); i++) {
                    if (val == charPriority.charAt(i)) {
                        charArray[0] = ch;
                        ch = 0;
                        break;
                    }
                }
                if (ch <= 0) {
                    break;
                }
            }
        }
        if (keyRight) {
            keyRight = false;
            for (int ch = charArray[0]; ++ch < string.length();) {
                char val = string.charAt(ch);
                for (int i = 0; i < charPriority.length(); i++) {
                    if (val == charPriority.charAt(i)) {
                        // An empty slot must be filled before moving on
                        if (!requireFill || string2.charAt(charArray[0]) != '_') {
                            charArray[0] = ch;
                        }
                        ch = string.length();
                        break;
                    }
                }
                if (!(ch < string.length())) {
                    break;
                }
            }
        }
        boolean match = false;
        // For n > 0, editable slots are checked in order: an empty one before n filled ones gives
        // false, and reaching n gives true. If there are fewer than n slots, the result falls
        // through as false.
        switch (charOutNoise) {
            case -2:
                for (int i = 0; i < string.length(); i++) {
                    char c = string.charAt(i);
                    for (int j = 0; j < charPriority.length(); j++) {
                        if (c != charPriority.charAt(j) || string2.charAt(i) == '_') {
                        } else {
                            match = true;
                        }
                    }
                }
                break;
            case -1:
                match = true;
                for (int i = 0; i < string.length(); i++) {
                    char c = string.charAt(i);
                    for (int j = 0; j < charPriority.length(); j++) {
                        if (c != charPriority.charAt(j) || string2.charAt(i) != '_') {
                        } else {
                            match = false;
                        }
                    }
                }
                break;
            case 0:
                match = true;
                break;
            default:
                int count = 0;
                for (int i = 0; i < string.length(); i++) {
                    char c = string.charAt(i);
                    for (int j = 0; j < charPriority.length(); j++) {
                        if (c == charPriority.charAt(j)) {
                            if (string2.charAt(i) == '_') {
                                return false;
                            }
                            count++;
                            if (count >= charOutNoise) {
                                return true;
                            }
                            break;
                        }
                    }
                }
                break;
        }
        return match;
    }

    private String getSegmentName(int start, boolean stopAtPriority) {
        // Copies the value of pair start up to and including its first '_', then stops at the next
        // non-underscore character. For example, "AB_C" gives "AB_"; with stopAtPriority set, the
        // underscore is left out and the result is "AB".
        String str = charBuffers[start << 1].toString();
        String outStr = "";
        boolean makeStr = true;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c != '_' || makeStr == true) {
                if (makeStr == false) {
                    break;
                }

                if (c == '_') {
                    if (stopAtPriority) {
                        break;
                    }
                    makeStr = false;
                }
                outStr = (outStr + c);
            }
        }
        return outStr;
    }

    private void paintSegments(Graphics g, int tType, int startX, int startY, boolean useHint, boolean small) {
        // Only the trimmed value is drawn, so characters after the first empty slot are not shown.
        String name = getSegmentName(0, false);
        int maxLen = name.length();
        for (int i = 0; i < maxLen; i++) {
            String str = ("" + name.charAt(i));

            int charW = measureText(str, charSpacing, charMeasureFlag);
            // The character under the cursor blinks
            if (!blinkCursor || i != charArray[0] || (animTick & 7) < 4) {
                drawText(g, str, startX, startY, charSpacing, charInNoise, 0, 0);
            }
            if (charArray[0] == i) {
                String s1 = "{";
                // The markers are centred on the width of the cursor character, which was measured
                // with charSpacing.
                int thisX = startX + ((charW - measureText(s1, 0, charMeasureFlag)) >> 1);

                drawText(g, s1, thisX, (startY - fontHeight2 - 1), 0, charInNoise, 0, 0);
                drawText(g, "}", thisX, (startY + fontHeight2 + 1), 0, charInNoise, 0, 0);
            }
            startX += charW + charSpacing;
        }
    }
}
