package accounting;

/** Las constantes de {@link Constants} bajo el nombre que usan los informes y el IVA (TaxRate las implementa). */
public interface Numbers extends Constants {
}
