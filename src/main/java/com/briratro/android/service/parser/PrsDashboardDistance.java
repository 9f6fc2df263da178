/*
 * Turns an XML string into a CDashboardDistanceTravelled using a SAX reader and a private Handler
 * that assembles the result while elements stream past. parse attaches a fresh handler to a new
 * XMLReader, parses the whole string and returns what the handler built, or null after logging any
 * exception. The handler's fields carry state between callbacks: start tags create the dashboard,
 * its item list and each item; leaf end tags keep raw text; container end tags convert that text
 * to integers and link each object to its parent. Every number here goes through Integer.parseInt,
 * including distances.
 */
package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CDashboardDistanceTravelled;
import com.briratro.android.data.model.CReportItemDistanceTravelled;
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

public class PrsDashboardDistance extends AParser
{
   // -------------------------------------------------------------------------
   // Constants
   // -------------------------------------------------------------------------
   private static final String CDASHBOARD_DISTANCETRAVELLED = "DshDistTrav";

   /**
    * Container of item elements; its end tag attaches the finished list to the dashboard.
    */
   private static final String ARRAY_OF_DISTANCETRAVELLED = "LstRepItmDistTrav";
   /**
    * Each such element yields one CReportItemDistanceTravelled, added when it closes.
    */
   private static final String DISTANCETRAVELLED = "RepItmDistTrav";

   private static final String DISTANCETRAVELLED_VEHILCE = "lab";
   private static final String DISTANCETRAVELLED_DISTANCE = "dist";

   /**
    * Dashboard-level leaves, converted only when the dashboard element closes, so they must lie
    * inside it.
    */
   private static final String VEHILE_AMOUNT = "DistTravVehMount";
   private static final String TOTAL = "DistTravDistTrav";

   // -------------------------------------------------------------------------
   // Private members
   // -------------------------------------------------------------------------
   private Context _context;

   // -------------------------------------------------------------------------
   // Constructor
   // -------------------------------------------------------------------------
   public PrsDashboardDistance(Context context)
   {
      // Used only to obtain the logger on failure.
      _context = context;
   }

   // -------------------------------------------------------------------------
   // Public virtual methods
   // -------------------------------------------------------------------------
   public CDashboardDistanceTravelled parse(String text)
   {
      StringReader reader = null;
      CDashboardDistanceTravelled info = null;

      // Outside the try, so a null text throws from the StringReader constructor without being
      // logged.
      reader = new StringReader(text);
      try
      {
         SAXParserFactory spf = SAXParserFactory.newInstance();
         SAXParser sp = spf.newSAXParser();
         XMLReader xr = sp.getXMLReader();
         // A new handler on each call, so one parse never sees another's field state.
         Handler handler = new Handler();
         xr.setContentHandler(handler);
         InputSource inputSource = new InputSource(reader);
         xr.parse(inputSource);
         info = handler.GetResult();
      }
      catch (Exception exc)
      {
         // Any failure, including a number-format error thrown from inside the handler, ends here
         // and leaves info null.
         CLogger.getInstance(_context).logError("PrsDashboardDistance.Parse ", exc);
      }
      finally
      {
         // StringReader.close declares no checked exception, so no nested try is needed.
         reader.close();
      }

      return info;
   }

   // -------------------------------------------------------------------------
   // DefaultHander implementation
   // -------------------------------------------------------------------------
   private class Handler extends DefaultHandler
   {
      private CDashboardDistanceTravelled _dashboardDistanceTravelled;
      private List<CReportItemDistanceTravelled> _distanceTravelledList;
      private CReportItemDistanceTravelled _distanceTravelled;

      /**
       * Holds text of the latest opened element only, since startElement clears it.
       */
      private StringBuffer buffer = new StringBuffer();
      /**
       * Flag of the latest opened element, still current at a leaf's end tag because no start tag
       * comes between.
       */
      private boolean isNilValue = false;

      /**
       * Raw leaf strings waiting for the enclosing item to close.
       */
      private String _distanceTravelledDistance;
      private String _distanceTravelledVehicle;

      private String _amount;
      private String _total;

      // -----------------------------------------------------------------------
      // DefaultHander API
      // -----------------------------------------------------------------------
      public void characters(char[] ch, int start, int length) throws SAXException
      {
         // Text can arrive in several chunks for one element, hence append.
         this.buffer.append(ch, start, length);
      }

      public void startDocument() throws SAXException
      {
         super.startDocument();
      }

      public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
      {
         // Without this reset a leaf's text would include whitespace from enclosing elements.
         buffer.setLength(0);

         String strIsNil = getAttributeValue("nil", attributes);
         // Only the exact value "true" sets the flag.
         isNilValue = (strIsNil != null && strIsNil.equals("true")) ? true : false;

         if (localName.equals(CDASHBOARD_DISTANCETRAVELLED))
         {
            // A second dashboard element would replace the first; only the last is returned.
            _dashboardDistanceTravelled = new CDashboardDistanceTravelled();
         }
         else if (localName.equals(ARRAY_OF_DISTANCETRAVELLED))
         {
            _distanceTravelledList = new ArrayList<CReportItemDistanceTravelled>();
         }
         else if (localName.equals(DISTANCETRAVELLED))
         {
            _distanceTravelled = new CReportItemDistanceTravelled();
         }
      }

      public void endDocument() throws SAXException
      {
         super.endDocument();
      }

      public void endElement(String uri, String localName, String qName) throws SAXException
      {
         if (localName.equals(CDASHBOARD_DISTANCETRAVELLED))
         {
            // Integer parsing: "120" gives 120, empty or nil gives 0, but a decimal such as "12.5"
            // throws, so parse logs the error and returns null.
            _dashboardDistanceTravelled.VehicleAmount = (_amount== null || _amount.length()<=0) ? 0 : Integer.parseInt(_amount);
            _dashboardDistanceTravelled.DistanceTravelled = (_total== null || _total.length()<=0) ? 0 : Integer.parseInt(_total);
            // Cleared so a later dashboard element lacking these leaves does not reuse old values.
            _amount = null;
            _total = null;
         }
         else if (localName.equals(ARRAY_OF_DISTANCETRAVELLED))
         {
            // Relies on the list being nested inside the dashboard element, because the dashboard
            // is dereferenced here.
            _dashboardDistanceTravelled.DistanceTravelledList = _distanceTravelledList;
            _distanceTravelledList = null;
         }
         else if (localName.equals(DISTANCETRAVELLED))
         {
            _distanceTravelled.DistanceTravelled = (_distanceTravelledDistance== null || _distanceTravelledDistance.length()<=0) ? 0 :
                  Integer.parseInt(_distanceTravelledDistance);

            _distanceTravelled.VehicleLabel = _distanceTravelledVehicle;
            // Items are appended in document order; the list must already exist from its own start
            // tag.
            _distanceTravelledList.add(_distanceTravelled);
            // Reset so the next item does not inherit a value when its own leaf is missing.
            _distanceTravelledDistance = null;
            _distanceTravelledVehicle = null;
         }
         else if (localName.equals(DISTANCETRAVELLED_DISTANCE))
         {
            // A nil leaf becomes null, which the item's end tag turns into 0.
            _distanceTravelledDistance = isNilValue ? null : buffer.toString();
         }
         else if (localName.equals(DISTANCETRAVELLED_VEHILCE))
         {
            // The label is kept as text, or null when nil or absent.
            _distanceTravelledVehicle = isNilValue ? null : buffer.toString();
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

      public CDashboardDistanceTravelled GetResult()
      {
         // Null when no dashboard start tag appeared.
         return _dashboardDistanceTravelled;
      }
   }
}
