/*
 * Builds a one-colour PNG as bytes: only the first deflated scanline holds pixels, later rows copy
 * it through the Up filter, and the IHDR, IDAT and IEND chunks each end with a CRC32.
 */
package picserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a plain solid-colour PNG (8-bit RGB, no alpha) of the given size.
 */
final class Png {
    private Png() {
    }

    /**
     * color is "#rrggbb".
     */
    static byte[] solid(int width, int height, String color) {
        int rgb = Integer.parseInt(color.substring(1), 16);
        byte r = (byte) (rgb >> 16), g = (byte) (rgb >> 8), b = (byte) rgb;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + width * 3];
                // The first row uses filter 0 with the pixel bytes; every later row uses filter 2
                // (Up) with all-zero differences, so the image compresses to almost nothing.
                for (int x = 0; x < width; x++) {
                    row[1 + x * 3] = r;
                    row[2 + x * 3] = g;
                    row[3 + x * 3] = b;
                }
                z.write(row);
                byte[] up = new byte[1 + width * 3];
                up[0] = 2;
                for (int y = 1; y < height; y++) {
                    z.write(up);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0});
            chunk(data, "IHDR", ihdr.toByteArray());
            chunk(data, "IDAT", raw.toByteArray());
            chunk(data, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        out.writeInt(body.length);
        out.write(typeBytes);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        out.writeInt((int) crc.getValue());
    }
}
