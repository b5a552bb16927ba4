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
        assertNull(filter.filter("5", 0, 1, new SpannedString("28"), 2, 2));
        assertEquals("", filter.filter("7", 0, 1, new SpannedString("28"), 2, 2));
        assertEquals("", filter.filter("0", 0, 1, new SpannedString(""), 0, 0));
        assertEquals("", filter.filter("-", 0, 1, new SpannedString(""), 0, 0));
        // bounds in either order
        assertNull(new InputFilterMinMax(7, 1).filter("7", 0, 1, new SpannedString(""), 0, 0));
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
