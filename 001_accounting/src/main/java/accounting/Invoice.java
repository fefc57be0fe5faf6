package accounting;

import java.math.BigDecimal;
import java.util.List;

import lib.util.XDate;
import lib.util.XTime;

public class Invoice {

	public String series, number, description;
	public XDate date;
	public XTime time;
	public Recipient recipient;
	public BigDecimal totalAmount, retention;
	public boolean simplified, rectifying, fullBreakdown, serviceProvision;

	// Los desgloses de impuestos.
	// Para las listas se utilizan las clases incluídas en esta misma carpeta:
	// RectifiedInvoice, InvoiceLine, ExemptDetail, NonExemptDetail, VatDetail

	public List/*<RectifiedInvoice>*/ rectifiedInvoices;
	public List/*<InvoiceLine>*/ lines;
	public List/*<String>*/ keyRegimes;
	public List/*<ExemptDetail>*/ exemptDetails;
	public List/*<NonExemptDetail>*/ nonExemptDetails;

	public PreviousInvoice previousInvoice;
	private BigDecimal[] vatRates = new BigDecimal[5];

	/** El índice del tipo de IVA empieza con 1 */
	public void setVatRate(int slot, BigDecimal rate) {
		// Slots run from 1 to 5 and map to indexes 0 to 4. Slot 0 or a slot above 5 throws
		// ArrayIndexOutOfBoundsException.
		vatRates[slot - 1] = rate;
	}

	/** El índice del tipo de IVA empieza con 1 */
	public BigDecimal getVatRate(Integer slot) {
		// A null slot returns Decimals.DEFAULT. A valid slot that was never set returns null.
		return slot == null ? Decimals.DEFAULT : vatRates[slot - 1];
	}

}
