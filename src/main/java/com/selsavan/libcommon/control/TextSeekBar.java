/*
 * Draws multi-line text that follows the thumb of a seek bar. setText and setFont update the
 * stored text and the shared paint, then invalidate. onDraw runs after the bar is drawn, splits
 * the text on newlines and draws each line centred on the thumb's horizontal position, one font
 * spacing apart from the top.
 */
package com.selsavan.libcommon.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * A seek bar that draws its text, one line per "\n", in its font above its thumb.
 */
public class TextSeekBar extends SeekBar
{
	private String m_Text = "";
	private final Paint m_TextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextSeekBar(Context context)
	{
		this(context, null);
	}

	public TextSeekBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public TextSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		m_TextPaint.setColor(Color.BLACK);
		m_TextPaint.setTextAlign(Paint.Align.CENTER);
		// The default text is 9 sp in the default typeface. Here the invalidate inside setFont
		// only schedules a redraw.
		setFont(null, 9);
	}

	public synchronized void setText(String text)
	{
		m_Text = text == null ? "" : text;
		invalidate();
	}

	// size in sp
	public void setFont(Typeface font, int size)
	{
		m_TextPaint.setTypeface(font);
		m_TextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int available = getWidth() - getPaddingLeft() - getPaddingRight();
		// The thumb position in pixels is the progress scaled over the padded width. For example,
		// a width of 300 with padding 10 on each side and progress 25 of 100 gives 10 + 280 * 0.25
		// = 80. A max of 0 puts it at the left padding and avoids a division by zero.
		float x = getPaddingLeft() + (getMax() > 0 ? available * getProgress() / (float) getMax() : 0);
		String[] lines = m_Text.split("\n");
		float lineHeight = m_TextPaint.getFontSpacing();
		float halfWidth = 0;
		for (String line : lines)
			halfWidth = Math.max(halfWidth, m_TextPaint.measureText(line) / 2);
		x = Math.min(Math.max(x, halfWidth), getWidth() - halfWidth);
		for (int i = 0; i < lines.length; i++)
		{
			// Baselines fall at one, two, three font spacings from the top, so the first line sits
			// just below the top edge.
			canvas.drawText(lines[i], x, lineHeight * (i + 1), m_TextPaint);
		}
	}
}
