/*
 * Parses the vehicle idling entry of an XML score card report into a CReportItemVehicleIdling. The
 * parse method feeds the string to a SAX reader driven by an inner Handler. The Handler stores the
 * texts of idl_rank, per and idl_per, and on the closing RepItmVehIdl tag it converts them into
 * two integers and a float. A failure anywhere is logged, and the method yields null.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CReportItemVehicleIdling;
import com.briratro.android.utility.logging.CLogger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsScoreCardIdling extends AParser {

    /**
     * The entry tag, plus the leaf tags for rank, period (per) and percent (idl_per).
     */
    private static final String VEHICLE_IDLING = "RepItmVehIdl";
    private static final String VEHICLE_IDLING_RANK = "idl_rank";
    private static final String VEHICLE_IDLING_PERIOD = "per";
    private static final String VEHICLE_IDLING_PERCENT = "idl_per";

    private Context _context;

    public PrsScoreCardIdling(Context context) {
        _context = context;
    }

    @Override
    public CReportItemVehicleIdling parse(String xmlReport) {

        CReportItemVehicleIdling reportItemVehicleIdling = null;

        // The reader over the report string is closed in finally, whatever the outcome.
        StringReader sr = new StringReader(xmlReport);
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities from the received XML
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            Handler handler = new Handler();
            xr.setContentHandler(handler);

            InputSource inputSource = new InputSource(sr);
            xr.parse(inputSource);

            // The result is read only after a complete parse; without a RepItmVehIdl element it is
            // null.
            reportItemVehicleIdling = handler.GetResult();
        } catch (Exception e) {
            // Exceptions raised by the XML reader or by number parsing inside the Handler are
            // logged here, leaving the return value null.
            CLogger.getInstance(_context).logError("PrsScoreCardIdling.Parse ", e);
        } finally {
            sr.close();
        }
        return reportItemVehicleIdling;
    }

    private class Handler extends DefaultHandler {
        private CReportItemVehicleIdling _vehicleIdling;
        /**
         * Pending leaf texts, kept as strings so the per, idl_rank and idl_per children can appear
         * in any order.
         */
        private String _vehicleIdlingRank;
        private String _vehicleIdlingPeriod;
        private String _vehicleIdlingPercent;

        private StringBuffer buffer = new StringBuffer();
        private boolean isNilValue = false;

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

            // Each start tag clears the buffer, so at a leaf's end tag the buffer holds just that
            // leaf's text.
            buffer.setLength(0);

            String temp = getAttributeValue("nil", atts);
            // A nil="true" attribute makes the matching leaf store null, and null later becomes
            // its default number.
            isNilValue = (temp != null && temp.equals("true"));

            if (localName.equals(VEHICLE_IDLING)) {
                // A new entry object replaces any earlier one, so GetResult reports the last
                // RepItmVehIdl in the document.
                _vehicleIdling = new CReportItemVehicleIdling();
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

            // End of entry
            if (localName.equals(VEHICLE_IDLING)) {
                // Rank and period become 0 when missing, nil or empty; "15" becomes 15, while
                // non-integer text throws and fails the whole parse.
                _vehicleIdling.VehicleIdlingRank = (_vehicleIdlingRank != null && _vehicleIdlingRank.length() > 0) ? Integer.parseInt(_vehicleIdlingRank) : 0;
                _vehicleIdling.VehicleIdlingPeriod = (_vehicleIdlingPeriod != null && _vehicleIdlingPeriod.length() > 0) ? Integer.parseInt(_vehicleIdlingPeriod) : 0;
                // The percent defaults to 1 rather than 0, and "8.25" is read as 8.25f.
                _vehicleIdling.VehicleIdlingPercent = (_vehicleIdlingPercent != null && _vehicleIdlingPercent.length() > 0) ? Float.parseFloat(_vehicleIdlingPercent) : 1;
                // Resetting here stops a following entry from inheriting this entry's values.
                _vehicleIdlingRank = null;
                _vehicleIdlingPeriod = null;
                _vehicleIdlingPercent = null;
            } else if (localName.equals(VEHICLE_IDLING_RANK)) {
                _vehicleIdlingRank = (isNilValue) ? null : buffer.toString();
            } else if (localName.equals(VEHICLE_IDLING_PERIOD)) {
                _vehicleIdlingPeriod = (isNilValue) ? null : buffer.toString();
            } else if (localName.equals(VEHICLE_IDLING_PERCENT)) {
                _vehicleIdlingPercent = (isNilValue) ? null : buffer.toString();
            }
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // Appending covers text that the parser hands over across several calls.
            this.buffer.append(ch, start, length);
        }

        public CReportItemVehicleIdling GetResult() {
            return _vehicleIdling;
        }
    }
}
