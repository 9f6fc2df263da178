/*
 * Draws a pie chart of coloured wedges, one per item, each sized by its Percent and laid clockwise
 * from the top. In mirror mode the wedges start at the left and the list is drawn a second time in
 * reverse order, so the chart reflects across its horizontal diameter. Errors are logged and
 * broadcast.
 */
package com.briratro.android.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.List;

public class CtrlPie extends View
{
	private Paint 				_piePaint;
	private RectF 				_oval;
	private float 				_start;
	private float 				_sweep;
	private boolean 			_isMirror;
	private List<CtrlPieItem> 	_pieItems;
	
	public CtrlPie( Context context, List<CtrlPieItem> items, boolean isMirror)
	{
		super(context);
		try {
			this._pieItems = items;
			
			_piePaint = new Paint(); 
			_piePaint.setAntiAlias(true); 
			_piePaint.setStyle(Paint.Style.FILL); 
			_piePaint.setColor(0x88FF0000);
			_isMirror = isMirror;
		} catch (Exception e) {
			CLogger.getInstance(getContext()).logError("Exception caught", e);
	        AppUIUtils.sendExceptionBroadcast(getContext(), true, getClass().getName());
		}
	}
	
	@Override 
	protected void onDraw (Canvas canvas)
	{
		try {
			_oval = new RectF(); 
			_oval.left = getPaddingLeft(); 
			_oval.top = getPaddingTop(); 
			_oval.right = getWidth() - getPaddingRight();
			// Bottom is derived from the width so the oval is a circle: width 200 with padding 10
			// all round gives left 10, top 10, right 190, bottom 190.
			_oval.bottom = (getWidth() - getPaddingRight() - getPaddingLeft() + getPaddingTop());
			
			CtrlPieItem item;
			
			// Android measures angles clockwise from three o'clock, so -90 starts at twelve and
			// -180 at nine.
			if (_isMirror)
				_start = -180f; 
			else
				_start = -90;
			
			for(int i = 0; i < _pieItems.size(); i++)
			{
				item = _pieItems.get(i);
	
				_piePaint.setColor(item.Color);
				// Percent is a share of the full turn: 0.25 sweeps 90 degrees.
				_sweep = item.Percent * 360f;
	
				canvas.drawArc (_oval, _start, _sweep, true, _piePaint);
	
				_start += _sweep;
			}
			
			if (_isMirror)
			{			
				for(int i = 0; i < _pieItems.size(); i++)
				{
					// Walking the list backwards from where the first pass ended reflects each
					// wedge: with items of 0.3 and 0.2, the first covers -180 to -72 and later 72
					// to 180.
					item = _pieItems.get(_pieItems.size() - i - 1);
		
					_piePaint.setColor(item.Color);
					_sweep = item.Percent * 360f;
		
					canvas.drawArc (_oval, _start, _sweep, true, _piePaint);
		
					_start += _sweep;
				}
			}
			
			if (_isMirror)
				_start = -180f; 
			else
				_start = -90;
		} catch (Exception e) {
			CLogger.getInstance(getContext()).logError("Exception caught", e);
	        AppUIUtils.sendExceptionBroadcast(getContext(), true, getClass().getName());
		}
	}		
 
}
