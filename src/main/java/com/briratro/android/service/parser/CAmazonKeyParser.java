package com.briratro.android.service.parser;

import android.content.Context;

/**
 * Reads the access key id answered by the awsk request, sent as a single string value,
 * <string xmlns="http://schemas.microsoft.com/2003/10/Serialization/">key</string>.
 */
public class CAmazonKeyParser extends PrsString
{
	public CAmazonKeyParser( Context context )
	{
		super( context );
	}
}
