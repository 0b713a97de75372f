/*
 * Answers a request for a table query's SQL text, optionally with its execution plan. execute
 * reads the tagged request and copies most tags into a second tagged buffer that feeds
 * SqlGenerator. Tag 25 switches to raw mode, where the client supplies the SQL and a database id
 * itself. The text is either echoed (raw) or generated for the table after a read-data check, with
 * parameters appended unless inlined. When a plan is asked for, the private helpers open a
 * connection to the table's database or the given one, explain the SQL, and close the plan and
 * then the connection.
 */
package inform.agent.db.request;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SqlGenerator;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Plan;
import inform.agent.db.connect.ResultSet;
import inform.agent.mtd.AccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.DatabaseNode;
import inform.agent.mtd.nodes.Node;

import java.io.ByteArrayInputStream;

public class GetSQLText extends Request {

    public GetSQLText(RequestHeader rq) {
        super(rq, RequestDuration.NORMAL);
    }

    /**
     * Explains the text on a connection the caller already opened and converts the result set to
     * bytes. The plan is closed in finally even if explain or conversion throws, while the
     * connection stays open for the caller to close.
     */
    private byte[] getPlanContent(DatabaseConnection connection, String sqlText) throws Throwable {
        Plan plan = connection.createExplainPlan(false, sqlText);
        try {
            ResultSet rs = plan.explain(null);
            return connection.getPlanContent(rs);
        } finally {
            plan.close();
        }
    }

    /**
     * Looks up the table's descriptor only to learn which database it belongs to, then delegates.
     */
    private byte[] getPlanContentByTableNodeId(double tableNodeId, String sqlText) throws Throwable {
        TableDescriptor tableDescriptor = TableDescriptor.get(tableNodeId);
        return getPlanContentByDatabaseId(tableDescriptor.getDbId(), sqlText);
    }

    /**
     * The node is cast to DatabaseNode, so an id of some other node kind fails with
     * ClassCastException. The connection opened here is owned by this method and closed once the
     * plan bytes are read.
     */
    private byte[] getPlanContentByDatabaseId(double databaseId, String sqlText) throws Throwable {
        DatabaseNode db = (DatabaseNode) MtdEngine.getNode(databaseId);
        DatabaseConnection connection = db.getDescriptor().connect(this, "rq:GetSQLText::getPlanContentByDatabaseId");
        try {
            return getPlanContent(connection, sqlText);
        } finally {
            connection.close();
        }
    }

    @Override
    public void execute() throws Throwable {
        TaggedReader in = new TaggedReader(new ByteArrayInputStream(getRequestContent()));
        getUserID();
        // Integer.MAX_VALUE stands until tag 23 supplies a value; here the limit is only forwarded
        // into the search content.
        int fetchLimit = Integer.MAX_VALUE;

        double tableNodeId = 0;
        boolean explainPlan = false;
        boolean inlineParams = false;
        boolean rawSql = false;
        String sqlText = "";
        double databaseId = 0;
        SqlGenerator.Method generationMethod = SqlGenerator.Method.DEFAULT;

        // Re-encodes the request for SqlGenerator. Recognised tags are written back explicitly,
        // unknown ones are copied as they are by transferTag, and tag 25 with its database id is
        // not forwarded.
        ByteArrayOutputStream searchConent = new ByteArrayOutputStream();
        TaggedWriter searchWriter = new TaggedWriter(searchConent);
        // A zero tag ends the request stream.
        while (in.getNextTag() != 0) {
            switch (in.getCurrentTag()) {
                case 5:
                    tableNodeId = in.getDouble();
                    searchWriter.putDouble(5, tableNodeId);
                    break;
                case 23:
                    fetchLimit = in.getInt();
                    searchWriter.putInt32(23, fetchLimit);
                    break;
                case 14:
                    byte[] raw = in.getRaw();
                    searchWriter.putRaw(14, raw);
                    generationMethod = SqlGenerator.extractSearchGenerationMethod(raw);
                    break;
                // In raw mode the SQL string is followed by a database id, so next() steps past
                // the string to read the second value within the same case.
                case 25:
                    rawSql = true;
                    sqlText = in.getAnsi();
                    in.next();
                    databaseId = in.getDouble();
                    break;
                case 30:
                    inlineParams = true;
                    searchWriter.putEmpty(30);
                    break;
                case 37:
                    explainPlan = true;
                    searchWriter.putEmpty(30);
                    break;
                default:
                    in.transferTag(searchWriter);
                    break;
            }
        }
        // Flushed before searchConent is read for generation below.
        searchWriter.flush();

        StringBuilder result = new StringBuilder();

        // In raw mode the client's SQL is returned unchanged, with no table access check at this
        // point.
        if (rawSql) {
            result.append(sqlText);
        } else {
            Node node = getNode(tableNodeId);
            // Without read-data rights an empty result is sent and nothing is generated.
            if (AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(node))) {
                sendResult();
                return;
            }

            SqlGenerator sqlGenerator = new SqlGenerator(this);
            sqlGenerator.setTableId(tableNodeId);

            // The generator receives the rewritten search content, not the original request bytes.
            GeneratedSql sql = sqlGenerator.getGeneratedSql(generationMethod, -500, searchConent.toByteArray());
            if (sql.isHasError()) {
                throw new inform.adt.InformException(sql.getError()).detail(sql.getErrorDetailing());
            }
            sqlText = sql.getSqlText();
            result.append(sqlText);
            // Without inlining, a newline and the logParameters listing follow the statement in
            // result. sqlText keeps only the statement, and that is what the explain step uses.
            if (!inlineParams) {
                result.append('\n');
                sql.logParameters(1, result);
            }
        }

        ByteArrayOutputStream resultContent = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(resultContent);
        out.putAnsi(25, result.toString());

        // The plan always explains sqlText, never the parameter listing appended to result.
        if (explainPlan) {
            byte[] planContent = null;
            if (rawSql) {
                Node dbNode = getNode(databaseId);
                // In raw mode the check is made against the database node. Failing it sends an
                // empty result, which drops the SQL text already built.
                if (AccessMask.accessDenied(AccessMask.READ_DATA, security().accessMask(dbNode))) {
                    sendResult();
                    return;
                }
                planContent = getPlanContentByDatabaseId(databaseId, sqlText);
            } else {
                planContent = getPlanContentByTableNodeId(tableNodeId, sqlText);
            }
            // A null or empty plan leaves tag 37 out of the reply.
            if (planContent != null && planContent.length != 0)
                out.putRaw(37, planContent);
        }
        out.flush();
        // Only size bytes of the internal buffer are sent.
        sendResult(resultContent.internalBuffer(), resultContent.size());
    }
}
