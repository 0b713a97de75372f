/*
 * Caches one compiled Rhino script per node id so that a node's script is compiled once and reused
 * while it stays unchanged. get looks up the entry while holding a lock on the shared cache. It
 * reuses the cached script if the soft reference still holds it and either the node's content
 * modification time matches or a fresh read of the source equals the cached text. Otherwise it
 * reads the source, compiles it outside the lock and stores a new entry.
 */
package inform.agent.scripts;

import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;

import java.io.IOException;
import java.lang.ref.SoftReference;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Script;

public class CompiledScriptsCache {
    private static final int TAG_SS_SCRIPT = 1;
    /**
     * All threads share this map, and each read and add happens while synchronized on it.
     */
    private static final DoubleHash<CompiledScript> CACHE = new DoubleHash<CompiledScript>();

    public static Script get(BasicNode node) throws IOException {
        long mct = node.getModificationContentTime();
        String source = null;
        CompiledScript cs;
        synchronized (CompiledScriptsCache.CACHE) {
            cs = CACHE.get(node.getId());
        }
        if (cs != null) {
            Script result = cs.get();
            if (result != null) {
                if (cs.modContentTime == mct)
                    return result;
                // The times differ, so the text is compared instead, and an equal source keeps the
                // cached script without recompiling.
                source = getScriptSource(node);
                if (source.equals(cs.source))
                    return result;
            }
        }
        if (source == null)
            source = getScriptSource(node);
        Script result = compileScript(source, node);
        cs = new CompiledScript(result, node.getId(), mct, source);
        synchronized (CompiledScriptsCache.CACHE) {
            CompiledScriptsCache.CACHE.add(cs);
        }
        return result;
    }

    public static Script compileScript(String source, Node node) {
        Context cx = ContextFactory.getGlobal().enterContext();
        try {
            // Enter and exit are paired through try/finally so the thread's Rhino context is
            // released even when compilation throws. The node's log string names the script in
            // error messages, and line numbering starts at 1.
            return cx.compileString(source, node == null ? "" : node.toLogString(), 1, null);
        } finally {
            Context.exit();
        }
    }

    private static String getScriptSource(BasicNode node) throws IOException {
        byte[] content = node.getContent();
        // How the content is read depends on the node type; any other type throws
        // UnsupportedOperationException, which propagates out of get.
        switch (node.getType()) {
        case 47:
        case 48: {
            TaggedReader reader = new TaggedReader(content);
            while (reader.next())
                if (reader.getCurrentTag() == TAG_SS_SCRIPT)
                    return reader.getAnsi();
            // No script record was found in the tagged content, so the source is empty.
            return "";
        }
        case 14:
            return new String(content, TaggedWriter.ANSI);
        default:
            throw new UnsupportedOperationException("getScriptSource:" + node.getType());
        }
    }

    /**
     * The script is held only softly, so the garbage collector may clear it under memory pressure;
     * get then sees null and recompiles.
     */
    private static class CompiledScript extends SoftReference<Script> implements DoubleHash.Entry {
        final double nodeId;
        final long modContentTime;
        final String source;

        CompiledScript(Script script, double nodeId, long modContentTime, String source) {
            super(script);
            this.nodeId = nodeId;
            this.modContentTime = modContentTime;
            this.source = source;
        }

        @Override
        public double key() {
            return nodeId;
        }
    }
}
