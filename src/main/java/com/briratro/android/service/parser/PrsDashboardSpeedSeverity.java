/*
 * Turns an XML string into a CDashboardSpeedSeverity that holds a vehicle amount, three fleet
 * totals and a list of per-vehicle CReportItemSpeedSeverity items, each with three counts and a
 * label. parse runs a SAX reader over the string, with the inner Handler as content handler. The
 * handler creates the dashboard, the list and each item when their elements open, and keeps leaf
 * text as strings when leaves close. When an item or the dashboard closes, it converts those
 * strings to ints. Leaves b1, b2 and b3 fill PostedSpeedCount1 to 3 on each item, and tb1, tb2 and
 * tb3 fill PostedSpeed1 to 3 on the dashboard. Any exception is logged and parse returns null.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CDashboardSpeedSeverity;
import com.briratro.android.data.model.CReportItemSpeedSeverity;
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
public class PrsDashboardSpeedSeverity extends AParser {
	/**
	 * Used only to reach the logger when parsing fails.
	 */
	private Context _context;
	private final static String CDASHBOARD_SPEEDSEVERITY = "DshSpdSvr";
	/**
	 * Element names are compared whole, so any element with this name inside the document opens a
	 * fresh list and replaces the one being filled.
	 */
	private final static String ARRAY_OF_SPEEDSEVERITY = "list";
	private final static String SPEEDSEVERITY = "spdsvr";
	private final static String SPEEDSEVERITY_VEHILE = "lab";
	private final static String SPEEDSEVERITY_COUNT1 = "b1";
	private final static String SPEEDSEVERITY_COUNT2 = "b2";
	private final static String SPEEDSEVERITY_COUNT3 = "b3";
	private final static String VEHILE_AMOUNT = "nv";
	private final static String SPEEDSEVERITY_TOTAL1 = "tb1";
	private final static String SPEEDSEVERITY_TOTAL2 = "tb2";
	private final static String SPEEDSEVERITY_TOTAL3 = "tb3";

	/**
	 * private internal class, in charge of handling XML elements
	 * 
	 * 
	 * @see DefaultHandler
	 */
	private class Handler extends DefaultHandler {
		/**
		 * Holds the text of the element opened most recently. It is cleared on each opening tag
		 * and appended to by characters, which may arrive in several chunks.
		 */
		private StringBuffer buffer = new StringBuffer();
		/**
		 * Taken from the nil attribute of the element opened most recently. A nil="true" leaf
		 * stores null, which later becomes 0 or a null label.
		 */
		private boolean isNilValue = false;

		// Used to collect all parsed info and return it
		private CDashboardSpeedSeverity _dashboardSpeedSeverity;
		private CReportItemSpeedSeverity _speedSeverity;
		private List<CReportItemSpeedSeverity> _speedSeverityList;

		// Hold temporary values for future processing
		private String _speedSeverityVehilce;
		private String _speedSeverityCount1;
		private String _speedSeverityCount2;
		private String _speedSeverityCount3;
		private String _amount;
		private String _speedSeverity_total1;
		private String _speedSeverity_total2;
		private String _speedSeverity_total3;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(String s, String localName, String Name,
				Attributes attributes) throws SAXException {
			// Cleared here so that whitespace or an earlier sibling's text does not end up in the
			// next leaf's value.
			buffer.setLength(0);
			String nil = getAttributeValue("nil", attributes);
			isNilValue = nil != null && nil.equals("true");

			if (localName.equals(CDASHBOARD_SPEEDSEVERITY)) {
				_dashboardSpeedSeverity = new CDashboardSpeedSeverity();
			} else if (localName.equals(ARRAY_OF_SPEEDSEVERITY)) {
				_speedSeverityList = new ArrayList<CReportItemSpeedSeverity>();
			} else if (localName.equals(SPEEDSEVERITY)) {
				_speedSeverity = new CReportItemSpeedSeverity();
			}
		}

		@Override
		public void endElement(String s, String localName, String name)
				throws SAXException {

			// The vehicle amount and the three totals are converted only when the dashboard
			// closes, so their leaves can sit anywhere inside it. Missing, empty or nil text gives
			// 0, and non-numeric text makes parseInt throw, so parse returns null.
			if (localName.equals(CDASHBOARD_SPEEDSEVERITY)) {
				_dashboardSpeedSeverity.VehicleAmount = _amount != null
						&& _amount.length() > 0 ? Integer.parseInt(_amount)
						: 0;
				_dashboardSpeedSeverity.PostedSpeed1 = _speedSeverity_total1 != null
						&& _speedSeverity_total1.length() > 0 ? Integer
						.parseInt(_speedSeverity_total1) : 0;
				_dashboardSpeedSeverity.PostedSpeed2 = _speedSeverity_total2 != null
						&& _speedSeverity_total2.length() > 0 ? Integer
						.parseInt(_speedSeverity_total2) : 0;
				_dashboardSpeedSeverity.PostedSpeed3 = _speedSeverity_total3 != null
						&& _speedSeverity_total3.length() > 0 ? Integer
						.parseInt(_speedSeverity_total3) : 0;
				// Cleared so that the values are not carried over if another dashboard element
				// follows.
				_amount = null;
				_speedSeverity_total1 = null;
				_speedSeverity_total2 = null;
				_speedSeverity_total3 = null;
			} else if (localName.equals(ARRAY_OF_SPEEDSEVERITY)) {
				// The list must be nested inside the dashboard element, because the dashboard
				// object has to exist when the list closes.
				_dashboardSpeedSeverity.SpeedSeverityList = _speedSeverityList;
				_speedSeverityList = null;
			} else if (localName.equals(SPEEDSEVERITY)) {
				// Example: an item with b1 = 4, b2 empty and b3 nil="true" ends with counts 4, 0
				// and 0.
				_speedSeverity.PostedSpeedCount1 = _speedSeverityCount1 != null
						&& _speedSeverityCount1.length() > 0 ? Integer
						.parseInt(_speedSeverityCount1) : 0;
				_speedSeverity.PostedSpeedCount2 = _speedSeverityCount2 != null
						&& _speedSeverityCount2.length() > 0 ? Integer
						.parseInt(_speedSeverityCount2) : 0;
				_speedSeverity.PostedSpeedCount3 = _speedSeverityCount3 != null
						&& _speedSeverityCount3.length() > 0 ? Integer
						.parseInt(_speedSeverityCount3) : 0;
				_speedSeverity.VehicleLabel = _speedSeverityVehilce;
				// Items are appended in document order, and each one must close inside an open
				// list element, or this call fails and parse returns null.
				_speedSeverityList.add(_speedSeverity);
				// Reset so that a following item missing a child gets 0 or null instead of this
				// item's value.
				_speedSeverityCount1 = null;
				_speedSeverityCount2 = null;
				_speedSeverityCount3 = null;
				_speedSeverityVehilce = null;
			} else if (localName.equals(SPEEDSEVERITY_COUNT1)) {
				_speedSeverityCount1 = (isNilValue) ? null : buffer.toString();
			} else if (localName.equals(SPEEDSEVERITY_COUNT2)) {
				_speedSeverityCount2 = (isNilValue) ? null : buffer.toString();
			} else if (localName.equals(SPEEDSEVERITY_COUNT3)) {
				_speedSeverityCount3 = (isNilValue) ? null : buffer.toString();
			} else if (localName.equals(SPEEDSEVERITY_VEHILE)) {
				_speedSeverityVehilce = (isNilValue) ? null : buffer.toString();
			} else if (localName.equals(VEHILE_AMOUNT)) {
				_amount = (isNilValue) ? null : buffer.toString();
			} else if (localName.equals(SPEEDSEVERITY_TOTAL1)) {
				_speedSeverity_total1 = (isNilValue) ? null : buffer.toString();
			} else if (localName.equals(SPEEDSEVERITY_TOTAL2)) {
				_speedSeverity_total2 = (isNilValue) ? null : buffer.toString();
			} else if (localName.equals(SPEEDSEVERITY_TOTAL3)) {
				_speedSeverity_total3 = (isNilValue) ? null : buffer.toString();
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
		 * Returns null when no dashboard element was seen.
		 */
		public CDashboardSpeedSeverity GetResult() {
			return _dashboardSpeedSeverity;
		}
	}

	/**
	 * Constructor of PrsDashboardSpeedSeverity class.
	 * 
	 * @param context
	 */
	public PrsDashboardSpeedSeverity(Context context) {
		_context = context;
	}

	/**
	 * It used to parser a xml string to CDashboardSpeedSeverity object. If xml is
	 * invalid, it will log exception and return null
	 * 
	 * @param xml
	 *            string
	 * @return CDashboardSpeedSeverity the data that the string contains.
	 */
	@Override
	public CDashboardSpeedSeverity parse(String xml) {
		CDashboardSpeedSeverity dashboardSpeedSeverity = null;
		StringReader reader = new StringReader(xml);
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Never load external entities referenced by the document
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Gives empty content for any external entity, so nothing outside the string
					// is read.
					return new InputSource(new StringReader(""));
				}
			});
			Handler handler = new Handler();
			xr.setContentHandler(handler);
			InputSource inputSource = new InputSource(reader);
			xr.parse(inputSource);
			// Reached only when parsing completes. After an exception the local stays null.
			dashboardSpeedSeverity = handler.GetResult();
		} catch (Exception e) {
			CLogger.getInstance(_context).logError(
					"PrsDashboardSpeedSeverity.Parse ", e);
		} finally {
			// Runs on both the success path and the failure path.
			reader.close();
		}
		return dashboardSpeedSeverity;
	}
}
