package com.prirovio.alquran;

/**
 * The small widget: the next prayer and its time ("widgetSmallActive" while placed).
 */
public class WidgetPTimeSmall extends WidgetPTimeBig {

    @Override
    protected int layout() {
        return R.layout.widget_ptime_small;
    }

    @Override
    protected String activeFlag() {
        return "widgetSmallActive";
    }
}
