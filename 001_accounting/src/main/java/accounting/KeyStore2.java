package accounting;

/**
 * Almacén de claves de la empresa (PARKEYSTORE) con el que firma la aplicación: el certificado PKCS#12 abierto con
 * su contraseña de firma (PASSWSIG). Sin esa contraseña, o si no abre, no hay identidad y no se firma; el error se
 * muestra en la aplicación.
 */
public class KeyStore2 {

	final ClientIdentity identity;

	public KeyStore2(AppContext app, byte[] keystore, byte[] password) {
		ClientIdentity opened = null;
		if (password != null)
			try {
				opened = new ClientIdentity(keystore, password);
			} catch (RuntimeException e) {
				app.showError(e);
			}
		identity = opened;
	}
}
