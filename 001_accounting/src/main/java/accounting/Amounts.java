package accounting;

/** Las constantes de {@link Constants} con el nombre que usan los importes de IVA (VatReport, VatBreakdown). */
public interface Amounts extends Constants {
}
