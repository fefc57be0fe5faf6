package accounting;

/** Los usuarios de la base de datos (SYS.USERS): su nombre de usuario, grupo y nombre. */
public class SystemUsers {

	public static ListDefinition list(AppContext context) {
		ListDefinition list = new ListDefinition(context, "Usuarios", "SYS.USERS", "LOGIN");
		list.addTextColumn("LOGIN", "Usuario", 15, "LOGIN");
		list.addColumn("USERGROUP", "Grupo", 10);
		list.addColumn("NAME", "Nombre", 30);
		return list;
	}
}
