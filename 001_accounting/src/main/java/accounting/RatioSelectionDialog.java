/*
 * Collects a date range and a list of ratio codes for the owning RatioSummary. The two dates are
 * bound to the parameter record as FECHAINI and FECHAFIN. They start at
 * context.ratioSource.periodDate(0) and periodDate(12), and a validator rejects dates outside
 * those same bounds. Each grid row proposes a code, resolves it through a RATIOS lookup, and drops
 * the code when no name is filled in. checkParameters validates the grid rows after the inherited
 * checks, and getRatioCodes then reads the chosen codes in row order.
 */
package accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

class RatioSelectionDialog extends JobFrame
{
    /**
     * Owner whose ratioSource supplies the date bounds used both for the defaults and for
     * validation.
     */
    final RatioSummary context;
    private DateField startDate = new DateField();
    private DateField endDate = new DateField();
    /**
     * Field initializers run after the super(container) call, so getDataContext() is called once
     * the JobFrame part is built.
     */
    private FormPanel ratioGrid = new FormPanel(getDataContext());

    RatioSelectionDialog(RatioSummary container)
    {
        super(container);
        this.context = container;
        setResizable(true);
        setupGrid();
        buildLayout();
    }

    private void setupGrid()
    {
        ratioGrid.addCodeColumn("CODIGO", " Ratio ", 3);
        ratioGrid.addTextColumn("NOMBRE", "Nombre", 40);
        ratioGrid.setRowInitializer(record ->
        {
            TextField codeField = (TextField) record.getField("CODIGO");
            TextField nameField = (TextField) record.getField("NOMBRE");
            // Propone el código siguiente al de la última fila.
            codeField.addFocusCheck((Boolean forward) ->
            {
                // Acts only when moving forward into a row whose code and name are both empty. If
                // the last row has code 7, the new code is proposed as 8. An empty grid (lastRow
                // -1) or a null last code leaves the field blank.
                if (forward && codeField.getObject() == null
                    && nameField.getObject() == null)
                {
                    int lastRow = ratioGrid.getRowCount() - 1;
                    if (lastRow >= 0)
                    {
                        Integer lastCode = (Integer) ratioGrid.getCell(lastRow, "CODIGO");
                        if (lastCode != null)
                        {
                            codeField.setValue(lastCode + 1);
                        }
                    }
                }
                // Returning true lets focus move on in every case.
                return true;
            });
            ratioGrid.addLookup("CODIGO", record,
                "RATIOS", "Ratio", false);
            // Added after the lookup, this check clears the code when focus moves forward while
            // the name is still empty.
            codeField.addFocusCheck((Boolean forward) ->
            {
                if (forward && nameField.getObject() == null)
                {
                    codeField.setValue(null);
                }
                return true;
            });
        });
        Record rec = getParameters();
        rec.bind("FECHAINI", startDate);
        rec.bind("FECHAFIN", endDate);
        // Defaults are the same bounds that checkDateRange enforces, so an untouched dialog passes
        // validation.
        setInitialDate(startDate, context.ratioSource.periodDate(0));
        setInitialDate(endDate, context.ratioSource.periodDate(12));
        addValidator(this::validateDates);
    }

    private void validateDates()
    {
        // The start date is checked first, and the first failure throws, so the end date is not
        // checked after it.
        checkDateRange("inicio", this.startDate.getSelectedDate());
        checkDateRange("fin", this.endDate.getSelectedDate());
    }

    /**
     * Comprueba que la fecha está entre las fechas límite de la fuente de ratios.
     */
    @SneakyThrows
    private void checkDateRange(String name, XDate date)
    {
        // Both bounds are inclusive: a date equal to periodDate(0) or periodDate(12) is accepted.
        if (!(date.compareTo(context.ratioSource.periodDate(0)) >= 0
                && date.compareTo(context.ratioSource.periodDate(12)) <= 0))
        {
            // SQLException is checked, and @SneakyThrows lets it escape a method that declares no
            // throws clause.
            throw new SQLException("La fecha " + name + " está comprendida entre "
                 + "'" + context.ratioSource.periodDate(0).getDMY() + "' y "
                 + "'" + context.ratioSource.periodDate(12).getDMY() + "'.");
        }
    }

    private void buildLayout()
    {
        FormPanel2 p1 = new FormPanel2();
        p1.setBorder(new SectionBorder());
        p1.addRow("Fecha inicio:", startDate);
        p1.addInline(" Fecha fin:", endDate);
        getContentPane().add(p1, BorderLayout.NORTH);
        getContentPane().add(ratioGrid, BorderLayout.CENTER);
    }

    @Override
    public void checkParameters()
        throws
            ValidationException,
            EOFException,
            FileNotFoundException,
            InterruptedIOException,
            UnsupportedEncodingException,
            SocketException
    {
        // Inherited parameter checks run first, so grid rows are validated only when those checks
        // pass.
        super.checkParameters();
        this.ratioGrid.validateRows();
    }

    final XArray getRatioCodes() throws SQLException
    {
        // An empty grid throws instead of returning an empty array; otherwise the codes come back
        // in grid row order.
        int n = ratioGrid.getRowCount();
        XArray result = new XArray(n);
        if (n == 0)
        {
            throw new SQLException("Al menos hay que seleccionar un ratio.");
        }
        for (int i = 0; i < n; i++)
        {
            result.add(ratioGrid.getCell(i, "CODIGO"));
        }
        return result;
    }

}
