/*
 * Turns an XML string into a CDashboardNoOfStops that holds a vehicle amount, a stop total and a
 * list of per-vehicle CReportItemNoOfStops items, each with a stop count and a label. parse runs a
 * SAX reader over the string, with the inner Handler as content handler. The handler creates the
 * dashboard, the list and each item when their elements open, stores leaf text as strings when
 * leaves close, and turns that text into ints when an item or the dashboard closes. Any exception,
 * including non-numeric text, is logged and parse returns null.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CDashboardNoOfStops;
import com.briratro.android.data.model.CReportItemNoOfStops;
import com.briratro.android.utility.logging.CLogger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * 
 * @see AParser
 */
public class PrsDashboardStops extends AParser {
	/**
	 * Used only to reach the logger when parsing fails.
	 */
	private Context _context;
	private final static String CDASHBOARD_STOPS = "DshNoOfStp";
	private final static String ARRAY_OF_STOPS = "LstRepItmNoOfStp";
	private final static String STOPS = "RepItmNoOfStp";
	private final static String STOPS_VEHILE = "lab";
	private final static String STOPS_COUNT = "no";
	private final static String VEHILE_AMOUNT = "NoOfStpVehMount";
	private final static String TOTAL = "NoOfStpStops";

	/**
	 * private internal class, in charge of handling XML elements
	 * 
	 * 
	 * @see DefaultHandler
	 */
	private class Handler extends DefaultHandler {
		/**
		 * Holds the text since the most recent opening tag, appended by characters, which may
		 * deliver it in several chunks.
		 */
		private StringBuffer buffer = new StringBuffer();
		/**
		 * Taken from the nil attribute of the most recently opened element. A nil leaf stores
		 * null, which later becomes 0 or a null label.
		 */
		private boolean isNilValue = false;

		// Used to collect all parsed info and return it
		private CDashboardNoOfStops _dashboardNoOfStops;
		private CReportItemNoOfStops _stops;
		private List<CReportItemNoOfStops> _noOfStopsList;

		// Hold temporary values for future processing
		private String _stopsVehilce;
		private String _stopsCount;
		private String _amount;
		private String _total;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(String s, String localName, String Name,
				Attributes attributes) throws SAXException {
			// Cleared on each opening tag so that a leaf's value holds only its own text.
			buffer.setLength(0);
			String nil = getAttributeValue("nil", attributes);
			isNilValue = nil != null && nil.equals("true");

			if (localName.equals(CDASHBOARD_STOPS)) {
				_dashboardNoOfStops = new CDashboardNoOfStops();
			} else if (localName.equals(ARRAY_OF_STOPS)) {
				_noOfStopsList = new ArrayList<CReportItemNoOfStops>();
			} else if (localName.equals(STOPS)) {
				_stops = new CReportItemNoOfStops();
			}
		}

		@Override
		public void endElement(String s, String localName, String name)
				throws SAXException {

			if (localName.equals(CDASHBOARD_STOPS)) {

				// Converted only when the dashboard closes, so the amount and total leaves may
				// appear anywhere inside it. Missing, empty or nil text gives 0, and non-numeric
				// text makes parseInt throw, so parse returns null.
				_dashboardNoOfStops.VehicleAmount = _amount != null
						&& _amount.length() > 0 ? Integer.parseInt(_amount) : 0;
				_dashboardNoOfStops.Stops = _total != null
						&& _total.length() > 0 ? Integer.parseInt(_total) : 0;
				_amount = null;
				_total = null;
			} else if (localName.equals(ARRAY_OF_STOPS)) {
				// The list element must be nested inside the dashboard element, because the
				// dashboard object has to exist here.
				_dashboardNoOfStops.NoOfStopsList = _noOfStopsList;
				_noOfStopsList = null;
			} else if (localName.equals(STOPS)) {
				// Example: <no>3</no> in an item gives NoOfStops 3. An empty or nil no gives 0.
				_stops.NoOfStops = _stopsCount != null
						&& _stopsCount.length() > 0 ? Integer
						.parseInt(_stopsCount) : 0;
				_stops.VehicleLabel = _stopsVehilce;
				// Items are appended in document order, and each must close inside an open list,
				// or this call fails and parse returns null.
				_noOfStopsList.add(_stops);
				// Reset so that a later item missing a child gets 0 or null rather than this
				// item's value.
				_stopsCount = null;
				_stopsVehilce = null;
			} else if (localName.equals(STOPS_COUNT)) {
				_stopsCount = (isNilValue) ? null : buffer.toString();
			} else if (localName.equals(STOPS_VEHILE)) {
				_stopsVehilce = (isNilValue) ? null : buffer.toString();
			} else if (localName.equals(VEHILE_AMOUNT)) {
				_amount = (isNilValue) ? null : buffer.toString();
			} else if (localName.equals(TOTAL)) {
				_total = (isNilValue) ? null : buffer.toString();
			}
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void characters(char[] characters, int start, int length)
				throws SAXException {

			this.buffer.append(characters, start, length);
		}

		/**
		 * Returns null if no dashboard element was present.
		 */
		public CDashboardNoOfStops GetResult() {
			return _dashboardNoOfStops;
		}
	}

	/**
	 * Constructor of PrsDashboardStops class.
	 * 
	 * @param context
	 */
	public PrsDashboardStops(Context context) {
		_context = context;
	}

	/**
	 * It used to parser a xml string to CDashboardNoOfStops object. If xml is
	 * invalid, it will log exception and return null
	 * 
	 * @param xml
	 *            string
	 * @return CDashboardNoOfStops the data that the string contains.
	 */
	@Override
	public CDashboardNoOfStops parse(String xml) {
		CDashboardNoOfStops dashboardNoOfStops = null;
		StringReader reader = new StringReader(xml);
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Never load external entities referenced by the document
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Gives empty content for any external entity, so nothing beyond the given
					// string is read.
					return new InputSource(new StringReader(""));
				}
			});
			Handler handler = new Handler();
			xr.setContentHandler(handler);
			InputSource inputSource = new InputSource(reader);
			xr.parse(inputSource);
			// Reached only after a normal parse. After an exception the local stays null.
			dashboardNoOfStops = handler.GetResult();
		} catch (Exception e) {
			CLogger.getInstance(_context).logError("PrsDashboardStops.Parse ",
					e);
		} finally {
			// Runs on both success and failure.
			reader.close();
		}
		return dashboardNoOfStops;
	}
}
