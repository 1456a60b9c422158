/*
 * Draws pieces of a game screen onto a MIDP Graphics each frame: a ten-row numbered list of names
 * and values that scrolls with arrows, a header bar whose message bounces sideways when it is too
 * wide, an animated row of rating blocks, and a frame tiled from one image around the play area.
 * The methods share animTick for blinking and growth. One-shot scroll flags are cleared as they
 * are used. Each method sets its own clip first, because the others leave narrow clips behind.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {

    private void drawItemList(Graphics g, int i) {
        // local variables
        int y = 0;
        int x = 0;
        // position
        int posy = 60 * height / 320;
        // If the scaled top (60/320 of the height) would overlap the header plus one text line,
        // the list starts 4 pixels below them; height 240 gives 45, and with headerHeight 30 and
        // fontHeight2 20 it becomes 54.
        if(posy<headerHeight+fontHeight2) posy = headerHeight + fontHeight2 + 4;
        int bw = 4 + fontHeight;
        // list bottom
        int bh = height-50;
        g.setClip(0, 30, width, height);
        
        // The shift binds looser than the minus, so this centres a 132-pixel column: width 240
        // gives 54.
        x = width - 132 >> 1;
        
        // draw up arrow
        if(scrollOffset3 > 0) {
            // A pending up request is used once and only while the offset is above zero, so this
            // path never makes the offset negative.
            if(upArrowPending) {
                upArrowPending = false;
                scrollOffset3--;
            }
            String sl2 = "{";
            drawText(g, sl2, 0, posy, 0, 20, 1, width - measureText(sl2, 0, false));
        }
        y = posy + bw;
        x += 4;
        
        // page up: scroll back by as many rows as fit on screen
        if(scrollOffset3 > 0 && pageUpPending) {
            pageUpPending = false;
            // Counts the rows that fit between the first row and the list bottom: bottom 270, y 58
            // and pitch 20 give 10 rows to jump back.
            int rows = (bh - y) / bw;
            scrollOffset3 -= rows;
            if(scrollOffset3 < 0) {
                scrollOffset3 = 0;
            }
        }
        
        // rows
        int row;
        // The list has at most ten rows, and a zero value marks its end.
        for(row = scrollOffset3; row < 10; row++) {
            if(getItemValue(row, i) == 0) {
                // Setting row to 10 makes the later ++row reach 11, so no down arrow is drawn
                // after the last entry.
                row = 10;
                break;
            }
            // num
            String snum = "" + (row+1) + ".";
            drawText(g, snum, x + 10 - measureText(snum, 1, false), y, 1, 16, 0, 0);

            // highlighted row blinks
            if(highlightIndex == row) {
                // The highlighted name shows only on ticks 0 to 2 of every 8.
                if((animTick & 7) < 3) {
                    drawText(g, getItemName(row, i), x+12, y, 1, 20, 0, 0);
                }
            } else {
                drawText(g, getItemName(row, i), x+12, y, 1, 16, 0, 0);
            }
            // value
            String sval = "" + getItemValue(row, i);
            // The value is right-aligned at the mirror of x, keeping the column centred.
            drawText(g, sval, width-x - measureText(sval, 1, false), y, 1, 16, 0, 0);
            
            // Drawing stops once the next row would start at or below the bottom, leaving row on
            // the last drawn entry; the ++row below then tests whether another row exists.
            if((y += bw) >= bh) {
                break;
            }
        }
        
        // draw down arrow
        if(++row < 10) {
            if(downArrowPending) {
                downArrowPending = false;
                // A down request is used only when rows remain below the last one drawn.
                scrollOffset3++;
            }
            String sl1 =  "}";
            drawText(g, sl1, 0, y, 0, 20, 1, width - measureText(sl1, 0, false));
        }
        
    }

    public final void drawMessage(Graphics g, String message) {


        g.setClip(0, 0, width, height);
        // bg
        if (phase != 62 && phase != 61 && phase != 19 && phase != 59 || message == "") {
            // backgroundColor2 is used in phase 50, or in phases 19, 59 and 62 when lastScreen is
            // 50; otherwise backgroundColor is used.
            g.setColor((phase != 19 && phase != 59 && phase != 62 || lastScreen != 50) && phase != 50 ? backgroundColor : backgroundColor2);

            int maxX = width;
            int maxY = height;
            g.fillRect(0, 0, maxX, maxY);
            

            // draw logo
            if (titleImage != null) {
                g.drawImage(titleImage, width - titleImage.getWidth() >> 1, 0, 20);
            }
        }
        // An empty message ends the call after the background step, so no header bar is drawn.
        if (message == "") {
            return;
        }
            
        // message box background
        int sw = width;
        int sh = headerHeight;
        if (headerImage != null) {
            // The tile width is half the image width; the left half tiles across and the right
            // half is shown at the end.
            int tw = headerImage.getWidth() >> 1;

            // num tiles
            int tiles = (width - 1) / tw;
            // This is the leftover width after whole tiles. With width 240 and tw 32 there are 7
            // tiles and 15 pixels left; the loop draws 6 tiles, then the 15-pixel piece, which
            // puts the end piece at x 207.
            int tilew = width - 1 - (tiles * tw);

            // draw left->right
            int x = 0;
            for (byte t = 1; t < tiles; t++) {
                g.setClip(x, 0, tw, tw);
                g.drawImage(headerImage, x, -1, 20);
                x += tw;
            }
            if (tilew > 0) {
                g.setClip(x, 0, tilew, tw);
                g.drawImage(headerImage, x, -1, 20);
                x += tilew;
            }
            // side wall
            g.setClip(x, 0, tw, tw);
            // Drawing at x - tw inside a tw-wide clip shows only the image's right half.
            g.drawImage(headerImage, x - tw, -1, 20);

            // adjust text width
            if (headerImage.getHeight() == 48) {
                sw -= 47;
            } else {
                sw -= 34;
            }


        } else if (phase == 19 || phase == 59 || phase == 61 || phase == 62) { // plain color
            g.setColor(backgroundColor2);
            if (lastScreen == 50) {
                sh = this.bounds.hudHeight;
            }
            g.fillRect(0, 0, width, sh);
        }

        // pos
        int textWidth = measureText(message, -1, true);
        // The shift applies after the subtraction, so the message is centred in sw.
        int sx = sw - textWidth >> 1;

        // draw text
        if (sx == 0) {
            sx += 1;
        }
        // scroll if needed
        if (textWidth > sw) {
            // pause before scroll
            if (pauseCounter++ > scrollDelay) {
                // move
                scrollPos -= scrollDir;
                // bounds
                if ((scrollDir > 0 && scrollPos < -(textWidth - sw + marginOffset)) || (scrollDir < 0 && scrollPos > 0)) {
                    // The text moves one scrollDir step per frame once the pause passes
                    // scrollDelay, and it turns at either end. With text 300 wide, sw 200 and
                    // margin 10, it moves left until below -110, then right until above 0, and
                    // pauses again at each turn.
                    scrollDir = -scrollDir;
                    pauseCounter = 0;
                }
            }

            // The start x and the visible part of the text are worked out again from scrollPos
            // every frame.
            sx = fitCharCount(message, scrollPos, -1, 4);
            message = clipText(message, scrollPos, -1, 4, sw - marginOffset);
        }

        // The text is centred vertically in the bar one pixel high; with no header image it sits
        // one pixel lower.
        int sy = ((sh - fontHeight2) >> 1) - 1;
        if (headerImage == null) {
            sy += 1;
        }
        drawText(g, message, sx, sy, -1, 4, 0, 0);
    }

    private void drawRatingBar(Graphics g, int x, int y, int max, int value, int num) {
        // count blocks (meters)
        int w = (num << 3) + (num - 1) + 4;
        int h = 12;
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(x, y, w, h);
        int sx = x;
        int sx2 = w + (x - 8);
        x += 2;
        y += 2;
        // Integer division truncates: max 100, value 59 and num 5 light 2 blocks.
        value = num * value / max;
        // grow the visible part of the bar once per animation tick
        if (barWidth < sx2 && lastAnimTick != animTick) {
            lastAnimTick = animTick;
            barWidth += sx2 / num >> 1;
        }
        for (byte i = 0; i < num; i++) {
            if (barWidth < sx2) {
                g.setClip(0, y, width, indentX);
            }
            g.setColor(borderColor);
            g.drawRect(x, y, 8 - 1, 8 - 1);

            if (i < value) {
                if (barWidth < sx2) {
                    g.setClip(sx, y, barWidth, indentX);
                }
                g.setColor(buttonY);
                g.drawRect(x + 1, y + 1, 8 - 3, 8 - 3);
                g.setColor(fillColor);
                g.fillRect(x + 2, y + 2, 8 - 4, 8 - 4);

            }
            x += 9;
        }
    }

    private void drawTiledBackground(Graphics g) {
        // The inset comes from computeSpan of the tick, shifted by 7 for small cells and by 6 for
        // 16-pixel cells, so the frame size follows animTick.
        int inset = computeSpan(animTick << 4) >> (cellPad < 16 ? 7 : 6);
        int x = ((cellPad - inset) >> 1) - (cellPad == 16 ? 3 : 2);
        int y = ((cellPad - inset) >> 1) + (cellPad == 16 ? -1 : 1);

        int xOff = width + (x << 1);
        int yOff = frameHeight + (y << 1);
        // Counts whole cells across the span and the leftover strip: width 240, x 5 and cellPad 16
        // give xOff 250, 15 cells and tx 10, so after the decrement x2 is 229.
        int w = xOff / cellPad;
        int h = yOff / cellPad;
        int tx = xOff - w * cellPad;
        int ty = yOff - h * cellPad;
        w--;
        h--;
        int gx = -x;
        int x2 = gx + w * cellPad + tx;
        int x1 = -y + frameTop;
        int y2 = x1 + h * cellPad + ty;
        // These phases fill the inside of the frame before any frame image is drawn.
        if (phase == 19 || phase == 61 || phase == 62 || phase == 59) {
            g.setClip(0, 0, width, height);
            g.setColor(backgroundColor);
            g.fillRect(gx + (cellPad >> 1), x1 + (cellPad >> 1), xOff - cellPad, yOff - cellPad);
        }
        // Without a frame image, only that fill is drawn.
        if (menuFrame == null) {
            return;
        }
  
        // corners
        g.setClip(gx, x1, cellPad, cellPad);
        // Each corner clips a single cell and offsets the image so that a different cellPad-sized
        // piece falls inside it.
        g.drawImage(menuFrame, gx, x1, 20);
        g.setClip(gx, y2, cellPad, cellPad);
        g.drawImage(menuFrame, gx - cellPad, y2 - cellPad, 20);
        g.setClip(x2, x1, cellPad, cellPad);
        g.drawImage(menuFrame, x2 - (cellPad << 1), x1, 20);
        g.setClip(x2, y2, cellPad, cellPad << 1);
        g.drawImage(menuFrame, x2 - (cellPad << 1), y2 - cellPad, 20);
        
        // top and bottom edges
        for (byte r = 1; r < w; r++) {
            gx += cellPad;
            g.setClip(gx, x1, cellPad, cellPad);
            g.drawImage(menuFrame, gx - cellPad, x1, 20);
            g.setClip(gx, y2, cellPad, cellPad);
            g.drawImage(menuFrame, gx - cellPad, y2, 20);
        }
        // A leftover strip narrower than a cell closes each edge without overlapping the corner
        // beyond it.
        if (tx > 0) {
            int edgeX = gx + cellPad;
            g.setClip(edgeX, x1, tx, cellPad);
            g.drawImage(menuFrame, edgeX - cellPad, x1, 20);
            g.setClip(edgeX, y2, tx, cellPad);
            g.drawImage(menuFrame, edgeX - cellPad, y2, 20);
        }
        // left and right edges
        int left = -x;
        for (byte r = 1; r < h; r++) {
            x1 += cellPad;
            g.setClip(left, x1, cellPad, cellPad);
            g.drawImage(menuFrame, left, x1 - cellPad, 20);
            g.setClip(x2, x1, cellPad, cellPad);
            g.drawImage(menuFrame, x2, x1 - cellPad, 20);
        }
        if (ty > 0) {
            int edgeY = x1 + cellPad;
            g.setClip(left, edgeY, cellPad, ty);
            g.drawImage(menuFrame, left, edgeY - cellPad, 20);
            g.setClip(x2, edgeY, cellPad, ty);
            g.drawImage(menuFrame, x2, edgeY - cellPad, 20);
        }
        
    }

	public byte fontHeight;
    public byte fontHeight2;
	private Image titleImage;
    private int backgroundColor;
	private int backgroundColor2;
    /**
     * Index of the first list row shown; the up, down and page-up flags move it.
     */
    private int scrollOffset3;
	public int animTick;
    private int highlightIndex;
    private boolean pageUpPending;
    private int lastScreen;
    private Layout bounds;
    private int headerHeight;
    private int frameTop;
    private int frameHeight;
    private int cellPad;
    private int indentX;
    /**
     * Revealed width of the rating bar; it only grows here.
     */
    private int barWidth;
    private int lastAnimTick;
	private int borderColor;
	private int buttonY;
	private int fillColor;
    private Image menuFrame;
	private Image headerImage;
	private int pauseCounter;
    private int marginOffset;
	/**
	 * Its sign picks the direction of the message scroll and flips at each end.
	 */
	private int scrollDir;
	private int scrollPos;
    /**
     * Number of frames the message rests at each end before it moves.
     */
    private int scrollDelay = 12;


}
