package accounting;

/**
 * Descripción de las actualizaciones de base de datos. Cada una está asociada a un número
 * de versión en la que se añaden cambios en la estructura de la base de datos.
 */
public class SchemaUpgrades extends DbUpgrader {

	public SchemaUpgrades(AppContext appContext) {
		super(appContext,"8.4.8");
	}

	@Override
	public void migrate() {
		// se incompatibilita con anteriores
		addBlockedVersion("7.5");
		// 7.5.2 (actualización a prod SII). Se añade indicador pruebas SII en PARIVA
		// 7.5.3 (actualización CONTACTOS) Se añade restricción para evitar contactos duplicados con la misma cuenta de email
		// 7.5.5 (Incluir documento en asientos b.de dato interfaz). Incluir datos de documento en ASIENTOS y configuración para calcular el documento
		// 7.6.4 (SII descipción operación) Incluir la descipción de la operación en ventas a crédito, clientes y proveedores
		// 7.6.5 (Incluir modo aviso IVA sop duplicado en config) Incluir campo en configuración para incluir o no docuemnto en verificación
		// 7.7 (Ampliación campo precio de líneas de presupuestos y facturas)
		// 7.7.4 (e-mail en declaración 347)
		// 7.7.5 (Email remitente en configuración personal para permitir mails diferentes según usuario)
		// 7.8.4 (Guardar XML envío SII)
		// 7.8.7 (Añadir representante legal)
		addUpgrade("7.5.2",new SiiProdMigration());
		addUpgrade("7.5.3",new ContactUniqueMigration());
		addUpgrade("7.5.5",new EntryDocumentMigration());
		addUpgrade("7.6.4",new SiiDescriptionMigration());
		addUpgrade("7.6.5",new InvoiceNoticeMigration());
		addUpgrade("7.7",new LinePriceMigration());
		addUpgrade("7.7.1",new Upgrade771());
		addUpgrade("7.7.4",new Mail347Migration());
		addUpgrade("7.7.5",new MailSetupMigration());
		addUpgrade("7.7.6",new PaymentOrderMigration());
		addUpgrade("7.8.4",new SiiXmlMigration());
		addUpgrade("7.8.6",new AgypMigration());
		addUpgrade("7.8.7",new RepresentativeMigration());
		addUpgrade("7.8.9",new AddBankColumnsMigration());
		addUpgrade("7.9",new BancoColumnMigration());
		addUpgrade("8",new RectifiedInvoicesMigration());
		addUpgrade("8.0.1",new Upgrade801());
		addUpgrade("8.0.2",new Upgrade802());
		addUpgrade("8.0.3",new Upgrade803());
		addUpgrade("8.0.4",new Upgrade804());
		addUpgrade("8.0.8",new Upgrade808());
		addUpgrade("8.1.1",new Upgrade811());
		addUpgrade("8.1.3",new Upgrade813());
		addUpgrade("8.1.4",new Upgrade814());
		addUpgrade("8.1.5",new Upgrade815());
		addUpgrade("8.1.6",new Upgrade816());
		addUpgrade("8.1.7",new Upgrade817());
		addUpgrade("8.2",new Upgrade82());
		addUpgrade("8.2.2",new Upgrade822());
		addUpgrade("8.2.3",new Upgrade823());
		addUpgrade("8.2.4",new Upgrade824());
		addUpgrade("8.2.5",new Upgrade825());
		addUpgrade("8.2.7",new Upgrade827());
		addUpgrade("8.3",new Upgrade83());
		addUpgrade("8.3.2",new Upgrade832());
		addUpgrade("8.3.4",new TicketBaiSchemaUpdate());
		addUpgrade("8.3.5",new MailBccColumnUpdate());
		addUpgrade("8.3.6",new TicketBaiEpigrafeUpdate());
		addUpgrade("8.3.7",new VatRateUpdate());
		addUpgrade("8.4",new SiiThirdPartyColumnUpdate());
		addUpgrade("8.4.1",new VerifactuMigration());
		addUpgrade("8.4.2",new VerifactuMigrationFix());
		addUpgrade("8.4.5",new DeducibleIvaUpgrade());
		addUpgrade("8.4.6",new SuplidosIvaUpgrade());
		addUpgrade("8.4.7",new MailConfigUpgrade());
		addUpgrade("8.4.8",new NifFieldsUpgrade());
	}

}
