package com.prirovio.alquran.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN SERVER part: the recitation mirrors. A sura's zip holds one short tone (WAV) per aya,
 * aya 0 (the opening) included, named as the app names them (SSSAAA.wav); the aya counts come
 * from the app's own resources.
 */
class AudioMirror {

    private static List<Integer> ayaCounts;

    static synchronized byte[] suraZip(int sura) throws IOException {
        if (ayaCounts == null) ayaCounts = readAyaCounts();
        String missing = "," + System.getProperty("stub.audio.missing", "") + ",";
        if (sura < 1 || sura > ayaCounts.size() || missing.contains("," + sura + ",")) return null;
        try {
            Thread.sleep(Long.getLong("stub.audio.delayMs", 0));
        } catch (InterruptedException ignored) {
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int aya = 0; aya <= ayaCounts.get(sura - 1); aya++) {
                zip.putNextEntry(new ZipEntry(String.format("%03d%03d.wav", sura, aya)));
                // Tones take the place of recorded recitation. The pitch starts at 300 Hz and
                // rises 40 Hz per aya, then repeats every 12 ayas, so aya 13 sounds at 340 Hz, the
                // same as aya 1.
                zip.write(tone(300 + (aya % 12) * 40));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static List<Integer> readAyaCounts() throws IOException {
        String xml = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.res", "src/main/res/values/arrays.xml"))), StandardCharsets.UTF_8);
        String block = xml.substring(xml.indexOf("name=\"sura_aya_counts\""));
        block = block.substring(0, block.indexOf("</integer-array>"));
        List<Integer> counts = new ArrayList<>();
        Matcher m = Pattern.compile("<item>(\\d+)</item>").matcher(block);
        while (m.find()) counts.add(Integer.parseInt(m.group(1)));
        return counts;
    }

    /** 0.2 s of a sine tone, 8 kHz mono 16-bit PCM. */
    private static byte[] tone(int hz) {
        int rate = 8000, n = rate / 5;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        return Arrays.copyOf(b.array(), b.capacity());
    }
}
