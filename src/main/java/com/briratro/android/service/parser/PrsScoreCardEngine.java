/*
 * Reads one engine on/off score card entry out of an XML string and returns it as a
 * CReportItemEngineOnOff. The parse method runs a SAX reader over the string with a fresh Handler.
 * The Handler keeps the text of the eon_rank, on, off and eng_per elements as strings until
 * RepItmEOnOff closes, then converts them into the result's fields. Any exception during reading
 * or conversion is logged, and the method returns null.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CReportItemEngineOnOff;
import com.briratro.android.utility.logging.CLogger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsScoreCardEngine extends AParser {

    /**
     * Local element names compared in endElement: the entry element opens and completes a result,
     * and the other four are leaf values inside it.
     */
    private static final String ENGINE_ONOFF = "RepItmEOnOff";
    private static final String ENGINE_ONOFF_RANK = "eon_rank";
    private static final String ENGINE_ON_PERIOD = "on";
    private static final String ENGINE_OFF_PERIOD = "off";
    private static final String ENGINE_ON_PERCENT = "eng_per";

    private Context _context;

    public PrsScoreCardEngine(Context context) {
        _context = context;
    }

    @Override
    public CReportItemEngineOnOff parse(String xmlReport) {

        CReportItemEngineOnOff reportItemEngineOnOff = null;

        // The reader is closed in finally, so it is released whether parsing returns normally or
        // throws.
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

            // This is reached only after the whole document parsed; the value is still null if no
            // RepItmEOnOff element appeared.
            reportItemEngineOnOff = handler.GetResult();
        } catch (Exception e) {
            CLogger.getInstance(_context).logError("PrsScoreCardEngine.Parse ", e);
        } finally {
            sr.close();
        }
        return reportItemEngineOnOff;
    }

    private class Handler extends DefaultHandler {
        private CReportItemEngineOnOff _engineOnOff;
        /**
         * Raw leaf texts are held until the entry closes, so the children may come in any order;
         * null means absent or nil.
         */
        private String _engineOnOffRank;
        private String _engineOnPeriod;
        private String _engineOffPeriod;
        private String _engineOnPercent;

        private StringBuffer buffer = new StringBuffer();
        private boolean isNilValue = false;

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

            // Resetting on every start tag leaves only text seen since the latest start in the
            // buffer, which at a leaf's end tag is that leaf's own content.
            buffer.setLength(0);

            String temp = getAttributeValue("nil", atts);
            // The flag is set only by the exact value "true" and describes the most recently
            // started element, which for a leaf is the one now ending.
            isNilValue = (temp != null && temp.equals("true"));

            if (localName.equals(ENGINE_ONOFF)) {
                // A later RepItmEOnOff replaces this object, so with several entries only the last
                // is returned.
                _engineOnOff = new CReportItemEngineOnOff();
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

            // End of entry
            if (localName.equals(ENGINE_ONOFF)) {
                // Null or empty text becomes 0; otherwise the text must be a bare integer, so "4"
                // gives 4, while " 4 " throws and parse returns null.
                _engineOnOff.EngineOnOffRank = (_engineOnOffRank != null && _engineOnOffRank.length() > 0) ? Integer.parseInt(_engineOnOffRank) : 0;
                _engineOnOff.EngineOnPeriod = (_engineOnPeriod != null && _engineOnPeriod.length() > 0) ? Integer.parseInt(_engineOnPeriod) : 0;
                _engineOnOff.EngineOffPeriod = (_engineOffPeriod != null && _engineOffPeriod.length() > 0) ? Integer.parseInt(_engineOffPeriod) : 0;
                // A missing or nil eng_per defaults to 1, not 0, so <eng_per nil="true"/> yields
                // 1.0f.
                _engineOnOff.EngineOnPercent = (_engineOnPercent != null && _engineOnPercent.length() > 0) ? Float.parseFloat(_engineOnPercent) : 1;
                // Clearing the held texts keeps the values of one entry from carrying into the
                // next.
                _engineOnOffRank = null;
                _engineOnPeriod = null;
                _engineOffPeriod = null;
                _engineOnPercent = null;
            } else if (localName.equals(ENGINE_ONOFF_RANK)) {
                _engineOnOffRank = (isNilValue) ? null : buffer.toString();
            } else if (localName.equals(ENGINE_ON_PERIOD)) {
                _engineOnPeriod = (isNilValue) ? null : buffer.toString();
            } else if (localName.equals(ENGINE_OFF_PERIOD)) {
                _engineOffPeriod =(isNilValue) ? null : buffer.toString();
            } else if (localName.equals(ENGINE_ON_PERCENT)) {
                _engineOnPercent = (isNilValue) ? null : buffer.toString();
            }
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // The parser may split one text node across several calls, so pieces are appended
            // instead of replacing the buffer.
            this.buffer.append(ch, start, length);
        }

        public CReportItemEngineOnOff GetResult() {
            return _engineOnOff;
        }
    }
}
