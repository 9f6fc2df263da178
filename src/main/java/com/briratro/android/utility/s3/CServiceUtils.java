package com.briratro.android.utility.s3;

import android.content.Context;

import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helpers that turn an S3 URL into an object and response headers into object metadata.
 */
public class CServiceUtils
{
	private static final String METADATA_PREFIX = "x-amz-meta-";
	private static final String RFC822_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

	private ILogger logger = null;

	public CServiceUtils(Context context)
	{
		logger = CLogger.getInstance(context);
	}

	/**
	 * The object named by an S3 URL. With the plain S3 host the path is "bucket/key"; with any
	 * other host ("bucket.s3.amazonaws.com" or a virtual host) the whole path is the key.
	 * urlPath is URI.getPath() without its leading slash, so it is already decoded.
	 */
	public CS3Object buildObjectFromUrl(String hostName, String urlPath)
	{
		String key = urlPath;
		if (CConstants.S3_HOSTNAME.equals(hostName))
		{
			int slashIndex = urlPath.indexOf('/');
			key = (slashIndex < 0) ? "" : urlPath.substring(slashIndex + 1);
		}
		return new CS3Object(key);
	}

	/**
	 * Response headers as object metadata: the "x-amz-meta-" prefix is removed, Content-Length
	 * becomes a Long, Date and Last-Modified become Dates, and the quotes around ETag are removed.
	 */
	public Map cleanRestMetadataMap(Map metadata) throws CS3ServiceException
	{
		HashMap cleanMap = new HashMap();
		Iterator metadataIter = metadata.entrySet().iterator();
		while (metadataIter.hasNext())
		{
			Map.Entry entry = (Map.Entry) metadataIter.next();
			String key = (String) entry.getKey();
			Object value = entry.getValue();
			String lowerKey = key.toLowerCase();

			if (lowerKey.startsWith(METADATA_PREFIX))
			{
				key = key.substring(METADATA_PREFIX.length());
			}
			else if (lowerKey.equals("content-length"))
			{
				value = Long.valueOf((String) value);
			}
			else if (lowerKey.equals("date") || lowerKey.equals("last-modified"))
			{
				try
				{
					SimpleDateFormat format = new SimpleDateFormat(RFC822_DATE_FORMAT, Locale.US);
					format.setTimeZone(TimeZone.getTimeZone("GMT"));
					value = format.parse((String) value);
				}
				catch (ParseException e)
				{
					throw new CS3ServiceException("Unable to parse date header " + key + ": " + value, e);
				}
			}
			else if (lowerKey.equals("etag"))
			{
				String etag = (String) value;
				if (etag.startsWith("\"") && etag.endsWith("\"") && etag.length() > 1)
				{
					value = etag.substring(1, etag.length() - 1);
				}
			}

			logger.logDebug("Metadata " + key + "=" + value);
			cleanMap.put(key, value);
		}
		return cleanMap;
	}
}
