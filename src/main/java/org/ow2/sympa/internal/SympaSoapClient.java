package org.ow2.sympa.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class SympaSoapClient {

	/*
	 * This function will post a SOAP envelope to the Sympa SOAP server and
	 * return its answer. A SOAP fault comes with HTTP status 500: its body is
	 * returned like any other answer.
	 */
	public static Document soapCall(String url, String action, String envelope) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		connection.setRequestProperty("SOAPAction", action);
		try (OutputStream os = connection.getOutputStream()) {
			os.write(envelope.getBytes("UTF-8"));
		}
		// For status 400 and above getInputStream throws, so the body is read from the error
		// stream. This is how a SOAP fault with status 500 reaches the parser.
		InputStream is = connection.getResponseCode() >= 400 ? connection.getErrorStream()
				: connection.getInputStream();
		if (is == null) {
			throw new IOException("Sympa answered HTTP " + connection.getResponseCode());
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// An answer with a DOCTYPE makes parse throw, so no DTD or external entity is ever loaded.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		try (InputStream body = is) {
			return builder.parse(body);
		} finally {
			connection.disconnect();
		}
	}
}
