/*
 * Text view for map labels that draws its text over a white 4-pixel outline.
 */
package com.briratro.android.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class CtrlTextViewOnMap extends TextView {

	private Paint outlineTextPaint;
	
	public CtrlTextViewOnMap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// Outline first, then the fill from getPaint on top, both at the baseline one ascent below
		// the top padding.
		canvas.drawText(getText().toString(), getPaddingLeft(), getPaddingTop()-getPaint().ascent(), getOutlineTextPaint());
		canvas.drawText(getText().toString(), getPaddingLeft(), getPaddingTop()-getPaint().ascent(), getPaint());
	}
	
	private Paint getOutlineTextPaint() {
		
		if (outlineTextPaint == null) {
			
			outlineTextPaint = new Paint();
			outlineTextPaint.setAntiAlias(true);
			outlineTextPaint.setTextSize(getTextSize());
			outlineTextPaint.setColor(Color.WHITE);
			outlineTextPaint.setStyle(Paint.Style.STROKE);
			// A 4-pixel stroke straddles the glyph edges, so about 2 pixels show outside the fill.
			outlineTextPaint.setStrokeWidth(4);
			outlineTextPaint.setTypeface(getPaint().getTypeface());
		}
		
		return outlineTextPaint;
	}

	@Override
	public void setTextColor(int color) {

		// onDraw paints with getPaint directly, so the colour is set on it as well as passed to
		// the base view.
		getPaint().setColor(color);
		
		super.setTextColor(color);
	}
}
