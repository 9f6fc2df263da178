package com.briratro.android.utility.s3;

import android.content.Context;

import com.briratro.android.service.parser.AParser;
import com.briratro.android.service.parser.PrsString;

/**
 * Reads the signature answered by the signcstring request, sent as a single string value,
 * <string xmlns="http://schemas.microsoft.com/2003/10/Serialization/">signature</string>.
 * The text is returned verbatim: the service sends the signature already URL-encoded, and
 * CS3Service appends it to the URL as it is.
 */
public class CS3SignatureParser extends AParser
{
	private Context _context;

	public CS3SignatureParser( Context context )
	{
		_context = context;
	}

	/**
	 * @param strXmlResponse The response from the server.
	 * @return The signature, or null if the value is nil or parsing failed.
	 */
	@Override
	public String parse( String strXmlResponse )
	{
		return new PrsString( _context ).parse( strXmlResponse );
	}
}
