package accounting;

import lib.util.XDate;

/**
 * Se utiliza para:
 * <br>- TicketBai (Atpv Bizkaia)
 * <br>- TicketBai(Atpv Gipuzkoa)
 * <br>- TicketBai(Atpv Araba)
 */
public class PreviousInvoice {

	public String series, number, signature;
	public XDate date;

}
