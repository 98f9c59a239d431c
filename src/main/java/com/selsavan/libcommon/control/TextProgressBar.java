/*
 * Draws one line of text centred over a horizontal progress bar. setText and setFont store the
 * text and the typeface in the shared paint and call invalidate. onDraw runs after the bar itself
 * is drawn, then measures the text and places it in the middle of the view.
 */
package com.selsavan.libcommon.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that draws its text, in its font, centred over itself.
 */
public class TextProgressBar extends ProgressBar
{
	/**
	 * Never null, because setText turns null into "", so onDraw can always measure and draw it.
	 */
	private String m_Text = "";
	private final Paint m_TextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextProgressBar(Context context)
	{
		this(context, null);
	}

	public TextProgressBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		m_TextPaint.setColor(Color.BLACK);
		m_TextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
	}

	public synchronized void setText(String text)
	{
		m_Text = text == null ? "" : text;
		invalidate();
	}

	public void setFont(Typeface font)
	{
		m_TextPaint.setTypeface(font);
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Rect bounds = new Rect();
		m_TextPaint.getTextBounds(m_Text, 0, m_Text.length(), bounds);
		// getTextBounds gives a box relative to the drawing origin, so subtracting left and top
		// turns the centred box into the drawText origin. For example, a width of 200 with text 80
		// wide and left 2 gives x = (200 - 80) / 2 - 2 = 58. A height of 40 with text 20 high and
		// top -15 gives y = 10 + 15 = 25.
		float x = (getWidth() - bounds.width()) / 2f - bounds.left;
		float y = (getHeight() - bounds.height()) / 2f - bounds.top;
		canvas.drawText(m_Text, x, y, m_TextPaint);
	}
}
