/*
 * Lazily creates one shared instance that holds the system ConnectivityManager and reports whether
 * the device has a connected active network.
 */
package com.briratro.android.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CDeviceInfoManager {

  //================  DATA  ==================

  /**
   * Instance.
   */
  private static CDeviceInfoManager instance = null;

  private static ConnectivityManager connManager = null;

  //================  CONSTRUCTION  =================

  private CDeviceInfoManager(Context context) {
	connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * Gets instance of the singleton.
   */
  public synchronized static CDeviceInfoManager getInstance(Context context) {
    // Only the context from the first call is used; contexts passed later are ignored.
    if (instance == null) {
      instance = new CDeviceInfoManager(context);
    }
    return instance;
  }

  public boolean isDeviceConnected()
  {
	  NetworkInfo info = connManager.getActiveNetworkInfo();
	  // No active network yields false rather than a null dereference.
	  return info!=null ? info.isConnected() : false;
  }


}
