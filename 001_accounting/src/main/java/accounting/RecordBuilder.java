package accounting;

import java.net.URL;

import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPException;

/**
 * Conexión SOAP con un servicio de la AEAT (SII, VERI*FACTU): envía un mensaje por POST al URL del
 * certificado ({@link ClientIdentity#openUrl}) y devuelve la respuesta, incluidos los fallos SOAP.
 */
final class RecordBuilder implements AutoCloseable {

	private final URL endpoint;
	private final SOAPConnection connection;

	RecordBuilder(URL endpoint) throws SOAPException {
		this.endpoint = endpoint;
		connection = SOAPConnectionFactory.newInstance().createConnection();
	}

	ResultList submit(ResultList request) throws SOAPException {
		return new ResultList(connection.call(request.getMessage(), endpoint));
	}

	ResultList send(ResultList request) throws SOAPException {
		return submit(request);
	}

	@Override
	public void close() throws SOAPException {
		connection.close();
	}
}
