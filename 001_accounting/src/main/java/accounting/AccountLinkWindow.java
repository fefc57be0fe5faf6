/*
 * Builds a resizable frame that holds three code fields and two tabs, each created with this
 * window as owner, and then has the account tab build its panel.
 */
package accounting;

public class AccountLinkWindow extends BaseFrame {

    AccountLinkTab accountTab;
    AccountSelectionTab accountSelectionTab;
    TextField balancesCode = new NumberField(3);
    TextField epigrafeCode = new TextField(15);
    TextField groupCode = new TextField(1);

    public AccountLinkWindow(AppContext ck) {
        super(ck);
        accountTab = new AccountLinkTab(this);
        accountSelectionTab = new AccountSelectionTab(this);
        accountTab.buildPanel();
        setResizable(true);
    }
}
