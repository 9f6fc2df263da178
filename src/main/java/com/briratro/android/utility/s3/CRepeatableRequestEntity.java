package com.briratro.android.utility.s3;

import android.content.Context;

import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * Request entity over an input stream that can be sent more than once (HttpClient retries):
 * the stream is marked at its start and reset before each repeated write.
 */
public class CRepeatableRequestEntity implements HttpEntity
{
	private ILogger logger = null;
	private String _name = null;
	private InputStream _inputStream = null;
	private String _contentType = null;
	private long _contentLength = 0;
	private long _bytesWritten = 0;

	/**
	 * enableLiveMD5Hashing is accepted for the caller's sake: no digest of the sent data is read
	 * anywhere, so none is computed.
	 */
	public CRepeatableRequestEntity(String name, InputStream is, String contentType,
		long contentLength, boolean enableLiveMD5Hashing, Context context)
	{
		logger = CLogger.getInstance(context);
		_name = name;
		_contentType = contentType;
		_contentLength = contentLength;

		_inputStream = is.markSupported() ? is : new BufferedInputStream(is);
		_inputStream.mark(Integer.MAX_VALUE);
	}

	public boolean isRepeatable()
	{
		return true;
	}

	public boolean isChunked()
	{
		return false;
	}

	public long getContentLength()
	{
		return _contentLength;
	}

	public Header getContentType()
	{
		return new BasicHeader("Content-Type", _contentType);
	}

	public Header getContentEncoding()
	{
		return null;
	}

	public InputStream getContent()
	{
		return _inputStream;
	}

	public void writeTo(OutputStream out) throws IOException
	{
		if (_bytesWritten > 0)
		{
			logger.logDebug("Repeating transmission of " + _name + " after " + _bytesWritten + " bytes");
			_inputStream.reset();
			_bytesWritten = 0;
		}

		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = _inputStream.read(buffer)) != -1)
		{
			out.write(buffer, 0, bytesRead);
			_bytesWritten += bytesRead;
		}
		out.flush();
	}

	public boolean isStreaming()
	{
		return false;
	}

	public void consumeContent() throws IOException
	{
		_inputStream.close();
	}
}
