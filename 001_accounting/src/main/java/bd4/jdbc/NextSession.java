/*
 * Serves a typed session from a script: each batch resets the context and goes to run, rows come
 * from next, and close runs only if defined.
 */
package bd4.jdbc;

import lib.util.XArray;

class NextSession extends TypedDbSession
{
   private ScriptContext owner;

   NextSession (ScriptContext jr)
   {
      owner = jr;
   }

   @Override
   public void executeBatch (XArray xa)
   {
      owner.reset();
      owner.call ("run", new Object[]{ xa });
   }

   @Override
   public SQLRow nextRow()
   {
      // The script's next result is cast, so any non-SQLRow value throws ClassCastException.
      return (SQLRow)owner.call ("next", new Object[0]);
   }

   @Override
   public void close()
   {
      if (owner.hasFunction ("close")) owner.call ("close", new Object[0]);
   }
}
