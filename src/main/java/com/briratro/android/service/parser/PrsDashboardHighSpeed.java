/*
 * Turns an XML string into a CDashboardHighSpeed using a SAX reader and a private Handler that
 * fills objects as elements stream past. parse connects a fresh handler to a new XMLReader, runs
 * it over the whole string and returns the handler's result, or logs the exception and returns
 * null. The dashboard carries a vehicle count, three totals and a list of items, each with a label
 * and three counts. Leaf end tags keep raw text in the handler's fields, and the enclosing item or
 * dashboard end tag parses all of its values as integers at once and attaches the object to its
 * parent.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CDashboardHighSpeed;
import com.briratro.android.data.model.CReportItemHighSpeed;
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

public class PrsDashboardHighSpeed extends AParser
{
   // -------------------------------------------------------------------------
   // Constants
   // -------------------------------------------------------------------------
   private static final String CDASHBOARD_HIGHSPEED = "DshHiSpd";

   /**
    * Container of item elements; its end tag hands the collected list to the dashboard.
    */
   private static final String ARRAY_OF_HIGHSPEED = "LstRepItmHiSpd";
   /**
    * Each such element becomes one CReportItemHighSpeed, appended when it closes.
    */
   private static final String HIGHSPEED = "RepItmHiSpd";

   private static final String HIGHSPEED_VEHILE = "lab";
   /**
    * Three per-item count leaves, stored in HighSpeedCount1 to HighSpeedCount3 in matching order.
    */
   private static final String HIGHSPEED_COUNT1 = "cnt1";
   private static final String HIGHSPEED_COUNT2 = "cnt2";
   private static final String HIGHSPEED_COUNT3 = "cnt3";

   /**
    * Dashboard-level leaves, converted only when the dashboard element closes, so they must appear
    * inside it.
    */
   private static final String VEHILE_AMOUNT = "HiSpdVehMount";
   /**
    * Three dashboard totals, filling HighSpeed1 to HighSpeed3 in matching order.
    */
   private static final String HIGHSPEED_TOTAL1 = "HiSpdSpd1";
   private static final String HIGHSPEED_TOTAL2 = "HiSpdSpd2";
   private static final String HIGHSPEED_TOTAL3 = "HiSpdSpd3";
   
   // -------------------------------------------------------------------------
   // Private members
   // -------------------------------------------------------------------------
   private Context _context;

   // -------------------------------------------------------------------------
   // Constructor
   // -------------------------------------------------------------------------
   public PrsDashboardHighSpeed(Context context)
   {
      // Used only to reach the logger when parsing fails.
      _context = context;
   }

   // -------------------------------------------------------------------------
   // Public virtual methods
   // -------------------------------------------------------------------------
   public CDashboardHighSpeed parse(String text)
   {
      StringReader reader = null;
      CDashboardHighSpeed info = null;

      // Outside the try, so a null text throws from the StringReader constructor without being
      // logged.
      reader = new StringReader(text);
      try
      {
         SAXParserFactory spf = SAXParserFactory.newInstance();
         SAXParser sp = spf.newSAXParser();
         XMLReader xr = sp.getXMLReader();
         // One handler per call, so field state never leaks between parses.
         Handler handler = new Handler();
         xr.setContentHandler(handler);
         InputSource inputSource = new InputSource(reader);
         xr.parse(inputSource);
         info = handler.GetResult();
      }
      catch (Exception exc)
      {
         // Catches setup errors, malformed XML and integer-parse failures thrown from the handler;
         // info stays null.
         CLogger.getInstance(_context).logError("PrsDashboardHighSpeed.Parse ", exc);
      }
      finally
      {
         // StringReader.close declares no checked exception, so it needs no try of its own.
         reader.close();
      }

      return info;
   }

   // -------------------------------------------------------------------------
   // DefaultHander implementation
   // -------------------------------------------------------------------------
   private class Handler extends DefaultHandler
   {
      private CDashboardHighSpeed _dashboardHighSpeed;
      private List<CReportItemHighSpeed> _highSpeedList;
      private CReportItemHighSpeed _highSpeed;

      /**
       * Holds text of the most recently opened element, since startElement clears it.
       */
      private StringBuffer buffer = new StringBuffer();
      /**
       * Flag of the latest opened element; still current at a leaf's end tag because no start tag
       * comes between.
       */
      private boolean isNilValue = false;

      /**
       * Raw per-item strings held until the enclosing item closes.
       */
      private String _highSpeedCount1;
      private String _highSpeedCount2;
      private String _highSpeedCount3;
      private String _highSpeedVehilce;
      
      /**
       * Raw dashboard strings held until the dashboard element closes.
       */
      private String _amount;
      private String _highSpeed_total1;
      private String _highSpeed_total2;
      private String _highSpeed_total3;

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
         // Reset so each leaf's end tag reads only its own text and not whitespace from enclosing
         // elements.
         buffer.setLength(0);

         String strIsNil = getAttributeValue("nil", attributes);
         // Only the exact value "true" marks the element as nil.
         isNilValue = (strIsNil != null && strIsNil.equals("true")) ? true : false;

         if (localName.equals(CDASHBOARD_HIGHSPEED))
         {
            // A second dashboard element would replace the first; GetResult returns the last.
            _dashboardHighSpeed = new CDashboardHighSpeed();
         }
         else if (localName.equals(ARRAY_OF_HIGHSPEED))
         {
            _highSpeedList = new ArrayList<CReportItemHighSpeed>();
         }
         else if (localName.equals(HIGHSPEED))
         {
            _highSpeed = new CReportItemHighSpeed();
         }
      }

      public void endElement(String uri, String localName, String name) throws SAXException
      {
         if (localName.equals(CDASHBOARD_HIGHSPEED))
         {
            // Each value is parsed independently: amount "5" with totals "3", "", nil gives 5, 3,
            // 0, 0; any non-integer text throws and parse returns null.
            _dashboardHighSpeed.VehicleAmount = (_amount == null || _amount.length() <= 0) ?
                  0 : Integer.parseInt(_amount);
            _dashboardHighSpeed.HighSpeed1 =
                  (_highSpeed_total1 == null || _highSpeed_total1.length() <= 0) ? 0 : Integer.parseInt(_highSpeed_total1);
            _dashboardHighSpeed.HighSpeed2 =
                  (_highSpeed_total2 == null || _highSpeed_total2.length() <= 0) ? 0 : Integer.parseInt(_highSpeed_total2);
            _dashboardHighSpeed.HighSpeed3 =
                  (_highSpeed_total3 == null || _highSpeed_total3.length() <= 0) ? 0 : Integer.parseInt(_highSpeed_total3); 
            // All four cleared so a later dashboard element does not inherit them.
            _amount = null;
            _highSpeed_total1 = null;
            _highSpeed_total2 = null;
            _highSpeed_total3 = null;
         }
         else if (localName.equals(ARRAY_OF_HIGHSPEED))
         {
            // The list must be nested inside the dashboard element, because the dashboard is
            // dereferenced here.
            _dashboardHighSpeed.HighSpeedList = _highSpeedList;
            _highSpeedList = null;
         }
         else if (localName.equals(HIGHSPEED))
         {
            // Missing, empty or nil counts become 0, so an item with only cnt1 "2" ends with
            // counts 2, 0, 0.
            _highSpeed.HighSpeedCount1 = (_highSpeedCount1 == null || _highSpeedCount1.length() <= 0) ? 0 : Integer
                  .parseInt(_highSpeedCount1);
            _highSpeed.HighSpeedCount2 = (_highSpeedCount2 == null || _highSpeedCount2.length() <= 0) ? 0 : Integer
                  .parseInt(_highSpeedCount2);
            _highSpeed.HighSpeedCount3 = (_highSpeedCount3 == null || _highSpeedCount3.length() <= 0) ? 0 : Integer
                  .parseInt(_highSpeedCount3);

            _highSpeed.VehicleLabel = _highSpeedVehilce;
            // Items are appended in document order; the list must exist from its start tag.
            _highSpeedList.add(_highSpeed);
            // Reset so the next item does not reuse this item's counts or label when its own
            // leaves are absent.
            _highSpeedCount1 = null;
            _highSpeedCount2 = null;
            _highSpeedCount3 = null;
            _highSpeedVehilce = null;
         }
         else if (localName.equals(HIGHSPEED_COUNT1))
         {
            // A nil count is stored as null and later becomes 0.
            _highSpeedCount1 = isNilValue ? null : buffer.toString();
         }
         else if (localName.equals(HIGHSPEED_COUNT2))
         {
            _highSpeedCount2 = isNilValue ? null : buffer.toString();
         }
         else if (localName.equals(HIGHSPEED_COUNT3))
         {
            _highSpeedCount3 = isNilValue ? null : buffer.toString();
         }
         else if (localName.equals(HIGHSPEED_VEHILE))
         {
            // Label kept as text, or null when nil or absent.
            _highSpeedVehilce = isNilValue ? null : buffer.toString();
         }
         else if (localName.equals(VEHILE_AMOUNT))
         {
            // A nil amount becomes null, which the dashboard's end tag maps to 0.
            _amount = isNilValue ? null : buffer.toString();
         }
         else if (localName.equals(HIGHSPEED_TOTAL1))
         {
            _highSpeed_total1 = isNilValue ? null : buffer.toString();
         }
         else if (localName.equals(HIGHSPEED_TOTAL2))
         {
            _highSpeed_total2 = isNilValue ? null : buffer.toString();
         }
         else if (localName.equals(HIGHSPEED_TOTAL3))
         {
            _highSpeed_total3 = isNilValue ? null : buffer.toString();
         }
      }

      public void endDocument() throws SAXException
      {
         super.endDocument();
      }

      public void characters(char[] chars, int start, int length) throws SAXException
      {
         // Appended because SAX may split one text node across several calls.
         this.buffer.append(chars, start, length);
      }

      public CDashboardHighSpeed GetResult()
      {
         // Null if no dashboard start tag was seen.
         return _dashboardHighSpeed;
      }
   }
}
