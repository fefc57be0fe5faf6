package accounting;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XArray;

/**
 * Tarea de consulta del listado de retenciones.
 */
public class RetentionReport extends ReportJob
{
    AccountingParams params;

    public RetentionReport(AppContext context, AccountingParams params)
    {
        super(context, "Listado de retenciones");
        this.params = params;
        new RetentionParamsDialog(this);
    }

    @Override
    public SQLQuery createQuery(Connection conn, Record data)
            throws SQLException
    {
        // Seven fields are sent, TIPOIVA through TIPORET in the dialog's bind order. SELECCION and
        // the two name fields are left out.
        return createQueryWithFields(conn, data, 7);
    }

    /**
     * Devuelve el resultado del procedimiento almacenado cuyos dos primeros
     * argumentos figuran en el registro indicado.
     */
    SQLQuery runQuery(Connection conn, Record data)
            throws SQLException
    {
        // Only the first two fields are sent here, TIPOIVA and FACTURAS by bind order. The query
        // is already run when returned.
        SQLQuery query = createQueryWithFields(conn, data, 2);
        query.run();
        return query;
    }

    /**
     * Prepara la consulta con los primeros n campos del registro.
     */
    private SQLQuery createQueryWithFields(Connection conn, Record data, int n)
            throws SQLException
    {
        XArray params = new XArray(n);
        // Fields are read by index from 1 to n, so n = 7 reads fields 1 through 7.
        for (int i = 1; i <= n; i++)
        {
            params.add(data.getByIndex(i));
        }
        // All values go as one array into the single placeholder, not one placeholder each.
        SQLQuery result = new SQLQuery(conn, "CALL INF_RETENCIONES (?)");
        result.set(1, params);
        return result;
    }

    /**
     * Genera la cabecera del informe según el tipo de IVA.
     */
    @Override
    public PageSource createDefaultPage(Rectangle pageSize,
            Connection conn, Record params)
    {
        String subtitle;
        if ("IVAREP".equals(params.getString("TIPOIVA")))
        {
            subtitle = "IVA repercutido";
        }
        else if ("IVASOP".equals(params.getString("TIPOIVA")))
        {
            subtitle = "IVA soportado";
        }
        else
        {
            // Any IVA type other than IVAREP or IVASOP, including a blank one, ends here.
            throw new AssertionError();
        }
        return new HeaderedPage(pageSize, getAppTitle(),
                "Listado de retenciones - " + subtitle);
    }

    /**
     * Genera las páginas del listado.
     */
    @Override
    public PageSource createPage(Rectangle pageSize, Connection conn, Record data)
        throws SQLException
    {
        return new RetentionPages(this, pageSize, conn, data);
    }

    /**
     * Exporta el resultado de la consulta por filas.
     */
    @Override
    public DelegatingWriter createExporter
        (CsvWriter output, Connection conn, Record params)
            throws IOException, SQLException
    {
        return new RetentionRows(this, output, conn, params);
    }

}
