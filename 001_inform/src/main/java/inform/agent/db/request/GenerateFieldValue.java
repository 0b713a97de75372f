package inform.agent.db.request;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.FieldValueGenerator;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.mtd.AccessMask;

import java.util.ArrayList;

/**
 * Generates the automatic values of fields of a record (request 96), as the web request
 * /rq/generateFieldValue does: each field's generator (a sequence of the table's database, or a
 * new server id) gives the next value.
 * <p>
 * Content: 5 table (the header node by default), 3 field id (once per field), 1 record id (-1, a
 * new record, by default), 41 owner node, 42 owner datasource. Answer per field in the order
 * asked: 3 field id, then its value: 12 a number, 14 a text (also a number a double cannot hold),
 * 10 none.
 */
public class GenerateFieldValue extends Request {

	public static final int TAG_RECORD_ID = 1;
	public static final int TAG_FIELD = 3;
	public static final int TAG_TABLE = 5;
	public static final int TAG_OWNER_NODE = 41;
	public static final int TAG_OWNER_DATASOURCE = 42;

	public static final int TAG_VALUE_NULL = 10;
	public static final int TAG_VALUE_DOUBLE = 12;
	public static final int TAG_VALUE_STRING = 14;

	public GenerateFieldValue(RequestHeader rq) {
		super(rq, RequestDuration.DATA_ACCESS);
	}

	@Override
	public void execute() throws Throwable {
		double tableId = getNodeID();
		// A record id of -1, the default, asks for values for a new record.
		double recordId = -1;
		ArrayList<Integer> fieldIds = new ArrayList<Integer>();
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_RECORD_ID:
				recordId = in.getDouble();
				break;
			case TAG_FIELD:
				// Ids are kept in the order asked. A repeated id gets its own generator and its
				// own answer entry.
				fieldIds.add(in.getInt());
				break;
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_OWNER_NODE:
				// Owner node and datasource go into the security context before generation, so
				// generators run in that context.
				ssContext.ownerId = in.getDouble();
				break;
			case TAG_OWNER_DATASOURCE:
				ssContext.uid = in.getInt();
				break;
			}
		}
		rqstat.nodeId = tableId;
		// READ_DATA is enough; generating values does not write the record.
		checkRequestAccess(getNode(tableId), AccessMask.READ_DATA);
		TableDescriptor table = TableDescriptor.get(tableId);
		// The context takes the descriptor's node id, not the id as it was requested.
		ssContext.nodeId = table.getNodeId();

		FieldValueGenerator generators = new FieldValueGenerator(table.getNodeId(), recordId);
		for (int fieldId : fieldIds) {
			FieldDescriptor field = table.getExistingFieldDescriptor(fieldId);
			FieldValueGenerator.Generator generator = new FieldValueGenerator.Generator();
			generator.fieldId = fieldId;
			generator.generator = field.getAutoValueGenerator().toInt();
			generator.name = field.getValueGeneratorName();
			generators.add(generator);
		}
		generators.generate(ssContext, this);
		generators.interpretResult();

		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();
		for (FieldValueGenerator.Generator g : generators) {
			out.putInt32(TAG_FIELD, g.fieldId);
			// The order matters. A text result wins; a big number is sent as plain text so a
			// double does not lose digits, for example 12345678901234567890 instead of
			// 1.2345678901234567E19. Only then comes the double, and the null tag last.
			if (g.stringResult != null) {
				out.putString(TAG_VALUE_STRING, g.stringResult);
			}else if (g.bigResult != null) {
				// toPlainString never uses an exponent, so 1E+3 is sent as "1000".
				out.putString(TAG_VALUE_STRING, g.bigResult.toPlainString());
			}else if (g.result != null) {
				out.putDouble(TAG_VALUE_DOUBLE, g.result);
			}else {
				out.putEmpty(TAG_VALUE_NULL);
			}
		}
		result.sendResult();
	}
}
