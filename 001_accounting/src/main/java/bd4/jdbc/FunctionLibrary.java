package bd4.jdbc;

/**
 * Base of the function libraries registered in the server: classes whose static functions the procedures call.
 * They are loaded with the application but not run with CALL.
 */
public abstract class FunctionLibrary extends DbSession
{
}
