package apistub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The bytes of the files the stand-in server hands out under /files/NAME, made in code (no binary
 * file is shipped) from the name alone, plus a title for PDFs, so they are the same on every run:
 * .png a real 64x64 solid-colour PNG (colour from the name); .wav a real 3-second 8 kHz tone
 * (pitch from the name); .pdf a real one-page PDF showing the title; .mp4 an MP4 "ftyp" box and a
 * 4 KB "free" box of filler: not playable (no movie box), it stands in for a video to download.
 */
final class FileBytes {

    /** The content type for a file name, or null when its extension is not served here. */
    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        return switch (ext) {
            case "png" -> "image/png";
            case "wav" -> "audio/wav";
            case "pdf" -> "application/pdf";
            case "mp4" -> "video/mp4";
            default -> null;
        };
    }

    /** The bytes for a name whose contentType is not null. */
    static byte[] bytes(String name, String title) {
        int h = name.hashCode();
        if (name.endsWith(".png")) return png(64, 0x40 + (h & 0x7f), 0x40 + ((h >> 8) & 0x7f), 0x40 + ((h >> 16) & 0x7f));
        if (name.endsWith(".wav")) return wav(220 + Math.floorMod(h, 5) * 110, 3);
        if (name.endsWith(".pdf")) return pdf(title);
        byte[] filler = new byte[4096];
        new Random(h).nextBytes(filler);
        return ByteBuffer.allocate(24 + 8 + filler.length).putInt(24).put(ascii("ftypisom")).putInt(0x200)
                .put(ascii("isommp41")).putInt(8 + filler.length).put(ascii("free")).put(filler).array();
    }

    /** A square 8-bit RGB PNG of one colour. */
    static byte[] png(int size, int r, int g, int b) {
        byte[] raw = new byte[size * (1 + 3 * size)]; // each row: filter type 0, then RGB pixels
        for (int i = 0; i < raw.length; i++) {
            int x = i % (1 + 3 * size);
            raw[i] = (byte) (x == 0 ? 0 : x % 3 == 1 ? r : x % 3 == 2 ? g : b);
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(ascii(type));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(8 + data.length + 4).putInt(data.length).put(ascii(type)).put(data)
                .putInt((int) crc.getValue()).array());
    }

    /** 8-bit mono PCM, 8000 samples a second. */
    static byte[] wav(int hz, int seconds) {
        int rate = 8000, n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(36 + n).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put(ascii("data")).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + Math.round(50 * Math.sin(2 * Math.PI * hz * i / rate))));
        return b.array();
    }

    static byte[] pdf(String title) {
        String text = title.replaceAll("[^ -~]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 16 Tf 24 100 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return ascii(pdf.toString());
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
