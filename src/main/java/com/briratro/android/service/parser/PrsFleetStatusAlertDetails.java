/*
 * Turns an XML list of fleet status alerts into a list of CFleetStatusAlertDetail objects using a
 * SAX parser. parse creates a fresh Handler for each call, so no parsing state carries over
 * between calls. The handler collects each child element's text into string fields. When a fsaltd
 * element closes, it converts those strings into a detail object and appends it to the list. Any
 * exception thrown during parsing or conversion is logged, and null is returned instead of a
 * partial list.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CFleetStatusAlertDetail;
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

public class PrsFleetStatusAlertDetails extends AParser
{
    /**
     * Holds the parsing state between SAX callbacks: the result list, the alert being built, and
     * the raw text of each field seen so far inside the current fsaltd element.
     */
    private class Handler extends DefaultHandler
    {
        /**
         * Created only when the ArrayOffsaltd start tag is seen. If that root never appears, this
         * stays null and GetResult returns null.
         */
        private List<CFleetStatusAlertDetail> _fleetStatusAlertDetails = null;
        private CFleetStatusAlertDetail _fleetStatusAlertDetail = null;

        /**
         * Raw element text, kept as strings until the enclosing fsaltd closes. Null means the
         * element was absent or marked nil.
         */
        private String _vehicleLabel = null;
        private String _vehicleStatus = null;
        private String _vehicleLocation = null;
        private String _timestamp = null;
        private String _lastStopLocation = null;
        private String _lastStopTime = null;

        /**
         * Holds only the text seen since the most recent start tag, because startElement clears
         * it. At a leaf element's end tag it therefore contains exactly that element's text, even
         * when characters delivered it in several chunks.
         */
        private StringBuffer buffer = new StringBuffer();
        /**
         * Set from the nil attribute on each start tag. It is read at the matching end tag, which
         * is safe because leaf elements contain no child that could overwrite it.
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
            buffer.setLength(0);

            String nil = getAttributeValue("nil", attributes);
            isNilValue = nil != null && nil.equals("true");

            if (localName.equals(ARRAY_OF_FLEET_STATUS_ALERT))
                _fleetStatusAlertDetails = new ArrayList<CFleetStatusAlertDetail>();
            else if (localName.equals(FLEET_STATUS_ALERT))
                _fleetStatusAlertDetail = new CFleetStatusAlertDetail();
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (localName.equals(ARRAY_OF_FLEET_STATUS_ALERT))
            {
            }
            else if (localName.equals(FLEET_STATUS_ALERT))
            {
                _fleetStatusAlertDetail.setVehicleLabel(_vehicleLabel);
                // A missing or empty status becomes -1. For example, "3" gives 3, and an empty
                // <vst/> gives -1. Non-numeric text throws NumberFormatException, which parse
                // catches, so the whole parse returns null.
                _fleetStatusAlertDetail.setVehicleStatus((_vehicleStatus != null) && (_vehicleStatus.length() > 0) ? Integer.parseInt(_vehicleStatus) : -1);
                _fleetStatusAlertDetail.setVehicleLocation(_vehicleLocation);
                // Only a null timestamp is skipped. An empty string is still passed to DateUtils.
                _fleetStatusAlertDetail.setTime((_timestamp != null) ? DateUtils.xsdUtcDateTimeToJavaDate(_timestamp) : null);
                _fleetStatusAlertDetail.setLastStopLocation(_lastStopLocation);
                _fleetStatusAlertDetail.setLastStopTime((_lastStopTime != null) ? DateUtils.xsdUtcDateTimeToJavaDate(_lastStopTime) : null);
                // Clearing every field afterwards means a value missing from the next fsaltd reads
                // as null rather than inheriting this alert's value.
                _fleetStatusAlertDetails.add(_fleetStatusAlertDetail);
                _fleetStatusAlertDetail = null;
                _vehicleLabel =  null;
                _vehicleStatus =  null;
                _vehicleLocation =  null;
                _timestamp = null;
                _lastStopLocation =  null;
                _lastStopTime =  null;
            }
            else if (localName.equals(VEHICLE_LABEL))
            {
                // A nil element stores null instead of the empty text the buffer would hold.
                _vehicleLabel = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(VEHICLE_STATUS))
            {
                _vehicleStatus = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(VEHICLE_LOCATION))
            {
                _vehicleLocation = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(TIMESTAMP))
            {
                _timestamp = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(LAST_STOP_LOCATION))
            {
                _lastStopLocation = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(LAST_STOP_TIME))
            {
                _lastStopTime = isNilValue ?  null : buffer.toString();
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
         * Returns the list built during the last parse, or null if no root element was seen.
         */
        public List<CFleetStatusAlertDetail> GetResult() { return _fleetStatusAlertDetails; }
    }

    private static final String ARRAY_OF_FLEET_STATUS_ALERT = "ArrayOffsaltd";
    private static final String FLEET_STATUS_ALERT = "fsaltd";

    private static final String VEHICLE_LABEL = "vlab";
    private static final String VEHICLE_STATUS = "vst";
    private static final String VEHICLE_LOCATION = "vaddr";
    private static final String TIMESTAMP = "ts";
    private static final String LAST_STOP_LOCATION = "stloc";
    private static final String LAST_STOP_TIME = "lst";

    /**
     * Used only to obtain the logger when parsing fails.
     */
    private Context context;

    public PrsFleetStatusAlertDetails(Context ctx)
    {
        context = ctx;
    }

    @Override
    public List<CFleetStatusAlertDetail> parse(String xmlData)
    {
        List<CFleetStatusAlertDetail> result = null;

        StringReader sr = new StringReader(xmlData);

        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // A new handler is created per call, so concurrent or repeated parses do not share any
            // state.
            PrsFleetStatusAlertDetails.Handler handler = new PrsFleetStatusAlertDetails.Handler();

            xr.setContentHandler(handler);
            // Registering the handler as entity resolver routes every external entity reference
            // through resolveEntity.
            xr.setEntityResolver(handler);

            InputSource is = new InputSource(sr);
            xr.parse(is);

            result = handler.GetResult();
        }
        catch (Exception ex)
        {
            // Any failure is caught here, including configuration errors, malformed XML, bad
            // numbers and null-list access, so callers only ever see null.
            CLogger.getInstance(context).logError("PrsFleetStatusAlertDetails.Parse ", ex);
        }
        finally
        {
            // Runs on both success and failure, releasing the reader over xmlData.
            sr.close();
        }

        return result;
    }
}
