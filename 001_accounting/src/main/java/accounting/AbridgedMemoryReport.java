package accounting;

/** Memoria abreviada: las mismas notas a las cuentas anuales (MemoriaNotes) con los datos de CALL MEMORIA_ABREVIADA. */
public class AbridgedMemoryReport extends ReportDocument {

	public AbridgedMemoryReport(AppContext owner, AccountingParams params) {
		super(owner, params, "Memoria abreviada", "MEMORIA_ABREVIADA");
	}
}
