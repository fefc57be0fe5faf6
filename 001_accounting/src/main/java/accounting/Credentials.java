package accounting;

/** Usuario y clave con los que la aplicación se conecta a la base de datos. */
public final class Credentials {

	private final String user;
	private final String password;

	public Credentials(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
