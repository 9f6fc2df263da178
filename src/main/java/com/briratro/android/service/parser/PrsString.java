package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.utility.logging.CLogger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a single-value response, the serialised primitive the service answers with, e.g.
 * <string xmlns="http://schemas.microsoft.com/2003/10/Serialization/">text</string>.
 * The result is the text of the document element, whatever its name, or null when the element
 * is marked nil="true". PrsBoolean, PrsInteger and the key and signature parsers read the same
 * envelope through this class.
 */
public class PrsString extends AParser
{
	private Context _context;

	public PrsString( Context context )
	{
		_context = context;
	}

	/**
	 * @param strXmlResponse The response from the server.
	 * @return The text of the document element ("" when empty), or null if it is nil or parsing
	 *         failed.
	 */
	@Override
	public String parse( String strXmlResponse )
	{
		String value = null;
		StringReader strReader = new StringReader( strXmlResponse );

		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// Do not resolve external entities from the response.
			try
			{
				xr.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				xr.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			}
			catch( SAXException featureException )
			{
				// The parser does not support these features; keep its defaults.
			}

			Handler handler = new Handler();
			xr.setContentHandler( handler );
			xr.parse( new InputSource( strReader ) );

			value = handler.getResult();
		}
		catch( Exception e )
		{
			CLogger.getInstance( _context ).logError( "PrsString.Parse ", e );
		}
		finally
		{
			strReader.close();
		}

		return value;
	}

	/**
	 * Collects the text directly inside the document element. Element names are not checked, so
	 * the same handler serves string, boolean and int envelopes.
	 */
	private class Handler extends DefaultHandler
	{
		private int depth = 0;
		private boolean isNilValue = false;
		private StringBuffer buffer = new StringBuffer();

		@Override
		public void startElement( String uri, String localName, String name, Attributes attributes ) throws SAXException
		{
			depth++;
			if( depth == 1 )
			{
				String strNilVal = getAttributeValue( "nil", attributes );
				isNilValue = strNilVal != null && strNilVal.equals( "true" );
			}
		}

		@Override
		public void endElement( String uri, String localName, String name ) throws SAXException
		{
			depth--;
		}

		@Override
		public void characters( char[] ch, int start, int length ) throws SAXException
		{
			// Text can arrive in several chunks.
			if( depth == 1 )
			{
				buffer.append( ch, start, length );
			}
		}

		public String getResult()
		{
			return isNilValue ? null : buffer.toString();
		}
	}
}
