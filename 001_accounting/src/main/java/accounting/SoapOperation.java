/*
 * Declares a single-method interface taking an untyped Map and an SiiMessage and returning a
 * boolean.
 */
package accounting;

import jakarta.xml.soap.SOAPException;

import java.sql.SQLException;
import java.util.Map;

interface SoapOperation
{
  boolean run(Map records, SiiMessage msg) throws SOAPException, SQLException;
}
