/*
 * Builds a CReportItemSpeedSeverityAndViolations from an XML report through a SAX reader and an
 * inner Handler. The Handler saves the raw text of rank, b1, b2, b3, ttl and ttlpc while the
 * RepItmSpdSvr element is being read. When that element closes, it converts them: rank, the three
 * b counts and the ttl total become integers, and ttlpc becomes a float. The parse method returns
 * what the Handler built, or null after logging if reading or conversion throws.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CReportItemSpeedSeverityAndViolations;
import com.briratro.android.utility.logging.CLogger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsScoreCardSpeedSeverityAndViolations extends AParser {

    /**
     * The entry tag, with leaf tags rank, b1 to b3 for the three PostedSpeedCount fields, ttl for
     * SpeedViolations and ttlpc for the percent (PERCNET).
     */
    private static final String SPEEDSEVERITYANDVIOLATIONS = "RepItmSpdSvr";
    private static final String RANK = "rank";
    private static final String SPEEDSEVERITY_COUNT1 = "b1";
    private static final String SPEEDSEVERITY_COUNT2 = "b2";
    private static final String SPEEDSEVERITY_COUNT3 = "b3";
    private static final String SPEEDVIOLATIONS_COUNT = "ttl";
    private static final String PERCNET = "ttlpc";

    private Context _context;

    public PrsScoreCardSpeedSeverityAndViolations(Context context) {
        _context = context;
    }

    @Override
    public CReportItemSpeedSeverityAndViolations parse(String xmlReport) {

        CReportItemSpeedSeverityAndViolations reportItemSpeedSeverityAndViolations = null;

        // The string reader is released in finally, both after success and after an exception.
        StringReader sr = new StringReader(xmlReport);
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities from the received XML
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            // A fresh Handler per call, because the Handler never resets its own fields at
            // startDocument.
            Handler handler = new Handler();
            xr.setContentHandler(handler);

            InputSource inputSource = new InputSource(sr);
            xr.parse(inputSource);

            // This is set only when the parse completes; if no RepItmSpdSvr element occurs, it
            // stays null.
            reportItemSpeedSeverityAndViolations = handler.GetResult();
        } catch (Exception e) {
            // Any exception is caught, so bad XML or text like "n/a" in a count produces a logged
            // error and a null return.
            CLogger.getInstance(_context).logError("PrsScoreCardSpeedSeverityAndViolations.Parse ", e);
        } finally {
            sr.close();
        }
        return reportItemSpeedSeverityAndViolations;
    }

    private class Handler extends DefaultHandler {
        private CReportItemSpeedSeverityAndViolations _speedSeverityAndViolations;
        /**
         * Raw texts awaiting conversion at the entry's end tag. Each stays null if its element is
         * missing or nil, and is cleared again after every entry.
         */
        private String _rank;
        private String _speedSeverityCount1;
        private String _speedSeverityCount2;
        private String _speedSeverityCount3;
        private String _speedViolations;
        private String _percent;

        /**
         * Collects characters since the latest start tag, which becomes the value of the leaf that
         * ends next.
         */
        private StringBuffer buffer = new StringBuffer();
        private boolean isNilValue = false;

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

            // The buffer is cleared on every start tag so a leaf's value does not include text
            // from earlier siblings or the parent.
            buffer.setLength(0);

            String temp = getAttributeValue("nil", atts);
            // The nil check applies to the element just started; since the leaves have no
            // children, the flag is still current when their end tag arrives.
            isNilValue = (temp != null && temp.equals("true"));

            if (localName.equals(SPEEDSEVERITYANDVIOLATIONS)) {
                // Starting a second RepItmSpdSvr discards the first object, so the returned item
                // is always the last entry read.
                _speedSeverityAndViolations = new CReportItemSpeedSeverityAndViolations();
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

            // End of entry
            if (localName.equals(SPEEDSEVERITYANDVIOLATIONS)) {
                // Each integer field falls back to 0 for null or empty text; "7" gives 7, but "7 "
                // or "7.0" throws and makes parse return null.
                _speedSeverityAndViolations.Rank = (_rank != null && _rank.length() > 0) ? Integer.parseInt(_rank) : 0;
                _speedSeverityAndViolations.PostedSpeedCount1 = (_speedSeverityCount1 != null && _speedSeverityCount1.length() > 0) ? Integer.parseInt(_speedSeverityCount1) : 0;
                _speedSeverityAndViolations.PostedSpeedCount2 = (_speedSeverityCount2 != null && _speedSeverityCount2.length() > 0) ? Integer.parseInt(_speedSeverityCount2) : 0;
                _speedSeverityAndViolations.PostedSpeedCount3 = (_speedSeverityCount3 != null && _speedSeverityCount3.length() > 0) ? Integer.parseInt(_speedSeverityCount3) : 0;
                // The ttl element fills SpeedViolations with the same conversion and the same 0
                // default.
                _speedSeverityAndViolations.SpeedViolations = (_speedViolations != null && _speedViolations.length() > 0) ? Integer.parseInt(_speedViolations) : 0;
                // Only the percent falls back to 1 instead of 0, and it accepts decimal text, for
                // example "62.5" becomes 62.5f.
                _speedSeverityAndViolations.Percent = (_percent != null && _percent.length() > 0) ? Float.parseFloat(_percent) : 1;
                // Clearing all six strings keeps stale values away from a later entry in the same
                // report.
                _rank = null;
                _speedSeverityCount1 = null;
                _speedSeverityCount2 = null;
                _speedSeverityCount3 = null;
                _speedViolations = null;
                _percent = null;
            } else if (localName.equals(RANK)) {
                _rank = (isNilValue) ? null : buffer.toString();
            } else if (localName.equals(SPEEDSEVERITY_COUNT1)) {
                _speedSeverityCount1 = (isNilValue) ? null : buffer.toString();
            } else if (localName.equals(SPEEDSEVERITY_COUNT2)) {
                _speedSeverityCount2 = (isNilValue) ? null : buffer.toString();
            } else if (localName.equals(SPEEDSEVERITY_COUNT3)) {
                _speedSeverityCount3 = (isNilValue) ? null : buffer.toString();
            } else if (localName.equals(SPEEDVIOLATIONS_COUNT)) {
                _speedViolations = (isNilValue) ? null : buffer.toString();
            } else if (localName.equals(PERCNET)) {
                _percent = (isNilValue) ? null : buffer.toString();
            }
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // SAX may deliver a single text node in several chunks, so chunks are concatenated.
            this.buffer.append(ch, start, length);
        }

        public CReportItemSpeedSeverityAndViolations GetResult() {
            return _speedSeverityAndViolations;
        }
    }
}
