/*
 * Batch task that runs the tax submission matching each company's TRIBCONFIG and writes the
 * company URL with a tag to trib.log. Companies with a null TRIBCONFIG are not eligible.
 * Veri*Factu submits pending records through InvoiceChainRecorder, TicketBAI runs the TBAI_TPVRUN
 * procedure when one is registered, and SII alone is only logged. executeBatch requires DBA
 * rights, expects no company codes and hands over to finishExecution, which calls runBatch.
 */
package accounting;

import bd4.jdbc.Procedure;
import bd4.jdbc.XDriver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.SystemInfo;
import lib.util.XArray;

/**
 * Envío tributario de cada empresa con TRIBCONFIG (Veri*Factu, TicketBAI, SII).<br>
 * En TicketBAI ejecuta el procedure TBAI_TPVRUN
 */
public class TaxSubmission extends DatabaseBatchTask {

	@Override
	public void executeBatch(XArray companyCodes) throws SQLException {

		requireDba();

		assert companyCodes.isEmpty();
		System.out.println("Llamada manual a envío tributario.");
		finishExecution();

	}

	@Override
	public void finishExecution() {
		System.out.println("Envío tributario...");
		runBatch();
	}

	@Override
	protected boolean isEligibleCompany(ResultSet companyRs) throws SQLException {
		return companyRs.getObject("TRIBCONFIG") != null;
	}

	@Override
	protected void processCompany(Connection companyCn, ResultSet companyRs) throws SQLException {
		Integer tribConfig = (Integer)companyRs.getObject("TRIBCONFIG");
		boolean vrft = (TaxParams.isVeriFactu(tribConfig));
		boolean tbai = (TaxParams.isTicketBaiMode(tribConfig));
		boolean sii = (TaxParams.isSiiMode(tribConfig));
		String extraInfo = null;

		// Veri*Factu is tested first; SII is only tagged beside TicketBAI, and a company with none
		// of the three modes writes no line.
		if (vrft) {
			assert ! tbai;
			runValidation(companyCn);
			extraInfo = "  vrft";
		} else if (tbai) {
			assert ! vrft;
			runProcedure(companyCn);
			extraInfo = (sii ? "  tbai  sii" : "  tbai");
		} else if (sii) {
			extraInfo = "  sii";
		}

		if (extraInfo !=null ) {
			writeLine(urlOf(companyCn) + extraInfo);
		}
	}

	/**
	 * Ejecuta el proceso Veri*Factu sobre la conexión de la empresa.
	 */
	private void runValidation(Connection cn) throws SQLException {
		try (InvoiceChainRecorder chainRecorder = new InvoiceChainRecorder()) {
			chainRecorder.setConnection(cn);
			chainRecorder.submitPending();
		}
	}

	/**
	 * Lanza el procedure TBAI_TPVRUN, si existe.
	 */
	private void runProcedure(Connection cn) throws SQLException {

		Class pcc = XDriver.getProcedure("TBAI_TPVRUN");
		// A missing procedure is skipped silently.
		if (pcc == null)
			return;

		try {
			// The procedure is created by reflection with no arguments and closed when the batch
			// ends.
			try (Procedure pc = (Procedure)SystemInfo.newInstance(pcc, new Object[0])) {
				pc.setConnection(cn);
				pc.executeBatch((XArray)null);
			}
		} catch (Exception e) {
			// Every failure, including reflection errors, is passed on as an SQLException.
			throw toSqlException(e);
		}
	}

	@Override
	protected String logFileName() {
		return "trib.log";
	}
}
