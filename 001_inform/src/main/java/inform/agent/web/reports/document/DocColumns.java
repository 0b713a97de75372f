package inform.agent.web.reports.document;

import inform.agent.web.reports.controls.ReportColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The columns of a document table, in table order. Each column knows its list and its index in
 * it; the indexes are renumbered whenever the list changes.
 */
public class DocColumns {

    public int size() {
        return columns.size();
    }

    public DocColumn get(int index) {
        return columns.get(index);
    }

    public Collection<DocColumn> values() {
        return Collections.unmodifiableList(columns);
    }

    public void add(DocColumn column) {
        column.columns = this;
        column.columnIndex = columns.size();
        columns.add(column);
    }

    public void insert(int index, DocColumn column) {
        column.columns = this;
        columns.add(index, column);
        update();
    }

    public void remove(int index) {
        DocColumn column = columns.remove(index);
        column.columns = null;
        column.columnIndex = -1;
        update();
    }

    /**
     * -1 when the column is not in the list.
     */
    public int indexOf(DocColumn column) {
        return columns.indexOf(column);
    }

    /**
     * Index of the first column made from the given report column, -1 when there is none (also for
     * null).
     */
    public int indexOf(ReportColumn control) {
        for (int i = 0; control != null && i < columns.size(); i++)
            if (columns.get(i).control == control)
                return i;
        return -1;
    }

    /**
     * Sets every column's index to its position in the list.
     */
    void update() {
        int index = 0;
        for (DocColumn column : columns)
            column.columnIndex = index++;
    }

    final ArrayList<DocColumn> columns = new ArrayList<DocColumn>();
}
