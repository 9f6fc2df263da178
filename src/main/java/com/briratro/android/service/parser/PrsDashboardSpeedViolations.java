/*
 * Turns an XML string into a CDashboardSpeedViolations that holds a vehicle amount, a violation
 * total and a list of per-vehicle CReportItemSpeedViolations items, each with a count and a label.
 * parse runs a SAX reader over the string, with the inner Handler receiving events. The handler
 * creates the dashboard, the list and each item when their elements open, keeps leaf text as
 * strings when leaves close, and converts it to ints when an item or the dashboard closes. Any
 * exception, including non-numeric text, is logged and parse returns null.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CDashboardSpeedViolations;
import com.briratro.android.data.model.CReportItemSpeedViolations;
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
public class PrsDashboardSpeedViolations extends AParser {
	/**
	 * Used only to reach the logger on failure.
	 */
	private Context _context;
	private final static String CDASHBOARD_SPEEDVIOLATIONS = "DshSpdVl";
	/**
	 * Compared by whole name, so any element named this way inside the document starts a new list
	 * and replaces the current one.
	 */
	private final static String ARRAY_OF_SPEEDVIOLATIONS = "list";
	private final static String SPEEDVIOLATIONS = "spdvl";
	private final static String SPEEDVIOLATIONS_VEHILE = "lab";
	private final static String SPEEDVIOLATIONS_COUNT = "vl";
	private final static String VEHILE_AMOUNT = "nv";
	/**
	 * Because names are compared whole, this total and the per-item count "vl" never match each
	 * other.
	 */
	private final static String TOTAL = "v";

	/**
	 * private internal class, in charge of handling XML elements
	 * 
	 * 
	 * @see DefaultHandler
	 */
	private class Handler extends DefaultHandler {
		/**
		 * Holds the text since the last opening tag. At a leaf's end it holds just that leaf's
		 * text, even if characters split it into chunks.
		 */
		private StringBuffer buffer = new StringBuffer();
		/**
		 * Taken from the nil attribute of the most recently opened element. A nil leaf stores
		 * null, which later becomes 0 or a null label.
		 */
		private boolean isNilValue = false;

		// Used to collect all parsed info and return it
		private CDashboardSpeedViolations _dashboardSpeedViolations;
		private CReportItemSpeedViolations _speedViolations;
		private List<CReportItemSpeedViolations> _speedViolationsList;

		// Hold temporary values for future processing
		private String _speedViolationsVehilce;
		private String _speedViolationsCount;
		private String _amount;
		private String _total;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(String s, String localName, String Name,
				Attributes attributes) throws SAXException {
			// Cleared so that text from before this element, such as whitespace or a sibling's
			// value, is not counted.
			buffer.setLength(0);
			String nil = getAttributeValue("nil", attributes);
			isNilValue = nil != null && nil.equals("true");

			if (localName.equals(CDASHBOARD_SPEEDVIOLATIONS)) {
				_dashboardSpeedViolations = new CDashboardSpeedViolations();
			} else if (localName.equals(ARRAY_OF_SPEEDVIOLATIONS)) {
				_speedViolationsList = new ArrayList<CReportItemSpeedViolations>();
			} else if (localName.equals(SPEEDVIOLATIONS)) {
				_speedViolations = new CReportItemSpeedViolations();
			}
		}

		@Override
		public void endElement(String s, String localName, String name)
				throws SAXException {

			// The amount and the total are parsed only when the dashboard closes, so their leaves
			// may appear anywhere inside it. Missing, empty or nil text gives 0, and a value such
			// as "x" makes parseInt throw and parse return null.
			if (localName.equals(CDASHBOARD_SPEEDVIOLATIONS)) {
				_dashboardSpeedViolations.VehicleAmount = _amount != null
						&& _amount.length() > 0 ? Integer.parseInt(_amount)
						: 0;
				_dashboardSpeedViolations.SpeedViolations = _total != null
						&& _total.length() > 0 ? Integer.parseInt(_total) : 0;
				_amount = null;
				_total = null;
			} else if (localName.equals(ARRAY_OF_SPEEDVIOLATIONS)) {
				// The list element must lie inside the dashboard element, because the dashboard
				// object has to exist here.
				_dashboardSpeedViolations.SpeedViolationsList = _speedViolationsList;
				_speedViolationsList = null;
			} else if (localName.equals(SPEEDVIOLATIONS)) {
				// Example: <vl>7</vl> in an item gives SpeedViolations 7. An empty or nil vl gives
				// 0.
				_speedViolations.SpeedViolations = _speedViolationsCount != null
						&& _speedViolationsCount.length() > 0 ? Integer
						.parseInt(_speedViolationsCount) : 0;
				_speedViolations.VehicleLabel = _speedViolationsVehilce;
				// Items are appended in document order. The list must already be open, or this
				// call fails and parse returns null.
				_speedViolationsList.add(_speedViolations);
				// Reset so that the next item does not inherit this item's count or label when a
				// child is missing.
				_speedViolationsCount = null;
				_speedViolationsVehilce = null;
			} else if (localName.equals(SPEEDVIOLATIONS_COUNT)) {
				_speedViolationsCount = (isNilValue) ? null : buffer.toString();
			} else if (localName.equals(SPEEDVIOLATIONS_VEHILE)) {
				_speedViolationsVehilce = (isNilValue) ? null : buffer
						.toString();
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
		 * Returns null if the dashboard element never appeared.
		 */
		public CDashboardSpeedViolations GetResult() {
			return _dashboardSpeedViolations;
		}
	}

	/**
	 * Constructor of PrsDashboardSpeedViolations class.
	 * 
	 * @param context
	 */
	public PrsDashboardSpeedViolations(Context context) {
		_context = context;
	}

	/**
	 * It used to parser a xml string to CDashboardSpeedViolations object. If xml is
	 * invalid, it will log exception and return null
	 * 
	 * @param xml
	 *            string
	 * @return CDashboardSpeedViolations the data that the string contains.
	 */
	@Override
	public CDashboardSpeedViolations parse(String xml) {
		CDashboardSpeedViolations dashboardSpeedViolations = null;
		StringReader reader = new StringReader(xml);
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Never load external entities referenced by the document
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Gives empty content for every external entity lookup, so only the given
					// string is read.
					return new InputSource(new StringReader(""));
				}
			});
			Handler handler = new Handler();
			xr.setContentHandler(handler);
			InputSource inputSource = new InputSource(reader);
			xr.parse(inputSource);
			// Reached only after a normal parse. Otherwise the local stays null.
			dashboardSpeedViolations = handler.GetResult();
		} catch (Exception e) {
			CLogger.getInstance(_context).logError(
					"PrsDashboardSpeedViolations.Parse ", e);
		} finally {
			// Runs whether parsing succeeded or failed.
			reader.close();
		}
		return dashboardSpeedViolations;
	}
}
