/*
 * Reads one distance-travelled score card item from XML into a CReportItemDistanceTravelled. The
 * Handler stores the text of the rank, distance and percent elements. When the item element
 * closes, it converts them into the object's public fields with defaults and clears the stored
 * text. parse returns the object, or null when the item is absent or any exception was logged.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CReportItemDistanceTravelled;
import com.briratro.android.utility.logging.CLogger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsScoreCardDistance extends AParser
{
    private Context _context;

    /**
     * Only the item tag creates the object. Child tags are recognised by local name wherever they
     * occur.
     */
    private static final String DISTANCE_TRAVELLED = "RepItmDistTrav";
    private static final String DISTANCE_TRAVELLED_RANK = "dis_rank";
    private static final String DISTANCE_TRAVELLED_PERCNET = "dis_per";
    private static final String DISTANCE_TRAVELLED_DISTANCE = "dist";

    public PrsScoreCardDistance(Context context)
    {
        this._context = context;
    }

    @Override
    public CReportItemDistanceTravelled parse(String xmlString)
    {
        // The finally block closes the reader on success and on failure alike.
        StringReader reader = new StringReader(xmlString);
        CReportItemDistanceTravelled result = null;

        try
        {
            // parse the document
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // External general and parameter entities are switched off before the parser is
            // created. If that fails, control goes to the catch.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            Handler handler = new Handler();
            xr.setContentHandler(handler);
            InputSource inputSource = new InputSource(reader);
            xr.parse(inputSource);

            // Assigned only after a complete parse, so a failure leaves result null.
            result = handler.GetResult();
        }
        catch (Exception e)
        {
            // All exceptions are logged here and turned into a null return.
            CLogger.getInstance(this._context).logError("PrsScoreCardDistance.Parse ", e);
        }
        finally
        {
            reader.close();
        }

        return result;
    }


    /**
     * Saves child text until the item end tag, where the values are applied in one step.
     */
    private class Handler extends DefaultHandler
    {
        // current object
        private CReportItemDistanceTravelled _distanceTravelled;

        // child object state
        private String _distanceTravelledRank;
        private String _distanceTravelledDistance;
        private String _distanceTravelledPercent;


        private StringBuffer buffer = new StringBuffer();
        /**
         * True only when the element just started carried a nil attribute equal to "true".
         */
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
            this.isNilValue = (nil != null && nil.equals("true"));

            if (localName.equals(DISTANCE_TRAVELLED))
            {
                // A later item element replaces this object, so only the last item in a document
                // is returned.
                this._distanceTravelled = new CReportItemDistanceTravelled();
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException
        {
            if (localName.equals(DISTANCE_TRAVELLED))
            {
                // must end DistanceTravelled element
                this._distanceTravelled.DistanceTravelledRank = (this._distanceTravelledRank != null && this._distanceTravelledRank.length() > 0) ?
                                                                    Integer.parseInt(this._distanceTravelledRank) : 0;

                // Distance is parsed as an integer. For example, "1250" gives 1250, while "12.5"
                // throws NumberFormatException and parse returns null.
                this._distanceTravelled.DistanceTravelled = (this._distanceTravelledDistance != null && this._distanceTravelledDistance.length() > 0) ?
                                                                    Integer.parseInt(this._distanceTravelledDistance) : 0;

                // Percent defaults to 1.0 when missing or empty. For example, an item with only
                // <dis_rank>3</dis_rank><dist>1250</dist> gives rank 3, distance 1250 and percent
                // 1.0.
                this._distanceTravelled.DistanceTravelledPercent = (this._distanceTravelledPercent != null && this._distanceTravelledPercent.length() > 0) ?
                                                                    Float.parseFloat(this._distanceTravelledPercent) : (float)1.0;

                // Resetting the strings prevents a following item from reusing these values.
                this._distanceTravelledRank = null;
                this._distanceTravelledDistance= null;
                this._distanceTravelledPercent=null;

            }
            else if (localName.equals(DISTANCE_TRAVELLED_RANK))
            {
                // Nil becomes null, which the item's end tag turns into the default 0.
                this._distanceTravelledRank = (this.isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(DISTANCE_TRAVELLED_DISTANCE))
            {
                this._distanceTravelledDistance =(this.isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(DISTANCE_TRAVELLED_PERCNET))
            {
                this._distanceTravelledPercent =(this.isNilValue) ? null : this.buffer.toString();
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
            // The buffer is cleared at each start tag and then accumulates the element's text
            // across calls.
            this.buffer.append(chars, start, length);
        }

        public CReportItemDistanceTravelled GetResult()
        {
            // Null if the document had no item element.
            return this._distanceTravelled;
        }
    }

}
