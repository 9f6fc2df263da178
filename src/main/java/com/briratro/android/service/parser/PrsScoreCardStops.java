/*
 * Reads the number-of-stops entry from an XML score card report into a CReportItemNoOfStops. The
 * parse method sends the string through a SAX reader to an inner Handler. The Handler holds the
 * texts of stp_rank, no and stp_per, and when RepItmNoOfStp ends it parses them into a rank, a
 * stop count and a percent. Errors are logged, and null is returned.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CReportItemNoOfStops;
import com.briratro.android.utility.logging.CLogger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsScoreCardStops extends AParser {

    /**
     * The entry tag and its three leaves; "no" carries the stop count itself.
     */
    private static final String NO_OF_STOPS = "RepItmNoOfStp";
    private static final String NO_OF_STOPS_RANK = "stp_rank";
    private static final String NO_OF_STOPS_COUNT = "no";
    private static final String NO_OF_STOPS_PERCENT = "stp_per";

    private Context _context;

    public PrsScoreCardStops(Context context) {
        _context = context;
    }

    @Override
    public CReportItemNoOfStops parse(String xmlReport) {

        CReportItemNoOfStops reportNoOfStops = null;

        // Closed in finally, so the reader is released on both success and failure.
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

            // If the document has no RepItmNoOfStp element, this is null even though parsing
            // succeeded.
            reportNoOfStops = handler.GetResult();
        } catch (Exception e) {
            // An XML error or an unparsable number from endElement lands here, and the method then
            // returns null.
            CLogger.getInstance(_context).logError("PrsScoreCardStops.Parse ", e);
        } finally {
            sr.close();
        }
        return reportNoOfStops;
    }

    private class Handler extends DefaultHandler {
        private CReportItemNoOfStops _noOfStops;
        /**
         * Leaf texts kept until the entry closes; null stands for a missing or nil element.
         */
        private String _noOfStopsRank;
        private String _noOfStopsCount;
        private String _noOfStopsPercent;

        private StringBuffer buffer = new StringBuffer();
        private boolean isNilValue = false;

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

            // Clearing on each start tag leaves only the current leaf's text for its end tag.
            buffer.setLength(0);

            String temp = getAttributeValue("nil", atts);
            // Only nil="true" marks the value as absent; any other attribute value keeps the
            // buffered text.
            isNilValue = (temp != null && temp.equals("true"));

            if (localName.equals(NO_OF_STOPS)) {
                // Each entry start makes a new object, so with repeated entries GetResult returns
                // the last one.
                _noOfStops = new CReportItemNoOfStops();
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

            // End of entry
            if (localName.equals(NO_OF_STOPS)) {
                // Null or empty gives 0, and "9" gives 9. Text that Integer.parseInt rejects
                // throws out of the parse, which is caught and logged in parse.
                _noOfStops.NoOfStopsRank = (_noOfStopsRank != null && _noOfStopsRank.length() > 0) ? Integer.parseInt(_noOfStopsRank) : 0;
                _noOfStops.NoOfStops = (_noOfStopsCount != null && _noOfStopsCount.length() > 0) ? Integer.parseInt(_noOfStopsCount) : 0;
                // The percent defaults to 1 when stp_per is absent, nil or empty, and decimal text
                // like "3.5" becomes 3.5f.
                _noOfStops.NoOfStopsPercent = (_noOfStopsPercent != null && _noOfStopsPercent.length() > 0) ? Float.parseFloat(_noOfStopsPercent) : 1;
                // Reset after each entry so its values do not carry into the next entry.
                _noOfStopsRank = null;
                _noOfStopsCount = null;
                _noOfStopsPercent = null;
            } else if (localName.equals(NO_OF_STOPS_RANK)) {
                _noOfStopsRank = (isNilValue) ? null : buffer.toString();
            } else if (localName.equals(NO_OF_STOPS_COUNT)) {
                _noOfStopsCount = (isNilValue) ? null : buffer.toString();
            } else if (localName.equals(NO_OF_STOPS_PERCENT)) {
                _noOfStopsPercent = (isNilValue) ? null : buffer.toString();
            }
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // Text can arrive in several calls for one element, so each call appends.
            this.buffer.append(ch, start, length);
        }

        public CReportItemNoOfStops GetResult() {
            return _noOfStops;
        }
    }
}
