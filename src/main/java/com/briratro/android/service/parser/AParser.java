package com.briratro.android.service.parser;

import org.xml.sax.Attributes;

/**
 * Base of the response parsers. Each subclass parses a whole response body and returns its
 * result, or null when parsing failed.
 */
public abstract class AParser
{
	/**
	 * Parse the supplied response body.
	 * @param xml The response from the server.
	 * @return The parsed result, or null if parsing failed.
	 */
	public abstract Object parse( String xml );

	/**
	 * Value of the attribute whose local name is localName, whatever its prefix (i:nil and
	 * xsi:nil both match "nil"), or null if there is none.
	 */
	protected String getAttributeValue( String localName, Attributes attributes )
	{
		for( int i = 0; i < attributes.getLength(); i++ )
		{
			if( localName.equals( attributes.getLocalName( i ) ) )
			{
				return attributes.getValue( i );
			}
		}
		return null;
	}
}
