/*
 * Writes the retention query result as CSV: a header line from the constructor, then one line per
 * advance call. The result mixes group rows with detail rows. A row with TIPORET sets the current
 * retention type, and a row with CONTIP sets the current party. Their values are cached in fields
 * and repeated on every following output line. Retention columns appear only for IVASOP, and
 * invoice columns only when FACTURAS is set. The header and advance test the same two flags, so
 * their columns line up.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Escribe cada linea del resultado de la consulta sobre retenciones hechas
 * o recibidas.
 */
class RetentionRows extends DelegatingWriter
{
    /**
     * Run once in the constructor; each advance call moves its cursor forward.
     */
    private SQLQuery query;

    /**
     * Incluye las columnas de retención (IVA soportado) y el detalle de
     * las facturas.
     */
    private boolean withRetention, withInvoices;

    /**
     * Tipo de retención y sujeto en curso: cliente, acreedor o proveedor.
     */
    private Object retentionType, retentionName,
        partyType, partyCode;

    /**
     * Cached party values, repeated on each line until the next row with CONTIP.
     */
    private String fiscalName, commercialName, taxId;
    private String address, postalCode, town, province, country;

    public RetentionRows(RetentionReport report,
            CsvWriter output, Connection conn, Record params)
        throws IOException, SQLException
    {
        super(output);
        this.withRetention = "IVASOP".equals(params.getString("TIPOIVA"));
        this.withInvoices = params.getBoolean("FACTURAS");
        // The query runs before the header is written, so a query failure stops construction
        // before any output.
        this.query = report.runQuery(conn, params);
        // Encabezado de los campos.
        if (withRetention)
        {
            write("Tipo retención");
            write("Nombre tipo retención");
            write("Tipo sujeto");
        }
        write("Código");
        write("Nombre fiscal");
        write("Nombre comercial");
        write("DNI o CIF");
        write("Domicilio");
        write("Código postal");
        write("Población");
        write("Provincia");
        write("País");
        if (withInvoices)
        {
            write("Año");
            write("Serie");
            write("Número");
            write("Fecha registro");
            write("Documento");
            write("Fecha documento");
        }
        write("Base");
        write("Porcentaje");
        write("Importe");
        // Ends the header line.
        finish();
    }

    @Override
    public boolean advance() throws IOException
    {
        // Returning false ends the export.
        if (!query.hasNext())
        {
            // No quedan más registros.
            return false;
        }
        // A retention group row is consumed without being written; its values then apply to the
        // lines that follow.
        if (query.get("TIPORET") != null)
        {
            // Nuevo tipo de retención.
            retentionType = query.get("TIPORET");
            retentionName = query.get("NOMBRE");
            if (retentionName == null)
            {
                // Placeholder text written when the type has no name.
                retentionName = "TIPO DE RETENCIÓN NO ASIGNADO";
            }
            query.next();
        }
        if (query.get("CONTIP") != null)
        {
            // Nuevo cliente, acreedor o proveedor.
            partyType = query.get("CONTIP");
            partyCode = query.get("CONCOD");
            fiscalName = query.getString("NOMBREF");
            commercialName = query.getString("NOMBREC");
            taxId = query.getString("DNICIF");
            address = query.getString("DOMICILIO");
            // Joins both address parts: DOMICILIO "A" and DOMICILIO2 "B" give "A B". A null first
            // part gives "B", and both null leave address null.
            if (address != null && query.get("DOMICILIO2") != null)
            {
                address += " ";
            }
            if (query.get("DOMICILIO2") != null)
            {
                address = (address == null ? "" : address) + query.get("DOMICILIO2");
            }
            postalCode = query.getString("CPOSTAL");
            town = query.getString("POBLACION");
            province = query.getString("PROVINCIA");
            country = query.getString("PAIS");
            // Without invoice detail, the amounts on the party row itself are written. With
            // detail, the cursor moves to the first invoice row.
            if (withInvoices)
            {
                query.next();
            }
        }
        // Escribe los valores correspondientes al registro actual.
        if (withRetention)
        {
            // Same condition and order as the header's retention columns.
            write(retentionType);
            write(retentionName);
            write(partyType);
        }
        // Vuelca los valores comunes.
        write(partyCode);
        write(fiscalName);
        write(commercialName);
        write(taxId);
        write(address);
        write(postalCode);
        write(town);
        write(province);
        write(country);
        if (withInvoices)
        {
            // Campos de la factura.
            write(query.get("ANYO"));
            write(query.get("SERIE"));
            write(query.get("NUMERO"));
            write(query.get("FECHAREG"));
            write(query.get("DOCUMENTO"));
            write(query.get("FECHADOC"));
        }
        write(query.get("BASE"));
        write(query.get("PORCENT"));
        write(query.get("IMPORTE"));
        finish();
        // Moves past the written row, so the next call starts from the following row.
        query.next();
        return true;
    }

}
