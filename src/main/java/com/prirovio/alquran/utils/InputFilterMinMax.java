package com.prirovio.alquran.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Min and max number filter for EditText
 */
public class InputFilterMinMax implements InputFilter {
    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Inclusive range; min and max may be given in either order.
     */
    private boolean isInRange(int bound, int otherBound, int value) {
        return otherBound > bound ? value >= bound && value <= otherBound : value >= otherBound && value <= bound;

    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The candidate is the text as the edit leaves it: the inserted text replaces
            // dest[dstart, dend), so "5" typed before "1" tests 51. Unparsable text is rejected.
            int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
            if (isInRange(min, max, input)) return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return "";
    }
}
