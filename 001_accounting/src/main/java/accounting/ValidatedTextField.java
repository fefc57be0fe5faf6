/*
 * Numeric field whose validator resolves the trimmed text to an account through AccountPicker,
 * passing the field's column count.
 */
package accounting;

import java.sql.SQLException;

public class ValidatedTextField extends NumberBase {

  public ValidatedTextField(int columns) {
    super(columns);
    configure(this);
  }

  public ValidatedTextField(AccountingParams tb) {
    this(tb.getMovementLevel());
  }

  public static void configure(TextField jx) {
    jx.setValidator((Boolean w) -> {
      String text = jx.getText().trim();
      int columns = jx.getColumns();
      try {
        // Blank text clears the value. A database error makes validation return false instead of
        // propagating.
        if (text.length() == 0)
          jx.setValue(null);
        else
          jx.setValue(AccountPicker.find(columns, text));
      }
      catch (SQLException ex) {
        return false;
      }
      return true;
    });
  }
}
