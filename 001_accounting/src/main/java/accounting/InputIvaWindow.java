package accounting;

/**
 * Frame hosting the input IVA configuration panel.
 */
public class InputIvaWindow extends BaseFrame {

    /** Accounting configuration. */
    AccountingParams settings;

    /**
     * Creates the frame and attaches the {@link InputIvaConfigPanel}.
     *
     * @param connection application context
     * @param settings   accounting configuration
     */
    public InputIvaWindow(AppContext connection, AccountingParams settings) {
        super(connection);
        this.settings = settings;
        new InputIvaConfigPanel(this);
    }
}
