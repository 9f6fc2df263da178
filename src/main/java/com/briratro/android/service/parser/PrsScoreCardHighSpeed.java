/*
 * Extracts the high speed score card entry from an XML report into a CReportItemHighSpeed. The
 * parse method builds a SAX reader, attaches a new Handler, and reads the string. The Handler
 * buffers the text of spd_rank, cnt1, cnt2, cnt3 and spd_per. When RepItmHiSpd ends, it turns
 * those strings into an integer rank, three integer counts and a float percent. Parse errors and
 * number format errors are logged, and null is returned in their place.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CReportItemHighSpeed;
import com.briratro.android.utility.logging.CLogger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsScoreCardHighSpeed extends AParser {

    /**
     * The entry element and its five leaf element names, matched against localName;
     * HIGHSPEED_PERCNET is the spd_per leaf.
     */
    private static final String HIGHSPEED = "RepItmHiSpd";
    private static final String HIGHSPEED_RANK = "spd_rank";
    private static final String HIGHSPEED_COUNT1 = "cnt1";
    private static final String HIGHSPEED_COUNT2 = "cnt2";
    private static final String HIGHSPEED_COUNT3 = "cnt3";
    private static final String HIGHSPEED_PERCNET = "spd_per";

    private Context _context;

    public PrsScoreCardHighSpeed(Context context) {
        _context = context;
    }

    @Override
    public CReportItemHighSpeed parse(String xmlReport) {

        CReportItemHighSpeed reportItemHighSpeed = null;

        // The StringReader wraps the whole report in memory and is closed in finally on every
        // path.
        StringReader sr = new StringReader(xmlReport);
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities from the received XML
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            // A new Handler per call means no buffered text or previous result survives from an
            // earlier parse.
            Handler handler = new Handler();
            xr.setContentHandler(handler);

            InputSource inputSource = new InputSource(sr);
            xr.parse(inputSource);

            // The Handler's object is taken only when parsing finished without error; it stays
            // null if the report held no RepItmHiSpd.
            reportItemHighSpeed = handler.GetResult();
        } catch (Exception e) {
            // Malformed XML and unparsable numbers both end here, so the method returns null
            // instead of throwing.
            CLogger.getInstance(_context).logError("PrsScoreCardHighSpeed.Parse ", e);
        } finally {
            sr.close();
        }
        return reportItemHighSpeed;
    }

    private class Handler extends DefaultHandler {
        private CReportItemHighSpeed _highSpeed;
        /**
         * Text of each leaf as received, null until seen or when marked nil; conversion waits
         * until the entry closes.
         */
        private String _highSpeedRank;
        private String _highSpeedCount1;
        private String _highSpeedCount2;
        private String _highSpeedCount3;
        private String _highSpeedPercent;

        /**
         * Holds the character data since the last start tag.
         */
        private StringBuffer buffer = new StringBuffer();
        private boolean isNilValue = false;

        @Override
        public void startDocument() throws SAXException {
            // This adds nothing to DefaultHandler, and no fields are reset here, which is why
            // parse builds a new Handler each time.
            super.startDocument();
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

            // Emptying the buffer at each start tag drops whitespace and text that belonged to
            // earlier elements.
            buffer.setLength(0);

            String temp = getAttributeValue("nil", atts);
            // Only the exact value "true" counts; "false", any other value or a missing attribute
            // leaves the element's text in use.
            isNilValue =(temp != null && temp.equals("true"));

            if (localName.equals(HIGHSPEED)) {
                // The object is created at the entry's start tag, and its fields are filled only
                // at the matching end tag.
                _highSpeed = new CReportItemHighSpeed();
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

            // End of entry
            if (localName.equals(HIGHSPEED)) {
                // For each count, a missing, nil or empty value gives 0, and text such as "12"
                // gives 12. A value like "12.5" makes Integer.parseInt throw, which aborts the
                // parse.
                _highSpeed.HighSpeedRank = (_highSpeedRank != null && _highSpeedRank.length() > 0) ? Integer.parseInt(_highSpeedRank) : 0;
                _highSpeed.HighSpeedCount1 = (_highSpeedCount1 != null && _highSpeedCount1.length() > 0) ? Integer.parseInt(_highSpeedCount1) : 0;
                _highSpeed.HighSpeedCount2 = (_highSpeedCount2 != null && _highSpeedCount2.length() > 0) ? Integer.parseInt(_highSpeedCount2) : 0;
                _highSpeed.HighSpeedCount3 = (_highSpeedCount3 != null && _highSpeedCount3.length() > 0) ? Integer.parseInt(_highSpeedCount3) : 0;
                // The percent alone defaults to 1 when absent, and it accepts decimal text, so
                // "37.5" gives 37.5f.
                _highSpeed.HighSpeedPercent = (_highSpeedPercent != null && _highSpeedPercent.length() > 0) ? Float.parseFloat(_highSpeedPercent) : 1;
                // The held strings are reset so a second RepItmHiSpd in the same document starts
                // from nothing.
                _highSpeedRank = null;
                _highSpeedCount1 = null;
                _highSpeedCount2 = null;
                _highSpeedCount3 = null;
                _highSpeedPercent = null;
            } else if (localName.equals(HIGHSPEED_RANK)) {
                _highSpeedRank = (isNilValue) ? null : buffer.toString();
            } else if (localName.equals(HIGHSPEED_COUNT1)) {
                _highSpeedCount1 = (isNilValue) ? null : buffer.toString();
            } else if (localName.equals(HIGHSPEED_COUNT2)) {
                _highSpeedCount2 = (isNilValue) ?null : buffer.toString();
            } else if (localName.equals(HIGHSPEED_COUNT3)) {
                _highSpeedCount3 = (isNilValue) ? null : buffer.toString();
            } else if (localName.equals(HIGHSPEED_PERCNET)) {
                _highSpeedPercent = (isNilValue) ? null : buffer.toString();
            }
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // Text nodes may arrive in pieces, for example "42" as "4" then "2", so each piece is
            // appended.
            this.buffer.append(ch, start, length);
        }

        public CReportItemHighSpeed GetResult() {
            return _highSpeed;
        }
    }
}
