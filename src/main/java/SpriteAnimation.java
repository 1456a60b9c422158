import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws frames decoded from a binary shape list: lines, rectangles, triangles and clipped parts of
 * a sprite sheet, each optionally scaled by a per-frame 8.8 factor.
 */
public final class SpriteAnimation {
    private GameCanvas context;

    // Image that the image parts of the frames are clipped from
    private Image spriteSheet;

    private DataReader stream;

    /**
     * Byte position in the stream where each frame's record starts, so drawing can seek straight
     * to it.
     */
    private int[] frameOffsets;

    private int[] frameOffsetX;
    private int[] frameOffsetY;
    /**
     * Per-frame scale in 8.8 fixed point: 256 is 1.0, 128 is half size, and 0 makes drawFrame skip
     * the frame.
     */
    int[] frameScales;

    /**
     * Image parts are not drawn while the frame scale is below this value; load sets it to 64, a
     * quarter size.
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
     * Scaled offset, e.g. offset 40 at scale 128 gives 40 * 128 >> 8 = 20.
     */
    public final int getOffsetX(int i) {
        return frameOffsetX[i] * frameScales[i] >> 8;
    }

    public final int getOffsetY(int i) {
        return frameOffsetY[i] * frameScales[i] >> 8;
    }

    /**
     * Walks every frame once only to record where it starts and its offsets; the shape data is
     * skipped here and decoded again on each draw.
     */
    public final void load(String name, Image image) {
        spriteSheet = image;

        DataReader ds = context.loadData(name);

        int spriteCount = ds.readUnsignedByte();
        frameOffsets = new int[spriteCount];
        frameOffsetX = new int[spriteCount];
        frameOffsetY = new int[spriteCount];
        frameScales = new int[spriteCount];
        frameMinScales = new int[spriteCount];

        for (int i = 0; i < spriteCount; i++) {
            // Recorded before the frame's count byte is read, because drawFrame rereads that count
            // from this position.
            frameOffsets[i] = ds.position;

            int imageCount = ds.readUnsignedByte();
            frameOffsetX[i] = ds.readUnsignedShort();
            frameOffsetY[i] = ds.readUnsignedShort();
            frameScales[i] = 256;
            frameMinScales[i] = 64;
            // Each skip must match the exact byte size drawFrame reads for the same type, or every
            // later frame offset would be wrong.
            for (int u = 0; u < imageCount; u++) {
                int type;
                if ((type = ds.readUnsignedByte()) == 0) {
                    ds.skip(12); // color, uint16, uint16, uint16, uint16
                } else if (type == 1) {
                    // color, uint16, uint16, uint16, uint16, fill type

                    ds.skip(12);
                    byte boundType;
                    // Fill types 2 and 3 are gradients and carry a second 4-byte color, matching
                    // drawFrame reading one for any type other than 0 or 1.
                    if ((boundType = ds.readByte()) > 1) { // gradient end color
                        ds.skip(4);
                    }
                } else if (type == 2) {
                    // color, uint16, uint16, uint16, uint16, uint16, uint16, fill type

                    ds.skip(16);
                    byte boundType;
                    // Any nonzero fill type carries an end color, matching drawFrame reading one
                    // for it.
                    if ((boundType = ds.readByte()) != 0) { // gradient end color
                        ds.skip(4);
                    }
                } else {
                    // Image part: six 2-byte values.
                    ds.skip(8 + 2 + 2); // six uint16 values
                }
            }
        }

        // Kept so drawFrame can reposition inside the same data on each call.
        stream = ds;
    }

    /**
     * Fills a triangle one 1-pixel row at a time; c2 of -1 means a solid fill, otherwise the color
     * runs from c1 at the top row towards c2 at the bottom.
     */
    private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int c1, int c2) {
        int tx, ty;

        // sort vertices by y
        if (y1 > y2) {
            tx = x2;
            ty = y2;
            x2 = x1;
            y2 = y1;
            x1 = tx;
            y1 = ty;
        }
        // Three compare-and-swaps leave y1 <= y2 <= y3, so the upper part spans y1..y2 and the
        // lower part y2..y3.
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
        int dx1 = x2 - x1 << 16;
        int dx2 = x3 - x1 << 16;
        int dx3 = x3 - x2 << 16;
        // Row counts of the three edges; loop1 + loop3 always equals loop2, so the long edge spans
        // both halves.
        int loop1 = y2 - y1;
        int loop2 = y3 - y1;
        int loop3 = y3 - y2;
        int tempx1 = x1 << 16;
        int tempx2 = x1 << 16;
        int temy = y1;

        // flat top: the short edge starts at the second vertex
        int inv_dy2_y1 = 0;
        if (loop1 != 0) {
            // Per-row x step in 16.16, e.g. moving 10 pixels over 4 rows gives (10 << 16) / 4, 2.5
            // pixels per row.
            inv_dy2_y1 = dx1 / loop1;
        } else {
            // With no upper half this edge must begin at the second vertex, or the lower half
            // would start from the wrong x.
            tempx2 = x2 << 16;
        }

        int inv_dy3_y1 = 0;
        if (loop2 != 0) {
            inv_dy3_y1 = dx2 / loop2;
        }

        int inv_dy3_y2 = 0;
        if (loop3 != 0) {
            inv_dy3_y2 = dx3 / loop3;
        }

        if (c2 == -1) {
            g.setColor(c1);

            while (loop1 > 0) {
                int x3_;
                int x_x3;
                // Edges may cross either way, so the row starts at the smaller x; a width of 0
                // fills nothing.
                if ((x_x3 = tempx1 >> 16) > (x3_ = tempx2 >> 16)) {
                    g.fillRect(x3_, temy, x_x3 - x3_, 1);
                } else {
                    g.fillRect(x_x3, temy, x3_ - x_x3, 1);
                }

                tempx1 += inv_dy3_y1;
                tempx2 += inv_dy2_y1;

                loop1--;
                temy++;
            }

            while (loop3 > 0) {
                int x3_;
                int x_x3;
                if ((x_x3 = tempx1 >> 16) > (x3_ = tempx2 >> 16)) {
                    g.fillRect(x3_, temy, x_x3 - x3_, 1);
                } else {
                    g.fillRect(x_x3, temy, x3_ - x_x3, 1);
                }

                tempx1 += inv_dy3_y1;
                tempx2 += inv_dy3_y2;

                loop3--;
                temy++;
            }
        } else {
            // color channels in 8.8 fixed point
            int diff1_r = (c1 & 0xFF0000) >> 8; // color
            int diff1_g = (c1 & 0xFF00); // color
            int diff1_b = (c1 & 0xFF) << 8; // color

            int diff2_r = (c2 & 0xFF0000) >> 8; // color
            int diff2_g = (c2 & 0xFF00); // color
            int diff2_b = (c2 & 0xFF) << 8; // color

            // get the color range from two colors
            int range_r = diff2_r - diff1_r;
            int range_g = diff2_g - diff1_g;
            int range_b = diff2_b - diff1_b;

            // divide gradient by line count
            int no_lines = loop1 + loop3;
            if (no_lines != 0) {
                range_r /= no_lines;
                range_g /= no_lines;
                range_b /= no_lines;
            }

            while (loop1 > 0) {
                int x3_;
                int x_x3;
                if ((x_x3 = tempx1 >> 16) > (x3_ = tempx2 >> 16)) {
                    // Shifting back from 8.8 yields a 0 to 255 channel for setColor.
                    g.setColor(diff1_r >> 8, diff1_g >> 8, diff1_b >> 8);
                    g.fillRect(x3_, temy, x_x3 - x3_, 1);
                } else {
                    g.setColor(diff1_r >> 8, diff1_g >> 8, diff1_b >> 8);
                    g.fillRect(x_x3, temy, x3_ - x_x3, 1);
                }

                diff1_r += range_r;
                diff1_g += range_g;
                diff1_b += range_b;

                tempx1 += inv_dy3_y1;
                tempx2 += inv_dy2_y1;

                loop1--;
                temy++;
            }

            while (loop3 > 0) {
                int x3_;
                int x_x3;
                if ((x_x3 = tempx1 >> 16) > (x3_ = tempx2 >> 16)) {
                    g.setColor(diff1_r >> 8, diff1_g >> 8, diff1_b >> 8);
                    g.fillRect(x3_, temy, x_x3 - x3_, 1);
                } else {
                    g.setColor(diff1_r >> 8, diff1_g >> 8, diff1_b >> 8);
                    g.fillRect(x_x3, temy, x3_ - x_x3, 1);
                }

                diff1_r += range_r;
                diff1_g += range_g;
                diff1_b += range_b;

                tempx1 += inv_dy3_y1;
                tempx2 += inv_dy3_y2;

                loop3--;
                temy++;
            }
        }
    }

    /**
     * Fills a rectangle in 2-pixel bands, vertical bands stepping down rows, otherwise across
     * columns, with color moving from c1 towards c2.
     */
    private static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, boolean vertical) {
        // color channels in 8.8 fixed point
        int diff1_r = (c1 & 0xFF0000) >> 8; // color
        int diff1_g = (c1 & 0xFF00); // color
        int diff1_b = (c1 & 0xFF) << 8; // color

        int diff2_r = (c2 & 0xFF0000) >> 8; // color
        int diff2_g = (c2 & 0xFF00); // color
        int diff2_b = (c2 & 0xFF) << 8; // color

        // get the color range from two colors
        int range_r = diff2_r - diff1_r;
        int range_g = diff2_g - diff1_g;
        int range_b = diff2_b - diff1_b;

        if (vertical) {
            // divide gradient by number of 2-pixel bands
            int no_lines;
            // One step per 2-pixel band, e.g. h = 9 gives 4 steps; the zero check keeps a height
            // of 0 or 1 from dividing by zero.
            if ((no_lines = h >> 1) != 0) {
                range_r /= no_lines;
                range_g /= no_lines;
                range_b /= no_lines;
            }

            int i;
            for (i = y; i < h + y - 1; i += 2) {
                g.setColor(diff1_r >> 8, diff1_g >> 8, diff1_b >> 8);
                g.fillRect(x, i, w, 2);

                diff1_r += range_r;
                diff1_g += range_g;
                diff1_b += range_b;
            }

            // With an odd height the loop stops one row short, e.g. h = 9 draws four 2-row bands
            // and this covers the ninth row.
            if (i == y + h - 1) {
                g.setColor(diff1_r >> 8, diff1_g >> 8, diff1_b >> 8);
                g.fillRect(x, i, w, 1);
            }
        } else {
            // divide gradient by number of 2-pixel bands
            int no_lines;
            if ((no_lines = w >> 1) != 0) {
                range_r /= no_lines;
                range_g /= no_lines;
                range_b /= no_lines;
            }

            int i;
            for (i = x; i < w + x - 1; i += 2) {
                g.setColor(diff1_r >> 8, diff1_g >> 8, diff1_b >> 8);
                g.fillRect(i, y, 2, h);

                diff1_r += range_r;
                diff1_g += range_g;
                diff1_b += range_b;
            }

            if (i == x + w - 1) {
                g.setColor(diff1_r >> 8, diff1_g >> 8, diff1_b >> 8);
                g.fillRect(i, y, 1, h);
            }
        }
    }

    /**
     * Draws every shape of one frame at posX, posY; out-of-range frames, unloaded data and scale 0
     * draw nothing.
     */
    public final void drawFrame(Graphics g, int posX, int posY, int frame, int flags) {
        if (frameOffsets == null || stream == null || frame < 0 || frame >= frameOffsets.length) {
            return;
        }

        int scale;
        if ((scale = frameScales[frame]) == 0) {
            return;
        }

        // Reading order below must mirror the record layout that load skips through.
        stream.position = frameOffsets[frame];

        // imageCount, offsetX, offsetY
        int imageCount = stream.readUnsignedByte();

        stream.readUnsignedShort();
        stream.readUnsignedShort();

        for (int i = 0; i < imageCount; i++) {
            int type = stream.readUnsignedByte();

            if (type == 0) {
                // get line color
                int color = stream.readInt();

                // get start, end position
                int lx1 = stream.readUnsignedShort();
                int ly1 = stream.readUnsignedShort();
                int lx2 = stream.readUnsignedShort();
                int ly2 = stream.readUnsignedShort();

                if (scale != 256) {
                    lx1 = lx1 * scale >> 8;
                    ly1 = ly1 * scale >> 8;
                    lx2 = lx2 * scale >> 8;
                    ly2 = ly2 * scale >> 8;
                }

                lx1 += posX;
                ly1 += posY;
                lx2 += posX;
                ly2 += posY;

                g.setColor(color);
                g.drawLine(lx1, ly1, lx2, ly2);
            } else if (type == 1) {
                // get fill color
                int color = stream.readInt();

                // get position, size
                int rx1 = stream.readUnsignedShort();
                int ry1 = stream.readUnsignedShort();
                // Stored sizes are one less than the drawn size, so 0 means 1 pixel.
                int w = stream.readUnsignedShort() + 1;
                int h = stream.readUnsignedShort() + 1;

                if (scale != 256) {
                    // Scaling the far corner rather than the size keeps neighbouring rectangles
                    // touching once rounded.
                    int rx2 = rx1 + w;
                    int ry2 = ry1 + h;

                    int lx1 = rx1 * scale;
                    int ly1 = ry1 * scale;
                    int lx2 = rx2 * scale;
                    int ly2 = ry2 * scale;

                    lx1 >>= 8;
                    ly1 >>= 8;
                    lx2 >>= 8;
                    ly2 >>= 8;

                    rx1 = lx1;
                    ry1 = ly1;
                    w = lx2 - lx1;
                    h = ly2 - ly1;
                }

                rx1 += posX;
                ry1 += posY;

                // check if gradient
                byte fillType = stream.readByte();

                g.setColor(color);
                if (fillType == 0) {
                    // drawRect covers w + 1 pixels, so the outline is drawn with width - 1 to
                    // cover exactly w.
                    g.drawRect(rx1, ry1, w - 1, h - 1);
                } else if (fillType == 1) {
                    g.fillRect(rx1, ry1, w, h);
                } else {
                    // Any fill type above 1 carries a second color; 2 draws vertical bands,
                    // anything else horizontal.
                    int c = stream.readInt();

                    if (fillType == 2) {
                        fillGradient(g, rx1, ry1, w, h, color, c, true);
                    } else {
                        fillGradient(g, rx1, ry1, w, h, color, c, false);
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

                if (fillType == 0) {
                    fillTriangle(g, ax, ay, bx, by, cx, cy, color, -1);
                } else {
                    int color_end = stream.readInt();
                    fillTriangle(g, ax, ay, bx, by, cx, cy, color, color_end);
                }
            } else {
                // image part
                // x, y, width, height, sourceX, sourceY

                int sx = stream.readUnsignedShort();
                int sy = stream.readUnsignedShort();

                short width = (short) stream.readUnsignedShort();
                short height = (short) stream.readUnsignedShort();

                short ax = (short) stream.readUnsignedShort();
                short ay = (short) stream.readUnsignedShort();

                // do not draw image if scale is below the min value
                if (scale < frameMinScales[frame]) {
                    continue;
                }

                if (scale != 256) {
                    // Scales about the part's centre so only its position shrinks, not the pixels;
                    // e.g. sx 100, width 20, scale 128 gives (110 * 128 >> 8) - 10 = 45.
                    sx = (sx + (width >> 1)) * scale >> 8;
                    sy = (sy + (height >> 1)) * scale >> 8;

                    sx -= width >> 1;
                    sy -= height >> 1;
                }

                sx += posX;
                sy += posY;

                // Set Clip
                g.setClip(sx, sy, width, height);
                // The clip keeps only the width by height window; shifting the whole sheet by ax,
                // ay brings the wanted source area under it.
                g.drawImage(spriteSheet, sx - ax, sy - ay, Graphics.TOP | Graphics.LEFT);
                // Restores a full-screen clip so later drawing is not cut to this part.
                g.setClip(0, 0, context.width, context.height);
            }
        }
    }

    /**
     * Draws only the first shape of a frame, read as an image part whatever its type byte,
     * unscaled, and leaves the clip set to that part.
     */
    public final void drawImagePart(Graphics g, int posX, int posY, int frame) {
        if (frameOffsets == null || stream == null || frame < 0 || frame >= frameOffsets.length) {
            return;
        }

        stream.position = frameOffsets[frame];

        // imageCount, offsetX, offsetY
        stream.readUnsignedByte();

        stream.readUnsignedShort();
        stream.readUnsignedShort();

        // type of the first shape
        stream.readUnsignedByte();

        int sx = stream.readUnsignedShort();
        int sy = stream.readUnsignedShort();

        short width = (short) stream.readUnsignedShort();
        short height = (short) stream.readUnsignedShort();

        short ax = (short) stream.readUnsignedShort();
        short ay = (short) stream.readUnsignedShort();

        sx += posX;
        sy += posY;

        // Set Clip
        g.setClip(sx, sy, width, height);
        g.drawImage(spriteSheet, sx - ax, sy - ay, Graphics.TOP | Graphics.LEFT);
    }
}
