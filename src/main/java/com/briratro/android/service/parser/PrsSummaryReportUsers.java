/*
 * Parses an XML list of summary-report users into a List of CSummaryReportUser in one SAX pass.
 * parse feeds the string to the inner Handler, which stages each user's id, name and type text and
 * builds the user object when its closing tag arrives. The list exists only once the
 * ArrayOfsumrepuser element starts. parse returns null if that element never appears, or, after
 * logging, if parsing throws.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CSummaryReportUser;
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

public class PrsSummaryReportUsers extends AParser {
    private static final String ARRAY_OF_SUMMARY_REPORT_USER = "ArrayOfsumrepuser";
    private static final String SUMMARY_REPORT_USER = "sumrepuser";
    private static final String SUMMARY_REPORT_USER_NAME = "name";
    private static final String SUMMARY_REPORT_USER_TYPE = "type";
    private static final String SUMMARY_REPORT_USER_ID = "id";

    /**
     * Used only to look up the logger when parsing fails.
     */
    private Context _context;

    public PrsSummaryReportUsers(Context context) {
        this._context = context;
    }

    @Override
    public List<CSummaryReportUser> parse(String data) {
        List<CSummaryReportUser> result = null;
        // Closed in the finally block on both the success and the failure path.
        StringReader reader = new StringReader(data);
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            Handler handler = new Handler();
            xr.setContentHandler(handler);
            InputSource inputSource = new InputSource(reader);
            xr.parse(inputSource);
            // Null when the input contained no ArrayOfsumrepuser element.
            result = handler.GetResult();
        } catch (Exception e) {
            // Any exception is logged and swallowed here, so failure reaches the caller only as a
            // null result.
            CLogger.getInstance(_context).logError("PrsSummaryReportUsers.Parse ", e);
        } finally {
            reader.close();
        }
        return result;
    }

    private class Handler extends DefaultHandler {
        /**
         * Created at the container's start tag; users are appended in document order.
         */
        private List<CSummaryReportUser> _users = null;
        private CSummaryReportUser _user = null;
        /**
         * Staged per user and copied onto the user object at the sumrepuser closing tag.
         */
        private String _userId = null;
        private String _userName = null;
        private String _userType = null;

        /**
         * Cleared at every start tag, so at a leaf's end it holds just that leaf's text.
         */
        private StringBuffer buffer = new StringBuffer();
        private boolean isNilValue = false;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            buffer.setLength(0);
            String nilAttribute = getAttributeValue("nil", attributes);
            // Only a nil value of exactly "true" counts as nil; the flag at a leaf's end still
            // belongs to that leaf.
            isNilValue = nilAttribute != null && nilAttribute.equals("true");

            if (localName.equals(ARRAY_OF_SUMMARY_REPORT_USER)) {
                _users = new ArrayList<CSummaryReportUser>();
            }
            else if (localName.equals(SUMMARY_REPORT_USER)) {
                _user = new CSummaryReportUser();
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equals(ARRAY_OF_SUMMARY_REPORT_USER)) {
                // There is no action left
            }
            else if (localName.equals(SUMMARY_REPORT_USER_ID)) {
                // The id is kept as text and later passed to setEncId; a nil-marked id gives null.
                _userId = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(SUMMARY_REPORT_USER_NAME)) {
                _userName = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(SUMMARY_REPORT_USER_TYPE)) {
                _userType = isNilValue ? null : buffer.toString();
            }
            else if (localName.equals(SUMMARY_REPORT_USER)) {
                // Relies on the user object created at this element's start; any child that was
                // absent is set as null.
                _user.setName(_userName);
                _user.setType(_userType);
                _user.setEncId(_userId);

                // Requires the ArrayOfsumrepuser element to have started, since that start tag
                // creates the list.
                _users.add(_user);

                // Cleared so that the next user does not inherit a field it lacks.
                _user = null;
                _userName = null;
                _userType = null;
                _userId = null;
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

        public List<CSummaryReportUser> GetResult() {
            return _users;
        }
    }
}
