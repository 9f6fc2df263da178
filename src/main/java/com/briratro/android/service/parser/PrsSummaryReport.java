/*
 * Turns an XML summary report string into a CSummaryReport that holds report-wide totals and a
 * list of per-vehicle rows, using one SAX pass. parse wraps the string in a reader and feeds the
 * events to the inner Handler. The Handler collects each leaf element's text in one shared buffer
 * and stages it in its own fields. The report and each vehicle object receive their staged values
 * only when their closing tag arrives. Every value stays as raw text, and an element marked nil
 * gives null. Any failure is logged and parse returns null.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CSummaryReport;
import com.briratro.android.data.model.CSummaryReportVehicle;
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

public class PrsSummaryReport extends AParser {
    /**
     * Used only to look up the logger when parsing fails.
     */
    private Context _context;

    /**
     * Root element: its start creates the report object and its end copies the staged totals and
     * vehicle list onto it.
     */
    private static final String SUMMARY_REPORT = "sumrep";

    /**
     * Leaf elements for the six totals; their text is kept as a string and is not converted to a
     * number.
     */
    private static final String TOTAL_IDLING = "tot_idl";
    private static final String TOTAL_DRIVING = "tot_drv";
    private static final String TOTAL_STOP = "tot_stop";
    private static final String TOTAL_STANDING = "tot_std";
    private static final String TOTAL_DISTANCE = "tot_dis";
    private static final String TOTAL_ENGINE = "tot_eng";

    /**
     * Its start creates a fresh vehicle list, so a second occurrence would replace the first list.
     */
    private static final String ARRAY_OF_SUMMARY_REPORT_VEHICLE = "sumrepvehs";
    /**
     * Must sit inside the sumrepvehs element, because its closing tag appends to the list that
     * element created.
     */
    private static final String SUMMARY_REPORT_VEHICLE = "sumrepveh";
    private static final String SUMMARY_REPORT_VEHICLE_LABEL = "lab";
    private static final String SUMMARY_REPORT_VEHICLE_ENGINE = "eng";
    private static final String SUMMARY_REPORT_VEHICLE_DRIVING = "drv";
    private static final String SUMMARY_REPORT_VEHICLE_IDLING = "idl";
    private static final String SUMMARY_REPORT_VEHICLE_STANDING = "std";
    private static final String SUMMARY_REPORT_VEHICLE_DISTANCE = "dis";
    private static final String SUMMARY_REPORT_VEHICLE_MAX_SPEED = "spd";
    private static final String SUMMARY_REPORT_VEHICLE_STOP = "stop";

    public PrsSummaryReport(Context context) {
        this._context = context;
    }

    @Override
    public CSummaryReport parse(String data) {
        CSummaryReport result = null;
        // Closed in the finally block, so it is released on both the success and the failure path.
        StringReader reader = new StringReader(data);
        try {
            // A new factory, parser and Handler are built on every call, so no parsing state
            // carries over between calls.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            Handler handler = new Handler();
            xr.setContentHandler(handler);
            InputSource inputSource = new InputSource(reader);
            xr.parse(inputSource);
            // Still null when the input contained no sumrep element.
            result = handler.GetResult();
        } catch (Exception e) {
            // Every exception, including a SAXException from malformed XML or a runtime error
            // thrown inside the handler, is logged and swallowed, so the caller only ever sees
            // null on failure.
            CLogger.getInstance(_context).logError("PrsSummaryReport.Parse ", e);
        } finally {
            reader.close();
        }
        return result;
    }

    private class Handler extends DefaultHandler {
        /**
         * Stays null until a sumrep start tag is seen; that null is what parse returns for input
         * without one.
         */
        private CSummaryReport _summaryReport = null;

        /**
         * Staged totals are held here until sumrep closes, are copied onto the report, and are
         * then cleared so that a later sumrep starts from nulls.
         */
        private String _totalIdling = null;
        private String _totalDriving = null;
        private String _totalStop = null;
        private String _totalStanding = null;
        private String _totalDistance = null;
        private String _totalEngine = null;
        private List<CSummaryReportVehicle> _summaryReportVehicles = null;
        /**
         * Created at each sumrepveh start and filled and appended at its end.
         */
        private CSummaryReportVehicle _summaryReportVehicle;

        private String _vehicleLabel = null;
        private String _vehicleEngine = null;
        private String _vehicleDriving = null;
        private String _vehicleIdling = null;
        private String _vehicleStanding = null;
        private String _vehicleDistance = null;
        private String _vehicleMaxSpeed = null;
        private String _vehicleStop = null;

        /**
         * Cleared at every element start, so at a leaf's closing tag it holds only that leaf's
         * text, even when characters delivered it in several chunks.
         */
        private StringBuffer buffer = new StringBuffer();
        /**
         * Set at each start tag; at a leaf's closing tag it still describes that leaf, because no
         * other element began in between.
         */
        private boolean isNilValue = false;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            buffer.setLength(0);
            String nilAttribute = getAttributeValue("nil", attributes);
            // A nil attribute with the value "true" marks the element as null; any other value, or
            // no attribute at all, leaves it false.
            isNilValue = nilAttribute != null && nilAttribute.equals("true");

            if (localName.equals(SUMMARY_REPORT)) {
                _summaryReport = new CSummaryReport();
            }
            else if (localName.equals(ARRAY_OF_SUMMARY_REPORT_VEHICLE)) {
                _summaryReportVehicles = new ArrayList<CSummaryReportVehicle>();
            }
            else if (localName.equals(SUMMARY_REPORT_VEHICLE)) {
                _summaryReportVehicle = new CSummaryReportVehicle();
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equals(TOTAL_IDLING)) {
                // Example: <tot_idl>01:20</tot_idl> gives "01:20", a nil-marked tot_idl gives
                // null, and an empty element without nil gives an empty string rather than null.
                _totalIdling = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(TOTAL_DRIVING)) {
                _totalDriving = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(TOTAL_STOP)) {
                _totalStop = isNilValue ? null : buffer.toString(); ;
            }
            else if (localName.equals(TOTAL_STANDING)) {
                _totalStanding = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(TOTAL_DISTANCE)) {
                _totalDistance = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(TOTAL_ENGINE)) {
                _totalEngine = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(SUMMARY_REPORT)) {
                // Totals that never appeared stay null here, and SummaryReportVehicles is null
                // when the input had no sumrepvehs element.
                _summaryReport.TotalIdling = _totalIdling;
                _summaryReport.TotalDriving = _totalDriving;
                _summaryReport.TotalStops = _totalStop;
                _summaryReport.TotalStanding = _totalStanding;
                _summaryReport.TotalDistance = _totalDistance;
                _summaryReport.TotalEngineOn = _totalEngine;
                _summaryReport.SummaryReportVehicles = _summaryReportVehicles;

                // Reset after the copy so that the values cannot leak into another sumrep element
                // in the same document.
                _totalIdling = null;
                _totalDriving = null;
                _totalStop = null;
                _totalStanding = null;
                _totalDistance = null;
                _totalEngine = null;
                _summaryReportVehicles = null;
            }
            else if (localName.equals(ARRAY_OF_SUMMARY_REPORT_VEHICLE)) {
                // There is no action left
            }
            else if (localName.equals(SUMMARY_REPORT_VEHICLE_LABEL)) {
                _vehicleLabel = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(SUMMARY_REPORT_VEHICLE_ENGINE)) {
                _vehicleEngine = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(SUMMARY_REPORT_VEHICLE_DRIVING)) {
                _vehicleDriving = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(SUMMARY_REPORT_VEHICLE_IDLING)) {
                _vehicleIdling = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(SUMMARY_REPORT_VEHICLE_STANDING)) {
                _vehicleStanding = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(SUMMARY_REPORT_VEHICLE_DISTANCE)) {
                _vehicleDistance = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(SUMMARY_REPORT_VEHICLE_MAX_SPEED)) {
                _vehicleMaxSpeed = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(SUMMARY_REPORT_VEHICLE_STOP)) {
                _vehicleStop = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(SUMMARY_REPORT_VEHICLE)) {
                // Child fields that were absent from this vehicle are copied as null.
                _summaryReportVehicle.Label = _vehicleLabel;
                _summaryReportVehicle.EngineOn = _vehicleEngine;
                _summaryReportVehicle.Driving = _vehicleDriving;
                _summaryReportVehicle.Idling = _vehicleIdling;
                _summaryReportVehicle.Standing = _vehicleStanding;
                _summaryReportVehicle.Distance = _vehicleDistance;
                _summaryReportVehicle.MaxSpeed = _vehicleMaxSpeed;
                _summaryReportVehicle.Stops = _vehicleStop;

                // Vehicles are appended in document order.
                _summaryReportVehicles.add(_summaryReportVehicle);

                // Every staged vehicle field is cleared so that the next sumrepveh does not
                // inherit values it lacks.
                _summaryReportVehicle = null;
                _vehicleLabel = null;
                _vehicleEngine = null;
                _vehicleDriving = null;
                _vehicleIdling = null;
                _vehicleStanding = null;
                _vehicleDistance = null;
                _vehicleMaxSpeed = null;
                _vehicleStop = null;
            }
        }

        public void startDocument() throws SAXException {
            super.startDocument();
        }

        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // A single text node may arrive in several calls, and appending joins the chunks
            // before endElement reads them.
            buffer.append(ch, start, length);
        }

        /**
         * Only meaningful after the parse has finished, when the root's closing tag has filled the
         * report.
         */
        public CSummaryReport GetResult() {
            return _summaryReport;
        }
    }
}
