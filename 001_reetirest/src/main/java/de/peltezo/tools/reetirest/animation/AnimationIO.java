/*
 * Converts Animation objects to and from UTF-8 XML using one JAXB context, marshaller and
 * unmarshaller, all created once when the class loads; a JAXB setup failure becomes an
 * ExceptionInInitializerError. Both methods log problems instead of throwing. fromXml signals
 * failure only by returning null, so callers must check for it, and toXml signals failure only
 * through the log entry.
 */
package de.peltezo.tools.reetirest.animation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnimationIO {

	private static final Logger logger = LoggerFactory.getLogger(AnimationIO.class);

	private static JAXBContext context;
	private static Marshaller marshaller;
	private static Unmarshaller unmarshaller;

	static {
		try {
			context = JAXBContext.newInstance(Animation.class);
			marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			unmarshaller = context.createUnmarshaller();
		} catch (JAXBException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static Animation fromXml(InputStream stream) {
		Animation animation = null;
		try {
			// The bytes are decoded as UTF-8 here, so an encoding named in the XML declaration is
			// not the one used.
			InputStreamReader reader = new InputStreamReader(stream, "utf-8");
			// parse without DTDs or external entities
			XMLInputFactory factory = XMLInputFactory.newFactory();
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader xmlReader = factory.createXMLStreamReader(reader);
			animation = (Animation) unmarshaller.unmarshal(xmlReader);
			// Closing the reader also closes the caller's stream; this is reached only after a
			// successful parse.
			xmlReader.close();
			reader.close();
		} catch (JAXBException | IOException | XMLStreamException e) {
			logger.error("Cannot load animation from XML", e);
		}
		return animation;
	}

	public static void toXml(Animation animation, OutputStream stream) {
		try {
			OutputStreamWriter writer = new OutputStreamWriter(stream, "utf-8");
			marshaller.marshal(animation, writer);
			// Closing the writer flushes it and also closes the caller's output stream.
			writer.close();
		} catch (JAXBException | IOException e) {
			logger.warn("Cannot transform animation to XML", e);
		}
	}
}
