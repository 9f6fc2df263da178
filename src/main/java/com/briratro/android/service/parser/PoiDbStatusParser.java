/*
 * Turns an XML status document into one CPoiDbStatus by running a SAX parse over the string with
 * the inner Handler. Handler makes a fresh buffer and result in startDocument, gathers element
 * text in characters, and on each end tag copies the text into the bucket, status or file name
 * field. parse returns what the handler built, or null if anything throws.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CPoiDbStatus;
import com.briratro.android.utility.logging.CLogger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PoiDbStatusParser extends AParser
{
	/**
	 * Static, so all instances share one logger; each constructor call replaces it with the one
	 * for its own context.
	 */
	private static CLogger	logger	= null;

	public PoiDbStatusParser( Context context )
	{
		logger = CLogger.getInstance( context );
	}

	@Override
	public CPoiDbStatus parse( String xmlString )
	{
		// xmlString must not be null, because the reader is built before the try and so before any
		// logging.
		StringReader reader = new StringReader( xmlString );
		CPoiDbStatus result = null;
		try
		{
			try
			{
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				Handler handler = new Handler();
				xr.setContentHandler( handler );
				InputSource is = new InputSource( reader );

				xr.parse( is );
				// Reached only after a full parse. Any malformed input or runtime failure jumps to
				// the catch, so the method returns null rather than a partly filled status.
				result = handler.getPoiDbStatus();

			}
			catch( Exception e )
			{
				logger.logError( "Parse exception", e );
			}

		}
		finally
		{
			reader.close();
		}

		return result;
	}

	private class Handler extends DefaultHandler
	{
		static final String		AMAZON_BUCKET	= "AmazonBucket";
		static final String		STATUS			= "status";
		static final String		FILE_NAME		= "FileName";

		private CPoiDbStatus	poiDbStatus		= null;

		public CPoiDbStatus getPoiDbStatus()
		{
			return poiDbStatus;
		}

		private StringBuffer	buffer	= null;

		@Override
		public void characters( char[] ch, int start, int length ) throws SAXException
		{
			super.characters( ch, start, length );
			// SAX may deliver one element's text in several chunks, so the chunks are appended,
			// not assigned.
			buffer.append( ch, start, length );
		}

		@Override
		public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
		{
			super.startElement( uri, localName, qName, attributes );
			buffer.setLength( 0 );
		}

		@Override
		public void endElement( String uri, String localName, String qName ) throws SAXException
		{
			super.endElement( uri, localName, qName );

			// Names match ignoring case. The buffer is cleared at start and end tags, so a value
			// holds only the text inside its own element.
			if( localName.equalsIgnoreCase( AMAZON_BUCKET ) )
				poiDbStatus.setAmazonBucket( buffer.toString() );
			else if( localName.equalsIgnoreCase( STATUS ) )
				poiDbStatus.setStatus( buffer.toString() );
			else if( localName.equalsIgnoreCase( FILE_NAME ) )
				poiDbStatus.setFileName( buffer.toString() );
			buffer.setLength( 0 );
		}

		@Override
		public void startDocument() throws SAXException
		{
			super.startDocument();

			buffer = new StringBuffer();
			// A status object exists after every parse that starts, so fields whose elements never
			// appear keep CPoiDbStatus's own defaults.
			poiDbStatus = new CPoiDbStatus();
		}
	}

}
