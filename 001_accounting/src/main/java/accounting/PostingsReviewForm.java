package accounting;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Repaso de apuntes: los apuntes sin repasar de una cuenta. Con doble clic se da por repasado el elegido y con el
 * botón de menú todos los de la cuenta (CALL APUNTES_REPASAR, LineReviewer, que lleva el saldo repasado de la cuenta);
 * los repasados dejan de salir en la lista.
 */
public class PostingsReviewForm extends AccountPostingsForm {

	public PostingsReviewForm(AppContext context, AccountingParams params) {
		super(context, params, "Repaso de apuntes");
		postings.getFilter().put("REPASO", Boolean.FALSE);
	}

	@Override
	void postingChosen() throws Exception {
		Record p = postings.getRecord();
		review(p.get("ASIENTO"), p.get("LINEA"), p.get("CUENTA"), p.get("ESDEBE"), p.get("VALOR"), Boolean.FALSE);
	}

	@Override
	void extra() {
		try {
			if (!account.isNew())
				review(account.getOriginal().get("CODIGO"), Boolean.FALSE);
		} catch (Exception ex) {
			showError(ex);
		}
	}

	/** Marca los apuntes como repasados y vuelve a leer la cuenta. */
	private void review(Object... args) throws Exception {
		Connection conn = getConnection();
		try (PreparedStatement st = conn.prepareStatement("CALL APUNTES_REPASAR (" + "?,".repeat(args.length - 1) + "?)")) {
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			st.executeUpdate();
		}
		account.load();
	}
}
