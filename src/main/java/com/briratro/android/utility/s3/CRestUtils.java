package com.briratro.android.utility.s3;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * URL encoding, metadata naming and the S3 string to sign (signature version 2).
 */
public class CRestUtils
{
	private static final String AMAZON_HEADER_PREFIX = "x-amz-";
	private static final String METADATA_PREFIX = "x-amz-meta-";

	// Metadata names that are HTTP headers of their own; every other name is user metadata.
	private static final List HTTP_HEADER_METADATA_NAMES = Arrays.asList(new String[] {
			"content-type", "content-md5", "content-length", "content-language", "expires",
			"cache-control", "content-disposition", "content-encoding" });

	/**
	 * URL-encodes each delimiter-separated segment of the path, keeping the delimiters.
	 */
	public static String encodeUrlPath(String path, String delimiter) throws CS3ServiceException
	{
		StringBuilder result = new StringBuilder();
		String[] segments = path.split(Pattern.quote(delimiter), -1);
		for (int i = 0; i < segments.length; i++)
		{
			if (i > 0)
			{
				result.append(delimiter);
			}
			result.append(encodeUrlString(segments[i]));
		}
		return result.toString();
	}

	/**
	 * UTF-8 URL encoding as in RFC 3986: a space is "%20", "*" is "%2A", "~" is kept.
	 */
	public static String encodeUrlString(String path) throws CS3ServiceException
	{
		try
		{
			return URLEncoder.encode(path, "UTF-8")
				.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new CS3ServiceException("Unable to encode path: " + path, e);
		}
	}

	/**
	 * Copy of the metadata in which every name that is neither an HTTP header name nor an
	 * "x-amz-" name gets the "x-amz-meta-" prefix. Values are kept.
	 */
	public static Map renameMetadataKeys(Map metadata)
	{
		HashMap convertedMetadata = new HashMap();
		Iterator metadataIter = metadata.entrySet().iterator();
		while (metadataIter.hasNext())
		{
			Map.Entry entry = (Map.Entry) metadataIter.next();
			String key = (String) entry.getKey();
			String lowerKey = key.toLowerCase();
			if (!HTTP_HEADER_METADATA_NAMES.contains(lowerKey) && !lowerKey.startsWith(AMAZON_HEADER_PREFIX))
			{
				key = METADATA_PREFIX + key;
			}
			convertedMetadata.put(key, entry.getValue());
		}
		return convertedMetadata;
	}

	/**
	 * The S3 signature version 2 string to sign:
	 * method "\n" Content-MD5 "\n" Content-Type "\n" expires "\n"
	 * then each x-amz-* header, names lower-cased and sorted, as "name:value\n",
	 * then the resource path up to '?' (the query's AWSAccessKeyId and Expires are not signed).
	 * Content-MD5 and Content-Type are empty when absent; expires takes the place of Date.
	 */
	public static String makeS3CanonicalString(String method, String resource, Map headers, String expires)
	{
		StringBuilder buf = new StringBuilder();
		buf.append(method).append("\n");

		SortedMap interestingHeaders = new TreeMap();
		Iterator headerIter = headers.entrySet().iterator();
		while (headerIter.hasNext())
		{
			Map.Entry entry = (Map.Entry) headerIter.next();
			String lowerKey = ((String) entry.getKey()).toLowerCase().trim();
			if (lowerKey.equals("content-type") || lowerKey.equals("content-md5")
				|| lowerKey.startsWith(AMAZON_HEADER_PREFIX))
			{
				interestingHeaders.put(lowerKey, entry.getValue().toString().trim());
			}
		}

		interestingHeaders.put("date", expires);
		if (!interestingHeaders.containsKey("content-type"))
		{
			interestingHeaders.put("content-type", "");
		}
		if (!interestingHeaders.containsKey("content-md5"))
		{
			interestingHeaders.put("content-md5", "");
		}

		// Sorted names put content-md5, content-type and date first, then the x-amz-* headers.
		Iterator interestingIter = interestingHeaders.entrySet().iterator();
		while (interestingIter.hasNext())
		{
			Map.Entry entry = (Map.Entry) interestingIter.next();
			String key = (String) entry.getKey();
			if (key.startsWith(AMAZON_HEADER_PREFIX))
			{
				buf.append(key).append(':').append(entry.getValue());
			}
			else
			{
				buf.append(entry.getValue());
			}
			buf.append("\n");
		}

		int queryIndex = resource.indexOf('?');
		buf.append(queryIndex < 0 ? resource : resource.substring(0, queryIndex));
		return buf.toString();
	}
}
