/*
 * Reads a Facturae XML invoice for input VAT through IvaSource, in a year database whose CONTACTOS
 * rows are inserted once for both tests. The facturae helper writes one invoice with a chosen
 * seller NIF. load matches that NIF against the contacts and, when no supplier matches, falls back
 * to the "FacturaeVendedor" list. App replaces that list with a prepared choice and counts the
 * calls. app and dir are static and shared, so each test first resets asked, and the second test
 * sets the choice it needs.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bd4.jdbc.SQLRow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Importación de una factura Facturae recibida al IVA soportado, con los contactos de una empresa en el stand-in de bd4. */
class FacturaeImportTest {

	/**
	 * One temporary directory for the whole class, since it is static; each invoice file is named
	 * after its seller NIF.
	 */
	@TempDir
	static File dir;
	static App app;

	/** La lista de vendedores no abre diálogo: devuelve la elección preparada y cuenta las veces. */
	static class App extends ReportLayoutTest.App {
		/**
		 * choice is what the list returns, and asked counts how many times the list was consulted.
		 */
		Record choice;
		int asked;

		@Override
		protected ListDefinition createList(String name) {
			// The seller list is the only list the import is expected to create.
			assertEquals("FacturaeVendedor", name);
			return new ListDefinition(this, name, "CONTACTOS", "TIPO,CODIGO") {
				@Override
				public Record choose() {
					asked++;
					return choice;
				}
			};
		}
	}

	@BeforeAll
	static void companyDatabase() throws Exception {
		app = new App();
		app.connect(TestDb.create("FACTURAE", "year"));
		try (Statement st = app.getConnection().createStatement()) {
			// The supplier P 7 and the customer C 8 share a NIF; the first test expects P 7 to be
			// found without asking, with the assertion message "un único proveedor con ese NIF".
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF) VALUES ('P',7,'Suministros SL','B12345678')");
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF) VALUES ('C',8,'Cliente con el mismo NIF','B12345678')");
			st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF) VALUES ('A',3,'Asesoría SA','A87654321')");
		}
	}

	static File facturae(File dir, String sellerNif) throws Exception {
		// Takes the rate, the base, the tax amount and an optional extra element, such as the
		// equivalence surcharge.
		String tax = "<Tax><TaxTypeCode>01</TaxTypeCode><TaxRate>%s</TaxRate><TaxableBase><TotalAmount>%s</TotalAmount></TaxableBase>"
			+ "<TaxAmount><TotalAmount>%s</TotalAmount></TaxAmount>%s</Tax>";
		// Series "2025-A." plus number 15 give the document "2025-A.15". The corrective block and
		// its extra text name 9, 10 and 11 of the same series. The outputs hold three taxes; the
		// same 21% tax repeated under Items is not expected as a fourth tax line.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<fe:Facturae xmlns:fe=\"http://www.facturae.es/Facturae/2014/v3.2.1/Facturae\"><FileHeader><SchemaVersion>3.2.1</SchemaVersion></FileHeader>"
			+ "<Parties><SellerParty><TaxIdentification><PersonTypeCode>J</PersonTypeCode><TaxIdentificationNumber>" + sellerNif
			+ "</TaxIdentificationNumber></TaxIdentification></SellerParty><BuyerParty><TaxIdentification>"
			+ "<TaxIdentificationNumber>ESB99999999</TaxIdentificationNumber></TaxIdentification></BuyerParty></Parties>"
			+ "<Invoices><Invoice><InvoiceHeader><InvoiceNumber>15</InvoiceNumber><InvoiceSeriesCode>2025-A.</InvoiceSeriesCode>"
			+ "<InvoiceDocumentType>FC</InvoiceDocumentType><InvoiceClass>OR</InvoiceClass><Corrective><InvoiceNumber>9</InvoiceNumber>"
			+ "<InvoiceSeriesCode>2025-A.</InvoiceSeriesCode><ReasonCode>16</ReasonCode><ReasonDescription>Base imponible</ReasonDescription>"
			+ "<AdditionalReasonDescription>También se han rectificado las facturas: 2025-A.10, 2025-A.11</AdditionalReasonDescription>"
			+ "</Corrective></InvoiceHeader><InvoiceIssueData><IssueDate>2025-03-10</IssueDate></InvoiceIssueData>"
			+ "<TaxesOutputs>" + String.format(tax, "0.00", "50.00", "0.00", "") + String.format(tax, "21.00", "100.00", "21.00", "")
			+ String.format(tax, "10.00", "200.00", "20.00",
				"<EquivalenceSurcharge>1.40</EquivalenceSurcharge><EquivalenceSurchargeAmount><TotalAmount>2.80</TotalAmount></EquivalenceSurchargeAmount>")
			+ "</TaxesOutputs><TaxesWithheld>" + String.format(tax, "15.00", "350.00", "52.50", "") + "</TaxesWithheld>"
			+ "<InvoiceTotals><TotalFinancialExpenses>3.00</TotalFinancialExpenses><TotalReimbursableExpenses>12.00</TotalReimbursableExpenses>"
			+ "</InvoiceTotals><Items><InvoiceLine><TaxesOutputs>" + String.format(tax, "21.00", "100.00", "21.00", "")
			+ "</TaxesOutputs></InvoiceLine></Items><AdditionalData><InvoiceAdditionalInformation>Pago a 30 días</InvoiceAdditionalInformation>"
			+ "</AdditionalData></Invoice></Invoices></fe:Facturae>";
		File file = new File(dir, sellerNif + ".xml");
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	void supplierInvoiceIsReadAndShown() throws Exception {
		app.asked = 0;
		IvaSource source = new IvaSource(app);
		// The file carries the NIF with an ES prefix, "ESB12345678", and it still resolves to
		// contact P 7, stored as "B12345678".
		source.file = facturae(dir, "ESB12345678");
		source.load();
		assertEquals("P", source.getContactType());
		assertEquals(7, source.getContactCode());
		assertEquals("2025-A.15", source.getDocument());
		// The IssueDate 2025-03-10 is read as the integer 20250310.
		assertEquals(20250310, source.getDocumentDate().getInt());
		List<String> taxes = new ArrayList<>();
		for (SQLRow row : source.getTaxLines())
			taxes.add(row.getBigDecimal("IVABIM") + "/" + row.getBigDecimal("IVAPOR") + "/" + row.getBigDecimal("IVAIMP") + "/"
				+ row.getBigDecimal("RECPOR") + "/" + row.getBigDecimal("RECIMP"));
		// Each string is base/rate/tax/surcharge rate/surcharge amount; the surcharge fields read
		// 0 where the invoice has none, and only the 10% line carries 1.40 and 2.80.
		assertEquals(List.of("50.00/0.00/0.00/0/0", "100.00/21.00/21.00/0/0", "200.00/10.00/20.00/1.40/2.80"), taxes);
		// The one withheld tax, 15% of 350.00 = 52.50, becomes the retention.
		SQLRow retention = source.getRetention();
		assertEquals(new BigDecimal("52.50"), retention.getBigDecimal("IMPRET"));
		assertEquals(new BigDecimal("15.00"), retention.getBigDecimal("PORRET"));
		assertEquals(new BigDecimal("350.00"), retention.getBigDecimal("BASERET"));
		assertEquals(new BigDecimal("3.00"), source.getFinancialExpenses());
		assertEquals(new BigDecimal("12.00"), source.getSuplidos());
		// The rectified invoice from the Corrective block comes first, followed by the numbers
		// listed after the colon in the additional reason, one per line.
		assertEquals("2025-A.9\n2025-A.10\n2025-A.11", source.getRectifiedInvoices());
		assertEquals("Base imponible", source.getRectificationReason());
		// The additional data is keyed by the name of each element inside AdditionalData.
		assertEquals(Map.of("InvoiceAdditionalInformation", "Pago a 30 días"), source.getAdditionalData());
		assertEquals(0, app.asked, "un único proveedor con ese NIF");

		// Renders the loaded source and checks the text of the first page: the date shown as
		// DD-MM-YYYY, and the seller shown as its NIF followed by type and code.
		String page = ReportLayoutTest.runToPdf(source, null, new File(dir, "facturae.pdf")).get(0);
		assertTrue(page.contains("Documento: 2025-A.15    Fecha: 10-03-2025"), page);
		assertTrue(page.contains("Vendedor: ESB12345678 (P 7)"), page);
	}

	@Test
	void unknownSellerIsChosenFromTheListAndNoFileGivesNoContact() throws Exception {
		app.asked = 0;
		IvaSource source = new IvaSource(app);
		// No contact has this NIF, so load consults the list once and takes the prepared choice A
		// 3.
		source.file = facturae(dir, "ESB00000000");
		app.choice = new Record();
		app.choice.put("TIPO", "A");
		app.choice.put("CODIGO", 3);
		source.load();
		assertEquals(1, app.asked);
		assertEquals("A", source.getContactType());
		assertEquals(3, source.getContactCode());

		// With no file, load gives no contact and does not consult the list again, so asked stays
		// at 1.
		source.file = null; // choose() cancelado
		source.load();
		assertNull(source.getContactCode());
		assertEquals(1, app.asked);
	}
}
