/*
 * Draws animation frames built from vector shapes and cut-outs of a sprite sheet, decoded from a
 * binary resource. load reads the frame count and walks each frame's shape records once, only to
 * note the byte position where each frame begins. It keeps the reader for later. drawFrame seeks
 * that reader to a frame's start, reads the shapes again and draws lines, rectangles, gradient
 * rectangles, triangles and clipped sheet parts, scaled by the frame's 8.8 fixed-point scale,
 * where 256 is full size. load must run before drawing, and after release every draw call returns
 * at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    private GameCanvas context;

    // Image that the image parts of the frames are clipped from
    private Image spriteSheet;

    /**
     * Reader over the whole resource; drawFrame and drawImagePart both move its position, so they
     * share one cursor.
     */
    private DataReader stream;

    /**
     * Byte position of each frame's record inside the resource.
     */
    private int[] frameOffsets;

    /**
     * Anchor offsets as stored, unscaled; getOffsetX and getOffsetY apply the frame's scale.
     */
    private int[] frameOffsetX;
    private int[] frameOffsetY;
    /**
     * Package-visible so callers can set it: 256 draws at full size, 0 makes drawFrame skip the
     * frame, and values below the frame's min scale hide its image parts.
     */
    int[] frameScales;

    /**
     * load sets 64, a quarter of full size, as the threshold below which image parts are not
     * drawn.
     */
    private int[] frameMinScales;

    public final void release() {
        spriteSheet = null;
        frameOffsets = null;
        stream = null;
        frameOffsetX = null;
        frameOffsetY = null;
        frameScales = null;
        frameMinScales = null;
    }

    public SpriteAnimation(GameCanvas ctx) {
        context = ctx;
        stream = null;
    }

    /**
     * Stored offset scaled like the shapes; e.g. offset 40 at scale 128 gives 40 * 128 >> 8 = 20.
     */
    public final int getOffsetX(int i) {
        return frameOffsetX[i] * frameScales[i] >> 8;
    }

    public final int getOffsetY(int i) {
        return frameOffsetY[i] * frameScales[i] >> 8;
    }

    public final void load(String name, Image image) {
        spriteSheet = image;

        DataReader ds = context.loadData(name);

        // One unsigned byte, so at most 255 frames.
        int frameCount = ds.readUnsignedByte();
        frameOffsets = new int[frameCount];
        frameOffsetX = new int[frameCount];
        frameOffsetY = new int[frameCount];
        frameScales = new int[frameCount];
        frameMinScales = new int[frameCount];

        for (int i = 0; i < frameCount; i++) {
            // The loop below only skips over shapes to find the next frame's start, so the byte
            // counts here must match exactly what drawFrame reads.
            frameOffsets[i] = ds.position;

            int shapeCount = ds.readUnsignedByte();
            frameOffsetX[i] = ds.readUnsignedShort();
            frameOffsetY[i] = ds.readUnsignedShort();
            frameScales[i] = 256;
            frameMinScales[i] = 64;
            for (int u = 0; u < shapeCount; u++) {
                int type;
                // Type 0 is a line: a 4-byte color and four uint16 coordinates, 12 bytes.
                if ((type = ds.readUnsignedByte()) == 0) {
                    ds.skip(12); // color, uint16, uint16, uint16, uint16
                } else if (type == 1) {
                    // color, uint16, uint16, uint16, uint16, fill type

                    ds.skip(12);
                    // A fill type above 1 is a gradient and carries a 4-byte end color.
                    if (ds.readByte() > 1) { // gradient end color
                        ds.skip(4);
                    }
                } else if (type == 2) {
                    // color, uint16, uint16, uint16, uint16, uint16, uint16, fill type

                    ds.skip(16);
                    // Any nonzero fill type carries an end color, matching drawFrame reading one
                    // for it.
                    if (ds.readByte() != 0) { // gradient end color
                        ds.skip(4);
                    }
                } else {
                    // Every other type is an image part of six uint16 fields.
                    ds.skip(8 + 2 + 2); // six uint16 values
                }
            }
        }

        // Kept so drawFrame can re-read the shapes from the recorded positions.
        stream = ds;
    }

    /**
     * Fills a triangle one scanline at a time: c2 of -1 draws solid c1, and any other value shades
     * each row from c1 at the top toward c2 at the bottom.
     */
    private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int c1, int c2) {
        int tx, ty;

        // sort vertices by y
        if (y1 > y2) {
            // Three compare-and-swap steps leave y1 <= y2 <= y3.
            tx = x2;
            ty = y2;
            x2 = x1;
            y2 = y1;
            x1 = tx;
            y1 = ty;
        }
        if (y2 > y3) {
            tx = x3;
            ty = y3;
            x3 = x2;
            y3 = y2;
            x2 = tx;
            y2 = ty;
        }
        if (y1 > y2) {
            tx = x2;
            ty = y2;
            x2 = x1;
            y2 = y1;
            x1 = tx;
            y1 = ty;
        }

        // draw polygon, x in 16.16 fixed point
        int dx12 = x2 - x1 << 16;
        int dx13 = x3 - x1 << 16;
        int dx23 = x3 - x2 << 16;
        // Row counts of the three edges; upperRows + lowerRows always equals totalRows, so the long edge spans
        // both halves.
        int upperRows = y2 - y1;
        int totalRows = y3 - y1;
        int lowerRows = y3 - y2;
        // Both edges start at the top vertex. The long edge runs from vertex 1 to vertex 3; the
        // short edge runs from 1 to 2, then from 2 to 3. Rows y1 through y3 - 1 are drawn, so the
        // bottom vertex's row is not.
        int longEdgeX = x1 << 16;
        int shortEdgeX = x1 << 16;
        int rowY = y1;

        // flat top: the short edge starts at the second vertex
        int xStep12 = 0;
        if (upperRows != 0) {
            // Per-row x step; e.g. x1 0, y1 0, x2 10, y2 10 gives (10 << 16) / 10 = 65536, one
            // pixel per row.
            xStep12 = dx12 / upperRows;
        } else {
            shortEdgeX = x2 << 16;
        }

        int xStep13 = 0;
        if (totalRows != 0) {
            xStep13 = dx13 / totalRows;
        }

        int xStep23 = 0;
        if (lowerRows != 0) {
            xStep23 = dx23 / lowerRows;
        }

        if (c2 == -1) {
            g.setColor(c1);

            while (upperRows > 0) {
                int shortX;
                int longX;
                // The edges can lie on either side, so the span starts at the smaller x. It leaves
                // out the right end pixel and is empty when both x values are equal.
                if ((longX = longEdgeX >> 16) > (shortX = shortEdgeX >> 16)) {
                    g.fillRect(shortX, rowY, longX - shortX, 1);
                } else {
                    g.fillRect(longX, rowY, shortX - longX, 1);
                }

                longEdgeX += xStep13;
                shortEdgeX += xStep12;

                upperRows--;
                rowY++;
            }

            // The lower half keeps the long edge's slope and switches the short edge to the slope
            // from vertex 2 to vertex 3.
            while (lowerRows > 0) {
                int shortX;
                int longX;
                if ((longX = longEdgeX >> 16) > (shortX = shortEdgeX >> 16)) {
                    g.fillRect(shortX, rowY, longX - shortX, 1);
                } else {
                    g.fillRect(longX, rowY, shortX - longX, 1);
                }

                longEdgeX += xStep13;
                shortEdgeX += xStep23;

                lowerRows--;
                rowY++;
            }
        } else {
            // color channels in 8.8 fixed point
            int red = (c1 & 0xFF0000) >> 8; // color
            int green = (c1 & 0xFF00); // color
            int blue = (c1 & 0xFF) << 8; // color

            int endRed = (c2 & 0xFF0000) >> 8; // color
            int endGreen = (c2 & 0xFF00); // color
            int endBlue = (c2 & 0xFF) << 8; // color

            // get the color range from two colors
            int range_r = endRed - red;
            int range_g = endGreen - green;
            int range_b = endBlue - blue;

            // divide gradient by line count
            int no_lines = upperRows + lowerRows;
            // Per-row color step; the fractional byte lets small steps add up over many rows.
            if (no_lines != 0) {
                range_r /= no_lines;
                range_g /= no_lines;
                range_b /= no_lines;
            }

            while (upperRows > 0) {
                int shortX;
                int longX;
                if ((longX = longEdgeX >> 16) > (shortX = shortEdgeX >> 16)) {
                    g.setColor(red >> 8, green >> 8, blue >> 8);
                    g.fillRect(shortX, rowY, longX - shortX, 1);
                } else {
                    g.setColor(red >> 8, green >> 8, blue >> 8);
                    g.fillRect(longX, rowY, shortX - longX, 1);
                }

                red += range_r;
                green += range_g;
                blue += range_b;

                longEdgeX += xStep13;
                shortEdgeX += xStep12;

                upperRows--;
                rowY++;
            }

            while (lowerRows > 0) {
                int shortX;
                int longX;
                if ((longX = longEdgeX >> 16) > (shortX = shortEdgeX >> 16)) {
                    g.setColor(red >> 8, green >> 8, blue >> 8);
                    g.fillRect(shortX, rowY, longX - shortX, 1);
                } else {
                    g.setColor(red >> 8, green >> 8, blue >> 8);
                    g.fillRect(longX, rowY, shortX - longX, 1);
                }

                red += range_r;
                green += range_g;
                blue += range_b;

                longEdgeX += xStep13;
                shortEdgeX += xStep23;

                lowerRows--;
                rowY++;
            }
        }
    }

    /**
     * Fills a w by h rectangle in 2-pixel bands, moving down the rows when vertical is true and
     * across the columns otherwise, with the color stepping from c1 toward c2 once per band.
     */
    private static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, boolean vertical) {
        // color channels in 8.8 fixed point
        int red = (c1 & 0xFF0000) >> 8; // color
        int green = (c1 & 0xFF00); // color
        int blue = (c1 & 0xFF) << 8; // color

        int endRed = (c2 & 0xFF0000) >> 8; // color
        int endGreen = (c2 & 0xFF00); // color
        int endBlue = (c2 & 0xFF) << 8; // color

        // get the color range from two colors
        int range_r = endRed - red;
        int range_g = endGreen - green;
        int range_b = endBlue - blue;

        if (vertical) {
            // divide gradient by number of 2-pixel bands
            int no_lines;
            // E.g. h 5 draws bands at y and y + 2 and leaves i = y + 4 = y + h - 1, so the check
            // below draws a last 1-row strip; h 4 ends with i at y + 4 and draws none.
            if ((no_lines = h >> 1) != 0) {
                range_r /= no_lines;
                range_g /= no_lines;
                range_b /= no_lines;
            }

            int i;
            for (i = y; i < h + y - 1; i += 2) {
                g.setColor(red >> 8, green >> 8, blue >> 8);
                g.fillRect(x, i, w, 2);

                red += range_r;
                green += range_g;
                blue += range_b;
            }

            if (i == y + h - 1) {
                g.setColor(red >> 8, green >> 8, blue >> 8);
                g.fillRect(x, i, w, 1);
            }
        } else {
            // divide gradient by number of 2-pixel bands
            int no_lines;
            // Same banding as above, across the width.
            if ((no_lines = w >> 1) != 0) {
                range_r /= no_lines;
                range_g /= no_lines;
                range_b /= no_lines;
            }

            int i;
            for (i = x; i < w + x - 1; i += 2) {
                g.setColor(red >> 8, green >> 8, blue >> 8);
                g.fillRect(i, y, 2, h);

                red += range_r;
                green += range_g;
                blue += range_b;
            }

            if (i == x + w - 1) {
                g.setColor(red >> 8, green >> 8, blue >> 8);
                g.fillRect(i, y, 1, h);
            }
        }
    }

    /**
     * Draws frame's shapes offset by posX, posY. Returns without drawing when nothing is loaded,
     * the frame is out of range or its scale is 0.
     */
    public final void drawFrame(Graphics g, int posX, int posY, int frame, int flags) {
        if (frameOffsets == null || stream == null || frame < 0 || frame >= frameOffsets.length) {
            return;
        }

        int scale;
        if ((scale = frameScales[frame]) == 0) {
            return;
        }

        // Seek to the frame's record; after this call the reader's position sits past this frame's
        // shapes.
        stream.position = frameOffsets[frame];

        // shapeCount, offsetX, offsetY
        int shapeCount = stream.readUnsignedByte();

        // The anchor offsets are skipped here; callers get them through getOffsetX and getOffsetY.
        stream.readUnsignedShort();
        stream.readUnsignedShort();

        for (int i = 0; i < shapeCount; i++) {
            int type = stream.readUnsignedByte();

            if (type == 0) {
                // get line color
                int color = stream.readInt();

                // get start, end position
                int x1 = stream.readUnsignedShort();
                int y1 = stream.readUnsignedShort();
                int x2 = stream.readUnsignedShort();
                int y2 = stream.readUnsignedShort();

                if (scale != 256) {
                    x1 = x1 * scale >> 8;
                    y1 = y1 * scale >> 8;
                    x2 = x2 * scale >> 8;
                    y2 = y2 * scale >> 8;
                }

                x1 += posX;
                y1 += posY;
                x2 += posX;
                y2 += posY;

                g.setColor(color);
                g.drawLine(x1, y1, x2, y2);
            } else if (type == 1) {
                // get fill color
                int color = stream.readInt();

                // get position, size
                int x1 = stream.readUnsignedShort();
                int y1 = stream.readUnsignedShort();
                // Stored sizes are one less than the drawn size.
                int w = stream.readUnsignedShort() + 1;
                int h = stream.readUnsignedShort() + 1;

                if (scale != 256) {
                    // Scaling both corners instead of the size keeps neighbouring rectangles
                    // touching; e.g. x1 10, w 21 at scale 128 gives 5 and 15, so w becomes 10.
                    int x2 = x1 + w;
                    int y2 = y1 + h;

                    int scaledX1 = x1 * scale;
                    int scaledY1 = y1 * scale;
                    int scaledX2 = x2 * scale;
                    int scaledY2 = y2 * scale;

                    scaledX1 >>= 8;
                    scaledY1 >>= 8;
                    scaledX2 >>= 8;
                    scaledY2 >>= 8;

                    x1 = scaledX1;
                    y1 = scaledY1;
                    w = scaledX2 - scaledX1;
                    h = scaledY2 - scaledY1;
                }

                x1 += posX;
                y1 += posY;

                // check if gradient
                byte fillType = stream.readByte();

                g.setColor(color);
                if (fillType == 0) {
                    // An outline covering w by h pixels, since drawRect adds one to its width and
                    // height.
                    g.drawRect(x1, y1, w - 1, h - 1);
                } else if (fillType == 1) {
                    g.fillRect(x1, y1, w, h);
                } else {
                    int endColor = stream.readInt();

                    // Fill type 2 shades down the rectangle; any other value above 1 shades across
                    // it.
                    if (fillType == 2) {
                        fillGradient(g, x1, y1, w, h, color, endColor, true);
                    } else {
                        fillGradient(g, x1, y1, w, h, color, endColor, false);
                    }
                }
            } else if (type == 2) {
                // get triangle color
                int color = stream.readInt();

                // get the three corners
                int ax = stream.readUnsignedShort();
                int ay = stream.readUnsignedShort();

                int bx = stream.readUnsignedShort();
                int by = stream.readUnsignedShort();

                int cx = stream.readUnsignedShort();
                int cy = stream.readUnsignedShort();

                if (scale != 256) {
                    ax = ax * scale >> 8;
                    ay = ay * scale >> 8;

                    bx = bx * scale >> 8;
                    by = by * scale >> 8;

                    cx = cx * scale >> 8;
                    cy = cy * scale >> 8;
                }

                ax += posX;
                ay += posY;

                bx += posX;
                by += posY;

                cx += posX;
                cy += posY;

                byte fillType = stream.readByte();

                // Fill type 0 draws a solid triangle; any other value reads an end color and
                // shades it.
                if (fillType == 0) {
                    fillTriangle(g, ax, ay, bx, by, cx, cy, color, -1);
                } else {
                    fillTriangle(g, ax, ay, bx, by, cx, cy, color, stream.readInt());
                }
            } else {
                // image part
                // x, y, width, height, sourceX, sourceY

                int x = stream.readUnsignedShort();
                int y = stream.readUnsignedShort();

                short width = (short) stream.readUnsignedShort();
                short height = (short) stream.readUnsignedShort();

                short srcX = (short) stream.readUnsignedShort();
                short srcY = (short) stream.readUnsignedShort();

                // do not draw image if scale is below the min value
                if (scale < frameMinScales[frame]) {
                    // All six fields were read before this skip, so the reader stays lined up with
                    // the next shape.
                    continue;
                }

                if (scale != 256) {
                    // Scales about the part's centre so only its position shrinks, not the pixels;
                    // e.g. x 100, width 20, scale 128 gives (110 * 128 >> 8) - 10 = 45.
                    x = (x + (width >> 1)) * scale >> 8;
                    y = (y + (height >> 1)) * scale >> 8;

                    x -= width >> 1;
                    y -= height >> 1;
                }

                x += posX;
                y += posY;

                // Set Clip
                g.setClip(x, y, width, height);
                // The clip keeps only the width by height window; shifting the whole sheet by srcX,
                // srcY brings the wanted source area under it.
                g.drawImage(spriteSheet, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                // Puts the clip back to the whole canvas for the shapes and drawing that follow.
                g.setClip(0, 0, context.width, context.height);
            }
        }
    }

    /**
     * Treats the frame's first shape as an image part and draws it at full size, ignoring
     * frameScales and frameMinScales. Unlike drawFrame, it leaves the clip set to the part's
     * rectangle on return.
     */
    public final void drawImagePart(Graphics g, int posX, int posY, int frame) {
        if (frameOffsets == null || stream == null || frame < 0 || frame >= frameOffsets.length) {
            return;
        }

        stream.position = frameOffsets[frame];

        // shapeCount, offsetX, offsetY
        stream.readUnsignedByte();

        stream.readUnsignedShort();
        stream.readUnsignedShort();

        // type of the first shape
        stream.readUnsignedByte();

        int x = stream.readUnsignedShort();
        int y = stream.readUnsignedShort();

        short width = (short) stream.readUnsignedShort();
        short height = (short) stream.readUnsignedShort();

        short srcX = (short) stream.readUnsignedShort();
        short srcY = (short) stream.readUnsignedShort();

        x += posX;
        y += posY;

        // Set Clip
        g.setClip(x, y, width, height);
        // As in drawFrame, offsetting the sheet by srcX, srcY puts the wanted area under the clip.
        g.drawImage(spriteSheet, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }
}
