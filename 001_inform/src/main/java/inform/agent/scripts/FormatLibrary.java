package inform.agent.scripts;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.db.types.DataType;
import inform.agent.scripts.format.Format;
import inform.agent.scripts.format.FormatManager;
import inform.common.SmartScriptableObject;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

/**
 * Value formats for scripts ("Formats"): creates the formats that grid columns and report cells
 * take (FormatManager.createFormat), e.g. cell.format = Formats.createFormat(0, DataTypes.FLOAT, 2).
 */
public class FormatLibrary extends SmartScriptableObject
{
	public FormatLibrary(Scriptable scope, ServerSideHost ssHost)
	{
		setParentScope(scope);
	}

	@Override
	public String getClassName()
	{
		return "Formats";
	}

	/**
	 * The format of the id (0 - the default one of the type) for values of the type (a DataTypes
	 * constant). Optional: digits after the point, separate thousands, keep tail zeros.
	 */
	@FunctionTag
	public Format createFormat(int id, int dataType, Object scale, Object separateThousands, Object keepTailZero) throws IOException
	{
		ByteArrayOutputStream options = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(options);
		// Options are written only when given. Absent tags leave the format's own defaults.
		if (Boolean.TRUE.equals(separateThousands))
			out.putBool(FormatManager.TAG_SEPARATE_THOUSANDS, true);
		// Truncated to int, e.g. 2.9 gives 2 digits.
		if (scale instanceof Number)
			out.putInt32(FormatManager.TAG_SCALE, ((Number)scale).intValue());
		if (Boolean.TRUE.equals(keepTailZero))
			out.putBool(FormatManager.TAG_KEEP_TAIL_ZERO, true);
		// Flushed so that every tag is in the buffer before toByteArray.
		out.flush();
		Format format = FormatManager.createFormat(id, DataType.getDataTypeById(dataType), options.toByteArray());
		// The scope lets the format be used as a script object.
		format.setParentScope(getParentScope());
		return format;
	}

	/**
	 * The value as text by the default format of the type.
	 */
	@FunctionTag
	public String format(Object value, int dataType)
	{
		// No options: the default format of the type with its default settings.
		return FormatManager.createFormat(0, DataType.getDataTypeById(dataType), null).format(value);
	}
}
