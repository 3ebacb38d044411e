/*
 * Turns an Android Bitmap into a thermal-printer byte stream. Each entry point scales the image to
 * paperDots wide while keeping its aspect ratio, converts it to 0–255 luma, passes that through
 * applyAlgorithm to get a black/white mask, and packs the mask eight dots per byte. convert builds
 * one in-memory buffer with a single raster block followed by cut bytes. streamRasterBands writes
 * to a caller's stream in bands of rows, with optional pauses, and adds no cut. The shorter
 * convert overloads only fill in defaults.
 */
package app.melvavik.ace0f3a19e9543f7bdab809271eeb06b.printservice;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Converts a Bitmap into ESC/POS raster bytes: ESC @ to initialize, then GS v 0 blocks with one
 * bit per dot, most significant bit leftmost, 1 meaning black. convert then adds cutBytes for its
 * cut mode.
 */
public class BitmapToEscPos {

    /**
     * Ordered-dither matrix for bayerDither, indexed by y % 4 and x % 4. It holds each value from
     * 0 to 15 once.
     */
    private static final int[][] BAYER4 = {
        { 0,  8,  2, 10},
        {12,  4, 14,  6},
        { 3, 11,  1,  9},
        {15,  7, 13,  5}
    };

    /**
     * Builds a whole job in memory: init, one raster block covering every row, then the sequence
     * from cutBytes. linesBelow and dpi are passed only to cutBytes.
     */
    public static byte[] convert(Bitmap src, int paperDots,
                                 String imageMode, boolean squeeze,
                                 String cutMode, int linesBelow, int dpi) {
        int w = paperDots;
        // Height follows the source aspect ratio: a 600x400 source at 576 dots gives 400/600*576 =
        // 384 rows, and squeeze cuts that to 288. The clamp below keeps at least one row for very
        // wide sources.
        int h = (int)((float)src.getHeight() / src.getWidth() * w);
        if (squeeze) h = (int)(h * 0.75f);
        if (h < 1) h = 1;

        // Filtering is on, so downscaling blends neighbouring pixels before the gray conversion.
        Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, true);

        int[] gray = new int[w * h];
        int[] pixels = new int[w];

        for (int y = 0; y < h; y++) {
            // Copies one row at a time into the reused pixels buffer, so only a single row of ARGB
            // values is held at once.
            scaled.getPixels(pixels, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int p = pixels[x];
                int r = (p >> 16) & 0xFF;
                int g = (p >>  8) & 0xFF;
                int b =  p        & 0xFF;
                // Weighted luma whose weights sum to 1000, so the result stays within 0..255; pure
                // red (255,0,0) gives 76. Alpha is ignored.
                gray[y * w + x] = (r * 299 + g * 587 + b * 114) / 1000;
            }
        }

        boolean[] black = applyAlgorithm(gray, w, h, imageMode);

        // Each row is padded to whole bytes: 576 dots give 72 bytes, and 380 dots give 387/8 = 48.
        int bytesPerRow = (w + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // ESC @ resets the printer. GS v 0 with mode 0 then starts a raster image, followed by the
        // width in bytes and the height in rows as little-endian 16-bit pairs; 384 rows go out as
        // 0x80, 0x01.
        out.write(0x1B); out.write(0x40);
        out.write(0x1D); out.write(0x76);
        out.write(0x30); out.write(0x00);
        out.write(bytesPerRow & 0xFF);
        out.write((bytesPerRow >> 8) & 0xFF);
        out.write(h & 0xFF);
        out.write((h >> 8) & 0xFF);

        for (int y = 0; y < h; y++) {
            // A new zeroed array for each row, so bits from the previous row never carry over.
            byte[] rowData = new byte[bytesPerRow];
            for (int x = 0; x < w; x++) {
                if (black[y * w + x]) {
                    // The leftmost dot goes in the high bit: x = 10 sets byte 1 with 0x80 >> 2 =
                    // 0x20.
                    rowData[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            out.write(rowData, 0, bytesPerRow);
        }
        byte[] cut = cutBytes(cutMode, linesBelow, dpi);
        out.write(cut, 0, cut.length);

        // createScaledBitmap may return src itself when the size already matches, so only a bitmap
        // made here is recycled and the caller's src is left alone.
        if (scaled != src) scaled.recycle();
        return out.toByteArray();
    }

    /**
     * Builds the trailing feed and cut. null maps to auto, full and partial become on, and none
     * becomes off. Every mode other than off feeds and then sends GS V 0. The feed is at least 4
     * lines plus 6, or plus 8 at 300 dpi and above, capped at one byte: linesBelow 3 at 203 dpi
     * gives ESC d 10, and 300 lines gives 255.
     */
    public static byte[] cutBytes(String cutMode, int linesBelow, int dpi) {
        String normalized = cutMode == null ? "auto" : cutMode;
        if ("full".equals(normalized) || "partial".equals(normalized)) {
            normalized = "on";
        } else if ("none".equals(normalized)) {
            normalized = "off";
        }
        int feedLines = Math.max(linesBelow, 4);
        int cutterAlignmentPadding = dpi >= 300 ? 8 : 6;
        int totalFeed = Math.min(feedLines + cutterAlignmentPadding, 255);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if ("off".equals(normalized)) {
                // With cutting off, only the requested lines are fed, and a linesBelow of 0 or
                // less yields an empty array.
                if (linesBelow > 0) {
                    out.write(new byte[]{0x1B, 'd',
                        (byte) Math.min(linesBelow, 255)});
                }
            } else {
                out.write(new byte[]{0x1B, 'd', (byte) totalFeed, 0x1D, 'V', 0x00});
            }
        } catch (IOException e) { }
        return out.toByteArray();
    }

    /**
     * Writes the same image as convert, but as separate GS v 0 blocks of bandRows rows each. It
     * flushes, and optionally sleeps, after every block. Only ESC @ is sent first, and no cut
     * bytes are written here. Returns the number of bands: 100 rows with bandRows 24 give blocks
     * of 24, 24, 24, 24 and 4, so 5.
     */
    public static int streamRasterBands(OutputStream out, Bitmap src,
                                        int paperDots, String imageMode,
                                        boolean squeeze, int bandRows,
                                        int interBandDelayMs)
                                        throws IOException, InterruptedException {
        int w = paperDots;
        int h = (int)((float)src.getHeight() / src.getWidth() * w);
        if (squeeze) h = (int)(h * 0.75f);
        if (h < 1) h = 1;
        // Band height is kept within 8..255 rows, so each block's row count fits in its low byte.
        if (bandRows < 8) bandRows = 8;
        if (bandRows > 255) bandRows = 255;
        Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, true);
        int[] gray = new int[w * h];
        int[] pixels = new int[w];
        for (int y = 0; y < h; y++) {
            scaled.getPixels(pixels, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int p = pixels[x];
                int r = (p >> 16) & 0xFF;
                int g = (p >>  8) & 0xFF;
                int b =  p        & 0xFF;
                gray[y * w + x] = (r * 299 + g * 587 + b * 114) / 1000;
            }
        }
        boolean[] black = applyAlgorithm(gray, w, h, imageMode);
        int bytesPerRow = (w + 7) / 8;
        // A single row buffer is reused for every row, which is why it is cleared before each row
        // is packed.
        byte[] rowData = new byte[bytesPerRow];
        out.write(new byte[]{0x1B, 0x40});
        int bandIndex = 0;
        for (int startRow = 0; startRow < h; startRow += bandRows) {
            // The last band holds whatever rows remain.
            int rowsInBand = Math.min(bandRows, h - startRow);
            out.write(new byte[]{0x1D, 0x76, 0x30, 0x00,
                (byte) (bytesPerRow & 0xFF),
                (byte) ((bytesPerRow >> 8) & 0xFF),
                (byte) (rowsInBand & 0xFF),
                (byte) ((rowsInBand >> 8) & 0xFF)});
            for (int y = startRow; y < startRow + rowsInBand; y++) {
                Arrays.fill(rowData, (byte) 0);
                for (int x = 0; x < w; x++) {
                    if (black[y * w + x]) {
                        rowData[x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
                out.write(rowData, 0, bytesPerRow);
            }
            out.flush();
            bandIndex++;
            // The delay also runs after the last band. An InterruptedException propagates and
            // leaves a partial image on the stream.
            if (interBandDelayMs > 0) Thread.sleep(interBandDelayMs);
        }
        if (scaled != src) scaled.recycle();
        return bandIndex;
    }

    /**
     * Defaults linesBelow to 3 and dpi to 203, which cutBytes turns into a 10-line feed before the
     * cut.
     */
    public static byte[] convert(Bitmap src, int paperDots,
                                 String imageMode, boolean squeeze,
                                 String cutMode) {
        return convert(src, paperDots, imageMode, squeeze, cutMode, 3, 203);
    }

    public static byte[] convert(Bitmap src, int paperDots,
                                 String imageMode, boolean squeeze) {
        // The auto cut mode falls into the cutting branch of cutBytes.
        return convert(src, paperDots, imageMode, squeeze, "auto", 3, 203);
    }

    /**
     * Uses a fixed threshold of 127 and a cut.
     */
    public static byte[] convert(Bitmap src, int paperDots) {
        return convert(src, paperDots, "threshold-127", false, "auto");
    }

    /**
     * Picks a mask builder by mode name. null and unknown names both fall back to threshold 127,
     * and resize-only is the same threshold. The error-diffusion modes modify gray in place.
     */
    private static boolean[] applyAlgorithm(int[] gray, int w, int h, String mode) {
        if (mode == null) mode = "threshold-127";
        switch (mode) {
            case "bw":
                return applyThreshold(gray, 128);
            case "threshold-127":
            case "resize-only":
                return applyThreshold(gray, 127);
            case "dithering-sf":
                return floydSteinberg(gray, w, h);
            case "atkinson":
                return atkinson(gray, w, h);
            case "burkes":
                return burkes(gray, w, h);
            case "sierra":
                return sierra(gray, w, h);
            case "bayer":
                return bayerDither(gray, w, h);
            case "sketch":
                return sketchEdge(gray, w, h);
            case "best-contrast":
                return bestContrast(gray, w, h);
            default:
                return applyThreshold(gray, 127);
        }
    }

    private static boolean[] applyThreshold(int[] gray, int t) {
        boolean[] black = new boolean[gray.length];
        // Only values strictly below t become black: with t = 127, gray 126 prints and 127 stays
        // white.
        for (int i = 0; i < gray.length; i++) black[i] = gray[i] < t;
        return black;
    }

    /**
     * Adds err * num / den to one neighbour, skipping positions outside the image, so error at the
     * edges is dropped. Integer division truncates toward zero, so err -100 at 7/16 adds -43. The
     * sum is clamped to 0..255.
     */
    private static void addError(int[] gray, int x, int y,
                                 int w, int h, int err, int num, int den) {
        if (x < 0 || x >= w || y < 0 || y >= h) return;
        int idx = y * w + x;
        gray[idx] = Math.max(0, Math.min(255,
            gray[idx] + err * num / den));
    }

    /**
     * Scans left to right and top to bottom, quantizing each pixel at 128. Its error goes only to
     * pixels not yet visited, with weights 7, 3, 5 and 1 over 16. Gray 100 becomes black with
     * error 100, which gives the right neighbour +43.
     */
    private static boolean[] floydSteinberg(int[] gray, int w, int h) {
        boolean[] black = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                int old = gray[idx];
                int nw = old < 128 ? 0 : 255;
                black[idx] = (nw == 0);
                int err = old - nw;
                addError(gray, x+1, y,   w,h, err, 7, 16);
                addError(gray, x-1, y+1, w,h, err, 3, 16);
                addError(gray, x,   y+1, w,h, err, 5, 16);
                addError(gray, x+1, y+1, w,h, err, 1, 16);
            }
        }
        return black;
    }

    /**
     * Same scan, but with six neighbours at 1/8 each, so only six eighths of the error moves on
     * and the rest is dropped.
     */
    private static boolean[] atkinson(int[] gray, int w, int h) {
        boolean[] black = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                int old = gray[idx];
                int nw = old < 128 ? 0 : 255;
                black[idx] = (nw == 0);
                int err = old - nw;
                addError(gray, x+1, y,   w,h, err, 1, 8);
                addError(gray, x+2, y,   w,h, err, 1, 8);
                addError(gray, x-1, y+1, w,h, err, 1, 8);
                addError(gray, x,   y+1, w,h, err, 1, 8);
                addError(gray, x+1, y+1, w,h, err, 1, 8);
                addError(gray, x,   y+2, w,h, err, 1, 8);
            }
        }
        return black;
    }

    /**
     * Spreads error to seven neighbours on the current and next row, with weights 8, 4, 2, 4, 8,
     * 4, 2 adding up to 32.
     */
    private static boolean[] burkes(int[] gray, int w, int h) {
        boolean[] black = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                int old = gray[idx];
                int nw = old < 128 ? 0 : 255;
                black[idx] = (nw == 0);
                int err = old - nw;
                addError(gray, x+1,y,  w,h,err,8,32);
                addError(gray, x+2,y,  w,h,err,4,32);
                addError(gray, x-2,y+1,w,h,err,2,32);
                addError(gray, x-1,y+1,w,h,err,4,32);
                addError(gray, x,y+1,  w,h,err,8,32);
                addError(gray, x+1,y+1,w,h,err,4,32);
                addError(gray, x+2,y+1,w,h,err,2,32);
            }
        }
        return black;
    }

    /**
     * Spreads error to ten neighbours across three rows, with weights summing to 32/32; the
     * largest shares go to pixels next to the current one.
     */
    private static boolean[] sierra(int[] gray, int w, int h) {
        boolean[] black = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                int old = gray[idx];
                int nw = old < 128 ? 0 : 255;
                black[idx] = (nw == 0);
                int err = old - nw;
                addError(gray, x+1,y,  w,h,err,5,32);
                addError(gray, x+2,y,  w,h,err,3,32);
                addError(gray, x-2,y+1,w,h,err,2,32);
                addError(gray, x-1,y+1,w,h,err,4,32);
                addError(gray, x,y+1,  w,h,err,5,32);
                addError(gray, x+1,y+1,w,h,err,4,32);
                addError(gray, x+2,y+1,w,h,err,2,32);
                addError(gray, x-1,y+2,w,h,err,2,32);
                addError(gray, x,y+2,  w,h,err,3,32);
                addError(gray, x+1,y+2,w,h,err,2,32);
            }
        }
        return black;
    }

    private static boolean[] bayerDither(int[] gray, int w, int h) {
        boolean[] black = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each cell's threshold is (m + 1) * 256 / 17, so m = 0 gives 15 and m = 8 gives
                // 135. A flat mid-gray therefore prints as a repeating pattern rather than a solid
                // fill.
                int threshold = (BAYER4[y % 4][x % 4] + 1) * 256 / 17;
                black[y * w + x] = gray[y * w + x] < threshold;
            }
        }
        return black;
    }

    /**
     * Marks edges, not tone: it takes Sobel gradients over each 3x3 neighbourhood and sets black
     * where the magnitude exceeds 80. The outer border is never computed and stays white, as does
     * the whole image when w or h is under 3.
     */
    private static boolean[] sketchEdge(int[] gray, int w, int h) {
        boolean[] black = new boolean[w * h];
        for (int y = 1; y < h-1; y++) {
            for (int x = 1; x < w-1; x++) {
                int gx = -gray[(y-1)*w+(x-1)] + gray[(y-1)*w+(x+1)]
                         -2*gray[y*w+(x-1)]   + 2*gray[y*w+(x+1)]
                         -gray[(y+1)*w+(x-1)] + gray[(y+1)*w+(x+1)];
                int gy = -gray[(y-1)*w+(x-1)] -2*gray[(y-1)*w+x] -gray[(y-1)*w+(x+1)]
                         +gray[(y+1)*w+(x-1)] +2*gray[(y+1)*w+x]  +gray[(y+1)*w+(x+1)];
                int mag = (int) Math.sqrt(gx*gx + gy*gy);
                black[y * w + x] = mag > 80;
            }
        }
        return black;
    }

    /**
     * Thresholds at the mean gray of the whole image, summed in a long so large images cannot
     * overflow. Because the test is strictly below, an image of one uniform value comes out all
     * white.
     */
    private static boolean[] bestContrast(int[] gray, int w, int h) {
        long sum = 0;
        for (int v : gray) sum += v;
        int mean = (int)(sum / gray.length);
        return applyThreshold(gray, mean);
    }
}
