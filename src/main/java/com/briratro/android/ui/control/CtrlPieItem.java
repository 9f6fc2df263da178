/*
 * One pie wedge: an ARGB colour and its share, where 1 is the whole circle.
 */
package com.briratro.android.ui.control;

public class CtrlPieItem
{
	public int Color;
	public float Percent;
}
