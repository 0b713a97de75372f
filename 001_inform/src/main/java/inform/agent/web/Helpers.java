/*
 * Static helpers for reading parameters out of tagged node and datamodel content, and for chaining
 * several iterables into one lazy sequence. nodeParameters finds the datamodel block in a node's
 * content and passes it to datamodelParameters, which loads the parameter block into a list.
 */
package inform.agent.web;

import inform.adt.taggedio.TaggedReader;
import inform.agent.scripts.Constants;
import inform.agent.scripts.ParametersList;

import java.io.IOException;
import java.util.Iterator;

public final class Helpers {

    private Helpers() {
    }

    /**
     * The list is created only when a parameter block is found, so a null argument comes back null
     * when there is none. Only the first block is loaded.
     */
    public static ParametersList datamodelParameters(ParametersList parameters, byte[] datamodelData, Constants constants) throws IOException {
        TaggedReader reader = new TaggedReader(datamodelData);
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
                // datamodel parameters block
                case 153:
                    if (parameters == null)
                        parameters = new ParametersList();
                    parameters.load(constants, reader.getSubStreamReader());
                    return parameters;
            }
        }
        return parameters;
    }

    /**
     * Only the first tag-152 block is used; without one, parameters is returned unchanged.
     */
    public static ParametersList nodeParameters(ParametersList parameters, byte[] nodeContent, Constants constants) throws IOException {
        TaggedReader reader = new TaggedReader(nodeContent);
        while (reader.next()) {
            // datamodel block of the node content
            if (reader.getCurrentTag() == 152) {
                return datamodelParameters(parameters, reader.getSubStreamData(), constants);
            }
        }
        return parameters;
    }

    /**
     * Needs at least one iterable, since iterator() reads iterables[0] at once. Elements come
     * lazily, in argument order.
     */
    public static <T> Iterable<T> join(final Iterable... iterables) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return new Iterator<T>() {

                    int idx = 1;
                    Iterator<T> i = iterables[0].iterator();

                    @Override
                    public boolean hasNext() {
                        // Empty iterables are skipped; for example joining [a], [] and [b] gives
                        // a, then b.
                        while (!i.hasNext()) {
                            if (idx >= iterables.length) {
                                return false;
                            }
                            i = iterables[idx++].iterator();
                        }
                        return true;
                    }

                    @Override
                    public T next() {
                        return i.next();
                    }

                    @Override
                    public void remove() {
                        // Removes from whichever underlying iterable produced the last element.
                        i.remove(); 
                    }
                };
            }
        };
    }
}
