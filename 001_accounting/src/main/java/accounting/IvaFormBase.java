package accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

import lib.util.ValueHolder;

/**
 * Base class for IVA registration forms.
 */
public class IvaFormBase extends AbstractForm {

    /** Shared accounting configuration. */
    protected AccountingParams config;

    /** Totals summary panel. */
    protected SummaryPanel summary;

    /** Tabbed container of the form. */
    protected TabbedPane tabs = new TabbedPane();

    int rectificationTabIndex;

    /** Year of the record. */
    protected NumberField yearField = new NumberField(4);
    /** Series code of the record. */
    protected TextField seriesField = new TextField(2);
    /** Number within the series. */
    protected NumberField numberField = new NumberField(6);
    /** Invoice type letter. */
    ValueHolder typeHolder = new ValueHolder();

    /**
     * Subclass constructor.
     *
     * @param app       application context
     * @param config    shared accounting configuration
     */
    protected IvaFormBase(AppContext app, AccountingParams config) {
        super(app);
        this.config = config;
        setResizable(true);
    }

    /**
     * Shows the documents attached to the record (DOCIVAREP or DOCIVASOP: file name and contents) in the documents
     * tab of the summary, as a detail of the record's form.
     */
    protected <T extends Browser> T addDocuments(T attachments, PanelBase form) {
        // Attachments are linked to the master by ANYO, SERIE and NUMERO. The master form must
        // expose the same three key columns.
        FieldMap doc = attachments.getFieldMap();
        doc.addKey("ANYO");
        doc.addKey("SERIE");
        doc.addKey("NUMERO");
        doc.put("FICHERO", new TextField(60));
        doc.put("DATOS", new ValueHolder());
        attachments.setKey("ANYO,SERIE,NUMERO");
        attachments.setMaster(form);
        attachments.createListConfig(6).addTextColumn("FICHERO", "Documento", 60);
        // summary must already be assigned when this is called, because the documents panel is
        // taken from it.
        summary.getDocumentsPanel().add(attachments.getPanel(), java.awt.BorderLayout.CENTER);
        return attachments;
    }

    /**
     * Adds the invoice total column to a list definition.
     *
     * @param list              list definition under construction
     * @param addSurchargeBases whether recargo bases are added to the total
     */
    protected static void addTotalColumn(ListDefinition list, boolean addSurchargeBases) {
        defineTotalColumns(list.getColumns(), addSurchargeBases);
    }

    /**
     * Registers the columns needed for the invoice total and the summary
     * expression that adds the bases and quotas of the 5 IVA / recargo
     * groups, converted with the exchange rate.
     *
     * @param set  column set
     * @param flag whether recargo bases are added to the total
     */
    protected static void defineTotalColumns(ColumnSet set, boolean flag) {
        // Every column that the summary lambda reads must be registered here, or the record will
        // not carry it.
        set.addColumn( "CAMBIO" );
        set.addColumn( "BASERET" );
        set.addColumn( "PORRET" );
        for ( int i = 1; i <= 5; i++ ) {
            set.addColumn( "IVABIM" + i );
            set.addColumn( "IVAPOR" + i );
            set.addColumn( "RECBIM" + i );
            set.addColumn( "RECPOR" + i );
        }
        set.addColumn( "BASEEX" );
        set.addColumn( "GASTOSF" );
        // Example with CAMBIO 1: BASEEX 100, IVABIM1 200 at IVAPOR1 21 gives a quota of 42.00, and
        // RECBIM1 200 at RECPOR1 5.2 gives 10.40. The total is 352.40, or 552.40 when flag also
        // adds the recargo base.
        set.addSummary("Total factura", 9, 2, (Function<Record, Object>) r -> {
            var base = amountOf( r, "BASEEX" ).add( amountOf( r, "GASTOSF" ) );
            for ( int i = 1; i <= 5; i++ ) {
                var bim = amountOf( r, "IVABIM" + i );
                var rbim = amountOf( r, "RECBIM" + i );
                // Quotas are computed from the base after conversion and rounding, so rounding is
                // applied in the base currency.
                var quota = percentOf( r, bim, "IVAPOR" + i );
                var rquota = percentOf( r, rbim, "RECPOR" + i );
                base = base.add( bim ).add( quota ).add( rquota );
                if ( flag ) base = base.add( rbim );
            }
            return base;
        } );
    }

    /**
     * Reads an exchange-rate-scaled amount from a record field.
     *
     * @param r   source record
     * @param key field name
     * @return amount converted to base currency (2 decimals)
     */
    private static BigDecimal amountOf( Record r, String key ) {
        // The amount is converted first, then rounded half-up to 2 decimals. For example, 100 ×
        // 1.12345 = 112.345 becomes 112.35.
        return r.getDecimal( key )
                .multiply( r.getDecimal( "CAMBIO" ) )
                .setScale( 2, RoundingMode.HALF_UP );
    }

    /**
     * Computes the quota for a rate stored as a percentage.
     *
     * @param r    source record (for the percentage)
     * @param base base amount
     * @param key  percentage field name
     * @return percent amount (2 decimals)
     */
    private static BigDecimal percentOf( Record r, BigDecimal base, String key ) {
        // The result is rounded half-up at 2 decimals. For example, 33.33 × 21 / 100 = 6.9993
        // becomes 7.00.
        return base.multiply(r.getDecimal( key ))
                .divide(Constants.HUNDRED, 2, RoundingMode.HALF_UP);
    }

    /** @return active invoice type letter */
    protected String getType() {
        return (String) typeHolder.getObject();
    }

    /** @return whether the active type is R or X */
    protected boolean isRectificative() {
        var type = getType();
        // A null type is neither R nor X, so it returns false.
        return "R".equals( type ) || "X".equals( type );
    }

    /**
     * Accepts only when the first tab is selected; otherwise switches to it.
     */
    @Override
    public boolean validateForm() {
        if ( !super.validateForm() ) return false;

        // True is returned only while the first tab is selected. Otherwise the form switches to
        // it, focuses the series and refuses, so acceptance needs a second attempt from that tab.
        if ( tabs.getSelectedIndex() == 0 ) return true;

        tabs.setSelectedIndex( 0 );
        UiUtil.focus( seriesField );
        return false;
    }

}
