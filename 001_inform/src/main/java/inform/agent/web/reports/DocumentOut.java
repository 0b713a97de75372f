package inform.agent.web.reports;

import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.Writer;

/**
 * Scriptable stream object. It allows scripts to write strings to the underlying writer.
 */
public class DocumentOut extends SmartScriptableObject {

    /**
     * Writer that receives the written text.
     */
    private final Writer out;

    /**
     * The writer belongs to the caller and is never closed here.
     */
    public DocumentOut(Writer out) {
        this.out = out;
    }

    @FunctionTag
    public void write(String text) throws IOException {
        // An IOException from the writer goes back to the calling script.
        out.append(text);
    }

    @Override
    public String getClassName() {
        return "DocumentOut";
    }
}
