package com.briratro.android.service.parser;

import android.content.Context;

/**
 * Reads a boolean response, <boolean xmlns="http://schemas.microsoft.com/2003/10/Serialization/">true</boolean>.
 */
public class PrsBoolean extends AParser
{
	private Context _context;

	public PrsBoolean( Context context )
	{
		_context = context;
	}

	/**
	 * @param strXmlResponse The response from the server.
	 * @return True only for the text "true" (any case), null if the value is nil or parsing
	 *         failed.
	 */
	@Override
	public Boolean parse( String strXmlResponse )
	{
		String value = new PrsString( _context ).parse( strXmlResponse );
		return value != null ? Boolean.valueOf( Boolean.parseBoolean( value ) ) : null;
	}
}
