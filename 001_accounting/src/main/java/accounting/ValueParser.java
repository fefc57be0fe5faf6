/*
 * Builds a tree of XMap objects, XArray lists and scalar tokens from JSON text by recursive
 * descent over the tokens JsonParser produces. One token is always held in lookahead: advance
 * hands it out and fetches the next, isNext tests it by identity, and expect checks it with equals
 * before consuming it. Errors are RuntimeExceptions whose message gives the line and column of the
 * offending token.
 */
package accounting;

import lib.util.XArray;
import lib.util.XMap;

class ValueParser
{
   private JsonParser lexer;
   private Object     lookahead;

   ValueParser(String json)
   {
      lexer = new JsonParser(json);
      // Primes lookahead; without it the first parse step would see null.
      advance();
   }

   final Object parse()
   {
      Object result;

      result = parseValue();
      // After the top value the lexer must have nothing left, so lookahead has to be null.
      if (lookahead != null)
         throw new RuntimeException("No esperaba "+describe(lookahead));
      return result;
   }

   private Object parseValue()
   {
      Object result;

      if (isNext(Json.OPEN_BRACE))
         result = parseObject();
      else if (isNext(Json.OPEN_BRACKET))
         result = parseArray();
      else if (isNext(Json.SENTINEL))
      {
         // A Json.SENTINEL token is consumed and becomes null in the result.
         advance();
         result = null;
      }
      else
         result = advance();
      return result;
   }

   private Object parseObject()
   {
      XMap result;

      result = new XMap();

      expect(Json.OPEN_BRACE);
      if (!isNext(Json.CLOSE_BRACE))
         parseMembers(result);

      expect(Json.CLOSE_BRACE);

      return result;
   }

   private void parseMembers(XMap result)
   {
      parseMember(result);
      if (isNext(Json.COMMA))
      {
         expect(Json.COMMA);
         parseMembers(result);
      }
   }

   private void parseMember(XMap result)
   {
      Object name;
      String fieldName;
      Object value;

      name  = advance();
      if (!(name instanceof String))
         fail("cadena");

      expect(Json.COLON);
      fieldName = (String)name;
      value = parseValue();

      // A repeated key within one object is an error rather than an overwrite.
      if (result.containsKey(fieldName))
         throw new RuntimeException("Ya existe la clave '"+name+"'.");
      result.put(fieldName,value);
   }

   private Object parseArray()
   {
      XArray result;

      result = new XArray();

      expect(Json.OPEN_BRACKET);
      if (!isNext(Json.CLOSE_BRACKET))
         parseElements(result);

      expect(Json.CLOSE_BRACKET);

      return result;
   }

   private void parseElements(XArray result)
   {
      result.add(parseValue());
      if (isNext(Json.COMMA))
      {
         expect(Json.COMMA);
         parseElements(result);
      }
   }

   private Object advance()
   {
      Object result;
      result    = lookahead;
      lookahead = lexer.parse();
      return result;
   }

   private boolean isNext(Object value)
   {
      return value == lookahead;
   }

   private void expect(Object value)
   {
      if (!value.equals(lookahead))
         fail(value);
      advance();
   }

   private void fail(Object description)
   {
      throw new RuntimeException("Esperaba '"+description+
                                   "' en lugar de "+
                                   describe(lookahead));
   }

   private String describe(Object value)
   {
      // The line is shown 1-based, and the column is the token's offset from the start of its
      // line.
      return "'"+value+"' en "+(lexer.line+1)+":"+
         (lexer.tokenStart-lexer.lineStart)+".";
   }
}
