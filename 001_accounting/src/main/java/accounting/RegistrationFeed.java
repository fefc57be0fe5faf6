/*
 * Sends pending sales invoices to an invoice chain recorder as registration or cancellation
 * records, spreading the work over repeated calls to nextRow. executeBatch takes a time-zone id,
 * an optional series and an optional list of invoice keys. It flushes earlier pending submissions,
 * locks the chain table and builds the iterator of keys to process. nextRow then seeks each key
 * still flagged TRIBPDTENV, builds a JSON record from the joined invoice, series, contact and
 * customer columns, and registers it through the shared-connection InvoiceChainRecorder. It then
 * rewrites the invoice dates, clears the pending flag, and hands all collected ids over in one
 * submitIds call once the keys run out.
 */
package accounting;

import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import bd4.jdbc.TypedDbSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.TimeZone;

import lib.util.IntRange;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * executeBatch must run before nextRow, because nextRow needs the chain recorder, issuer context
 * and pending iterator that it sets up.
 */
public class RegistrationFeed extends TypedDbSession
{
	@Override
	public void setConnection(Connection connection)
	{
		super.setConnection(connection);
		// The VENFACTURAS statement is prepared only when that table exists; updateInvoiceDate
		// skips the extra update while it stays null.
		if (tableExists("VENFACTURAS"))
		{
			updateVenStmt = prepareStatement("UPDATE VENFACTURAS SET FECHA=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		}
	}

	@Override
	public void executeBatch(XArray data) throws SQLException
	{
		// data holds exactly three items in order: zone id, series filter (null for any series)
		// and an explicit list of key records (null to read pending invoices from IVAREP).
		int i = 0;
		String zoneId = (String)data.get(i++);
		String serie = (String)data.get(i++);
		XArray list = (XArray)data.get(i++);
		assert i == data.size();
		// Earlier pending submissions are flushed before the chain table is locked and the batch
		// ids are cleared, and only then are the keys loaded.
		openSession();
		startBatch(zoneId);
		openPendingList(serie, list);
	}

	private void openSession() throws SQLException
	{
		// Created lazily and kept for later batches; startBatch repeats the same check, so either
		// method can come first.
		if (chainRecorder == null)
		{
			chainRecorder = new InvoiceChainRecorder();
			chainRecorder.shareConnection(this);
		}
		chainRecorder.submitPending();
	}

	protected void startBatch(String zoneId) throws SQLException
	{
		if (chainRecorder == null)
		{
			chainRecorder = new InvoiceChainRecorder();
			chainRecorder.shareConnection(this);
		}
		chainRecorder.lockChainTable();
		chainRecorder.setTimeZone(zoneId);
		// company is read after the lock and time zone are set; submitRegistration and
		// submitCancellation take the tax id and name from it.
		company = InvoiceChainRecorder.getIssuerContext(this);
		// batch collects only the recorder ids of this batch; finishBatch submits and clears it.
		batch.clear();
	}

	private void openPendingList(String serie, XArray list) throws SQLException
	{
		// A caller-supplied list must hold three-item records (Integer year, String series,
		// Integer number), the same shape built below.
		if (list != null)
		{
			pending = list.iterator();
		}
		else
		{
			// Invoices still pending to be sent, optionally restricted to one series
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT ANYO,SERIE,NUMERO FROM IVAREP ");
			if (serie != null)
			{
				sql.append("WHERE SERIE=? ");
			}
			sql.append("ORDER BY TRIBPDTENV,ANYO,SERIE,NUMERO ");
			sql.append("INDEX TRIBPDTENV=TRUE");
			try (PreparedStatement stmt = prepareStatement(sql.toString()))
			{
				if (serie != null)
				{
					stmt.setObject(1, serie);
				}
				// The whole key list is read into memory before any invoice is processed, so later
				// updates by processInvoice cannot disturb this result set.
				XArray lista = new XArray();
				ResultSet rs = stmt.executeQuery();
				while (rs.next())
				{
					int col = 1;
					XArray record = new XArray(3);
					record.add(rs.getObject(col++));
					record.add(rs.getObject(col++));
					record.add(rs.getObject(col++));
					lista.add(record);
				}
				pending = lista.iterator();
			}
		}
	}

	/**
	 * Positions the shared query on one invoice and reports whether it exists with TRIBPDTENV
	 * equal to paraEnvio; nextPending passes true, so keys already sent are skipped. The SQL is
	 * built once and rebound per call. The *= joins make IVANUL an outer join, so an invoice
	 * without a cancellation row is still found with N.ANYO null. On success the key is copied
	 * into row for nextRow.
	 */
	private boolean seekInvoice(Integer anyo, String serie, Integer numero, boolean paraEnvio) throws SQLException
	{
		if (query == null)
		{
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT EXCLUSIVE ANYO,SERIE,NUMERO,");
			sql.append("FECHAREG,HORAREG,FECHAOPE,N.ANYO,");
			sql.append("S.TIPOFAC,S.TIPOPER,S.ISP,S.NSRLOC,S.REBU,");
			sql.append("S.SIIDESCRIP,S.SIITERCEROS,S.TAXTYPE,");
			sql.append("C.NOMBREF,C.DNICIF,C.CODPAIS,C.TIPONIF,");
			sql.append("L.REQUIV,CAMBIO,BASEEX,GASTOSF");
			// Five numbered groups of VAT and surcharge base, percentage and amount, read back by
			// the five-step loops in the total and breakdown methods.
			for (int i = 1; i <= 5; i++)
			{
				sql.append(",IVABIM" + i);
				sql.append(",IVAPOR" + i);
				sql.append(",IVAIMP" + i);
				sql.append(",RECBIM" + i);
				sql.append(",RECPOR" + i);
				sql.append(",RECIMP" + i);
			}
			sql.append(" FROM IVAREP,IVANUL N,IVASREP S,");
			sql.append("CONTACTOS C,CLIENTES L ");
			sql.append("WHERE ANYO=? AND SERIE=? AND NUMERO=? ");
			sql.append("AND ANYO*=N.ANYO AND SERIE*=N.SERIE ");
			sql.append("AND NUMERO*=N.NUMERO AND SERIE=S.CODIGO ");
			sql.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
			sql.append("AND CONCOD=L.CODIGO AND TRIBPDTENV=?");
			query = newQuery(sql.toString());
		}
		int col = 1;
		query.set(col++, anyo);
		query.set(col++, serie);
		query.set(col++, numero);
		query.set(col++, paraEnvio);
		query.run();
		boolean logrado = query.hasNext();
		if (logrado)
		{
			row.set("ANYO", anyo);
			row.set("SERIE", serie);
			row.set("NUMERO", numero);
		}
		return logrado;
	}

	/**
	 * Skips keys that seekInvoice rejects; once the iterator runs out it is dropped, so later
	 * calls return false at once.
	 */
	private boolean nextPending() throws SQLException
	{
		while (pending != null && pending.hasNext())
		{
			int i = 0;
			XArray record = (XArray)pending.next();
			Integer anyo = (Integer)record.get(i++);
			String serie = (String)record.get(i++);
			Integer numero = (Integer)record.get(i++);
			if (seekInvoice(anyo, serie, numero, true))
			{
				return true;
			}
		}
		pending = null;
		return false;
	}

	private void processInvoice() throws SQLException
	{
		Integer anyo = query.getInteger("ANYO");
		String serie = query.getString("SERIE");
		Integer numero = query.getInteger("NUMERO");
		XDate fechareg = query.getDate("FECHAREG");
		XTime horareg = query.getTime("HORAREG");
		// The send date and time default to now in the batch time zone.
		long millis = System.currentTimeMillis();
		TimeZone zone = chainRecorder.getTimeZone();
		XDate fechaenv = new XDate(millis, zone);
		XTime horaenv = new XTime(millis, zone);
		Object anyoNul = query.get("N.ANYO");
		// A null N.ANYO from the outer join means no cancellation row, so the invoice is
		// registered; otherwise it is cancelled.
		if (anyoNul == null)
		{
			Boolean subsanacion = checkPreviousStatus(anyo, serie, numero);
			// The stored date and time replace now when the invoice already has a chain record
			// (any non-null subsanacion) or when its stored date encodes to a different day.
			// Example: stored date is today and no chain record, so the current date and time are
			// sent and written back to IVAREP.
			if (subsanacion != null || encodeDate(fechareg) != encodeDate(fechaenv))
			{
				fechaenv = fechareg;
				horaenv = horareg;
			}
			submitRegistration(anyo, serie, numero, fechaenv, horaenv, subsanacion);
			updateInvoiceDate(anyo, serie, numero, fechaenv, horaenv);
		}
		else
		{
			// The cancellation is stamped with now in IVANUL, while the invoice keeps its original
			// date and time; updateInvoiceDate is still needed to clear TRIBPDTENV.
			submitCancellation(anyo, serie, numero, fechaenv, horaenv);
			updateCancelDate(anyo, serie, numero, fechaenv, horaenv);
			updateInvoiceDate(anyo, serie, numero, fechareg, horareg);
		}
	}

	/**
	 * Builds the RegistroAlta JSON from the current query row and registers it; the recorder's id
	 * joins batch. The issue date sent is fechaenv, which processInvoice may already have set to
	 * the stored date.
	 */
	private void submitRegistration(Integer anyo, String serie, Integer numero,
		XDate fechaenv, XTime horaenv, Boolean subsanacion) throws SQLException
	{
		XDate fechaope = query.getDate("FECHAOPE");
		Json datos = Json.createObject();
		Json bloque = datos.putObject("RegistroAlta");
		bloque.put2("IDVersion", "1.0");
		Json idsub = bloque.putObject("IDFactura");
		idsub.put2("IDEmisorFactura", company.getTaxId());
		idsub.put2("NumSerieFactura", invoiceNumber(anyo, serie, numero));
		idsub.put2("FechaExpedicionFactura", fechaenv.getDMY());
		bloque.put2("NombreRazonEmisor", company.getCompanyName());
		// Written only when a previous chain record exists and its state does not start with
		// Incorrecto; false and null both omit it.
		if (subsanacion != null && subsanacion)
		{
			bloque.put2("Subsanacion", "S");
		}
		setInvoiceType(bloque);
		if (fechaope != null && !fechaope.equals(fechaenv))
		{
			bloque.put2("FechaOperacion", fechaope.getDMY());
		}
		bloque.put2("DescripcionOperacion", operationDescription());
		// Series type T sends neither recipient nor third-party flag; setInvoiceType gives it F2.
		if ("T".equals(query.getString("S.TIPOFAC")))
		{
			bloque.put2("FacturaSinIdentifDestinatarioArt61d", "S");
		}
		else
		{
			addThirdPartyFlag(bloque);
			addRecipient(bloque);
		}
		addBreakdown(bloque);
		// Totals are computed from the same converted columns as the breakdown lines, so both
		// agree.
		bloque.put2("CuotaTotal", totalTax());
		bloque.put2("ImporteTotal", totalAmount());
		int id = chainRecorder.registerInvoice(anyo, serie, numero, fechaenv, horaenv, datos);
		batch.add(id);
	}

	/**
	 * Tri-state result: null when the invoice has no chain record, true when the latest record's
	 * state is set and does not start with Incorrecto, false otherwise, including a null state.
	 */
	private Boolean checkPreviousStatus(Integer anyo, String serie, Integer numero) throws SQLException
	{
		ResultSet rs = queryChainStatus(anyo, serie, numero);
		if (!rs.next())
		{
			return null;
		}
		String estado = rs.getString("C.ESTADO");
		return estado != null && !estado.startsWith("Incorrecto");
	}

	/**
	 * Descending key and CADENA order with fetch size 1 puts the latest chain record for the key
	 * first; callers read only that row.
	 */
	private ResultSet queryChainStatus(Integer anyo, String serie, Integer numero) throws SQLException
	{
		if (chainStatusStmt == null)
		{
			chainStatusStmt = prepareStatement("SELECT C.ESTADO FROM VRFTFAC,VRFTCAD C WHERE CADENA=C.CADENA "
				+ "ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC,CADENA DESC INDEX ANYO=?,SERIE=?,NUMERO=?");
			chainStatusStmt.setFetchSize(1);
		}
		int col = 1;
		chainStatusStmt.setObject(col++, anyo);
		chainStatusStmt.setObject(col++, serie);
		chainStatusStmt.setObject(col++, numero);
		return chainStatusStmt.executeQuery();
	}

	private void setInvoiceType(Json bloque) throws SQLException
	{
		String tipofac = query.getString("S.TIPOFAC");
		if ("R".equals(tipofac))
		{
			bloque.put2("TipoFactura", "R1");
			bloque.put2("TipoRectificativa", "I");
			addRectifiedInvoices(bloque);
		}
		else
		{
			bloque.put2("TipoFactura", "T".equals(tipofac) ? "F2" : "F1");
		}
	}

	/**
	 * Adds one IDFacturaRectificada per IVAREPR link from the current key, taking each rectified
	 * invoice's FECHAREG from IVAREP; with no links the array stays empty.
	 */
	private void addRectifiedInvoices(Json bloque) throws SQLException
	{
		Json list = bloque.putArray("FacturasRectificadas");
		if (rectifiedStmt == null)
		{
			rectifiedStmt = prepareStatement("SELECT RANYO,RSERIE,RNUMERO,R.FECHAREG"
				+ " FROM IVAREPR,IVAREP R WHERE RANYO=R.ANYO "
				+ "AND RSERIE=R.SERIE AND RNUMERO=R.NUMERO "
				+ "ORDER BY ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
		}
		int col = 1;
		rectifiedStmt.setObject(col++, query.get("ANYO"));
		rectifiedStmt.setObject(col++, query.get("SERIE"));
		rectifiedStmt.setObject(col++, query.get("NUMERO"));
		ResultSet rs = rectifiedStmt.executeQuery();
		while (rs.next())
		{
			Json sub = list.addObject().putObject("IDFacturaRectificada");
			sub.put2("IDEmisorFactura", company.getTaxId());
			Object anyo = rs.getObject("RANYO");
			Object serie = rs.getObject("RSERIE");
			Object numero = rs.getObject("RNUMERO");
			sub.put2("NumSerieFactura", invoiceNumber(anyo, serie, numero));
			XDate fecha = XDate.get(rs.getObject("R.FECHAREG"));
			sub.put2("FechaExpedicionFactura", fecha.getDMY());
		}
	}

	/**
	 * Example at CAMBIO 1: BASEEX 10.00, GASTOSF 0, IVABIM1 100.00 and IVAIMP1 21.00 give 110.00 +
	 * 21.00 = 131.00.
	 */
	private BigDecimal totalAmount()
	{
		return taxableBase().add(totalTax());
	}

	private BigDecimal taxableBase()
	{
		BigDecimal importe = exemptBase();
		for (int i = 1; i <= 5; i++)
		{
			importe = importe.add(convertedAmount("IVABIM" + i));
		}
		return importe;
	}

	private BigDecimal exemptBase()
	{
		return convertedAmount("BASEEX").add(convertedAmount("GASTOSF"));
	}

	/**
	 * CAMBIO equal to 1 by compareTo (so 1.000 counts too) keeps the stored amount; any other rate
	 * multiplies and rounds half-up to 2 decimals. Example: 100.00 at 1.10 gives 110.0000, then
	 * 110.00.
	 */
	private BigDecimal convertedAmount(String columna)
	{
		BigDecimal cambio = query.getBigDecimal("CAMBIO");
		BigDecimal importe = query.getBigDecimal(columna);
		return (cambio.compareTo(Constants.ONE) == 0) ? importe
			: importe.multiply(cambio).setScale(2, RoundingMode.HALF_UP);
	}

	private BigDecimal totalTax()
	{
		return ivaTotal().add(recargoTotal());
	}

	private BigDecimal ivaTotal()
	{
		BigDecimal importe = Constants.ZERO;
		for (int i = 1; i <= 5; i++)
		{
			importe = importe.add(taxAmount("IVA", i));
		}
		return importe;
	}

	private BigDecimal recargoTotal()
	{
		BigDecimal importe = Constants.ZERO;
		for (int i = 1; i <= 5; i++)
		{
			importe = importe.add(taxAmount("REC", i));
		}
		return importe;
	}

	/**
	 * At CAMBIO 1 the stored amount column is used; otherwise the amount is recomputed from the
	 * converted base and the percentage, e.g. base 100.00 at 1.10 is 110.00, at 21 percent 23.10.
	 */
	private BigDecimal taxAmount(String prefijo, int i)
	{
		BigDecimal cambio = query.getBigDecimal("CAMBIO");
		return (cambio.compareTo(Constants.ONE) == 0) ? query.getBigDecimal(prefijo + "IMP" + i)
			: percentOf(convertedAmount(prefijo + "BIM" + i), query.getBigDecimal(prefijo + "POR" + i));
	}

	private BigDecimal percentOf(BigDecimal importe, BigDecimal porcentaje)
	{
		// Example: 110.00 × 21 = 2310.00, divided by 100 to 2 decimals half-up gives 23.10.
		return importe.multiply(porcentaje).divide(Constants.HUNDRED, 2, RoundingMode.HALF_UP);
	}

	/**
	 * Uses the series description cut to its first 500 characters, or builds a text from the
	 * invoice label and FECHAREG when the series has none.
	 */
	private String operationDescription()
	{
		String desc = query.getString("S.SIIDESCRIP");
		if (desc != null)
		{
			int maxlen = 500;
			if (desc.length() > maxlen)
			{
				desc = desc.substring(0, maxlen);
			}
			return desc;
		}
		return "Factura " + invoiceLabel() + " de fecha " + query.get("FECHAREG");
	}

	private void addThirdPartyFlag(Json bloque)
	{
		boolean terceros = query.getBoolean("S.SIITERCEROS");
		if (terceros)
		{
			bloque.put2("EmitidaPorTerceroODestinatario", "D");
		}
	}

	private void addRecipient(Json bloque)
	{
		Json dest = bloque.putArray("Destinatarios").addObject().putObject("IDDestinatario");
		dest.put2("NombreRazon", query.getString("C.NOMBREF"));
		int tiponif = query.getInteger("C.TIPONIF").intValue();
		// TIPONIF 1 sends DNICIF as a national NIF; any other value goes into IDOtro with a
		// leading zero added, e.g. 2 becomes 02.
		if (tiponif == 1)
		{
			dest.put2("NIF", query.getString("C.DNICIF"));
		}
		else
		{
			Json otro = dest.putObject("IDOtro");
			otro.put2("CodigoPais", query.getString("C.CODPAIS"));
			otro.put2("IDType", "0" + query.get("C.TIPONIF"));
			otro.put2("ID", query.getString("C.DNICIF"));
		}
	}

	/**
	 * Emits one DetalleDesglose for a nonzero exempt base and one per nonzero VAT base among the
	 * five groups, all sharing tax type and regime key.
	 */
	private void addBreakdown(Json bloque)
	{
		Json list = bloque.putArray("Desglose");
		String tipoimp = taxType();
		String clave = regimeKey();
		int detailCount = 0;
		boolean isp = query.getBoolean("S.ISP");
		BigDecimal importe = exemptBase();
		if (importe.signum() != 0)
		{
			detailCount++;
			Json detail = list.addObject().putObject("DetalleDesglose");
			detail.put2("Impuesto", tipoimp);
			detail.put2("ClaveRegimen", clave);
			// The exempt line is qualified in priority order: reverse charge (ISP) gives S2 at
			// rate 0 with zero quota, else NSRLOC gives N2, else exemption E6.
			if (isp)
			{
				detail.put2("CalificacionOperacion", "S2");
				detail.put2("TipoImpositivo", Constants.ZERO);
			}
			else if (query.getBoolean("S.NSRLOC"))
			{
				detail.put2("CalificacionOperacion", "N2");
			}
			else
			{
				detail.put2("OperacionExenta", "E6");
			}
			detail.put2("BaseImponibleOimporteNoSujeto", importe);
			if (isp)
			{
				detail.put2("CuotaRepercutida", Constants.ZERO);
			}
		}
		for (int i = 1; i <= 5; i++)
		{
			BigDecimal sujeto = convertedAmount("IVABIM" + i);
			if (sujeto.signum() != 0)
			{
				detailCount++;
				Json detail = list.addObject().putObject("DetalleDesglose");
				detail.put2("Impuesto", tipoimp);
				detail.put2("ClaveRegimen", clave);
				// ISP turns every taxed line into S2, yet its quota still comes from taxAmount.
				detail.put2("CalificacionOperacion", isp ? "S2" : "S1");
				detail.put2("TipoImpositivo", query.getBigDecimal("IVAPOR" + i));
				detail.put2("BaseImponibleOimporteNoSujeto", sujeto);
				detail.put2("CuotaRepercutida", taxAmount("IVA", i));
				BigDecimal recuota = taxAmount("REC", i);
				// Surcharge fields appear only when the group's surcharge amount is nonzero.
				if (recuota.signum() != 0)
				{
					detail.put2("TipoRecargoEquivalencia", query.getBigDecimal("RECPOR" + i));
					detail.put2("CuotaRecargoEquivalencia", recuota);
				}
			}
		}
		if (detailCount != 0)
		{
			return;
		}
		// Without any amount a zero-valued detail line is still required
		Json detail = list.addObject().putObject("DetalleDesglose");
		detail.put2("Impuesto", tipoimp);
		detail.put2("ClaveRegimen", clave);
		detail.put2("CalificacionOperacion", isp ? "S2" : "S1");
		// Takes the rate of the first group even though its base is zero.
		detail.put2("TipoImpositivo", query.getBigDecimal("IVAPOR1"));
		detail.put2("BaseImponibleOimporteNoSujeto", Constants.ZERO);
		detail.put2("CuotaRepercutida", Constants.ZERO);
	}

	/**
	 * The series TAXTYPE wins over the issuer default; 01, 02 and 03 pass through, any other code
	 * is sent as 05.
	 */
	private String taxType()
	{
		String tipoimp = query.getString("S.TAXTYPE");
		if (tipoimp == null)
		{
			tipoimp = company.getTaxType();
		}
		switch (tipoimp)
		{
		case "01":
		case "02":
		case "03":
			return tipoimp;
		default:
			return "05";
		}
	}

	/**
	 * Checked in priority order, so an X operation type gives 02 even when REBU or REQUIV is also
	 * set.
	 */
	private String regimeKey()
	{
		if ("X".equals(query.getString("S.TIPOPER")))
		{
			return "02";
		}
		if (query.getBoolean("S.REBU"))
		{
			return "03";
		}
		if (query.getBoolean("L.REQUIV"))
		{
			return "18";
		}
		return "01";
	}

	protected String invoiceLabel()
	{
		return invoiceNumber(query.get("ANYO"), query.get("SERIE"), query.get("NUMERO"));
	}

	/**
	 * Example: year 1, series B, number 7 give 1-B.7.
	 */
	private String invoiceNumber(Object anyo, Object serie, Object numero)
	{
		return anyo + "-" + serie + "." + numero;
	}

	/**
	 * The cancelled invoice is identified by its stored FECHAREG; fechaenv and horaenv (now) go
	 * only to the recorder.
	 */
	private void submitCancellation(Integer anyo, String serie, Integer numero,
		XDate fechaenv, XTime horaenv) throws SQLException
	{
		Json datos = Json.createObject();
		Json bloque = datos.putObject("RegistroAnulacion");
		bloque.put2("IDVersion", "1.0");
		Json idsub = bloque.putObject("IDFactura");
		idsub.put2("IDEmisorFacturaAnulada", company.getTaxId());
		idsub.put2("NumSerieFacturaAnulada", invoiceNumber(anyo, serie, numero));
		idsub.put2("FechaExpedicionFacturaAnulada", query.getDate("FECHAREG").getDMY());
		addPreviousRecordFlags(bloque, anyo, serie, numero);
		int id = chainRecorder.cancelInvoice(anyo, serie, numero, fechaenv, horaenv, datos);
		batch.add(id);
	}

	/**
	 * With a cancellation record, RechazoPrevio is set only when its latest state is exactly
	 * Incorrecto, unlike the prefix test in checkPreviousStatus. Without one, SinRegistroPrevio is
	 * set when no registration record exists either.
	 */
	private void addPreviousRecordFlags(Json bloque, Integer anyo, String serie, Integer numero) throws SQLException
	{
		ResultSet rs = queryCancelStatus(anyo, serie, numero);
		if (rs.next())
		{
			if ("Incorrecto".equals(rs.getString("C.ESTADO")))
			{
				bloque.put2("RechazoPrevio", "S");
			}

		}
		else
		{
			rs = queryChainStatus(anyo, serie, numero);
			if (!rs.next())
			{
				bloque.put2("SinRegistroPrevio", "S");
			}
		}
	}

	/**
	 * Same latest-first lookup as queryChainStatus, against cancellation records in VRFTNUL.
	 */
	private ResultSet queryCancelStatus(Integer anyo, String serie, Integer numero) throws SQLException
	{
		if (cancelStatusStmt == null)
		{
			cancelStatusStmt = prepareStatement("SELECT C.ESTADO FROM VRFTNUL,VRFTCAD C WHERE CADENA=C.CADENA "
				+ "ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC,CADENA DESC INDEX ANYO=?,SERIE=?,NUMERO=?");
			cancelStatusStmt.setFetchSize(1);
		}
		int col = 1;
		cancelStatusStmt.setObject(col++, anyo);
		cancelStatusStmt.setObject(col++, serie);
		cancelStatusStmt.setObject(col++, numero);
		return cancelStatusStmt.executeQuery();
	}

	/**
	 * FECHADOC gets the same date as FECHAREG, and clearing TRIBPDTENV stops seekInvoice from
	 * picking the invoice again. An update of no rows throws SQLException and aborts the batch;
	 * the VENFACTURAS row count is not checked.
	 */
	private void updateInvoiceDate(Integer anyo, String serie, Integer numero,
		XDate fechaenv, XTime horaenv) throws SQLException
	{
		if (updateInvoiceStmt == null)
		{
			updateInvoiceStmt = prepareStatement("UPDATE IVAREP SET FECHAREG=?,HORAREG=?,"
				+ "FECHADOC=?,TRIBPDTENV=FALSE WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		}
		int col = 1;
		updateInvoiceStmt.setObject(col++, fechaenv);
		updateInvoiceStmt.setObject(col++, horaenv);
		updateInvoiceStmt.setObject(col++, fechaenv);
		updateInvoiceStmt.setObject(col++, anyo);
		updateInvoiceStmt.setObject(col++, serie);
		updateInvoiceStmt.setObject(col++, numero);
		if (updateInvoiceStmt.executeUpdate() == 0)
		{
			throw new SQLException();
		}
		if (updateVenStmt != null)
		{
			col = 1;
			updateVenStmt.setObject(col++, fechaenv);
			updateVenStmt.setObject(col++, anyo);
			updateVenStmt.setObject(col++, serie);
			updateVenStmt.setObject(col++, numero);
			updateVenStmt.executeUpdate();
		}
	}

	/**
	 * Throws when no IVANUL row matches, a row processInvoice expects because the outer join found
	 * one.
	 */
	private void updateCancelDate(Integer anyo, String serie, Integer numero,
		XDate fechaenv, XTime horaenv) throws SQLException
	{
		if (updateCancelStmt == null)
		{
			updateCancelStmt = prepareStatement("UPDATE IVANUL SET FECHA=?,HORA=? "
				+ "WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		}
		int col = 1;
		updateCancelStmt.setObject(col++, fechaenv);
		updateCancelStmt.setObject(col++, horaenv);
		updateCancelStmt.setObject(col++, anyo);
		updateCancelStmt.setObject(col++, serie);
		updateCancelStmt.setObject(col++, numero);
		if (updateCancelStmt.executeUpdate() == 0)
		{
			throw new SQLException();
		}
	}

	/**
	 * Dates are compared in their encoded integer form from a lazily created DateEncoder that
	 * shares this connection.
	 */
	private int encodeDate(XDate fecha) throws SQLException
	{
		if (dateEncoder == null)
		{
			dateEncoder = new DateEncoder();
			dateEncoder.shareConnection(this);
		}
		return dateEncoder.encode(fecha);
	}

	protected void finishBatch() throws SQLException
	{
		chainRecorder.submitIds(batch);
		batch.clear();
	}

	/**
	 * Processes invoices until more than one second has passed, then returns row with the last
	 * key; callers keep calling to continue. Example: at 400 ms per invoice it returns after the
	 * third (1200 ms). When no invoice is left, finishBatch submits the ids and null ends the
	 * feed.
	 */
	@Override
	public SQLRow nextRow() throws SQLException
	{
		long start = System.currentTimeMillis();
		while (nextPending())
		{
			processInvoice();
			long elapsed = System.currentTimeMillis() - start;
			if (elapsed > 1000L)
			{
				return row;
			}
		}
		finishBatch();
		return null;
	}

	/**
	 * Closes the query, each prepared statement, the recorder and the encoder, and clears the
	 * statement and per-batch references.
	 */
	@Override
	public void close()
	{
		pending = null;
		company = null;
		closeQuietly(query);
		query = null;
		closeQuietly(updateInvoiceStmt);
		updateInvoiceStmt = null;
		closeQuietly(rectifiedStmt);
		rectifiedStmt = null;
		closeQuietly(updateCancelStmt);
		updateCancelStmt = null;
		closeQuietly(chainStatusStmt);
		chainStatusStmt = null;
		closeQuietly(cancelStatusStmt);
		cancelStatusStmt = null;
		closeQuietly(updateVenStmt);
		updateVenStmt = null;
		closeQuietly(chainRecorder);
		closeQuietly(dateEncoder);
	}

	/**
	 * Iterator over three-item key records; null before executeBatch and once exhausted.
	 */
	private Iterator pending;
	/**
	 * Built once by seekInvoice and reused; all field readers work on its current row.
	 */
	private SQLQuery query;
	private VerifactuContext company;
	private InvoiceChainRecorder chainRecorder;
	private DateEncoder dateEncoder;
	private PreparedStatement updateInvoiceStmt;
	private PreparedStatement rectifiedStmt;
	private PreparedStatement updateCancelStmt;
	private PreparedStatement chainStatusStmt;
	private PreparedStatement cancelStatusStmt;
	private PreparedStatement updateVenStmt;
	private final IntRange batch = new IntRange();
	/**
	 * Returned by nextRow with ANYO, SERIE and NUMERO of the last invoice found.
	 */
	private final SQLRow row = newRowFor(ROW_TYPE);
	private static final SQLRowType ROW_TYPE = new SQLRowType();

	/**
	 * Runs at class initialization, so ROW_TYPE has its columns before any instance creates row.
	 */
	static
	{
		ROW_TYPE.add("ANYO", Types.INTEGER);
		ROW_TYPE.add("SERIE", Types.CHAR);
		ROW_TYPE.add("NUMERO", Types.INTEGER);
	}
}
