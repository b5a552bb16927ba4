package com.prirovio.alquran.tajweed.oqbk;

import com.prirovio.alquran.tajweed.model.TajweedResult;
import com.prirovio.alquran.tajweed.model.TajweedType;
import com.prirovio.alquran.tajweed.util.CharacterInfo;
import com.prirovio.alquran.tajweed.util.CharacterUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks a tanween, or a Noon without vowel, that is followed by Ya, Noon, Meem or Waw, unless the
 * match is blocked or has a high mark.
 */
public class IdghamWithGhunnaRule implements TajweedRule {
    private static final Character letterYa = '\u064A';
    private static final Character letterWaw = '\u0648';

    /**
     * Check if IdghamWithGhunna matched rule is blocked or not. There are two cases:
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

    private boolean isIdghamLetter(int codePoint) {
        return codePoint == letterYa || codePoint == CharacterUtil.NOON || codePoint == CharacterUtil.MEEM || codePoint == letterWaw;
    }

    /**
     * Check if the character after Nun (letter under observation) is Ya or Waw
     * If the character after this is SPACE, return false
     *
     * @param c Array of code point of characters ahead
     * @return true if the character after nun is Ya or Waw
     */
    private boolean isFollowedByYaWaw(int[] c) {
        // Ya or Waw at c[2] is excluded unless c[1] is a space (32). Only a Ya or Waw reached
        // across a space can still match.
        return (CharacterUtil.isNoonWithoutVowel(c)) && (c[1] != 32) && ((c[2] == letterYa) || (c[2] == letterWaw));
    }

    private boolean isLam(int codePoint) {
        return codePoint == CharacterUtil.SUKUN;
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
                if (isIdghamLetter(c[CharacterUtil.findLetterIndex(c)])) {
                    // A match is also rejected when the entry right after the following letter is
                    // a sukun, as tested by isLam.
                    if (!isBlocked(c) && !isFollowedByYaWaw(c) && !isLam(c[CharacterUtil.findLetterIndex(c) + 1]) && !CharacterUtil.hasHighMark(c)) {
                        if (isNunWithSukun) {
                            indexStart = i;
                        } else {
                            // For a tanween, the start steps back from the mark over
                            // findLetterAfterVowel(d) entries to reach the letter that carries it.
                            indexStart = i - CharacterUtil.findLetterAfterVowel(d);
                        }
                        // End = i + offset of the next letter + findFirstNonVowel from there. For
                        // example, offsets 2 and 2 give i + 4.
                        indexEnd = i + CharacterUtil.findLetterIndex(c) + CharacterUtil.findFirstNonVowel(CharacterUtil.getCodePointsAhead(source, i + CharacterUtil.findLetterIndex(c)));

                        // Adjust the start when the tanween follows an Alef next to a Lam
                        CharacterInfo elif = CharacterUtil.getPreviousCharacter(source, previousDoubleFatha.position - 1);
                        CharacterInfo nun = CharacterUtil.getPreviousCharacter(source, indexStart);

                        // These shifts apply only to tanween, and at most one of them runs. Lam
                        // then Alef before the mark moves the start forward by 1, as in the other
                        // Noon rules. Otherwise, a Lam just before the start moves the start back
                        // by 1.
                        if ((elif.codePoint == CharacterUtil.LAM) && CharacterUtil.isAlef(previousDoubleFatha.codePoint) && isTanween) {
                            indexStart = indexStart + 1;
                        } else {
                            if ((nun.codePoint == CharacterUtil.LAM) && CharacterUtil.isAlef(previousDoubleFatha.codePoint) && isTanween) {
                                indexStart = indexStart - 1;
                            }
                        }

                        matches.add(new TajweedResult(TajweedType.IDGHAM_WITH_GHUNNA, indexStart, indexEnd));
                    }
                }
            }
        }
        return matches;
    }
}
