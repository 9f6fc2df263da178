/*
 * Parses an XML array of vehicle groups into a List of CVehicleGroup, each with an id, a name, a
 * colour and a list of vehicle ids, in one SAX pass. parse runs the inner Handler over the string.
 * The Handler stages each group's fields, appends each int element to the current vehicle-id list
 * as it closes, and assembles the group when vgroup closes. Group and vehicle ids become ints,
 * while name and colour stay as text. parse returns null, after logging, if the outer array
 * element never appears or if any exception, such as one from a non-numeric id, escapes.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CVehicleGroup;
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

public class PrsVehicleGroups extends AParser {
    /**
     * Used only to look up the logger when parsing fails.
     */
    private Context _context;
    private static final String ARRAY_OF_CVEHICLEGROUP = "ArrayOfvgroup";
    private static final String CGROUP = "vgroup";
    private static final String GROUP_ID = "id";
    private static final String GROUP_NAME = "name";
    private static final String GROUP_COLOR = "color";
    private static final String ARRAY_OF_VEHICLE_ID = "vids";
    /**
     * Each vehicle id is a separate element with this name inside vids.
     */
    private static final String VEHICLE_ID = "int";

    public PrsVehicleGroups(Context context) {
        _context = context;
    }

    public List<CVehicleGroup> parse(String data) {
        List<CVehicleGroup> result = null;
        // Closed in the finally block on both paths.
        StringReader reader = new StringReader(data);
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            Handler handler = new Handler();
            xr.setContentHandler(handler);
            InputSource inputSource = new InputSource(reader);
            xr.parse(inputSource);
            // Null when the input contained no ArrayOfvgroup element.
            result = handler.GetResult();
        } catch (Exception e) {
            // Any exception is logged and swallowed, so failure reaches the caller only as null.
            CLogger.getInstance(_context).logError("PrsVehicleGroups.Parse ", e);
        } finally {
            reader.close();
        }
        return result;
    }

    private class Handler extends DefaultHandler {
        private List<CVehicleGroup> _groupList = null;
        private CVehicleGroup _group = null;
        private String _groupId = null;
        private String _groupName = null;
        private String _groupColor = null;
        /**
         * Created at each vids start tag; it stays null for a group without vids, and that null is
         * stored on the group.
         */
        private List<Integer> _vehicleIdList = null;
        private String _vehicleId = null;
        /**
         * Cleared at every start tag, so at a leaf's end the buffer holds only that leaf's text.
         */
        private StringBuffer buffer = new StringBuffer();
        private boolean isNilValue = false;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            buffer.setLength(0);
            String nilAttribute = getAttributeValue("nil", attributes);
            // Only a nil value of exactly "true" counts as nil.
            isNilValue = nilAttribute != null && nilAttribute.equals("true");

            if (localName.equals(ARRAY_OF_CVEHICLEGROUP)) {
                _groupList = new ArrayList<CVehicleGroup>();
            }
            else if (localName.equals(CGROUP)) {
                _group = new CVehicleGroup();
            }
            else if (localName.equals(ARRAY_OF_VEHICLE_ID)) {
                // Each vids element gets its own list, which is later handed to the group that
                // contains it.
                _vehicleIdList = new ArrayList<Integer>();
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equals(ARRAY_OF_CVEHICLEGROUP)) {
                // There is no action left
            }
            else if (localName.equals(GROUP_ID)) {
                _groupId = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(GROUP_NAME)) {
                _groupName = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(GROUP_COLOR)) {
                _groupColor = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(VEHICLE_ID)) {
                // Example: <int>42</int> appends 42; a nil or empty int is skipped, and
                // non-numeric text throws, which makes the whole parse return null.
                _vehicleId = isNilValue ? null : buffer.toString();
                if (_vehicleId != null && _vehicleId.length() > 0) {
                    // Requires the vids element to have started, because that start tag creates
                    // this list.
                    _vehicleIdList.add(Integer.parseInt(_vehicleId));
                }

                _vehicleId = null;
            }
            else if (localName.equals(ARRAY_OF_VEHICLE_ID)) {
                // There is no action left
            }
            else if (localName.equals(CGROUP)) {
                _group.GroupName = _groupName;
                _group.GroupColour = _groupColor;
                // Example: "5" gives 5, and a missing, nil or empty id gives 0.
                _group.GroupID = (_groupId != null && _groupId.length() > 0) ? Integer.parseInt(_groupId) : 0;
                // The list object itself is handed over and the field is then cleared, so the next
                // group starts its own list.
                _group.VehicleIDs = _vehicleIdList;

                // Requires the ArrayOfvgroup element to have started; groups are kept in document
                // order.
                _groupList.add(_group);
                _group = null;
                // Cleared so that a following group does not inherit a name, colour or id it
                // lacks.
                _groupName = null;
                _groupColor = null;
                _groupId = null;
                _vehicleIdList = null;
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
            // Joins text that the parser delivers in several chunks.
            buffer.append(ch, start, length);
        }

        public List<CVehicleGroup> GetResult() {
            return _groupList;
        }
    }
}
