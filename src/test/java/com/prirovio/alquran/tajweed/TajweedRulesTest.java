package com.prirovio.alquran.tajweed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirovio.alquran.tajweed.model.TajweedResult;
import com.prirovio.alquran.tajweed.oqbk.GhunnaRule;
import com.prirovio.alquran.tajweed.oqbk.IdghamMimiRule;
import com.prirovio.alquran.tajweed.oqbk.IdghamWithGhunnaRule;
import com.prirovio.alquran.tajweed.oqbk.IdghamWithoutGhunnaRule;
import com.prirovio.alquran.tajweed.oqbk.IkhfaRule;
import com.prirovio.alquran.tajweed.oqbk.IkhfaSyafawiRule;
import com.prirovio.alquran.tajweed.oqbk.IqlabRule;
import com.prirovio.alquran.tajweed.oqbk.QalqalahRule;
import com.prirovio.alquran.tajweed.oqbk.TajweedRule;
import com.prirovio.alquran.tajweed.util.CharacterInfo;
import com.prirovio.alquran.tajweed.util.CharacterUtil;

import org.junit.Test;

import java.util.List;
import java.util.TreeSet;

/** The rules on vowelled verses (the app's Quran text) with known places. */
public class TajweedRulesTest {

    static final TajweedRule[] RULES = {new IkhfaRule(), new IkhfaSyafawiRule(),
            new IdghamWithoutGhunnaRule(), new GhunnaRule(), new IdghamWithGhunnaRule(),
            new IdghamMimiRule(), new IqlabRule(), new QalqalahRule()};

    /** Every distinct match of every rule as "Type start-end [text]". */
    static TreeSet<String> places(String verse) {
        TreeSet<String> out = new TreeSet<>();
        for (TajweedRule rule : RULES) {
            @SuppressWarnings("unchecked") List<TajweedResult> found = (List<TajweedResult>) (List<?>) rule.findMatches(verse);
            for (TajweedResult m : found) {
                out.add(m.type.name + " " + m.start + "-" + m.end + " [" + verse.substring(m.start, m.end) + "]");
            }
        }
        return out;
    }

    @Test
    public void noonAndMeemRules() {
        // 2:8: the noon and meem with shadda, man yaqulu, hum bi-mu'minin
        assertEquals("[Ghunna 33-36 [نَّ], Ghunna 9-12 [نَّ], IdghamWithGhunna 18-22 [ن يَ], IkhfaSyafawi 80-84 [م بِ]]",
                places("وَمِنَ ٱلنَّاسِ مَن يَقُولُ ءَامَنَّا بِٱللَّهِ وَبِٱلۡيَوۡمِ ٱلۡأٓخِرِ وَمَا هُم بِمُؤۡمِنِينَ").toString());
        // 2:10: qulubihim marad (idgham mimi), tanween before fa (ikhfa), alimun bima (iqlab)
        assertEquals("[Ghunna 15-18 [مَّ], IdghamMimi 13-18 [م مَّ], Ikhfa 20-25 [ضٞ فَ], Iqlab 74-80 [مُۢ بِ]]",
                places("فِي قُلُوبِهِم مَّرَضٞ فَزَادَهُمُ ٱللَّهُ مَرَضٗاۖ وَلَهُمۡ عَذَابٌ أَلِيمُۢ بِمَا كَانُواْ يَكۡذِبُونَ").toString());
        // 112:4: yakun lahu (idgham without ghunna); ahad at the end (qalqalah when stopping)
        assertEquals("[IdghamWithoutGhunna 11-16 [ن لَّ], Qalqalah 32-35 [دُۢ]]",
                places("وَلَمۡ يَكُن لَّهُۥ كُفُوًا أَحَدُۢ").toString());
    }

    @Test
    public void ikhfaIqlabAndQalqalah() {
        // 2:4: unzila (twice) and min qablika; the ba with sukun of qablika
        assertEquals("[Ikhfa 32-35 [نزِ], Ikhfa 55-58 [نزِ], Ikhfa 63-67 [ن قَ], Qalqalah 67-69 [بۡ]]",
                places("وَٱلَّذِينَ يُؤۡمِنُونَ بِمَآ أُنزِلَ إِلَيۡكَ وَمَآ أُنزِلَ مِن قَبۡلِكَ وَبِٱلۡأٓخِرَةِ هُمۡ يُوقِنُونَ").toString());
        // 112:3: both dal with sukun
        assertEquals("[Qalqalah 24-26 [دۡ], Qalqalah 9-11 [دۡ]]", places("لَمۡ يَلِدۡ وَلَمۡ يُولَدۡ").toString());
        assertTrue(places("ٱلَّذِينَ يَنقُضُونَ عَهۡدَ ٱللَّهِ مِنۢ بَعۡدِ مِيثَٰقِهِۦ").contains("Iqlab 38-43 [نۢ بَ]"));
    }

    @Test
    public void tanweenOnAlefAfterLamAndEachQalqalahOnce() {
        // 11:38: mala'un min, the tanween on the Alef after a Lam starts the idgham
        assertTrue(places("وَيَصۡنَعُ ٱلۡفُلۡكَ وَكُلَّمَا مَرَّ عَلَيۡهِ مَلَأٞ مِّن قَوۡمِهِۦ سَخِرُواْ مِنۡهُۚ")
                .contains("IdghamWithGhunna 52-57 [ٞ مِّ]"));
        // 112:3: two dal with sukun, two matches
        assertEquals(2, new QalqalahRule().findMatches("لَمۡ يَلِدۡ وَلَمۡ يُولَدۡ").size());
    }

    @Test
    public void theNextCharacterSkipsSpaces() {
        CharacterInfo shortText = CharacterUtil.getNextCharacter("ab  cd", 2);
        assertEquals(4, shortText.position);
        assertEquals('c', shortText.codePoint);
        CharacterInfo longText = CharacterUtil.getNextCharacter("ab  cdefghijklmnopqrstuvwxyzabcdefghijklmnop", 2);
        assertEquals(4, longText.position);
        assertEquals('c', longText.codePoint);
    }

    @Test
    public void nothingWhereNoRuleApplies() {
        assertTrue(places("بِسۡمِ ٱللَّهِ ٱلرَّحۡمَٰنِ ٱلرَّحِيمِ").isEmpty());
        // shorter than 15 characters: qalqalah does not run
        assertTrue(new QalqalahRule().findMatches("لَمۡ يَلِدۡ").isEmpty());
    }
}
