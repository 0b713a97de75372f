/*
 * Maps a configurable database table onto a fixed set of user attributes, and reads and writes
 * user records in it. The constructor decodes a tagged byte descriptor into three things: a table,
 * an array of field descriptors indexed by the utf constants, and an enabled flag. It then checks
 * each mapped field's type against UTF_DESC and drops the table when a required slot is missing or
 * has the wrong type. Every query builds its SQL from that same fields array, so selectSql and
 * readSelect must walk it in the same order for column positions to line up. Write methods open
 * their own connection, record each changed column through TableDataAudit and commit only after
 * the audit is flushed.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.DoubleSet;
import inform.adt.collections.IntHashMap;
import inform.adt.taggedio.TaggedReader;
import inform.agent.Core;
import inform.agent.ServerSideHost;
import inform.agent.db.ClosableResult;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.Row;
import inform.agent.db.RowsetAccessor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.commit.AuditInfo;
import inform.agent.db.commit.AuditModification;
import inform.agent.db.commit.TableDataAudit;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.types.DataType;
import inform.agent.db.types.SqlDataType;
import inform.agent.db.utils.SqlParameter;
import inform.agent.db.utils.SqlParameterList;
import inform.agent.db.utils.SqlStringBuilder;
import inform.agent.mtd.nodes.ServerNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobField;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.BitSet;

/**
 * Instance state is set once by the constructor. After that only values changes: each read
 * replaces that array, and the methods that return an array hand out this same instance array.
 */
public class UsersTable {

    /**
     * Takes the descriptor of the node returned by MtdEngine.getValidNode(2.0), cast to
     * ServerNode, and throws when the configuration is bad.
     */
    public UsersTable() throws IOException {
        this(((ServerNode)MtdEngine.getValidNode(2.0)).descriptor(), true);
    }

    /**
     * Uses the same node lookup as the no-argument constructor. With throwExceptions false, a bad
     * configuration leaves the table unset instead of throwing, so enabled() returns false.
     */
    public UsersTable(boolean throwExceptions) throws IOException {
        this(((ServerNode)MtdEngine.getValidNode(2.0)).descriptor(), throwExceptions);
    }

    public UsersTable(ServerNode.Descriptor descriptor) throws IOException {
        this(descriptor, true);
    }

    /**
     * Decoding stops early, with the table left null, in three cases: the descriptor has no
     * content, tag 1 carries id 0, or a tag 2 arrives before any table is known. Each tag 2 pairs
     * a utf slot with a field id of the table.
     */
    public UsersTable(ServerNode.Descriptor descriptor, boolean throwExceptions) throws IOException {
        // UTF_DESC is indexed by the same slot numbers as fields, so its length must stay equal to
        // utfCount.
        assert UsersTable.UTF_DESC.length == utfCount;
        byte[] content = descriptor.usersTable;
        if(content == null || content.length == 0)
            return;
        TaggedReader in = new TaggedReader(content);
        // Records which slots were named by a tag 2 entry. Validation uses it to choose between
        // the two error messages for a missing required field.
        BitSet loadedUtf = new BitSet();;
        while(in.next()) {
            switch(in.getCurrentTag()) {
                case 1: { // идентификатор таблицы
                    double tableId = in.getNodeID();
                    if(tableId == 0)
                        return;
                    // A table id that does not resolve is fatal only when throwExceptions is set;
                    // otherwise decoding stops with the table unset.
                    table = TableDescriptor.getIfExists(tableId);
                    if(table == null) {
                        if(throwExceptions)
                            throw new InformException("Таблица пользователей не найдена ["+(long)tableId+"]");
                        return;
                    }
                    break;
                }
                case 2: { // привязка поля таблицы к utf-индексу
                    if(table == null)
                        return;
                    int utf = in.getInt();
                    loadedUtf.set(utf);
                    // Slot numbers outside 0..19 are not mapped, and the field id is read only for
                    // slots in range.
                    if(utf >= 0 && fields.length > utf) {
                        int fieldId = in.getInt(3);
                        fields[utf] = table.getFieldDescriptor(fieldId);
                    }
                    break;
                }
                case 4: { // признак включения
                    // The last tag 4 wins. If the tag is absent, enabled stays false, which makes
                    // enabled() false even for a valid table.
                    enabled = in.getBoolean();
                }
            }
        }
        // Валидация настроек таблицы пользователей
        for(int utf = 0; utf < fields.length; utf++) {
            // Every slot is validated. The five slots accepted by isImportantField must be mapped,
            // and any mapped slot must have a type listed in its UtfDesc. Either failure clears
            // table, which disables every method that checks table or enabled().
            FieldDescriptor field = fields[utf];
            UtfDesc d = UTF_DESC[utf];
            if(field == null) {
                if(isImportantField(utf)) {
                    TableDescriptor t = table;
                    table = null;
                    if(throwExceptions) {
                        if(loadedUtf.get(utf))
                            throw new InformException("В таблице пользователей не настроено поле " + d.name + " (таблица " + t.toString() + ")");
                        else
                            throw new InformException("В сруктуре таблицы пользователей не найдено поле " + d.name + " (таблица " + t.toString() + ")");
                    }
                    return;
                }
            } else {
                // Compares the field's DataType code with the slot's accepted codes. For example,
                // a STRING field mapped to utfLocked fails, because that slot accepts only
                // BOOLEAN.
                if(!d.isValid(field.getType().toInt())) {
                    TableDescriptor t = table;
                    table = null;
                    if(throwExceptions) {
                        throw new InformException(
                                "Поле " + field.getCaption() + "(" + d.name + ") таблицы пользователей имеет неверный тип (таблица: " + t.toString() + ")");
                    }
                    return;
                }
            }
        }
        // Reached only when all required slots are mapped. primaryKey may be the same descriptor
        // as fields[utfID]; the SQL builders compare them by reference to decide whether a
        // separate key column is needed.
        primaryKey = table.getRecordIdField();
    }

    /**
     * Needs both the descriptor's enabled flag and a validated table. insertUser, markDelete,
     * update and selectLoginConflicts check only table, so they still run when the flag is off.
     */
    public boolean enabled() {
        return enabled && table != null;
    }

    /**
     * Вносит запись в таблицу пользователей.
     * Метод guard'ится транзакцией.
     * @param ssContext - котекст обращения к БД
     * @param ssHost - пользователь, от имени которого будет выполняться постановка в БД
     * @param userId - идентификатор пользователя
     * @param login - логин пользователя
     * @param parentGroupId - идентификатор группы, в которую включается пользователь
     */

    public void insertUser(SSContext ssContext, ServerSideHost ssHost, double userId, String login, double parentGroupId) throws SQLException {
        // The lookup matches rows with the same id or exactly the same login, with no case folding
        // here, unlike the login selects. A matching row whose validity flag is false is free and
        // may be reused; any other match aborts with a duplicate error.
        if(table == null) {
            throw new InformException("Не настроена структура таблицы пользователей");
        }
        SqlStringBuilder sql = new SqlStringBuilder();
        selectSql(sql); // формируем select all
        sql.append(" where ").append(fields[0]).append("=? or ").append(fields[1]).append("=?");
        // The write connection is tied to ssHost. Every path below closes it, but only the path
        // that reaches the end commits.
        DatabaseConnection connection = table.getDatabaseDescriptor().connect(ssHost, "UsersTable.insertUser");
        try {
            double recordId = userId;
            AuditModification auditModification = null;
            // True when the record key is a separate column. In that case selectSql appends the
            // key as the last column, and a fresh insert must generate a key for it.
            boolean dedicId = fields[0] != primaryKey;
            // The audit is given the same connection and is flushed before the commit at the end.
            TableDataAudit audit = new TableDataAudit(ssContext, connection, ssHost.getUserID(),ssHost.getEffectiveUserID(), 0, 0, ssHost.getSessionID());
            audit.setOwnerId(ssHost.getNodeID());
            SqlParameter existing[] = null;
            // Placeholder 1 is the user id and placeholder 2 is the login, matching the OR
            // condition built above.
            PreparedStatement statement = connection.prepareStatement("UsersTable.insertUser", sql.toString());
            try {
                statement.setDouble(1, userId);
                statement.setString(2, login);
                ResultSet fetch = statement.executeQuery(ssContext);
                try {
                    FieldDescriptor isValidField = fields[utfIsValid];
                    while(fetch.next()) {
                        readSelect(fetch);
                        // Without a validity field, every match counts as live and raises an
                        // error. Among several free rows, the first is kept unless a later one has
                        // an empty settings blob while the kept one has settings, so a row with no
                        // leftover settings is preferred.
                        if(isValidField != null && !values[utfIsValid].getAsBoolean()) {
                            //запись недействительна, можно перезаписать
                            if(existing == null || values[utfSettings].isBlobEmpty() && !existing[utfSettings].isBlobEmpty())
                                existing = values;
                            // The record key is read from the last column, where selectSql placed
                            // primaryKey.
                            if(dedicId)
                                recordId = fetch.getDouble(fetch.getColumnCount());
                            continue;
                        }
                        // A live row with the same id is reported as a duplicate id; any other
                        // live match must share the login.
                        if (values[utfID].getDouble()==(userId))
                            throw new InformException("Пользователь с таким id уже существует");
                        else throw new InformException("Пользователь с таким именем уже существует");
                    }
                } finally {
                    fetch.close();
                }
            }
            finally {
                statement.close();
            }
            // Reusing a free row turns the insert into an update keyed by that row's current user
            // id. The audit records MODIFY rather than APPEND for it.
            if(existing != null) {
                auditModification = AuditModification.MODIFY;
                // Запись уже существует
                sql = new SqlStringBuilder();
                // Only ID, login, group and the validity flag are rewritten; the reused row keeps
                // its locked and settings values. The row is located by its old user id.
                sql.append("update ").appendFull(table).append(" set ")
                        .append(fields[0]).append("=?,")
                        .append(fields[1]).append("=?,")
                        .append(fields[2]).append("=?");
                // The validity column is written only when mapped, and its placeholder is bound
                // below under the same condition.
                if(fields[utfIsValid] != null) {
                    sql.append(',').append(fields[utfIsValid]).append("=?");
                }
                sql.append(" where ").append(fields[0]).append("=?");

                AuditInfo auditInfo = new AuditInfo(audit, table, recordId, auditModification);
                statement =  connection.prepareStatement("UsersTable.insertUser", sql.toString());
                try {
                    int i = 0;
                    statement.setDouble(++i, userId);
                    auditInfo.setField(fields[0]).setNumber(userId);
                    statement.setString(++i, login);
                    auditInfo.setField(fields[utfLogin]).setString(login);
                    // A group id of zero means no group and is stored as SQL NULL; update follows
                    // the same convention.
                    if(parentGroupId == 0) {
                        statement.setNull(++i, SqlDataType.DOUBLE);
                        auditInfo.setField(fields[utfGroup]).setNull();
                    } else {
                        statement.setDouble(++i, parentGroupId);
                        auditInfo.setField(fields[utfGroup]).setNumber(parentGroupId);
                    }
                    if(fields[utfIsValid] != null) {
                        statement.setBoolean(++i, true);
                        auditInfo.setField(fields[utfIsValid]).setNumber(1);
                    }
                    // Binds the reused row's old user id, which can differ from userId when the
                    // row matched through the login.
                    statement.setDouble(++i, existing[utfID].getDouble());
                    statement.executeUpdate(ssContext);
                } finally {
                    statement.close();
                }
            }
            else {
                // For a fresh row, the column list and the placeholder list grow in the same order
                // under the same conditions, and the binding below must follow that order. For
                // example, with a validity field and a group but no separate key and no deleted or
                // service fields, the statement is insert (ID,Login,Locked,IsValid,Group) values
                // (?,?,?,?,?).
                auditModification = AuditModification.APPEND;
                sql = new SqlStringBuilder();
                sql.append("insert into ").appendFull(table).append(" (").append(fields[utfID]).append(',')
                        .append(fields[utfLogin]).append(',').append(fields[utfLocked]);
                if(fields[utfIsValid] != null) {
                    sql.append(',').append(fields[utfIsValid]);
                }
                if(parentGroupId != 0) {
                    sql.append(',').append(fields[utfGroup]);
                }
                if(dedicId) {
                    sql.append(',').append(primaryKey);
                }
                if(fields[utfDeleted] != null) {
                    sql.append(',').append(fields[utfDeleted]);
                }
                if(fields[utfServiceAccount] != null) {
                    sql.append(',').append(fields[utfServiceAccount]);
                }
                sql.append(") values (?,?,?");
                if(fields[utfIsValid] != null) {
                    sql.append(",?");
                }
                if(parentGroupId != 0) {
                    sql.append(",?");
                }
                if(dedicId) {
                    // A separate key column gets a newly generated id, which also becomes the
                    // record id given to the audit.
                    recordId = Core.generateId();
                    sql.append(",?");
                }
                if(fields[utfDeleted] != null) {
                    sql.append(",?");
                }
                if(fields[utfServiceAccount] != null) {
                    sql.append(",?");
                }
                // The AuditInfo is created only after recordId is final, so it carries the
                // generated key when there is one.
                AuditInfo auditInfo = new AuditInfo(audit, table, recordId, auditModification);
                sql.append(")");
                statement = connection.prepareStatement("UsersTable.insertUser", sql.toString());
                try {
                    int i = 0;
                    statement.setDouble(++i, userId);
                    auditInfo.setField(fields[0]).setNumber(userId);
                    statement.setString(++i, login);
                    auditInfo.setField(fields[utfLogin]).setString(login);
                    // New users are inserted with locked set to true; deleted and service-account
                    // flags, when mapped, start as false.
                    statement.setBoolean(++i, true);
                    auditInfo.setField(fields[utfLocked]).setNumber(1);
                    if(fields[utfIsValid] != null) {
                        statement.setBoolean(++i, true);
                        auditInfo.setField(fields[utfIsValid]).setNumber(1);
                    }
                    if(parentGroupId != 0) {
                        statement.setDouble(++i, parentGroupId);
                        auditInfo.setField(fields[utfGroup]).setNumber(parentGroupId);
                    }
                    if(dedicId) {
                        // The generated key is bound to the statement but not added as an audited
                        // field; the audit carries it as the record id instead.
                        statement.setDouble(++i, recordId);
                    }
                    if(fields[utfDeleted] != null) {
                        statement.setBoolean(++i, false);
                        auditInfo.setField(fields[utfDeleted]).setNumber(0);
                    }
                    if(fields[utfServiceAccount] != null) {
                        statement.setBoolean(++i, false);
                        auditInfo.setField(fields[utfServiceAccount]).setNumber(0);
                    }
                    statement.executeUpdate(ssContext);
                } finally {
                    statement.close();
                }
            }
            // The audit entry is registered and flushed before the commit. An exception anywhere
            // above skips both, and the connection is only closed.
            audit.registrateModification(table, recordId, auditModification);
            audit.flush();
            connection.commit();
        } finally {
            connection.close();
        }
    }

    /**
     * Maps a user id to the record key. When the ID field is itself the key, or no row matches,
     * the user id is returned unchanged.
     */
    private double readRecordId(SSContext ssContext, DatabaseConnection connection, double userId) throws SQLException {
        if(table == null)
            return userId;
        if(fields[0] == primaryKey)
            return userId;
        SqlStringBuilder sql = new SqlStringBuilder();
        // Selects only the key column for the given user id, and only the first returned row is
        // used.
        sql.append("select ").append(primaryKey).append(" from ").appendFull(table).append(" where ").append(fields[0]).append("=?");
        PreparedStatement statement = connection.prepareStatement("UsersTable.readRecordId", sql.toString());
        try {
            statement.setDouble(1, userId);
            ResultSet fetch = statement.executeQuery(ssContext);
            try {
                if(fetch.next())
                    return fetch.getDouble(1);
            } finally {
                fetch.close();
            }
        } finally {
            statement.close();
        }
        return userId;
    }

    /**
     * Returns null when no row has this user id, but still returns userId when the table is unset
     * or the ID field is the key. The commit sits in a finally block, so it also runs when the
     * read throws.
     */
    public Double getValidRecordId(SSContext ssContext, ServerSideHost ssHost, double userId) throws SQLException {
        if(table == null)
            return userId;
        if(fields[0] == primaryKey)
            return userId;
        // A connection is opened only when a separate key lookup is actually needed.
        DatabaseConnection connection = table.getDatabaseDescriptor().connect(ssHost, "UsersTable.getValidRecordId");
        try {
            try {
                return readValidRecordId(ssContext, connection, userId);
            } finally {
                connection.commit();
            }
        } finally {
            connection.close();
        }
    }


    /**
     * Runs on the caller's connection and does not commit. The null result lets markDelete skip
     * user ids that have no row.
     */
    private Double readValidRecordId(SSContext ssContext, DatabaseConnection connection, double userId) throws SQLException {
        if(table == null)
            return userId;
        if(fields[0] == primaryKey)
            return userId;
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("select ").append(primaryKey).append(" from ").appendFull(table).append(" where ").append(fields[0]).append("=?");
        PreparedStatement statement = connection.prepareStatement("UsersTable.readRecordId", sql.toString());
        try {
            statement.setDouble(1, userId);
            ResultSet fetch = statement.executeQuery(ssContext);
            try {
                if(fetch.next())
                    return fetch.getDouble(1);
            } finally {
                fetch.close();
            }
        } finally {
            statement.close();
        }
        return null;
    }

    public void markDelete(SSContext ssContext, ServerSideHost ssHost, double userId, boolean deleted) throws SQLException {
        // Does nothing when the table is unset, the id is zero or no deleted field is mapped.
        if(table == null || userId == 0 || fields[utfDeleted] == null)
            return;
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("update ").appendFull(table).append(" set ")
                .append(fields[utfDeleted]).append("=?  where ")
                .append(fields[0]).append("=?");
        DatabaseConnection connection = table.getDatabaseDescriptor().connect(ssHost, "UsersTable.select by userId");
        try {
            // When no row has this user id, the method returns before any update and without
            // committing.
            Double recordId = readValidRecordId(ssContext, connection, userId);
            if(recordId == null)
                return;
            TableDataAudit audit = new TableDataAudit(ssContext, connection, ssHost.getUserID(), ssHost.getEffectiveUserID(), 0, 0, ssHost.getSessionID());
            audit.setOwnerId(ssHost.getNodeID());
            PreparedStatement statement = connection.prepareStatement("UsersTable.select by userId", sql.toString());
            try {
                AuditInfo auditInfo = new AuditInfo(audit, table, recordId, AuditModification.MODIFY);
                auditInfo.setField(fields[utfDeleted]).setNumber(deleted ? 1 : 0);
                int i = 0;
                // The indexes come out as 1 for the flag and 2 for the user id.
                statement.setBoolean(1+i++, deleted);
                statement.setDouble(1+i, userId);
                statement.executeUpdate(ssContext);
            } finally {
                statement.close();
            }
            audit.registrateModification(table, recordId, AuditModification.MODIFY);
            audit.flush();
            connection.commit();
        } finally {
            connection.close();
        }
    }

    /**
     * Values for the optional columns written by update; each one is bound only when its slot is
     * mapped. content holds the settings blob, and contentLength is how many of its bytes are
     * written.
     */
    public static final class UpdateParams {
        public boolean adLogin;
        public boolean inheritedStartup;
        public double rootNode;
        public double startNode;
        public int startAction;
        public double startScript;
        public double startWebNode;
        /**
         * When null, the name, phone, e-mail and card id columns are left out of the update even
         * if they are mapped.
         */
        public UserNode.Props props;
        public byte[] content;
        public int contentLength;
    }

    /**
     * Returns false without touching the database when the table is unset or userId is zero, and
     * true after a commit. The SET list and the binding sequence below use the same conditions in
     * the same order and must stay in step.
     */
    public boolean update(SSContext ssContext, ServerSideHost ssHost, double userId, String login, double parentGroupId,
                          boolean locked, UpdateParams updateParams) throws SQLException {
        if(table == null || userId == 0)
            return false;
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("update ").appendFull(table).append(" set ")
                .append(fields[1]).append("=?,")
                .append(fields[2]).append("=?,")
                .append(fields[4]).append("=?,");
        if(fields[utfActiveDirectory] != null)
            sql.append(fields[utfActiveDirectory]).append("=?,");
        if(fields[utfInheritedStartup] != null)
            sql.append(fields[utfInheritedStartup]).append("=?,");
        if(fields[utfRootNode] != null)
            sql.append(fields[utfRootNode]).append("=?,");
        if(fields[utfStartNode] != null)
            sql.append(fields[utfStartNode]).append("=?,");
        if(fields[utfStartAction] != null)
            sql.append(fields[utfStartAction]).append("=?,");
        if(fields[utfStartScript] != null)
            sql.append(fields[utfStartScript]).append("=?,");
        if(fields[utfStartWebNode] != null)
            sql.append(fields[utfStartWebNode]).append("=?,");
        // The props block must use the same condition here and in the binding below, or
        // placeholders shift.
        if(updateParams.props != null) {
            if(fields[utfFIO] != null)
                sql.append(fields[utfFIO]).append("=?,");
            if(fields[utfPhone] != null)
                sql.append(fields[utfPhone]).append("=?,");
            if(fields[utfEMail] != null)
                sql.append(fields[utfEMail]).append("=?,");
            if(fields[utfCardID] != null)
                sql.append(fields[utfCardID]).append("=?,");
        }
        // Settings is always the last SET item, so every earlier item can end with a comma. The
        // user id is the only WHERE parameter.
        sql.append(fields[3]).append("=?");
        sql.append(" where ").append(fields[0]).append("=?");
        DatabaseConnection connection = table.getDatabaseDescriptor().connect(ssHost, "UsersTable.select by userId");
        try {
            // readRecordId falls back to the user id, so the audit always has a record id.
            double recordId = readRecordId(ssContext, connection, userId);
            TableDataAudit audit = new TableDataAudit(ssContext, connection, ssHost.getUserID(), ssHost.getEffectiveUserID(), 0, 0, ssHost.getSessionID());
            AuditInfo auditInfo = new AuditInfo(audit, table, recordId, AuditModification.MODIFY);
            PreparedStatement statement = connection.prepareStatement("UsersTable.select by userId", sql.toString());
            try {
                int i = 0;
                statement.setString(++i, login);
                auditInfo.setField(fields[utfLogin]).setString(login);
                if(parentGroupId == 0) {
                    statement.setNull(++i, SqlDataType.DOUBLE);
                    auditInfo.setField(fields[utfGroup]).setNull();
                } else {
                    statement.setDouble(++i, parentGroupId);
                    auditInfo.setField(fields[utfGroup]).setNumber(parentGroupId);
                }
                statement.setBoolean(++i, locked);
                auditInfo.setField(fields[utfLocked]).setNumber(locked ? 1 : 0);
                if(fields[utfActiveDirectory] != null) {
                    statement.setBoolean(++i, updateParams.adLogin);
                    auditInfo.setField(fields[utfActiveDirectory]).setNumber(updateParams.adLogin ? 1 : 0);
                }
                if(fields[utfInheritedStartup] != null) {
                    statement.setBoolean(++i, updateParams.inheritedStartup);
                    auditInfo.setField(fields[utfInheritedStartup]).setNumber(updateParams.inheritedStartup ? 1 : 0);
                }
                if(fields[utfRootNode] != null) {
                    statement.setDouble(++i, updateParams.rootNode);
                    auditInfo.setField(fields[utfRootNode]).setNumber(updateParams.rootNode);
                }
                if(fields[utfStartNode] != null) {
                    statement.setDouble(++i, updateParams.startNode);
                    auditInfo.setField(fields[utfStartNode]).setNumber(updateParams.startNode);
                }
                if(fields[utfStartAction] != null) {
                    statement.setInt(++i, updateParams.startAction);
                    auditInfo.setField(fields[utfStartAction]).setNumber(updateParams.startAction);
                }
                if(fields[utfStartScript] != null) {
                    statement.setDouble(++i, updateParams.startScript);
                    auditInfo.setField(fields[utfStartScript]).setNumber(updateParams.startScript);
                }
                if(fields[utfStartWebNode] != null) {
                    statement.setDouble(++i, updateParams.startWebNode);
                    auditInfo.setField(fields[utfStartWebNode]).setNumber(updateParams.startWebNode);
                }


                if(updateParams.props != null) {
                    if(fields[utfFIO] != null) {
                        statement.setString(++i, updateParams.props.getFio());
                        auditInfo.setField(fields[utfFIO]).setString(updateParams.props.getFio());
                    }
                    if(fields[utfPhone] != null) {
                        statement.setString(++i, updateParams.props.getPhone());
                        auditInfo.setField(fields[utfPhone]).setString(updateParams.props.getPhone());
                    }
                    if(fields[utfEMail] != null) {
                        statement.setString(++i, updateParams.props.getEmail());
                        auditInfo.setField(fields[utfEMail]).setString(updateParams.props.getEmail());
                    }
                    if(fields[utfCardID] != null) {
                        // A card id of zero is stored as NULL.
                        if(updateParams.props.getCardId() == 0) {
                            statement.setNull(++i, SqlDataType.DOUBLE);
                            auditInfo.setField(fields[utfCardID]).setNull();
                        } else {
                            statement.setDouble(++i, updateParams.props.getCardId());
                            auditInfo.setField(fields[utfCardID]).setNumber(updateParams.props.getCardId());
                        }
                    }
                }
                // content must not be null, because the audit copy uses Arrays.copyOf. A
                // contentLength above the array length pads the audited copy with zeros.
                statement.setBlob(++i, updateParams.content, updateParams.contentLength);
                auditInfo.setField(fields[utfSettings]).setBlob(Arrays.copyOf(updateParams.content, updateParams.contentLength));


                // The WHERE parameter takes the index right after the last bound SET value.
                statement.setDouble(1+i, userId);
                statement.executeUpdate(ssContext);
            } finally {
                statement.close();
            }
            audit.registrateModification(table, recordId, AuditModification.MODIFY);
            audit.flush();
            connection.commit();
        } finally {
            connection.close();
        }
        return true;
    }

    /**
     * Fills values from the current position of a dataset accessor instead of a query, converting
     * each mapped field by its SQL type. Returns null in three cases: the table is unset, the
     * accessor belongs to another table, or a mapped field or the current row cannot be found.
     */
    public SqlParameter[] selectFromDatasource(RowsetAccessor ra) throws Exception{
        if (table == null)
            return null;

        // Tables are compared by node id.
        TableDescriptor t = ra.getTableDescriptor();
        if (t == null || (t.getNodeId() != table.getNodeId()))
            return null;

        // A new array is assigned before the loop, so it replaces the previous read even when the
        // method later returns null.
        values = new SqlParameter[utfCount];

        for (int utf = 0; utf < fields.length; ++utf){
            FieldDescriptor f = fields[utf];
            if (f==null) continue;
            if (f.getId()==-1){ //ID записи - через Row
                Row row = ra.getCurrentRow();
                if (row==null) return null;
                values[utf]= new SqlParameter().setDouble(row.getId());
            } else { //все остальные поля - через Field
                DatasetField field = ra.findfieldById(f.getId());
                if (field==null) return null;

                // The mapped field's SQL type, not the dataset value, chooses the conversion.
                SqlDataType type = f.getType().toSqlDataType();
                // A null dataset value becomes a typed null parameter, so the slot itself is still
                // non-null.
                if(field.getIsNull()){
                    values[utf]=new SqlParameter(type);
                } else switch (type) {
                    case BOOLEAN:
                        // Booleans are read as numbers, and any non-zero value is true.
                        values[utf]= new SqlParameter().setBoolean(field.getAsNumber()!=0);
                        break;
                    case INTEGER:
                    case DOUBLE:
                        values[utf]= new SqlParameter().setDouble(field.getAsNumber());
                        break;
                    case STRING:
                    case UNICODE:
                        values[utf]= new SqlParameter().setString(field.getAsString());
                        break;
                    case DATE_TIME:
                    case TIMESTAMP:
                        values[utf]= new SqlParameter().setDateTime(field.getAsNumber());
                        break;
                    case BLOB:
                    case GEOMETRY:
                        // Only a BlobField with non-null binary content yields bytes; other field
                        // kinds and a null binary give a typed null. Types not listed in this
                        // switch leave the slot null.
                        if(field instanceof  BlobField) {
                            BlobField blobField = (BlobField) field;
                            BinaryObject bin = blobField.getAsBinary();
                            if (bin != null)
                                values[utf]= new SqlParameter().setBlob(bin.toByteArray());
                            else values[utf] = new SqlParameter(type);
                        }
                        else values[utf] = new SqlParameter(type);
                        break;
                }
            }
        }

        return values;
    }
    /**
     * Читает запись из таблицы пользователей
     * Метод guard'ится транзакцией.
     * @param ssContext - котекст обращения к БД
     * @param userId - идентификатор пользователя
     * @return прочитанное значение записи или null чаще всего если запись в БД не найдена
     */
    public SqlParameter[] select(SSContext ssContext, double userId) throws SQLException {
        // At most one live row may match: none gives null and more than one throws.
        if(!enabled() || userId == 0)
            return null;
        SqlStringBuilder sql = new SqlStringBuilder();
        selectSql(sql);
        sql.append(" where ").append(fields[0]).append("=?");
        FieldDescriptor isValidField = fields[utfIsValid];
        if(isValidField != null) {
            // Rows whose validity flag is NULL or false are excluded; the bound value is false.
            sql.append(" and ").append(isValidField).append(" is not null and ").append(isValidField).append("<>?");
        }
        // Reads connect with a null host, while the write methods pass the caller's
        // ServerSideHost.
        DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "UsersTable.select by userId");
        try {
            PreparedStatement statement = connection.prepareStatement("UsersTable.select by userId", sql.toString());
            try {
                statement.setDouble(1, userId);
                if(isValidField != null)
                    statement.setBoolean(2, false);
                ResultSet fetch = statement.executeQuery(ssContext);
                try {
                    if(!fetch.next())
                        return null;
                    readSelect(fetch);
                    // Fetching a second row detects duplicates; values still holds the first row
                    // when the exception is thrown.
                    if(fetch.next())
                        throw new InformException("В таблице пользователей несколько записей с ID полльзоателя "+(long)userId);
                } finally {
                    fetch.close();
                }
            } finally {
                statement.close();
            }
            connection.commit();
        } finally {
            connection.close();
        }
        // Returns the instance's values array, which the next read on this instance replaces.
        return values;
    }

    /**
     * Matches the login case-insensitively by upper-casing both the column and the argument. The
     * returned ClosableResult owns the connection, statement and result set, so the caller must
     * close it; nothing is committed here.
     */
    public ClosableResult selectAll(SSContext ssContext, String login) throws SQLException {
        if(!enabled() || Strings.isVoid(login))
            return null;
        SqlStringBuilder sql = new SqlStringBuilder();
        selectSql(sql);
        sql.append(" where UPPER(").append(fields[1]).append(")=?");
        FieldDescriptor isValidField = fields[utfIsValid];
        if(isValidField != null) {
            sql.append(" and ").append(isValidField).append(" is not null and ").append(isValidField).append("<>?");
        }
        DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "UsersTable.select by userId");
        try {
            PreparedStatement statement = connection.prepareStatement("UsersTable.select by userId", sql.toString());
            try {
                statement.setString(1, login.toUpperCase());
                if(isValidField != null)
                    statement.setBoolean(2, false);
                ResultSet fetch = statement.executeQuery(ssContext);
                try {
                    ClosableResult returnVal = new ClosableResult(connection, statement, fetch, true);
                    // Обнуляем переменные чтобы не освободить
                    statement = null;
                    // Once the locals are cleared, the finally blocks below close only what is
                    // still non-null. That now happens only if an exception occurred before the
                    // ClosableResult was built.
                    connection = null;
                    fetch = null;
                    return returnVal;
                } finally {
                    if(fetch != null)
                        fetch.close();
                }
            } finally {
                if (statement!=null)
                    statement.close();
            }
        } finally {
            if (connection!=null)
                connection.close();
        }
    }

    /**
     * Adds to users the ID of every live row that passes the filters. The set is not cleared
     * first, so results accumulate across calls. Parameters are collected in placeholder order and
     * applied in one step.
     */
    public void selectFiltered(SSContext ssContext, DoubleSet users, boolean deleted,
                               IntHashMap<SqlParameter> filter
    ) throws SQLException {
        if(!enabled())
            return;
        SqlParameterList params = new SqlParameterList();
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("select ");

        // Only the ID column is selected.
        sql.append(fields[0]).append(" from ").appendFull(table);
        SqlStringBuilder filterSql = new SqlStringBuilder();
        String and = "";
        if(fields[utfDeleted] != null) {
            // deleted true keeps rows whose flag is true; deleted false keeps rows whose flag is
            // false or NULL. Both forms compare against false, so one parameter serves either
            // case. Without a deleted field, the deleted argument has no effect.
            if(deleted) {
                filterSql.append(fields[utfDeleted]).append("<>? and ").append(fields[utfDeleted]).append(" is not null");
            } else {
                filterSql.append('(').append(fields[utfDeleted]).append("=? or ").append(fields[utfDeleted]).append(" is null)");
            }
            params.add(new SqlParameter().setBoolean(false));
            and = " and ";
        }
        if(filter != null) {
            // Each filter entry names its column through the parameter's own id, looked up among
            // the table's fields; the map key is not used. For example, with deleted false, one
            // filter and a validity field, the clause is where (D=? or D is null) and F=? and V is
            // not null and V<>?, with parameters false, the filter value and false.
            for(IntHashMap.Cursor<SqlParameter> cursor : filter) {
                FieldDescriptor field = table.getExistingFieldDescriptor(cursor.value.getId());
                filterSql.append(and).append(field).append("=?");
                and = " and ";
                params.add(cursor.value);
            }
        }
        FieldDescriptor isValidField = fields[utfIsValid];
        if(isValidField != null) {
            filterSql.append(and).append(isValidField).append(" is not null and ").append(isValidField).append("<>?");
            params.add(new SqlParameter().setBoolean(false));
        }
        // With no deleted field, no filter and no validity field, there is no WHERE clause and
        // every row's ID is returned.
        if(filterSql.length() != 0) {
            sql.append(" where ").append(filterSql);
        }
        DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "UsersTable.select all");
        try {
            PreparedStatement statement = connection.prepareStatement("UsersTable.select all", sql.toString());
            try {
                int index = 0;
                params.applyTo(statement);
                ResultSet fetch = statement.executeQuery(ssContext);
                try {
                    while(fetch.next()) {
                        users.add(fetch.getAsDouble(1));
                    }
                } finally {
                    fetch.close();
                }
            } finally {
                statement.close();
            }
        } finally {
            if (connection!=null)
                connection.close();
        }
    }

    /**
     * Returns all live rows in the selectSql layout, for reading with getValues. Any failure,
     * including a connection error, is logged and turned into null, just like a disabled table.
     */
    public ClosableResult selectAll(SSContext ssContext) {
        if(!enabled())
            return null;
        SqlStringBuilder sql = new SqlStringBuilder();
        selectSql(sql);
        FieldDescriptor isValidField = fields[utfIsValid];
        if(isValidField != null) {
            sql.append(" where ").append(isValidField).append(" is not null and ").append(isValidField).append("<>?");
        }
        try {
            DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "UsersTable.select all");
            try {
                PreparedStatement statement = connection.prepareStatement("UsersTable.select all", sql.toString());
                try {
                    if(isValidField != null)
                        statement.setBoolean(1, false);
                    ResultSet fetch = statement.executeQuery(ssContext);
                    try {
                        ClosableResult returnVal = new ClosableResult(connection, statement, fetch, true);
                        // Обнуляем переменные чтобы не освободить
                        statement = null;
                        connection = null;
                        fetch = null;
                        return returnVal;
                    } finally {
                        if(fetch != null)
                            fetch.close();
                    }
                } finally {
                    if (statement!=null)
                        statement.close();
                }
            } finally {
                if (connection!=null)
                    connection.close();
            }
        } catch (Throwable ex) {
            Core.logger.error(null, ex);
            return null;
        }
    }

    /**
     * Returns live rows of one group in the selectSql layout; errors are logged and yield null.
     */
    public ClosableResult selectByGroup(SSContext ssContext, double groupID) {
        if(!enabled())
            return null;
        SqlStringBuilder sql = new SqlStringBuilder();
        selectSql(sql);
        FieldDescriptor isValidField = fields[utfIsValid];
        sql.append(" where ");
        // groupID 0 selects rows whose group is NULL or 0; any other value selects only that exact
        // group. Either way groupID is bound at index 1.
        if (groupID==0)
            sql.append('(').append(fields[utfGroup]).append(" is null or ").append(fields[utfGroup]).append("=?)");   //корневые узлы
        else sql.append(fields[utfGroup]).append("=?");

        if(isValidField != null) {  //поле IsValid есть
            sql.append(" and (").append(isValidField).append(" is not null and ").append(isValidField).append("<>?)");
        }
        try {
            DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "UsersTable.select all");
            try {
                PreparedStatement statement = connection.prepareStatement("UsersTable.select all", sql.toString());
                try {
                    statement.setDouble(1,groupID);
                    if(isValidField != null)
                        statement.setBoolean(2, false);
                    ResultSet fetch = statement.executeQuery(ssContext);
                    try {
                        ClosableResult returnVal = new ClosableResult(connection, statement, fetch, true);
                        // Обнуляем переменные чтобы не освободить
                        statement = null;
                        connection = null;
                        fetch = null;
                        return returnVal;
                    } finally {
                        if(fetch != null)
                            fetch.close();
                    }
                } finally {
                    if (statement!=null)
                        statement.close();
                }
            } finally {
                if (connection!=null)
                    connection.close();
            }
        } catch (Throwable ex) {
            Core.logger.error(null, ex);
            return null;
        }
    }

    /**
     * Читает запись из таблицы пользователей
     * Метод guard'ится транзакцией.
     * @param ssContext - котекст обращения к БД
     * @param login - логин пользователя
     * @return прочитанное значение записи или null чаще всего если запись в БД не найдена
     */
    public SqlParameter[] select(SSContext ssContext, String login) throws SQLException {
        // Login counterpart of the select by id: a case-insensitive match on live rows, null when
        // there is none and an exception when there are several.
        if(!enabled() || Strings.isVoid(login))
            return null;
        SqlStringBuilder sql = new SqlStringBuilder();
        selectSql(sql);

        sql.append(" where UPPER(").append(fields[1]).append(")=?");
        FieldDescriptor isValidField = fields[utfIsValid];
        if(isValidField != null) {
            sql.append(" and ").append(isValidField).append(" is not null and ").append(isValidField).append("<>?");
        }
        DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "UsersTable.select by userId");
        try {
            PreparedStatement statement = connection.prepareStatement("UsersTable.select by userId", sql.toString());
            try {
                statement.setString(1, login.toUpperCase());
                if(isValidField != null)
                    statement.setBoolean(2, false);
                ResultSet fetch = statement.executeQuery(ssContext);
                try {
                    if(!fetch.next())
                        return null;
                    readSelect(fetch);
                    if(fetch.next())
                        throw new InformException("В таблице пользователей несколько записей с именем пользователя " + login);
                } finally {
                    fetch.close();
                }
            } finally {
                statement.close();
            }
            connection.commit();
        } finally {
            connection.close();
        }
        return values;
    }

    /**
     * Lists the IDs of live rows that share the login case-insensitively, leaving out the row of
     * userId when it is non-zero. Needs only a validated table, not the enabled flag. The returned
     * result stays open and must be closed by the caller.
     */
    public ClosableResult selectLoginConflicts(SSContext ssContext, String login, double userId) throws SQLException {
        if(table == null || Strings.isVoid(login))
            return null;
        SqlStringBuilder sql = new SqlStringBuilder();
        sql.append("select ").append(fields[0]).append(" from ").appendFull(table);

        sql.append(" where UPPER(").append(fields[1]).append(")=?");
        if(userId != 0) {
            sql.append(" and ").append(fields[0]).append("<>?");
        }
        FieldDescriptor isValidField = fields[utfIsValid];
        if(isValidField != null) {
            sql.append(" and ").append(isValidField).append(" is not null and ").append(isValidField).append("<>?");
        }
        DatabaseConnection connection = table.getDatabaseDescriptor().connect(null, "UsersTable.select by userId");
        try {
            PreparedStatement statement = connection.prepareStatement("UsersTable.select by userId", sql.toString());
            try {
                statement.setString(1, login.toUpperCase());
                // idx tracks the next placeholder, because the userId condition is optional.
                int idx = 2;
                if(userId != 0) {
                    statement.setDouble(idx++, userId);
                }
                if(isValidField != null)
                    statement.setBoolean(idx++, false);
                ResultSet fetch = statement.executeQuery(ssContext);
                try {
                    ClosableResult returnVal = new ClosableResult(connection, statement, fetch, true);
                    // Обнуляем переменные чтобы не освободить
                    statement = null;
                    connection = null;
                    fetch = null;
                    return returnVal;
                } finally {
                    if(fetch != null)
                        fetch.close();
                }
            } finally {
                if (statement!=null)
                    statement.close();
            }
        } finally {
            if (connection!=null)
                connection.close();
        }
    }

    /**
     * Читает текущую запись переданного результата выборки в значения полей таблицы пользователей.
     * @return - значение записи таблицы пользователей или null при ошибке чтения
     */

    public SqlParameter[] getValues(ResultSet resultSet) {
        // The result set must have the selectSql column layout, as returned by selectAll or
        // selectByGroup, and be positioned on a row. The result is the instance's values array.
        if(resultSet == null)
            return null;
        try {
            readSelect(resultSet);
        }
        catch (SQLException ex) {
            Core.logger.error(null, ex);
            return null;
        }
        return values;
    }

    public TableDescriptor table() {
        return table;
    }

    public double getTableID() {
        // Returns 0 when no table is configured.
        return (table != null) ? table.getNodeId() : 0;
    }

    public FieldDescriptor field(int utf) {
        // utf must be one of the slot constants. An unmapped slot gives null, and an index outside
        // 0..19 throws.
        return fields[utf];
    }

    public FieldDescriptor pkfield() {
        // Null unless the constructor completed validation; it may be the same object as
        // field(utfID).
        return primaryKey;
    }

    /**
     * Reads one row into a new values array, taking columns in the order selectSql emitted them.
     * The trailing key column is not read here. Boolean, numeric and date slots consult wasNull to
     * mark SQL NULL; strings and blobs are stored as returned.
     */
    private void readSelect(ResultSet fetch) throws SQLException {
        int col = 0;
        values = new SqlParameter[utfCount];
        // Columns are numbered consecutively while values stay keyed by slot. For example, with
        // slots 0..4 and 6 mapped, slot 6 reads column 6, and the unmapped slot 5 takes no column.
        for(int utf = 0; utf < fields.length; utf++) {
            FieldDescriptor f = fields[utf];
            if(f == null)
                continue;
            SqlDataType type = f.getType().toSqlDataType();
            switch(type) {
                case BOOLEAN:
                    values[utf] = new SqlParameter().setBoolean(fetch.getBoolean(++col));
                    if (fetch.wasNull())
                        values[utf].setNull();
                    break;
                case INTEGER:
                case DOUBLE:
                    values[utf] = new SqlParameter().setDouble(fetch.getAsDouble(++col));
                    if (fetch.wasNull())
                        values[utf].setNull();
                    break;
                case STRING:
                case UNICODE:
                    values[utf] = new SqlParameter().setString(fetch.getString(++col));
                    break;
                case DATE_TIME:
                case TIMESTAMP:
                    values[utf] = new SqlParameter().setDateTime(fetch.getDateTime(++col));
                    if (fetch.wasNull())
                        values[utf].setNull();
                    break;
                case BLOB:
                case GEOMETRY:
                    values[utf] = new SqlParameter().setBlob(fetch.getBlobBytes(++col));
                    break;
                default:
                    // An unhandled type still consumes its column, so the later slots stay
                    // aligned.
                    ++col;
                    break;
            }
        }
    }

    /**
     * Emits select, then the mapped columns in slot order, then the key column when it differs
     * from the ID field. For example, with only the five required slots mapped and a separate key
     * K, it produces select ID,Login,Group,Settings,Locked,K from the table. Slots skipped here
     * are also cleared in the current values array.
     */
    private void selectSql(SqlStringBuilder sql) {
        // Starts as a space, so the first column is separated from select without a leading comma.
        char comma = ' ';
        sql.append("select");
        for(int utf = 0; utf < fields.length; utf++) {
            FieldDescriptor f = fields[utf];
            if(f == null) {
                if(values != null)
                    values[utf] = null;
                continue;
            }
            sql.append(comma).append(f);
            comma = ',';
        }
        // Compared by reference: the key column is appended only when it is a different descriptor
        // from the ID field.
        if(fields[0] != primaryKey) {
            sql.append(',').append(primaryKey);
        }
        sql.append(" from ").appendFull(table);
    }

    /**
     * Null whenever configuration failed; most methods test it, directly or through enabled(),
     * before building SQL.
     */
    private TableDescriptor table = null;
    private boolean enabled = false;
    /**
     * Indexed by the slot constants; a null entry means the slot is not mapped in this table.
     */
    private final FieldDescriptor fields[] = new FieldDescriptor[20];
    private FieldDescriptor primaryKey = null;
    /**
     * Holds the last row read or built. It is replaced on each read and returned directly by
     * select, getValues and selectFromDatasource.
     */
    private SqlParameter values[] = null;

    /**
     * Slot indexes shared by fields, values and UTF_DESC; utfCount must equal the number of slots.
     */
    public static final int utfID = 0;
    public static final int utfLogin = 1;
    public static final int utfGroup = 2;
    public static final int utfSettings = 3;
    public static final int utfLocked = 4;
    public static final int utfFIO = 5;
    public static final int utfIsValid = 6;
    public static final int utfIcon = 7;
    public static final int utfPhone = 8;
    public static final int utfEMail = 9;
    public static final int utfCardID = 10;
    public static final int utfDeleted = 11;
    public static final int utfServiceAccount = 12;
    public static final int utfActiveDirectory = 13;
    public static final int utfInheritedStartup = 14;
    public static final int utfRootNode = 15;
    public static final int utfStartNode = 16;
    public static final int utfStartAction = 17;
    public static final int utfStartScript = 18;
    public static final int utfStartWebNode = 19;
    public static final int utfCount = 20;

    /**
     * The five slots every configuration must map; the constructor rejects the table when any of
     * them is missing.
     */
    public static boolean isImportantField(int utf) {
        switch(utf) {
            case utfID:
            case utfLogin:
            case utfGroup:
            case utfSettings:
            case utfLocked:
                return true;
        }
        return false;
    }

    /**
     * Describes one slot for validation: a display name for error messages and the set of accepted
     * DataType codes.
     */
    private static class UtfDesc {
        final String name;
        private final BitSet validTypes = new BitSet();
        /**
         * The PRIMARY_KEY code is kept as this flag rather than as a bit in validTypes.
         */
        private boolean pk = false;

        private UtfDesc(String name, int[] types) {
            this.name = name;
            for(int type : types) {
                if(type == DataType.PRIMARY_KEY.toInt())
                    pk = true;
                else
                    validTypes.set(type);
            }
        }

        /**
         * Returns pk for the PRIMARY_KEY code and bit membership for any other code.
         */
        boolean isValid(int type) {
            if(type == DataType.PRIMARY_KEY.toInt())
                return pk;
            return validTypes.get(type);
        }
    }

    /**
     * The ID and Card ID slots accept a primary key, a float, a directory or a metatree node.
     */
    private static final int keyTypes[] = new int[] { DataType.PRIMARY_KEY.toInt(), DataType.FLOAT.toInt(),
        DataType.DIRECTORY.toInt(), DataType.METATREE_NODE.toInt() };
    private static final int strTypes[] = new int[] { DataType.STRING.toInt() };
    private static final int metaTypes[] = new int[] { DataType.METATREE_NODE.toInt() };
    private static final int dblTypes[] = new int[] { DataType.FLOAT.toInt() };
    private static final int boolTypes[] = new int[] { DataType.BOOLEAN.toInt() };
    private static final int blobTypes[] = new int[] { DataType.BLOB.toInt() };
    /**
     * Accepts INTEGER or FLOAT; used by the icon and start action slots.
     */
    private static final int intTypes[] = new int[] { DataType.INTEGER.toInt(), DataType.FLOAT.toInt() };

    /**
     * The order must match the slot constants, because the constructor indexes this array by slot
     * number.
     */
    private static final UtfDesc[] UTF_DESC = new UtfDesc[] {
            new UtfDesc("ID", keyTypes),                // utfID,
            new UtfDesc("Имя пользователя", strTypes),  // utfLogin = 1;
            new UtfDesc("Группа", metaTypes),           // utfGroup = 2;
            new UtfDesc("Настройки", blobTypes),        // utfSettings = 3;
            new UtfDesc("Пользователь заблокирован", boolTypes), // utfLocked = 4;
            new UtfDesc("Ф.И.О.", strTypes),            // utfFIO = 5;
            new UtfDesc("Признак использования записи", boolTypes),  // utfIsValid = 6;
            new UtfDesc("Рисунок", intTypes),           // utfIcon = 7;
            new UtfDesc("Телефон", strTypes),           // utfPhone = 8;
            new UtfDesc("e-mail", strTypes),            // utfEMail = 9;
            new UtfDesc("Card ID", keyTypes),           // utfCardID = 10;
            new UtfDesc("Пользователь удален", boolTypes),           // utfDeleted = 11;
            new UtfDesc("Служебная учетная запись", boolTypes),           // utfServiceAccount = 12;
            new UtfDesc("Признак доменной аутентификации", boolTypes),           // utfActiveDirectory = 13;
            new UtfDesc("Признак наследования стартовых настроек", boolTypes),           // utfInheritedStartup = 14;
            new UtfDesc("Корневой узел", metaTypes),           // utfRootNode = 15;
            new UtfDesc("Стартовый узел", metaTypes),           // utfStartNode = 16;
            new UtfDesc("Действие для стартового узла", intTypes),           // utfStartAction = 17;
            new UtfDesc("Стартовый сценарий", metaTypes),           // utfStartScript = 18;
            new UtfDesc("Стартовый узел (web)", metaTypes)           // utfStartWebNode = 19;
    };
}
