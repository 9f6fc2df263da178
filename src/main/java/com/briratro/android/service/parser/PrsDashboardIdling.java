/*
 * Turns an XML string into a CDashboardVehicleIdling that holds a vehicle amount, an idling total
 * and a list of per-vehicle CReportItemVehicleIdling items. parse runs a SAX reader over the whole
 * string, with the inner Handler as content handler. The handler creates the dashboard, the list
 * and each item when their elements open, and keeps leaf text as strings when leaves close. When
 * an item or the dashboard element closes, the handler converts those strings to ints and clears
 * them. Any exception during parsing, including a non-numeric value, is logged and makes parse
 * return null.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CDashboardVehicleIdling;
import com.briratro.android.data.model.CReportItemVehicleIdling;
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
public class PrsDashboardIdling extends AParser {
	/**
	 * Used only to reach the logger when parsing fails.
	 */
	private Context _context;
	private final static String CDASHBOARD_IDLING = "DshVehIdl";
	private final static String ARRAY_OF_IDLING = "LstRepItmVehIdl";
	private final static String IDLING = "RepItmVehIdl";
	private final static String IDLING_VEHILE = "lab";
	private final static String IDLING_PERIOD = "per";
	private final static String VEHILE_AMOUNT = "VehIdlVehMount";
	private final static String TOTAL = "VehIdlVehIdl";

	/**
	 * private internal class, in charge of handling XML elements
	 * 
	 * 
	 * @see DefaultHandler
	 */
	private class Handler extends DefaultHandler {
		/**
		 * Holds the text of the element opened most recently. startElement clears it, so when a
		 * leaf closes it holds only that leaf's text, even when characters delivers the text in
		 * several chunks.
		 */
		private StringBuffer buffer = new StringBuffer();
		/**
		 * Taken from the nil attribute of the element opened most recently. A leaf marked
		 * nil="true" stores null, which later becomes 0 for a number or a null label.
		 */
		private boolean isNilValue = false;

		// Used to collect all parsed info and return it
		private CDashboardVehicleIdling _dashboardVehicleIdling;
		private CReportItemVehicleIdling _idling;
		private List<CReportItemVehicleIdling> _idlingList;

		// Hold temporary values for future processing
		private String _idlingPeriod;
		private String _idlingVehilce;
		private String _amount;
		private String _total;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(String s, String localName, String Name,
				Attributes attributes) throws SAXException {
			// Cleared on every opening tag so that text or whitespace from an earlier sibling does
			// not carry into the next leaf.
			buffer.setLength(0);
			String nil = getAttributeValue("nil", attributes);
			isNilValue = nil != null && nil.equals("true");

			if (localName.equals(CDASHBOARD_IDLING)) {
				_dashboardVehicleIdling = new CDashboardVehicleIdling();
			} else if (localName.equals(ARRAY_OF_IDLING)) {
				_idlingList = new ArrayList<CReportItemVehicleIdling>();
			} else if (localName.equals(IDLING)) {
				_idling = new CReportItemVehicleIdling();
			}
		}

		@Override
		public void endElement(String s, String localName, String name)
				throws SAXException {

			// The amount and the total are converted only when the dashboard element closes, so
			// their leaves may appear anywhere inside it. Missing, empty or nil text gives 0,
			// while text such as "12a" makes parseInt throw and parse return null.
			if (localName.equals(CDASHBOARD_IDLING)) {
				_dashboardVehicleIdling.VehicleAmount = _amount != null
						&& _amount.length() > 0 ? Integer.parseInt(_amount)
						: 0;
				_dashboardVehicleIdling.Idling = _total != null
						&& _total.length() > 0 ? Integer.parseInt(_total) : 0;
				_amount = null;
				_total = null;
			} else if (localName.equals(ARRAY_OF_IDLING)) {
				// The list element must be nested inside the dashboard element, because the
				// dashboard object has to exist at this point.
				_dashboardVehicleIdling.VehicleIdlingList = _idlingList;
				_idlingList = null;
			} else if (localName.equals(IDLING)) {
				// Example: an item containing <per>15</per> gets VehicleIdlingPeriod 15, while an
				// empty or nil per gives 0.
				_idling.VehicleIdlingPeriod = _idlingPeriod != null
						&& _idlingPeriod.length() > 0 ? Integer
						.parseInt(_idlingPeriod) : 0;
				_idling.VehicleLabel = _idlingVehilce;
				// Items are appended in document order. The list element must already have opened,
				// or this call fails and parse returns null.
				_idlingList.add(_idling);
				// Reset so that a later item missing a child gets 0 or null instead of this item's
				// value.
				_idlingPeriod = null;
				_idlingVehilce = null;
			} else if (localName.equals(IDLING_PERIOD)) {
				_idlingPeriod = (isNilValue) ? null : buffer.toString();
			} else if (localName.equals(IDLING_VEHILE)) {
				_idlingVehilce = (isNilValue) ? null : buffer.toString();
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
		 * Returns null if the dashboard element never appeared in the input.
		 */
		public CDashboardVehicleIdling GetResult() {
			return _dashboardVehicleIdling;
		}
	}

	/**
	 * Constructor of PrsDashboardIdling class.
	 * 
	 * @param context
	 */
	public PrsDashboardIdling(Context context) {
		_context = context;
	}

	/**
	 * It used to parser a xml string to CDashboardVehicleIdling object. If xml is
	 * invalid, it will log exception and return null
	 * 
	 * @param xml
	 *            string
	 * @return CDashboardVehicleIdling the data that the string contains.
	 */
	@Override
	public CDashboardVehicleIdling parse(String xml) {
		CDashboardVehicleIdling dashboardVehicleIdling = null;
		StringReader reader = new StringReader(xml);

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Never load external entities referenced by the document
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Answers every external entity lookup with empty content, so the parser reads
					// nothing beyond the given string.
					return new InputSource(new StringReader(""));
				}
			});
			Handler handler = new Handler();
			xr.setContentHandler(handler);
			InputSource inputSource = new InputSource(reader);
			xr.parse(inputSource);
			// Reached only when parse finishes normally. On any exception the local stays null.
			dashboardVehicleIdling = handler.GetResult();
		} catch (Exception e) {
			CLogger.getInstance(_context).logError("PrsDashboardIdling.parse ",
					e);
		} finally {
			// Runs on both success and failure.
			reader.close();
		}
		return dashboardVehicleIdling;
	}
}
