/*
 * Converts an ArrayOfjourney XML document into a list of CJourney objects via a SAX handler. Each
 * journey element's children (start, stop, dur, dst, idl) are buffered as strings. When the
 * journey closes, they are converted into dates and numbers and the journey is appended to the
 * list. parse builds a new handler per call. It returns the list, or null after logging if the
 * parser setup, the XML or any number conversion fails.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CJourney;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsJourneys extends AParser
{
    /**
     * Collects the journeys and the pending raw text of the journey currently open.
     */
    private class Handler extends DefaultHandler
    {
        /**
         * Stays null until the ArrayOfjourney start tag, so a document without that root gives a
         * null result.
         */
        private List<CJourney> _histories = null;
        private CJourney _journey = null;
        private String _startTime = null;
        private String _stopTime = null;
        private String _duration = null;
        private String _distance = null;
        private String _idling = null;

        /**
         * Cleared at every start tag, so at a leaf's end tag it holds exactly that element's text,
         * however many characters calls delivered it.
         */
        private StringBuffer buffer = new StringBuffer();
        private boolean isNilValue = false;

        @Override
        public void startDocument() throws SAXException
        {
            super.startDocument();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException
        {
            buffer.setLength(0);

            String nil = getAttributeValue("nil", attributes);
            isNilValue = nil != null && nil.equals("true");

            if (localName.equals(ARRAY_OF_JOURNEY))
                _histories = new ArrayList<CJourney>();
            else if (localName.equals(JOURNEY))
            {
                // The five pending strings are reset when a journey opens, rather than after it
                // closes. A child missing from this journey therefore reads as null, not as the
                // previous journey's value.
                _journey = new CJourney();
                _startTime = null;
                _stopTime = null;
                _duration = null;
                _distance = null;
                _idling = null;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (localName.equals(ARRAY_OF_JOURNEY))
            {
            }
            else if (localName.equals(JOURNEY))
            {
                // A null start or stop time is left null, while any non-null string, even an empty
                // one, goes to DateUtils.
                _journey.setStartTime((_startTime != null) ? DateUtils.xsdUtcDateTimeToJavaDate(_startTime) : null);
                _journey.setStopTime((_stopTime != null) ? DateUtils.xsdUtcDateTimeToJavaDate(_stopTime) : null);
                // Missing or empty numbers default to 0. For example, dur "900" gives 900, dst
                // "4.2" gives 4.2f, and a nil idl gives 0. Non-numeric text throws, and parse
                // returns null.
                _journey.setDuration((_duration != null) && (_duration.length() > 0) ? Integer.parseInt(_duration) : 0);
                _journey.setDistance((_distance != null) && (_distance.length() > 0) ? Float.parseFloat(_distance) : 0);
                _journey.setIdling((_idling != null) && (_idling.length() > 0) ? Integer.parseInt(_idling) : 0);

                // Appends the finished journey. This fails with an exception if no ArrayOfjourney
                // start tag came first, and parse then returns null.
                _histories.add(_journey);
            }
            else if (localName.equals(JOURNEY_STARTTIME))
            {
                // A nil element stores null instead of the buffer's empty text.
                _startTime = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_STOPTIME))
            {
                _stopTime = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_DURATION))
            {
                _duration = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_DISTANCE))
            {
                _distance = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_IDLING))
            {
                _idling = isNilValue ?  null : buffer.toString();
            }
        }

        @Override
        public void endDocument() throws SAXException
        {
            super.endDocument();
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            buffer.append(ch, start, length);
        }

        // External entities are never loaded
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException
        {
            return new InputSource(new StringReader(""));
        }

        /**
         * Returns the list assembled during parsing, or null if the root element never started.
         */
        public List<CJourney> GetResult() { return _histories; }
    }

    private static final String ARRAY_OF_JOURNEY = "ArrayOfjourney";
    private static final String JOURNEY = "journey";
    private static final String JOURNEY_STARTTIME = "start";
    private static final String JOURNEY_STOPTIME = "stop";
    private static final String JOURNEY_DURATION = "dur";
    private static final String JOURNEY_DISTANCE = "dst";
    private static final String JOURNEY_IDLING = "idl";

    private Context context;

    public PrsJourneys(Context ctx)
    {
        context = ctx;
    }

    @Override
    public List<CJourney> parse(String xmlData)
    {
        List<CJourney> result = null;

        StringReader sr = new StringReader(xmlData);

        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // Created through this instance because Handler is an inner class.
            PrsJourneys.Handler handler = this.new Handler();

            xr.setContentHandler(handler);
            xr.setEntityResolver(handler);

            InputSource is = new InputSource(sr);

            // All callbacks run synchronously inside this call, so the handler's result is
            // complete once it returns.
            xr.parse(is);

            result = handler.GetResult();
        }
        catch (Exception ex)
        {
            // Any exception is logged here and result remains null.
            CLogger.getInstance(context).logError("PrsHistories.Parse ", ex);
        }
        finally
        {
            sr.close();
        }

        // Returns null on failure or when no root list was opened. Otherwise returns the list,
        // which may be empty.
        return result;
    }
}
