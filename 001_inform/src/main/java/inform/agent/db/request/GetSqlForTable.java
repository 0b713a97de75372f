/*
 * Returns the SQL that defines a table or view. The descriptor comes from the table node named in
 * the header, or is built from the request bytes when the node id is 0. Views yield their stored
 * SQL; other kinds open a database connection and ask the schema to render the table, closing the
 * connection afterwards.
 */
package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.DbTable;
import inform.agent.mtd.nodes.TableNode;

public class GetSqlForTable extends Request {
    public GetSqlForTable(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    @Override
    public void execute() throws Throwable {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(result);

        TableDescriptor td = null;
        double table = getNodeID();
        if (table != 0) {
            TableNode node = getNode(table, TableNode.class);
            td = node.getDescriptor();
        } else {
            // With no node id, the request content itself describes the table.
            td = new TableDescriptor(0, getRequestContent());
        }

        String sql = "";
        if (td.getKind() == TableDescriptor.Kind.VIEW) {
            sql = td.getSqlForView();
        } else {
            DatabaseConnection connection = td.getDatabaseDescriptor().connect(this, "rq:GetSqlForTable");
            try {
                DbScheme scheme = connection.openScheme();
                // The raw name goes through toCaseIfNeed so the DbTable uses the letter case the
                // schema expects.
                sql = scheme.getSqlForTable(td, new DbTable(scheme.toCaseIfNeed(td.getRawName()), scheme));
            } finally {
                connection.close();
            }
        }

        // An empty SQL string leaves tag 25 out, giving an empty reply body.
        if (!sql.isEmpty()) {
            writer.putAnsi(25, sql);
        }
        writer.flush();
        sendResult(result.internalBuffer(), result.size());
    }
}
