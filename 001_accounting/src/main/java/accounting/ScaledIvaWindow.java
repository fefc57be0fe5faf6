package accounting;

/**
 * Frame hosting the {@link ScaledIvaConfigPanel}.
 */
public class ScaledIvaWindow extends BaseFrame {

    /** Movement level read from the accounting configuration. */
    final int accountLength;

    /**
     * Creates the frame and attaches its panel.
     *
     * @param connection application context
     * @param settings   accounting configuration
     */
    public ScaledIvaWindow(AppContext connection, AccountingParams settings) {
        super(connection);
        // Assigned before the panel is built, so the panel's constructor can already read it from
        // this window.
        this.accountLength = settings.getMovementLevel();
        new ScaledIvaConfigPanel(this);
    }
}
