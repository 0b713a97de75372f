package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * The texts, images and paragraphs of a paragraph or a cell, in the order they were added. They
 * are stored as the section stores its elements: after the begin tag (39), each one as its type
 * (tag 1) followed by its data in a raw block (0xca).
 */
class Components {

    Components(DocElement owner) {
        this.owner = owner;
    }

    DocComponent add(DocComponent component) {
        elements.add(component);
        return component;
    }

    /**
     * Script form of appending a text: the first argument is the text, an optional second one an
     * object of style properties, as for applyStyle.
     */
    DocText addText(Document document, Object[] args) throws InformException {
        String value = args.length > 0 && args[0] != null ? ValueCaster.toString(args[0]) : "";
        DocText text = (DocText) add(new DocText(owner, value));
        if (args.length > 1 && args[1] instanceof Scriptable) {
            try {
                DocElement.applyStyle(Context.getCurrentContext(), text, new Object[] { args[1] }, null);
            } catch (IOException e) {
                throw new InformException(e.getMessage());
            }
        }
        return text;
    }

    boolean isEmpty() {
        return elements.isEmpty();
    }

    void prepareStore() {
        for (DocComponent component : elements)
            component.prepareStore();
    }

    void cleanup() {
        for (DocComponent component : elements)
            component.finalizeDocument();
    }

    /**
     * value, when given, is the already stored data of a text that goes before the components (the
     * value of a cell).
     */
    void store(TaggedWriter out, ByteArrayOutputStream value) throws InformException, IOException {
        out.putEmpty(Tags.TAG_BEGIN);
        if (value != null) {
            out.putInt32(Tags.TAG_ELEMENT, Type.TEXT.value());
            out.putRaw(0xca, value);
        }
        for (DocComponent component : elements) {
            if (!component.isVisible())
                continue;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(stream);
            component.store(writer);
            writer.flush();
            out.putInt32(Tags.TAG_ELEMENT, component.getType().value());
            out.putRaw(0xca, stream);
        }
    }

    private final DocElement owner;
    final ArrayList<DocComponent> elements = new ArrayList<DocComponent>();
}
