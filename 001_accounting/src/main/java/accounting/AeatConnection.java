package accounting;

import java.net.URL;

import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPException;

/**
 * Conexión SOAP con un servicio de la AEAT (SII, VERI*FACTU): envía un mensaje por POST al URL del
 * certificado ({@link ClientIdentity#openUrl}) y devuelve la respuesta, incluidos los fallos SOAP.
 */
final class AeatConnection implements AutoCloseable {

	private final URL endpoint;
	private final SOAPConnection connection;

	AeatConnection(URL endpoint) throws SOAPException {
		this.endpoint = endpoint;
		connection = SOAPConnectionFactory.newInstance().createConnection();
	}

	AeatMessage submit(AeatMessage request) throws SOAPException {
		// call blocks until the service answers and wraps the reply, SOAP faults included.
		return new AeatMessage(connection.call(request.getMessage(), endpoint));
	}

	AeatMessage send(AeatMessage request) throws SOAPException {
		// This is the same as submit.
		return submit(request);
	}

	@Override
	public void close() throws SOAPException {
		// Close the connection after the exchange, as with try-with-resources.
		connection.close();
	}
}
