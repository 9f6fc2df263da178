/*
 * Sends HTTP requests to S3 with Apache HttpClient. It uploads a CS3Object to a presigned PUT URL,
 * downloads a presigned GET URL into a CS3Object whose data stream stays attached to the live
 * response, and runs general requests checked against a list of allowed status codes.
 * addMetadataToHeaders turns metadata into request headers, and convertHeadersToMap turns response
 * headers back into metadata. The httpclient field serves performRequest and is shut down by
 * doCleanup, while the put and get methods each build their own client.
 */
package com.briratro.android.utility.s3;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class CRestS3Service extends CS3Service
{	
	private static final long serialVersionUID = 1L;
	/**
	 * Used by performRequest and shut down by doCleanup or finalize; putObjectWithSignedUrl and
	 * getObjectWithSignedUrlImpl declare local clients of the same name that hide it.
	 */
	DefaultHttpClient httpclient = null;
	
	/**
	 * Package-private, so only classes in this package create instances.
	 */
	CRestS3Service(Context context)
	{
		super(context);
		httpclient = new DefaultHttpClient();		
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		doCleanup();		
	}
	
	void doCleanup()
	{
		if(httpclient != null)
		{
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	public boolean putObjectWithSignedUrl(String signedPutUrl, CS3Object object)
	{
		boolean success = false;
  
		// This local client serves one upload, and its connection manager is shut down in the
		// finally block whatever the outcome.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try
		{
			HttpPut httpPut = new HttpPut(signedPutUrl);
			
			// Keys are renamed by CRestUtils before they become headers.
			Map renamedMetadata = CRestUtils.renameMetadataKeys(object.getMetadataMap());
			addMetadataToHeaders(httpPut, renamedMetadata);
	            	            
			// The negation of this flag goes into CRepeatableRequestEntity, so it differs
			// depending on whether the caller supplied a Content-MD5.
			boolean contentMd5SetExplicitly = false;
			if (object.getMetadata("Content-MD5") != null)
			{
				contentMd5SetExplicitly = true;
			}			
			
			// Without a data stream the PUT is sent with no body.
			if (object.getDataInputStream() != null)
			{
				CRepeatableRequestEntity repeatableRequestEntity = new CRepeatableRequestEntity(
						object.getKey(),
						object.getDataInputStream(),
						object.getContentType(),
						object.getContentLength(),
						!contentMd5SetExplicitly,
						context);
				httpPut.setEntity(repeatableRequestEntity);
			}
			
			// Remove the Content-Length if it has been set!
			httpPut.removeHeaders("Content-Length");
			// Content-Length is removed first because HttpClient's request interceptor sets it
			// from the entity and rejects a request that already has one, so a value from the
			// metadata would make execute fail.
			HttpResponse response = httpclient.execute(httpPut);
			// Only a 2xx response counts as success. Error statuses and exceptions leave it false.
			int statusCode = response.getStatusLine().getStatusCode();
			// For example, 200 or 204 gives true, while 403 or 304 gives false.
			success = statusCode >= 200 && statusCode < 300;
		}
		catch (Exception e) 
		{
			logger.logError("Exception putting S3Object on Amazon", e);
		}
		finally 
		{			
			httpclient.getConnectionManager().shutdown();			
		}	
		
		return success;
	}
	
	public CS3Object getObjectWithSignedUrlImpl(String signedUrl) throws CS3ServiceException	
	{
		HttpGet httpGet = new HttpGet(signedUrl);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = null;
		
		try
		{
			// No status check is made here, so whatever body the server returns becomes the
			// object's data.
			response = httpclient.execute(httpGet);
		}
		catch(Exception e)
		{
			logger.logError("Exception executing http get",e);
			throw new CS3ServiceException("Exception executing http get", e);
		}
		
		// Add all headers as metadata items.
        HashMap metadataMap = new HashMap();
        // Header names keep the case the server sent them in.
        metadataMap.putAll(this.convertHeadersToMap(response.getAllHeaders()));
		
		CS3Object responseObject = null;
		
		try
		{
			CServiceUtils utils = new CServiceUtils(context);
			// The bucket comes from the URI host and the key from the path without its leading
			// slash, so the path /dir/file.txt yields the key dir/file.txt.
			responseObject = utils.buildObjectFromUrl(
					httpGet.getURI().getHost(),
	        		httpGet.getURI().getPath().substring(1));				
		}
		catch(Exception e)
		{
			throw new CS3ServiceException("Unable to lookup URI for object created with signed PUT",e); 
		}
                
        // Replace metadata headers/values with actual Objects
        responseObject.replaceAllMetadata(new CServiceUtils(context).cleanRestMetadataMap(metadataMap));
        
        // Mark metadata as complete, since it should include *all* object metadata.
        responseObject.setMetadataComplete(true);
        
        // The stream wraps the open response, so the connection stays in use until the caller
        // reads the stream and closes it, as getFile does in its finally block.
        CHttpMethodReleaseInputStream releaseIS = new CHttpMethodReleaseInputStream(response, context);
        responseObject.setDataInputStream(releaseIS);
        
		return responseObject;
	}
	
	public void addMetadataToHeaders(HttpRequestBase httpMethod, Map metadata)
		throws CS3ServiceException
	{
	    // Keyed by lower-cased metadata names, in order to match existing names that
	    // may vary in capitalization.
	    HashMap headersAlreadySeenMap = new HashMap(metadata.size());
	    
		// Entries with a null key or a value that is not a String are skipped without error.
		Iterator metaDataIter = metadata.entrySet().iterator();
		while (metaDataIter.hasNext())
		{			
			Map.Entry entry = (Map.Entry) metaDataIter.next();			
			String key = (String) entry.getKey();
			Object value = entry.getValue();

			// Only HTTP headers are valid to describe an object's metadata.
			if (key != null && value instanceof String)
			{	            	            
				// Check that system metadata names are compatible with HTTP.
				boolean foundOnlyAscii = false;
				UnsupportedEncodingException unsupportedEx = null;
				try
				{
					// The two encodings match only when every character is below 128. For example,
					// an é becomes one '?' byte in ASCII but two bytes in UTF-8, so the arrays
					// differ and the name is rejected.
					byte[] ascii = key.getBytes("ASCII");
					byte[] utf8 = key.getBytes("UTF-8");
					
					foundOnlyAscii = (Arrays.equals(ascii, utf8));					
				}
				catch (UnsupportedEncodingException e)
				{
					unsupportedEx = e;
				}
				if (!foundOnlyAscii)
				{
					String message = "User metadata name is incompatible with the S3 REST interface, "
						+ "only ASCII characters are allowed in HTTP headers: " + key;
					if (unsupportedEx != null)
					{
						throw new CS3ServiceException(message, unsupportedEx);
					}
					else						
					{
						throw new CS3ServiceException(message);
					}
				}
				
	            // Check if an entry with same key already in the headers. 
	            String existingValueForKey = (String) headersAlreadySeenMap.get(key.toLowerCase());
	            // The lookup is case-insensitive, so Content-Type and content-type with the same
	            // value both pass and setHeader keeps a single header, while different values
	            // throw.
	            if (existingValueForKey != null && !existingValueForKey.equals(value))
	            {
	                throw new CS3ServiceException(
	                    "HTTP header name occurs multiple times in request with different values,"
	                    + " probably due to mismatched capitalization when setting metadata "
	                    + "names. Duplicate metadata name: '" + key + "', "
	                    + "All metadata: " + metadata);
	            }

				httpMethod.setHeader(key, (String) value);
				headersAlreadySeenMap.put(key.toLowerCase(), value);
			}			
		}
	}
	
	/**
	 * Performs a request using HttpClient.
	 */
	void performRequest(HttpRequestBase httpMethod, int[] expectedResponseCodes) 
		throws CS3ServiceException
	{
		// Uses the shared httpclient field, so requests made by this method reuse one connection
		// manager until doCleanup.
		try
		{			
			// Remove the Content-Length if it has been set!
			httpMethod.removeHeaders("Content-Length");
			// Exceptions are logged and rethrown, and the status must be one of expectedResponseCodes.
			HttpResponse response = httpclient.execute(httpMethod);
			int statusCode = response.getStatusLine().getStatusCode();
			if (response.getEntity() != null)
			{
				// The body is consumed before the status check so that the connection goes back to
				// the manager even when the code is then rejected.
				response.getEntity().consumeContent();
			}
			if (!isExpectedCode(statusCode, expectedResponseCodes))
			{
				throw new CS3ServiceException("Unexpected response code: " + statusCode);
			}
		} 
		catch (CS3ServiceException ex)
		{
			// Rethrown as-is, so the unexpected-code exception is not wrapped again by the general
			// catch below.
			throw ex;
		}
		catch (Exception ex)
		{			
			logger.logError("Releasing HttpClient connection after exception", ex);  	    	  
			throw new CS3ServiceException("Exception performing request", ex);
		}    
	}

	private boolean isExpectedCode(int statusCode, int[] expectedResponseCodes)
	{
		// An empty array rejects every status code.
		for (int i = 0; i < expectedResponseCodes.length; i++)
		{
			if (expectedResponseCodes[i] == statusCode)
			{
				return true;
			}
		}
		return false;
	}

	private Map convertHeadersToMap(Header[] headers)
    {
        HashMap map = new HashMap();
        // A null header array yields an empty map, and a repeated header name keeps its last
        // value.
        for (int i = 0; headers != null && i < headers.length; i++) 
        {
            map.put(headers[i].getName(), headers[i].getValue());
        }
        return map;
    }
	
	public Date getCurrentTimeWithOffset()
	{
		return new Date(System.currentTimeMillis());
	}	
}
