/*
 * Shows the user message held by CDataManager and stays open only if there is one. It sends the
 * user to AtvLogin when no data is loaded, and closes itself when the message is null or empty. A
 * message starting with "http:" in any letter case is loaded as a page in the WebView; any other
 * text is rendered as HTML in the TextView. Only the chosen view is made visible.
 */
package com.briratro.android.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;

public class AtvHomeMessage extends FmAbstractActivity{
	private CDataManager dataManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.page_home_message);
			
			//initialize data manager class
			this.dataManager = CDataManager.getInstance(this.getApplicationContext());
			
			//navigate user to login page when there is no data
			if(!((AppUIShareData)getApplication()).isDataLoaded()){
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				
				startActivity(intent);				
				this.finish();
				return;
			}
			
			// With no message there is nothing to show, so the screen closes at once.
			if (this.dataManager.getAppUserMessage() == null || this.dataManager.getAppUserMessage().equals("")) {
				this.finish();
				return;
			}
			
			TextView tvMessage = (TextView) findViewById(R.id.page_home_message_text);
			WebView wvMessage = (WebView)findViewById(R.id.page_home_message_web);
			
			// The message is lowercased before the check, so "HTTP:..." also goes to the WebView;
			// text without that prefix is treated as HTML markup.
			if (this.dataManager.getAppUserMessage().toLowerCase().startsWith("http:")) {
				wvMessage.setVisibility(View.VISIBLE);
				// Overview mode plus a wide viewport fit the page to the screen width, and zoom
				// controls let the user read details.
				wvMessage.getSettings().setLoadWithOverviewMode(true);
				wvMessage.getSettings().setUseWideViewPort(true);
				wvMessage.getSettings().setBuiltInZoomControls(true);
				wvMessage.loadUrl(this.dataManager.getAppUserMessage());
			} else {
				tvMessage.setVisibility(View.VISIBLE);
				tvMessage.setText(Html.fromHtml(this.dataManager.getAppUserMessage()));
			}
		}
		catch(Exception e){
			CLogger.getInstance(this.getApplicationContext()).logError(
					"Exception caught", e);

			AppUIUtils.sendExceptionBroadcast(
					this.getApplicationContext(), true,
					this.getClass().getName());			
		}
	}
}
