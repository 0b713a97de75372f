package inform.agent.web.expr;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.DataType;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.agent.web.utils.TypedValue;

import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A value of a report control computed by a JavaScript expression over fields of the datasets of
 * the task: each operand names a variable that holds the value of a field (or the record id) of
 * the current record of its dataset. The expression runs in the scope of its control.
 * <p>
 * Content: TAG_TEXT the expression, TAG_DATA_TYPE the type of the result, and per operand
 * TAG_OPERAND with a sub-stream of TAG_OPERAND_NAME, TAG_OPERAND_DATASOURCE and TAG_OPERAND_FIELD
 * (the field id path; {-1} is the record id).
 */
public class WebExpression {
	/**
	 * Operand tags reuse the numbers 1–3, but they are read from the operand's own sub-stream.
	 */
	private static final int TAG_TEXT = 1;
	private static final int TAG_DATA_TYPE = 2;
	private static final int TAG_OPERAND = 3;
	private static final int TAG_OPERAND_NAME = 1;
	private static final int TAG_OPERAND_DATASOURCE = 2;
	private static final int TAG_OPERAND_FIELD = 3;

	private static class Operand {
		String name;
		int datasourceId;
		int[] fieldIdPath;
		Dataset dataset;
		DatasetField field;

		Object value() throws Exception {
			if (dataset == null || !dataset.isCurrentRowAvailable())
				return null;
			if (field == null)
				return fieldIdPath != null && fieldIdPath.length == 1 && fieldIdPath[0] == -1 ? dataset.getRecordID() : null;
			return field.getIsNull() ? null : field.getValue();
		}
	}

	private final Scriptable owner;
	private final Task task;
	private String text = "";
	private DataType dataType = DataType.NONE;
	private final ArrayList<Operand> operands = new ArrayList<Operand>();
	private Script script;

	public WebExpression(Scriptable owner, Task task) {
		this.owner = owner;
		this.task = task;
	}

	public void load(TaggedReader in) throws IOException {
		// Reloading drops the old operands and the compiled script. Text and type keep their
		// values when their tags are absent.
		operands.clear();
		script = null;
		while (in.next())
			switch (in.getCurrentTag()) {
				case TAG_TEXT:
					text = in.getString();
					break;
				case TAG_DATA_TYPE:
					dataType = DataType.getDataTypeById(in.getInt());
					break;
				case TAG_OPERAND: {
					Operand op = new Operand();
					TaggedReader o = in.getSubStreamReader();
					while (o.next())
						switch (o.getCurrentTag()) {
							case TAG_OPERAND_NAME:
								op.name = o.getString();
								break;
							case TAG_OPERAND_DATASOURCE:
								op.datasourceId = o.getInt();
								break;
							case TAG_OPERAND_FIELD:
								// The raw bytes are read as little-endian ints, four bytes per
								// field id.
								op.fieldIdPath = LittleEndian.toIntArray(o.getRaw());
								break;
						}
					// An operand without a name has no variable to bind and is dropped.
					if (op.name != null)
						operands.add(op);
					break;
				}
			}
	}

	/** Finds the datasets and fields of the operands in the task; missing ones give null. */
	public void afterLoad() throws InformException {
		for (Operand op : operands) {
			// A datasource id of 0 means unbound. A dataset missing from the task also gives null,
			// and the operand's value is then null.
			op.dataset = op.datasourceId == 0 ? null : task.getComponents().findDataset(op.datasourceId);
			op.field = op.dataset == null || op.fieldIdPath == null || (op.fieldIdPath.length == 1 && op.fieldIdPath[0] == -1)
				? null
				: op.dataset.findFieldPath(op.fieldIdPath);
		}
	}

	/** Some operand is bound to a dataset. */
	public boolean hasBindedData() {
		for (Operand op : operands)
			if (op.dataset != null)
				return true;
		return false;
	}

	public void setupDatamodel(Datamodel datamodel) {
		for (Operand op : operands)
			datamodel.add(op.dataset);
	}

	/** Puts the datasets of the operands on a record: selected, on the first one when on none. */
	public void select() throws Exception {
		for (Operand op : operands)
			if (op.dataset != null) {
				if (!op.dataset.isSelected())
					op.dataset.executeSelect();
				if (!op.dataset.isCurrentRowAvailable())
					op.dataset.next();
			}
	}

	/** The value of the expression on the current records; null for null or undefined. */
	public TypedValue evaluate() throws Exception {
		// A blank expression gives null without entering a Rhino context.
		if (text == null || text.trim().isEmpty())
			return null;
		// Every enterContext must be matched by the Context.exit in finally.
		Context cx = ContextFactory.getGlobal().enterContext();
		try {
			// Compiled once and reused until load clears it.
			if (script == null)
				script = cx.compileString(text, "expression", 1, null);
			// A fresh scope per evaluation, so operand variables do not stay on the control. With
			// no prototype, other names resolve through the parent scope, the control.
			Scriptable scope = cx.newObject(owner);
			scope.setPrototype(null);
			scope.setParentScope(owner);
			for (Operand op : operands)
				ScriptableObject.putProperty(scope, op.name, Context.javaToJS(op.value(), scope));
			Object result = script.exec(cx, scope);
			if (result == null || result instanceof Undefined)
				return null;
			result = Context.jsToJava(result, Object.class);
			DataType type = dataType;
			if (type == DataType.NONE)
				type = result instanceof Number ? DataType.FLOAT : result instanceof Boolean ? DataType.BOOLEAN : DataType.STRING;
			return new TypedValue(type, result);
		} finally {
			Context.exit();
		}
	}

	/** The same expression for another control of the task, with its operands found again. */
	public WebExpression createClone(Scriptable owner, Task task) throws InformException {
		WebExpression result = new WebExpression(owner, task);
		result.text = text;
		result.dataType = dataType;
		for (Operand op : operands) {
			Operand c = new Operand();
			c.name = op.name;
			c.datasourceId = op.datasourceId;
			// The path array is shared by the clone and its source, so it must not be changed in
			// place.
			c.fieldIdPath = op.fieldIdPath;
			result.operands.add(c);
		}
		// Datasets and fields are resolved again against the new task.
		result.afterLoad();
		return result;
	}
}
