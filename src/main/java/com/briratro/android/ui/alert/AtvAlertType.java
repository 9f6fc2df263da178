/*
 * Shows a fixed list of alert type codes; when the user taps a row, the code is stored in the
 * shared application object and the screen closes with RESULT_OK. onCreate first checks whether
 * application data is loaded and, if it is not, hands over to the login screen. Otherwise it fills
 * _alertTypes. Both the adapter and the click listener read that list, so a row's position is also
 * its index in the list. Exceptions in each step are logged and broadcast instead of being thrown.
 */
package com.briratro.android.ui.alert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvAlertType extends FmAbstractActivity {
	
	private ListView _listView;
	private AdpAlertType _adpAlertType;
	private List<Integer> _alertTypes; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			// The window feature has to be requested before setContentView adds content, or
			// Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.page_alert_type);
			
			// Login is started on top of this screen, and this screen is finished without running
			// the setup below.
			if(!((AppUIShareData)getApplication()).isDataLoaded())
			{
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				this.finish();
				return;
			}
	
			// The list order is the display order; code 4 is not added, so it is never offered.
			_alertTypes=new ArrayList<Integer>(); 
		
			// alert type codes offered for selection
			_alertTypes.add(1);
			_alertTypes.add(2);
			_alertTypes.add(3);
			_alertTypes.add(5);
			_alertTypes.add(6);	
			_alertTypes.add(7);
			_alertTypes.add(8);
			_alertTypes.add(9);
			
			_listView = (ListView) findViewById(R.id.page_alert_type_center);
			_adpAlertType = new AdpAlertType();
			_listView.setAdapter(_adpAlertType);
			_listView.setOnItemClickListener(alertTypeOnClickListener);
			
		} catch (Exception e) {			
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}
	
    /*
     * alert type click handle
     */
    private android.widget.AdapterView.OnItemClickListener alertTypeOnClickListener = new AdapterView.OnItemClickListener() {  
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {  
        	 try
        	 {
        		 // The position indexes _alertTypes directly because getCount returns its size;
        		 // for example, tapping the fourth row (position 3) selects code 5.
        		 Integer alertType = _alertTypes.get(position);
        		 ((AppUIShareData)getApplication()).setAlertType(alertType);
        		 // The result is set before finish so the activity that started this one receives
        		 // RESULT_OK.
        		 setResult(RESULT_OK);
        		 AtvAlertType.this.finish();
        	 }
	 		 catch(Exception e)
	 		 {
	 			 // Inside this anonymous listener, getClass() names the listener class rather than
	 			 // the activity.
	 			 CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
	 			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
	 		 }
       }
 };
    
    /**
     * Serves rows straight from _alertTypes: each item is the Integer code and each item id is
     * just its position.
     */
    private class AdpAlertType extends BaseAdapter {

		public AdpAlertType(){
		}
		
		
		@Override
		public int getCount() {
			return _alertTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return _alertTypes.get(position);
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				// A recycled row is reused as is, and a new one is inflated only when none is
				// passed in.
				if(convertView == null)
				{
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);					
					convertView = (LinearLayout) inflater.inflate(R.layout.page_alert_type_item, null);
				}
				Integer alertType = _alertTypes.get(position);
				((ImageView) convertView.findViewById(R.id.page_alert_type_item_image)).setImageResource(AppUIUtils.GetAlertTypeIcoResID(alertType));
				
				// Only code 6 shows its display text beside the icon. Other codes clear and hide
				// that text, because a recycled row may still hold the text and visibility of an
				// earlier code-6 row.
				if(alertType.intValue() == 6)
				{
					((TextView) convertView.findViewById(R.id.page_alert_type_item_image_text)).setText(AppUIUtils.getAlertTypeDisplay(AtvAlertType.this,alertType.intValue()));
					((TextView) convertView.findViewById(R.id.page_alert_type_item_image_text)).setVisibility(View.VISIBLE);
				}
				else
				{
					((TextView) convertView.findViewById(R.id.page_alert_type_item_image_text)).setText("");
					((TextView) convertView.findViewById(R.id.page_alert_type_item_image_text)).setVisibility(View.GONE);
				}
				
				
				((TextView) convertView.findViewById(R.id.page_alert_type_item_label)).setText(AppUIUtils.getAlertTypeDisplay(AtvAlertType.this,alertType.intValue()));
				
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
			return convertView;
		}

}
}
