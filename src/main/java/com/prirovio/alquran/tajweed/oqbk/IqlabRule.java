package com.prirovio.alquran.tajweed.oqbk;

import com.prirovio.alquran.tajweed.model.TajweedResult;
import com.prirovio.alquran.tajweed.model.TajweedType;
import com.prirovio.alquran.tajweed.util.CharacterInfo;
import com.prirovio.alquran.tajweed.util.CharacterUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks a tanween, ORNATE_LIGATURE_A, Noon without vowel, or plain fatha, damma or kasra when a
 * Small High Sad and a Ba follow closely. No pause or space block applies here, only hasHighMark.
 */
public class IqlabRule implements TajweedRule {
    /**
     * Check if a Small High Sad mark and the letter Ba follow in the next characters.
     * After a fatha, damma or kasra the mark must come directly or after one space;
     * otherwise it may be anywhere in the next five characters, as must Ba.
     *
     * @param c Array of code point of characters ahead
     * @return true if both the mark and Ba are found
     */
    private boolean isIqlabContext(int[] c) {
        boolean isIqlab = false, isBa = false;

        char small_high_sad = CharacterUtil.SMALL_HIGH_SAD;
        char ba = CharacterUtil.BA;

        // 1614, 1615 and 1616 are fatha, damma and kasra
        if (c[0] == 1615 || c[0] == 1614 || c[0] == 1616) {
            // After a plain vowel, the mark must be at c[1], or at c[2] with a space (32) at c[1].
            if ((c[1] == small_high_sad) || (c[1] == 32 && c[2] == small_high_sad)) {
                isIqlab = true;
            }
        } else {
            // Reads c[1] to c[5], so the ahead array must hold at least six entries.
            for (int i = 1; i < 6; i++) {
                if (c[i] == small_high_sad) {
                    isIqlab = true;
                    break;
                }
            }
        }

        // Ba may sit anywhere in c[1] to c[5], regardless of where the mark was found.
        for (int i = 1; i < 6; i++) {
            if (c[i] == ba) {
                isBa = true;
                break;
            }
        }
        return isIqlab && isBa;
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

            // ORNATE_LIGATURE_A counts as tanween here, so it also gets the tanween step-back and
            // the Lam and Alef shifts.
            boolean isTanween = CharacterUtil.isTanween(c[0]) || c[0] == CharacterUtil.ORNATE_LIGATURE_A;
            boolean isNunWithSukun = CharacterUtil.isNoonWithoutVowel(c);

            // A plain fatha, damma or kasra also starts a match. Its start steps back like a
            // tanween, but it gets no Lam and Alef shift because isTanween is false for it.
            if ((isTanween) || (isNunWithSukun) || c[0] == 1615 || c[0] == 1614 || c[0] == 1616) {
                if (isIqlabContext(c) && !CharacterUtil.hasHighMark(c)) {
                    if (isNunWithSukun) {
                        indexStart = i;
                    } else {
                        indexStart = i - CharacterUtil.findLetterAfterVowel(d);
                    }
                    indexEnd = i + CharacterUtil.findLetterIndex(c) + CharacterUtil.findFirstNonVowel(CharacterUtil.getCodePointsAhead(source, i + CharacterUtil.findLetterIndex(c)));

                    // Adjust the start when the tanween follows an Alef next to a Lam
                    CharacterInfo elif = CharacterUtil.getPreviousCharacter(source, previousDoubleFatha.position - 1);
                    CharacterInfo nun = CharacterUtil.getPreviousCharacter(source, indexStart);
                    // Only one shift runs, and only for tanween. Lam and Alef before the mark move
                    // the start forward by 1; otherwise, a Lam just before the start moves it back
                    // by 1.
                    if ((elif.codePoint == CharacterUtil.LAM) && CharacterUtil.isAlef(previousDoubleFatha.codePoint) && isTanween) {
                        indexStart = indexStart + 1;
                    } else {
                        if ((nun.codePoint == CharacterUtil.LAM) && CharacterUtil.isAlef(previousDoubleFatha.codePoint) && isTanween) {
                            indexStart = indexStart - 1;
                        }
                    }

                    matches.add(new TajweedResult(TajweedType.IQLAB, indexStart, indexEnd));
                }
            }
        }
        return matches;
    }
}
