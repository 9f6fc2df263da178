package com.briratro.android.utility.s3;

import android.content.Context;

import com.briratro.android.service.parser.PrsString;

/**
 * Reads the signature answered by the signcstring request, sent as a single string value,
 * <string xmlns="http://schemas.microsoft.com/2003/10/Serialization/">signature</string>.
 * The text is returned verbatim: the service sends the signature already URL-encoded, and
 * CS3Service appends it to the URL as it is.
 */
public class CS3SignatureParser extends PrsString
{
	public CS3SignatureParser( Context context )
	{
		super( context );
	}
}
