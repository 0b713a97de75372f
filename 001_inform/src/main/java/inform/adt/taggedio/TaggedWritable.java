/*
 * Lets an object write itself to a TaggedWriter under a tag.
 */
package inform.adt.taggedio;

public interface TaggedWritable
{
    public void writeAsTag(int tag, TaggedWriter writer);
}
