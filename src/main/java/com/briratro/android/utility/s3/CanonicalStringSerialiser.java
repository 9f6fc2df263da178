package com.briratro.android.utility.s3;

import android.util.Xml;

import com.briratro.android.service.parser.CXmlProcessorBase;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class CanonicalStringSerialiser extends CXmlProcessorBase {

	CanonicalStringSerialiser() {
	}

	/**
	 * Produces a "csw" root element containing a "cs" element that holds the canonical string as
	 * escaped text, so newlines are kept. Any serialisation error returns null.
	 */
	public String serializeToXML(String canonicalString) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		String resultXML = null;

		try {
			// set output for serialiser
			serializer.setOutput(writer);

			// start document
			serializer.startDocument(null, null);

			// root element
			serializer.startTag("", "csw");

			// add CS tag for canonical string
			serializer.startTag("", "cs");

			// add canon string here
			serializer.text(canonicalString);

			// end tag CS.
			serializer.endTag("", "cs");

			// end root element
			serializer.endTag("", "csw");

			serializer.endDocument();

			resultXML = writer.toString();
		}

		catch (Exception ex) {
			// serialisation failure yields null
		}
		return resultXML;
	}

}
