package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the content server's media files (not product code): page images, covers and
 * pictures drawn with java.awt as a solid colour with text, a tiny mp3 and mp4, and an HTML
 * package zip built in memory.
 */
final class Media {

    private Media() {
    }

    /**
     * A width x height picture of one colour with a big first line, smaller lines under it and
     * outlined boxes ({x, y, w, h}); scaled to targetWidth when it is positive and smaller.
     */
    static byte[] picture(String format, int width, int height, Color colour, int[][] boxes, int targetWidth,
                          String... lines) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        for (int[] box : boxes) {
            g.drawRect(box[0], box[1], box[2], box[3]);
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, height / 5)));
        g.drawString(lines[0], width / 10, height / 2);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(10, height / 30)));
        for (int i = 1; i < lines.length; i++) {
            g.drawString(lines[i], width / 10, height / 2 + i * height / 18);
        }
        g.dispose();
        return encode(scaled(image, targetWidth), format);
    }

    private static BufferedImage scaled(BufferedImage image, int targetWidth) {
        if (targetWidth <= 0 || targetWidth >= image.getWidth()) {
            return image;
        }
        int targetHeight = Math.max(1, image.getHeight() * targetWidth / image.getWidth());
        BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, targetWidth, targetHeight, null);
        g.dispose();
        return scaled;
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, out)) {
            throw new IOException("no ImageIO writer for " + format);
        }
        return out.toByteArray();
    }

    /** About a second of silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz). */
    static byte[] mp3() {
        int frameLength = 417;
        byte[] bytes = new byte[frameLength * 38];
        for (int offset = 0; offset < bytes.length; offset += frameLength) {
            bytes[offset] = (byte) 0xFF;
            bytes[offset + 1] = (byte) 0xFB;
            bytes[offset + 2] = (byte) 0x90;
            bytes[offset + 3] = (byte) 0x64;
        }
        return bytes;
    }

    /** An mp4 "ftyp" box and an empty "mdat" box: bytes with the right type, not a playable film. */
    static byte[] mp4() {
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        byte[] mdat = {0, 0, 0, 8, 'm', 'd', 'a', 't'};
        byte[] bytes = new byte[ftyp.length + mdat.length];
        System.arraycopy(ftyp, 0, bytes, 0, ftyp.length);
        System.arraycopy(mdat, 0, bytes, ftyp.length, mdat.length);
        return bytes;
    }

    static String html(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
    }

    /** An HTML package: a zip with index.html and its style sheet. */
    static byte[] htmlZip(String title) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write(html(title, "<link rel=\"stylesheet\" href=\"style.css\">An HTML package widget.")
                .getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("style.css"));
        zip.write("body { font-family: sans-serif; }".getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }
}
