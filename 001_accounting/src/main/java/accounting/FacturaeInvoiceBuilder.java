/*
 * Builds a Facturae invoice XML for one invoice, keyed by the three values bound to ANYO, SERIE
 * and NUMERO, and returns it as bytes, signed when a key store and a password are available.
 * executeBatch unpacks the parameters and calls buildFacturae. That method reads the company row,
 * runs one wide query over the invoice, client, bank and payment tables, and validates the client
 * data. It then writes the header, parties and invoice sections into the shared XmlBuilder before
 * serializing. Subclasses add columns, joins and filters to that query, write the item lines, and
 * supply the line, charge and discount amounts used in the totals. The query field holds the
 * current invoice row that nearly every writer reads, so loadInvoiceData must run first; nextRow
 * then hands out the FACTURA/ERRORES row once.
 */
package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import lib.util.SystemInfo;
import lib.util.TextUtil;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Works as a batch session: each executeBatch call fills one reusable result row, and nextRow
 * returns it at most once. Queries, the prepared statement and the signer are created lazily on
 * first use and kept for later invoices until close.
 */
public
abstract
class      FacturaeInvoiceBuilder
extends   TypedDbSession
{
   /**
    * Result of the main invoice query built in loadInvoiceData. It is reused across invoices,
    * rebound with new keys each time, and read by column label (for example X.CODPAIS or
    * S.TIPOFAC) by the writers and by subclasses.
    */
   protected
   SQLQuery
      query
   ;

   /**
    * Lists the rectified invoices of a corrective invoice. writeCorrective reads its first row and
    * writeRectifiedInvoicesList walks the remaining ones, so the two calls must stay in that
    * order.
    */
   private
   SQLQuery
      q
   ;

   /**
    * Administrative centres of the invoice's client, filtered by CONCOD.
    */
   private
   SQLQuery
      q2
   ;

   /**
    * Collections linked to the invoice; writePaymentDetails advances it while writeInstallment
    * reads the current row.
    */
   private
   SQLQuery
      q3
   ;

   /**
    * Country lookup for three-letter codes, prepared on first use and reused with a new parameter
    * each time.
    */
   private
   PreparedStatement
      ps
   ;

   /**
    * Created on the first getCompanyRow call and shares this session's connection.
    */
   private
   CompanyInfo
      companyInfo
   ;

   /**
    * Reset at the start of each invoice by writeXmlHeader, so output from an earlier invoice does
    * not carry over. Every startElement needs a matching endElement with the same name.
    */
   protected
   final
   XmlBuilder
      xml=new XmlBuilder() // XML usado tanto en modo no firma como en modo firma
   ;

   /**
    * Created during the first invoice and not rebuilt afterwards, so a password passed to later
    * calls is not used. It stays null when there is no key store row or no password, and the XML
    * is then returned unsigned.
    */
   private
   XmlSigner
      signer
   ;

   /**
    * Recomputed on every setConnection call; decides whether the T.TBAI text goes into
    * AdditionalData.
    */
   private
   boolean
      tbaiEnabled
   ;

   /**
    * Default tax type code read from PARIVA, used when the series has no S.TAXTYPE. A non-null
    * value also tells loadSignerAndTaxType that its work is already done.
    */
   private
   String
      taxType
   ;

   /**
    * True while row holds an answer that nextRow has not yet returned.
    */
   private
   boolean
      result
   ;

   /**
    * Single output row, reused for every invoice; its columns come from ROW_TYPE.
    */
   private
   final
   SQLRow
      row=newRowFor(ROW_TYPE)
   ;

   /**
    * Static, so it is filled by the static block before any instance builds its row from it.
    */
   private
   static
   final
   SQLRowType
      ROW_TYPE=new SQLRowType()
   ;

   /**
    * Defines the two output columns. After a completed executeBatch, at most one of them is
    * non-null: FACTURA holds the XML bytes, or ERRORES holds the validation messages.
    */
   static
   {
     ROW_TYPE.add("FACTURA",       Types.BINARY        );
     ROW_TYPE.add("ERRORES",       Types.CHAR          );
   }

   @Override
   public void setConnection(Connection connection)
   {
      super.setConnection(connection);
      // Runs after super.setConnection, so the check is given this session already bound to the
      // new connection.
      tbaiEnabled=TicketBaiConfig.isTicketBaiMode(this);
   }

   /**
     El tipo de xobjects es {IconInt,IconStr,IconInt} o {IconInt,IconStr,IconInt,IconByteA} (password)
   */
   @Override
   public
   void executeBatch(XArray xobjects)
   throws   SQLException
   {
     // Parameters arrive in a fixed order: code, series, number, then an optional password as
     // bytes; the assert checks that nothing follows them.
     Iterator it=xobjects.iterator();
     Integer icodigo=(Integer)it.next();
     String  icodigo2=(String)it.next();
     Integer inumero=(Integer)it.next();
     byte[]  password=null;
     if (it.hasNext()) password=(byte[])it.next();
     assert !it.hasNext();
     // Inicialmente no hay resultado
     result=false;
     // Clears FACTURA and ERRORES left over from the previous invoice.
     row.setNulls();
     // When validation fails, buildFacturae has already set ERRORES and result and returns null,
     // so FACTURA stays null. If it throws, result stays false and nextRow returns null.
     row.set("FACTURA",buildFacturae(icodigo,icodigo2,inumero,password));
     // Set even when FACTURA is null, because ERRORES then carries the answer.
     result=true;
   }

   /**
    * Returns null when validation fails. Order matters here. The company tax id is checked before
    * the invoice query runs, so a missing company country or DNICIF throws SQLException.
    * loadInvoiceData must precede validation and every writer. computeTotal feeds both the batch
    * header and the consistency check in writeTotals.
    */
   public
   byte[] buildFacturae(Integer icodigo,String icodigo2,Integer inumero,byte[] password)
   throws   SQLException
   {
     final SQLRow sr2=getCompanyRow();
     String   mv=sr2.getString("NOMBRE");
     String   mv2=sr2.getString("DNICIF");
     String   mv3=sr2.getString("DOMICILIO");
     String   mv4=sr2.getString("DOMICILIO2");
     String   mv5=sr2.getString("CPOSTAL");
     String   mv6=sr2.getString("POBLACION");
     String   mv7=sr2.getString("PROVINCIA");
     String   mv8=sr2.getString("CODPAIS");
     String   mv9=sr2.getString("FACETIPO");
     String   tipo=mv9;
     // The seller tax id gets the country prefix. For example, CODPAIS "ES" with DNICIF "B123"
     // gives "ESB123", while "ESB123" is kept as it is.
     String   seller_taxid=prefixTaxId(mv8,mv2,"de la empresa");
     loadInvoiceData(icodigo,icodigo2,inumero);
     if (!validateInvoiceData()) return null;
     // The signer and the default tax type are loaded only on the first invoice of this session.
     loadSignerAndTaxType(password);
     writeXmlHeader();
     final BigDecimal tfac=computeTotal();
     writeFileHeader(icodigo,icodigo2,inumero,seller_taxid,tfac);
     writeParties(mv,seller_taxid,mv3,mv4,mv5,mv6,mv7,mv8,tipo);
     writeInvoices(icodigo,icodigo2,inumero,tfac);
     // Closes the root element opened in writeXmlHeader.
     xml.appendRaw("</fe:Facturae>");
     return serializeXml(xml);
   }

   private
   void loadSignerAndTaxType(byte[] password)
   throws   SQLException
   {
     // A non-null taxType means this has already run for an earlier invoice.
     if (taxType!=null) return;
     if (signer==null) signer=createSigner(password);
     try(PreparedStatement ps=prepareStatement("SELECT TAXTYPE FROM PARIVA WHERE CODIGO=1"))
     {
       // Reads TAXTYPE from the single PARIVA row with CODIGO=1.
       ResultSet resultSet=ps.executeQuery();
       resultSet.next();
       taxType=resultSet.getString(1);
     }
   }

   private
   SQLRow getCompanyRow()
   {
     // CompanyInfo is created once, but loadCompany is called again for every invoice.
     if (companyInfo==null)
     {
       companyInfo=new CompanyInfo();
       companyInfo.shareConnection(this);
     }
     return companyInfo.loadCompany();
   }

   private
   void writeXmlHeader()
   {
     // Discards the previous invoice's content before writing the declaration and the root element
     // with the ds and fe namespaces; the root stays open until buildFacturae closes it.
     xml.reset();
     xml.appendRaw("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
     xml.appendRaw("<fe:Facturae xmlns:");
     xml.appendRaw("ds=\"http://www.w3.org/2000/09/xmldsig#\" ");
     xml.appendRaw("xmlns:fe=\"http://www.facturae.es/Facturae/2014/v3.2.1/Facturae\">");
   }

   /**
    * Writes a batch holding exactly one invoice, so every batch total equals the invoice total
    * tfac.
    */
   private
   void writeFileHeader(Integer icodigo,String icodigo2,Integer inumero,String seller_taxid,BigDecimal tfac)
   {
       xml.startElement("FileHeader");
         xml.element("SchemaVersion","3.2.1");
         xml.element("Modality","I");
         xml.element("InvoiceIssuerType","EM");
         xml.startElement("Batch");
           // Seller tax id, number, code and series are concatenated without separators. For
           // example, "ESB1", 15, 3 and "A" give "ESB1153A".
           xml.element("BatchIdentifier",seller_taxid+inumero+icodigo+icodigo2);
           xml.element("InvoicesCount","1");
           xml.startElement("TotalInvoicesAmount");
             xml.element("TotalAmount",tfac);
           xml.endElement("TotalInvoicesAmount");
           xml.startElement("TotalOutstandingAmount");
             xml.element("TotalAmount",tfac);
           xml.endElement("TotalOutstandingAmount");
           xml.startElement("TotalExecutableAmount");
             // The executable amount adds SUPLIDOS on top of the invoice total, matching
             // TotalExecutableAmount in writeTotals.
             xml.element("TotalAmount",tfac.add(query.getBigDecimal("SUPLIDOS")));
           xml.endElement("TotalExecutableAmount");
           xml.element("InvoiceCurrencyCode","EUR");
         xml.endElement("Batch");
       xml.endElement("FileHeader");
   }

   /**
    * The seller data comes from the company row and the buyer data from the X. and C. columns of
    * the invoice query. A missing client country or DNICIF throws SQLException through
    * prefixTaxId.
    */
   private
   void writeParties(String mv,String seller_taxid,String mv3,String mv4,String mv5,String mv6,String mv7,String mv8,String tipo)
   throws   SQLException
   {
     final String buyer_firstname=query.getString("X.NOMBREF");
     final String buyer_corname=query.getString("X.NOMBREC");
     final String buyer_address=query.getString("X.DOMICILIO");
     final String buyer_address2=query.getString("X.DOMICILIO2");
     final String buyer_postcode=query.getString("X.CPOSTAL");
     final String buyer_town=query.getString("X.POBLACION");
     final String buyer_province=query.getString("X.PROVINCIA");
     final String buyer_countrycode=query.getString("X.CODPAIS");
     final String buyer_dnicif=query.getString("X.DNICIF");
     final Integer buyer_tipodni=query.getInteger("X.TIPONIF");
     final String buyer_tipo=query.getString("C.FACETIPO");
     final String buyer_taxid=prefixTaxId(buyer_countrycode,buyer_dnicif,"del cliente");
     xml.startElement("Parties");
       xml.startElement("SellerParty");
         xml.startElement("TaxIdentification");
           xml.element("PersonTypeCode",tipo);
           // The seller passes no TIPONIF, so a seller outside ES always gets "U".
           xml.element("ResidenceTypeCode",residenceTypeCode(mv8,null));
           xml.element("TaxIdentificationNumber",seller_taxid);
         xml.endElement("TaxIdentification");
         // The seller has no trade name, so null is passed for it.
         writePartyIdentity(mv,null,mv3,mv4,mv5,mv6,mv7,mv8,tipo);
       xml.endElement("SellerParty");
       xml.startElement("BuyerParty");
         xml.startElement("TaxIdentification");
           xml.element("PersonTypeCode",buyer_tipo);
           xml.element("ResidenceTypeCode",residenceTypeCode(buyer_countrycode,buyer_tipodni));
           xml.element("TaxIdentificationNumber",buyer_taxid);
         xml.endElement("TaxIdentification");
         // Administrative centres are written only for the buyer, before its identity block.
         writeAdministrativeCentres();
         writePartyIdentity(buyer_firstname,buyer_corname,buyer_address,buyer_address2,buyer_postcode,buyer_town,buyer_province,buyer_countrycode,buyer_tipo);
       xml.endElement("BuyerParty");
     xml.endElement("Parties");
   }

   /**
    * Type "J" writes a LegalEntity with CorporateName and an optional TradeName taken from the
    * second argument. Any other type falls through to the individual branch; the assert checks for
    * "F" only when assertions are enabled.
    */
   private
   void writePartyIdentity(String mv,String mv4,String mv5,String mv6,String mv7,String mv8,String mv9,String mv10,String tipo)
   throws   SQLException
   {
     if ("J".equals(tipo))
     {  // LegalEntity
       xml.startElement("LegalEntity");
         xml.element("CorporateName",mv);
         if (mv4!=null) xml.element("TradeName",mv4);
         writeAddress(mv5,mv6,mv7,mv8,mv9,mv10,"de la empresa");
       xml.endElement("LegalEntity");
     }
     else
     {  // Individual
       assert "F".equals(tipo);
       // The name is split at its first comma. For example, "Surnames, Given" gives Name "Given"
       // and FirstSurname "Surnames"; the whole part before the comma goes into FirstSurname.
       final int i=mv.indexOf(',');
       // A name without a comma cannot be split, so the full name is reported in the exception.
       if (i==-1) throw new SQLException("La persona física debe tener los apellidos seguidos de una coma y su nombre:\n"+mv);
       final String name=mv.substring(i+1).trim();
       final String family=mv.substring(0,i).trim();
       xml.startElement("Individual");
         xml.element("Name",name);
         xml.element("FirstSurname",family);
         writeAddress(mv5,mv6,mv7,mv8,mv9,mv10,"de la empresa");
       xml.endElement("Individual");
     }
   }

   /**
    * S.TIPOFAC "R" marks a corrective invoice: its class becomes OR and a Corrective block is
    * added inside InvoiceHeader. The calls that follow write straight into xml, so their order is
    * the order of the elements in the document.
    */
   private
   void writeInvoices(Integer icodigo,String icodigo2,Integer inumero,BigDecimal tfac)
   throws    SQLException
   {
     final String   fecha=query.getDate("FECHAREG").getYMD();
     final boolean  corrective="R".equals(query.getString("S.TIPOFAC"));
     xml.startElement("Invoices");
       xml.startElement("Invoice");
         xml.startElement("InvoiceHeader");
           xml.element("InvoiceNumber",inumero);
           xml.element("InvoiceSeriesCode",formatSeriesCode(icodigo,icodigo2));
           xml.element("InvoiceDocumentType","FC");
           xml.element("InvoiceClass",corrective?"OR":"OO");
         if (corrective)
         {
           writeCorrective(icodigo,icodigo2,inumero);
         }
         xml.endElement("InvoiceHeader");
         xml.startElement("InvoiceIssueData");
           xml.element("IssueDate",fecha);
           xml.element("InvoiceCurrencyCode","EUR");
           xml.element("TaxCurrencyCode","EUR");
           xml.element("LanguageName","es");
         xml.endElement("InvoiceIssueData");
         writeTaxesOutputs();
         writeTaxesWithheld();
         writeInvoiceTotals(tfac);
         writeItems(icodigo,icodigo2,inumero);
         writePaymentDetails(icodigo,icodigo2,inumero);
         writeLegalLiterals();
         writeAdditionalData();
       xml.endElement("Invoice");
     xml.endElement("Invoices");
   }

   private
   String formatSeriesCode(Integer icodigo,String icodigo2)
   {
     // The number is not part of this code. For example, code 7 and series "A" give "7-A.", and
     // the number goes in its own element.
     return icodigo+"-"+icodigo2+".";
   }

   private
   void writeCorrective(Integer icodigo,String icodigo2,Integer inumero)
   throws   SQLException
   {
     // Rows are the invoices rectified by this one, in key order. The first row supplies the
     // rectified number, its series and the start date of the tax period.
     if ( q == null ) q = newQuery("SELECT RANYO,RSERIE,RNUMERO,R.FECHAREG FROM IVAREPR,IVAREP R WHERE RANYO=R.ANYO AND RSERIE=R.SERIE AND RNUMERO=R.NUMERO ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
     { int i=1;
       q.set(i++,icodigo);
       q.set(i++,icodigo2);
       q.set(i++,inumero);
     }
     q.run();
     // A corrective invoice with no linked rectified invoice cannot be described, so it fails the
     // whole build.
     if (!q.hasNext()) throw new SQLException("En la factura rectificativa '"+icodigo+"-"+icodigo2+"."+inumero+"' no se ha indicado la factura rectificada.");
     xml.startElement("Corrective");
       final Integer ranyo=q.getInteger("RANYO");
       final String rserie=q.getString("RSERIE");
       final Integer rnumero=q.getInteger("RNUMERO");
       xml.element("InvoiceNumber",rnumero);
       xml.element("InvoiceSeriesCode",formatSeriesCode(ranyo,rserie));
       // The reason and correction method are fixed values; every corrective invoice is described
       // the same way.
       xml.element("ReasonCode","16");  // Base Imponible.
       xml.element("ReasonDescription","Base imponible");
       xml.startElement("TaxPeriod");
         xml.element("StartDate",q.getDate("R.FECHAREG").getYMD());
         // The tax period ends at this invoice's own FECHAREG, read from the main query rather
         // than from q.
         xml.element("EndDate",query.getDate("FECHAREG").getYMD());
       xml.endElement("TaxPeriod");
       xml.element("CorrectionMethod","02");
       xml.element("CorrectionMethodDescription","Rectificación por diferencias");
       writeRectifiedInvoicesList();
     xml.endElement("Corrective");
   }

   private
   void writeRectifiedInvoicesList()
   {
     // The first row is already written in Corrective, so only the rows after it are listed.
     q.next(); // Saltar primera factura.
     if (!q.hasNext()) return;
     // Each further invoice is added as "code-series.number", separated by ", ". The text is
     // capped at 2500 characters. When the next item does not fit, "..." is appended if there is
     // room and the loop stops.
     StringBuilder sb=new StringBuilder();
     sb.append("También se han rectificado las facturas: ");
     while (q.hasNext())
     { final Integer ranyo=q.getInteger("RANYO");
       final String rserie=q.getString("RSERIE");
       final Integer rnumero=q.getInteger("RNUMERO");
       String s=ranyo+"-"+rserie+"."+rnumero;
       // The text ends in a space only right after the fixed prefix, so only the first listed
       // invoice gets no ", " before it.
       if (sb.charAt(sb.length()-1)!=' ') s=", "+s;
       if (sb.length()+s.length()<=2500)
       { sb.append(s);
         q.next();
         continue;
       }
       s="...";
       // "..." is added only when it still fits, which keeps the assert below true.
       if (sb.length()+s.length()<=2500) sb.append(s);
       break;
     }
     assert sb.length()<=2500;
     xml.element("AdditionalReasonDescription",sb.toString());
   }

   private
   void writeAddress(String address,String address2,String postcode,String town,String province,String countryCode,String msg)
   throws   SQLException
   {
     // Only "ES" selects AddressInSpain. Any other code, including null, goes to OverseasAddress,
     // where countryCodeAlpha3 turns null into ESP.
     if ("ES".equals(countryCode))
       writeAddressInSpain("AddressInSpain",address,address2,postcode,town,province,msg); // Domicilio en España
     else
       writeOverseasAddress("OverseasAddress",address,address2,postcode,town,province,countryCode,msg); // Domicilio en el extranjero
   }

   private
   void writeAddressInSpain(String elementName,String mva,String mva2,String mva3,String mva4,String mva5,String msg)
   throws   SQLException
   {
     // Each required field throws SQLException naming the missing item plus msg. The postcode is
     // cut to 5 characters and the province to 20.
     xml.startElement(elementName);
       xml.element("Address",joinAddress(mva,mva2,"domicilio "+msg));
       xml.element("PostCode",postCode(mva3,msg));
       xml.element("Town",requireText(mva4,"población "+msg));
       xml.element("Province",provinceName(mva5,msg));
       xml.element("CountryCode","ESP");
     xml.endElement(elementName);
   }

   private
   void writeOverseasAddress(String elementName,String mva,String mva2,String mva3,String mva4,String mva5,String mva6,String msg)
   throws   SQLException
   {
     // Here the postcode and town share one element, joined by a space, and the country is looked
     // up as a three-letter code.
     xml.startElement(elementName);
       xml.element("Address",joinAddress(mva,mva2,"domicilio "+msg));
       xml.element("PostCodeAndTown",postCodeAndTown(mva3,mva4,msg));
       xml.element("Province",provinceName(mva5,msg));
       xml.element("CountryCode",countryCodeAlpha3(mva6));
     xml.endElement(elementName);
   }

   private
   String  residenceTypeCode(String buyer_countrycode,Integer buyer_tipodni)
   {
     // "ES" gives "R". Any other country gives "U" when TIPONIF is null or 2, and "E" for any
     // other TIPONIF.
     if ("ES".equals(buyer_countrycode))
       return "R"; // Residente en España
     else if (buyer_tipodni==null || 2==buyer_tipodni)
       return "U";
     else
       return "E";
   }

   private
   String  postCode(String mv,String msg)
   throws   SQLException
   {
     String postCode=requireText(mv,"código postal "+msg);
     // Longer postcodes keep their first five characters. For example, "280451" becomes "28045".
     if (postCode.length()>5) postCode=postCode.substring(0,5);
     return postCode;
   }

   private
   String  postCodeAndTown(String mv,String mv2,String msg)
   throws   SQLException
   {
     final String postcode=requireText(mv,"código postal "+msg);
     final String town=requireText(mv2,"población "+msg);
     // For example, "12345" and "Town" give "12345 Town".
     return postcode+" "+town;
   }

   /**
    * Called right after the fixed column list, which ends with CB.BIC and no trailing comma, so
    * any added column must start with a comma.
    */
   protected
   abstract
   void appendSelectColumns(StringBuilder sb);

   /**
    * Appended after "TBAIFAC T", so any added table must start with a comma.
    */
   protected
   void appendFromClause(StringBuilder sb)
   {
   }

   /**
    * Appended after the last join condition, so any added condition must start with " AND".
    */
   protected
   void appendWhereClause(StringBuilder sb)
   {
   }

   // Cargamos todos los datos de la factura en una única consulta.
   // Después podremos usar las propiedades de query para acceder a los datos.
   protected
   void loadInvoiceData(Integer icodigo,String icodigo2,Integer inumero)
   throws   SQLException
   {
     // The SQL is built only once, so the subclass hooks run only on the first invoice and their
     // output must not depend on which invoice it is.
     if (query==null)
     {
       StringBuilder q=new StringBuilder();
       { int i=1;
         q.append("SELECT CONCOD,FECHAREG,HORAREG,");
         // Adds six columns for each of the tax slots 1 to 5, which is 30 columns in all; later
         // code reads them as IVABIM1, RECIMP5 and so on.
         for (; i<=5; i++) q.append("IVABIM"+i+",IVAPOR"+i+",IVAIMP"+i+",RECBIM"+i+",RECPOR"+i+",RECIMP"+i+",");
         q.append("BASEEX,GASTOSF,SUPLIDOS,");
         q.append("BASERET,PORRET,IMPRET,CAMBIO,");
         q.append("S.TIPOFAC,S.TAXTYPE,S.TXTLEGAL,P.OBSERV,");
         q.append("X.NOMBREF,X.NOMBREC,X.DOMICILIO,X.DOMICILIO2,");
         q.append("X.POBLACION,X.PROVINCIA,X.CPOSTAL,");
         q.append("X.DNICIF,X.CODPAIS,X.TIPONIF,");
         q.append("C.MONEDA,C.FACETIPO,C.FACEBANCO,C.CUEBAN,");
         q.append("B.IBAN,B.ENTIDAD,B.SUCURSAL,");
         q.append("B.DCONTROL,B.NCUENTA,B.BIC,");
         q.append("CB.IBAN,CB.ENTIDAD,CB.SUCURSAL,");
         q.append("CB.DCONTROL,CB.CUENTA,CB.BIC");
       }
       appendSelectColumns(q);
       q.append(" FROM IVAREP,IVASREP S,");
       q.append("FORMASPAGO P,CONTACTOS X,CLIENTES C,");
       q.append("BANCOS B,CLICUBAN CB,TBAIFAC T");
       appendFromClause(q);
       // The three placeholders are bound below in this order: code, series, number.
       q.append(" WHERE ANYO=? AND SERIE=? AND NUMERO=? ");
       q.append("AND SERIE=S.CODIGO AND FORMAPAGO=P.CODIGO ");
       q.append("AND 'C'=X.TIPO AND CONCOD=X.CODIGO ");
       q.append("AND CONCOD=C.CODIGO ");
       q.append("AND C.FACEBANCO*=B.CODIGO ");
       q.append("AND CONCOD*=CB.CLIENTE AND C.CUEBAN*=CB.CODIGO ");
       q.append("AND ANYO*=T.ANYO AND SERIE*=T.SERIE ");
       q.append("AND NUMERO*=T.NUMERO");
       appendWhereClause(q);
       query=newQuery(q.toString());
     }
     { int i=1;
       query.set(i++,icodigo);
       query.set(i++,icodigo2);
       query.set(i++,inumero);
     }
     query.run();
   }

   // Validamos los datos accedidos de la query.
   // Si no son válidos, deja los errores en el resultado y retorna false.
   private
   boolean validateInvoiceData()
   {
     final StringBuilder sb=new StringBuilder();
     // Only client fields are checked here; company fields are checked in prefixTaxId and the
     // address writers, where they throw instead.
     if (query.get("X.CODPAIS")==null) sb.append("No se ha indicado el código del país del cliente.\n");
     if (query.get("X.DNICIF")==null) sb.append("No se ha indicado el DNI o CIF del cliente.\n");
     if (query.get("X.DOMICILIO")==null) sb.append("No se ha indicado el domicilio del cliente.\n");
     if (query.get("X.CPOSTAL")==null) sb.append("No se ha indicado el código postal del cliente.\n");
     if (query.get("X.POBLACION")==null) sb.append("No se ha indicado la población del cliente.\n");
     if (query.get("X.PROVINCIA")==null) sb.append("No se ha indicado la provincia del cliente.\n");
     // Only currency 1 with an exchange rate of exactly one passes.
     if (query.getInt("C.MONEDA")!=1 || query.getBigDecimal("CAMBIO").compareTo(Constants.ONE)!=0)
       sb.append("Sólo se permiten facturas en euros.\n");
     final BigDecimal baseret=query.getBigDecimal("BASERET");
     // When there is a withholding base, it must equal BASEEX + GASTOSF + the five IVABIM bases.
     // For example, BASEEX 0, GASTOSF 10 and IVABIM1 100 require BASERET 110.
     if (baseret.signum()!=0)
     {
       BigDecimal base=query.getBigDecimal("BASEEX").add(query.getBigDecimal("GASTOSF"));
       for (int i2=1; i2<=5; i2++)
         base=base.add(query.getBigDecimal("IVABIM"+i2));
       if (baseret.compareTo(base)!=0)
         sb.append("La base de retención debe coincidir con el total de las bases imponibles.\n");
     }
     if (sb.length()>0)
     {  // El resultado devolverá los errores como una respuesta posible
        // All messages are collected so the caller sees every problem at once. The last newline is
        // dropped, and result is set so that nextRow returns the row with ERRORES.
        row.set("ERRORES",sb.substring(0,sb.length()-1));
        result=true;
        return false;
     }
     return true;
   }

   private
   void writeAdministrativeCentres()
   throws   SQLException
   {
     // One row per centre and role of the client given by CONCOD.
     if ( q2 == null ) q2 = newQuery("SELECT * FROM CLIFACEROL ORDER BY CLIENTE,ROL INDEX CLIENTE=?");
     q2.set(1,query.get("CONCOD"));
     q2.run();
     // With no centres the whole AdministrativeCentres element is left out.
     if (!q2.hasNext()) return;
     xml.startElement("AdministrativeCentres");
       for (; q2.hasNext(); q2.next())
       {
         xml.startElement("AdministrativeCentre");
           xml.element("CentreCode",q2.getString("CENTRO"));
           xml.element("RoleTypeCode",q2.getString("ROL"));
           xml.element("Name",q2.getString("NOMBRE"));
           // Centres have no second address line, so null is passed and joinAddress uses DOMICILIO
           // alone.
           writeAddress(q2.getString("DOMICILIO"),null,q2.getString("CPOSTAL"),q2.getString("POBLACION"),q2.getString("PROVINCIA"),q2.getString("CODPAIS"),"del centro administrativo");
         xml.endElement("AdministrativeCentre");
       }
     xml.endElement("AdministrativeCentres");
   }

   private
   void writeTaxesOutputs()
   {
     xml.startElement("TaxesOutputs");
       // Uses the series tax type when it has one, otherwise the PARIVA default.
       final String mytaxtype=getTaxType();
       BigDecimal tbi=query.getBigDecimal("BASEEX");
       // A nonzero exempt base gets its own Tax entry with rate and amount zero.
       if (tbi.signum()!=0)
       {  // Base exenta.
          xml.startElement("Tax");
            writeTax(mytaxtype,Constants.ZERO,tbi,Constants.ZERO);
          xml.endElement("Tax");
       }
       for (int i=1; i<=5; i++)
       {
         tbi=query.getBigDecimal("IVABIM"+i);
         final BigDecimal ti=query.getBigDecimal("IVAIMP"+i);
         // A slot is written when either its base or its tax is nonzero. The write flag remembers
         // whether a Tax element was opened, so it is closed only in that case.
         boolean write=tbi.signum()!=0 || ti.signum()!=0;
         if (write)
         {
            xml.startElement("Tax");
            writeTax(mytaxtype,query.getBigDecimal("IVAPOR"+i),tbi,ti);
         }
         // Recargo de equivalencia.
         BigDecimal tr=query.getBigDecimal("RECIMP"+i);
         // The surcharge elements are written before endElement, so they sit inside the Tax opened
         // for the same slot.
         if (tr.signum()!=0) writeEquivalenceSurcharge(query.getBigDecimal("RECPOR"+i),tr);
         if (write) xml.endElement("Tax");
       }
     xml.endElement("TaxesOutputs");
   }

   private
   void writeTaxesWithheld()
   {
     final BigDecimal    mybase=query.getBigDecimal("BASERET");
     final BigDecimal mytipoiva=query.getBigDecimal("PORRET");
     final BigDecimal   mywcost=query.getBigDecimal("IMPRET");
     writeTaxWithheld(mybase,mytipoiva,mywcost);
   }

   /**
    * Writes a withholding block only when the amount is nonzero, always with tax type code "04".
    * It is used both for the invoice as a whole and for each line.
    */
   private
   void writeTaxWithheld(BigDecimal mybase,BigDecimal mytipoiva,BigDecimal mywcost)
   {
     if (mywcost.signum()!=0)
     {  // Expedientes con retención
         xml.startElement("TaxesWithheld");
           xml.startElement("Tax");
             writeTax("04",mytipoiva,mybase,mywcost);
           xml.endElement("Tax");
         xml.endElement("TaxesWithheld");
     }
   }

   /**
    * The line amounts and charges come from the subclass. The discounts are computed from the same
    * line amounts, and the tax total is returned so that writeTotals can check the final total.
    */
   private
   void writeInvoiceTotals(BigDecimal tfac)
   throws    SQLException
   {
     xml.startElement("InvoiceTotals");
       final BigDecimal tcargos=getGeneralCharges();
       final BigDecimal[] tbis=getLineGrossAmounts();
       writeTotalGrossAmount(tbis,tcargos);
       final BigDecimal tdescuentos=getGeneralDiscounts(tbis);
       xml.element("TotalGeneralDiscounts",tdescuentos);
       writeTotalGrossBeforeTaxes(tbis,tdescuentos,tcargos);
       final BigDecimal timpuestos=writeTotalTaxOutputs();
       writeTotalTaxesWithheld();
       writeTotals(tfac,tbis,tdescuentos,tcargos,timpuestos);
     xml.endElement("InvoiceTotals");
   }

   private
   void writeTax(String taxtypecode,BigDecimal mytipoiva,BigDecimal mybase,BigDecimal mywcost)
   {
     // Writes the type and rate, then base and amount, each amount wrapped in a TotalAmount
     // element; the caller opens and closes the surrounding Tax.
     xml.element("TaxTypeCode",taxtypecode);
     xml.element("TaxRate",mytipoiva);
     xml.startElement("TaxableBase");
       xml.element("TotalAmount",mybase);
     xml.endElement("TaxableBase");
     xml.startElement("TaxAmount");
       xml.element("TotalAmount",mywcost);
     xml.endElement("TaxAmount");
   }

   private
   void writeEquivalenceSurcharge(BigDecimal rec,BigDecimal ris)
   {
     // The caller must already have the Tax element open.
     xml.element("EquivalenceSurcharge",rec);
     xml.startElement("EquivalenceSurchargeAmount");
       xml.element("TotalAmount",ris);
     xml.endElement("EquivalenceSurchargeAmount");
   }

   private
   void writeItems(Integer icodigo,String icodigo2,Integer inumero)
   throws   SQLException
   {
     xml.startElement("Items");
       // prepareInvoice is the subclass hook that runs between the Items tags; writeExtraItem may
       // then add one more line after it.
       prepareInvoice(icodigo,icodigo2,inumero);
       writeExtraItem();
     xml.endElement("Items");
   }

   private
   void writeExtraItem()
   {
     // The text is trimmed; a null or blank description adds no line.
     final String mv=getExtraItemDescription();
     if (mv==null) return;
     final String msg=TextUtil.trimWhitespace(mv);
     if (msg.isEmpty()) return;
     // Quantity, price and discount are zero, and no tax slot is given, so the line carries a zero
     // rate and zero tax.
     writeInvoiceLine(null,null,null,Constants.ZERO,Constants.ZERO,Constants.ZERO,null,msg,null,null);
   }

   private
   void writeOptionalField(Map amap,String elementName)
   {
     // Writes the element only when the map has that key; a null map writes nothing.
     if (amap!=null && amap.containsKey(elementName)) xml.element(elementName,amap.get(elementName));
   }

   protected
   void writeInvoiceLine(String mvcodigo2,String desc,String con2,BigDecimal mycant,BigDecimal pvpunit,BigDecimal dto,String codigoreg,String mv2,Integer inumlin,Map amap)
   {
     // Quantity times price is rounded to cents, then the discount is applied. For example, 3 ×
     // 10.005 = 30.015 gives 30.02; a 10% discount gives 30.02 × 90 / 100 = 27.018, so 27.02, and
     // cdto is 3.00.
     final BigDecimal totalcost=multiplyRounded(mycant,pvpunit);
     final BigDecimal tpvp=applyDiscount(totalcost,dto);
     final BigDecimal cdto=totalcost.subtract(tpvp);
     String value=mv2;
     // The description is capped at 2500 characters; mv2 must not be null.
     if (value.length()>2500) value=value.substring(0,2500);
       xml.startElement("InvoiceLine");
         writeOptionalField(amap,"ReceiverContractReference");
         if (con2!=null)
         {
           // The transaction reference is cut to 20 characters and then trimmed.
           if (con2.length()>20) con2=con2.substring(0,20).trim();
           xml.element("ReceiverTransactionReference",con2);
         }
         writeOptionalField(amap,"FileReference");
         if (mvcodigo2!=null)
         {
           xml.startElement("DeliveryNotesReferences");
             xml.startElement("DeliveryNote");
               xml.element("DeliveryNoteNumber",mvcodigo2);
               // The desc argument is written as the delivery note date.
               xml.element("DeliveryNoteDate",desc);
             xml.endElement("DeliveryNote");
           xml.endElement("DeliveryNotesReferences");
         }
         xml.element("ItemDescription",value);
         xml.element("Quantity",mycant);
         xml.element("UnitOfMeasure","01");
         xml.element("UnitPriceWithoutTax",pvpunit);
         xml.element("TotalCost",totalcost);
         // The discount block is written only for a nonzero rate, and it gets both the rate and
         // the amount taken off.
         if (dto.signum()!=0)
         {
           xml.startElement("DiscountsAndRebates");
             writeDiscount(dto,cdto,"Descuento");
           xml.endElement("DiscountsAndRebates");
         }
         xml.element("GrossAmount",tpvp);
         // Line withholding uses the invoice-level PORRET rate.
         writeLineWithholding(tpvp);
         // inumlin picks which of the five tax slots supplies the line's rates; null means a zero
         // rate.
         writeLineTaxes(tpvp,inumlin);
         if (codigoreg!=null) xml.element("ArticleCode",codigoreg);
       xml.endElement("InvoiceLine");
   }

   protected
   BigDecimal multiplyRounded(BigDecimal mycant,BigDecimal pvpunit)
   {
     // For example, 2 × 1.255 = 2.510 and 3 × 0.335 = 1.005, which rounds HALF_UP to 1.01.
     return mycant.multiply(pvpunit).setScale(2,RoundingMode.HALF_UP);
   }

   private
   BigDecimal applyDiscount(BigDecimal totalcost,BigDecimal dto)
   {
     // dto is a percentage; a zero rate leaves the cost unchanged apart from rounding to cents.
     if (dto.signum()==0) return totalcost.setScale(2,RoundingMode.HALF_UP);
     return totalcost.multiply(Constants.HUNDRED.subtract(dto)).divide(Constants.HUNDRED,2,RoundingMode.HALF_UP);
   }

   private
   void writeLineWithholding(BigDecimal tpvp)
   {
     final BigDecimal tipoiva=query.getBigDecimal("PORRET");
     if (tipoiva.signum()!=0)
     {
       // For example, a line amount of 27.02 at 15% gives 4.053, rounded to 4.05.
       final BigDecimal ris=tpvp.multiply(tipoiva).divide(Constants.HUNDRED,2,RoundingMode.HALF_UP);
       writeTaxWithheld(tpvp,tipoiva,ris);
     }
   }

   private
   void writeLineTaxes(BigDecimal tpvp,Integer inumlin)
   {
     // The line gets a surcharge only when at least one slot of the whole invoice has a nonzero
     // RECIMP.
     boolean hasre=false;
     for (int i=1; i<=5 && !hasre; i++)
       if (query.getBigDecimal("RECIMP"+i).signum()!=0) hasre=true;
     final String mytaxtype=getTaxType();
     BigDecimal tipoiva=Constants.ZERO,
                tipore=Constants.ZERO,
                cost=Constants.ZERO,
                wcost=Constants.ZERO;
     if (inumlin!=null)
     {
       tipoiva=query.getBigDecimal("IVAPOR"+inumlin);
       tipore=query.getBigDecimal("RECPOR"+inumlin);
       // For example, a line amount of 100 with IVAPOR 21 gives 21.00, and with RECPOR 5.2 the
       // surcharge is 5.20.
       cost=tpvp.multiply(tipoiva).divide(Constants.HUNDRED,2,RoundingMode.HALF_UP);
       if (hasre) wcost=tpvp.multiply(tipore).divide(Constants.HUNDRED,2,RoundingMode.HALF_UP);
     }
     xml.startElement("TaxesOutputs");
     xml.startElement("Tax");
     writeTax(mytaxtype,tipoiva,tpvp,cost);
     // The surcharge is written only when it is nonzero, inside the same Tax element.
     if (wcost.signum()!=0) writeEquivalenceSurcharge(tipore,wcost);
     xml.endElement("Tax");
     xml.endElement("TaxesOutputs");
   }

   /**
    * The totalcost argument is written as the discount amount, not as a cost.
    */
   protected
   void writeDiscount(BigDecimal pct,BigDecimal totalcost,String reason)
   {
     xml.startElement("Discount");
       xml.element("DiscountReason",reason);
       xml.element("DiscountRate",pct);
       xml.element("DiscountAmount",totalcost);
     xml.endElement("Discount");
   }

   private
   void writePaymentDetails(Integer icodigo,String icodigo2,Integer inumero)
   throws   SQLException
   {
     // Rows are the collections of this invoice, in the order of COBRO.
     if ( q3 == null )
      q3 = newQuery("SELECT C.FECHAVEN,C.IMPORTE,C.DOCUMENTO,P.TIPO FROM COBROSIVA,COBROS C,FORMASPAGO P WHERE COBRO=C.CODIGO AND C.FORMAPAGO=P.CODIGO ORDER BY ANYO,SERIE,NUMERO,COBRO INDEX ANYO=?,SERIE=?,NUMERO=?");
     { int i=1;
       q3.set(i++,icodigo);
       q3.set(i++,icodigo2);
       q3.set(i++,inumero);
     }
     q3.run();
     // With no collections, PaymentDetails is left out.
     if (!q3.hasNext()) return;
     xml.startElement("PaymentDetails");
       for (; q3.hasNext(); q3.next())
       {
         xml.startElement("Installment");
           writeInstallment();
         xml.endElement("Installment");
       }
     xml.endElement("PaymentDetails");
   }

   private
   void writeInstallment()
   throws    SQLException
   {
     xml.element("InstallmentDueDate",q3.getDate("C.FECHAVEN").getYMD());
     // The amount is written as the query's string value, not as a BigDecimal.
     xml.element("InstallmentAmount",q3.getString("C.IMPORTE"));
     String paymentMeans;
     // When the client has FACEBANCO set, every installment uses code "04", whatever P.TIPO says.
     if (query.getInteger("C.FACEBANCO")!=null) paymentMeans="04";  // Transferencia.
     else switch (q3.getInt("P.TIPO"))
     {
       case 1: paymentMeans="02"; break;
       case 2: paymentMeans="03"; break;
       case 3: paymentMeans="12"; break;
       case 4: paymentMeans="09"; break;
       case 5: paymentMeans="01"; break;
       // A P.TIPO outside 1 to 5 throws AssertionError, which is not an SQLException.
       default: throw new AssertionError();
     }
     xml.element("PaymentMeans",paymentMeans);
     if ("04".equals(paymentMeans))
     {  // Transferencia.
       xml.startElement("AccountToBeCredited");
         writeBankAccount("B.","NCUENTA","Banco para transferencias Facturae");
       xml.endElement("AccountToBeCredited");
     }
     xml.element("PaymentReconciliationReference",q3.getString("C.DOCUMENTO"));
     if ("02".equals(paymentMeans))
     {  // Recibo domiciliado.
       final Object CODCLI=query.get("CONCOD");
       xml.startElement("AccountToBeDebited");
         // The debited account comes from the client's own CB. columns; the client code is
         // included in the error text.
         writeBankAccount("CB.","CUENTA","Cuenta bancaria por defecto del cliente "+CODCLI+".");
       xml.endElement("AccountToBeDebited");
     }
   }

   private
   void writeBankAccount(String n,String myitem,String msg)
   throws   SQLException
   {
     // The prefix n selects the B. or CB. columns, and myitem names the account-number column,
     // because the two tables name it differently (NCUENTA and CUENTA).
     String myiban=query.getString(n+"IBAN");
     final String myibancode=query.getString(n+"ENTIDAD");
     final String myibanval=query.getString(n+"SUCURSAL");
     final String myibanval2=query.getString(n+"DCONTROL");
     final String mycuenta=query.getString(n+myitem);
     String mybic=query.getString(n+"BIC");
     if (myiban==null) throw new SQLException("IBAN no definido: "+msg);
     if (myiban.length()<4) throw new SQLException("IBAN incorrecto: "+msg);
     // An IBAN of exactly four characters is taken as a prefix and completed with entity, branch,
     // control digits and account, which together must reach 24 characters (4 + 4 + 4 + 2 + 10). A
     // longer IBAN is used as it is.
     if (myiban.length()==4)
     {
       if (myibancode!=null) myiban+=myibancode;
       if (myibanval!=null) myiban+=myibanval;
       if (myibanval2!=null) myiban+=myibanval2;
       if (mycuenta!=null) myiban+=mycuenta;
       if (myiban.length()!=24) throw new SQLException("IBAN incorrecto: "+msg);
     }
     xml.element("IBAN",myiban);
     if (mybic!=null)
     {
       while (mybic.length()<11) mybic+="X";
       xml.element("BIC",mybic);
     }
   }

   private
   void writeLegalLiterals()
   {
     // The legal text comes from the series; a null or blank text writes no LegalLiterals.
     String mv=query.getString("S.TXTLEGAL");
     if (mv==null) return;
     mv=TextUtil.trimWhitespace(mv);
     if (mv.isEmpty()) return;
     xml.startElement("LegalLiterals");
     final StringBuilder tb=new StringBuilder();
     // The tokenizer also returns the delimiters, so spaces and newlines arrive as tokens. Tabs
     // become spaces. A newline, or a token that would push the piece past 250 characters, starts
     // a new LegalReference.
     for (StringTokenizer tokens=new StringTokenizer(mv," \t\n",true); tokens.hasMoreTokens(); )
     { String tok=tokens.nextToken();
       if ("\t".equals(tok)) tok=" ";
       if ("\n".equals(tok) || tb.length()+tok.length()>250)
         writeLegalReference(tb);
       // No empezar una referencia con un salto de línea o un espacio.
       if (tb.length()>0 || !"\n".equals(tok) && !" ".equals(tok)) tb.append(tok);
     }
     if (tb.length()>0) writeLegalReference(tb);
     xml.endElement("LegalLiterals");
   }

   private
   void writeLegalReference(StringBuilder tb)
   {
     xml.element("LegalReference",tb.toString());
     // Clears the buffer so the next piece starts empty.
     tb.setLength(0);
   }

   /**
    * Hook called after the TBAI text and before the payment observations; the caller adds no
    * separator before what it appends.
    */
   protected
   void appendExtraInformation(StringBuilder sb)
   {
   }

   private
   void writeAdditionalData()
   {
     final StringBuilder sb=new StringBuilder();
     // T.TBAI is read only when TicketBAI mode was detected for the connection.
     if (tbaiEnabled)
     {
       final String mv=query.getString("T.TBAI");
       if (mv!=null) sb.append(mv);
     }
     appendExtraInformation(sb);
     { // Observaciones de la forma de pago.
       final String mv=query.getString("P.OBSERV");
       if (mv!=null)
       { final String s=TextUtil.trimWhitespace(mv);
         if (!s.isEmpty())
         {  // Separar del texto anterior.
            if (sb.length()>0) sb.append('\n');
            sb.append(s);
         }
       }
     }
     // The combined text is cut to 2500 characters, and AdditionalData is left out when it is
     // empty.
     if (sb.length()>2500) sb.setLength(2500);
     if (sb.length()>0)
     {
       xml.startElement("AdditionalData");
         xml.element("InvoiceAdditionalInformation",sb.toString());
       xml.endElement("AdditionalData");
     }
   }

   private
   void writeTotalGrossAmount(BigDecimal[] tbis,BigDecimal tcargos)
   {
     // Gross total = line amounts + general charges.
     xml.element("TotalGrossAmount",sumAmounts(tbis).add(tcargos));
   }

   protected
   BigDecimal sumAmounts(BigDecimal[] tbis)
   {
     // Starts at zero, so an empty array sums to zero.
     BigDecimal tbi=Constants.ZERO;
     for (BigDecimal value: tbis) tbi=tbi.add(value);
     return tbi;
   }

   private
   void writeTotalGrossBeforeTaxes(BigDecimal[] tbis,BigDecimal tdescuentos,BigDecimal tcargos)
   {
     xml.element("TotalGrossAmountBeforeTaxes",sumAmounts(tbis).subtract(tdescuentos).add(tcargos));
   }

   private
   BigDecimal writeTotalTaxOutputs()
   {
     // Adds all five IVAIMP and RECIMP values; the sum is returned for the check in writeTotals.
     BigDecimal tot=Constants.ZERO;
     for (int i=1; i<=5; i++)
     {
       tot=tot.add(query.getBigDecimal("IVAIMP"+i)).add(query.getBigDecimal("RECIMP"+i));
     }
     xml.element("TotalTaxOutputs",tot);
     return tot;
   }

   private
   void writeTotalTaxesWithheld()
   {
     BigDecimal mywcost=query.getBigDecimal("IMPRET");
     xml.element("TotalTaxesWithheld",mywcost);
   }

   private
   void writeTotals(BigDecimal tfac,BigDecimal[] tbis,BigDecimal tdescuentos,BigDecimal tcargos,BigDecimal timpuestos)
   throws    SQLException
   {
     BigDecimal mywcost=query.getBigDecimal("IMPRET");
     BigDecimal myspli=query.getBigDecimal("SUPLIDOS");
     BigDecimal tot=sumAmounts(tbis).subtract(tdescuentos).add(tcargos).add(timpuestos).subtract(mywcost);
     // A mismatch between the subclass amounts and the stored bases stops the build.
     if (tfac.compareTo(tot)!=0) throw new SQLException("Error al calcular el total factura.");
     xml.element("InvoiceTotal",tot);
     writeReimbursableExpenses(myspli);
     writeFinancialExpenses();
     xml.element("TotalOutstandingAmount",tot);
     // As in the file header, SUPLIDOS is added only to the executable amount.
     xml.element("TotalExecutableAmount",tot.add(myspli));
     if (myspli.signum()!=0) xml.element("TotalReimbursableExpenses",myspli);
   }

   private
   void writeReimbursableExpenses(BigDecimal myspli)
   {
     if (myspli.signum()!=0)
     {  // Expedientes con suplidos
       // The outer element is the list and the inner one, with the same name, is its single entry.
       xml.startElement("ReimbursableExpenses");
         xml.startElement("ReimbursableExpenses");
         xml.element("ReimbursableExpensesAmount",myspli);
         xml.endElement("ReimbursableExpenses");
       xml.endElement("ReimbursableExpenses");
     }
   }

   private
   void writeFinancialExpenses()
   {
     // GASTOSF is written only when nonzero; it is already part of the total through computeTotal.
     BigDecimal messaure=query.getBigDecimal("GASTOSF");
     if (messaure.signum()!=0) xml.element("TotalFinancialExpenses",messaure);
   }

   private
   String  prefixTaxId(String countryCode,String taxId,String msg)
   throws   SQLException
   {
     // Both the country and the tax id are required. The prefix is added only when the tax id does
     // not already start with the country code.
     if (countryCode==null)
       throw new SQLException("No se ha indicado: código del país "+msg);
     else if (taxId==null)
       throw new SQLException("No se ha indicado: DNI o CIF "+msg);
     else if (!taxId.startsWith(countryCode))
       return countryCode+taxId;
     else
       return taxId;
   }

   private
   String  joinAddress(String address,String address2,String msg)
   throws    SQLException
   {
     if (address==null)
       throw new SQLException("No se ha indicado: "+msg);
     else if (address2==null)
       return address;
     // The second line is joined with a space and the result is cut to 80 characters; a first line
     // on its own is not shortened.
     String s=address+" "+address2;
     if (s.length()>80) s=s.substring(0,80);
     return s;
   }

   private
   String  provinceName(String mv,String msg)
   throws    SQLException
   {
     if (mv==null) throw new SQLException("No se ha indicado: provincia "+msg);
     // Provinces longer than 20 characters keep their first 20.
     return mv.length()>20? mv.substring(0,20): mv;
   }

   private
   String  countryCodeAlpha3(String countryCode)
   throws   SQLException
   {
     // A null country is taken as Spain.
     if (countryCode==null) return "ESP"; // Asumir España.
     if (ps==null)
     {
       String q="SELECT ALFA3 FROM PAISES WHERE CODIGO=?";
       ps=prepareStatement(q);
     }
     ps.setObject(1,countryCode);
     final ResultSet resultSet=ps.executeQuery();
     // A code missing from PAISES fails the build rather than writing an empty country.
     if (!resultSet.next())
       throw new SQLException("No se ha encontrado el país: "+countryCode);
     return resultSet.getString(1);
   }

   private
   String  requireText(String mv,String msg)
   throws   SQLException
   {
     // Only null is rejected; an empty string passes.
     if (mv==null) throw new SQLException("No se ha indicado: "+msg);
     return mv;
   }

   private
   String  getTaxType()
   {
     // The series value takes precedence over the PARIVA default.
     String mytaxtype=query.getString("S.TAXTYPE");
     if (mytaxtype==null) mytaxtype=taxType;
     return mytaxtype;
   }

   private
   BigDecimal computeTotal()
   {
     // BASEEX + GASTOSF − IMPRET plus each slot's base, tax and surcharge; SUPLIDOS is left out
     // and added only to the executable amounts.
     BigDecimal tfac=query.getBigDecimal("BASEEX").add(query.getBigDecimal("GASTOSF")).subtract(query.getBigDecimal("IMPRET"));
     for (int i=1; i<=5; i++)
     {
       tfac=tfac.add(query.getBigDecimal("IVABIM"+i)).add(query.getBigDecimal("IVAIMP"+i)).add(query.getBigDecimal("RECIMP"+i));
     }
     return tfac;
   }

   /**
     Devuelve null si no hay registro en PARKEYSTORE o no hay contraseña
   */
   private
   XmlSigner createSigner(byte[] password)
   throws   SQLException
   {
     // The statement is closed by try-with-resources, and any exception, including one from
     // ClientIdentity, is wrapped by SystemInfo.wrapException.
     try (final Statement st=createStatement())
     {
       final ResultSet resultSet=st.executeQuery("SELECT KEYSTORE,PASSWD FROM PARKEYSTORE WHERE CODIGO=1");
       if (!resultSet.next()) return null;
       final byte[] ks=resultSet.getBytes("KEYSTORE");
       // A password passed by the caller takes priority over the stored PASSWD.
       if (password==null) password=resultSet.getBytes("PASSWD");
       if (password==null) return null;
       // The policy reference and its digest are fixed values, handed to XmlSigner together with
       // the algorithm name.
       final String      policyUrl="http://www.facturae.es/politica_de_firma_formato_facturae/politica_de_firma_formato_facturae_v3_1.pdf";
       final String policyDigestValue="Ohixl6upD6av8N7pEvDABhEL6hM=";
       ClientIdentity ci=new ClientIdentity(ks,password);
       return new XmlSigner(ci,policyUrl,policyDigestValue,"SHA1");
     }
     catch (Exception e) { throw SystemInfo.wrapException(e); }
   }

   private
   byte[] serializeXml(XmlBuilder xml)
   throws   SQLException
   {
     try
     {
       // When signing, the invoice's FECHAREG and HORAREG from the main query are passed to the
       // signer.
       if (signer!=null)
       {
         final XDate xdate=query.getDate("FECHAREG");
         final XTime xtime=query.getTime("HORAREG");
         return signer.sign(xml,xdate,xtime);
       }
       final ByteArrayOutputStream bos=new ByteArrayOutputStream();
       // The unsigned path encodes the field xml as UTF-8; buildFacturae passes that same field,
       // so both paths use one builder. The writer is closed before toByteArray so that all
       // characters are flushed.
       try (final OutputStreamWriter writer=new OutputStreamWriter(bos,StandardCharsets.UTF_8))
       {
         writer.write(this.xml.toString());
       }
       return bos.toByteArray();
     }
     catch (Exception e) { throw SystemInfo.wrapException(e); }
   }

   /**
    * Runs inside the Items element after the main query is loaded, so it can read query and call
    * writeInvoiceLine.
    */
   protected
   abstract
   void prepareInvoice(Integer icodigo,String icodigo2,Integer inumero)
   throws   SQLException;

   /**
    * Each element is a line's gross amount; they are summed for the gross totals and passed to
    * getGeneralDiscounts.
    */
   protected
   abstract
   BigDecimal[] getLineGrossAmounts();

   /**
    * Added to the summed line amounts in both gross totals and in the final total.
    */
   protected
   abstract
   BigDecimal getGeneralCharges();

   /**
    * Receives the same array that getLineGrossAmounts returned; the result is subtracted before
    * taxes.
    */
   protected
   abstract
   BigDecimal getGeneralDiscounts(BigDecimal[] tbis);

   /**
    * Null or blank text adds no extra line.
    */
   protected
   abstract
   String getExtraItemDescription();

   @Override
   public
   SQLRow nextRow()
   {
     // Returns the row once per executeBatch; later calls return null until the next batch.
     final boolean  isrow=result;
     result=false;
     return isrow?row:null;
   }

   @Override
   public
   void close()
   {
     // Closes every query and the prepared statement and sets those fields to null, so a later
     // invoice rebuilds them on first use.
     xml.reset();
     closeQuietly(query);
     query=null;
     closeQuietly(q);
     q=null;
     closeQuietly(q2);
     q2=null;
     closeQuietly(q3);
     q3=null;
     closeQuietly(ps);
     ps=null;
     closeQuietly(companyInfo);
   }

}
