package accounting;

/** Memoria abreviada: como la de PYMES, imprime el informe MemoriaAbreviada. */
public class AbridgedMemoryAction extends SmeMemoryAction {

	public AbridgedMemoryAction(AppContext app, AccountingParams params) {
		super(app, "Memoria abreviada", "MemoriaAbreviada");
	}
}
