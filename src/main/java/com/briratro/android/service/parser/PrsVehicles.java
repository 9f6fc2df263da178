package com.briratro.android.service.parser;

import android.content.Context;

import com.briratro.android.data.model.CVehicle;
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

/**
 * Turns the server's vehicle XML into CVehicle objects. Only the ArrayOfvehicle, vehicle, id and
 * lab elements are read; all other elements are ignored.
 */
public class PrsVehicles extends AParser {
  
	private static final String CVEHICLE = "vehicle"; 
	private static final String VEHICLE_ID = "id";  
	private static final String VEHICLE_LABEL = "lab"; 
	private static final String ARRAY_OF_VEHICLES = "ArrayOfvehicle"; 
	private Context _context;

    /**
     * Constructor.
     */
    public PrsVehicles(Context context) {
    
      _context = context;  
    }

    /**
     * Parse the supplied xml string into a list of vehicles.
     * @param  strXmlResponse  The response from the server. 
     * @return List of CVehicle containing the data, or null if parsing failed.
     */
    @Override
    public List<CVehicle> parse(String strXmlResponse) {
	    
		// Stays null when parsing throws, and also when no ArrayOfvehicle element appears.
		List<CVehicle> vehicles = null;   	
	    StringReader strReader = new StringReader(strXmlResponse);
	    	 
 	    try {
 	    
		    SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp;
			sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// Do not resolve external entities from the response.
			try {
				// A parser that rejects either feature is still used, with its default entity
				// handling.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException featureException) {
				// The parser does not support these features; keep its defaults.
			}

			Handler handler = new Handler();
			xr.setContentHandler(handler);
			
			InputSource inputSource = new InputSource(strReader);
	    	xr.parse(inputSource);
	    
	    	vehicles = handler.GetResult();
	    	
 	   } catch (Exception e) {
		
 		   // Any failure during the parse leaves vehicles null, so the caller gets no partial
 		   // list. This includes a non-numeric id or a vehicle outside ArrayOfvehicle.
 		   CLogger.getInstance(_context).logError("PrsVehicles.Parse ", e);
	   }
	   finally {
	  
		   strReader.close();
	   }

	   return vehicles;
    }

    /**
     * SAX handler that builds the vehicle list.
     */
    private class Handler extends DefaultHandler 
    {
    	private List<CVehicle> _vehicles = null;
    	private CVehicle _vehicle = null;
    	private String _vehicleID= null;
        private String _label = null;
        private StringBuffer buffer = new StringBuffer();
        private boolean isNilValue = false;
    
        //Called when the parsing of the document starts.
        @Override
    	public void startDocument() throws SAXException 
        {
           super.startDocument();
    	}
     
    	//Called when the parsing of an element starts.
        @Override
    	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        	// The buffer is cleared at every start tag, so at the end of id or lab it holds only
        	// that element's text.
        	buffer.setLength(0);
        	/* An element marked with nil="true" holds a null value. */
        	String strNilVal = getAttributeValue("nil",attributes);
        	// Read again at the matching end tag. This works because id and lab have no child
        	// elements that would reset the flag in between.
        	isNilValue =  strNilVal != null && strNilVal.equals("true");
    	  
            if (localName.equals(ARRAY_OF_VEHICLES)) {
            	
            	_vehicles = new ArrayList<CVehicle>();            	
            }
            else if (localName.equals(CVEHICLE)) {
                 
            	_vehicle = new CVehicle();            	
            }           
	    }

        //Called when the parsing of an element ends.
        @Override
    	public void endElement(String uri, String localName, String name) throws SAXException {
        	 
        	if (localName.equals(ARRAY_OF_VEHICLES))
            {
	        	
        		// Nothing to do at the end of the list.
            } 
            else if (localName.equals(CVEHICLE)) {
                 
               // Empty or nil id gives 0, and "42" gives 42. Text that is not a number throws here
               // and ends the whole parse.
               _vehicle.setId((_vehicleID != null && _vehicleID.length() > 0) ? Integer.parseInt(_vehicleID) : 0);
               _vehicle.setLabel(_label);           
               // _vehicles is null unless ArrayOfvehicle was opened first.
               _vehicles.add(_vehicle); 
               // Cleared so a vehicle missing id or lab does not inherit the previous vehicle's
               // values.
               _vehicleID = null;
               _label = null;
            } 
            else if (localName.equals(VEHICLE_ID)) {
            	_vehicleID = isNilValue ? null: buffer.toString();              
            }             
            else if (localName.equals(VEHICLE_LABEL)) {
            	_label = isNilValue ? null: buffer.toString();              
            }
    	}

        //Called when the parsing ends.
        @Override
    	public void endDocument() throws SAXException 
        {
    	   super.endDocument();
    	}

        //Called to process the contents of an element. This method may be called many times for a single element
        @Override
    	public void characters(char[] ch, int start, int length) throws SAXException 
        {  
    		// Appended because one element's text can arrive in several chunks.
    		buffer.append(ch, start, length);
    	}

        //Get the result of the parsing.	     
    	public List<CVehicle> GetResult() {
    		
    		return _vehicles;
    	}
    }
}
