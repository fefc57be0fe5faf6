package accounting;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Editor de un formato de impresión (las etiquetas y opciones de un documento): código y nombre, título,
 * logotipo y membrete, idioma, observaciones y pies. Las subclases añaden sus etiquetas en addFields,
 * sus valores por defecto en setupLabels y su presentación en buildMainPanel, y llaman a initialize.
 */
public class DetailFormBase extends PanelBaseAlt {
	protected final TextField codeField = new NumberField(2, false);
	protected final TextField nameField = new TextField(40);
	protected final TextField titleField = new TextField(30);
	protected final CheckBox titleOption = new CheckBox("Imprimir");
	protected final TextField logoField = new NumberField(2, false);
	protected final TextField logoNameField = new TextField(40);
	protected final TextField letterheadField = new NumberField(2, false);
	protected final TextField letterheadNameField = new TextField(40);
	protected final TextField copyField = new TextField(30);
	protected final TextField languageField = new TextField(2);
	protected final ComboField decimalComma = new ComboField(false);
	protected final TextArea notes = new TextArea();
	protected final TextArea footer1 = new TextArea();
	protected final TextArea footer2 = new TextArea();
	/** Paneles propios de la subclase bajo la cabecera y bajo los pies, o null. */
	protected JComponent extraHeader;
	protected JComponent extraFooter;

	public DetailFormBase(FormsHost owner, String table) {
		super(owner, table, owner.getTitle());
		decimalComma.addItem("Coma", true);
		decimalComma.addItem("Punto", false);
	}

	/** Enlaza los campos, pone sus valores por defecto y construye el formulario. */
	protected void initialize() {
		addFields(getRecord());
		setupLabels();
		setKeyFields("CODIGO");
		addSearchFields("CODIGO,NOMBRE");
		setRequired(nameField, "Nombre");
		setLookup(logoField, logoNameField, "LOGOTIPOS", "Logotipo");
		setLookup(letterheadField, letterheadNameField, "MEMBRETES", "Membrete");
		getPanel().add(buildMainPanel());
	}

	protected void addFields(Record fields) {
		fields.bind("CODIGO", codeField);
		fields.bind("NOMBRE", nameField);
		fields.bind("TITULO", titleField);
		fields.bind("XTITULO", titleOption);
		fields.bind("LOGOTIPO", logoField);
		fields.bind("MEMBRETE", letterheadField);
		fields.bind("COPIA", copyField);
		fields.bind("LENGUAJE", languageField);
		fields.bind("COMADECIMAL", decimalComma);
		fields.bind("OBSERV", notes);
		fields.bind("PIE1", footer1);
		fields.bind("PIE2", footer2);
	}

	protected void setupLabels() {
		setDefault(titleOption, true);
		setDefault(copyField, "COPIA");
		setDefault(languageField, "es");
		setDefault(decimalComma, true);
	}

	/** Código, nombre y título del formato. */
	protected JComponent buildTitlePanel() {
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder());
		panel.addInline("Código:", codeField);
		panel.addInline("  Nombre:", nameField);
		if (extraHeader == null)
			return panel;
		JPanel header = new JPanel(new BorderLayout());
		header.add(panel, BorderLayout.NORTH);
		header.add(extraHeader, BorderLayout.CENTER);
		return header;
	}

	/** Idioma y separador decimal; las subclases añaden sus formatos de fecha. */
	protected FormPanel2 buildDateFormatsPanel() {
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new SectionBorder("Localización"));
		panel.addRow("Lenguaje:", languageField);
		panel.addRow("Coma decimal:", decimalComma);
		return panel;
	}

	/** Texto de la copia y los dos pies. */
	protected JComponent buildTextsPanel() {
		BoxPanel panel = new BoxPanel(true);
		FormPanel2 copy = new FormPanel2();
		copy.addRow("Copia:", copyField);
		panel.add(copy);
		panel.add(new JLabel(" Pie 1:"));
		panel.add(footer1, 1);
		panel.add(new JLabel(" Pie 2:"));
		panel.add(footer2, 1);
		if (extraFooter != null)
			panel.add(extraFooter);
		return panel;
	}

	protected JComponent buildNotesPanel() {
		return notes;
	}

	/** Presentación del formulario: la de las subclases; aquí, el título y los textos. */
	protected JComponent buildMainPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(buildTitlePanel(), BorderLayout.NORTH);
		panel.add(buildTextsPanel(), BorderLayout.CENTER);
		return panel;
	}
}
