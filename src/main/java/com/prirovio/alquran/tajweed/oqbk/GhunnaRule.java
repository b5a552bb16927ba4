/*
 * Marks each Noon or Meem carrying a Shadda as a GHUNNA match. Every char index is tested against
 * a window of code points ahead, and the Shadda is accepted either right after the letter or one
 * slot later.
 */
package com.prirovio.alquran.tajweed.oqbk;

import com.prirovio.alquran.tajweed.model.TajweedResult;
import com.prirovio.alquran.tajweed.model.TajweedType;
import com.prirovio.alquran.tajweed.util.CharacterInfo;
import com.prirovio.alquran.tajweed.util.CharacterUtil;

import java.util.ArrayList;
import java.util.List;

public class GhunnaRule implements TajweedRule {

    @Override
    public List<TajweedResult> findMatches(String source) {
        List<TajweedResult> matches = new ArrayList<>();

        int indexStart;
        int indexEnd;

        int length = source.length();
        for (int i = 0; i < length; i++) {
            indexStart = i;

            int[] c = CharacterUtil.getCodePointsAhead(source, i);

            if ((c[0] == CharacterUtil.NOON) || (c[0] == CharacterUtil.MEEM)) {
                if ((c[1] == CharacterUtil.SHADDA) || (c[2] == CharacterUtil.SHADDA)) {
                    // The end is the letter's index plus findFirstNonVowel over the window. If
                    // that returns 3 for a Noon at 10, the range is 10 to 13.
                    indexEnd = i + CharacterUtil.findFirstNonVowel(c);

                    CharacterInfo previousMeem = CharacterUtil.getPreviousCharacter(source, i);
                    // The match is kept only when getPreviousCharacter reports a position other
                    // than -1.
                    if (previousMeem.position != -1) {
                        matches.add(new TajweedResult(TajweedType.GHUNNA, indexStart, indexEnd));
                    }
                }
            }
        }
        return matches;
    }
}
