package accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.ConstantValue;
import lib.util.CurrentSupplier;
import lib.util.XMap;

/**
 * Contactos (CONTACTOS) de todos los tipos: clientes, proveedores, acreedores, bancos y representantes. Su editor es el
 * de los formularios de cada tipo (CustomersForm...), que añaden los datos de la tabla del tipo.
 */
public class ContactsForm extends BaseFrame {

	public ContactsForm(AppContext context, AccountingParams params) {
		super(context);
		new Editor(this, params, null, "Contactos");
	}

	public static ListDefinition list(AppContext context, AccountingParams params) {
		return BankLookup.list(context, params, null);
	}

	/**
	 * Editor de los contactos de la tabla de un tipo (todos, eligiendo su tipo, si no hay tabla): nombre fiscal
	 * obligatorio, domicilio, país (su nombre pasa a PAIS), NIF, teléfono, e-mail y cuenta contable. Guarda con CALL
	 * FRM_PERSONAL (PersonnelForm), que comprueba el NIF y crea o modifica la fila de la tabla del tipo con las columnas de
	 * partner, que se leen de ella.
	 */
	static class Editor extends PanelBaseAlt {
		/** Columnas de la tabla del tipo, con la clave del contacto. */
		final Record partner = new Record();
		private final Record partnerDefaults = new Record();
		final FormPanel2 form = new FormPanel2();
		final FormPanel2 partnerForm = new FormPanel2();

		Editor(BaseFrame owner, AccountingParams params, String table, String title) {
			super(owner, "CONTACTOS", title);
			setFormName("FRM_PERSONAL");
			ComboField typeField = new ComboField(false);
			CurrentSupplier type = table == null ? typeField : new ConstantValue(PersonnelForm.typeOf(table));
			NumberField code = new NumberField(params.getCodeLength());
			TextField name = new TextField(40), tradeName = new TextField(40), address = new TextField(40), address2 = new TextField(40),
				postalCode = new TextField(8), city = new TextField(40), province = new TextField(40), country = new TextField(40),
				countryCode = new TextField(2, true), nif = new TextField(15, true), phone = new TextField(15), email = new TextField(60, 120),
				account = new TextField(params.getAccountLength()), accountName = new TextField(40);
			NifTypeField nifType = new NifTypeField();
			Record rec = getRecord();
			rec.put("TIPO", type);
			rec.bind("CODIGO", code);
			rec.bind("NOMBREF", name);
			rec.bind("NOMBREC", tradeName);
			rec.bind("DOMICILIO", address);
			rec.bind("DOMICILIO2", address2);
			rec.bind("CPOSTAL", postalCode);
			rec.bind("POBLACION", city);
			rec.bind("PROVINCIA", province);
			rec.bind("CODPAIS", countryCode);
			rec.bind("PAIS", country);
			rec.bind("TIPONIF", nifType);
			rec.bind("DNICIF", nif);
			rec.bind("TELEFONO1", phone);
			rec.bind("EMAIL", email);
			rec.bind("CUENTA", account);
			setKeyFields("TIPO,CODIGO");
			addSearchFields("CODIGO,NOMBREF,DNICIF");
			setRequired(code, "Código");
			setRequired(name, "Nombre");
			setDefault(nifType, 1);
			if (table != null) { // sin código, el 0, que no tiene fila: al pasar por el código vacío no se pierden los datos
				partner.put("TIPO", type);
				partner.put("CODIGO", (CurrentSupplier)() -> code.getObject() == null ? 0 : code.getObject());
				addLookup("TIPO,CODIGO", partner, table);
			}
			Record countryName = new Record();
			countryName.put("CODIGO", countryCode);
			countryName.put("NOMBRE", country);
			addLookup("CODIGO", countryName, "PAISES", "País");
			addCodeLookup(account, accountName, "CUENTAS", "Cuenta");
			accountName.setEnabled(false);
			setTypeColumn("TIPO");
			addSearchView("CODIGO", rec, table == null ? "CONTACTOS" : table, "CODIGO");

			form.setBorder(new SectionBorder());
			if (table == null) {
				typeField.addItem("Cliente", "C");
				typeField.addItem("Proveedor", "P");
				typeField.addItem("Acreedor", "A");
				typeField.addItem("Banco", "B");
				typeField.addItem("Representante", "R");
				setDefault(typeField, "C");
				form.addRow("Tipo:", typeField);
			}
			form.addRow("Código:", code);
			form.addRow("Nombre fiscal:", name);
			form.addRow("Nombre comercial:", tradeName);
			form.addRow("Domicilio:", address);
			form.addRow("", address2);
			form.addRow("Código postal:", postalCode, " Población:", city);
			form.addRow("Provincia:", province);
			form.addRow("País:", countryCode, country);
			form.addRow("Documento:", nifType, nif);
			form.addRow("Teléfono:", phone, " E-mail:", email);
			form.addRow("Cuenta:", account, accountName);
			partnerForm.setBorder(new SectionBorder());
			getPanel().add(form, BorderLayout.NORTH);
			getPanel().add(partnerForm, BorderLayout.CENTER);
			owner.setFocusComponents(name);
		}

		/** Columna de la tabla del tipo en el campo, con su valor en una fila nueva. */
		void addPartner(String column, CurrentSupplier field, Object value) {
			partner.put(column, field);
			partnerDefaults.put(column, value);
		}

		@Override
		public void afterClear() {
			for (String column : partnerDefaults.names())
				partner.set(column, partnerDefaults.get(column));
		}

		@Override
		public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
			XMap values = new XMap();
			for (String column : partnerDefaults.names())
				values.put(column, partner.get(column));
			setExtraData(values);
			super.save();
		}
	}
}
