package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for Bluetooth ESC/POS receipt printers (devices), in place of Robolectric's
 * BluetoothSocket shadow. An RFCOMM connection to an address that it serves takes everything
 * that it is sent; one to any other address is refused, as by a printer that is off. When the
 * connection closes, what it got (ESC @, GS v 0 raster blocks, ESC d feeds, GS V cuts) is drawn
 * as a PNG of the printout under -Dprintouts (target/printouts), cuts as red lines.
 */
@Implements(BluetoothSocket.class)
public class BluetoothPrinter extends ShadowBluetoothSocket {
    /** Dots that one line of an ESC d feed takes. */
    private static final int LINE_DOTS = 30;
    private static final Map<String, ByteArrayOutputStream> printers = new HashMap<>();
    private static int printouts;

    private String address;
    private ByteArrayOutputStream connection;

    /** Switches on a printer at this address. */
    public static synchronized void serve(String address) {
        printers.put(address, new ByteArrayOutputStream());
    }

    /** Everything that the printer at this address was sent. */
    public static synchronized byte[] received(String address) {
        return printers.get(address).toByteArray();
    }

    @Resetter
    public static synchronized void reset() {
        printers.clear();
    }

    @Implementation
    protected void connect() throws IOException {
        synchronized (BluetoothPrinter.class) {
            if (!printers.containsKey(address)) {
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
        }
        connection = new ByteArrayOutputStream();
        super.connect();
    }

    @Implementation
    protected OutputStream getOutputStream() {
        ByteArrayOutputStream printer = printers.get(address);
        return new OutputStream() {
            @Override public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override public void write(byte[] b, int off, int len) throws IOException {
                if (connection == null) throw new IOException("socket closed");
                synchronized (BluetoothPrinter.class) {
                    connection.write(b, off, len);
                    printer.write(b, off, len);
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (connection != null) {
            File png = new File(System.getProperty("printouts", "target/printouts"),
                address.replace(':', '-') + "-" + (++printouts) + ".png");
            png.getParentFile().mkdirs();
            ImageIO.write(new Printout(connection.toByteArray()).image(), "png", png);
            System.out.println("printer " + address + ": printout " + png);
            connection = null;
        }
        super.close();
    }

    /** Gives each RFCOMM socket its own connection to the device's address. */
    @Implements(BluetoothDevice.class)
    public static class DeviceStandIn extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            super.createRfcommSocketToServiceRecord(uuid); // checks the Bluetooth permission
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ((BluetoothPrinter) Shadow.extract(socket)).address = device.getAddress();
            return socket;
        }
    }

    /** What a stream of ESC/POS commands puts on paper: raster rows, fed lines and cuts. */
    public static class Printout {
        /** Each row of dots, one bit a dot as GS v 0 sends them; null for a fed blank row. */
        public final List<byte[]> rows = new ArrayList<>();
        /** The row count above each cut. */
        public final List<Integer> cuts = new ArrayList<>();
        /** The widest raster row, in dots. */
        public int width;

        public Printout(byte[] d) {
            int i = 0;
            while (i < d.length) {
                if (d[i] == 0x1D && i + 7 < d.length && d[i + 1] == 'v' && d[i + 2] == '0') {
                    int bytes = (d[i + 4] & 0xFF) | (d[i + 5] & 0xFF) << 8;
                    int height = (d[i + 6] & 0xFF) | (d[i + 7] & 0xFF) << 8;
                    i += 8;
                    width = Math.max(width, bytes * 8);
                    for (int y = 0; y < height; y++, i += bytes) rows.add(Arrays.copyOfRange(d, i, i + bytes));
                } else if (d[i] == 0x1B && i + 2 < d.length && d[i + 1] == 'd') {
                    for (int n = 0; n < (d[i + 2] & 0xFF) * LINE_DOTS; n++) rows.add(null);
                    i += 3;
                } else if (d[i] == 0x1D && i + 2 < d.length && d[i + 1] == 'V') {
                    cuts.add(rows.size());
                    i += 3;
                } else {
                    i += d[i] == 0x1B && i + 1 < d.length && d[i + 1] == '@' ? 2 : 1;
                }
            }
        }

        /** How many rows came from raster blocks, not feeds. */
        public long rasterRows() {
            return rows.stream().filter(row -> row != null).count();
        }

        /** Whether the dot at x of raster row y is black. */
        public boolean black(int x, int y) {
            byte[] row = rows.get(y);
            return row != null && x / 8 < row.length && (row[x / 8] & (0x80 >> (x % 8))) != 0;
        }

        public BufferedImage image() {
            BufferedImage image = new BufferedImage(Math.max(width, 8), Math.max(rows.size(), 1), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < rows.size(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, black(x, y) ? 0 : 0xFFFFFF);
                }
            }
            for (int cut : cuts) {
                for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, Math.min(cut, image.getHeight() - 1), Color.RED.getRGB());
            }
            return image;
        }
    }
}
