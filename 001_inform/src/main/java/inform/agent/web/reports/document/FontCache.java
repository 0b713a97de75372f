/*
 * FontCache interns fonts: getFont returns one DocFont for each distinct Font value and numbers
 * them from 0 in first-request order. store writes every cached font as five tagged values, and
 * storeAs wraps that output in one raw blob under the caller's tag, as Document.store does with
 * TAG_FONTCACHE.
 */
package inform.agent.web.reports.document;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.utils.Font;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FontCache {

    public DocFont getFont(Font font)
    {
        if(font == null)
            return null;
        DocFont result = hash.get(font);
        if(result == null)
        {
            result = new DocFont(idGenerator.incrementAndGet(), font);
            // The DocFont is its own key, which compiles only because DocFont is a Font; later
            // equal fonts find it.
            hash.put(result, result);
        }
        return result;
    }

    public void store(TaggedWriter out) throws IOException
    {
        // HashMap order is unspecified, so fonts are not written in id order.
        for(Map.Entry<Font, DocFont> entry : hash.entrySet())
        {
            DocFont font = entry.getValue();
            out.putInt32(Tags.TAG_FONTCACHE_ID, font.id());
            out.putAnsi(Tags.TAG_FONTCACHE_NAME, font.getName());
            out.putInt32(Tags.TAG_FONTCACHE_COLOR, font.getColor());
            out.putInt32(Tags.TAG_FONTCACHE_SIZE, font.getSize());
            out.putInt32(Tags.TAG_FONTCACHE_STYLE, font.getStyle());
        }
    }

    public void storeAs(int tag, TaggedWriter out) throws IOException
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(stream);
        store(writer);
        writer.flush();
        out.putRaw(tag, stream);
    }

    private final HashMap<Font, DocFont> hash = new HashMap<Font, DocFont>();
    /**
     * Starts at -1 so the first font gets id 0.
     */
    private final AtomicInteger idGenerator = new AtomicInteger(-1);
}
