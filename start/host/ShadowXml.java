package host;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The host's part of android.util.Xml.parse(InputStream, Encoding, ContentHandler): Robolectric's
 * host has no native XML parser, so this hands the stream on to the JDK's namespace-aware SAX
 * parser.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        // A new factory on each call, so no parser setting is shared between parses.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Without namespace awareness, SAX may hand startElement empty URIs and local names,
        // leaving only the qualified name.
        factory.setNamespaceAware(true);
        XMLReader reader;
        try {
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            // Wrapped so that this method throws only what Xml.parse declares: IOException and
            // SAXException.
            throw new SAXException(e);
        }
        reader.setContentHandler(contentHandler);
        InputSource source = new InputSource(in);
        // Turns enum names into charset names, for example UTF_8 to UTF-8 and ISO_8859_1 to
        // ISO-8859-1.
        source.setEncoding(encoding.name().replace('_', '-'));
        reader.parse(source);
    }
}
