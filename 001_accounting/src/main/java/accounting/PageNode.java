package accounting;

/***
 * Ayuda al construir el árbol jerárquico de navegación.
 **/
class PageNode
{
   PageEntry entry;
   private PageNode  previous;
   PageNode  next;
   String    related;

/*
** PageNode - Constructor
*/
   PageNode(PageEntry entry,PageNode previous,String related)
   {
      this.entry    = entry;
      this.previous = previous;
      this.related  = related;
   }

/*
** PageNode.getPrevious
*/
   final PageNode getPrevious()
   {
      return previous;
   }
}
