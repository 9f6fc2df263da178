/*
 * Turns an XML string into a CDashboardEngineOnOff with a SAX reader and a private Handler that
 * builds objects as elements open and close. parse attaches a new handler to a fresh XMLReader,
 * parses the full string and returns the handler's result, logging any exception and returning
 * null instead. Start tags create the dashboard, its item list and each item. Leaf end tags keep
 * their raw text, and container end tags parse that text as integers and attach each item to the
 * list and the list to the dashboard.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CDashboardEngineOnOff;
import com.briratro.android.data.model.CReportItemEngineOnOff;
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

public class PrsDashboardEngine extends AParser
{
   // -------------------------------------------------------------------------
   // Constants
   // -------------------------------------------------------------------------
   private static final String CDASHBOARD_ENGINEONOFF = "EOnOff";

   /**
    * Container of item elements; closing it hands the list to the dashboard.
    */
   private static final String ARRAY_OF_ENGINEONOFF = "LstRepItmEOnOff";
   /**
    * Each such element becomes one CReportItemEngineOnOff carrying an on period, an off period and
    * a label.
    */
   private static final String ENGINEONOFF = "RepItmEOnOff";

   /**
    * The label leaf, matched under this constant name.
    */
   private static final String DISTANCETRAVELLED_VEHILCE = "lab";
   private static final String ENGINEONOFF_ONPERIOD = "on";
   private static final String ENGINEONOFF_OFFPERIOD = "off";

   /**
    * Dashboard-level leaves, parsed only when the dashboard element closes, so they must be inside
    * it; the second one fills EngineOn.
    */
   private static final String VEHILE_AMOUNT = "EOnOffVehMount";
   private static final String TOTAL = "EOnOffEOn";

   // -------------------------------------------------------------------------
   // Private members
   // -------------------------------------------------------------------------
   private Context _context;

   // -------------------------------------------------------------------------
   // Constructor
   // -------------------------------------------------------------------------
   public PrsDashboardEngine(Context context)
   {
      // Needed only to reach the logger.
      _context = context;
   }

   // -------------------------------------------------------------------------
   // Public virtual methods
   // -------------------------------------------------------------------------
   public CDashboardEngineOnOff parse(String text)
   {
      StringReader reader = null;
      CDashboardEngineOnOff info = null;

      // Created before the try, so a null text throws from the StringReader constructor uncaught
      // and unlogged.
      reader = new StringReader(text);
      try
      {
         SAXParserFactory spf = SAXParserFactory.newInstance();
         SAXParser sp = spf.newSAXParser();
         XMLReader xr = sp.getXMLReader();
         // One handler per call keeps each parse's field state separate.
         Handler handler = new Handler();
         xr.setContentHandler(handler);
         InputSource inputSource = new InputSource(reader);
         xr.parse(inputSource);
         info = handler.GetResult();
      }
      catch (Exception exc)
      {
         // Reached for setup errors, malformed XML and integer-parse failures thrown from the
         // handler; info stays null.
         CLogger.getInstance(_context).logError("PrsDashboardEngine.Parse ", exc);
      }
      finally
      {
         // StringReader.close declares no checked exception, so it sits directly in finally.
         reader.close();
      }

      return info;
   }

   // -------------------------------------------------------------------------
   // DefaultHander implementation
   // -------------------------------------------------------------------------
   private class Handler extends DefaultHandler
   {
      private CDashboardEngineOnOff _dashboardEngineOnOff;
      private List<CReportItemEngineOnOff> _engineOnOffList;
      private CReportItemEngineOnOff _engineOnOff;

      /**
       * Holds the text of the most recently opened element, because every start tag clears it.
       */
      private StringBuffer buffer = new StringBuffer();
      /**
       * Flag of the most recently opened element; still valid at a leaf's end tag since no other
       * start tag intervenes.
       */
      private boolean isNilValue = false;

      /**
       * Raw leaf strings held until the enclosing item closes.
       */
      private String _engineOnOff_OnPeriod;
      private String _engineOnOff_OffPeriod;
      private String _engineOnOff_Vehicle;

      /**
       * Raw dashboard strings held until the dashboard element closes.
       */
      private String _amount;
      private String _total;

      // -----------------------------------------------------------------------
      // DefaultHander API
      // -----------------------------------------------------------------------
      public void characters(char[] ch, int start, int length) throws SAXException
      {
         // Text may come in several chunks, so it is appended.
         this.buffer.append(ch, start, length);
      }

      public void startDocument() throws SAXException
      {
         super.startDocument();
      }

      public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
      {
         // Reset so a leaf's end tag reads only its own text, not surrounding whitespace.
         buffer.setLength(0);

         String strIsNil = getAttributeValue("nil", attributes);
         // Only the exact value "true" counts as nil.
         isNilValue = (strIsNil != null && strIsNil.equals("true")) ? true : false;

         if (localName.equals(CDASHBOARD_ENGINEONOFF))
         {
            // A repeated dashboard element replaces the earlier object.
            _dashboardEngineOnOff = new CDashboardEngineOnOff();
         }
         else if (localName.equals(ARRAY_OF_ENGINEONOFF))
         {
            _engineOnOffList = new ArrayList<CReportItemEngineOnOff>();
         }
         else if (localName.equals(ENGINEONOFF))
         {
            _engineOnOff = new CReportItemEngineOnOff();
         }
      }

      public void endDocument() throws SAXException
      {
         super.endDocument();
      }

      public void endElement(String uri, String localName, String qName) throws SAXException
      {
         if (localName.equals(CDASHBOARD_ENGINEONOFF))
         {
            // Empty, missing or nil text gives 0; non-integer text throws, which aborts the whole
            // parse and makes parse return null.
            _dashboardEngineOnOff.VehicleAmount = (_amount== null || _amount.length()<=0) ? 0 : Integer.parseInt(_amount);
            _dashboardEngineOnOff.EngineOn = (_total== null || _total.length()<=0) ? 0 : Integer.parseInt(_total);
            // Cleared so a later dashboard element does not pick up these values.
            _amount = null;
            _total = null;
         }
         else if (localName.equals(ARRAY_OF_ENGINEONOFF))
         {
            // Requires the list to be nested in the dashboard element, which is dereferenced here.
            _dashboardEngineOnOff.EngineOnOffList = _engineOnOffList;
            _engineOnOffList = null;
         }
         else if (localName.equals(ENGINEONOFF))
         {
            // Example: on "300" and off "60" give 300 and 60; an item whose off leaf is absent or
            // nil gets 0.
            _engineOnOff.EngineOnPeriod = (_engineOnOff_OnPeriod== null || _engineOnOff_OnPeriod.length()<=0) ? 0 :
               Integer.parseInt(_engineOnOff_OnPeriod);

            _engineOnOff.EngineOffPeriod = (_engineOnOff_OffPeriod== null || _engineOnOff_OffPeriod.length()<=0) ? 0 :
               Integer.parseInt(_engineOnOff_OffPeriod);

            _engineOnOff.VehicleLabel = _engineOnOff_Vehicle;
            // Appended in document order into the list created at its start tag.
            _engineOnOffList.add(_engineOnOff);
            // Reset so the next item cannot inherit a value when its own leaf is missing.
            _engineOnOff_OnPeriod = null;
            _engineOnOff_OffPeriod = null;
            _engineOnOff_Vehicle = null;
         }
         else if (localName.equals(ENGINEONOFF_ONPERIOD))
         {
            // A nil period becomes null, later mapped to 0.
            _engineOnOff_OnPeriod = isNilValue ? null : buffer.toString();
         }
         else if (localName.equals(ENGINEONOFF_OFFPERIOD))
         {
            _engineOnOff_OffPeriod = isNilValue ? null : buffer.toString();
         }
         else if (localName.equals(DISTANCETRAVELLED_VEHILCE))
         {
            _engineOnOff_Vehicle = isNilValue ? null : buffer.toString();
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

      public CDashboardEngineOnOff GetResult()
      {
         // Null when the document had no dashboard element.
         return _dashboardEngineOnOff;
      }
   }
}
