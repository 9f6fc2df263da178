/*
 * Builds a balloon from an inflated layout, with two action buttons: Street View and cancel. The
 * Street View button runs the listener the caller passes in, and cancel hides the whole balloon;
 * nothing in this class shows it again, so its owner has to.
 */
package com.briratro.android.ui.control;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;

public class CtrlPOIBalloon extends FrameLayout {
	private LinearLayout				_layout;

	public CtrlPOIBalloon(Context context, OnClickListener streetViewClickListener) {
		super(context);
		try{
			// The bottom gets 8 density-independent units, so at density 1.5 that is 12 pixels;
			// the sides get 10 raw pixels.
			setPadding(10, 0, 10, (int)(8 * getResources().getDisplayMetrics().density));
			_layout = new LinearLayout(context);
			LayoutInflater layoutInflater;		
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layoutView = layoutInflater.inflate(R.layout.control_poi_balloon, _layout);
			// Both buttons reuse the same label and image ids, so each lookup runs inside its own
			// button view to find that button's parts.
			View streetViewView = layoutView.findViewById(R.id.control_poi_balloon_streetview);
	        ((TextView)streetViewView.findViewById(R.id.control_action_button_label)).setText(context.getString(R.string.ctrl_ballon_street_view));
	        ((ImageView)streetViewView.findViewById(R.id.control_action_button_image)).setImageResource(R.drawable.ico_action_streetview);
	        streetViewView.setOnClickListener(streetViewClickListener);
			View cancelView = layoutView.findViewById(R.id.control_poi_balloon_cancel);
	        ((TextView)cancelView.findViewById(R.id.control_action_button_label)).setText(context.getString(R.string.ctrl_ballon_cancel));
	        ((ImageView)cancelView.findViewById(R.id.control_action_button_image)).setImageResource(R.drawable.ico_action_back);
	        cancelView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Hides this FrameLayout itself, not just the inner layout.
					CtrlPOIBalloon.this.setVisibility(View.GONE);
				}});
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
			layoutParams.gravity = Gravity.NO_GRAVITY;
			addView(_layout, layoutParams);
		}
		catch(Exception ex){
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName()); 
		}
	}
	

}
