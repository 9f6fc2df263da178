package com.briratro.android.service.REST;

import android.content.Context;

import com.briratro.android.data.CDataManager;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.cipher.HashGenerator;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RESTClient
{
	private static final int SOCKET_TIMEOUT_MS = 1000 * 65;
	private static final String AUTH_RESULT_RESP_HEADER = "FM-AUTH";
	private static final String READONLY_RESP_HEADER = "FM-RO";
	private CDataManager        dataManager            = null;
	private HashGenerator       hashGenerator          = null;
	private ILogger             logger                 = null;
	HttpParams                  httpParameters         = null;

	public RESTClient(Context ctx)
	{
		this.dataManager = CDataManager.getInstance(ctx);
		this.logger = CLogger.getInstance(ctx);
		this.hashGenerator = new HashGenerator(ctx);
		httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, SOCKET_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT_MS);
	}

	public XMLResponse doGetXmlSecureUrl(String urlStr)
	{
		int charsRead = 0;
		int statusCodeIdx = 0;
		char[] cbuf = new char[8192];
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		InputStream is = null;
		Reader in = null;
		StringBuilder text = new StringBuilder();
		XMLResponse responstInfo = null;
		boolean rResult = true;

		try
		{
			// append security tokens to url
			String secUrl = appendSecurityTokensToUrl(urlStr);

			// prepare the HTTP GET request
			HttpGet httpget = new HttpGet(secUrl);

			// execute the request
			HttpResponse response = httpclient.execute(httpget);
			responstInfo = new XMLResponse();

			// Store the status code
			statusCodeIdx = response.getStatusLine().getStatusCode();
			responstInfo.setStatusCode(statusCodeIdx);

			is = response.getEntity().getContent();
			in = new InputStreamReader(is, "UTF-8");

			while ((charsRead = in.read(cbuf)) != -1)
				text.append(cbuf, 0, charsRead);
			responstInfo.setResponseBody(text.toString());

			// Read the authentication header
			readSecurityHeader(response, responstInfo);

		}
		catch (Exception ex)
		{
			rResult = false;
			logger.logError("Exception caught", ex);
		}
		finally
		{
			// close the input stream
			try
			{
				if (null != is)
					is.close();
				if (null != in)
					in.close();
			}
			catch (IOException e)
			{
			} // this not important

			// When HttpClient instance is no longer needed, shut down the
			// connection manager to ensure immediate deallocation of all
			// system resources
			httpclient.getConnectionManager().shutdown();
		}

		if (rResult)
			return responstInfo;
		else
			return null;

	}

	public XMLResponse doPostXmlSecureUrl(String urlStr, String xmlData)
	{
		int charsRead = 0;
		int statusCodeIdx = 0;
		char[] cbuf = new char[8192];
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		InputStream is = null;
		Reader in = null;
		StringBuilder text = new StringBuilder();
		XMLResponse responstInfo = null;
		boolean rResult = true;

		try
		{
			// append security tokens to url
			String secUrl = appendSecurityTokensToUrl(urlStr);

			// prepare the HTTP Post request
			HttpPost httpPost = new HttpPost(secUrl);
			StringEntity se = new StringEntity(xmlData, "UTF-8");

			se.setContentType("text/xml");
			// prepare and add entity
			httpPost.setEntity(se);
			httpPost.addHeader("Content-Type", "text/xml");

			// execute the request
			HttpResponse response = httpclient.execute(httpPost);
			responstInfo = new XMLResponse();

			// Store the status code
			statusCodeIdx = response.getStatusLine().getStatusCode();
			responstInfo.setStatusCode(statusCodeIdx);

			is = response.getEntity().getContent();
			in = new InputStreamReader(is, "UTF-8");

			while ((charsRead = in.read(cbuf)) != -1)
				text.append(cbuf, 0, charsRead);
			responstInfo.setResponseBody(text.toString());

			// Read the authentication header
			readSecurityHeader(response, responstInfo);
		}
		catch (Exception ex)
		{
			rResult = false;
			logger.logError("Exception caught", ex);
		}
		finally
		{
			try
			{
				// close the input stream
				if (null != is)
					is.close();

				if (null != in)
					in.close();
			}
			catch (IOException e)
			{
			} // this is not important

			// When HttpClient instance is no longer needed, shut down the
			// connection manager to ensure immediate deallocation of all
			// system resources
			httpclient.getConnectionManager().shutdown();
		}

		if (rResult)
			return responstInfo;
		else
			return null;

	}

	public XMLResponse doPostXml(String urlStr, String xmlData)
	{
		int charsRead = 0;
		int statusCodeIdx = 0;
		char[] cbuf = new char[8192];
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		InputStream is = null;
		Reader in = null;
		StringBuilder text = new StringBuilder();
		XMLResponse responseInfo = null;
		boolean rResult = true;

		try
		{
			// prepare the HTTP Post request
			HttpPost httpPost = new HttpPost(urlStr);
			StringEntity se = new StringEntity(xmlData, "UTF-8");

			se.setContentType("text/xml");
			// prepare and add entity
			httpPost.setEntity(se);
			httpPost.addHeader("Content-Type", "text/xml");

			// execute the request
			HttpResponse response = httpclient.execute(httpPost);
			responseInfo = new XMLResponse();

			// Store the status code
			statusCodeIdx = response.getStatusLine().getStatusCode();
			responseInfo.setStatusCode(statusCodeIdx);

			is = response.getEntity().getContent();
			in = new InputStreamReader(is, "UTF-8");

			while ((charsRead = in.read(cbuf)) != -1)
				text.append(cbuf, 0, charsRead);
			responseInfo.setResponseBody(text.toString());

			// Read the authentication header
			readSecurityHeader(response, responseInfo);
		}
		catch (Exception ex)
		{
			rResult = false;
			logger.logError("Exception caught", ex);
		}
		finally
		{
			try
			{
				// close the input stream
				if (null != is)
					is.close();

				if (null != in)
					in.close();
			}
			catch (IOException e)
			{
			} // this is not important

			// When HttpClient instance is no longer needed, shut down the
			// connection manager to ensure immediate deallocation of all
			// system resources
			httpclient.getConnectionManager().shutdown();
		}

		if (rResult)
			return responseInfo;
		else
			return null;
	}

	private String appendSecurityTokensToUrl(String url)
	{
		String timeStapmValue = generateUtcTimeStamp();
		String secUrl = "";

		if (url.contains("?"))
		{
			secUrl = String.format("%s&bt=%s&cs=%s&ts=%s&vn=%s", url, dataManager.getUser().getBiscuit(),
					generateCakeSlice(timeStapmValue), timeStapmValue, dataManager.getSpriteVersionName());

		}
		else
		{
			secUrl = String.format("%s?bt=%s&cs=%s&ts=%s&vn=%s", url, dataManager.getUser().getBiscuit(),
					generateCakeSlice(timeStapmValue), timeStapmValue, dataManager.getSpriteVersionName());

		}

		return secUrl;
	}

	private void readSecurityHeader(HttpResponse response, XMLResponse responstInfo)
	{
		Header secHeader = response.getFirstHeader(AUTH_RESULT_RESP_HEADER);

		// Decide how to proceed based on the status of the security flag
		if (secHeader != null && secHeader.getValue() != null)
		{
			if (secHeader.getValue().equals("OK"))
			{
				responstInfo.setAuthStatus(true);
				responstInfo.setMustUpgrade(false);
			}
			else if (secHeader.getValue().equals("UPGRADE"))
			{
				logger.logError("Authorisation response header = " + secHeader.getValue());
				responstInfo.setAuthStatus(true);
				responstInfo.setMustUpgrade(true);
			}
			else if (secHeader.getValue().equals("FAIL"))
			{
				logger.logError("Authorisation response header = " + secHeader.getValue());
				responstInfo.setAuthStatus(false);
				responstInfo.setMustUpgrade(false);
			}
			else
			{
				logger.logError("Received an unexpected value for authorisation response header - " + secHeader.getValue());
				responstInfo.setAuthStatus(false);
				responstInfo.setMustUpgrade(false);
			}

		}
		else
		{
			// A missing header is treated as authorised
			logger.logError("Authorisation response header is null - as Header OK ");
			responstInfo.setAuthStatus(true);
			responstInfo.setMustUpgrade(false);

		}

		// Check if this is a read-only user
		secHeader = response.getFirstHeader(READONLY_RESP_HEADER);

		if (null != secHeader)
			dataManager.setReadOnly(true);
		else
			dataManager.setReadOnly(false);
	}

	private String generateCakeSlice(String timeStampValue)
	{
		String sliced = String.valueOf(dataManager.getUser().getGuid()) + timeStampValue;

		String cakeSliced = hashGenerator.generateSha1Hash(sliced);

		return cakeSliced;
	}

    private String generateUtcTimeStamp()
	{
    	long currentUtcMillis = DateUtils.getLocalUtcTimeMillseconds();
    	currentUtcMillis += dataManager.getUser().getServerUtcTimeDeltaMs(); // adjust for server time
    	
		SimpleDateFormat utcTime = new SimpleDateFormat("yyyyMMddHHmmss");
		utcTime.setTimeZone(TimeZone.getTimeZone("UTC"));

		return utcTime.format(currentUtcMillis);
	}

	public XMLResponse doGetNoSecurity(String urlStr)
	{
		int charsRead = 0;
		int statusCodeIdx = 0;
		char[] cbuf = new char[8192];
		HttpClient httpclient = new DefaultHttpClient();
		InputStream is = null;
		Reader in = null;
		StringBuilder text = new StringBuilder();
		XMLResponse responseInfo = null;
		boolean rResult = true;

		try
		{
			// prepare the HTTP GET request
			HttpGet httpget = new HttpGet(urlStr);

			// execute the request
			HttpResponse response = httpclient.execute(httpget);
			responseInfo = new XMLResponse();

			// Store the status code
			statusCodeIdx = response.getStatusLine().getStatusCode();
			responseInfo.setStatusCode(statusCodeIdx);

			is = response.getEntity().getContent();
			in = new InputStreamReader(is, "UTF-8");

			while ((charsRead = in.read(cbuf)) != -1)
				text.append(cbuf, 0, charsRead);
			responseInfo.setResponseBody(text.toString());
		}
		catch (Exception ex)
		{
			rResult = false;
		}
		finally
		{
			// close the input stream
			try
			{
				if (null != is)
					is.close();
				// reader close will also close the input stream, but keeping it here for consistency
				if (null != in)
					in.close();
			}
			catch (IOException e)
			{
			} // this not important

			// When HttpClient instance is no longer needed, shut down the
			// connection manager to ensure immediate deallocation of all
			// system resources
			httpclient.getConnectionManager().shutdown();
		}

		if (rResult)
			return responseInfo;
		else
			return null;
	}
}
