/*
 * Reads one average-speed score card item from XML into a CReportItemAverageSpeed. The Handler
 * saves the text of the rank, percent and speed elements as strings. When the item element closes,
 * it writes them into the object's public fields as numbers, with defaults. parse returns that
 * object, or null if the item element never appeared or any exception was logged.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CReportItemAverageSpeed;
import com.briratro.android.utility.logging.CLogger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsScoreCardAverageSpeed extends AParser
{
    private Context _context;

    /**
     * The item tag creates the result object. The other three tags are matched by name alone, with
     * no check that they sit inside the item.
     */
    private static final String AVERAGESPEED                    = "RepItmAverSpd";
    private static final String AVERAGESPEED_RANK               = "avg_rank";
    private static final String AVERAGESPEED_PERCNET            = "avg_per";
    private static final String AVERAGESPEED_SPEED              = "spd";

    public PrsScoreCardAverageSpeed(Context context)
    {
        this._context = context;
    }

    @Override
    public CReportItemAverageSpeed parse(String xmlString)
    {
        // The reader is closed in the finally block on every path.
        StringReader reader = new StringReader(xmlString);
        CReportItemAverageSpeed result = null;

        try
        {
            // parse the document
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // External entities are disabled before the parser is built. If the factory refuses
            // either feature, the catch logs it and the result stays null.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            Handler handler = new Handler();
            xr.setContentHandler(handler);
            InputSource inputSource = new InputSource(reader);
            xr.parse(inputSource);

            // Only reached when the whole document parsed without an exception.
            result = handler.GetResult();
        }
        catch (Exception e)
        {
            // Exceptions are logged and swallowed, so callers see only a null return. A
            // NumberFormatException from a rank value such as "3.5" is one example.
            CLogger.getInstance(this._context).logError("PrsScoreCardAverageSpeed.Parse ", e);
        }
        finally
        {
            reader.close();
        }

        return result;
    }

    /**
     * Keeps the child values between callbacks because they may arrive before the item's end tag.
     * Only the item end tag applies them.
     */
    private class Handler extends DefaultHandler
    {
        // current object
        private CReportItemAverageSpeed _averageSpeed;

        // child object state
        private String _averageSpeedRank;
        private String _averageSpeedSpeed;
        private String _averageSpeedPercent;


        private StringBuffer buffer = new StringBuffer();
        private boolean isNilValue = false;


        @Override
        public void startDocument() throws SAXException
        {
            super.startDocument();
        }

        @Override
        public void startElement(String uri, String localName, String Name, Attributes attributes) throws SAXException
        {
            // clear the buffer
            this.buffer.setLength(0);

            // check for nil value for the element
            String nil = getAttributeValue("nil", attributes);
            // Only the exact attribute value "true" counts as nil.
            this.isNilValue = (nil != null && nil.equals("true"));

            if (localName.equals(AVERAGESPEED))
            {
                // Each new item element replaces the result, so a document with several items
                // returns only the last one.
                this._averageSpeed = new CReportItemAverageSpeed();
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException
        {
            if (localName.equals(AVERAGESPEED))
            {
                // must end AverageSpeed element
                this._averageSpeed.AverageSpeedRank = (this._averageSpeedRank != null && this._averageSpeedRank.length() > 0) ?
                                                        Integer.parseInt(this._averageSpeedRank) : 0;

                // Speed is parsed as a float. For example, "42.5" gives 42.5, and an empty or
                // missing value gives 0.
                this._averageSpeed.AverageSpeed = (this._averageSpeedSpeed != null && this._averageSpeedSpeed.length() > 0) ?
                                                        Float.parseFloat(this._averageSpeedSpeed) : 0;

                // Unlike rank and speed, a missing or empty percent defaults to 1.0, not 0.
                this._averageSpeed.AverageSpeedPercent = (this._averageSpeedPercent != null && this._averageSpeedPercent.length() > 0) ?
                                                        Float.parseFloat(this._averageSpeedPercent) : (float)1.0;

                // Clearing the saved strings stops a following item from inheriting values it does
                // not itself contain.
                this._averageSpeedRank = null;
                this._averageSpeedSpeed = null;
                this._averageSpeedPercent = null;

            }
            else if (localName.equals(AVERAGESPEED_RANK))
            {
                // Nil becomes null here and is turned into the field's default at the item's end
                // tag.
                this._averageSpeedRank = (this.isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(AVERAGESPEED_SPEED))
            {
                this._averageSpeedSpeed = (this.isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(AVERAGESPEED_PERCNET))
            {
                this._averageSpeedPercent = (this.isNilValue) ? null : this.buffer.toString();
            }
        }

        @Override
        public void endDocument() throws SAXException
        {
            super.endDocument();
        }

        @Override
        public void characters(char[] chars, int start, int length) throws SAXException
        {
            // Appended because SAX may split one text value across calls. startElement resets the
            // buffer.
            this.buffer.append(chars, start, length);
        }

        public CReportItemAverageSpeed GetResult()
        {
            // Null when no item element was seen.
            return this._averageSpeed;
        }
    }
}
