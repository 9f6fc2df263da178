package com.briratro.android.utility.s3;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * An S3 object: its key, its metadata (HTTP header names such as "Content-Type", "Content-MD5"
 * and "Content-Length") and a stream of its data.
 */
public class CS3Object
{
	static final String METADATA_HEADER_CONTENT_LENGTH = "Content-Length";
	static final String METADATA_HEADER_CONTENT_TYPE = "Content-Type";
	static final String METADATA_HEADER_CONTENT_MD5 = "Content-MD5";

	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

	private String _key = null;
	private Map _metadata = new HashMap();
	private InputStream _dataInputStream = null;

	/**
	 * Object of the given key with no metadata and no data yet (built from a URL).
	 */
	CS3Object(String key)
	{
		_key = key;
	}

	/**
	 * Object holding a file to upload: the key is the file name; Content-Length, Content-Type and
	 * the Base64 Content-MD5 describe the bytes read now; the data stream is opened on the file.
	 * Bytes appended to the file later are beyond Content-Length and are not sent.
	 */
	public CS3Object(CS3Bucket bucket, File file, Context context)
		throws IOException, NoSuchAlgorithmException
	{
		_key = file.getName();

		MessageDigest digest = MessageDigest.getInstance("MD5");
		long length = 0;
		FileInputStream fileInputStream = new FileInputStream(file);
		try
		{
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = fileInputStream.read(buffer)) != -1)
			{
				digest.update(buffer, 0, bytesRead);
				length += bytesRead;
			}
		}
		finally
		{
			fileInputStream.close();
		}

		_metadata.put(METADATA_HEADER_CONTENT_LENGTH, Long.valueOf(length));
		_metadata.put(METADATA_HEADER_CONTENT_TYPE, DEFAULT_CONTENT_TYPE);
		_metadata.put(METADATA_HEADER_CONTENT_MD5, Base64.encodeToString(digest.digest(), Base64.NO_WRAP));

		_dataInputStream = new FileInputStream(file);
	}

	public String getKey()
	{
		return _key;
	}

	/**
	 * The live map, not a copy.
	 */
	public Map getMetadataMap()
	{
		return _metadata;
	}

	public Object getMetadata(String name)
	{
		return _metadata.get(name);
	}

	public void replaceAllMetadata(Map metadata)
	{
		_metadata.clear();
		_metadata.putAll(metadata);
	}

	public void setMetadataComplete(boolean isMetadataComplete)
	{
		// Nothing reads whether the metadata is complete.
	}

	public String getContentType()
	{
		return (String) _metadata.get(METADATA_HEADER_CONTENT_TYPE);
	}

	public long getContentLength()
	{
		return ((Long) _metadata.get(METADATA_HEADER_CONTENT_LENGTH)).longValue();
	}

	/**
	 * The same stream on every call; the caller closes it.
	 */
	public InputStream getDataInputStream()
	{
		return _dataInputStream;
	}

	public void setDataInputStream(InputStream dataInputStream)
	{
		_dataInputStream = dataInputStream;
	}

	public void closeDataInputStream() throws IOException
	{
		if (_dataInputStream != null)
		{
			_dataInputStream.close();
			_dataInputStream = null;
		}
	}
}
