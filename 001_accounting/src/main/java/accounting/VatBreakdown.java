/*
 * Turns one VAT register entry into invoice lines for the inherited invoice builder. It reads the
 * header through the inherited query: five rate/base slots (IVAPOR1..5, IVABIM1..5), an exempt
 * base BASEEX, GASTOSF and OBSERV. prepareInvoice totals the bases per rate, reads the entry's
 * lines from IVAREPLIN, and writes each line with its slot. It subtracts each line's amount from
 * its rate's base and throws when any rate is left unbalanced. The remaining overrides give the
 * builder the per-slot bases, the charges, a zero discount and the OBSERV text.
 */
package accounting;

import bd4.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * Genera la información desglosada por tipo de IVA.
 * </p>
 */
public class VatBreakdown extends FacturaeInvoiceBuilder {

	private SQLQuery lineQuery;

	@Override
	protected void appendSelectColumns(StringBuilder buffer) {
		// OBSERV is added to the header select so that getExtraItemDescription can read it.
		buffer.append(",OBSERV");
	}

	/**
	 * Bases are summed per rate. Keys go through normalizeDecimal because HashMap uses
	 * BigDecimal.equals, which also compares scale. For example, slots 21%/100 and 21%/50 merge
	 * into one entry of 150.
	 */
	private Map basesByVatRate() {
		Map result = new HashMap(); // <BigDecimal,BigDecimal>
		for(int i=1;i<=5;i++) {
			BigDecimal vatPct = query.getBigDecimal("IVAPOR" + i);
			vatPct = normalizeDecimal(vatPct);
			BigDecimal netAmt = query.getBigDecimal("IVABIM" + i);
			BigDecimal prevAmt = (BigDecimal)result.get(vatPct);
			if(null!=prevAmt) {
				netAmt = prevAmt.add(netAmt);
			}
			result.put(vatPct,netAmt);
		}
		// The exempt base is added to the entry keyed by Amounts.ZERO, which is created if no slot
		// had that rate.
		BigDecimal taxFree = (BigDecimal)result.get(Amounts.ZERO);
		if(null==taxFree) {
			taxFree = Amounts.ZERO;
		}
		taxFree = taxFree.add(query.getBigDecimal("BASEEX"));
		result.put(Amounts.ZERO,taxFree);
		return result;
	}

	@Override
	protected void prepareInvoice(Integer year, String series,
			Integer number) throws SQLException {
		Map vatBases = basesByVatRate();
		// The line query is prepared once and rebound for each invoice until close.
		if(null==lineQuery) {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT DESCRIP,UNIDADES,PRECIO,IVAPOR,REFERENCIA ");
			sql.append("FROM IVAREPLIN ORDER BY ANYO,SERIE,NUMERO,LINEA ");
			sql.append("INDEX ANYO=?,SERIE=?,NUMERO=?");
			lineQuery = newQuery(sql.toString());
		}
		int col=1;
		lineQuery.set(col++,year);
		lineQuery.set(col++,series);
		lineQuery.set(col++,number);
		lineQuery.run();
		while(lineQuery.hasNext()) {
			Integer vatPos = null; // posición del tipo de IVA
			BigDecimal vatPct = lineQuery.getBigDecimal("IVAPOR");
			// A line without a rate counts as zero rate. Slot rates are compared with compareTo,
			// so 21 matches 21.00.
			BigDecimal defVatPct = (null==vatPct) ? Amounts.ZERO : normalizeDecimal(vatPct);
			for(int i=1;i<=5;i++) {
				BigDecimal cmpPct = query.getBigDecimal("IVAPOR" + i);
				if(cmpPct.compareTo(defVatPct)==0) {
					vatPos = i;
					break;
				}
			}
			// Only a non-zero rate with no slot fails. Zero-rate lines may keep a null slot
			// position and still count against the exempt/zero entry.
			if(vatPos==null && defVatPct.signum()!=0) {
				String message = "No se ha encontrado el tipo de IVA: " + toText(defVatPct) + "%";
				throw new SQLException(message);
			}
			// obtener los campos
			String reference = lineQuery.getString("REFERENCIA");
			BigDecimal units = readMoney(lineQuery,"UNIDADES");
			BigDecimal price = readMoney(lineQuery,"PRECIO");
			// The product of units and price is what gets subtracted from the rate's base below.
			BigDecimal amount = multiplyRounded(units,price);
			// añadir la línea
			addLine(reference,units,price,lineQuery.getString("DESCRIP"),vatPos);
			// actualizar la entrada de la empresa
			BigDecimal rest = (BigDecimal)vatBases.get(defVatPct);
			assert rest!=null; // ya se ha comprobado antes
			rest = rest.subtract(amount);
			vatBases.put(defVatPct,rest);
			// recuperar la siguiente línea
			lineQuery.next();
		}
		// búsqueda de descuadres
		for(Iterator it=vatBases.entrySet().iterator();it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			BigDecimal entryValue = (BigDecimal)entry.getValue();
			// Any remainder means the lines don't add up to the header base. For example, a 21%
			// base of 100 with lines of 60 and 30 leaves 10 and throws; lines exceeding the base
			// leave a negative rest.
			if(entryValue.signum()!=0) {
				String defVatPct = toText(entry.getKey());
				String defVatAmt = toText(entry.getValue());
				String message = "El tipo de IVA " + defVatPct + "% no está correctamente desglosado en la tabla de importes.\n"
						+ "Resto: " + defVatAmt;
				throw new SQLException(message);
			}
		}
	}

	private void addLine(String item, BigDecimal count, BigDecimal price, String description, Integer ivaPos) {
		// Only reference, units, price, description and the VAT slot come from the line; the other
		// arguments are fixed to Amounts.ZERO or null.
		writeInvoiceLine(
				null,null,item,count,
				price,Amounts.ZERO,
				null,description,ivaPos,null);
	}

	@Override
	protected BigDecimal[] getLineGrossAmounts() {
		// Index 0 holds the exempt base and indexes 1 to 5 hold the slot bases, the same positions
		// passed as ivaPos to each line.
		BigDecimal[] result = new BigDecimal[6];
		result[0] = query.getBigDecimal("BASEEX");
		for(int i=1;i<=5;i++) {
			result[i] = query.getBigDecimal("IVABIM" + i);
		}
		return result;
	}

	@Override
	protected BigDecimal getGeneralCharges() {
		return query.getBigDecimal("GASTOSF");
	}

	@Override
	protected BigDecimal getGeneralDiscounts(BigDecimal[] baseAmounts) {
		// The discount is always zero, whatever the bases.
		return Amounts.ZERO;
	}

	@Override
	protected String getExtraItemDescription() {
		return query.getString("OBSERV");
	}

	private BigDecimal readMoney(SQLQuery query,String col) {
		// A null value becomes zero so the multiplication in prepareInvoice never gets a null
		// operand.
		BigDecimal result = query.getBigDecimal(col);
		if(null==result) {
			result = Amounts.ZERO;
		}
		return result;
	}

	@Override
	public void close() {
		super.close();
		closeQuietly(lineQuery);
		lineQuery = null;
	}

}
