package accounting;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import lib.util.SystemInfo;
import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Anfitrión de un script JavaScript (Nashorn): le ofrece las funciones y clases que registran las subclases,
 * lo evalúa y llama a sus funciones.
 */
public abstract class ScriptHost {

	/** Función Java que el script llama con sus argumentos. */
	public interface ScriptFunction {
		Object call(Object[] args);
	}

	private final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
	private Bindings scope;
	private String script;

	/** Las subclases añaden aquí sus funciones con addFunction. */
	protected void registerFunctions() {
	}

	/** Las subclases añaden aquí sus clases con addClass. */
	protected void registerClasses() {
	}

	protected final void addFunction(String name, ScriptFunction function) {
		scope.put(name, new AbstractJSObject() {
			@Override
			public boolean isFunction() {
				return true;
			}

			@Override
			public Object call(Object thiz, Object... args) {
				for (int i = 0; i < args.length; i++)
					if (args[i] instanceof CharSequence) args[i] = args[i].toString();
				return function.call(args);
			}
		});
	}

	protected final void addClass(String name, Class<?> type) {
		try {
			scope.put(name, engine.eval("Java.type('" + type.getName() + "')", scope));
		} catch (ScriptException ex) {
			throw SystemInfo.wrap(ex);
		}
	}

	public void setScript(String script) {
		this.script = script;
	}

	/** Evalúa el script en un ámbito nuevo, con las funciones y clases registradas. */
	public void evaluate() {
		scope = engine.createBindings();
		engine.setBindings(scope, ScriptContext.ENGINE_SCOPE);
		registerFunctions();
		registerClasses();
		try {
			engine.eval(script, scope);
		} catch (ScriptException ex) {
			throw SystemInfo.wrap(ex);
		}
	}

	/** Vuelve al estado inicial del script antes de una nueva ejecución. */
	public void reset() {
		evaluate();
	}

	public boolean hasFunction(String name) {
		Object f = scope.get(name);
		return f instanceof JSObject && ((JSObject) f).isFunction();
	}

	public Object call(String name, Object... args) {
		try {
			return ((Invocable) engine).invokeFunction(name, args);
		} catch (ScriptException | NoSuchMethodException ex) {
			throw SystemInfo.wrap(ex);
		}
	}
}
