/*
 * Lays out and draws text as bitmaps produced by BacaArab, one bitmap per line, instead of calling
 * the text view's own drawing. setText splits the text into words. onMeasure measures the whole
 * text to get the line height and baseline, then layoutLines packs words into Line records that
 * fit the width. onDraw joins each visible line's words, fetches that line's bitmap and draws it
 * tinted with the current text color. Bitmaps and measures are cached in a GlyphCache keyed by
 * text size and text, and onDraw relies on the lines, lineHeight, topPadding and contentHeight
 * that onMeasure last set.
 */
package com.prirovio.alquran.arabic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Iterator;

public class TextViewArabicKitkatBelow extends AppCompatTextView {

    /**
     * Line records from the last layoutLines pass, in order; each record's index equals its
     * position in this list.
     */
    private final ArrayList lines = new ArrayList();

    private final Paint bitmapPaint = new Paint();
    /**
     * Shared scratch buffer for joinWords; each caller keeps the String it returns, so reusing the
     * buffer for the next join does not change earlier results.
     */
    private final StringBuilder builder = new StringBuilder();

    private GlyphCache cache;

    /**
     * No initializer: the super constructor's setText fills it before field initializers run.
     */
    private String[] words;

    /**
     * Total height of all line boxes plus the top padding and any overflow of the last line; it is
     * set by layoutLines and used for the measured height and vertical gravity.
     */
    private int contentHeight;
    /**
     * Line pitch and baseline, taken from entries 3 and 4 of the whole text's measure in
     * onMeasure.
     */
    private int lineHeight;
    private int baseline;
    /**
     * Space added above the first line when its top offset is negative.
     */
    private int topPadding;

    public TextViewArabicKitkatBelow(Context context, AttributeSet attrs) {
        super(context, attrs);

        cache = GlyphCache.create();
    }

    /**
     * Adds one line starting at startWord and returns the first word of the next line, so
     * layoutLines can loop until every word is placed. A single word wider than maxTextWidth still
     * forms a line by itself.
     */
    private int addLine(int startWord, int maxTextWidth) {
        int endWord = words.length - 1;

        String text = joinWords(builder, startWord, endWord);
        int textSize = (int) getTextSize();
        int[] widths = measureWord(text, textSize);

        if (maxTextWidth < widths[0] && startWord < endWord) {
            int minEndWord = startWord;
            int maxWordWidth = widths[0];
            int minWordWidth = 0;
            endWord--;

            // Each probe is placed where the target width falls between the widest fitting and the
            // narrowest overflowing prefix. For words 0..9 measuring 600 against 300 available,
            // endWord starts at 8 and the first probe is 1 + 8*300/600 = 5. A fitting probe raises
            // minEndWord and an overflowing one lowers endWord, and the loop ends with both on the
            // last word that fits.
            while (endWord > minEndWord) {
                int testWord = minEndWord + 1
                        + (endWord - minEndWord)
                        * (maxTextWidth - minWordWidth)
                        / (maxWordWidth - minWordWidth);

                text = joinWords(builder, startWord, testWord);
                int[] testWidths = measureWord(text, textSize);

                if (maxTextWidth < testWidths[0]) {
                    endWord = testWord - 1;
                    maxWordWidth = testWidths[0];
                }
                else {
                    minEndWord = testWord;
                    minWordWidth = testWidths[0];
                    widths = testWidths;
                }
            }

            // No prefix beyond the first word fit, so that word is the line and is measured alone.
            if (minEndWord == startWord) {
                widths = measureWord(joinWords(builder, startWord, startWord), textSize);
            }
        }

        TextViewArabicKitkatBelow.Line line = new TextViewArabicKitkatBelow.Line();
        line.index = lines.size();
        line.startWord = startWord;
        line.endWord = endWord;
        // Entry 0 is the width and entry 1 the height; entry 2 is subtracted from the baseline to
        // give the line's top within its line box.
        line.width = widths[0];
        line.height = widths[1];
        line.top = baseline - widths[2];

        lines.add(line);
        return endWord + 1;
    }

    private void layoutLines(int width) {
        lines.clear();
        int startWord = 0;
        // The returned index is always past startWord, so the loop ends. Empty text still yields
        // one empty word and therefore one line.
        while (startWord < words.length) {
            startWord = addLine(startWord, width);
        }

        topPadding = 0;
        contentHeight = 0;

        if (lines.size() > 0) {
            int firstLineTop = ((Line) lines.get(0)).top;
            if (firstLineTop < 0) {
                topPadding = -firstLineTop;
            }

            Line lastLine = (Line) lines.get(lines.size() - 1);
            if (lastLine.top + lastLine.height > lineHeight) {
                contentHeight = lastLine.top + lastLine.height - lineHeight;
            }
        }

        // E.g. three lines with lineHeight 40, a first top of -5 and a last line reaching 48 give
        // topPadding 5 and contentHeight 8 + 5 + 120 = 133.
        contentHeight += topPadding + lineHeight * lines.size();
    }

    private Bitmap renderWord(String text, int textSize) {
        // Bitmaps and measures are keyed by the text size and the text, so a new size renders
        // and measures anew.
        String key = textSize + " " + text;
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {

            bitmap = BacaArab.setTextEnd(text, textSize);
            cache.put(key, bitmap);
        }

        return bitmap;
    }

    private int[] measureWord(String text, int textSize) {
        String key = textSize + " " + text;
        int[] bounds = cache.getWidths(key);
        if (bounds == null) {
            // Measures go through getWidths and putWidths, a store separate from the bitmaps,
            // under the same key renderWord uses for that size and text.
            bounds = BacaArab.setBitmap(text, textSize);
            cache.putWidths(key, bounds);
        }

        return bounds;
    }

    /**
     * Joins words start..end with single spaces; a start greater than end gives an empty string.
     */
    private String joinWords(StringBuilder builder, int start, int end) {
        builder.setLength(0);
        for (int i = start; i <= end; i++) {
            if (i > start) {
                builder.append(" ");
            }

            builder.append(words[i]);
        }

        return builder.toString();
    }

    public static String[] splitWords(String input) {
        String word;
        ArrayList list = new ArrayList();
        // Trimming and splitting on runs of spaces leaves no empty words between spaces. An empty
        // or blank input still gives one empty part, because String.split returns the input itself
        // when nothing matches.
        String[] parts = input.trim().split(" +");

        String lastWord = null;

        // a part starting at U+06D6 or above (Quranic annotation marks) is joined to the previous word
        for (String w : parts) {
            if (w.length() > 0 && w.charAt(0) >= '\u06d6' && lastWord != null) {
                word = lastWord + " " + w;
                list.remove(list.size() - 1);
            }
            else {
                word = w;
            }

            list.add(word);
            lastWord = word;
        }

        return (String[]) list.toArray(new String[list.size()]);
    }

    public int getLineCount() {
        return lines.size();
    }

    public int getLineHeight() {
        return lineHeight;
    }

    protected void onDraw(Canvas canvas) {
        // tint the glyph bitmaps with the current text color
        int color = this.getCurrentTextColor();
        // Each output channel ignores the bitmap's color and takes the red, green or blue of the
        // text color, while alpha passes through. The glyph shapes keep their edges and take on
        // the current color.
        float[] colorMatrix = new float[]{0.0f, 0.0f, 0.0f, 0.0f, Color.red(color), 0.0f, 0.0f, 0.0f, 0.0f, Color.green(color), 0.0f, 0.0f, 0.0f, 0.0f, Color.blue(color), 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        ColorMatrixColorFilter filter  = new ColorMatrixColorFilter(colorMatrix);
        this.bitmapPaint.setColorFilter(filter);

        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();

        Rect clipBounds = canvas.getClipBounds();
        Iterator iterator = lines.iterator();

        int textSize = (int) getTextSize();

        while (true) {
            while (iterator.hasNext())
            {
                Line line = (Line) iterator.next();

                int marginLeft = getCompoundPaddingLeft();
                int dx = 0, dy = 0;

                // Right gravity shifts each line by the free inner width beside it and center
                // gravity by half of that; left or any other value leaves the line at the left
                // padding.
                switch (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.RIGHT:
                        dx = width - line.width;
                        break;
                    case Gravity.CENTER_HORIZONTAL:
                        dx = (width - line.width) / 2;
                        break;
                    case Gravity.LEFT:
                    default:
                        break;
                }

                // Each line sits in its own line box, lineHeight below the previous one, moved
                // down by topPadding and by its own top offset.
                int marginTop = getCompoundPaddingTop() + topPadding + line.index * lineHeight + line.top;

                // The vertical shift is computed from contentHeight for the whole block, so every
                // line moves by the same amount; other gravities leave dy at 0.
                switch (getGravity() & 112) {
                    case Gravity.BOTTOM:
                        dy = height - contentHeight;
                        break;
                    case Gravity.CENTER_VERTICAL:
                        dy = (height - contentHeight) / 2;
                        break;
                }

                marginLeft += dx;
                marginTop += dy;

                // Lines outside the canvas clip are skipped, so no bitmap is looked up or rendered
                // for them.
                if (clipBounds.intersects(marginLeft, marginTop, marginLeft + line.width, marginTop
                            + line.height))
                {
                    // draw words on line
                    String text = joinWords(builder, line.startWord, line.endWord);
                    Bitmap bitmap = renderWord(text, textSize);
                    // The line's measured width and height are copied from the bitmap at 1:1
                    // scale.
                    Rect source = new Rect(0, 0, line.width, line.height);
                    Rect destination = new Rect(marginLeft, marginTop, marginLeft + line.width,
                            marginTop + line.height);

                    canvas.drawBitmap(bitmap, source, destination, bitmapPaint);
                }
            }
            return;
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The whole text is measured first, because entries 3 and 4 give lineHeight and baseline,
        // which addLine and layoutLines need.
        String text = joinWords(builder, 0, words.length - 1);
        int textSize = (int) getTextSize();
        int[] widths = measureWord(text, textSize);

        int textWidth = widths[0];
        lineHeight = widths[3];
        baseline = widths[4];

        // Unless the mode equals 1073741824, the width is the text width plus compound padding, at
        // least the suggested minimum; under Integer.MIN_VALUE it is further capped by the spec
        // size.
        if (widthMode != 1073741824) {
            int totalWidth = textWidth + getCompoundPaddingLeft() + getCompoundPaddingRight();
            totalWidth = Math.max(totalWidth, getSuggestedMinimumWidth());

            if (widthMode == Integer.MIN_VALUE) {
                width = Math.min(totalWidth, width);
            }
            else {
                width = totalWidth;
            }
        }

        // Lines are laid out against the inner width, so contentHeight is ready for the height
        // computed below.
        layoutLines(width - getCompoundPaddingLeft() - getCompoundPaddingRight()); // layout lines here

        // The height follows the same rule as the width, built from contentHeight and the vertical
        // compound padding.
        if (heightMode != 1073741824) {
            int totalHeight = getCompoundPaddingTop() + getCompoundPaddingBottom() + contentHeight;
            totalHeight = Math.max(totalHeight, getSuggestedMinimumHeight());

            if (heightMode == Integer.MIN_VALUE) {
                height = Math.min(totalHeight, height);
            }
            else {
                height = totalHeight;
            }
        }

        this.setMeasuredDimension(width, height);
    }

    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);

        // Splits text into words; the text view keeps a null text as ""
        this.words = splitWords(getText().toString());
        // requestLayout makes onMeasure run layoutLines again for the new words.
        requestLayout();
    }

    public void setTextSize(int type, float size) {
        super.setTextSize(type, size);
        // The cache keys include the text size, so the new measure pass fetches or creates bitmaps
        // and measures for the new size.
        requestLayout();
    }

    /**
     * One laid-out line: the words startWord..endWord, the size of its bitmap, its position in
     * lines, and its top offset within its line box.
     */
    private static class Line {
        int height;
        int index;
        int startWord;
        int endWord;
        int width;
        int top;

        private Line() {
        }
    }
}
