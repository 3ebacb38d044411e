/*
 * Checks BitmapToEscPos on small synthetic images. It covers how each image mode turns gray levels
 * into black dots and the layout of the GS v 0 raster header and the bands. It also covers the
 * feed-and-cut bytes appended after a raster. Results are read back through Printout, which
 * decodes the same command stream that a printer would receive.
 */
package app.melvavik.ace0f3a19e9543f7bdab809271eeb06b.printservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BluetoothPrinter.Printout;

@RunWith(RobolectricTestRunner.class)
public class BitmapToEscPosTest {

    /** A 64x8 image: gray `left` on the left half and `right` on the right half. */
    private static Bitmap halves(int left, int right) {
        Bitmap b = Bitmap.createBitmap(64, 8, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 64; x++) {
                // The left 32 columns take one gray level and the right 32 take the other, so any
                // change in dots shows up at columns 31 and 32.
                int g = x < 32 ? left : right;
                b.setPixel(x, y, Color.rgb(g, g, g));
            }
        }
        return b;
    }

    private static Printout print(Bitmap b, String mode) {
        // The target width of 64 equals the image width, so no scaling changes the pixels being
        // tested.
        return new Printout(BitmapToEscPos.convert(b, 64, mode, false));
    }

    private static int blackDots(Printout p) {
        int n = 0;
        for (int y = 0; y < p.rows.size(); y++) for (int x = 0; x < p.width; x++) if (p.black(x, y)) n++;
        return n;
    }

    @Test
    public void thresholdModesSplitAtTheirLevel() {
        Bitmap gray127 = halves(127, 127);
        // Gray 127 stays white under threshold-127, under resize-only, under an unknown mode and
        // under null alike.
        assertEquals(0, blackDots(print(gray127, "threshold-127")));
        assertEquals(0, blackDots(print(gray127, "resize-only")));
        assertEquals(0, blackDots(print(gray127, "no-such-mode")));
        assertEquals(0, blackDots(print(gray127, null)));
        // In bw mode the same gray 127 prints every dot black.
        assertEquals(64 * 8, blackDots(print(gray127, "bw")));
        // Mean 200: the 150 half prints black, where a fixed 127 would leave it all white.
        Printout contrast = print(halves(150, 250), "best-contrast");
        assertEquals(32 * 8, blackDots(contrast));
        assertTrue(contrast.black(31, 4) && !contrast.black(32, 4));
    }

    @Test
    public void ditheringModesSpreadTheError() {
        for (String mode : new String[] {"dithering-sf", "atkinson", "burkes", "sierra"}) {
            int black = blackDots(print(halves(127, 127), mode));
            // For gray 127 each error-spreading mode must blacken between 153 and 358 of the 512
            // dots, which is 30% to 70%.
            assertTrue(mode + " " + black, black > 64 * 8 * 3 / 10 && black < 64 * 8 * 7 / 10);
            assertEquals(mode, 64 * 8, blackDots(print(halves(0, 0), mode)));
            assertEquals(mode, 0, blackDots(print(halves(255, 255), mode)));
        }
        int[][] bayer = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};
        Printout p = print(halves(127, 127), "bayer");
        // At gray 127, bayer prints black exactly where the 4x4 matrix value is 8 or more, which
        // is half the cells.
        for (int y = 0; y < 8; y++) for (int x = 0; x < 64; x++) assertEquals(bayer[y % 4][x % 4] >= 8, p.black(x, y));
    }

    @Test
    public void sketchDrawsOnlyEdges() {
        // A flat image has no edges, so sketch prints nothing.
        assertEquals(0, blackDots(print(halves(90, 90), "sketch")));
        Printout p = print(halves(0, 255), "sketch");
        assertTrue(p.black(31, 4) && p.black(32, 4));
        // Only the two columns at the step print; the columns beside them and the top and bottom
        // rows stay white.
        assertTrue(!p.black(30, 4) && !p.black(33, 4) && !p.black(31, 0) && !p.black(31, 7));
    }

    @Test
    public void rasterHeaderCountsBytesAndRows() {
        Bitmap square = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        byte[] plain = BitmapToEscPos.convert(square, 570, "bw", false);
        // This is ESC @, then GS v 0 with 72 bytes per row (570 dots rounded up to 576) and 0x023A
        // = 570 rows, since the square is scaled to 570 wide.
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 72, 0, 0x3A, 0x02}, java.util.Arrays.copyOf(plain, 10));
        // The default cut follows the raster: "auto" with 3 lines below at 203 dpi.
        assertEquals(10 + 72 * 570 + 6, plain.length);
        // A feed of 10 lines, then GS V 0.
        assertArrayEquals(new byte[] {0x1B, 'd', 10, 0x1D, 'V', 0}, java.util.Arrays.copyOfRange(plain, plain.length - 6, plain.length));
        byte[] squeezed = BitmapToEscPos.convert(square, 64, "bw", true);
        // Byte 8 is the low byte of the row count: squeezing yields 48 rows, not the 64 of the
        // square.
        assertEquals(48, squeezed[8]);
    }

    @Test
    public void bandsCarryTheirOwnRowsAndClearedRowData() throws Exception {
        Bitmap stripes = Bitmap.createBitmap(8, 600, Bitmap.Config.ARGB_8888);
        stripes.eraseColor(Color.WHITE);
        for (int y = 0; y < 600; y += 2) for (int x = 0; x < 8; x++) stripes.setPixel(x, y, Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // 600 rows in bands of at most 255 rows give bands of 255, 255 and 90, so 3 bands.
        assertEquals(3, BitmapToEscPos.streamRasterBands(out, stripes, 8, "bw", false, 255, 0));
        byte[] sent = out.toByteArray();
        // This is 2 bytes of ESC @, an 8-byte header for each of 3 bands, and 600 rows of 1 byte
        // each (8 dots wide).
        assertEquals(2 + 3 * 8 + 600, sent.length);
        // This offset skips ESC @ and two whole bands to reach the third header's row-count byte,
        // which must read 90.
        assertEquals(90, sent[2 + 2 * (8 + 255) + 6]);
        Printout p = new Printout(sent);
        // The rows alternate black and white, so each row must carry its own data with nothing
        // left from the row before.
        for (int y = 0; y < 600; y++) assertEquals(y % 2 == 0, p.black(0, y));
    }

    @Test
    public void cutBytesFeedThenCutUnlessOff() {
        byte[] cut = {0x1B, 'd', 10, 0x1D, 'V', 0};
        for (String mode : new String[] {null, "auto", "full", "partial", "other"}) {
            // A null, unknown or cutting mode all give the same bytes: 2 lines at 203 dpi feed 10
            // lines, then a cut.
            assertArrayEquals(mode, cut, BitmapToEscPos.cutBytes(mode, 2, 203));
        }
        assertArrayEquals(new byte[] {0x1B, 'd', 14, 0x1D, 'V', 0}, BitmapToEscPos.cutBytes("full", 6, 300));
        // 6 lines at 300 dpi feed 14; 300 lines clamp to 255, the most one byte holds.
        assertArrayEquals(new byte[] {0x1B, 'd', (byte) 255, 0x1D, 'V', 0}, BitmapToEscPos.cutBytes("full", 300, 203));
        assertArrayEquals(new byte[] {0x1B, 'd', 3}, BitmapToEscPos.cutBytes("off", 3, 203));
        assertArrayEquals(new byte[] {0x1B, 'd', 3}, BitmapToEscPos.cutBytes("none", 3, 203));
        // With cutting off, only the requested lines are fed, and zero lines give no bytes at all.
        assertEquals(0, BitmapToEscPos.cutBytes("off", 0, 203).length);
    }
}
