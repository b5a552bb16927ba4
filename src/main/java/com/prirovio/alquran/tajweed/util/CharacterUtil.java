/*
 * Classifies Arabic letters and marks by fixed code point sets and reads the text around an index.
 * getCodePointsAhead and getCodePointsBehind return nine-slot arrays that are zero past the text
 * edges. The find and has helpers search such arrays, with slot 0 as the letter under test and 0
 * as the not-found result. getPreviousCharacter and getNextCharacter step over space characters
 * and report -1 when only spaces remain.
 */
package com.prirovio.alquran.tajweed.util;

public class CharacterUtil {
    /**
     * Constants are boxed Characters; comparing one with an int code point unboxes it, so ==
     * compares values.
     */
    public static final Character FATHATAN = '\u064b';
    public static final Character DAMMATAN = '\u064c';
    public static final Character KASRATAN = '\u064d';
    public static final Character FATHA = '\u064e';

    public static final Character DAMMA = '\u064f';
    public static final Character INVERTED_DAMMA = '\u0657';
    public static final Character KASRA = '\u0650';
    public static final Character SUBSCRIPT_ALEF = '\u0656';
    public static final Character SUKUN = '\u0652';
    public static final Character SHADDA = '\u0651';
    public static final Character SUPERSCRIPT_ALEF = '\u0670';
    public static final Character SMALL_HIGH_DOTLESS_HEAD = '\u06e1';
    public static final Character ALEF = '\u0627';
    public static final Character ALEF_HAMZA_ABOVE = '\u0623';
    public static final Character ALEF_HAMZA_BELOW = '\u0625';
    public static final Character FIVE_POINTED_STAR = '\u066d';
    public static final Character ALEF_WASLA = '\u0671';
    public static final Character NOON = '\u0646';
    public static final Character BA = '\u0628';
    public static final Character MEEM = '\u0645';
    public static final Character JEEM = '\u062c';
    public static final Character DAL = '\u062f';

    public static final Character QAF = '\u0642';
    public static final Character TAH = '\u0637';
    public static final Character TA = '\u062a';
    public static final Character KAF = '\u0643';
    public static final Character TEH_MARBUTA = '\u0629';
    public static final Character LAM = '\u0644';
    public static final Character ALEF_MAKSURA = '\u0649';
    public static final Character FARSI_YEH = '\u06cc';
    public static final Character YEH = '\u064a';
    public static final Character THAL = '\u0630';
    public static final Character REH = '\u0631';
    public static final Character ZAIN = '\u0632';
    public static final Character MADDAH_ABOVE = '\u0653';
    public static final Character SMALL_MADDA = '\u06e4';
    public static final Character SMALL_HIGH_SAD = '\u06e2';
    public static final Character TATWEEL = '\u0640';
    public static final Character FOUR_PER_EM_SPACE = '\u2005';
    public static final Character SMALL_HIGH_LIGATURE_SAD_LAM = '\u06d6';
    public static final Character SMALL_HIGH_LIGATURE_QAF_LAM = '\u06d7';
    public static final Character SMALL_HIGH_MEEM_INITIAL = '\u06d8';
    public static final Character SMALL_LAM = '\u06d9';
    public static final Character SMALL_HIGH_JEEM = '\u06da';
    public static final Character SMALL_HIGH_THREE_DOTS = '\u06db';

    public static final Character VOWEL_SIGN_SMALL_V = '\u065a';

    public static final Character YEH_BARREE = '\u06d0';

    public static final Character SMALL_HIGH_SEEN = '\u06dc';

    public static final Character PERCENT_SIGN = '\u066a';

    public static final Character SIX_PER_EM_SPACE = '\u2006';
    public static final Character SIGN_YEH_OR_HAMZA = '\u065e';

    public static final Character ORNATE_LIGATURE_A = '\ufd5a';
    public static final Character ORNATE_LIGATURE_B = '\ufd5b';

    /**
     * Checks slots 1 to 4 only; an array shorter than five reaches the catch, which prints the
     * trace and yields false.
     */
    public static boolean hasHighMark(int[] ca) {
        try {
            for (int i = 1; i < 5; i++) {
                if (ca[i] == SMALL_HIGH_JEEM || ca[i] == SMALL_HIGH_LIGATURE_QAF_LAM ||
                        ca[i] == SMALL_HIGH_MEEM_INITIAL || ca[i] == SMALL_HIGH_THREE_DOTS ||
                        ca[i] == VOWEL_SIGN_SMALL_V || ca[i] == YEH_BARREE || ca[i] == SMALL_HIGH_SEEN)
                    return true;
            }
            return false;
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the first slot from 1 that holds a five-pointed star, an alef wasla, or a base
     * letter directly followed by a vowel mark. The scan stops one short of the end so that ca[i +
     * 1] stays in range. E.g. {DAL, SUKUN, TA, FATHA} gives 2.
     */
    public static int findLetterIndex(int[] ca) {
        for (int i = 1; i < ca.length - 1; i++) {
            if (isSpecialMark(ca[i]) || (isBaseLetter(ca[i]) && isVowel(ca[i + 1]))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Because isBaseLetter accepts zero padding, {BA, FATHA, 0, ...} gives 2.
     */
    public static int findLetterAfterVowel(int[] ca) {
        for (int i = 1; i < ca.length; i++) {
            if (isBaseLetter(ca[i]) && isVowel(ca[i - 1])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Sukun and shadda count as vowels here, so they are skipped. Zero padding stops the scan, so
     * 0 comes back only when all eight later slots hold vowel marks.
     */
    public static int findFirstNonVowel(int[] ca) {
        for (int i = 1; i < ca.length; i++) {
            if (!isVowel(ca[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Position 0 or an index outside the text leaves codePoint at 0, which is returned with the
     * given position. Otherwise spaces are skipped forward, and a scan that ends on a space at the
     * text end gives (-1, -1).
     */
    public static CharacterInfo getNextCharacter(String text, int position) {
        int codePoint = 0;
        final int end = text.length();
        try {
            if (position > 0 && position < end) {
                codePoint = text.codePointAt(position);
                // Skips spaces; position stays the index of the code point read.
                while (Character.isSpaceChar(codePoint) && position + 1 < end) {
                    codePoint = text.codePointAt(++position);
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        if (Character.isSpaceChar(codePoint)) {
            position = -1;
            codePoint = -1;
        }
        return new CharacterInfo(position, codePoint);
    }

    public static int[] getCodePointsAhead(String text, int position) {
        final int[] ca = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Slot i is the code point at char offset position + i, not the i-th code point, so a
        // surrogate pair takes two slots.
        for (int i = 0; i < ca.length; i++) {
            int p = position + i;
            if (p < text.length())
                ca[i] = text.codePointAt(p);
        }
        return ca;
    }

    /**
     * index always names the char whose code point was read: it starts at position - 1 for
     * codePointBefore(position) and moves down with each skipped space. E.g. "ab c" at 3 reads the
     * space, then b, giving (1, 'b'). Position 0 gives (-1, -1), and -1 gives (-2, -1).
     */
    public static CharacterInfo getPreviousCharacter(String text, int position) {
        int codePoint = -1;
        int index = position - 1;
        try {
            if (position > 0) {
                codePoint = text.codePointBefore(position);

                while (Character.isSpaceChar(codePoint) && index > 0) {
                    codePoint = text.codePointBefore(index--);
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        if (Character.isSpaceChar(codePoint)) {
            codePoint = -1;
            index = -1;
        }

        return new CharacterInfo(index, codePoint);
    }

    public static int[] getCodePointsBehind(String text, int position) {
        final int[] ca = {0, 0, 0, 0, 0, 0, 0, 0, 0};

        // Slot 0 is the code point at position itself and slot i the one at position - i, with
        // zero below index 0. Slot 0 is read unconditionally, so position must be a valid index.
        for (int i = 0; i < ca.length; i++) {
            int p = position - i;
            if (p >= 0)
                ca[i] = text.codePointAt(p);
        }
        return ca;
    }

    public static boolean isSpecialMark(int codePoint) {
        return codePoint == FIVE_POINTED_STAR || codePoint == ALEF_WASLA;
    }

    /**
     * Alef wasla is not included here; isSpecialMark covers it.
     */
    public static boolean isAlef(int codePoint) {
        return codePoint == ALEF || codePoint == ALEF_HAMZA_BELOW ||
                codePoint == ALEF_HAMZA_ABOVE;
    }

    /**
     * Also true for sukun, shadda, the superscript alef, maddah and the small high dotless head,
     * so callers treat each of them as a mark, not a letter.
     */
    public static boolean isVowel(int codePoint) {
        return codePoint == FATHATAN ||
                codePoint == DAMMATAN ||
                codePoint == KASRATAN ||
                codePoint == FATHA ||
                codePoint == DAMMA ||
                codePoint == INVERTED_DAMMA ||
                codePoint == KASRA ||
                codePoint == SUBSCRIPT_ALEF ||
                codePoint == SUKUN ||
                codePoint == SHADDA ||
                codePoint == SUPERSCRIPT_ALEF ||
                codePoint == MADDAH_ABOVE ||
                codePoint == SMALL_MADDA ||
                codePoint == SIGN_YEH_OR_HAMZA ||
                codePoint == ORNATE_LIGATURE_A ||
                codePoint == ORNATE_LIGATURE_B ||
                codePoint == SMALL_HIGH_DOTLESS_HEAD;
    }

    /**
     * Six small high signs that isBaseLetter rules out but isVowel does not include.
     */
    private static boolean isSmallMark(int codePoint) {
        return codePoint == SMALL_HIGH_LIGATURE_SAD_LAM ||
                codePoint == SMALL_HIGH_LIGATURE_QAF_LAM ||
                codePoint == SMALL_HIGH_MEEM_INITIAL ||
                codePoint == SMALL_LAM ||
                codePoint == SMALL_HIGH_JEEM ||
                codePoint == SMALL_HIGH_THREE_DOTS;
    }

    /**
     * Defined by exclusion, so zero padding, -1, Latin text, U+2006 and every space other than
     * U+0020 and U+2005 count as base letters.
     */
    public static boolean isBaseLetter(int codePoint) {
        return !isSmallMark(codePoint) && !isVowel(codePoint) &&
                codePoint != '\u0020' && codePoint != TATWEEL && codePoint != FOUR_PER_EM_SPACE;
    }

    /**
     * The percent sign is the only member that isBaseLetter also accepts.
     */
    public static boolean isPauseMark(int codePoint) {
        return codePoint == SMALL_HIGH_LIGATURE_QAF_LAM ||
                codePoint == SMALL_HIGH_MEEM_INITIAL ||
                codePoint == SMALL_HIGH_JEEM ||
                codePoint == PERCENT_SIGN;
    }

    /**
     * The next slot must be sukun, a dotless head, an ASCII space or a base letter, the last
     * including zero padding at the text end; QalqalahRule.findMatches applies the same test.
     */
    public static boolean isMeemWithoutVowel(int[] ca) {
        if (ca[0] == MEEM) {
            return ca[1] == SUKUN || ca[1] == SMALL_HIGH_DOTLESS_HEAD || ca[1] == '\u0020' || isBaseLetter(ca[1]);
        }
        return false;
    }

    public static boolean isNoonWithoutVowel(int[] ca) {
        if (ca[0] == NOON) {
            return ca[1] == SUKUN || ca[1] == SMALL_HIGH_DOTLESS_HEAD || ca[1] == '\u0020' || isBaseLetter(ca[1]);
        }
        return false;
    }

    /**
     * The three tanween marks plus U+065E and one ornate ligature, all of which isVowel also
     * accepts.
     */
    public static boolean isTanween(int codePoint) {
        return codePoint == FATHATAN ||
                codePoint == DAMMATAN ||
                codePoint == KASRATAN ||
                codePoint == SIGN_YEH_OR_HAMZA ||
                codePoint == ORNATE_LIGATURE_B;
    }
}
