/*
 * Turns an XML company parameters document into one CCompanyParameters with a SAX parse. The inner
 * Handler parses each known child element as soon as its end tag arrives, keeping typed values in
 * its own fields. When the CoPara element ends, it copies them onto the CCompanyParameters object
 * created at that element's start tag. parse runs the handler over the string and returns its
 * object, or null when the parse or any number conversion throws. Nil elements become 0 for the
 * plain numbers and null for the Enabled text and the four Inrix values.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CCompanyParameters;
import com.briratro.android.utility.logging.CLogger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsCompanyParameters extends AParser
{
	private class Handler extends DefaultHandler
	{
		/**
		 * Plain values default to 0 when their element is absent, because Java zeroes int and
		 * float fields.
		 */
		private int								_normalWorkingDayStart;
		private int								_normalWorkingDayEnd;
		private int								_excessiveTimeAtLocation;
		private int								_excessiveIdlingTime;
		private int								_excessiveDailyHours;
		private int								_excessiveIdlingPerDay;
		private float							_excessiveDailyMileage;
		private int								_excessivedEngineOn;
		/**
		 * The only value cleared after copying, so a later CoPara in the same document gets a null
		 * Enabled string if it has none of its own. The numeric fields carry over.
		 */
		private String							_enabledString;
		private int								_speedThresholds;
		private int								_averageNoOfStop;
		private float							_averageSpeed;
		/**
		 * Boxed so that "no value" stays distinct from 0: a missing, nil or empty Inrix element
		 * gives null.
		 */
		private Integer							_inrixSpeedData			= null;
		private Integer							_inrixSpeedExceptions	= null;
		private Integer							_inrixSpeedViolations	= null;
		private Float							_inrixSpeedTheshold		= null;

		/**
		 * Created at the CoPara start tag. It stays null, and so the result is null, if the
		 * document has no CoPara element.
		 */
		private CCompanyParameters				_para					= null;
		/**
		 * Set from each start tag, and still valid at a leaf's end tag because a leaf has no
		 * children.
		 */
		private boolean							isNilValue				= false;
		private StringBuffer					buffer					= new StringBuffer();

		@Override
		public void characters( final char[] chars, final int start, final int length ) throws SAXException
		{
			// Text can come in several chunks, so it is appended; it is cleared at each start tag.
			buffer.append( chars, start, length );
		}

		@Override
		public void endDocument() throws SAXException
		{
			super.endDocument();
		}

		@Override
		public void endElement( final String uri, final String localName, final String qName ) throws SAXException
		{
			// Each plain field is parsed right at its end tag. Empty text without nil, as in
			// "<NWD_s></NWD_s>", throws NumberFormatException and the whole parse returns null.
			if( localName.equals( PrsCompanyParameters.NORMAL_WORKING_DAY_START ) )
			{
				_normalWorkingDayStart = isNilValue ? 0 : Integer.parseInt( buffer.toString() );
			}
			else if( localName.equals( PrsCompanyParameters.NORMAL_WORKING_DAY_END ) )
			{
				_normalWorkingDayEnd = isNilValue ? 0 : Integer.parseInt( buffer.toString() );
			}
			else if( localName.equals( PrsCompanyParameters.EXCESSIVE_TIME_AT_LOCATION ) )
			{
				_excessiveTimeAtLocation = isNilValue ? 0 : Integer.parseInt( buffer.toString() );
			}
			else if( localName.equals( PrsCompanyParameters.EXCESSIVE_IDLING_TIME ) )
			{
				_excessiveIdlingTime = isNilValue ? 0 : Integer.parseInt( buffer.toString() );
			}
			else if( localName.equals( PrsCompanyParameters.EXCESSIVE_DAILY_HOURS ) )
			{
				_excessiveDailyHours = isNilValue ? 0 : Integer.parseInt( buffer.toString() );
			}
			else if( localName.equals( PrsCompanyParameters.EXCESSIVE_IDLING_PER_DAY ) )
			{
				_excessiveIdlingPerDay = isNilValue ? 0 : Integer.parseInt( buffer.toString() );
			}
			else if( localName.equals( PrsCompanyParameters.EXCESSIVE_DAILY_MILEAGE ) )
			{
				// Parsed as float, so "<EDM>12.5</EDM>" gives 12.5f; a nil EDM gives 0.
				_excessiveDailyMileage = isNilValue ? 0 : Float.parseFloat( buffer.toString() );
			}
			else if( localName.equals( PrsCompanyParameters.EXCESSIVE_ENGINE_ON ) )
			{
				_excessivedEngineOn = isNilValue ? 0 : Integer.parseInt( buffer.toString() );
			}
			else if( localName.equals( PrsCompanyParameters.ENABLED_STRING ) )
			{
				// Kept as text; CCompanyParameters.SetEnableString interprets it when CoPara ends.
				_enabledString = isNilValue ? null : buffer.toString();
			}
			else if( localName.equals( PrsCompanyParameters.SPEED_THRESHOLDS ) )
			{
				_speedThresholds = isNilValue ? 0 : Integer.parseInt( buffer.toString() );
			}
			else if( localName.equals( PrsCompanyParameters.AVERAGE_NO_OF_STOP ) )
			{
				_averageNoOfStop = isNilValue ? 0 : Integer.parseInt( buffer.toString() );
			}
			else if( localName.equals( PrsCompanyParameters.AVERAGE_SPEED ) )
			{
				_averageSpeed = isNilValue ? 0 : Float.parseFloat( buffer.toString() );
			}
			else if( localName.equals( PrsCompanyParameters.INRIX_SPEED_DATA ) )
			{
				// Unlike the plain fields, empty text is tolerated here: "<isd></isd>" and a nil
				// isd both give null, and "<isd>3</isd>" gives 3.
				_inrixSpeedData = (!isNilValue && buffer != null && buffer.length() > 0) ? Integer
						.parseInt( buffer.toString() ) : null;
			}
			else if( localName.equals( PrsCompanyParameters.INRIX_SPEED_EXCEPTIONS ) )
			{
				_inrixSpeedExceptions = (!isNilValue && buffer != null && buffer.length() > 0) ? Integer
						.parseInt( buffer.toString() ) : null;
			}
			else if( localName.equals( PrsCompanyParameters.INRIX_SPEED_THRESHOLD ) )
			{
				_inrixSpeedTheshold = (!isNilValue && buffer != null && buffer.length() > 0) ? Float
						.parseFloat( buffer.toString() ) : null;
			}
			else if( localName.equals( PrsCompanyParameters.INRIX_SPEED_VIOLATIONS ) )
			{
				_inrixSpeedViolations = (!isNilValue && buffer != null && buffer.length() > 0) ? Integer
						.parseInt( buffer.toString() ) : null;
			}
			else if( localName.equals( PrsCompanyParameters.COMPANY_PARAMETERS ) )
			{
				// Values are copied only when CoPara closes, so child elements must sit inside it.
				// Children that came before it were still parsed into the fields and are copied
				// too.
				_para.NormalWorkingDayStart = _normalWorkingDayStart;
				_para.NormalWorkingDayEnd = _normalWorkingDayEnd;
				_para.ExcessiveTimeAtLocation = _excessiveTimeAtLocation;
				_para.ExcessiveIdlingTime = _excessiveIdlingTime;
				_para.ExcessiveDailyHours = _excessiveDailyHours;
				_para.ExcessiveIdlingPerDay = _excessiveIdlingPerDay;
				_para.ExcessiveDailyMileage = _excessiveDailyMileage;
				_para.ExcessivedEngineOn = _excessivedEngineOn;
				_para.SetEnableString( _enabledString );
				_para.SpeedThresholds = _speedThresholds;
				_para.AverageNoOfStop = _averageNoOfStop;
				_para.ExcessiveAverageSpeed = _averageSpeed;
				_para.setInrixSpeedData(_inrixSpeedData);
				_para.setInrixSpeedExceptions(_inrixSpeedExceptions);
				_para.setInrixSpeedViolations(_inrixSpeedViolations);
				_para.setInrixSpeedTheshold(_inrixSpeedTheshold);

				_enabledString = null;
			}
		}

		@Override
		public void startDocument() throws SAXException
		{
			super.startDocument();
		}

		@Override
		public void startElement( final String uri, final String localName, final String qName,
				final Attributes attributes )
				throws SAXException
		{
			// Clearing here means a leaf's end tag sees only its own text.
			buffer.setLength( 0 );

			// Figure out if the element carries a nil value.
			final String nilValue = getAttributeValue( "nil", attributes );
			// Only the exact string "true" marks a value as nil.
			isNilValue = nilValue == null ? false : nilValue.equals( "true" );

			// Each CoPara start tag makes a new object, so with several CoPara elements only the
			// last one is returned.
			if( localName.equals( PrsCompanyParameters.COMPANY_PARAMETERS ) )
			{
				_para = new CCompanyParameters();
			}
		}

		/**
		 * Meant to be called after the parse has finished; it returns null if no CoPara element
		 * was seen.
		 */
		public CCompanyParameters GetResult()
		{
			return _para;
		}
	}

	// Element/Attribute keys
	private static final String			COMPANY_PARAMETERS		= "CoPara";
	/**
	 * Local element names matched case-sensitively by the handler.
	 */
	private static final String			NORMAL_WORKING_DAY_START	= "NWD_s";
	private static final String			NORMAL_WORKING_DAY_END	= "NWD_e";
	private static final String			EXCESSIVE_TIME_AT_LOCATION	= "ETL";
	private static final String			EXCESSIVE_IDLING_TIME	= "EIT";
	private static final String			EXCESSIVE_DAILY_HOURS	= "EDH";
	private static final String			EXCESSIVE_IDLING_PER_DAY	= "IPH";
	private static final String			EXCESSIVE_DAILY_MILEAGE	= "EDM";
	private static final String			EXCESSIVE_ENGINE_ON		= "EOT";
	private static final String			ENABLED_STRING			= "Enabled";
	private static final String			SPEED_THRESHOLDS		= "spdTH";
	private static final String			AVERAGE_NO_OF_STOP		= "AvgNoStop";
	private static final String			AVERAGE_SPEED			= "AvgSpd";
	private static final String			INRIX_SPEED_DATA = "isd";
	private static final String			INRIX_SPEED_EXCEPTIONS = "isex";
	private static final String			INRIX_SPEED_THRESHOLD = "isthr";
	private static final String			INRIX_SPEED_VIOLATIONS = "isvl";


	// Context
	Context								_context	= null;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context
	 */
	public PrsCompanyParameters( final Context context )
	{
		// Used only to get a logger when parsing fails.
		_context = context;
	}

	@Override
	public CCompanyParameters parse( final String xmlString )
	{
		CCompanyParameters result = null;

		StringReader reader = new StringReader( xmlString );

		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			Handler handler = new Handler();
			xr.setContentHandler( handler );
			InputSource is = new InputSource( reader );

			xr.parse( is );
			// Reached only after a full parse; any exception skips it and leaves result null.
			result = handler.GetResult();
		}
		catch( Exception e )
		{
			// Every failure ends here: malformed XML, a bad number, or a NullPointerException when
			// a CoPara end tag arrives with no object.
			CLogger logger = CLogger.getInstance( _context );
			logger.logError( "PrsCompanyParameters.parse", e );
		}
		finally
		{
			reader.close();
		}

		return result;
	}
}
