/*
 * Turns a verse string into a SpannableString with each tajweed rule match coloured. The single
 * static method runs every enabled rule over the same source and gathers their TajweedResult
 * ranges in one list. It then walks that list once, attaching a ForegroundColorSpan whose colour
 * resource depends on the match type name and on whether the light palette is selected. Rules are
 * created fresh on each call and share no state, so only the flags and the source decide the
 * output.
 */
package com.prirovio.alquran.tajweed;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.prirovio.alquran.App;
import com.prirovio.alquran.R;
import com.prirovio.alquran.tajweed.model.TajweedResult;
import com.prirovio.alquran.tajweed.oqbk.GhunnaRule;
import com.prirovio.alquran.tajweed.oqbk.IdghamMimiRule;
import com.prirovio.alquran.tajweed.oqbk.IdghamWithGhunnaRule;
import com.prirovio.alquran.tajweed.oqbk.IdghamWithoutGhunnaRule;
import com.prirovio.alquran.tajweed.oqbk.IkhfaRule;
import com.prirovio.alquran.tajweed.oqbk.IkhfaSyafawiRule;
import com.prirovio.alquran.tajweed.oqbk.IqlabRule;
import com.prirovio.alquran.tajweed.oqbk.QalqalahRule;

import java.util.ArrayList;
import java.util.List;

public class MyTajweed {

    /**
     * Each boolean enables one rule, and isLight picks the palette. Every match must satisfy 0 <=
     * start <= end <= source.length(), because SpannableString.setSpan throws
     * IndexOutOfBoundsException otherwise. With every rule flag false, or with no matches, the
     * result is the source text with no spans.
     */
    public static SpannableString highlight(Context context, String source,
                                            boolean isLight,
                                            boolean ikhfaEnabled, boolean ikhfaSyafawiEnabled,
                                            boolean idghamWithoutGhunnaEnabled, boolean ghunnaEnabled,
                                            boolean idghamWithGhunnaEnabled, boolean idghamMimiEnabled,
                                            boolean iqlabEnabled, boolean qalqalahEnabled) {
        // Matches from all rules go into one list in the order of the checks below, so the setSpan
        // calls follow that order too. Ranges from different rules may overlap, and each one still
        // gets its own span.
        List<TajweedResult> matches = new ArrayList<>();
        if (ikhfaEnabled) {
            matches.addAll(new IkhfaRule().findMatches(source));
        }

        if (ikhfaSyafawiEnabled) {
            matches.addAll(new IkhfaSyafawiRule().findMatches(source));
        }

        if (idghamWithoutGhunnaEnabled) {
            matches.addAll(new IdghamWithoutGhunnaRule().findMatches(source));
        }

        if (ghunnaEnabled) {
            matches.addAll(new GhunnaRule().findMatches(source));
        }

        if (idghamWithGhunnaEnabled) {
            matches.addAll(new IdghamWithGhunnaRule().findMatches(source));
        }

        if (idghamMimiEnabled) {
            matches.addAll(new IdghamMimiRule().findMatches(source));
        }

        if (iqlabEnabled) {
            matches.addAll(new IqlabRule().findMatches(source));
        }
        if (qalqalahEnabled) {
            matches.addAll(new QalqalahRule().findMatches(source));
        }

        // The spans are laid over the same characters as the source, so each index a rule produced
        // maps one-to-one onto the result.
        SpannableString spannableString = new SpannableString(source);

        // The light and dark loops differ only in the colour resource. Ikhfa, IdghamMimi,
        // IdghamWithGhunna, IdghamWithoutGhunna and Qalqalah switch to a Dark resource in the dark
        // loop, while IkhfaSyafawi, Ghunna and Iqlab use the same resource in both.
        if (isLight) {
            for (TajweedResult matchedRule : matches) {
                // Dispatch is on the type's name string, so a case label must match that name
                // exactly. A name with no case falls through the switch, and that match gets no
                // span.
                switch (matchedRule.type.name) {
                    case "IkhfaSyafawi":
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either boundary
                        // outside the span. The colour is resolved through App.getColorCompat once
                        // for each match.
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidIkhfaSyafawi)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case "Ghunna":
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidGhunna)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case "Ikhfa":
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidIkhfa)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case "Iqlab":
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidIqlab)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case "IdghamMimi":
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidIdghamMimi)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case "IdghamWithGhunna":
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidIdghamWithGhunna)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case "IdghamWithoutGhunna":
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidIdghamWithoutGhunna)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case "Qalqalah":
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidQalqalah)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                }
            }
        } else {
            // This loop uses the same dispatch as the light loop, so adding a new type needs a
            // case in both loops.
            for (TajweedResult matchedRule : matches) {
                switch (matchedRule.type.name) {
                    case "IkhfaSyafawi":
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidIkhfaSyafawi)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case "Ghunna":
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidGhunna)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case "Ikhfa":
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidIkhfaDark)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case "Iqlab":
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidIqlab)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case "IdghamMimi":
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidIdghamMimiDark)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case "IdghamWithGhunna":
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidIdghamWithGhunnaDark)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case "IdghamWithoutGhunna":
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidIdghamWithoutGhunnaDark)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case "Qalqalah":
                        spannableString.setSpan(new ForegroundColorSpan(App.getColorCompat(context, R.color.tajwidQalqalahDark)), matchedRule.start, matchedRule.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                }
            }
        }
        // The result holds the full source text even when no span was attached.
        return spannableString;
    }

}
