/*
 * Helpers for classes that write XML with an XmlSerializer: serializeString writes TAG with text,
 * or, when the value is null, writes it empty with i:nil="true". XMLNS and XMLNS_VALUE bind the i
 * prefix to the XML Schema instance namespace.
 */
package com.briratro.android.service.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public abstract class CXmlProcessorBase
{
	protected static final String	NIL			= "i:nil";

	protected static final String	XMLNS		= "xmlns:i";

	protected static final String	XMLNS_VALUE	= "http://www.w3.org/2001/XMLSchema-instance";

	protected static final String	TRUE		= "true";

	protected CXmlProcessorBase()
	{
	}

	protected void serializeString( final XmlSerializer serializer, final String TAG, final String STRING )
			throws IOException
	{
		if( STRING == null )
		{
			serializer.startTag( "", TAG ).attribute( "", NIL, TRUE );
		}
		else
		{
			serializer.startTag( "", TAG ).text( STRING );
		}

		serializer.endTag( "", TAG );
	}

}
