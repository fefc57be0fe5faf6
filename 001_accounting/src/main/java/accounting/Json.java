package accounting;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

//en: JSON object.
//:Objeto JSON
public final class Json {
  //en: Back the Json object with a Map or an array.
  //:Respalda el objeto Json con un Map o un arreglo
  private final Object root;
  static final Character OPEN_BRACKET   = '[';
  static final Character CLOSE_BRACKET  = ']';
  static final Character OPEN_BRACE     = '{';
  static final Character CLOSE_BRACE    = '}';
  static final Character COLON         = ':';
  static final Character COMMA         = ',';
//en: The bounds of 64 bit and 32 bit integers.
//:Los límites de los enteros de 64 y 32 bits
  static final BigInteger LONG_MIN = BigInteger.valueOf(Long.MIN_VALUE);
  static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
  static final BigInteger INT_MIN = BigInteger.valueOf(Integer.MIN_VALUE);
  static final BigInteger INT_MAX = BigInteger.valueOf(Integer.MAX_VALUE);
  static final Object SENTINEL = new NullValue2();

//en; Parse some JSON (a String), and return a new object with the result.
//@param json The JSON to parse.
// @return The parsed JSON, as a Json instance.
//:Tomar un mensaje JSON (String), y retornar un nuevo objeto con el resultado.
//@param json a analizar
//@return lo analizado como una instancia Json.
  public static Json parse(String json) {
    ValueParser parser = new ValueParser(json);
    return new Json(false, parser.parse());
  }

//en: Create an empty JSON object.
//return A new Json instance filled with an empty Map.
//:Crear un objeto vacío de Json
//return Una nueva instancia Json llena como Map vacío.
  public static Json createObject() {
    return new Json(false, new XMap());
  }
   
  private Json(boolean copy, Object original) {
     // With copy true the value goes through validate, which converts or rejects it. With false it
     // is stored as given, so returned Json objects share maps and arrays with this tree.
     root = copy ? validate(original) : original;
  }
  
  private Object validate(Object obj) {
    // Accepted scalars and null come back as the same object, which the identity checks below
    // depend on.
    if (obj instanceof String || obj instanceof Integer || obj instanceof Long || obj instanceof BigDecimal || obj instanceof Boolean || obj == null)
      return obj;
    else if (obj instanceof Json)
      return ((Json)obj).root;
    else if (obj instanceof XDate) //la fecha es transformada a String
      return ((XDate)obj).getYMD();
    else if (obj instanceof XTime) //time es transformado a String
      return ((XTime)obj).toString();
    else if (obj instanceof XMap) {
      for (Object value : ((XMap) obj).values())
        if (value != validate(value))
          throw unsupportedType(value);
      return obj;
    }
    else if (obj instanceof XArray) {
      for (Object value : ((XArray)obj))
        if (value != validate(value))
          throw unsupportedType(value);
      return obj;
    }
    throw unsupportedType(obj);
  }
  
  private RuntimeException unsupportedType(Object value) {
    // value is never null here, because validate returns null early.
    String type = value.getClass().getName();
    return new RuntimeException("Tipo no permitido: " + type); 
  }  
  
  

//en: Get a Json from the root Json, given the path provided.
//param names A series of property names to follow, in order, to obtain some Json.
//return A Json, from the given location, or null if the path can't be followed.
//:Obtenga un Json de Json raíz, dado el camino proporcionado.
//param names Una serie de nombres de propiedades para seguir, en orden, para obtener algunos Json.
//return A Json, desde la ubicación dada, o null si el camino no se puede seguir.
  public Json at(String... names) {
    // The root must be a map. A missing final key yields a Json wrapping null. null is returned
    // only when a step before the last is not a map, and no names yields a Json wrapping null.
    XMap map = (XMap) root;
    Object child = null;
    for (String name : names) {
      if (map == null)
        return null;
      child = map.get(name);
      map = (child instanceof Map) ? (XMap) child : null;
    }
    return new Json(false, child);
  }

//en: Return the root of this Json.
//return The root (Map, array or value) of the JSON text.
//:Retornar la raíz de JSON
//return la raíz (Map, arreglo o valor) de JSON.
   public Object getRoot () {
       return root;
   }

//en: Put a new empty Map in the Json object under the given key.
//param key A key string.
//return A Json backed by the new Map.
//:Poner un nuevo Map vacío en el objeto Json bajo la clave dada.
//@param key Una clave string.
//@return Un Json respaldado por el nuevo Map.
   public Json putObject(String key) {
//en; Put  value in the Map, where its key is the key parameter.
//:Poner el valor en el Map cuando la clave sea el key.
     XMap child = new XMap();
     ((XMap) root).put(key, child);
     // The returned Json wraps the same map, so writes through it land inside this tree.
     return new Json(false, child);
  }
   
   public Json putArray(String key) {
//en; Put  value in the Map, where its key is the key parameter.
//:Poner el valor en el Map  cuando la clave sea el key.
     XArray child = new XArray();
     ((XMap) root).put(key, child);
     return new Json(false, child);
  }
   
  public void put2(String key, Object value) {
//en; Put  value in the Map, where its key is the key parameter.
//:Poner el valor en el Map cuando la clave sea el key.
    ((XMap) root).put(key, validate(value));
  }
  
//en: Get the value object associated with a key.
//param key A key string.
//return An object which is the value.
//:Obtener el objeto de valor asociado con una clave.
// @param key A key string.
// @return An object which is the value.
  public Object get2(String key) {
    return ((XMap) root).get(key);
  }
  
//en: Get a string associated with a key.

 //param key A key string.
 //return A string which is the value.
//:Obtener una serie asociada con una llave.

// @param key A key string.
 //return A string which is the value.
  public String getString2(String key) {
    return ((XMap) root).getString(key);
  }
  
//en: Get a BigDecimal associated with a key.
//param key A key string.
//return A BigDecimal which is the value.
//:Obtener un BigDecimal asociado con una llave.
//@param key A key string.
//return A BigDecimal which is the value.
  public BigDecimal getBigDecimal2(String key) {
    return ((XMap) root).getBigDecimal(key);
  }  
  
  public XMap getMap(String key) {
    return  (XMap) get2(key);
  }  
  
//en: Add a new empty Map, always at the end of a JSON array
//return A Json backed by the new Map.
  public Json addObject() {
      // The root must be an array here.
      XMap child = new XMap();
      ((XArray) root).add(child);
      return new Json(false, child);
  }
 
  @Override
  public String toString() {
    return formatValue(root);
  }

  private String formatValue(Object value) {
    if(value == null)
      return "null";
    if(value instanceof XMap)
      return formatObject((XMap) value);
    if(value instanceof XArray)
      return formatArray((XArray) value);
    if(value instanceof String)
      return quote((String) value);
    // Numbers and booleans print via toString. A BigDecimal may print in exponent form, such as
    // 1E+3.
    return value.toString();
  }
 
  private String formatObject(XMap map) {

    StringBuilder builder = new StringBuilder();
    builder.append("{");
    builder.append(" ");
    for(Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
      builder.append('\"').append((String) entry.getKey()).append('\"');
      builder.append(": ");
      builder.append(formatValue(entry.getValue()));
      builder.append(", ");
    }
    // A non-empty body ends in ", ", which is cut. An empty one is just "{ " of length 2, so only
    // the space is cut, giving "{ }". Example: one entry gives { "a": 1 }.
    builder.setLength(builder.length() - (builder.length() > 2 ? 2 : 1));
    builder.append(" }");
    return builder.toString();
  }

  private String formatArray(XArray array) {
    StringBuilder builder = new StringBuilder();
    builder.append("[");
    builder.append(" ");
    for(Object value : array) {
      builder.append(formatValue(value));
      builder.append(", ");
    }
    builder.setLength(builder.length() - (builder.length() > 2 ? 2 : 1));
    builder.append(" ]");
    return builder.toString();
  }
  

  // escapa comillas, barras invertidas y los caracteres de control \b \t \n \f \r
  private String quote(String string) {
    int len = string.length();
    StringBuilder builder = new StringBuilder();
    builder.append("\"");
    for(int i = 0; i < len; ++i) {
       char c = string.charAt(i);
       switch(c) {
          case '"':
          case '\\':
             builder.append('\\');
             builder.append(c);
             break;
          case '\n': builder.append("\\n"); break;
          case '\r': builder.append("\\r"); break;
          case '\t': builder.append("\\t"); break;
          case '\f': builder.append("\\f"); break;
          case '\b': builder.append("\\b"); break;
          default: builder.append(c); break;
       }
    }
    builder.append("\"");
    return builder.toString();
  }
}
