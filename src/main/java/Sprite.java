/*
 * Holds an image either as an ARGB pixel array or as an immutable Image and draws, crops, scales
 * and recolours it. Pixel sprites build their Image lazily on the first non-direct draw, and only
 * recolorPixels rebuilds it, so other pixel edits after that draw do not show through drawRegion.
 * Sprites decoded with mutable false keep only the Image, so copying, recolouring and dithering do
 * nothing on them, and they cannot be a scaling source.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Row-major ARGB, indexed x + y * width.
     */
    public int[] pixels;
    public Image image;
    public short width;
    public short height;

    /**
     * Sizes are stored as shorts; with allocate false the pixel array is dropped.
     */
    public final void setDimensions(int w, int h, boolean allocate) {
        width = (short) w;
        height = (short) h;
        if (allocate) {
            pixels = new int[width * height];
        } else {
            pixels = null;
        }
    }

    public Sprite(int w, int h) {
        setDimensions(w, h, true);
    }

    /**
     * mutable decides the form: true copies the decoded pixels into the array, false keeps the
     * Image alone.
     */
    public Sprite(byte[] data, boolean mutable) {
        Image img = Image.createImage(data, 0, data.length);
        setDimensions(img.getWidth(), img.getHeight(), mutable);
        if (mutable) {
            img.getRGB(pixels, 0, width, 0, 0, width, height);
        } else {
            pixels = null;
            image = img;
        }
    }

    /**
     * Crops a w by h region at srcX, srcY; the region must lie inside the source.
     */
    public Sprite(Sprite source, int srcX, int srcY, int w, int h) {
        setDimensions(w, h, true);
        copyFrom(source, srcX, srcY);
    }

    public Sprite(Sprite source, int w, int h) {
        setDimensions(w, h, true);

        // Nearest-neighbour scaling with 16.16 steps, e.g. 40 wide to 20 gives a step of 2 << 16,
        // taking every second source pixel.
        int xStep = (source.width << 16) / width;
        int yStep = (source.height << 16) / height;

        int srcYFixed = 0;
        for (int j = 0; j < height; j++, srcYFixed += yStep) {
            int srcXFixed = 0;
            for (int i = 0; i < width; i++, srcXFixed += xStep) {
                int color = source.pixels[(srcXFixed >> 16) + (srcYFixed >> 16) * source.width];
                pixels[i + j * width] = color;
            }
        }
    }

    public final void clear() {
        pixels = null;
        image = null;
    }

    public final void copyFrom(Sprite source, int srcX, int srcY) {
        if (pixels != null && source.pixels != null) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[x + y * width] = source.pixels[srcX + x + (srcY + y) * source.width];
                }
            }
        }
    }

    /**
     * Type 0 replaces pixels matching the target colour, type 1 scales each channel by channel /
     * 256 (128 halves 200 to 100), type 2 replaces all non-matching pixels; alpha is kept. A zero
     * regionW means the whole sprite.
     */
    public final void recolorPixels(int type, int channel0, int channel1, int channel2, int targetR, int targetG, int targetB, int regionX, int regionY, int regionW, int regionH) {
        if (pixels != null) {
            if (regionW == 0) {
                regionW = width;
                regionH = height;
            }
            for (int y = regionY; y < regionY + regionH; y++) {
                int row = y * width;
                for (int x = regionX; x < regionX + regionW; x++) {
                    // The shift is signed, but a << 24 restores the same top byte.
                    int a = (pixels[row + x] & 0xff000000) >> 24;
                    int pr = (pixels[row + x] & 0x00ff0000) >> 16;
                    int pg = (pixels[row + x] & 0x0000ff00) >> 8;
                    int pb = (pixels[row + x] & 0x000000ff);

                    switch (type) {
                        case 0:
                            if (targetR != pr || targetG != pg || targetB != pb) {
                                break;
                            }
                            pixels[row + x] = (a << 24) | (channel0 << 16) | (channel1 << 8) | (channel2);
                            break;
                        case 1:
                            pixels[row + x] = (a << 24) | ((pr * channel0 >> 8) << 16) | ((pg * channel1 >> 8) << 8) | ((pb * channel2 >> 8));
                            break;
                        case 2:
                            if (targetR == pr && targetG == pg && targetB == pb) {
                                break;
                            }
                            pixels[row + x] = (a << 24) | (channel0 << 16) | (channel1 << 8) | (channel2);
                            break;
                    }
                }
            }

            // A cached Image is rebuilt so draws show the new colours.
            if (image != null) {
                image = null;
                System.gc();
                image = Image.createRGBImage(pixels, width, height, true);
            }
        }
    }

    public final void ditherWhite() {
        if (pixels == null) {
            return;
        }

        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int r = (pixels[row + x] & 0x00ff0000) >> 16;
                int g = (pixels[row + x] & 0x0000ff00) >> 8;
                int b = (pixels[row + x] & 0x000000ff);

                // Pixels that are already near white stay as they are
                if (r >= 240 && g >= 240 && b >= 240) {
                    continue;
                }

                // Skips pixels where exactly one coordinate is odd, so a checkerboard is written:
                // (0,0) and (1,1) change, (1,0) does not.
                if ((((y & 1) != 0) || ((x & 1) != 0))
                        && (((y & 1) == 0) || ((x & 1) == 0))) {
                    continue;
                }

                // This value has a zero alpha byte: white through drawRGB without alpha,
                // transparent in an Image built with alpha.
                pixels[row + x] = 0xffffff;
            }
        }
    }

    /**
     * Fills frames around frames[refIdx] at size ref * (count - j + refIdx) / count, at least 1
     * pixel: with count 6 and refIdx 0, frame 1 is 5/6 and frame 5 is 1/6; frames before refIdx
     * come out larger.
     */
    public static final void createScaledCopies(Sprite[] frames, int refIdx, int count) {
        for (int j = 0; j < count; j++) {
            if (j == refIdx) {
                continue;
            }

            int newW;
            if ((newW = frames[refIdx].width * (count - j + refIdx) / count) == 0) {
                newW = 1;
            }
            int newH;
            if ((newH = frames[refIdx].height * (count - j + refIdx) / count) == 0) {
                newH = 1;
            }
            frames[j] = new Sprite(frames[refIdx], newW, newH);
        }
    }

    public final void drawRegionClipped(Graphics g, int regionX, int regionY, int x, int y, int w, int h, int transform, boolean direct) {
        int cX = g.getClipX();
        int cY = g.getClipY();
        int cW = g.getClipWidth();
        int cH = g.getClipHeight();

        // Skips drawing only when the rectangle is wholly outside the clip.
        if (x > cX + cW || x + w <= cX || y > cY + cH || y + h <= cY) {
            return;
        }

        if (pixels != null) {
            // Direct drawing copies pixels with drawRGB, ignoring transform and alpha; otherwise
            // the lazily built Image is drawn with the transform.
            if (direct) {
                g.drawRGB(pixels, regionX + regionY * width, width, x, y, w, h, false);
            } else {
                if (image == null) {
                    image = Image.createRGBImage(pixels, width, height, true);
                }
                g.drawRegion(image, regionX, regionY, w, h, transform, x, y, 0);
            }
        } else {
            g.drawRegion(image, regionX, regionY, w, h, transform, x, y, 0);
        }
    }

    public final void draw(Graphics g, int x, int y, int transform, boolean direct) {
        drawRegionClipped(g, 0, 0, x, y, width, height, transform, direct);
    }

    public static final void drawImageRegion(Graphics g, Image image, int x_src, int y_src, int x_dest, int y_dest, int width, int height, int transform) {
        // Anchor 0 is treated as top left.
        g.drawRegion(image, x_src, y_src, width, height, transform, x_dest, y_dest, 0);
    }
}
