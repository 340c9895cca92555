// Stand-in for a DVR's cameras (stubs/README: "Stand-in DVR"): the picture a camera shows at a given
// moment (its number and the time on its own colour), as a JPEG and as an H.264 frame made with
// jcodec, and the binary blocks the DVR puts around frames.
package com.evvavio.stubs.dvr;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

final class Frames {
    static final int WIDTH = 320;
    static final int HEIGHT = 240;
    static final String TIME = "yyyy-MM-dd HH:mm:ss";

    // 3x5 glyphs, row by row, so that no font is needed on a headless machine
    private static final String CHARS = "0123456789:-. ";
    private static final String[] GLYPHS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
            "000010000010000", "000000111000000", "000000000000010", "000000000000000"};

    private Frames() {
    }

    /** RGB pixels of camera {@code number}: its colour, its number large, and the time (tenths with {@code tenths}). */
    static int[] draw(int number, int rgb, long millis, boolean tenths) {
        int[] px = new int[WIDTH * HEIGHT];
        java.util.Arrays.fill(px, rgb);
        text(px, String.valueOf(number), 24, 24, 16);
        String time = new SimpleDateFormat(TIME).format(new Date(millis));
        if (tenths) time += "." + (millis % 1000) / 100;
        text(px, time, 8, 200, 3);
        return px;
    }

    private static void text(int[] px, String s, int x, int y, int scale) {
        for (int i = 0; i < s.length(); i++) {
            String g = GLYPHS[Math.max(0, CHARS.indexOf(s.charAt(i)))];
            for (int k = 0; k < 15; k++) {
                if (g.charAt(k) != '1') continue;
                int gx = x + (i * 4 + k % 3) * scale, gy = y + (k / 3) * scale;
                for (int dy = 0; dy < scale; dy++)
                    for (int dx = 0; dx < scale; dx++)
                        if (gx + dx < WIDTH && gy + dy < HEIGHT) px[(gy + dy) * WIDTH + gx + dx] = 0xFFFFFF;
            }
        }
    }

    static byte[] jpeg(int[] px, int quality) throws IOException {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, WIDTH, HEIGHT, px, 0, WIDTH);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    /** One H.264 IDR frame (Annex-B, with SPS and PPS), so that any frame can be decoded alone. */
    static byte[] h264(int[] px) {
        Picture rgb = Picture.create(WIDTH, HEIGHT, ColorSpace.RGB);
        byte[] d = rgb.getPlaneData(0);
        for (int i = 0; i < px.length; i++) {
            d[3 * i] = (byte) (((px[i] >> 16) & 0xFF) - 128);
            d[3 * i + 1] = (byte) (((px[i] >> 8) & 0xFF) - 128);
            d[3 * i + 2] = (byte) ((px[i] & 0xFF) - 128);
        }
        Picture yuv = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420);
        ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420).transform(rgb, yuv);
        ByteBuffer out = H264Encoder.createH264Encoder().encodeIDRFrame(yuv, ByteBuffer.allocate(WIDTH * HEIGHT * 3));
        byte[] b = new byte[out.remaining()];
        out.get(b);
        return b;
    }

    /** 40-byte frame header: payload size (LE int) at 0, codec tag "264K" at 16, timing word at 24 (bit 31 + milliseconds). */
    static byte[] frameHeader(int size, long millis) {
        ByteBuffer b = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, size);
        b.position(16);
        b.put("264K".getBytes());
        b.putInt(24, 0x80000000 | (int) (millis % 1000));
        return b.array();
    }

    /** 40-byte live group header: group size (LE int) at 0, time (LE double, seconds since 1970) at 12, no trailer (byte 32 = 0). */
    static byte[] groupHeader(int total, long millis) {
        ByteBuffer b = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, total);
        b.putDouble(12, millis / 1000.0);
        return b.array();
    }

    /** 30-byte time block: "yyyy-MM-dd HH:mm:ss, " and the frame number in 9 digits. */
    static byte[] timeBlock(long millis, int frame) {
        return String.format("%s, %09d", new SimpleDateFormat(TIME).format(new Date(millis)), frame).getBytes();
    }
}
