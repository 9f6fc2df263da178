/*
 * Holds the outcome of one HTTP request: the status code, the UTF-8 decoded body, and two flags
 * that RESTClient sets from the FM-AUTH response header, while doGetNoSecurity leaves both flags
 * at their defaults.
 */
package com.briratro.android.service.REST;

public class XMLResponse
{
	int statusCode = 0;
	String responseBody = null;
	/**
	 * Stays false unless set; readSecurityHeader sets it true for OK, for UPGRADE, or when the
	 * header is missing.
	 */
	boolean authStatus = false;
	boolean mustUpgrade = false;
	
	public int getStatusCode()
	{
		return statusCode;
	}

	public String getResponseBody()
	{
		return responseBody;
	}
	
	public void setStatusCode(int responseCode)
	{
		statusCode = responseCode;
	}
	
	public void setResponseBody(String responseBody)
	{
		this.responseBody = responseBody;
	}
	
	public boolean isAuthStatus()
	{
		return authStatus;
	}

	public void setAuthStatus(boolean authStatus)
	{
		this.authStatus = authStatus;
	}

	public boolean isMustUpgrade()
	{
		return mustUpgrade;
	}

	public void setMustUpgrade(boolean mustUpgrade)
	{
		this.mustUpgrade = mustUpgrade;
	}
}
