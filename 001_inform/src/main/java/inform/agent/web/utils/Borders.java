/*
 * Groups six BorderStyle sides (left, right, top, bottom, horizontal and vertical) for the layout
 * editor, together with an inherited flag. The flag starts true, and load or any script setter
 * clears it. While the flag is set, docStoreAs writes nothing. load reads each side from its own
 * nested sub-stream, and docStore writes the left, right, top and bottom sides as nested records.
 * assign and assignCopy copy another Borders and treat an inherited source as all sides reset.
 */
package inform.agent.web.utils;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.common.SmartScriptableObject;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

// Класс Borders - рамки стилей в редакторе макетов
public class Borders extends SmartScriptableObject {
    // Конструктор
    public Borders(Scriptable scope) {
        // Setting the parent scope lets script lookups on this object resolve through that scope.
        setParentScope(scope);
    }

    /**
     * Adds nothing beyond passing the scope on, so it differs from Borders only by its type.
     */
    public static class Cloned extends Borders {
        public Cloned(Scriptable scope) {
            super(scope);
        }
    }

    @Override
    public String getClassName() {
        return "Borders";
    }

    public boolean isInherited() {
        return inherited;
    }

    // Загрузка параметров рамок стилей в редакторе макетов
    public void load(TaggedReader in) throws IOException, TaggedReaderException {
        // A loaded record counts as locally set even if it holds no tags.
        inherited = false;
        while(in.next())
            switch(in.getCurrentTag()) {
                case TAG_WEB_BORDER_LEFT:
                    // Each side gets its own sub-stream, so BorderStyle.load stops at the end of
                    // that side's record instead of consuming the tags that follow.
                    leftBorder.load(in.getSubStreamReader());
                    break;
                case TAG_WEB_BORDER_RIGHT:
                    rightBorder.load(in.getSubStreamReader());
                    break;
                case TAG_WEB_BORDER_TOP:
                    topBorder.load(in.getSubStreamReader());
                    break;
                case TAG_WEB_BORDER_BOTTOM:
                    bottomBorder.load(in.getSubStreamReader());
                    break;
                case TAG_WEB_BORDER_HORZ:
                    horizontalBorder.load(in.getSubStreamReader());
                    break;
                case TAG_WEB_BORDER_VERT:
                    verticalBorder.load(in.getSubStreamReader());
                    break;
            }
    }

    // Сохранение параметров рамок стилей в редакторе макетов
    public void docStore(TaggedWriter out) throws IOException {
        // One buffer and one writer serve all sides, because BorderStyle.storeAs resets both
        // before each side.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(stream);
        leftBorder.storeAs(TAG_WEB_BORDER_LEFT, stream, writer, out);
        rightBorder.storeAs(TAG_WEB_BORDER_RIGHT, stream, writer, out);
        topBorder.storeAs(TAG_WEB_BORDER_TOP, stream, writer, out);
        bottomBorder.storeAs(TAG_WEB_BORDER_BOTTOM, stream, writer, out);
        out.flush();
    }

    public void docStoreAs(int tag, TaggedWriter out) throws IOException {
        // While inherited, no record is written under tag at all, so a later load of out sees
        // nothing for these borders.
        if (!inherited) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(stream);
            docStore(writer);
            out.putRaw(tag, stream);
        }
    }

    public BorderStyle getBottomBorder() {
        return bottomBorder;
    }

    public BorderStyle getHorizontalBorder() {
        return horizontalBorder;
    }

    public BorderStyle getLeftBorder() {
        return leftBorder;
    }

    public BorderStyle getRightBorder() {
        return rightBorder;
    }

    public BorderStyle getTopBorder() {
        return topBorder;
    }

    public BorderStyle getVerticalBorder() {
        return verticalBorder;
    }

    @PropertyTag
    public boolean getIsInherited() {
        return inherited;
    }

    public void setIsInherited(boolean isInherited) {
        this.inherited = isInherited;
    }

    @PropertyTag
    public int getHorzColor() {
        return horizontalBorder.getColor();
    }

    public void setHorzColor(int style) {
        // Every setter clears inherited, so changing any single side makes the whole set count as
        // locally defined, and docStoreAs will write it.
        inherited = false;
        horizontalBorder.setColor(style);
    }

    @PropertyTag
    public int getVertColor() {
        return verticalBorder.getColor();
    }

    public void setVertColor(int style) {
        inherited = false;
        verticalBorder.setColor(style);
    }

    @PropertyTag
    public int getLeftColor() {
        return leftBorder.getColor();
    }

    public void setLeftColor(int style) {
        inherited = false;
        leftBorder.setColor(style);
    }

    @PropertyTag
    public int getRightColor() {
        return rightBorder.getColor();
    }

    public void setRightColor(int style) {
        inherited = false;
        rightBorder.setColor(style);
    }

    @PropertyTag
    public int getTopColor() {
        return topBorder.getColor();
    }

    public void setToptColor(int style) {
        inherited = false;
        topBorder.setColor(style);
    }

    @PropertyTag
    public int getBottomColor() {
        return bottomBorder.getColor();
    }

    public void setBottomColor(int style) {
        inherited = false;
        bottomBorder.setColor(style);
    }

    @PropertyTag
    public int getHorz() {
        return horizontalBorder.getType();
    }

    public void setHorz(int style) {
        inherited = false;
        horizontalBorder.setType(style);
    }

    @PropertyTag
    public int getVert() {
        return verticalBorder.getType();
    }

    public void setVert(int style) {
        inherited = false;
        verticalBorder.setType(style);
    }

    @PropertyTag
    public int getLeft() {
        return leftBorder.getType();
    }

    public void setLeft(int style) {
        inherited = false;
        leftBorder.setType(style);
    }

    @PropertyTag
    public int getRight() {
        return rightBorder.getType();
    }

    public void setRight(int style) {
        inherited = false;
        rightBorder.setType(style);
    }

    @PropertyTag
    public int getTop() {
        return topBorder.getType();
    }

    public void setTop(int style) {
        inherited = false;
        topBorder.setType(style);
    }

    @PropertyTag
    public int getBottom() {
        return bottomBorder.getType();
    }

    public void setBottom(int style) {
        inherited = false;
        bottomBorder.setType(style);
    }

     public void assign(Borders borders) {
         // An inherited source resets all six sides to NONE and color 0. In both branches, this
         // object's own inherited flag is left unchanged.
         if (borders.inherited)
             reset();
         else {
            leftBorder.assign(borders.leftBorder);
            rightBorder.assign(borders.rightBorder);
            topBorder.assign(borders.topBorder);
            bottomBorder.assign(borders.bottomBorder);
            verticalBorder.assign(borders.verticalBorder);
            horizontalBorder.assign(borders.horizontalBorder);
         }
    }

    public void assignCopy(Borders borders) {
        // Unlike assign, this also copies the inherited flag, so the copy is stored or skipped
        // exactly as the source would be.
        inherited = borders.inherited;
        if (borders.inherited)
            reset();
        else {
            leftBorder.assign(borders.leftBorder);
            rightBorder.assign(borders.rightBorder);
            topBorder.assign(borders.topBorder);
            bottomBorder.assign(borders.bottomBorder);
            verticalBorder.assign(borders.verticalBorder);
            horizontalBorder.assign(borders.horizontalBorder);
        }
    }

    /**
     * Clears the sides only and leaves the inherited flag untouched.
     */
    private void reset() {
        leftBorder.reset();
        rightBorder.reset();
        topBorder.reset();
        bottomBorder.reset();
        verticalBorder.reset();
        horizontalBorder.reset();
    }

    // Поля класса
    public final BorderStyle leftBorder   = new BorderStyle();
    /**
     * The sides are final, so callers change them in place through their setters or assign, not by
     * replacing them.
     */
    public final BorderStyle rightBorder  = new BorderStyle();
    public final BorderStyle topBorder    = new BorderStyle();
    public final BorderStyle bottomBorder = new BorderStyle();
    public final BorderStyle verticalBorder = new BorderStyle();
    public final BorderStyle horizontalBorder = new BorderStyle();
    /**
     * Stays true until load or a setter runs, so a new Borders is treated as inherited and is not
     * stored.
     */
    private boolean inherited = true;

    // Теги для сохранения/восстановления параметров рамок стилей в редакторе макетов
    public static final int TAG_WEB_BORDER_LEFT   = 1;
    public static final int TAG_WEB_BORDER_RIGHT  = 2;
    public static final int TAG_WEB_BORDER_TOP    = 3;
    public static final int TAG_WEB_BORDER_BOTTOM = 4;
    public static final int TAG_WEB_BORDER_HORZ   = 5;
    public static final int TAG_WEB_BORDER_VERT   = 6;
}
