package com.briratro.android.service.parser;

import android.content.Context;

/**
 * Reads the access key id answered by the awsk request, sent as a single string value,
 * <string xmlns="http://schemas.microsoft.com/2003/10/Serialization/">key</string>.
 */
public class CAmazonKeyParser extends AParser
{
	private Context _context;

	public CAmazonKeyParser( Context context )
	{
		_context = context;
	}

	/**
	 * @param strXmlResponse The response from the server.
	 * @return The key id, or null if the value is nil or parsing failed.
	 */
	@Override
	public String parse( String strXmlResponse )
	{
		return new PrsString( _context ).parse( strXmlResponse );
	}
}
