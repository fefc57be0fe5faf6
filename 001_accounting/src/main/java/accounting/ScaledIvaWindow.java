package accounting;

/**
 * Frame hosting the {@link ScaledIvaConfigPanel}.
 */
public class ScaledIvaWindow extends BaseFrame {

    /** Movement level read from the accounting configuration. */
    final int decimalPlaces;

    /**
     * Creates the frame and attaches its panel.
     *
     * @param connection application context
     * @param settings   accounting configuration
     */
    public ScaledIvaWindow(AppContext connection, AccountingParams settings) {
        super(connection);
        this.decimalPlaces = settings.getMovementLevel();
        new ScaledIvaConfigPanel(this);
    }
}
