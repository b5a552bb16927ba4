/*
 * Finds IKHFA matches, meaning a tanween mark or a Noon without vowel whose next letter belongs to
 * the letter set below. The scan follows IdghamWithoutGhunnaRule step for step, with the same
 * look-ahead and look-behind windows, the same blocking test and the same start logic. It differs
 * only in the letter test and in its final branch, which concerns a following Kaf instead of a
 * Lam.
 */
package com.prirovio.alquran.tajweed.oqbk;

import com.prirovio.alquran.tajweed.model.TajweedResult;
import com.prirovio.alquran.tajweed.model.TajweedType;
import com.prirovio.alquran.tajweed.util.CharacterInfo;
import com.prirovio.alquran.tajweed.util.CharacterUtil;

import java.util.ArrayList;
import java.util.List;

public class IkhfaRule implements TajweedRule {
    /**
     * These are the letters that trigger the rule. Some come from CharacterUtil and some are
     * written as raw code points, and letterKafPersian and letterKafVariant are accepted alongside
     * letterKaf.
     */
    private static final Character letterTa = CharacterUtil.TA;
    private static final Character letterTha = 0x062B;
    private static final Character letterJeem = CharacterUtil.JEEM;
    private static final Character letterDal = CharacterUtil.DAL;
    private static final Character letterDhal = CharacterUtil.THAL;
    private static final Character letterZay = CharacterUtil.ZAIN;
    private static final Character letterSin = 0x0633;
    private static final Character letterShin = 0x0634;
    private static final Character letterSad = 0x0635;
    private static final Character letterDad = 0x0636;
    private static final Character letterTah = CharacterUtil.TAH;
    private static final Character letterZah = 0x0638;
    private static final Character letterFa = 0x0641;
    private static final Character letterQaf = CharacterUtil.QAF;
    private static final Character letterKaf = CharacterUtil.KAF;
    private static final Character letterKafPersian = 0x06A9;
    private static final Character letterKafVariant = 0x06AA;

    /**
     * Check if Ikhfa matched rule is blocked or not. There are two cases:
     * - Followed by Pause mark (Waqaf) or Blank Space
     * - Directly followed by Non-Arab characters
     *
     * @param c Array of code point of characters ahead
     * @return true if there is a block; false otherwise
     */
    private boolean isBlocked(int[] c) {
        // The scan starts at 1 because c[0] is the Noon or tanween. The first base letter ends the
        // scan, and any stop mark, 0 entry or six-per-em space met before it blocks the match.
        for (int i = 1; i < c.length; i++) {
            // Case 1
            if (CharacterUtil.isPauseMark(c[i])) {
                return true;
            } else if ((c[i] == 0) || (c[i] == CharacterUtil.SIX_PER_EM_SPACE)) {
                return true;
            }

            // Case 2
            if (CharacterUtil.isBaseLetter(c[i])) {
                break;
            }
        }
        return CharacterUtil.findLetterIndex(c) == 0;
    }

    private boolean isIkhfaLetter(int codePoint) {
        // Each comparison unboxes the Character constant to char and widens it to int, so the test
        // is by numeric code point.
        return codePoint == letterTa || codePoint == letterTha || codePoint == letterJeem || codePoint == letterDal || codePoint == letterDhal || codePoint == letterZay || codePoint == letterSin || codePoint == letterTah || codePoint == letterShin || codePoint == letterSad || codePoint == letterDad || codePoint == letterZah || codePoint == letterFa || codePoint == letterQaf || codePoint == letterKaf || codePoint == letterKafPersian || codePoint == letterKafVariant;
    }

    @Override
    public List<TajweedResult> findMatches(String source) {
        List<TajweedResult> matches = new ArrayList<>();

        int indexStart;
        int indexEnd;

        int length = source.length();
        for (int i = 0; i < length; i++) {
            indexStart = i;

            int[] c = CharacterUtil.getCodePointsAhead(source, i);
            int[] d = CharacterUtil.getCodePointsBehind(source, i);

            CharacterInfo previousDoubleFatha = CharacterUtil.getPreviousCharacter(source, i);

            // isTanween looks at c[0] alone, while isNunWithSukun inspects the window starting at
            // index i.
            boolean isTanween = CharacterUtil.isTanween(c[0]);
            boolean isNunWithSukun = CharacterUtil.isNoonWithoutVowel(c);

            if ((isTanween) || (isNunWithSukun)) {
                if (isIkhfaLetter(c[CharacterUtil.findLetterIndex(c)])) {
                    if (!isBlocked(c) && !CharacterUtil.hasHighMark(c)) {
                        if (isNunWithSukun) {
                            indexStart = i;
                        } else {
                            // A Noon starts the range at i itself. Tanween instead steps back by
                            // the offset findLetterAfterVowel gives, so the range begins before
                            // the mark.
                            indexStart = i - CharacterUtil.findLetterAfterVowel(d);
                        }
                        // The end covers the next letter and its marks: i, plus that letter's
                        // distance, plus findFirstNonVowel read from the letter's own window.
                        indexEnd = i + CharacterUtil.findLetterIndex(c) + CharacterUtil.findFirstNonVowel(CharacterUtil.getCodePointsAhead(source, i + CharacterUtil.findLetterIndex(c)));

                        // Adjust the start around an Alef next to a Lam, or extend the end over an Alef after the following Kaf
                        CharacterInfo elif = CharacterUtil.getPreviousCharacter(source, previousDoubleFatha.position - 1);
                        CharacterInfo nun = CharacterUtil.getPreviousCharacter(source, indexStart);
                        CharacterInfo alef = CharacterUtil.getNextCharacter(source, indexEnd);
                        CharacterInfo fathatan = CharacterUtil.getNextCharacter(source, indexEnd + 1);

                        // The three branches are exclusive. The two start shifts apply only to
                        // tanween whose previous character is an Alef: forward by 1 when a Lam
                        // precedes that Alef, otherwise back by 1 when a Lam is previous to the
                        // start.
                        if ((elif.codePoint == CharacterUtil.LAM) && CharacterUtil.isAlef(previousDoubleFatha.codePoint) && isTanween) {
                            indexStart = indexStart + 1;
                        } else if ((nun.codePoint == CharacterUtil.LAM) && (CharacterUtil.isAlef(previousDoubleFatha.codePoint)) && isTanween) {
                            indexStart = indexStart - 1;
                        } else if ((c[CharacterUtil.findLetterIndex(c)] == letterKaf) && (CharacterUtil.isAlef(alef.codePoint))) {
                            // A following Kaf with an Alef from getNextCharacter at indexEnd
                            // extends the end by 1 to take in that Alef, unless the character at
                            // indexEnd + 1 is a Sukun or a Fatha. For example, with neither mark
                            // present an end of 30 becomes 31.
                            indexEnd = (fathatan.codePoint != CharacterUtil.SUKUN && fathatan.codePoint != CharacterUtil.FATHA) ? indexEnd + 1 : indexEnd;
                        }

                        matches.add(new TajweedResult(TajweedType.IKHFA, indexStart, indexEnd));
                    }
                }
            }
        }
        return matches;
    }
}
