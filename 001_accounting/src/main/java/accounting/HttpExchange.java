package accounting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Intercambio HTTP con un servicio TicketBAI: envía por POST un documento XML, con las cabeceras indicadas
 * (comprimido con gzip si lo dicen) y devuelve la respuesta tal como llega. Las cabeceras de la última respuesta
 * se consultan con {@link #getHeader}, también cuando el servicio devuelve un error.
 */
public class HttpExchange {

	private final URL url;
	private HttpURLConnection connection;

	public HttpExchange(URL url) {
		this.url = url;
	}

	public byte[] send(Map<String, String> headers, byte[] body) throws IOException {
		connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
		headers.forEach(connection::setRequestProperty);
		if ("gzip".equals(headers.get("Content-Encoding"))) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (OutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(body);
			}
			body = zipped.toByteArray();
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	public String getHeader(String name) {
		return connection == null ? null : connection.getHeaderField(name);
	}
}
