/*
 * Marks dal, ba, jeem, qaf and tah as QALQALAH results when the letter carries no vowel or is cut
 * off by a pause mark, a six-per-em space or the text end. findMatches reads a nine-slot window of
 * code points at each char index, and the private helpers test that same window. isQalqalahPair
 * drops letters that form set pairs with the next letter, such as dal then ta.
 */
package com.prirovio.alquran.tajweed.oqbk;

import com.prirovio.alquran.tajweed.model.TajweedResult;
import com.prirovio.alquran.tajweed.model.TajweedType;
import com.prirovio.alquran.tajweed.util.CharacterInfo;
import com.prirovio.alquran.tajweed.util.CharacterUtil;

import java.util.ArrayList;
import java.util.List;

public class QalqalahRule implements TajweedRule {

    @Override
    public List findMatches(String text) {
        final List matches = new ArrayList<>();
        final int length = text.length();
        // Short texts are skipped
        if (length > 2 * 7) {
            for (int i = 0; i < length; i++) {
                // Slots past the end hold zero, which isBaseLetter accepts, so an unvowelled
                // letter at the very end passes the next test.
                int[] ca = CharacterUtil.getCodePointsAhead(text, i);
                if (ca[0] == CharacterUtil.DAL || ca[0] == CharacterUtil.BA || ca[0] == CharacterUtil.JEEM || ca[0] == CharacterUtil.QAF || ca[0] == CharacterUtil.TAH) {
                    if (ca[1] == CharacterUtil.SUKUN || ca[1] == CharacterUtil.SMALL_HIGH_DOTLESS_HEAD || ca[1] == '\u0020' || CharacterUtil.isBaseLetter(ca[1]) || isQalqalahBlocked(ca)) {
                        // E.g. DAL, SUKUN, ALEF: the first non-vowel slot is 2, giving i + 2.
                        final int nonvowel = i + CharacterUtil.findFirstNonVowel(ca);
                        final CharacterInfo chPair1 = CharacterUtil.getPreviousCharacter(text, i);
                        // At i = 0, chPair1 is (-1, -1) and looking back from -1 gives -2; only
                        // spaces before i does the same.
                        final CharacterInfo chPair2 = CharacterUtil.getPreviousCharacter(text, chPair1.position);
                        // -2 means no previous character was found
                        if (chPair2.position != -2) {
                            int position = nonvowel;
                            if (!(ca[1] == CharacterUtil.SUKUN || ca[1] == CharacterUtil.SMALL_HIGH_DOTLESS_HEAD || ca[1] == '\u0020' || CharacterUtil.isBaseLetter(ca[1]))) {
                                // Reached only through a blocked letter: marked once
                                if (ca[2] == CharacterUtil.SMALL_HIGH_SAD)
                                    position = nonvowel + 1;
                                matches.add(new TajweedResult(TajweedType.QALQALAH, i, position));
                                continue;
                            }
                            // Every path ends in break, so only j = 1 is tested; ca[1] == 0 means
                            // the letter ends the text, and nothing is added.
                            for (int j = 1; j < ca.length - 2; j++) {
                                if (ca[j] == '\000' || isQalqalahPair(ca) || hasSmallMeem(ca)) {
                                    break;
                                }
                                // E.g. DAL, BA, SHADDA: the following letter is doubled, so no
                                // result is added.
                                if (CharacterUtil.isBaseLetter(ca[j]) && (ca[j + 1] == CharacterUtil.SHADDA || ca[j + 2] == CharacterUtil.SHADDA)) {
                                    break;
                                }
                                // Added once, when the first slot passes the checks.
                                matches.add(new TajweedResult(TajweedType.QALQALAH, i, position));
                                break;
                            }
                        }
                    }
                }
            }
        }
        return matches;
    }

    private boolean hasSmallMeem(int[] ca) {
        return ca[1] == CharacterUtil.SMALL_HIGH_SAD;
    }

    /**
     * The second letter is read at findLetterIndex; e.g. {DAL, SUKUN, TA, FATHA} gives index 2,
     * which holds TA. The blocked scan stops at TA with a non-zero index, so the pair holds and no
     * result is added.
     */
    private boolean isQalqalahPair(int[] ca) {
        if (ca[0] == CharacterUtil.DAL && ca[CharacterUtil.findLetterIndex(ca)] == CharacterUtil.TA && !isQalqalahBlocked(ca))
            return true;
        else if (ca[0] == CharacterUtil.TAH && ca[CharacterUtil.findLetterIndex(ca)] == CharacterUtil.TA && !isQalqalahBlocked(ca))
            return true;
        else if (ca[0] == CharacterUtil.BA && ca[CharacterUtil.findLetterIndex(ca)] == CharacterUtil.BA && !isQalqalahBlocked(ca))
            return true;
        else if (ca[0] == CharacterUtil.BA && ca[CharacterUtil.findLetterIndex(ca)] == CharacterUtil.MEEM && !isQalqalahBlocked(ca))
            return true;
        return ca[0] == CharacterUtil.QAF && ca[CharacterUtil.findLetterIndex(ca)] == CharacterUtil.KAF && !isQalqalahBlocked(ca);
    }


    /**
     * Zero and the six-per-em space are tested before isBaseLetter, which would otherwise accept
     * them and end the scan.
     */
    private boolean isQalqalahBlocked(int[] ca) {
        for (int i = 1; i < ca.length; i++) {
            if (CharacterUtil.isPauseMark(ca[i])) {
                return true;
            }

            if (ca[i] == '\000' || ca[i] == CharacterUtil.SIX_PER_EM_SPACE) {
                return true;
            }

            if (CharacterUtil.isBaseLetter(ca[i])) {
                break;
            }
        }
        // With no vowelled letter or special mark ahead, the letter counts as blocked unless slots
        // 1 to 4 hold an alef, yeh, alef maksura, superscript alef or maddah above.
        if (CharacterUtil.findLetterIndex(ca) == 0) {
            for (int i = 1; i < 5; i++) {
                if (CharacterUtil.isAlef(ca[i]))
                    return false;
                else if (ca[i] == '\u064a' || ca[i] == '\u0649' || ca[i] == '\u0670' || ca[i] == '\u0653')
                    return false;
            }
            return true;
        }
        return false;
    }
}
