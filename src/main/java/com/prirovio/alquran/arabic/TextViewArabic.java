/*
 * Shows text as a StaticLayout built with LayoutBuilder and can reuse layouts from the shared
 * LayoutCache, keyed by the text. The constructor reads attributes into layoutParams and applies
 * them to the text, paint color and size. It also reads the useCache switch. Each setter changes a
 * setting or the paint and then calls refreshLayout, which drops the current layout and requests a
 * new measure and draw. onMeasure builds a layout for the available width when there is none or
 * the current one no longer fits, and onDraw positions and draws it. The text color follows the
 * drawable state through the color list in layoutParams.
 */
package com.prirovio.alquran.arabic;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import textlayout.LayoutCache;
import textlayout.BaseTextView;
import textlayout.LayoutBuilder;
import textlayout.LayoutSpan;
import textlayout.LayoutParams;

import com.prirovio.alquran.R;

@SuppressWarnings("WeakerAccess")
public class TextViewArabic extends BaseTextView {
	/**
	 * The text to lay out; onMeasure builds the layout from it, and when the cache is on it is
	 * also the cache key.
	 */
	private CharSequence text;
	/**
	 * The color last applied to the paint; updateTextColor uses it as the fallback for states the
	 * list lacks and compares against it to skip redraws that change nothing.
	 */
	private int textColor;
	LayoutParams layoutParams = new LayoutParams();
	/**
	 * One paint serves measuring, building and drawing, so a size or typeface change on it must be
	 * followed by refreshLayout for the layout to match.
	 */
	private TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private boolean useCache = false;

	public TextViewArabic(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, -1, -1);
	}

	private void refreshLayout() {
		refreshLayout(true);
	}

	/**
	 * Dropping the layout and requesting measure and draw makes onMeasure build a new one for the
	 * current width and settings.
	 */
	private void refreshLayout(boolean details) {
		// refreshLayout(true), from a change of size, typeface or layout setting, evicts the
		// cached layout for the current text; setText keeps it.
		if (useCache && details) {
			LayoutCache.instance.remove(text);
		}
		setTextLayout(null);
		requestLayout();
		invalidate();
	}

	private void init(Context context, @Nullable AttributeSet attributeSet, int defStyleAttr,
	                  int defStyleRes) {

		// Attributes are read first because the text, color and size set below all come from
		// layoutParams.
		layoutParams.read(context, attributeSet, defStyleAttr, defStyleRes);

		setText(layoutParams.text);

		TextPaint textPaint = getTextPaint();
		int color = layoutParams.textColors.getDefaultColor();
		textColor = color;
		textPaint.setColor(color);

		float size = layoutParams.textSize;
		textPaint.setTextSize(size);

		TypedArray array = context.getTheme().obtainStyledAttributes(attributeSet,
				R.styleable.TextViewArabicKitKat, defStyleAttr, defStyleRes);
		// The useCache attribute turns the layout cache on; the default is off.
		useCache = array.getBoolean(R.styleable.TextViewArabicKitKat_useCache, false);

		array.recycle();
	}

	private int getInnerHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private void updateTextColor() {
		boolean invalidate = false;
		int[] state = getDrawableState();
		ColorStateList colorStateList = layoutParams.textColors;
		// A state with no entry in the list keeps the current color, which then equals textColor
		// and leaves the view untouched.
		int color = colorStateList.getColorForState(state, this.textColor);
		if (color != this.textColor) {
			this.textColor = color;
			TextPaint textPaint = getTextPaint();
			textPaint.setColor(color);
			invalidate = true;
		}
		if (invalidate) {
			invalidate();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		ColorStateList textColors = this.layoutParams.textColors;
		// A list with one color for every state cannot change the color here, so only stateful
		// lists are consulted.
		if (textColors != null && textColors.isStateful()) {
			updateTextColor();
		}
	}

	protected int measureText(CharSequence charSequence) {
		double ceil;
		if (charSequence instanceof Spanned) {
			// Spanned text is measured with Layout.getDesiredWidth so its spans count, while plain
			// text goes through the paint; either width is rounded up, e.g. 120.3 becomes 121.
			ceil = Math.ceil(Layout.getDesiredWidth(charSequence, this.paint));
		}
		else {
			ceil = Math.ceil(this.paint.measureText(charSequence, 0, charSequence.length()));
		}
		return (int) ceil;
	}

	@NonNull
	protected StaticLayout buildLayout(CharSequence charSequence, int availableWidth, boolean exactWidth) {

		TextUtils.TruncateAt truncateAt = getTruncateAt();
		int width;

		// With an exact width and no truncation the layout takes the full available width;
		// otherwise the text's own width is measured.
		if (exactWidth && truncateAt == null) {
			width = availableWidth;
		}
		else {
			width = measureText(charSequence);
		}

		// Without an exact width the layout shrinks to the text: with 300 available, a 180-wide
		// text gets a 180-wide layout and a 500-wide text gets 300 and wraps. With an available
		// width of 0 or less, the full text width is used.
		if (!exactWidth) {
			if (availableWidth > 0) {
				availableWidth = Math.min(availableWidth, width);
			}
			else {
				availableWidth = width;
			}
		}

		LayoutBuilder builder = LayoutBuilder.obtain(charSequence, 0, charSequence.length(),
				this.paint, availableWidth);
		builder.setLineSpacing(this.layoutParams.spacingAdd, this.layoutParams.spacingMult)
				.setMaxLines(this.layoutParams.maxLines)
				.setAlignment(LayoutParams.alignmentFor(this, getGravity()))
				.setIncludePad(true);

		// For ellipsizing the text is wrapped in a LayoutSpan, with plain text first turned into a
		// SpannableString. The span is handed the finished layout after build, because that layout
		// does not exist yet when the span is set.
		if (truncateAt != null) {
			builder.setEllipsize(truncateAt);

			Spanned spanned;
			if (charSequence instanceof Spanned) {
				spanned = (Spanned) charSequence;
			}
			else {
				spanned = new SpannableString(charSequence);
			}

			LayoutSpan span = new LayoutSpan(spanned);

			builder.setSpan(span);
			builder.setEllipsizedWidth(availableWidth);

			StaticLayout staticLayout = builder.build();
			span.setLayout(staticLayout);
			return staticLayout;
		}
		return builder.build();
	}

	public int getEllipsize() {
		return this.layoutParams.ellipsize;
	}

	public int getGravity() {
		return this.layoutParams.gravity();
	}

	public int getInnerWidth() {
		return getWidth() - this.getPaddingLeft() - this.getPaddingRight();
	}

	public int getMaxLines() {
		return this.layoutParams.maxLines;
	}

	@SuppressWarnings("unused")
	public int getMaxWidth() {
		return this.layoutParams.maxWidth;
	}

	@SuppressWarnings("unused")
	public TextPaint getPaint() {
		return this.paint;
	}

	public CharSequence getText() {
		return this.text;
	}

	public TextPaint getTextPaint() {
		return paint;
	}

	public float getTextSize() {
		return paint.getTextSize();
	}

	@SuppressWarnings("WeakerAccess")
	protected TextUtils.TruncateAt getTruncateAt() {
		int ellipsize = this.layoutParams.ellipsize;
		TextUtils.TruncateAt truncateAt;
		// Codes 1, 2 and 3 select start, middle and end truncation; any other value turns
		// ellipsizing off, and buildLayout then adds no span.
		switch (ellipsize) {
			case 1:
				truncateAt = TextUtils.TruncateAt.START;
				break;
			case 2:
				truncateAt = TextUtils.TruncateAt.MIDDLE;
				break;
			case 3:
				truncateAt = TextUtils.TruncateAt.END;
				break;
			default:
				truncateAt = null;
		}
		return truncateAt;
	}

	public void setTextSizeFor(float size, int unit) {
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// applyDimension converts the value to pixels, e.g. 20 sp at a scaled density of 2 gives
		// 40 px; an unchanged pixel size skips the rebuild.
		float textSize = TypedValue.applyDimension(unit, size, metrics);

		if (textSize != paint.getTextSize()) {
			paint.setTextSize(textSize);
			refreshLayout();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();

		if (layout != null) {
			int dx = getInnerWidth();

			int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;

			// The layout's right edge is aligned with the inner right edge: padding 10, inner
			// width 300 and layout width 180 give offsetX 130. Horizontal gravity only sets the
			// alignment inside the layout when it is built.
			int offsetX = getPaddingLeft() + dx - layout.getWidth();

			int offsetY;
			// Vertical gravity places the block: bottom puts its bottom at the inner bottom,
			// center splits the free height evenly, and top or any other value starts at the top
			// padding.
			switch (verticalGravity) {
				case Gravity.BOTTOM:
					offsetY = getPaddingTop() + getInnerHeight() - layout.getHeight();
					break;
				case Gravity.CENTER_VERTICAL:
					offsetY = getPaddingTop() + (getInnerHeight() - layout.getHeight()) / 2;
					break;
				case Gravity.TOP:
				default:
					offsetY = getPaddingTop();
					break;
			}

			canvas.translate(offsetX, offsetY);
			layout.draw(canvas);
		}

		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int size = MeasureSpec.getSize(widthSpec);
		int mode = MeasureSpec.getMode(widthSpec);
		boolean parentSizeIsKnown = (mode == MeasureSpec.EXACTLY);

		// Only a non-exact spec is clamped by maxWidth, and Integer.MAX_VALUE means no limit.
		if (!parentSizeIsKnown) {
			if (layoutParams.maxWidth != Integer.MAX_VALUE) {
				int max = layoutParams.maxWidth;
				if (size > max) {
					size = max;
				}
			}
		}

		// Padding is subtracted only from a positive size, so a size of 0 stays 0 and no layout is
		// built below.
		if (size > 0) {
			size = size - getPaddingLeft() - getPaddingRight();
		}

		// rebuild the layout when there is none or the available width no longer fits it
		if (!TextUtils.isEmpty(text) && size > 0) {
			Layout current = this.layout;
			if (current != null) {
				if (size < current.getWidth()
						|| (size > this.layout.getWidth() && this.layout.getLineCount() > 1)) {
					// Cache lookups use the text alone as key; on a miss, or a hit that does not
					// fit this width, the layout is built for the current width and then stored.
					if (this.useCache) {
						this.layout = LayoutCache.instance.get(this.text);
						if (this.layout == null || !fits(this.layout, size)) {
							StaticLayout layout = buildLayout(this.text, size, parentSizeIsKnown);
							this.layout = layout;
							LayoutCache.instance.put(this.text, layout);
						}
					}
					else {
						this.layout = buildLayout(this.text, size, parentSizeIsKnown);
					}
				}
			}
			else {
				if (this.useCache) {
					this.layout = LayoutCache.instance.get(this.text);
					if (this.layout == null || !fits(this.layout, size)) {
						StaticLayout layout = buildLayout(this.text, size, parentSizeIsKnown);
						this.layout = layout;
						LayoutCache.instance.put(this.text, layout);
					}
				}
				else {
					this.layout = buildLayout(this.text, size, parentSizeIsKnown);
				}
			}
		}

		// On KitKat and below the measured size comes from the layout. With maxLines 2 and a
		// 4-line layout, the height is getLineTop(2), the bottom of the second line, plus vertical
		// padding. Later versions, and a missing layout here, fall back to super.onMeasure.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			if (this.layout != null) {
				int height;
				if (this.layoutParams.maxLines < this.layout.getLineCount()) {
					height = this.layout.getLineTop(this.layoutParams.maxLines);
				}
				else {
					height = this.layout.getHeight();
				}

				int dx = getPaddingLeft() + getPaddingRight() + this.layout.getWidth();
				int dy = getPaddingTop() + getPaddingBottom() + height;

				setMeasuredDimension(resolveWidth(dx, widthSpec), resolveHeight(dy, heightSpec));
				return;
			}
		}
		else {
			super.onMeasure(widthSpec, heightSpec);
			return;
		}

		super.onMeasure(widthSpec, heightSpec);
	}

	/**
	 * A layout fits the available width unless the space has shrunk below it, or has grown while
	 * its text is wrapped onto more than one line.
	 */
	private static boolean fits(Layout layout, int size) {
		// E.g. a 200-wide layout at size 250 fits when it has one line but not with two, since the
		// wider space may let it wrap onto fewer lines.
		return !(size < layout.getWidth() || (size > layout.getWidth() && layout.getLineCount() > 1));
	}

	public void setEllipsize(int ellipsize) {
		LayoutParams params = this.layoutParams;
		if (params.ellipsize != ellipsize) {
			params.ellipsize = ellipsize;
			refreshLayout();
		}
	}

	public void setGravity(int gravity) {
		LayoutParams params = this.layoutParams;
		// params.setGravity reports whether the gravity changed, and only then is the layout
		// rebuilt, since alignment is fixed when the layout is built.
		if (params.setGravity(gravity)) {
			refreshLayout();
		}
	}

	public void setMaxLines(int maxLines) {
		LayoutParams params = this.layoutParams;
		if (params.maxLines != maxLines) {
			params.maxLines = maxLines;
			refreshLayout();
		}
	}

	public void setMaxWidth(int maxWidth) {
		LayoutParams params = this.layoutParams;
		if (params.maxWidth != maxWidth) {
			params.maxWidth = maxWidth;
			refreshLayout();
		}
	}

	public void setText(CharSequence charSequence) {
		// The check is by reference, so a new but equal string still drops the layout.
		// refreshLayout(false) leaves any cached layout for the old text in place, and the new
		// text is stored before the requested measure pass reads it.
		if (text != charSequence) {
			refreshLayout(false);
			setTextLayout(null);
			requestLayout();
			invalidate();
		}

		this.text = charSequence;
	}

	public void setTextSize(float size) {
		setTextSizeFor(size, TypedValue.COMPLEX_UNIT_SP);
	}

	public void setTypeface(Typeface typeface) {
		Typeface old = paint.getTypeface();
		// A new typeface changes glyph widths, so the cached layout for the text is evicted as
		// well.
		if (old != typeface) {
			paint.setTypeface(typeface);
			refreshLayout();
		}
	}
}
