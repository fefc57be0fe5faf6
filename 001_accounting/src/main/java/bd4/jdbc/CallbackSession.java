/*
 * Forwards a session's batch and close calls to script functions: each batch resets the script
 * context and then passes the batch to its run function.
 */
package bd4.jdbc;

import lib.util.XArray;

class CallbackSession extends DbSession
{
   private ScriptContext owner;

   CallbackSession (ScriptContext jr)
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
   public void close()
   {
      // The script's 'close' function is optional
      if (owner.hasFunction ("close")) owner.call ("close", new Object[0]);
   }
}
