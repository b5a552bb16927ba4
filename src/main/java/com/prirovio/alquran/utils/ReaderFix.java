package com.prirovio.alquran.utils;

import java.text.Normalizer;
import java.util.Locale;

/**
 * The search's two forms of a text. normalize: as typed, tidied (spacing), fit to show and keep.
 * fold: the form the search matches in: lower case, Latin accents and apostrophes dropped, the
 * article joined as the transliteration writes it ("ar-rahim" as "alrahim"), other hyphens as
 * spaces, and its spelling variants folded together ("ee" and "ī" as "i", "oo" as "u", "aa" as
 * "a", doubled consonants as one). Bengali and Arabic pass unchanged but for the spacing.
 */
public class ReaderFix {

    public static String normalize(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }

    public static String fold(String text) {
        String s = Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        s = s.replaceAll("(?<=[a-z])\\p{Mn}+", "");
        s = Normalizer.normalize(s, Normalizer.Form.NFC);
        s = s.replaceAll("['`\u2018\u2019\u02bc\u02bf\u02be]", "");
        s = s.replaceAll("\\ba(l|sh|th|dh|[tdrzsn])-", "al").replace('-', ' ');
        s = s.replace("ee", "i").replace("oo", "u").replace("aa", "a");
        s = s.replaceAll("([b-df-hj-np-tv-z])\\1", "$1");
        return normalize(s);
    }
}
