package com.prirovio.alquran.tajweed.oqbk;

import com.prirovio.alquran.tajweed.model.TajweedResult;
import com.prirovio.alquran.tajweed.model.TajweedType;
import com.prirovio.alquran.tajweed.util.CharacterUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks a Meem without vowel whose next letter is also a Meem, unless the match is blocked or
 * hasHighMark is true.
 */
public class IdghamMimiRule implements TajweedRule {
    /**
     * Check if Idgham Mimi matched rule is blocked or not. There are two cases:
     * - Followed by Pause mark (Waqaf) or Blank Space
     * - Directly followed by Non-Arab characters
     *
     * @param c Array of code point of characters ahead
     * @return true if there is a block; false otherwise
     */
    private boolean isBlocked(int[] c) {
        // Only entries before the next base letter are checked, and a 0 entry blocks just like a
        // space. A letter index of 0 also blocks the match.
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

    private boolean isMeem(int codePoint) {
        return codePoint == CharacterUtil.MEEM;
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
                if (isMeem(c[CharacterUtil.findLetterIndex(c)])) {
                    if (!isBlocked(c) && !CharacterUtil.hasHighMark(c)) {
                        // End = i + offset of the next letter + findFirstNonVowel counted from
                        // that letter. For example, offsets 2 and 3 give i + 5, so the range
                        // extends over the following letter's marks.
                        indexEnd = i + CharacterUtil.findLetterIndex(c) + CharacterUtil.findFirstNonVowel(CharacterUtil.getCodePointsAhead(source, i + CharacterUtil.findLetterIndex(c)));
                        matches.add(new TajweedResult(TajweedType.IDGHAM_MIMI, indexStart, indexEnd));
                    }
                }
            }
        }
        return matches;
    }
}
