/*
 * Edits the terms of formula-type balance epigraphs. A view-only master editor on BALANEPI picks
 * the epigraph by balance, group and code. A Browser on BALEPISUM, tied to it with setMaster,
 * lists and edits that epigraph's terms. Each term is checked against BALANEPI before it is
 * accepted.
 */
package accounting;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.ConstantValue;

/**
 * Sumandos de los epígrafes de tipo fórmula (BALEPISUM): se elige el epígrafe (balance, grupo y código) y se le
 * añaden los epígrafes del mismo balance y grupo cuyo saldo suma, o resta si su código va precedido de '-'
 * (RatioLineReader). La fila del epígrafe solo se consulta: los epígrafes se mantienen en la ventana de balances.
 */
public class BalanceSumsForm extends BaseFrame {

	public BalanceSumsForm(AppContext context) {
		super(context);
		setResizable(true);
		PanelBase epigraph = new PanelBase(this, "BALANEPI", "Balances - Sumandos de epígrafes");
		NumberField balance = new NumberField(3);
		TextField balanceName = new TextField(40), group = new TextField(1), code = new TextField(15), name = new TextField(40);
		code.setAutoFormat(false);
		balanceName.setEnabled(false);
		name.setEnabled(false);
		Record record = epigraph.getRecord();
		// TIPO is bound to the constant 'F' instead of a field, so the epigraph record always
		// carries the formula type.
		record.bind("TIPO", new ConstantValue("F"));
		record.bind("BALANCE", balance);
		record.bind("GRUPO", group);
		record.bind("EPIGRAFE", code);
		record.bind("NOMBRE", name);
		epigraph.setKey("BALANCE,GRUPO,EPIGRAFE");
		epigraph.useIndex("BALANCE,GRUPO,EPIGRAFE", "BalEpiTipo");
		epigraph.addCodeLookup(balance, balanceName, "BALANCES", "Balance");
		epigraph.setViewOnly(true);

		Browser terms = new Browser(this, "BALEPISUM", "Sumandos de epígrafes");
		TextField term = new TextField(11);
		term.setAutoFormat(false);
		// BALANCE, GRUPO and EPIGRAFE have no component: they are the epigraph's key inside the
		// term row, whose full key adds SUMANDO.
		terms.getRecord().addField("BALANCE");
		terms.getRecord().addField("GRUPO");
		terms.getRecord().addField("EPIGRAFE");
		terms.getRecord().bind("SUMANDO", term);
		terms.setKeyFields("BALANCE,GRUPO,EPIGRAFE,SUMANDO");
		terms.setMaster(epigraph);
		terms.setRequired(term, "Sumando");
		terms.addValidation(term, () -> {
			// One leading '-' marks a subtracted term and is stripped before checking, so '-1.2.3'
			// is looked up as '1.2.3'. Comparing the stripped part with the code rejects both 'X'
			// and '-X' on epigraph X.
			String part = term.getText().startsWith("-") ? term.getText().substring(1) : term.getText();
			if (part.equals(code.getText()))
				throw new ValidationException("Un epígrafe no puede sumarse a sí mismo.");
			// Only the existence of the epigraph in the same balance and group is checked. The
			// TIPO read is not tested, so this check accepts an epigraph of any type.
			try (PreparedStatement st = getConnection().prepareStatement("SELECT TIPO FROM BALANEPI WHERE BALANCE=? AND GRUPO=? AND EPIGRAFE=?")) {
				st.setObject(1, balance.getObject());
				st.setObject(2, group.getObject());
				st.setObject(3, part);
				ResultSet rs = st.executeQuery();
				if (!rs.next())
					throw new ValidationException("No existe el epígrafe " + part + " en el grupo " + group.getText() + " del balance.");
			}
		});
		terms.createColumns(10).addTextColumn("SUMANDO", "Sumando", 11, "BALANCE,GRUPO,EPIGRAFE,SUMANDO");

		FormPanel2 form = new FormPanel2();
		form.setBorder(new SectionBorder());
		form.addRow("Balance:", balance, balanceName);
		form.addCompactField("Grupo:", group);
		form.addLabel("   Epígrafe:");
		form.addComponent(code);
		form.addRow("Nombre:", name);
		FormPanel2 termForm = new FormPanel2();
		termForm.setBorder(new SectionBorder());
		termForm.addRow("Sumando:", term);
		terms.getPanel().add(termForm, BorderLayout.SOUTH);
		epigraph.getPanel().add(form, BorderLayout.NORTH);
		epigraph.getPanel().add(terms.getPanel(), BorderLayout.CENTER);
		setTitle("Balances - Sumandos de epígrafes");
	}
}
