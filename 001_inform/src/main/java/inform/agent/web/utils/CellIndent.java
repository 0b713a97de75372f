/*
 * Computes a table cell's indent as the number in a data source field multiplied by a fixed shift.
 * load reads the source id, the field id path and the shift from a tagged stream. afterLoad then
 * resolves them against the task's components. Until afterLoad finds the field, value returns 0
 * and setupDatamodel does nothing.
 */
package inform.agent.web.utils;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.common.SmartScriptableObject;

import java.io.IOException;

// Класс CellIndent описывает сдвиг в ячейке таблицы, вычисляемый по полю источника данных
public class CellIndent extends SmartScriptableObject {
    public void load(TaggedReader in) throws IOException, TaggedReaderException {
        while(in.next())
            switch(in.getCurrentTag()) {
                case TAG_WEB_CELL_INDENT_DATASOURCE_ID:
                    datasourceId = in.getInt();
                    break;
                case TAG_WEB_CELL_INDENT_FIELD_ID:
                    // The raw bytes are decoded as a little-endian int array, which findFieldPath
                    // resolves as the field's id path.
                    fieldIdPath = LittleEndian.toIntArray(in.getRaw());
                    break;
                case TAG_WEB_CELL_INDENT_SHIFT:
                    shift = in.getDouble();
                    break;
            }
    }

    public void afterLoad(Task task) throws InformException {
        // Both references are cleared first, so a failed lookup leaves nothing from an earlier
        // afterLoad. A zero source id or a missing path leaves both null.
        datasource = null;
        field = null;
        if (datasourceId != 0 && fieldIdPath != null) {
            datasource = task.getComponents().findDatasource(datasourceId);
            if (datasource != null)
                field = datasource.findFieldPath(fieldIdPath);
        }
    }

    public double value() throws Exception {
        // For example, a field value of 3 with a shift of 12.5 gives 37.5. Without a resolved
        // field or a current row, the indent is 0.
        if (field != null && datasource.isCurrentRowAvailable())
            return field.getAsNumber() * shift;
        else
            return 0;
    }

    @Override
    public String getClassName() {
        return "CellIndent";
    }

    public void setupDatamodel(Datamodel datamodel) {
        // Registers the data source only when the field was resolved, so an unresolved indent adds
        // nothing to the data model.
        if (field != null)
            datamodel.add(datasource);
    }

    // Закрытые поля класса
    private int datasourceId = 0;
    private int[] fieldIdPath = null;
    private Dataset datasource = null;
    private DatasetField field = null;
    private double shift = 0.0;

    // Идентификаторы тегов для сохранения/восстановления в контейнерной структуре
    private static final int TAG_WEB_CELL_INDENT_DATASOURCE_ID = 1; // Идентификатор источника сдвига
    private static final int TAG_WEB_CELL_INDENT_FIELD_ID      = 2; // Идентификатор поля для сдвига
    private static final int TAG_WEB_CELL_INDENT_SHIFT         = 3; // Величина сдвига
}
