/*
 * Numeric codes 1 to 9 for each element kind; create maps a code back by linear search and yields
 * PARAGRAPH for any unknown code.
 */
package inform.agent.web.reports.document;

public enum Type
{
   DOCUMENT(1),
   SECTION(2),
   PARAGRAPH(3),
   TABLE(4),
   ROW(5),
   CELL(6),
   TEXT(7),
   IMAGE(8),
   PageBreak(9)
   ;

   private int value;
   private Type(int value)
   {
      this.value = value;
   }
   public int value()
   {
      return value;
   }
   public static Type create(int value)
   {
      for(Type v : values())
      {
         if(v.value == value)
            return v;
      }
      return Type.PARAGRAPH;
   }
}
