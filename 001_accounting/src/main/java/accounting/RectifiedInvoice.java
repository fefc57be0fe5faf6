package accounting;

import lib.util.XDate;

/**
 * Se utiliza para:
 * <br>- TicketBai (Atpv Bizkaia)
 * <br>- TicketBai (Atpv Gipuzkoa)
 * <br>- TicketBai (Atpv Araba)
 */
public class RectifiedInvoice {

	public String series, number;
	public XDate date;

}
