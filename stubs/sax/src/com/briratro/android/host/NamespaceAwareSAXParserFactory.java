// Host side only (tests and runs under Robolectric on the JVM); not part of the app.
// On Android the reader from SAXParserFactory.newInstance().newSAXParser().getXMLReader()
// processes namespaces, so the app's parsers get the local name of each element. The JDK's default
// factory is not namespace aware and reports "" as every local name. This factory is the JDK's
// default one with namespace awareness on by default, registered in
// META-INF/services/javax.xml.parsers.SAXParserFactory.
package com.briratro.android.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NamespaceAwareSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory _factory = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSAXParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		_factory.setNamespaceAware(isNamespaceAware());
		_factory.setValidating(isValidating());
		return _factory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		_factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return _factory.getFeature(name);
	}
}
