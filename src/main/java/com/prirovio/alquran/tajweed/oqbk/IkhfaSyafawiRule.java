package com.prirovio.alquran.tajweed.oqbk;

import com.prirovio.alquran.tajweed.model.TajweedResult;
import com.prirovio.alquran.tajweed.model.TajweedType;
import com.prirovio.alquran.tajweed.util.CharacterUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks a Meem without vowel whose next letter is Ba, unless a pause mark, space, 0 entry or high
 * mark blocks it.
 */
public class IkhfaSyafawiRule implements TajweedRule {
    /**
     * Check if Ikhfa Syafawi matched rule is blocked or not. There are two cases:
     * - Followed by Pause mark (Waqaf) or Blank Space
     * - Directly followed by Non-Arab characters
     *
     * @param c Array of code point of characters ahead
     * @return true if there is a block; false otherwise
     */
    private boolean isBlocked(int[] c) {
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

    private boolean isSyafawiLetter(int codePoint) {
        return codePoint == CharacterUtil.BA;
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

            if (CharacterUtil.isMeemWithoutVowel(c)) {
                // The letter checked is the first base letter ahead, found by findLetterIndex, not
                // necessarily the entry at c[1].
                if (isSyafawiLetter(c[CharacterUtil.findLetterIndex(c)])) {
                    if (!isBlocked(c) && !CharacterUtil.hasHighMark(c)) {
                        // The start stays at the Meem. End = i + offset of the Ba +
                        // findFirstNonVowel from the Ba; for example, offsets 1 and 2 give i + 3.
                        indexEnd = i + CharacterUtil.findLetterIndex(c) + CharacterUtil.findFirstNonVowel(CharacterUtil.getCodePointsAhead(source, i + CharacterUtil.findLetterIndex(c)));
                        matches.add(new TajweedResult(TajweedType.IKHFA_SYAFAWI, indexStart, indexEnd));
                    }
                }
            }
        }
        return matches;
    }
}
