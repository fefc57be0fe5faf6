/*
 * Holds one memo field per valuation standard of the notes section and the scrollable panel that
 * shows them; the panel is built by NormasRegistroValoracion, which is given this owner so it can
 * reach the package-private memo fields.
 */
package accounting;

/** Apartado 4 de la memoria, normas de registro y valoración: un texto por norma (NormasRegistroValoracion). */
public class MemoriaNotas extends FormOwner {
	MemoField inmovilizadoIntangible;
	MemoField inmovilizadoMaterial;
	MemoField inversionesInmobiliarias;
	MemoField arrendamientos;
	MemoField permutas;
	MemoField criteriosActualizacionesValor;
	MemoField activosPasivosFinancieros;
	MemoField valoresCapitalPropioEmpresa;
	MemoField existencias;
	MemoField transaccionesMonedaExtranjera;
	MemoField impuestosBeneficios;
	MemoField ingresosGastos;
	MemoField provisionesContingencias;
	MemoField subvencionesDonacionesLegados;
	MemoField negociosConjuntos;
	MemoField criteriosTransaccionesPartes;
	final ScrollFormPanel panel;

	public MemoriaNotas(FormsHost host) {
		super(host);
		panel = new NormasRegistroValoracion(this);
	}
}
