/*
 * Declares a single-method interface returning an int that may throw SOAP, interrupted-I/O, socket
 * or SQL exceptions, so a lambda can implement it.
 */
package accounting;

import jakarta.xml.soap.SOAPException;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

interface IntNetworkOperation
{
  int run() throws SOAPException, InterruptedIOException, SocketException, SQLException;
}
