package accounting;

/** Se utiliza para TicketBai */
public class Recipient {

	public String name, postalCode, address, countryCode, idNumber, idType;

}
