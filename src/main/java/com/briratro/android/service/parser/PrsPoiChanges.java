/*
 * Parses an XML document of point-of-interest changes into one CPoiChanges object whose list holds
 * one CPoi per Poi element. The private Handler receives SAX callbacks. startElement clears a
 * shared text buffer and records whether the element is marked nil. endElement converts the
 * buffered text into a setter call on the CPoi currently being built. parse returns the handler's
 * result, or null once any exception has been logged.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CPoi;
import com.briratro.android.data.model.CPoiChanges;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsPoiChanges extends AParser
{
    private static final String POICHANGES  = "poichanges";
    private static final String POI         = "Poi";

    /**
     * "id" is read twice: inside a type element it fills the POI type, otherwise the POI's own id.
     */
    private static final String ID          = "id";
    /**
     * "na" is honoured only while inside a type element, so a stray "na" elsewhere is ignored.
     */
    private static final String TYPE_NAME   = "na";
    private static final String LATT        = "lt";
    private static final String LONG        = "ln";
    private static final String NAME        = "name";
    private static final String ADDRESS     = "addr";
    private static final String CONTACT_NAME= "cname";
    private static final String CONTACT_NUMBER = "cnum";
    private static final String NOTE        = "note";
    private static final String ACTION      = "action";
    private static final String TYPE        = "type";
    private static final String POLYGON     = "polygon";
    private static final String OBJECT_ID   = "oid";
    private static final String TIMESTAMP   = "timestamp";

    /**
     * Obtained once in the constructor; parse uses it to report any failure before returning null.
     */
    private ILogger logger                  = null;

    public PrsPoiChanges(Context context)
    {
        logger = CLogger.getInstance(context);
    }

    @Override
    public CPoiChanges parse(String xmlDoc)
    {
        StringReader reader = new StringReader(xmlDoc);
        // Stays null unless xr.parse finishes, so a failure part-way through never returns a
        // half-filled result.
        CPoiChanges poiChanges = null;
        try
        {
            // parse the document
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // With external general and parameter entities turned off, the reader does not load
            // outside resources named by entity declarations. If the factory rejects either
            // feature, the exception goes to the catch below.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            Handler handler = new Handler();
            xr.setContentHandler(handler);
            InputSource inputSource = new InputSource(reader);
            xr.parse(inputSource);

            // Can be null when the document has no poichanges element, because only startElement
            // for that tag creates the object.
            poiChanges = handler.getResult();
        }
        catch (Exception e)
        {
            // Every failure ends here and parse returns null. That covers parser setup, malformed
            // XML, a NumberFormatException from a numeric field, and a wrapped timestamp error.
            logger.logError("Exception caught", e);
        }
        finally
        {
            reader.close();
        }

        return poiChanges;
    }

    /**
     * Keeps state between callbacks. The order poichanges, then Poi, then Poi's fields is
     * required, because endElement writes to poi and poiChanges without null checks. A field
     * before any Poi, or a Poi before poichanges, throws NullPointerException, and parse then
     * returns null.
     */
    private class Handler extends DefaultHandler
    {
        private CPoiChanges poiChanges = null;
        private CPoi poi = null;
        /**
         * Holds only the text of the element most recently started, because startElement empties
         * it each time.
         */
        private StringBuffer buffer = new StringBuffer();
        /**
         * Set on every startElement, so it describes the innermost element just opened. That is
         * the leaf whose end tag reads it.
         */
        private boolean isNilValue = false;
        /**
         * Lets one "id" tag mean two things: the flag turns true at the type start tag and false
         * at its end tag.
         */
        private boolean inPoiTypeElement = false;


        @Override
        public void startDocument() throws SAXException
        {
            super.startDocument();

        }

        @Override
        public void startElement(String uri, String localName, String Name, Attributes attributes) throws SAXException
        {
            // clear the buffer
            buffer.setLength(0);

            // check for nil value for the element
            String nil = getAttributeValue("nil", attributes);
            // The attribute value must be exactly "true". For example, nil="1" is treated as a
            // normal value.
            isNilValue = (nil != null && nil.equals("true"));

            if (localName.equals(POICHANGES))
            {
                poiChanges = new CPoiChanges();
                // The list starts empty, so a document with no Poi elements still yields a
                // non-null, empty list.
                poiChanges.setPois(new ArrayList<CPoi>());
            }
            else if (localName.equals(POI))
            {
                // The new CPoi is attached to the list only at the matching end tag.
                poi = new CPoi();
            }
            else if(localName.equals(TYPE))
            {
                inPoiTypeElement = true;
            }
        }

        @Override
        public void endElement(String uri, String localName, String Name) throws SAXException
        {
            if (localName.equals(POICHANGES))
            {

            }
            else if (localName.equals(POI))
            {
                // must end Poi element
                poiChanges.getPois().add(poi);
            }
            else if(localName.equals(TYPE))
            {
                inPoiTypeElement = false;
            }
            else if (localName.equals(ID))
            {
                // Empty or nil text gives -1. For example, <type><id>4</id></type> sets poiType to
                // 4, while <id/> sets id to -1.
                if(inPoiTypeElement)
                    poi.setPoiType( (!isNilValue) && (buffer != null) & buffer.toString().length() > 0 ?
                                    Integer.parseInt(buffer.toString()) : -1);
                else
                    poi.setId( (!isNilValue) && (buffer != null) & buffer.toString().length() > 0 ?
                                    Integer.parseInt(buffer.toString()) : -1);
            }
            else if (inPoiTypeElement && localName.equals(TYPE_NAME))
            {
                // Text fields keep an empty element as "" and turn only nil into null.
                poi.setPoiTypeName( (isNilValue) ? null : buffer.toString());
            }
            else if (localName.equals(LATT))
            {
                // Coordinates default to 0.0 when empty or nil. For example, <lt>51.5</lt> gives
                // 51.5.
                poi.setLatitude( (!isNilValue) && (buffer != null) & buffer.toString().length() > 0 ?
                        Double.parseDouble(buffer.toString()) : 0.0);
            }
            else if (localName.equals(LONG))
            {
                poi.setLongitude((!isNilValue) && (buffer != null) & buffer.toString().length() > 0 ?
                        Double.parseDouble(buffer.toString()) : 0.0);
            }
            else if (localName.equals(NAME))
            {
                poi.setName( (isNilValue) ? null : buffer.toString());
            }
            else if (localName.equals(ADDRESS))
            {
                poi.setAddress((isNilValue) ? null : buffer.toString());
            }
            else if (localName.equals(CONTACT_NAME))
            {
                poi.setContactName((isNilValue) ? null : buffer.toString());
            }
            else if (localName.equals(CONTACT_NUMBER))
            {
                poi.setContactNumber((isNilValue) ? null : buffer.toString());
            }
            else if (localName.equals(NOTE))
            {
                poi.setNote((isNilValue) ? null : buffer.toString());
            }
            else if (localName.equals(ACTION))
            {
                // Empty or nil action text gives -1.
                poi.setAction( (!isNilValue) && (buffer != null) & buffer.toString().length() > 0 ?
                        Integer.parseInt(buffer.toString()) : -1);
            }
            else if (localName.equals(TYPE))
            {
                poi.setAction( (!isNilValue) && (buffer != null) & buffer.toString().length() > 0 ?
                        Integer.parseInt(buffer.toString()) : -1);
            }
            else if (localName.equals(POLYGON))
            {
                poi.setPolygon((isNilValue) ? null : buffer.toString());
            }
            else if (localName.equals(OBJECT_ID))
            {
                // The object id follows the same rule: -1 when empty or nil.
                poi.setObjectId((!isNilValue) && (buffer != null) & buffer.toString().length() > 0 ?
                        Integer.parseInt(buffer.toString()) : -1);
            }
            else if (localName.equals(TIMESTAMP))
            {
                try
                {
                    // The timestamp belongs to the whole change set, not to a Poi. It becomes null
                    // when empty or nil, and otherwise goes through DateUtils.
                    poiChanges.setTimestamp((!isNilValue) && (buffer != null) & buffer.toString().length() > 0 ?
                                                DateUtils.xsdUtcDateTimeToJavaDate(buffer.toString()) : null);
                }
                catch (Exception e)
                {
                    // A date conversion failure is rethrown as SAXException so that parsing stops
                    // and parse returns null.
                    throw new SAXException(e);
                }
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
            // SAX may deliver one text node over several calls, so the pieces are appended rather
            // than assigned.
            this.buffer.append(chars, start, length);
        }

        public CPoiChanges getResult()
        {
            // Read once, after the reader has finished the whole document.
            return poiChanges;
        }
    }
}
