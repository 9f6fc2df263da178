/*
 * Parses one journey report document into a CJourneyReport that holds four totals and a list of
 * CJourneyReportDetail entries. A single SAX Handler handles both levels. The total elements
 * (tot_idl, tot_drv, tot_dis, tot_std) buffer their text into report-level strings. Each
 * jourrepdet buffers its twelve children into detail-level strings. When a jourrepdet closes, its
 * strings are converted into a detail and appended to the list. When jourrep closes, the totals
 * are converted and the list is attached to the report. parse returns that report, or null if
 * anything throws.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CJourneyReport;
import com.briratro.android.data.model.CJourneyReportDetail;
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

public class PrsJourneyReport extends AParser
{
    /**
     * All report and detail state lives here, and parse builds a new instance per call.
     */
    private class Handler extends DefaultHandler
    {
        /**
         * Created at the jourrep start tag and returned by GetResult. It stays null if the
         * document has no jourrep element.
         */
        private CJourneyReport _journeyReport = null;

        /**
         * Raw text of the four totals, converted only when jourrep closes. Their position relative
         * to jourrepdets therefore does not matter.
         */
        private String _totalIdling = null;
        private String _totalDriving = null;
        private String _totalDistance = null;
        private String _totalStanding = null;
        /**
         * Created at the jourrepdets start tag. A jourrepdet appearing before that tag would call
         * add on null, and parse then returns null.
         */
        private List<CJourneyReportDetail> _journeyReportDetails = null;
        private CJourneyReportDetail _journeyReportDetail = null;

        /**
         * Raw text for the detail currently open. These fields are cleared after each jourrepdet,
         * so values never leak into the next detail.
         */
        private String _startTime = null;
        private String _startLatt = null;
        private String _startLong = null;
        private String _startAddress = null;
        private String _startPOI = null;
        private String _endTime = null;
        private String _endLatt = null;
        private String _endLong = null;
        private String _endAddress = null;
        private String _endPOI = null;
        private String _distance = null;
        private String _duration = null;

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
            // Clears the buffer so that, at a leaf's end tag, it holds only that leaf's text.
            buffer.setLength(0);

            String nil = getAttributeValue("nil", attributes);
            isNilValue = nil != null && nil.equals("true");

            // This check is separate from the chain below because jourrep is matched
            // independently. The names never coincide, so at most one branch fires per tag.
            if (localName.equals(JOURNEY_REPORT))
                _journeyReport = new CJourneyReport();

            if (localName.equals(ARRAY_OF_JOURNEY_REPORT_DETAIL))
                _journeyReportDetails = new ArrayList<CJourneyReportDetail>();
            else if (localName.equals(JOURNEY_REPORT_DETAIL))
                _journeyReportDetail = new CJourneyReportDetail();
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            // Leaf values are stored as strings now and converted later. Nil elements become null.
            if (localName.equals(JOURNEY_REPORT_IDLING))
            {
                _totalIdling = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT_DRIVING))
            {
                _totalDriving = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT_DISTANCE))
            {
                _totalDistance = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT_STANDING))
            {
                _totalStanding = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT))
            {
                // Each missing or empty total defaults to 0. For example, tot_idl "120" gives 120,
                // and a nil tot_idl gives 0. Non-integer text throws, and the whole parse returns
                // null.
                _journeyReport.TotalIdling = (_totalIdling != null) && (_totalIdling.length() > 0) ? Integer.parseInt(_totalIdling) : 0;
                _journeyReport.TotalDriving = (_totalDriving != null) && (_totalDriving.length() > 0) ? Integer.parseInt(_totalDriving) : 0;
                // Distance is the only float total, so "12.5" is kept as 12.5f.
                _journeyReport.TotalDistance = (_totalDistance != null) && (_totalDistance.length() > 0) ? Float.parseFloat(_totalDistance) : 0;
                _journeyReport.TotalStanding = (_totalStanding != null) && (_totalStanding.length() > 0) ? Integer.parseInt(_totalStanding) : 0;
                // Hands over the list reference itself. This is null if no jourrepdets element
                // came before the jourrep end tag.
                _journeyReport.JourneyReportDetails = _journeyReportDetails;

                // Resets the report-level state, so a second jourrep in the same document would
                // not reuse these totals or this list.
                _totalIdling = null;
                _totalDriving = null;
                _totalDistance = null;
                _totalStanding = null;
                _journeyReportDetails = null;
            }
            else if (localName.equals(ARRAY_OF_JOURNEY_REPORT_DETAIL))
            {
            }
            else if (localName.equals(JOURNEY_REPORT_DETAIL_START_TIME))
            {
                _startTime = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT_DETAIL_START_LATT))
            {
                _startLatt = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT_DETAIL_START_LONG))
            {
                _startLong = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT_DETAIL_START_ADDRESS))
            {
                _startAddress = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT_DETAIL_START_POI))
            {
                _startPOI = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT_DETAIL_END_TIME))
            {
                _endTime = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT_DETAIL_END_LATT))
            {
                _endLatt = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT_DETAIL_END_LONG))
            {
                _endLong = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT_DETAIL_END_ADDRESS))
            {
                _endAddress = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT_DETAIL_END_POI))
            {
                _endPOI = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT_DETAIL_DISTANCE))
            {
                _distance = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT_DETAIL_DURATION))
            {
                _duration = isNilValue ?  null : buffer.toString();
            }
            else if (localName.equals(JOURNEY_REPORT_DETAIL))
            {
                // Only a null start time skips conversion. An empty string still reaches
                // DateUtils.
                _journeyReportDetail.StartTime = (_startTime != null) ? DateUtils.xsdUtcDateTimeToJavaDate(_startTime) : null;
                // A missing or empty coordinate becomes 0. For example, "51.5" gives 51.5f, while
                // an absent str_latt gives 0.0f.
                _journeyReportDetail.StartLatt = (_startLatt != null) && (_startLatt.length() > 0) ? Float.parseFloat(_startLatt) : 0;
                _journeyReportDetail.StartLong = (_startLong != null) && (_startLong.length() > 0) ? Float.parseFloat(_startLong) : 0;
                _journeyReportDetail.StartAddress = _startAddress;
                _journeyReportDetail.StartPOI = _startPOI;
                _journeyReportDetail.EndTime = (_endTime != null) ? DateUtils.xsdUtcDateTimeToJavaDate(_endTime) : null;
                _journeyReportDetail.EndLatt = (_endLatt != null) && (_endLatt.length() > 0) ? Float.parseFloat(_endLatt) : 0;
                _journeyReportDetail.EndLong = (_endLong != null) && (_endLong.length() > 0) ? Float.parseFloat(_endLong) : 0;
                _journeyReportDetail.EndAddress = _endAddress;
                _journeyReportDetail.EndPOI = _endPOI;
                _journeyReportDetail.Distance = (_distance != null) && (_distance.length() > 0) ? Float.parseFloat(_distance) : 0;
                // Duration must be integer text. "300" gives 300, and "300.5" throws, which makes
                // parse return null.
                _journeyReportDetail.Duration = (_duration != null) && (_duration.length() > 0) ? Integer.parseInt(_duration) : 0;

                // The detail is appended only after all its fields are set, so the list never
                // holds a half-filled entry.
                _journeyReportDetails.add(_journeyReportDetail);

                // Clearing the detail and all twelve strings means a child omitted from the next
                // jourrepdet reads as null or 0, not as the previous value.
                _journeyReportDetail = null;
                _startTime = null;
                _startLatt = null;
                _startLong = null;
                _startAddress = null;
                _startPOI = null;
                _endTime = null;
                _endLatt = null;
                _endLong = null;
                _endAddress = null;
                _endPOI = null;
                _distance = null;
                _duration = null;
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
         * Returns the report object from the last jourrep, or null if none was seen.
         */
        public CJourneyReport GetResult() { return _journeyReport; }
    }

    /**
     * Local element names matched in startElement and endElement. The total and detail names are
     * distinct, so one tag never matches two branches.
     */
    private static final String JOURNEY_REPORT = "jourrep";
    private static final String JOURNEY_REPORT_IDLING = "tot_idl";
    private static final String JOURNEY_REPORT_DRIVING = "tot_drv";
    private static final String JOURNEY_REPORT_DISTANCE = "tot_dis";
    private static final String JOURNEY_REPORT_STANDING = "tot_std";
    private static final String ARRAY_OF_JOURNEY_REPORT_DETAIL = "jourrepdets";
    private static final String JOURNEY_REPORT_DETAIL = "jourrepdet";
    private static final String JOURNEY_REPORT_DETAIL_START_TIME = "str_time";
    private static final String JOURNEY_REPORT_DETAIL_START_LATT = "str_latt";
    private static final String JOURNEY_REPORT_DETAIL_START_LONG = "str_long";
    private static final String JOURNEY_REPORT_DETAIL_START_ADDRESS = "str_add";
    private static final String JOURNEY_REPORT_DETAIL_START_POI = "str_poi";
    private static final String JOURNEY_REPORT_DETAIL_END_TIME = "end_time";
    private static final String JOURNEY_REPORT_DETAIL_END_LATT = "end_latt";
    private static final String JOURNEY_REPORT_DETAIL_END_LONG = "end_long";
    private static final String JOURNEY_REPORT_DETAIL_END_ADDRESS = "end_add";
    private static final String JOURNEY_REPORT_DETAIL_END_POI = "end_poi";
    private static final String JOURNEY_REPORT_DETAIL_DISTANCE = "dis";
    private static final String JOURNEY_REPORT_DETAIL_DURATION = "dur";

    private Context context;

    public PrsJourneyReport(Context ctx)
    {
        context = ctx;
    }

    @Override
    public CJourneyReport parse(String xmlData)
    {
        CJourneyReport result = null;

        StringReader sr = new StringReader(xmlData);

        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // Handler is an inner class, so it is created through this instance.
            PrsJourneyReport.Handler handler = this.new Handler();

            xr.setContentHandler(handler);
            // Entity references resolve through the handler, which supplies empty content.
            xr.setEntityResolver(handler);

            InputSource is = new InputSource(sr);

            xr.parse(is);

            result = handler.GetResult();
        }
        catch (Exception ex)
        {
            // Logs any parsing, conversion or null-list failure; result stays null in every such
            // case.
            CLogger.getInstance(context).logError("PrsJourneyReport.Parse ", ex);
        }
        finally
        {
            sr.close();
        }

        return result;
    }
}
