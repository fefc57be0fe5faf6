package accounting;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Consulta de los apuntes de una cuenta: la cuenta, que sólo se busca, con las sumas del ejercicio, el saldo y el
 * saldo repasado, y la lista de sus apuntes. Con doble clic en un apunte se abre su asiento; el botón de menú vuelve
 * a leer la cuenta.
 */
public class AccountPostingsForm extends BaseFrame {

	final PanelBaseAlt account;
	final Browser postings;
	private final DecimalField debit = new DecimalField(11, 2, true), credit = new DecimalField(11, 2, true);
	private final DecimalField balance = new DecimalField(11, 2, true), reviewed = new DecimalField(11, 2, true);

	public AccountPostingsForm(AppContext context, AccountingParams params) {
		this(context, params, "Consulta de apuntes");
	}

	AccountPostingsForm(AppContext context, AccountingParams params, String title) {
		super(context);
		setResizable(true);
		account = new PanelBaseAlt(this, "CUENTAS", title) {
			@Override
			public void afterLoad() {
				showSums();
			}

			@Override
			public void afterClear() {
				showSums();
			}

			@Override
			public void extraAction() {
				extra();
			}
		};
		postings = new Browser(this, "APUNTES", "Apuntes de la cuenta") {
			@Override
			public void refreshData() {
				try {
					if (!isNew())
						postingChosen();
				} catch (Exception ex) {
					showError(ex);
				}
			}
		};
		FormPanel2 form = account.addCodeAndName(new TextField(params.getMovementLevel()), new TextField(40), postings.getPanel());
		account.setViewOnly(true);
		account.useIndex("CODIGO", "CUENTASMOV");
		for (DecimalField sum : new DecimalField[] { debit, credit, balance, reviewed })
			sum.setEnabled(false);
		form.addRow("Debe:", debit, "  Haber:", credit);
		form.addRow("Saldo:", balance, "  Repasado:", reviewed);
		for (String column : new String[] { "CUENTA", "ASIENTO", "LINEA", "FECHA", "CONCEP", "DOCUM", "ESDEBE", "VALOR", "REPASO", "OBSERV" })
			postings.getRecord().addColumn(column);
		postings.setKeyFields("CUENTA,ASIENTO,LINEA");
		postings.setMaster(account);
		postings.setViewOnly(true);
		ColumnSet list = postings.createColumns(12);
		list.addDateColumn("FECHA", "Fecha");
		list.addNumberColumn("ASIENTO", "Asiento", 6);
		list.addNumberColumn("LINEA", "Línea", 3);
		list.addNumberColumn("CONCEP", "Concepto", 4);
		list.addTextColumn("DOCUM", "Documento", 12);
		list.addHiddenColumn("ESDEBE");
		list.addHiddenColumn("VALOR");
		list.addComputedColumn("Debe", 11, 2, r -> Boolean.TRUE.equals(r.get("ESDEBE")) ? r.get("VALOR") : null);
		list.addComputedColumn("Haber", 11, 2, r -> Boolean.TRUE.equals(r.get("ESDEBE")) ? null : r.get("VALOR"));
		list.addCheckColumn("REPASO", "Repasado");
		list.addTextColumn("OBSERV", "Observaciones", 30);
	}

	/** Doble clic en el apunte de la lista: abre su asiento. */
	void postingChosen() throws Exception {
		Record key = new Record();
		key.put("CODIGO", postings.getRecord().get("ASIENTO"));
		getApp().openForm("ASIENTOS", key);
	}

	/** El botón de menú: vuelve a leer la cuenta y sus apuntes. */
	void extra() {
		try {
			account.load();
		} catch (Exception ex) {
			showError(ex);
		}
	}

	/** Sumas de la cuenta mostrada en el ejercicio, su saldo y el saldo de los apuntes repasados. */
	private void showSums() {
		BigDecimal[] sums = { null, null, null };
		if (!account.isNew())
			try (PreparedStatement st = getConnection().prepareStatement("SELECT " + AccountSums.columns(0, 13) + ",RDEBE-RHABER FROM CUENTAS WHERE CODIGO=?")) {
				st.setObject(1, account.getOriginal().get("CODIGO"));
				ResultSet rs = st.executeQuery();
				if (rs.next())
					sums = new BigDecimal[] { rs.getBigDecimal(1), rs.getBigDecimal(2), rs.getBigDecimal(3) };
			} catch (SQLException ex) {
				showError(ex);
			}
		debit.setObject(sums[0]);
		credit.setObject(sums[1]);
		balance.setObject(sums[0] == null ? null : sums[0].subtract(sums[1]));
		reviewed.setObject(sums[2]);
	}
}
