package accounting;

/** Cómo se imprime un informe: la impresora (parte de su nombre; null, la predeterminada), si se pregunta antes y si se ajusta a la hoja. */
public class PrintSettings {
	final String printer;
	final boolean alwaysAsk;
	final boolean fitToPage;

	public PrintSettings(String printer, boolean alwaysAsk, boolean fitToPage) {
		this.printer = printer;
		this.alwaysAsk = alwaysAsk;
		this.fitToPage = fitToPage;
	}
}
