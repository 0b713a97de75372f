/*
 * Holds the form style: tagged load and store are handed entirely to one DRootStyleNode tree, and
 * storeTextContent wraps the inherited property text in a script region that assigns a formStyle
 * constant. ssHost is set by the constructor and rootNode is created with the object, so both
 * exist before any load or store.
 */
package inform.agent.mtd.obj.formstyle;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DObject;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

public class DFormStyle extends DObject {
    public DFormStyle(ServerSideHost ssHost) {
        super(null, null);
        this.ssHost = ssHost;
        this.dsl="MtdFormStyle";
    }

    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException {
        rootNode.loadTaggedContent(in);
    }

    @Override
    public void loadScriptContent(ScriptableObject obj) {
        super.loadScriptContent(obj);
    }

    @Override
    protected void doAssign(DItem source) {
        super.doAssign(source);
    }

    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException {
        rootNode.storeTaggedContent(out);
    }

    @Override
    public int storeTextContent(int textOptions, StringBuilder out,int level,boolean needComma) {
        // The text comes out in this order: the line //#region FORM STYLES, then const formStyle =
        // MtdFormStyle.formStyle, then ({, the properties one level deeper, }); and the closing
        // //#endregion line. The method returns 100 whatever it wrote.
        addNewLineIfNeed(textOptions,out).append("//#region ").append("FORM STYLES").append("\n");
        out.append("const ").append("formStyle").append(" = ").append("MtdFormStyle.formStyle").append("\n");
        out.append("({");
        storeTextContentProperties(textOptions,out,level+1);
        addNewLineIfNeed(textOptions,out).append("});\n");
        addNewLineIfNeed(textOptions,out).append("//#endregion ").append("FORM STYLES").append("\n");
        return 100;
    }

    public final ServerSideHost ssHost;
    public DRootStyleNode rootNode=new DRootStyleNode(this,-1,0);
}
