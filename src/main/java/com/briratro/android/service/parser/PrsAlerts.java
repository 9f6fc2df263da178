/*
 * Turns an XML list of alerts into a List of CAlert objects with a SAX parse. The inner Handler
 * keeps each field of the current alert as raw text while child end tags arrive. At the end of an
 * Alert element it converts those strings to numbers, booleans and a date, stores them on a
 * CAlert, appends it to the list and clears them. The list itself is created when the ArrayOfAlert
 * start tag is seen. parse drives the handler and returns its list, or null when parsing or any
 * conversion throws.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CAlert;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsAlerts extends AParser
{
	private class Handler extends DefaultHandler
	{
		/**
		 * Created at the ArrayOfAlert start tag. It stays null if that tag never appears, and an
		 * empty list if the array holds no Alert.
		 */
		private List<CAlert>	_alertList		= null;
		private CAlert			_alert			= null;

		/**
		 * Raw text of the current alert's child elements, or null when a child is missing or
		 * marked nil. They are converted only once the whole Alert has ended.
		 */
		private String			_alertID		= null;
		private String			_vehicleID		= null;
		private String			_vehicleLabel	= null;
		private String			_alertName		= null;
		private String			_alertType		= null;
		private String			_poiID			= null;
		private String			_description	= null;
		private String			_latt			= null;
		private String			_long			= null;
		private String			_address		= null;
		private String			_speed			= null;
		private String			_heading		= null;
		private String			_timestamp		= null;
		private String			_duration		= null;
		private String			_isConfirmed	= null;
		private String			_comment		= null;
		private String			_ruleId			= null;
		private String			_postedSpeed	= null;
		private String			_speedLimit		= null;

		private StringBuffer	buffer			= new StringBuffer();
		/**
		 * True when the most recent start tag had a nil attribute equal to "true". A leaf element
		 * has no children, so the flag is still its own when its end tag arrives.
		 */
		private boolean			isNilValue		= false;

		@Override
		public void startElement( String uri, String localName, String qName, Attributes attributes )
				throws SAXException
		{
			// The buffer is cleared only here, so at a leaf's end tag it holds exactly that leaf's
			// text; whitespace between elements only piles up until the next start tag.
			buffer.setLength( 0 );

			String nilValue = getAttributeValue( "nil", attributes );
			// Only the exact string "true" counts; "TRUE" or "1" leave the value treated as
			// ordinary text.
			isNilValue = ( nilValue == null ) ? false : nilValue.equals( "true" );

			if( localName.equals( PrsAlerts.ARRAY_OF_CALERT ) )
			{
				// A second ArrayOfAlert start tag would replace the list and drop alerts gathered
				// so far.
				_alertList = new ArrayList<CAlert>();
			}
			else if( localName.equals( PrsAlerts.CALERT ) )
			{
				_alert = new CAlert();
			}
		}

		@Override
		public void endElement( String uri, String localName, String qName ) throws SAXException
		{
			// Element names are compared case-sensitively against the short keys declared below.
			if( localName.equals( PrsAlerts.ALERT_ID ) )
			{
				_alertID = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.VEHICLE_ID ) )
			{
				_vehicleID = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.VEHICLE_LABEL ) )
			{
				_vehicleLabel = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.ALERT_TYPE_KEY ) )
			{
				_alertType = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.ALERT_NAME ) )
			{
				_alertName = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.POI_ID ) )
			{
				_poiID = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.DESCRIPTION ) )
			{
				_description = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.LATT ) )
			{
				_latt = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.LONG ) )
			{
				_long = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.ADDRESS ) )
			{
				_address = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.SPEED ) )
			{
				_speed = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.HEADING ) )
			{
				_heading = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.TIMESTAMP ) )
			{
				_timestamp = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.DURATION ) )
			{
				_duration = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.IS_CONFIRMED ) )
			{
				_isConfirmed = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.COMMENT ) )
			{
				_comment = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.RULE_ID ) )
			{
				_ruleId = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.POSTED_SPEED ) )
			{
				_postedSpeed = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.SPEED_LIMIT ) )
			{
				_speedLimit = ( isNilValue ) ? null : buffer.toString();
			}
			else if( localName.equals( PrsAlerts.CALERT ) )
			{
				// Missing or nil values become 0, 0.0, false or null. Text present but not a
				// number, including empty text, makes parseInt or parseFloat throw
				// NumberFormatException, which ends the parse and leaves parse returning null.
				_alert.setAlertID( _alertID != null ? Integer.parseInt( _alertID ) : 0 );
				_alert.setVehicleID( _vehicleID != null ? Integer.parseInt( _vehicleID ) : 0 );
				_alert.setVehicleLabel( _vehicleLabel );
				_alert.setAlertName( _alertName );
				_alert.setAlertType( _alertType != null ? Integer.parseInt( _alertType ) : 0 );
				_alert.setPoiID( _poiID != null ? Integer.parseInt( _poiID ) : 0 );
				_alert.setDescription( _description );
				_alert.setLatitude( _latt != null ? Double.parseDouble( _latt ) : 0.0 );
				_alert.setLongitude( _long != null ? Double.parseDouble( _long ) : 0.0 );
				_alert.setAddress( _address );
				_alert.setSpeed( _speed != null ? Float.parseFloat( _speed ) : 0.0F );
				_alert.setHeading( _heading );
				// The timestamp text is passed unchanged to DateUtils, so its expected format is
				// whatever that helper accepts.
				_alert.setTimestamp( _timestamp != null ? DateUtils.xsdUtcDateTimeToJavaDate( _timestamp ) : null );
				_alert.setDuration( _duration != null ? Integer.parseInt( _duration ) : 0 );
				_alert.setConfirmed( _isConfirmed != null ? Boolean.parseBoolean( _isConfirmed ) : false );
				_alert.setComment( _comment );
				// Unlike the other integers, rid also accepts empty text: "<rid></rid>" gives 0,
				// and "<rid>7</rid>" gives 7.
				_alert.setRuleId( _ruleId != null && _ruleId.length() > 0 ? Integer.parseInt( _ruleId ) : 0 );
				_alert.setPostedSpeedAlert( _postedSpeed != null ? Boolean.parseBoolean( _postedSpeed ) : false );
				// A missing or nil speed limit becomes -1.0F, not 0, so zero stays a real limit;
				// "<spdlmt>55</spdlmt>" gives 55.0F.
				_alert.setSpeedLimit( _speedLimit != null ? Float.parseFloat( _speedLimit ) : -1.0F );

				// Throws NullPointerException if an Alert ends before any ArrayOfAlert start tag,
				// which parse catches and turns into a null result.
				_alertList.add( _alert );

				// reset for next object parsing
				_alertID = null;
				// Without this reset, an alert lacking an element would take the previous alert's
				// value for it.
				_vehicleID = null;
				_vehicleLabel = null;
				_alertName = null;
				_alertType = null;
				_poiID = null;
				_description = null;
				_latt = null;
				_long = null;
				_address = null;
				_speed = null;
				_heading = null;
				_timestamp = null;
				_duration = null;
				_isConfirmed = null;
				_comment = null;
				_ruleId = null;
				_postedSpeed = null;
				_speedLimit = null;
			}
			else if( localName.equals( PrsAlerts.ARRAY_OF_CALERT ) )
			{
				// no op
			}
		}

		@Override
		public void startDocument() throws SAXException
		{
			super.startDocument();

		}

		@Override
		public void endDocument() throws SAXException
		{
			super.endDocument();
		}

		@Override
		public void characters( char[] chars, int start, int length ) throws SAXException
		{
			// Text may arrive in several chunks per element, so it is appended; startElement does
			// the clearing.
			this.buffer.append( chars, start, length );
		}

		/**
		 * Valid only after the parse has finished; before ArrayOfAlert is seen it returns null.
		 */
		public List<CAlert> GetResult()
		{
			return _alertList;
		}
	}

	// Context
	private Context				context					= null;

	// Element/Attribute keys
	private static final String	ARRAY_OF_CALERT			= "ArrayOfAlert";
	/**
	 * Local element names matched by the handler; each field maps to exactly one key.
	 */
	private static final String	CALERT					= "Alert";
	private static final String	ALERT_ID				= "aid";
	private static final String	VEHICLE_ID				= "vid";
	private static final String	VEHICLE_LABEL			= "vname";
	private static final String	ALERT_NAME				= "aname";
	private static final String	DESCRIPTION				= "des";
	private static final String	ALERT_TYPE_KEY			= "atype";
	private static final String	POI_ID					= "pid";
	private static final String	LATT					= "lat";
	private static final String	LONG					= "lon";
	private static final String	ADDRESS					= "add";
	private static final String	SPEED					= "vspd";
	private static final String	HEADING					= "head";
	private static final String	TIMESTAMP				= "time";
	private static final String	DURATION				= "dur";
	private static final String	IS_CONFIRMED			= "iscon";
	private static final String	COMMENT					= "com";
	private static final String	RULE_ID					= "rid";
	private static final String	POSTED_SPEED			= "pstspd";
	private static final String	SPEED_LIMIT				= "spdlmt";

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context
	 */
	public PrsAlerts( final Context context )
	{
		// Kept only to get a logger when parsing fails.
		this.context = context;
	}

	@Override
	public List<CAlert> parse( final String xmlString )
	{
		List<CAlert> result = null;

		StringReader reader = new StringReader( xmlString );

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
				// Only reached on a fully successful parse, so a single bad alert means no list at
				// all, not a partial one.
				result = handler.GetResult();
			}
			catch( Exception e )
			{
				// The logger is looked up only on failure; all exceptions, including
				// NumberFormatException from field conversion, end here.
				CLogger logger = CLogger.getInstance( this.context );
				logger.logError( "PrsAlerts.Parse ", e );
			}
		}
		finally
		{
			reader.close();
		}

		return result;
	}
}
