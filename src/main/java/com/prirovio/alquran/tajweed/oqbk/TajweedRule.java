package com.prirovio.alquran.tajweed.oqbk;

import com.prirovio.alquran.tajweed.model.TajweedResult;

import java.util.List;

/**
 * One tajweed rule: every place in a vowelled verse where it applies.
 */
public interface TajweedRule {

    List<TajweedResult> findMatches(String source);
}
