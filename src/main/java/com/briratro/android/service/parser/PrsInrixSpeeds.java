/*
 * Parses an ArrayOfspd XML document into a list of CInrixSpeeds, one entry per spd element, using
 * a SAX handler. Each spd child (vid, pid, l1, l2) is converted as soon as its end tag arrives and
 * written directly into the current CInrixSpeeds. Missing, empty or nil values become -1 or -1.0f.
 * Any parsing or number-format error is logged, and parse returns null.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CInrixSpeeds;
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

// <?xml version="1.0" encoding="utf-16"?>
// <ArrayOfspd xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
//   <spd>
//     <vid>66</vid>
//     <pid>1</pid>
//     <l1>31</l1>
//     <l2>7</l2>
//   </spd>
//   <spd>
//     <vid>67</vid>
//     <pid>1</pid>
//     <l1>5</l1>
//     <l2>3</l2>
//   </spd>
// </ArrayOfspd>

public class PrsInrixSpeeds extends AParser
{
    /**
     * Builds the list while the parse runs. Unlike the string-buffering parsers, it sets values on
     * the current object immediately at each child's end tag.
     */
    private class Handler extends DefaultHandler
    {
        /**
         * Stays null until the ArrayOfspd start tag; a document without that root yields a null
         * result.
         */
        private List<CInrixSpeeds> speeds = null;
        private CInrixSpeeds speed = null;

        // Structure of invalid spd
        //<spd>
        //    <vid xsi:nil="true" />
        //    <pid xsi:nil="true" />
        //    <l1 xsi:nil="true" />
        //    <l2 xsi:nil="true" />
        //</spd>

        private StringBuffer buffer = new StringBuffer();
        /**
         * True when the current element carries nil="true". The invalid-spd structure above
         * therefore maps every field to -1 or -1.0f.
         */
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
            // Discards text from earlier elements so each leaf's end tag reads only its own
            // content.
            buffer.setLength(0);

            String nil = getAttributeValue("nil", attributes);
            isNilValue = nil != null && nil.equals("true");

            // Element names are compared by local name, so a namespace prefix on the tag does not
            // affect matching.
            if (localName.equals("ArrayOfspd"))
                speeds = new ArrayList<CInrixSpeeds>();
            else if (localName.equals("spd"))
                speed = new CInrixSpeeds();
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (localName.equals("ArrayOfspd"))
            {
            }
            else if (localName.equals("spd"))
            {
                // The same object stays in speed until the next spd start tag replaces it.
                speeds.add(speed);
            }
            else if (localName.equals("pid"))
            {
                String data =  buffer.toString();
                // Using the sample above, <pid>1</pid> gives 1, and <pid xsi:nil="true" /> gives
                // -1. Text that is not an integer throws, and parse then returns null.
                int value = !isNilValue && (data != null) && (data.length() > 0) ? Integer.parseInt(data) : -1;
                speed.setPointId(value);
            }
            else if (localName.equals("vid"))
            {
                String data =  buffer.toString();
                int value = !isNilValue && (data != null) && (data.length() > 0) ? Integer.parseInt(data) : -1;
                speed.setVehicleId(value);
            }
            else if (localName.equals("l1"))
            {
                String data =  buffer.toString();
                // Parsed as float, so <l1>31</l1> gives 31.0f. Nil or empty content gives -1.0f.
                float value = !isNilValue && (data != null) && (data.length() > 0) ? Float.parseFloat(data) : -1.0f;
                speed.setInrixLevel1(value);
            }
            else if (localName.equals("l2"))
            {
                String data =  buffer.toString();
                float value = !isNilValue && (data != null) && (data.length() > 0) ? Float.parseFloat(data) : -1.0f;
                speed.setInrixLevel2(value);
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
            // Returns empty content for any external entity.
            return new InputSource(new StringReader(""));
        }

        /**
         * Returns the list from the finished parse, or null if the root was never opened.
         */
        public List<CInrixSpeeds> getResult() { return speeds; }
    }

    private Context context;

    public PrsInrixSpeeds(Context ctx)
    {
        context = ctx;
    }

    @Override
    public List<CInrixSpeeds> parse(String xmlData)
    {
        List<CInrixSpeeds> result = null;

        StringReader sr = new StringReader(xmlData);

        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            PrsInrixSpeeds.Handler handler = new PrsInrixSpeeds.Handler();

            xr.setContentHandler(handler);
            xr.setEntityResolver(handler);

            InputSource is = new InputSource(sr);
            xr.parse(is);

            result = handler.getResult();
        }
        catch (Exception ex)
        {
            // Logs the exception and leaves result null, so callers cannot distinguish an empty
            // document from a failed one except by null versus an empty list.
            CLogger.getInstance(context).logError("Exception caught", ex);
        }
        finally
        {
            // Closes the reader whether parsing succeeded or threw.
            sr.close();
        }

        return result;
    }
}
