/*
 * Checks the min–max input filter and the AndiUtil helpers for folder size, numbered names, region
 * names and spacing, run under Robolectric so that Android text classes such as SpannedString work
 * on the JVM.
 */
package com.prirovio.alquran.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void inputFilterKeepsTheBounds() {
        InputFilterMinMax filter = new InputFilterMinMax(1, 286);
        // Arguments follow InputFilter.filter: "5" typed after "28" makes 285, within 1–286, so
        // null keeps it, while "7" makes 287, so the empty string drops it.
        assertNull(filter.filter("5", 0, 1, new SpannedString("28"), 2, 2));
        assertEquals("", filter.filter("7", 0, 1, new SpannedString("28"), 2, 2));
        // A lone "0" lies below the minimum of 1.
        assertEquals("", filter.filter("0", 0, 1, new SpannedString(""), 0, 0));
        assertEquals("", filter.filter("-", 0, 1, new SpannedString(""), 0, 0));
        // bounds in either order
        assertNull(new InputFilterMinMax(7, 1).filter("7", 0, 1, new SpannedString(""), 0, 0));
        // the text as the edit leaves it: a digit typed before the others, a selection replaced
        assertEquals("", filter.filter("3", 0, 1, new SpannedString("28"), 0, 0));
        assertNull(filter.filter("9", 0, 1, new SpannedString("286"), 1, 3));
    }

    @Test
    public void aFolderSizeCountsItsSubfolders() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("audio").toFile();
        java.io.File sub = new java.io.File(dir, "001");
        sub.mkdirs();
        java.nio.file.Files.write(new java.io.File(dir, "a.zip").toPath(), new byte[2048]);
        java.nio.file.Files.write(new java.io.File(sub, "001001.mp3").toPath(), new byte[4096]);
        // 2048 + 4096 bytes = 6144 bytes, which is 6 KB, so the file inside the subfolder is
        // counted.
        assertEquals(6, AndiUtil.getDirectorySizeKb(dir));
    }

    @Test
    public void namesAndText() {
        assertEquals("007", AndiUtil.formatThreeDigits(7));
        assertEquals("114.zip", AndiUtil.threeDigitZipName(114));
        assertEquals("018.zip", AndiUtil.threeDigitZipName(18));
        assertEquals("Jakarta Selatan", AndiUtil.shortenRegionName("Kota Administrasi Jakarta Selatan"));
        assertEquals("DKI Jakarta", AndiUtil.shortenRegionName("Daerah Khusus Ibukota Jakarta"));
        assertEquals("Kab. Bogor", AndiUtil.shortenRegionName("Kabupaten Bogor"));
        assertEquals("a b c", AndiUtil.normalizeSpaces(" a\n b\t\r c  "));
        assertEquals(0, AndiUtil.splitWords("   ").length);
    }
}
