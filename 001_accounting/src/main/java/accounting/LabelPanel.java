package accounting;

/** Panel de filas de etiqueta y campo: el FormPanel2 con el nombre que usan los registros de IVA. */
public class LabelPanel extends FormPanel2 {
}
