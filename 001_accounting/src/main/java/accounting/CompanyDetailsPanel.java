package accounting;

/** Lista de las empresas (EMPRESAS) de la ventana de empresas; la elegida se muestra en sus campos. */
class CompanyDetailsPanel extends Browser {

	CompanyDetailsPanel(CompaniesForm owner) {
		super(owner, "EMPRESAS", "Empresas");
		Record record = getRecord();
		record.bind("CODIGO", owner.code);
		record.bind("NOMBRE", owner.name);
		setKeyFields("CODIGO");
		addSearchFields("CODIGO,NOMBRE");
		setRequired(owner.name, "Nombre");
		ColumnSet columns = createColumns(12);
		columns.addNumberColumn("CODIGO", " Código ", 4, "CODIGO");
		columns.addTextColumn("NOMBRE", "Nombre", 40, "NOMBRE,CODIGO");
		columns.addColumn("DNICIF", "DNI o CIF", 15);
		columns.addColumn("POBLACION", "Población", 25);
	}

	/** Solo las empresas del filtro (todas si es null). */
	public void setFilter(EntityFilter filter) {
		getTable().setFilter(filter == null ? null : filter.condition);
	}

	/** Lee la lista y muestra la primera empresa. */
	public void load() {
		reloadList();
	}
}
