/*
 * Extracts three strings from an X.509 certificate at construction: a display name and a serial
 * number from the subject's distinguished name, and the issuer's common name. The text form of
 * each principal is turned into an attribute-to-value map by a character-driven state machine.
 * Entries are then picked from that map by fixed keys, and the getters only return the stored
 * results, any of which may be null.
 */
package accounting;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/***
 * Un certificado agrupa información acerca de cuya identidad en la
 * forma de atributos.
 **/
public final class CertificateInfo
{
   // Estados del análisis del nombre distinguido.
   private static final int NONE      = 0;
   /**
    * FIELDNAME is entered right after '=' to inspect the first value character: a quote leads to
    * QUOTED, anything else to VALUE, and ENDQUOTE skips ahead to the next comma.
    */
   private static final int FIELDNAME = 1;
   private static final int QUOTED    = 2;
   private static final int ENDQUOTE  = 3;
   private static final int VALUE     = 4;

   private final String commonName;
   private final String serialNumber;
   private final String issuerName;

/*
** CertificateInfo - Constructor
*/
   public CertificateInfo(X509Certificate certificate)
   {
      Map    attributes;

      attributes   = parseDn(certificate.getSubjectX500Principal());
      commonName   = selectName(attributes);
      serialNumber = selectSerial(attributes);
      issuerName   = readIssuerName(certificate);
   }

/*
** CertificateInfo.getCommonName
*/
   public String getCommonName()
   {
      return commonName;
   }

/*
** CertificateInfo.getSerialNumber
*/
   public String getSerialNumber()
   {
      return serialNumber;
   }

/*
** CertificateInfo.getIssuerName
*/
   public String getIssuerName()
   {
      return issuerName;
   }

/*
** CertificateInfo.parseDn
*/
   private Map parseDn(Principal distinguishedName)
   {
      StringBuilder displayName;
      Map<String,String>   properties;
      int               state;
      String            dn;
      String            fieldName;

      displayName = new StringBuilder();
      properties  = new HashMap<>();

      // Example: CN=Ana Ruiz, O="Shop, Ltd" gives CN → "Ana Ruiz" and O → "Shop, Ltd"; keys and
      // values are trimmed, and a repeated key keeps its last value.
      dn        = distinguishedName.toString();
      fieldName = null;
      state     = NONE;

      for (int index = 0; index < dn.length(); ++index)
      {
         char ch;

         ch = dn.charAt(index);
         switch (state)
         {
           case NONE:
            // A finished pair is stored only when the character after its comma is read, or after
            // the loop ends.
            if (fieldName != null)
            {
               properties.put(fieldName,displayName.toString().trim());
               displayName.setLength(0);
               fieldName = null;
            }
            if (ch == '=')
            {
               fieldName = displayName.toString().trim();
               displayName.setLength(0);
               state = FIELDNAME;
            }
            else
               displayName.append(ch);
            break;

           case FIELDNAME:
            if (ch == '"')
               state = QUOTED;
            else
            {
               displayName.append(ch);
               state = VALUE;
            }
            break;

           case QUOTED:
            if (ch == '"')
               state = ENDQUOTE;
            else
               displayName.append(ch);
            break;

           case VALUE:
            if (ch == ',')
               state = NONE;
            else
               displayName.append(ch);
            break;

           case ENDQUOTE:
            // Characters between a closing quote and the next comma are dropped.
            if (ch == ',')
               state = NONE;
            break;

           default:
            throw new AssertionError();
         }
      }

      // Stores the final pair, which no comma closed.
      if (fieldName != null)
         properties.put(fieldName,displayName.toString().trim());

      return properties;
   }

/*
** CertificateInfo.selectName
*/
   private String selectName(Map attributes)
   {
      String value;

      // Organization wins; "surname, given name" is used only when both exist, else CN, which may
      // also be null.
      value = (String)attributes.get("O");
      if (value == null)
      {
         String surName;
         String givenName;

         surName   = (String)attributes.get("SURNAME");
         givenName = (String)attributes.get("GIVENNAME");

         if (surName != null && givenName != null)
            value = surName+", "+givenName;
         else
            value = (String)attributes.get("CN");
      }
      return value;
   }

/*
** CertificateInfo.selectSerial
*/
   private String selectSerial(Map attributes)
   {
      String value;

      // OID.2.5.4.97 is preferred over SERIALNUMBER, and only the text after the first '-' is
      // kept: "ABC-123" gives "123", while with no '-' indexOf returns -1 and the whole value
      // stays.
      value = (String)attributes.get("OID.2.5.4.97");
      if (value == null)
         value = (String)attributes.get("SERIALNUMBER");

      return value == null
               ? null
               : value.substring(value.indexOf('-')+1);
   }

/*
** CertificateInfo.readIssuerName
*/
   private String readIssuerName(X509Certificate certificate)
   {
      Map  attributes;
      attributes = parseDn(certificate.getIssuerX500Principal());
      // Null when the issuer name has no CN.
      return (String)attributes.get("CN");
   }
}
