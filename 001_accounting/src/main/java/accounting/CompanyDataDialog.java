/*
 * Action that holds a company record and opens its editing frame when constructed.
 */
package accounting;

public class CompanyDataDialog extends BaseAction {

	Record record;

	public CompanyDataDialog(AppContext app, Record record) {
		super(app, "Datos de la empresa");
		this.record = record;
		new CompanyDataFrame(this);
	}

}
