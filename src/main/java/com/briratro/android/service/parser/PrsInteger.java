package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.utility.logging.CLogger;

/**
 * Reads an integer response, <int xmlns="http://schemas.microsoft.com/2003/10/Serialization/">3</int>.
 */
public class PrsInteger extends AParser
{
	private Context _context;

	public PrsInteger( Context context )
	{
		_context = context;
	}

	/**
	 * @param strXmlResponse The response from the server.
	 * @return The number, or null if the value is nil, not a number, or parsing failed.
	 */
	@Override
	public Integer parse( String strXmlResponse )
	{
		Integer result = null;
		String value = new PrsString( _context ).parse( strXmlResponse );
		if( value != null )
		{
			try
			{
				result = Integer.valueOf( Integer.parseInt( value ) );
			}
			catch( NumberFormatException e )
			{
				CLogger.getInstance( _context ).logError( "PrsInteger.Parse ", e );
			}
		}
		return result;
	}
}
