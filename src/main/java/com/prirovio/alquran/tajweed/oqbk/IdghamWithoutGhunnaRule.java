/*
 * Finds IDGHAM_WITHOUT_GHUNNA matches, meaning a tanween mark or a Noon without vowel whose next
 * letter is Ra or Lam. Each char index is tested using windows of code points ahead and behind.
 * isBlocked and hasHighMark reject a candidate; otherwise the range is stretched back over the
 * letter carrying the tanween and forward over the following letter's marks, with at most one
 * Alef-related adjustment.
 */
package com.prirovio.alquran.tajweed.oqbk;

import com.prirovio.alquran.tajweed.model.TajweedResult;
import com.prirovio.alquran.tajweed.model.TajweedType;
import com.prirovio.alquran.tajweed.util.CharacterInfo;
import com.prirovio.alquran.tajweed.util.CharacterUtil;

import java.util.ArrayList;
import java.util.List;

public class IdghamWithoutGhunnaRule implements TajweedRule {
    private static final Character letterRa = CharacterUtil.REH;

    /**
     * Check if IdghamWithoutGhunna matched rule is blocked or not. There are two cases:
     * - Followed by Pause mark (Waqaf) or Blank Space
     * - Directly followed by Non-Arab characters
     *
     * @param c Array of code point of characters ahead
     * @return true if there is a block; false otherwise
     */
    private boolean isBlocked(int[] c) {
        // c[0] is the Noon or tanween itself, so the scan starts at 1 and stops at the first base
        // letter. A stop mark, a 0 entry or a six-per-em space met before that letter blocks the
        // match.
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
        // When nothing was met before the letter, the answer rests on whether findLetterIndex
        // reports 0.
        return CharacterUtil.findLetterIndex(c) == 0;
    }

    private boolean isRaOrLam(int codePoint) {
        return codePoint == letterRa || codePoint == CharacterUtil.LAM;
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

            boolean isTanween = CharacterUtil.isTanween(c[0]);
            boolean isNunWithSukun = CharacterUtil.isNoonWithoutVowel(c);

            if ((isTanween) || (isNunWithSukun)) {
                // c[findLetterIndex(c)] is the first letter ahead, and only Ra or Lam let the
                // candidate continue.
                if (isRaOrLam(c[CharacterUtil.findLetterIndex(c)])) {
                    if (!isBlocked(c) && !CharacterUtil.hasHighMark(c)) {
                        if (isNunWithSukun) {
                            indexStart = i;
                        } else {
                            // For tanween the start moves back by the offset findLetterAfterVowel
                            // gives over the behind window. With i at 20 and an offset of 1, the
                            // range starts at 19.
                            indexStart = i - CharacterUtil.findLetterAfterVowel(d);
                        }
                        // The end is i plus the distance to the next letter plus findFirstNonVowel
                        // read from that letter. With offsets 2 and 2 at i = 20, the end is 24.
                        indexEnd = i + CharacterUtil.findLetterIndex(c) + CharacterUtil.findFirstNonVowel(CharacterUtil.getCodePointsAhead(source, i + CharacterUtil.findLetterIndex(c)));

                        // Adjust the start around an Alef next to a Lam, or extend the end over an Alef after the following Lam
                        CharacterInfo elif = CharacterUtil.getPreviousCharacter(source, previousDoubleFatha.position - 1);
                        CharacterInfo nun = CharacterUtil.getPreviousCharacter(source, indexStart);
                        CharacterInfo alef = CharacterUtil.getNextCharacter(source, indexEnd);
                        CharacterInfo fathatan = CharacterUtil.getNextCharacter(source, indexEnd + 1);
                        // Both start shifts apply only to tanween whose previous character is an
                        // Alef. The start moves forward by 1 when a Lam comes before that Alef;
                        // otherwise it moves back by 1 when a Lam is the character previous to the
                        // start.
                        if ((elif.codePoint == CharacterUtil.LAM) && CharacterUtil.isAlef(previousDoubleFatha.codePoint) && isTanween) {
                            indexStart = indexStart + 1;
                        } else {
                            if ((nun.codePoint == CharacterUtil.LAM) && CharacterUtil.isAlef(previousDoubleFatha.codePoint) && isTanween) {
                                indexStart = indexStart - 1;
                            } else {
                                // This is reached only when neither start shift ran. A following
                                // Lam with an Alef from getNextCharacter at indexEnd extends the
                                // end by 2 when the next character is a vowel, and by 1 otherwise.
                                if ((c[CharacterUtil.findLetterIndex(c)] == CharacterUtil.LAM) && CharacterUtil.isAlef(alef.codePoint)) {
                                    if (CharacterUtil.isVowel(fathatan.codePoint)) {
                                        indexEnd = indexEnd + 2;
                                    } else {
                                        indexEnd = indexEnd + 1;
                                    }
                                }
                            }
                        }

                        matches.add(new TajweedResult(TajweedType.IDGHAM_WITHOUT_GHUNNA, indexStart, indexEnd));
                    }
                }
            }
        }
        return matches;
    }
}
