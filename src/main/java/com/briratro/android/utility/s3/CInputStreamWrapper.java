package com.briratro.android.utility.s3;

import java.io.InputStream;

/**
 * Exposes the stream underneath a wrapping stream.
 */
public interface CInputStreamWrapper
{
	// Retrieve the wrapped input stream - this method must be used with extreme caution and the caller
	// must take full responsibility for closing this stream.
	public InputStream getWrappedInputStream();
}
