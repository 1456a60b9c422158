/*
 * Text box drawn with GameCanvas's bitmap fonts: the dialogs, info pages and results (the canvas's
 * panel) and the one-line description strip of the list screens 52, 53 and 54 (bodyText). setText
 * stores the box and the font, alignment and mode codes of drawText, then setContent wraps the
 * text to the box width with wrapText (a literal \N breaks a line) and centres the block
 * vertically in the box. Mode 4 starts with no line shown, and the caller reveals the lines by
 * raising visibleLines; mode 1 keeps the text on one line; any other mode shows every line.
 * update runs once a frame and scrolls a text that does not fit, and paint draws it.
 */
import javax.microedition.lcdui.Graphics;

public final class Panel {
    private final GameCanvas owner;
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * drawText codes: fontType 4 or below is the large font, charSpacing is added between chars,
     * align 0 is left, 1 centre, 2 right.
     */
    private int fontType;
    private int charSpacing;
    private int align;
    private int mode;
    /**
     * Line pitch: the glyph height of the font plus bottomMargin.
     */
    int lineHeight;
    /**
     * Blank pixels under the glyphs of each line, 3. The last line's is not counted in
     * measure(false); screens 59 and 62 keep the same gap between the info sprite and the hint.
     */
    int bottomMargin = 3;
    String[] lines;
    /**
     * Lines drawn counting from the first; lines.length unless mode 4 started it at 0.
     */
    int visibleLines;
    /**
     * Lines the box holds at once, at most lines.length.
     */
    private int rows;
    private int top;
    /**
     * How far the one-line text of mode 1 is wider than the box, in pixels.
     */
    private int overflow;
    /**
     * First line drawn, or in mode 1 the pixels the text has moved left.
     */
    private int scroll;
    private int timer;

    public Panel(GameCanvas owner) {
        this.owner = owner;
    }

    public void setText(String text, int x, int y, int w, int h, int fontType, int charSpacing, int align, int mode) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.fontType = fontType;
        this.charSpacing = charSpacing;
        this.align = align;
        this.mode = mode;
        setContent(text);
    }

    /**
     * New text for the same box; the scroll starts again from the beginning.
     */
    public void setContent(String text) {
        int glyphHeight = (fontType <= 4) ? owner.largeFontHeight : owner.smallFontHeight;
        lineHeight = glyphHeight + bottomMargin;
        lines = (mode == 1) ? new String[] {text} : owner.wrapText(text, w, fontType, charSpacing, 0, (char) 0);
        visibleLines = (mode == 4) ? 0 : lines.length;
        // n lines take n * lineHeight - bottomMargin pixels, so (h + bottomMargin) / lineHeight fit.
        rows = (h + bottomMargin) / lineHeight;
        if (rows > lines.length) {
            rows = lines.length;
        }
        overflow = (mode == 1) ? owner.textWidth(text, charSpacing, fontType <= 4) - w : 0;
        scroll = 0;
        timer = 0;
        top = y + (h - measure(false) >> 1);
    }

    /**
     * true gives the y of the first line, false the height of the lines the box shows; both are
     * fixed by setText, so a frame drawn around them does not move while lines are revealed.
     */
    public int measure(boolean topEdge) {
        if (topEdge) {
            return top;
        }
        return (rows > 0) ? rows * lineHeight - bottomMargin : 0;
    }

    /**
     * A one-line text wider than the box slides left 2 pixels a frame until its end shows; a text
     * with more shown lines than the box holds moves up one line every 25 frames until its last
     * line shows. Both wait 40 frames (2 seconds) at each end, then start again from the
     * beginning.
     */
    public void update() {
        int end = (mode == 1) ? overflow : visibleLines - rows;
        if (end > 0 && ++timer > ((scroll == 0 || scroll >= end) ? 40 : (mode == 1) ? 0 : 25)) {
            timer = 0;
            scroll = (scroll >= end) ? 0 : scroll + ((mode == 1) ? 2 : 1);
        }
    }

    public void paint(Graphics g) {
        if (mode == 1 && overflow > 0) {
            // drawText cannot be clipped from outside, so only the chars that start inside the box
            // after the shift and fit in it are drawn, from where the first of them starts.
            int start = owner.fitCharCount(lines[0], -scroll, charSpacing, fontType);
            owner.drawText(g, owner.clipText(lines[0], -scroll, charSpacing, fontType, w - start), x + start, top, charSpacing, fontType, 0, 0);
            return;
        }
        for (int i = scroll; i < visibleLines && i < scroll + rows; i++) {
            owner.drawText(g, lines[i], x, top + (i - scroll) * lineHeight, charSpacing, fontType, align,
                    w - owner.textWidth(lines[i], charSpacing, fontType <= 4));
        }
    }
}
