/*
 * Holds an SQL script node whose content is a tagged stream with the script text, the target
 * database node id, typed parameters and execution flags. Storing content that carries the launch
 * tag first runs the script against that database and commits, and the content is stored only if
 * this succeeds. getDescriptor parses the stored content lazily and caches the result, and
 * setContent replaces that cache whenever it parses for a launch.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.Statement;
import inform.agent.db.types.SqlDataType;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class SqlScriptNode extends BasicNode {

    public SqlScriptNode(NodeRecord record) {
        super(record);
    }

    @Override
    public void setContent(byte[] buffer, ModifyNodeArg arg) throws InformException, SQLException {
        TaggedReader reader = new TaggedReader(new ByteArrayInputStream(buffer));
        boolean launch = false;
        try {
            while (reader.getNextTag() != 0) {
                if (reader.getCurrentTag() == TAG_SQLSCRIPT_LAUNCH) {
                    launch = true;
                    break;
                }
            }
        } catch (IOException ex) {
            throw InformException.wrap(ex);
        }
        if (launch) try {
            descriptor = new Descriptor(buffer);
            DatabaseNode db = (DatabaseNode) MtdEngine.getNode(descriptor.databaseId);
            DatabaseConnection connection = db.getDescriptor().connect(arg.ssHost, "SqlScriptNode::setContent");
            try {
                Statement statement = connection.createStatement();
                try {
                    statement.execute(null, descriptor.sql);
                } finally {
                    statement.close();
                }
                connection.commit();
            } finally {
                connection.close();
            }
        } catch (SQLException ex) {
            throw InformException.wrap(ex);
        }
        super.setContent(buffer, arg);
    }

    /**
     * Parses the stored content on the first call and keeps the result; later calls return the
     * cached descriptor.
     */
    public Descriptor getDescriptor() throws InformException {
        if (descriptor == null) {
            byte[] buffer = getContent();
            descriptor = new Descriptor(buffer, buffer.length);
        }
        return descriptor;
    }


    /**
     * One parse of a script's content; it has no setters, and parameters() returns the
     * descriptor's own list.
     */
    public static class Descriptor {

        public static class Parameter {

            public Parameter(SqlDataType type, Object value) {
                this.type = type;
                this.value = value;
            }

            public final SqlDataType type;

            public final Object value;

        }

        public Descriptor(byte[] content) throws InformException {
            this(content, content.length);
        }

        /**
         * Parses only the first length bytes of buffer. The unchecked-launch tag turns
         * checkWarnings off, and explain, trace and analyze tags turn those flags on by being
         * present. Tags with no case, the launch tag among them, change nothing. Without a
         * database tag databaseId stays 0, and sql or preSql stay null without their tags. I/O
         * failures are rethrown as InformException.
         */
        public Descriptor(byte[] buffer, int length) throws InformException {
            boolean checkWarnings = true;
            TaggedReader reader = new TaggedReader(new ByteArrayInputStream(buffer, 0, length));
            try {
                while (reader.getNextTag() != 0) {
                    switch (reader.getCurrentTag()) {
                        // Each entry of the parameter sub-stream uses its tag number as the
                        // SqlDataType code and is appended in stream order, so parameter positions
                        // follow the stream. An entry of zero size yields a null value whatever
                        // its type, and DATE_TIME values are read as doubles just like DOUBLE. A
                        // code SqlDataType does not know, or a known type with no case here, fails
                        // the whole parse.
                        case TAG_SQLSCRIPT_PARAMS: {
                            TaggedReader parameterReader = reader.getStreamReader();
                            while (parameterReader.next()) {
                                SqlDataType type = SqlDataType.get(parameterReader.getCurrentTag());
                                if (type == null) {
                                    throw new InformException("Unsupported parameter type (" + parameterReader.getCurrentTag() + ')');
                                }
                                Object value;
                                if (parameterReader.getCurrentTagSize() == 0) {
                                    value = null;
                                } else switch (type) {
                                    case INTEGER:
                                        value = parameterReader.getInt();
                                        break;
                                    case DOUBLE:
                                        value = parameterReader.getDouble();
                                        break;
                                    case STRING:
                                        value = parameterReader.getString();
                                        break;
                                    case BOOLEAN:
                                        value = parameterReader.getBoolean();
                                        break;
                                    case DATE_TIME:
                                        value = parameterReader.getDouble();
                                        break;
                                    default:
                                        throw new InformException("Unsupported parameter type (" + parameterReader.getCurrentTag() + ')');
                                }
                                parameters.add(new Parameter(type, value));
                            }
                            break;
                        }
                        case TAG_SQLSCRIPT_DATABASE:
                            reader.skip();
                            databaseId = reader.getDouble(151);
                            break;
                        case TAG_SQLSCRIPT_CODE:
                            sql = reader.getAnsi();
                            break;
                        case TAG_SQLSCRIPT_LAUNCH_UNCHECKED:
                            checkWarnings = false;
                            break;
                        case TAG_SQLSCRIPT_EXPLAIN:
                            explain = true;
                            break;
                        case TAG_SQLSCRIPT_TRACE:
                            trace = true;
                            break;
                        case TAG_SQLSCRIPT_ANALYZE:
                            analyze = true;
                            break;
                        case TAG_SQLSCRIPT_PRE_SQL:
                            preSql = reader.getAnsi();
                            break;
                    }
                }
            } catch (IOException ex) {
                throw InformException.wrap(ex);
            }
            this.checkWarnings = checkWarnings;
        }

        public double getDatabaseId() {
            return databaseId;
        }

        public String getSql() {
            return sql;
        }

        public String getPreSql() {
            return preSql;
        }

        public boolean getTrace() {
            return trace;
        }

        public boolean isCheckWarnings() {
            return checkWarnings;
        }

        public Collection<Parameter> parameters() {
            return parameters;
        }
        
        public boolean explain() {
            return explain;
        }
        
        public boolean analyze() {
            return analyze;
        }
        
        private static final int TAG_SQLSCRIPT_CODE = 1;
        private static final int TAG_SQLSCRIPT_DATABASE = 3;
        private static final int TAG_SQLSCRIPT_LAUNCH_UNCHECKED = 5;
        private static final int TAG_SQLSCRIPT_PARAMS = 6;
        private static final int TAG_SQLSCRIPT_EXPLAIN = 7;
        private static final int TAG_SQLSCRIPT_TRACE = 8;
        private static final int TAG_SQLSCRIPT_ANALYZE = 9;
        private static final int TAG_SQLSCRIPT_PRE_SQL = 10;

        private double databaseId;
        private String sql;
        private boolean checkWarnings = true;
        private boolean explain = false;
        private boolean trace = false;
        private boolean analyze = false;
        private String preSql;
        private final Collection<Parameter> parameters = new ArrayList<>();

    }


    /**
     * Top-level tag that makes setContent run the script; Descriptor gives it no case.
     */
    private static final int TAG_SQLSCRIPT_LAUNCH = 4;

    private Descriptor descriptor;

}
