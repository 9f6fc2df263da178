/*
 * Reads a login response in XML into a CUser in one SAX pass. parse runs the inner Handler over
 * the string. The Handler stages each child value in its own field, turning some into a float,
 * int, Date, boolean or feature map, and sets them all on the CUser when loginresp closes. Feature
 * entries are key/value pairs that enter the map only when both parts are present. parse returns
 * null, after logging, when no loginresp element is seen or when any exception, such as a
 * number-format error, escapes the parse.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CUser;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PrsUser extends AParser {
    private static final String LOGINRESP = "loginresp";
    private static final String LOGIN = "login";
    private static final String NAME = "name";
    private static final String DATE_FORMAT = "datef";
    private static final String CURRENCY_UNIT = "cunit";
    private static final String SPEED_UNIT = "sunit";
    private static final String KM2MILE = "km2mil";
    private static final String DISTANCE_UNIT = "dunit";
    private static final String RESULT = "result";
    private static final String CCODE = "ccode";
    private static final String BISCUIT = "biscuit";
    private static final String GUID = "guid";
    private static final String UTC = "utc";
    private static final String DST = "dst";
    private static final String FEATURES = "features";
    private static final String FEATURE = "KeyValueOfstringint";
    private static final String FEATURE_KEY = "Key";
    private static final String FEATURE_VALUE = "Value";
    private static final String NATIVE_TIME_ZONE = "nativetzname";
    private static final String USER_MESSAGE = "usrmsg";
    private static final String C2DM_SENDER = "c2dms";

    /**
     * Fetched once in the constructor and reused for every parse failure.
     */
    private ILogger logger = null;

    public PrsUser(Context context) {
        logger = CLogger.getInstance(context);
    }

    public CUser parse(String data) {
        CUser ret = null;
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
            // Null when no loginresp element was seen.
            ret = handler.getResult();
        } catch (Exception e) {
            // Any exception, including a NumberFormatException thrown from the handler, is logged
            // here and turned into a null result.
            logger.logError("PrsUser.parse() ", e);
        } finally {
            reader.close();
        }
        return ret;
    }

    private class Handler extends DefaultHandler {
        private CUser user = null;
        private String login;
        private String name;
        private String dateFormat;
        private String currencyUnit;
        private String speedUnit;
        private String distanceUnit;
        private String result;
        private String countryCode;
        private String biscuit;
        private String guid;
        /**
         * Set from the utc element through DateUtils; it stays null if the element is absent or
         * nil.
         */
        private Date serverUtcTime;
        private String nativeTimeZone;
        /**
         * Stays 0 when km2mil is absent or nil.
         */
        private float km2Mile;
        /**
         * Stays null unless a features element starts, and in that case setFeatureMap receives
         * null.
         */
        private Map<String, Integer> featureMap;
        private String featureKey;
        private Integer featureValue;
        private String c2dmSender;
        private boolean userMessageAvailable;
        private StringBuffer buffer = new StringBuffer();
        private boolean isNilValue = false;
        /**
         * Stays 0 if dst is absent, but becomes 1 when dst is present and nil or empty.
         */
        private int dst;

        public void startDocument() throws SAXException {
            super.startDocument();
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // Cleared at every start tag, so at a leaf's end the buffer holds only that leaf's
            // text.
            buffer.setLength(0);
            String nilAttribute = getAttributeValue("nil", attributes);
            isNilValue = nilAttribute != null && nilAttribute.equals("true");
            // The user is created here but is only filled at this element's closing tag.
            if (localName.equals(LOGINRESP)) {
                user = new CUser();
            } else if (localName.equals(FEATURES)) {
                // A new features element replaces any map built earlier.
                featureMap = new HashMap<String, Integer>();
            } else if (localName.equals(FEATURE)) {
                // Reset for every pair, so a pair that lacks Key or Value cannot be completed with
                // leftovers from the previous pair.
                featureKey = null;
                featureValue = null;
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Fields whose elements never appeared keep their defaults: null for objects, 0 for
            // km2Mile and dst, and false for the message flag.
            if (localName.equals(LOGINRESP)) {
                user.setLogin(login);
                user.setName(name);
                user.setDateFormat(dateFormat);
                user.setCurrencyUnit(currencyUnit);
                user.setSpeedUnit(speedUnit);
                user.setKm2Mile(km2Mile);
                user.setDistanceUnit(distanceUnit);
                user.setCountryCode(countryCode);
                user.setResult(result);
                user.setBiscuit(biscuit);
                user.setGuid(guid);
                user.setServerUtcTime(serverUtcTime);
                user.setDst(dst);
                user.setFeatureMap(featureMap);
                user.setC2dmSender(c2dmSender);
                user.setJavaTimezoneName(nativeTimeZone);
                user.setUserMessageAvailable(userMessageAvailable);
            } else if (localName.equals(LOGIN)) {
                login = isNilValue ? null : buffer.toString();
            } else if (localName.equals(NAME)) {
                name = isNilValue ? null : buffer.toString();
            } else if (localName.equals(DATE_FORMAT)) {
                dateFormat = isNilValue ? null : buffer.toString();
            } else if (localName.equals(CURRENCY_UNIT)) {
                currencyUnit = isNilValue ? null : buffer.toString();
            } else if (localName.equals(SPEED_UNIT)) {
                speedUnit = isNilValue ? null : buffer.toString();
            } else if (localName.equals(KM2MILE)) {
                // Example: "1.609" gives 1.609f; non-empty, non-numeric text or an empty element
                // without nil throws NumberFormatException, which makes the whole parse return
                // null.
                km2Mile = isNilValue ? 0f : Float.parseFloat(buffer.toString());
            } else if (localName.equals(DISTANCE_UNIT)) {
                distanceUnit = isNilValue ? null : buffer.toString();
            } else if (localName.equals(RESULT)) {
                result = isNilValue ? null : buffer.toString();
            } else if (localName.equals(CCODE)) {
                countryCode = isNilValue ? null : buffer.toString();
            } else if (localName.equals(BISCUIT)) {
                biscuit = isNilValue ? null : buffer.toString();
            } else if (localName.equals(GUID)) {
                guid = isNilValue ? null : buffer.toString();
            } else if (localName.equals(NATIVE_TIME_ZONE)) {
                nativeTimeZone = isNilValue ? null : buffer.toString();
            } else if (localName.equals(UTC)) {
                serverUtcTime = isNilValue ? null : DateUtils.xsdUtcDateTimeToJavaDate(buffer
                        .toString());
            } else if (localName.equals(DST)) {
                // Example: "0" gives 0, and nil or empty gives 1; non-numeric text throws, which
                // makes the whole parse return null.
                dst = !isNilValue && buffer != null && buffer.length() > 0 ? Integer
                        .parseInt(buffer.toString()) : 1;
            } else if (featureMap != null && localName.equals(FEATURE_KEY)) {
                featureKey = isNilValue || buffer == null ? null : buffer.toString();
            } else if (featureMap != null && localName.equals(FEATURE_VALUE)) {
                // Empty text gives null rather than an exception, so that pair is then skipped;
                // non-numeric text throws.
                featureValue = !isNilValue && buffer != null && buffer.length() > 0 ? new Integer(
                        buffer.toString()) : null;
            } else if (localName.equals(USER_MESSAGE)) {
                // parseBoolean treats "true" in any letter case as true and anything else,
                // including "1", as false.
                userMessageAvailable = !isNilValue && buffer != null && buffer.length() > 0 ? Boolean
                        .parseBoolean(buffer.toString()) : false;
            } else if (localName.equals(C2DM_SENDER)) {
                // Unlike the other text fields, an empty c2dms element gives null rather than an
                // empty string.
                c2dmSender = !isNilValue && buffer != null && buffer.length() > 0 ? buffer
                        .toString() : null;
            } else if (featureMap != null && localName.equals(FEATURE)
                    && featureKey != null && featureValue != null) {
                featureMap.put(featureKey, featureValue);
            }
        }

        public void endDocument() throws SAXException {
            super.endDocument();
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            // Appending joins text that arrives in several chunks.
            buffer.append(ch, start, length);
        }

        public CUser getResult() {
            // Holds the filled user only once loginresp has closed.
            return user;
        }
    }
}
