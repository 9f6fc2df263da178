/*
 * Parses an XML array of vehicle positions into a list of CPosition objects. The inner Handler
 * gathers the raw text of each known child element into string fields. When a position element
 * closes, it converts them all at once into typed values with defaults, then appends the filled
 * CPosition. Those string fields are cleared at every position start, so values from one position
 * cannot carry into the next. parse returns the list, or null after logging any exception.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CPosition;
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

public class PrsPostions extends AParser
{
    /**
     * Used only to reach the logger when parsing fails.
     */
    private Context context;

    private static final String ARRAY_OF_CPOSITION = "ArrayOfposition";
    private static final String POSITION = "position";

    // element names of CPosition object
    private static final String VID         = "vid";
    private static final String EVENT       = "event";
    private static final String LPT         = "lpt";
    private static final String LATITUDE    = "la";
    private static final String LONGITUDE   = "lo";
    private static final String ADDRESS     = "add";
    /**
     * The "poi" tag gives the position's POI name as plain text, not a nested object.
     */
    private static final String POI         = "poi";    // POI name
    private static final String SPEED       = "spd";
    private static final String HEADING     = "head";
    /**
     * A ptos element wraps zero or more "string" elements, each holding one PTO entry.
     */
    private static final String PTOS        = "ptos";   // a list of PTO's
    private static final String STRING      = "string";
    private static final String IFLAG       = "iflag";
    private static final String ILEVEL1     = "ilevel1";
    private static final String ILEVEL2     = "ilevel2";
    private static final String DIR         = "dir";
    private static final String GPSF        = "gpsf";
    private static final String DRIVER_NAME = "drvnm";

    public PrsPostions(Context context)
    {
        this.context = context;
    }

    @Override
    public List<CPosition> parse(String xmlString)
    {
        // The reader is closed in the finally block, whether parse returns the list early or falls
        // through to null.
        StringReader reader = new StringReader(xmlString);
        try
        {
            // parse the document
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // External general and parameter entities are disabled before the parser is created. A
            // factory that rejects either feature sends control to the catch.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            Handler handler = new Handler();
            xr.setContentHandler(handler);
            InputSource inputSource = new InputSource(reader);
            xr.parse(inputSource);

            // Returns null if the root array element never appeared, because only that start tag
            // creates the list.
            return handler.GetResult();
        }
        catch (Exception e)
        {
            // Any exception discards the whole list, including positions already parsed. Examples
            // are a bad number, a position outside the array element, or a setup failure.
            CLogger.getInstance(this.context).logError("PrsPostions.Parse ", e);
        }
        finally
        {
            reader.close();
        }

        // Reached only when the try block threw.
        return null;
    }

    /**
     * Handles SAX callbacks in the order array, position, then child elements. startElement
     * creates the containers, and endElement stores text and, at each position end, builds the
     * CPosition.
     */
    private class Handler extends DefaultHandler
    {
        // current object
        private List<CPosition> positions = null;
        /**
         * The position being filled. Its setters are called only when the position's end tag
         * arrives.
         */
        private CPosition position = null;

        // child object state
        private String vehicle = null;
        private String event = null;
        private String time = null;
        private String latitude = null;
        private String longitude = null;
        private String address = null;
        private String poi = null;
        private String speed = null;
        private String heading = null;
        private String inrixFlag = null;
        private String inrixLevel1Speed = null;
        private String inrixLevel2Speed = null;
        private String direction = null;
        private String gpsFix = null;
        private String driverName = null;
        /**
         * Stays null for a position without a ptos element, so such a CPosition gets a null PTO
         * list rather than an empty one.
         */
        private List<String> _ptos = null;

        /**
         * Emptied at each start tag, so at an end tag it holds only the text of the innermost
         * element just closed.
         */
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
            // Only the exact value "true" marks the element as nil. The flag is overwritten by the
            // next start tag.
            isNilValue = (nil != null && nil.equals("true"));

            if (localName.equals(ARRAY_OF_CPOSITION))
            {
                this.positions = new ArrayList<CPosition>();
            }
            else if (localName.equals(POSITION))
            {
                // A position start before the array start still creates the object, but adding it
                // to the missing list throws. The exception is then logged in parse.
                this.position = new CPosition();
                // child values start empty for each position
                this.vehicle = this.event = this.time = this.latitude = this.longitude = null;
                this.address = this.poi = this.speed = this.heading = this.inrixFlag = null;
                this.inrixLevel1Speed = this.inrixLevel2Speed = this.direction = this.gpsFix = this.driverName = null;
                this._ptos = null;
            }
            else if (localName.equals(PTOS))
            {
                // Entries are added only while this list exists, so "string" elements outside a
                // ptos element are dropped.
                this._ptos = new ArrayList<String>();
            }
        }

        @Override
        public void endElement(String uri, String localName, String Name) throws SAXException
        {
            if (localName.equals(ARRAY_OF_CPOSITION))
            {
            }
            else if (localName.equals(POSITION))
            {
                // convert the properties
                this.position.setVehicleID((this.vehicle != null && this.vehicle.length() > 0) ? Integer.parseInt(this.vehicle) : 0);
                // Empty and missing values are treated alike. For example, <vid>12</vid><spd/>
                // gives vehicle ID 12, event 0, speed 0.0F and inrixFlag -1.
                this.position.setEvent((this.event != null && this.event.length() > 0) ? Integer.parseInt(this.event) : 0);
                // Only null is checked here, so an empty lpt element still passes its text to
                // DateUtils.
                this.position.setTime((this.time != null) ? DateUtils.xsdUtcDateTimeToJavaDate(this.time) : null);
                this.position.setLatitude((this.latitude != null && this.latitude.length() > 0) ? Float.parseFloat(this.latitude) : 0.0F);
                this.position.setLongitude((this.longitude != null && this.longitude.length() > 0) ? Float.parseFloat(this.longitude) : 0.0F);
                this.position.setAddress(this.address);
                this.position.setPoi(this.poi);
                this.position.setSpeed((this.speed != null && this.speed.length() > 0) ? Float.parseFloat(this.speed) : 0.0F);
                // Heading stays text and only has surrounding whitespace trimmed.
                this.position.setHeading((this.heading != null) ? this.heading.trim() : null);
                this.position.setPTOs(this._ptos);
                // The Inrix, direction and GPS fields default to -1 when empty or absent, unlike
                // the vehicle and event fields, which default to 0.
                this.position.setInrixFlag((this.inrixFlag != null && this.inrixFlag.length() > 0) ? Integer.parseInt(this.inrixFlag) : -1);
                this.position.setInrixLevel1Speed((this.inrixLevel1Speed != null && this.inrixLevel1Speed.length() > 0) ?
                        Integer.parseInt(this.inrixLevel1Speed) : -1);
                this.position.setInrixLevel2Speed((this.inrixLevel2Speed != null && this.inrixLevel2Speed.length() > 0) ?
                        Integer.parseInt(this.inrixLevel2Speed) : -1);
                this.position.setDirection((this.direction != null && this.direction.length() > 0) ? Integer.parseInt(this.direction) : -1);
                this.position.setGpsFix((this.gpsFix != null && this.gpsFix.length() > 0) ? Integer.parseInt(this.gpsFix) : -1);
                this.position.setDriverName(this.driverName);

                // must end position element
                this.positions.add(this.position);
            }
            else if (localName.equals(VID))
            {
                // Nil gives null, which the position end turns into the field's default.
                this.vehicle = (isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(EVENT))
            {
                this.event = (isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(LPT))
            {
                this.time = (isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(LATITUDE))
            {
                this.latitude = (isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(LONGITUDE))
            {
                this.longitude = (isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(ADDRESS))
            {
                this.address = (isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(POI))
            {
                this.poi = (isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(SPEED))
            {
                this.speed = (isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(HEADING))
            {
                this.heading = (isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(STRING))
            {
                // one PTO entry
                if (this._ptos != null && !isNilValue)
                {
                    // Nil entries are skipped, and empty ones are kept as "".
                    this._ptos.add(this.buffer.toString());
                }
            }
            else if (localName.equals(IFLAG))
            {
                // Inrix Flag
                this.inrixFlag = (isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(ILEVEL1))
            {
                // Inrix speed @ level 1
                this.inrixLevel1Speed = (isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(ILEVEL2))
            {
                // Inrix speed @ level 2
                this.inrixLevel2Speed = (isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(DIR))
            {
                // direction
                this.direction = (isNilValue) ? null : this.buffer.toString();
            }
            else if (localName.equals(GPSF))
            {
                // gps fix type
                this.gpsFix = (isNilValue) ? null : this.buffer.toString();
            }
            else if(localName.equals(DRIVER_NAME))
            {
                // driver name
                this.driverName = (isNilValue) ? null : this.buffer.toString();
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
            // Text can arrive in several chunks for one element, so each chunk is appended.
            this.buffer.append(chars, start, length);
        }

        public List<CPosition> GetResult()
        {
            // Meaningful only after the reader has processed the whole document.
            return positions;
        }
    }
}
