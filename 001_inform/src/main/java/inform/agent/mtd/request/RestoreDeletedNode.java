/*
 * Restores a deleted node from a history log record under a given parent. It reads the log record
 * id (tag 53) and the parent id (tag 3) from the request. It checks that both are present and that
 * the parent exists, sending an error and stopping at the first failure. Then
 * MtdEngine.RestoreDeletedNode does the restore. If a node comes back, its id is returned under
 * tag 1.
 */
package inform.agent.mtd.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

import java.io.ByteArrayInputStream;

public class RestoreDeletedNode extends Request {

	public RestoreDeletedNode(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
		}
	@Override
	public void execute() throws Throwable {
		double parent=-1, logId=-1;
		// The flags track presence separately because the -1 defaults could be mistaken for real
		// ids.
		boolean hasParent = false, hasId = false;
		TaggedReader reader = new TaggedReader(new ByteArrayInputStream(getRequestContent()));
		// Reading stops at tag 0, and tags other than 3 and 53 are ignored.
		while(reader.getNextTag() != 0) {
			switch(reader.getCurrentTag()) {
				case 3:
					parent = reader.getDouble();
					hasParent = true;
					break;
				case 53:
					logId = reader.getDouble();
					hasId = true;
					break;
				}
			} 
		// The log id is checked before the parent, so a request lacking both reports only the
		// missing log id.
		if(!hasId) {
			sendError("Не указан id записи в журнале истории.", "");
			return;
			}
		if(!hasParent) {
			sendError("Не указан родительский узел для восстанавливаемого узла", "");
			return;
			}
		Node parentNode = MtdEngine.getValidNode(parent);
		if(parentNode == null) {
			sendError("Указанный родительский узел не существует", "");
			return;
			}
		Node node = MtdEngine.RestoreDeletedNode(logId, parent, this);
		// A null node produces no result here.
		if(node != null) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			TaggedWriter writer = new TaggedWriter(output);
			writer.putDouble(1, node.getId());
			// The writer is flushed so that all written data reaches the byte stream before
			// toByteArray copies it.
			writer.flush();
			sendResult(output.toByteArray());
			}
		} 
	}
