/*
 * Turns an XML string into a CDashboardAverageSpeed by streaming it through a SAX reader with a
 * private Handler that builds the result as elements open and close. parse connects a fresh
 * handler to a new XMLReader, runs it over the whole string, then takes the object the handler
 * built; any exception is logged and gives null. Start tags create the dashboard, the item list
 * and each item. Leaf end tags keep their text as strings, and container end tags convert those
 * strings to numbers and attach them to their parent.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CDashboardAverageSpeed;
import com.briratro.android.data.model.CReportItemAverageSpeed;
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

public class PrsDashboardAverageSpeed extends AParser
{
   // -------------------------------------------------------------------------
   // Constants
   // -------------------------------------------------------------------------
   private static final String CDASHBOARD_AVERAGESPEED = "DshAverSpd";

   /**
    * Container of item elements; its end tag hands the collected list to the dashboard.
    */
   private static final String ARRAY_OF_AVERAGESPEED = "LstRepItmAverSpd";
   /**
    * Each such element becomes one CReportItemAverageSpeed, added to the current list when it
    * closes.
    */
   private static final String AVERAGESPEED = "RepItmAverSpd";

   private static final String AVERAGESPEED_VEHILE = "lab";
   private static final String AVERAGESPEED_SPEED = "spd";

   /**
    * Dashboard-level leaves, parsed only when the dashboard element closes, so they must appear
    * inside it.
    */
   private static final String VEHILE_AMOUNT = "AverSpdVehMount";
   private static final String TOTAL = "AverSpdAverSpd";

   // -------------------------------------------------------------------------
   // Private members
   // -------------------------------------------------------------------------
   private Context _context;

   // -------------------------------------------------------------------------
   // Constructor
   // -------------------------------------------------------------------------
   public PrsDashboardAverageSpeed(Context context)
   {
      // Used only to reach the logger when parsing fails.
      _context = context;
   }

   // -------------------------------------------------------------------------
   // Public virtual methods
   // -------------------------------------------------------------------------
   public CDashboardAverageSpeed parse(String text)
   {
      StringReader reader = null;
      CDashboardAverageSpeed info = null;

      // Built before the try, so a null text throws from the StringReader constructor and is
      // neither caught nor logged.
      reader = new StringReader(text);
      try
      {
         SAXParserFactory spf = SAXParserFactory.newInstance();
         SAXParser sp = spf.newSAXParser();
         XMLReader xr = sp.getXMLReader();
         // A new handler on each call, so no field state carries over between parses.
         Handler handler = new Handler();
         xr.setContentHandler(handler);
         InputSource inputSource = new InputSource(reader);
         xr.parse(inputSource);
         info = handler.GetResult();
      }
      catch (Exception exc)
      {
         // Catches parser setup errors, malformed XML and number-format failures thrown from the
         // handler; info then stays null.
         CLogger.getInstance(_context).logError("PrsDashboardAverageSpeed.Parse ", exc);
      }
      finally
      {
         // StringReader.close declares no checked exception, so it needs no try of its own here.
         reader.close();
      }

      return info;
   }

   // -------------------------------------------------------------------------
   // DefaultHander implementation
   // -------------------------------------------------------------------------
   private class Handler extends DefaultHandler
   {
      private CDashboardAverageSpeed _dashboardAverageSpeed;
      private List<CReportItemAverageSpeed> _averageSpeedList;
      private CReportItemAverageSpeed _averageSpeed;

      /**
       * Holds the text of the most recently opened element, because every start tag clears it.
       */
      private StringBuffer buffer = new StringBuffer();
      /**
       * Flag of the most recently opened element; for a leaf it is still current at its end tag
       * because no start tag comes between.
       */
      private boolean isNilValue = false;

      /**
       * Raw leaf strings kept until the enclosing item closes.
       */
      private String _averageSpeedSpeed;
      private String _averageSpeedVehilce;

      private String _amount;
      private String _total;


      // -----------------------------------------------------------------------
      // DefaultHander API
      // -----------------------------------------------------------------------
      public void startDocument() throws SAXException
      {
         super.startDocument();
      }

      public void startElement(String uri, String localName, String Name, Attributes attributes)
            throws SAXException
      {
         // Clearing here means a leaf's end tag sees only its own text: "<spd>42.5</spd>" leaves
         // "42.5", not whitespace from enclosing elements.
         buffer.setLength(0);

         String strIsNil = getAttributeValue("nil", attributes);
         // True only for the exact value "true"; an absent or any other value gives false.
         isNilValue = (strIsNil != null && strIsNil.equals("true")) ? true : false;

         if (localName.equals(CDASHBOARD_AVERAGESPEED))
         {
            // A repeated dashboard element replaces the earlier object, so GetResult returns the
            // last one.
            _dashboardAverageSpeed = new CDashboardAverageSpeed();
         }
         else if (localName.equals(ARRAY_OF_AVERAGESPEED))
         {
            _averageSpeedList = new ArrayList<CReportItemAverageSpeed>();
         }
         else if (localName.equals(AVERAGESPEED))
         {
            _averageSpeed = new CReportItemAverageSpeed();
         }
      }

      public void endElement(String uri, String localName, String name) throws SAXException
      {
         if (localName.equals(CDASHBOARD_AVERAGESPEED))
         {
            // Missing, nil or empty text gives 0; non-numeric text makes parseInt throw, which
            // aborts the parse and makes parse return null.
            _dashboardAverageSpeed.VehicleAmount = (_amount == null || _amount.length() <= 0) ?
                  0 : Integer.parseInt(_amount);
            _dashboardAverageSpeed.AverageSpeed =
                  (_total == null || _total.length() <= 0) ? 0 : Float.parseFloat(_total);
            // Cleared so a later dashboard element without these leaves does not inherit old
            // values.
            _amount = null;
            _total = null;
         }
         else if (localName.equals(ARRAY_OF_AVERAGESPEED))
         {
            // The list element must be nested inside the dashboard element, because the dashboard
            // is dereferenced here.
            _dashboardAverageSpeed.AverageSpeedList = _averageSpeedList;
            _averageSpeedList = null;
         }
         else if (localName.equals(AVERAGESPEED))
         {
            // Example: "42.5" becomes 42.5f, and empty or nil becomes 0.
            _averageSpeed.AverageSpeed = (_averageSpeedSpeed == null || _averageSpeedSpeed.length() <= 0) ? 0 : Float
                  .parseFloat(_averageSpeedSpeed);

            _averageSpeed.VehicleLabel = _averageSpeedVehilce;
            // Items are appended in document order; the list must already exist from its start
            // tag.
            _averageSpeedList.add(_averageSpeed);
            // Reset so a following item that lacks a leaf gets 0 or a null label instead of this
            // item's value.
            _averageSpeedSpeed = null;
            _averageSpeedVehilce = null;
         }
         else if (localName.equals(AVERAGESPEED_SPEED))
         {
            // A nil leaf stores null, which later maps to 0.
            _averageSpeedSpeed = isNilValue ? null : buffer.toString();
         }
         else if (localName.equals(AVERAGESPEED_VEHILE))
         {
            _averageSpeedVehilce = isNilValue ? null : buffer.toString();
         }
         else if (localName.equals(VEHILE_AMOUNT))
         {
            _amount = isNilValue ? null : buffer.toString();
         }
         else if (localName.equals(TOTAL))
         {
            _total = isNilValue ? null : buffer.toString();
         }
      }

      public void endDocument() throws SAXException
      {
         super.endDocument();
      }

      public void characters(char[] chars, int start, int length) throws SAXException
      {
         // SAX may deliver one text node in several chunks, so text is appended rather than
         // assigned.
         this.buffer.append(chars, start, length);
      }

      public CDashboardAverageSpeed GetResult()
      {
         // Null if no dashboard start tag was seen.
         return _dashboardAverageSpeed;
      }
   }
}
