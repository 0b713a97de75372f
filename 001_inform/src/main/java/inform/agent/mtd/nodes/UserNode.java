/*
 * Models a user account node: it holds the password hash and salt, the role, login limits,
 * password-change state and a raw tagged blob of user properties, and moves them between several
 * tagged formats. loadTag and afterLoadTag read back tags that storeSpecificAttributes and
 * storeContent write. Client edits go through loadModifyTag, which loadReplicationTag feeds by
 * mapping replication tags and changeAuthentication drives over a whole request;
 * getClientTagsContent and loadClientTag pair for the client form. The nested Props class parses
 * and rebuilds the property blob, and props() caches a parsed copy that every reassignment of
 * userProps clears.
 */
package inform.agent.mtd.nodes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Ini;
import inform.agent.LogContext;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.Security;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.request.NodeStatus;
import inform.common.Empty;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;

public class UserNode extends AccountNode {

    /**
     * Builds an unsaved admin user with the given id, all three timestamps set to the same current
     * time, and a hash computed from the name "admin", a blank password argument and a freshly
     * generated salt.
     */
    public static UserNode createAdminNode(double id) throws InformException {
        NodeRecord record = new NodeRecord(NodeStatus.MODIFIED);
        record.setId(id);
        record.setType(3);
        record.setParentId(2);
        record.setName("admin");
        long time = System.currentTimeMillis();
        record.setCreationTime(time);
        record.setModificationContentTime(time);
        record.setModificationAttributeTime(time);

        UserNode node = new UserNode(record);
        node.role = UserRole.ADMIN;

        // The generated salt and hash are copied into the node's preallocated final arrays, so
        // they must be no longer than those arrays or arraycopy throws.
        byte[] salt = Security.generateSalt();
        byte[] hash = Security.calculateH1(node.getName(), "", salt);
        System.arraycopy(salt, 0, node.securitySalt, 0, salt.length);
        System.arraycopy(hash, 0, node.securityHash, 0, hash.length);

        node.afterCreateSystem();
        return node;
    }

    /**
     * Same construction as createAdminNode, but with a fixed id, the name taken from Ini, and the
     * status cleared at the end.
     */
    public static UserNode createSafeModeUser() throws InformException {
        NodeRecord record = new NodeRecord(NodeStatus.MODIFIED);
        record.setId(11.0);
        record.setType(3);
        record.setParentId(2);
        record.setName(Ini.SafeModeUserName);
        long time = System.currentTimeMillis();
        record.setCreationTime(time);
        record.setModificationContentTime(time);
        record.setModificationAttributeTime(time);

        UserNode node = new UserNode(record);
        node.role = UserRole.ADMIN;

        byte[] salt = Security.generateSalt();
        byte[] hash = Security.calculateH1(node.getName(), "", salt);
        System.arraycopy(salt, 0, node.securitySalt, 0, salt.length);
        System.arraycopy(hash, 0, node.securityHash, 0, hash.length);

        node.afterCreateSystem();
        // Clearing status leaves the node unmarked; the modify, replication and property-merge
        // paths below assert a non-null status.
        node.status = null;
        return node;
    }

    /**
     * Parsed view of the user property blob, holding the values read by its tag constants and
     * writing back only non-default values.
     */
    public static class Props {
        public static final int TAG_NODE_USER_FIO = 1;
        public static final int TAG_NODE_USER_SUBDIVISION = 2;
        public static final int TAG_NODE_USER_POST = 3;
        public static final int TAG_NODE_USER_PHONE = 4;
        public static final int TAG_NODE_USER_EMAIL = 5;
        public static final int TAG_NODE_USER_REGISTERNUMBER = 6;
        public static final int TAG_NODE_USER_UI_SCALE = 7;

        private String fio = "";
        private String phone = "";
        private String email = "";
        private double scale = 1.0d;
        /**
         * cardId and deleted are reached only through their accessors; none of the tag readers or
         * writers here touch them.
         */
        private double cardId = 0.0d;
        private boolean deleted = false;

        public Props() {

        }

        /**
         * Reads only the FIO tag, keeping the last one found; phone, email and scale stay at their
         * defaults.
         */
        public Props(byte[] props) {
            String loadedFio = null;

            TaggedReader reader = new TaggedReader(props);
            try {
                while (reader.next()) {
                    switch (reader.getCurrentTag()) {
                        case TAG_NODE_USER_FIO:
                            loadedFio = reader.getAnsi();
                            break;
                    }
                }
            } catch (IOException e) {
                throw InformException.wrap(e);
            }
            // If the blob has no FIO tag, fio becomes null instead of the empty default.
            fio = loadedFio;
        }

        /**
         * Reads only the first UI scale tag and stops; a null blob leaves the current scale
         * unchanged.
         */
        public void loadScale(byte[] props) {
            if (props == null) {
                return;
            }
            TaggedReader reader = new TaggedReader(props);

            try {
                while (reader.next()) {
                    switch (reader.getCurrentTag()) {
                        case TAG_NODE_USER_UI_SCALE:
                            double scaleValue = reader.getDouble();
                            // Values outside 0.5 to 3.0 inclusive are dropped, e.g. 4.0 leaves the
                            // old scale, while 0.5 is accepted.
                            if (scaleValue >= 0.5 && scaleValue <= 3.0) {
                                scale = scaleValue;
                            }
                            return;
                    }
                }
            } catch (IOException e) {
                throw InformException.wrap(e);
            }
        }

        /**
         * Overlays the values found in the blob onto this object: tags that are absent keep their
         * current values, and a repeated tag leaves its last value.
         */
        public void modifyVirtualUserProps(byte[] props) {
            if (props == null) {
                return;
            }
            TaggedReader reader = new TaggedReader(props);
            try {
                while (reader.next()) {
                    switch (reader.getCurrentTag()) {
                        case TAG_NODE_USER_FIO: {
                            fio = reader.getAnsi();
                            break;
                        }
                        case TAG_NODE_USER_PHONE: {
                            phone = reader.getAnsi();
                            break;
                        }
                        case TAG_NODE_USER_EMAIL: {
                            email = reader.getAnsi();
                            break;
                        }
                        case TAG_NODE_USER_UI_SCALE: {
                            double scaleValue = reader.getDouble();
                            if (scaleValue >= 0.5 && scaleValue <= 3.0) {
                                scale = scaleValue;
                            }
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                throw InformException.wrap(e);
            }
        }

        /**
         * A scale of exactly 1 counts as the default and yields an empty array rather than a
         * one-tag stream.
         */
        public byte[] getScaleProps() throws IOException {
            if (scale == 1) {
                return Empty.byteArray;
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(data);
            out.putDouble(TAG_NODE_USER_UI_SCALE, scale);
            return data.toByteArray();
        }

        /**
         * Empty strings and a scale of 1 are omitted, so modifyVirtualUserProps on the result
         * keeps the receiver's current values for those fields.
         */
        public byte[] getVirtualUserProps() throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter out = new TaggedWriter(data);
            if (!Strings.isVoid(fio)) {
                out.putAnsi(TAG_NODE_USER_FIO, fio);
            }
            if (!Strings.isVoid(phone)) {
                out.putAnsi(TAG_NODE_USER_PHONE, phone);
            }
            if (!Strings.isVoid(email)) {
                out.putAnsi(TAG_NODE_USER_EMAIL, email);
            }
            if (scale != 1) {
                out.putDouble(TAG_NODE_USER_UI_SCALE, scale);
            }
            return data.toByteArray();
        }

        public String getFio() {
            return fio;
        }

        public void setFio(String fio) {
            this.fio = fio;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public double getScale() {
            return scale;
        }

        public void setScale(double scale) {
            this.scale = scale;
        }

        public double getCardId() {
            return cardId;
        }

        public void setCardId(double cardId) {
            this.cardId = cardId;
        }

        public boolean getDeleted() {
            return deleted;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }
    }

    /**
     * Parses lazily and caches; returns null while userProps is null, and every assignment to
     * userProps in this class resets the cache so the next call reparses.
     */
    public Props props() {
        if (propsCache == null && userProps != null) {
            // The cached object comes from the FIO-only constructor, so its phone, email and scale
            // are defaults, not blob values.
            propsCache = new Props(userProps);
        }
        return propsCache;
    }

    public UserRole getRole() {
        return role;
    }

    /**
     * Returns the live array, so a caller that writes into it changes the node's stored hash; the
     * same holds for the salt getter.
     */
    public byte[] getSecurityHash() {
        return securityHash;
    }

    public byte[] getSecuritySalt() {
        return securitySalt;
    }

    public boolean isSingleLogin() {
        return singleLogin;
    }

    public int getPossibleLoginCount() {
        return possibleLoginCount;
    }

    public boolean isChangePasswordOnLogin() {
        return changePasswordOnLogin;
    }

    public double getPasswordChangeDate() {
        return passwordChangeDate;
    }

    public UserNode(NodeRecord record) {
        super(record);
    }

    /**
     * Superclass blocking or deletion returns true at once without touching the blocked field.
     */
    @Override
    protected final boolean isBlockedImpl(LogContext.Builder cause) {
        if (super.isBlockedImpl(cause) || isDeletedImpl(cause)) {
            return true;
        }

        // Exceeding the failed-login count sets blocked permanently here; nothing in this method
        // clears it again.
        if (MtdEngine.isFailedLoginCountExceed(getId(), cause)) {
            blocked = true;
        }
        return blocked;
    }

    /**
     * Reads the content tags that storeContent writes.
     */
    @Override
    protected void afterLoadTag(TaggedReader in) throws Throwable {
        switch (in.getCurrentTag()) {
            case 7:
                userProps = in.getRaw();
                propsCache = null;
                break;
            // singleLogin is not stored as content; it is derived from the count, so a count of 1
            // gives true and 0 or 3 give false.
            case 35: {
                possibleLoginCount = in.getInt();
                singleLogin = possibleLoginCount == 1;
                break;
            }
        }
    }

    /**
     * Reads the attribute tags written by storeSpecificAttributes; unknown tags go to the
     * superclass with a null cache.
     */
    @Override
    protected void loadTag(MtdCache mtdCache, TaggedReader in) throws InformException, IOException, InterruptedException {
        switch (in.getCurrentTag()) {
            case 101:
                // A copied node keeps the hash and salt it already has; the bytes are read into
                // the fixed arrays only for other statuses.
                if (status != NodeStatus.COPIED) {
                    in.getRaw(securityHash, securityHash.length);
                }
                break;
            case 102:
                if (status != NodeStatus.COPIED) {
                    in.getRaw(securitySalt, securitySalt.length);
                }
                break;
            // The mere presence of tag 106 makes the user an admin; no value is read for it.
            case 106:
                role = UserRole.ADMIN;
                break;
            case 108: {
                int roleId = in.getInt();
                role = UserRole.get(roleId);
                break;
            }
            case 109:
                userProps = in.getRaw();
                propsCache = null;
                break;
            case 117:
                changePasswordOnLogin = in.getBoolean();
                break;
            // The int date is widened into the double field; storeSpecificAttributes truncates it
            // back with a cast.
            case 120:
                passwordChangeDate = in.getInt();
                break;
            default:
                super.loadTag(null, in);
                break;
        }
    }

    /**
     * Fingerprint for display: MD5 over the hash followed by the salt, in hex, so it changes when
     * either changes while the raw bytes stay out of it.
     */
    private String getDisplayedPasswordHash() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(securityHash);
            md.update(securitySalt);
            return Strings.bytes2hex(md.digest());
        } catch (NoSuchAlgorithmException ex) {
            throw InformException.wrap(ex);
        }
    }

    /**
     * Writes the account description for clients; the raw hash and salt are added only when
     * needHash is set, while the fingerprint is always sent.
     */
    @Override
    public void getAccountInfo(TaggedWriter out, boolean needHash) throws IOException, InformException {
        // For admins both pex flags are raised on the object userInterface() returns, before the
        // superclass writes its part.
        if (role == UserRole.ADMIN) {
            AccountNode.UserInterface ui = userInterface();
            ui.canUploadPex = true;
            ui.canWritePex = true;
        }

        super.getAccountInfo(out, needHash);
        // A null or empty property blob is not written at all.
        if (userProps != null && userProps.length != 0) {
            out.putRaw(42, userProps);
        }
        out.putInt32(38, role.toInt());
        out.putBool(80, singleLogin);
        out.putInt32(110, possibleLoginCount);
        out.putBool(81, changePasswordOnLogin);
        out.putString(86, getDisplayedPasswordHash());
        if (needHash) {
            out.putRaw(30, securityHash);
            out.putRaw(31, securitySalt);
        }
    }

    /**
     * Adds the raw property blob when option bit 0x100 is set and the blob is not empty.
     */
    @Override
    public void getNodeInfo(NodeInfoArg arg) throws InformException, IOException, SQLException, InterruptedException {
        super.getNodeInfo(arg);

        if ((arg.options & 0x100) != 0) {
            if (userProps != null && userProps.length != 0) {
                arg.out.putRaw(42, userProps);
            }
        }
    }

    /**
     * Recomputes H1 from the current name, the given password and the stored salt, and compares
     * the result with the stored hash through Security.isHashEquals.
     */
    public boolean checkPassword(String password) throws InformException {
        return Security.isHashEquals(Security.calculateH1(getName(), password, securitySalt), securityHash);
    }

    /**
     * An unblocked user whose new name already belongs to another user id is blocked before the
     * name is assigned; a lookup result of 0.0 means no user holds the name.
     */
    @Override
    protected void assignName(MtdCache mtdCache, String name){
        if (!blocked) {
            // Example: naming user 7 after a name that user 5 holds sets blocked, while a lookup
            // returning 7 or 0.0 leaves it alone.
            double userId = mtdCache.getUserIdByName(name);
            if (userId != 0.0 && userId != getId()) {
                blocked = true;
            }
        }
        super.assignName(mtdCache, name);
    }

    /**
     * Blocking always succeeds; unblocking quietly stays blocked if another user holds the name,
     * instead of throwing as setLock does.
     */
    @Override
    protected void trySetLock(MtdCache mtdCache, boolean value) throws InterruptedException, InformException {
        if (blocked == value) {
            return;
        }

        if (value) {
            blocked = true;
        } else {
            double userId = mtdCache.getUserIdByName(getName());
            blocked = (userId != 0.0) && (userId != getId());
        }
    }

    /**
     * Fixed-size buffers filled in place by every reader of tags 30, 31, 101 and 102, which always
     * read exactly their length.
     */
    private final byte[] securityHash = Security.newMD5Hash();
    private final byte[] securitySalt = Security.newMD5Salt();
    protected UserRole role = UserRole.DEFAULT;
    protected byte[] userProps = null;
    /**
     * singleLogin and possibleLoginCount are kept in step: every path that sets the count sets
     * singleLogin to count == 1.
     */
    private boolean singleLogin = false;
    private int possibleLoginCount = 0;
    private boolean changePasswordOnLogin = false;
    private double passwordChangeDate = 0;
    protected Props propsCache;

    /**
     * Stores the property blob under tag 7 only when non-empty, and the login count under tag 35
     * always.
     */
    @Override
    protected void storeContent(TaggedWriter out) throws IOException {
        super.storeContent(out);
        if (userProps != null && userProps.length != 0) {
            out.putRaw(7, userProps);
        }
        out.putInt32(35, possibleLoginCount);
    }

    @Override
    public void setNodeChangingProps(ModifyNodeArg arg) throws InformException {
        // Если дата смены пароля не задана, берется время изменения атрибутов
        if ((int)passwordChangeDate == 0) {
            // Floor drops the fraction so the value survives the int cast under tag 120; a value
            // whose int cast is zero counts as unset, even a fractional one.
            passwordChangeDate = Math.floor(DateTime.fromUnixTime(getModificationAttributeTime()));
        }
        super.setNodeChangingProps(arg);
    }

    /**
     * Writes the user in the client-tag form that loadClientTag reads back; skipSomeTags omits
     * only the name tag 33.
     */
    protected void getClientTagsContent(UsersTable table, TaggedWriter out, boolean skipSomeTags) throws IOException {
        out.putInt32(38, role.toInt());
        if (!skipSomeTags) {
            out.putAnsi(33, getName());
        }
        out.putRaw(30, securityHash, securityHash.length);
        out.putRaw(31, securitySalt, securitySalt.length);

        // Tags 82, 35 and 83 are skipped when a users table is given and has the matching field,
        // 13 for 82 and 14 for 35 and 83.
        if (table == null || table.field(13) == null) {
            out.putBool(82, activeDirectory());
        }

        out.putRaw(34, LittleEndian.doubleArrayToBinary(explicitGroups()));
        // Tag 35 is written only when startup is inherited and tag 83 only when it is not, so at
        // most one of them appears.
        if ((table == null || table.field(14) == null)
                && inheritedStartup()) {

            out.putBool(35, inheritedStartup());
        }
        out.putRaw(42, userProps);
        out.putRaw(37, constants());
        out.putBool(89, userInterface().inheritedSavePerRecord);
        // Each inherited flag is written first, and the explicit value follows only when the
        // setting is not inherited; the same pattern repeats for the flags below.
        if (!userInterface().inheritedSavePerRecord) {
            out.putBool(88, userInterface().savePerRecord);
        }

        out.putBool(91, userInterface().inheritedCanSetupUser);
        if (!userInterface().inheritedCanSetupUser) {
            out.putBool(90, userInterface().canSetupUser);
        }
        out.putBool(94, userInterface().inheritedCanCreateNodes);
        if (!userInterface().inheritedCanCreateNodes) {
            // An empty tag 92 means any node type may be created; otherwise tag 93 lists the
            // allowed types.
            if (userInterface().canCreateAnyNodes) {
                out.putEmpty(92);

            } else {
                out.putIntArray(93, userInterface().canCreateNodeTypes);
            }

        }
        out.putBool(96, userInterface().inheritedSimplePopup);
        if (!userInterface().inheritedSimplePopup) {
            out.putBool(95, userInterface().simplePopup);
        }
        out.putBool(98, userInterface().inheritedCanWritePublicFilters);
        if (!userInterface().inheritedCanWritePublicFilters) {
            out.putBool(97, userInterface().canWritePublicFilters);
        }
        out.putBool(107, userInterface().inheritedCanWritePex);
        if (!userInterface().inheritedCanWritePex) {
            out.putBool(106, userInterface().canWritePex);
        }
        out.putBool(109, userInterface().inheritedCanUploadPex);
        if (!userInterface().inheritedCanUploadPex) {
            out.putBool(108, userInterface().canUploadPex);
        }
        out.putBool(103, userInterface().inheritedCanViewDataHistory);
        if (!userInterface().inheritedCanViewDataHistory) {
            out.putBool(102, userInterface().canViewDataHistory);
        }
        out.putBool(105, userInterface().inheritedCanViewMetadataHistory);
        if (!userInterface().inheritedCanViewMetadataHistory) {
            out.putBool(104, userInterface().canViewMetadataHistory);
        }
        out.putBool(112, userInterface().inheritedEditNode);
        if (!userInterface().inheritedEditNode) {
            out.putBool(111, userInterface().editNode);
        }
        out.putRaw(45, saveDbLogins());
        out.putBool(80, singleLogin);
        out.putInt32(110, possibleLoginCount);
        out.putBool(81, changePasswordOnLogin);
        out.putBool(51, inheritedServerIPs());
        if (!inheritedServerIPs()) {
            out.putRaw(50, saveServerIPs());
        }
        out.putBool(52, blocked);
        if ((table == null || table.field(14) == null)
                && !inheritedStartup()) {

            // Nested stream in which the marker tags 1, 2, 4 and 12 each precede a tag 151 double,
            // and tag 3 carries the start action.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            TaggedWriter stream = new TaggedWriter(data);
            stream.putEmpty(1);
            stream.putDouble(151, startupRootNodeId());
            stream.putEmpty(2);
            stream.putDouble(151, startupStartNodeId());
            stream.putInt32(3, startupStartNodeAction());
            stream.putEmpty(4);
            stream.putDouble(151, startupScriptId());
            stream.putEmpty(12);
            stream.putDouble(151, webStartNodeId());
            // Flushed before its buffer is read, and only size() bytes of the internal buffer are
            // copied out.
            stream.flush();
            out.putRaw(83, data.internalBuffer(), data.size());
        }
        out.flush();
    }

    /**
     * The role, flags and truncated password date follow the superclass attributes under the tags
     * loadTag reads.
     */
    @Override
    public void storeSpecificAttributes(TaggedWriter out, boolean fullStore) throws InformException, IOException {
        super.storeSpecificAttributes(out, fullStore);
        out.putRaw(101, securityHash);
        out.putRaw(102, securitySalt);
        out.putInt32(108, role.toInt());
        out.putBool(116, singleLogin);
        out.putBool(117, changePasswordOnLogin);
        out.putInt32(120, (int)passwordChangeDate);
    }

    /**
     * Replication tags are remapped onto loadModifyTag, which reads the value from the same
     * arg.in, so its side effects apply here too.
     */
    @Override
    public void loadReplicationTag(int tag, ModifyNodeArg arg, int mask) throws IOException, InformException, SQLException {
        assert status != null;

        TaggedReader in = arg.in;
        switch (tag) {
            // Through tag 30 the hash update also clears changePasswordOnLogin and stamps today's
            // date; a later tag 120 in the same stream overwrites that date, while an earlier one
            // is overwritten by it.
            case 101:
                loadModifyTag(30, arg);
                break;
            case 102:
                loadModifyTag(31, arg);
                break;
            // Through tag 38 the admin check on role changes applies to replicated roles as well.
            case 108:
                loadModifyTag(38, arg);
                break;
            case 116:
                loadModifyTag(80, arg);
                break;
            case 117:
                loadModifyTag(81, arg);
                break;
            case 120:
                passwordChangeDate = in.getInt();
                setAttrModified();
                break;
            // The name is replicated only when bit 1 of the mask is set.
            case 3:
                if ((mask & 1) != 0) {
                    loadModifyTag(33, arg);
                }
                break;
            default:
                super.loadReplicationTag(tag, arg, mask);
                break;
        }
    }

    /**
     * Applies every tag of a request through loadModifyTag and then restores the unblocked state
     * if the request did not set the lock itself.
     */
    public void changeAuthentication(ModifyNodeArg arg) throws IOException, InformException, SQLException {
        boolean locked = isBlocked();
        boolean restoreLock = true;
        TaggedReader in = arg.in;
        while (in.next()) {
            switch (in.getCurrentTag()) {
                // No break: tag 52 is still loaded by the default branch, it only records that the
                // lock was set explicitly.
                case 52:
                    restoreLock = false;
                default:
                    loadModifyTag(in.getCurrentTag(), arg);
                    break;
            }
        }
        // Undoes blocking that other tags caused, e.g. a rename; setLock(false) throws if another
        // user holds the name or the node is deleted.
        if (restoreLock && !locked) {
            setLock(false);
        }
    }

    /**
     * Applies one client edit; every branch that does not throw ends by marking the content
     * modified, including tags passed to the superclass.
     */
    @Override
    public void loadModifyTag(int tag, ModifyNodeArg arg) throws IOException, InformException, SQLException {
        assert status != null;
        TaggedReader in = arg.in;
        switch (tag) {
            // Tag 4 is the generic rename; users must be renamed through tag 33 so the duplicate
            // check in setUserName runs.
            case 4:
                throw new InformException("Имя узла типа ПОЛЬЗОВАТЕЛЬ возможно изменить только через настройку пользователя");
            // A new hash counts as a password change: the forced change is cleared and the change
            // date set to today.
            case 30:
                in.getRaw(securityHash, securityHash.length);
                changePasswordOnLogin = false;
                passwordChangeDate = DateTime.currentDate();
                break;
            case 31:
                in.getRaw(securitySalt, securitySalt.length);
                changePasswordOnLogin = false;
                break;
            case 33: {
                String loadedName = in.getString();
                setUserName(loadedName, arg);
                changePasswordOnLogin = false;
                break;
            }
            // Only an admin caller may change the role; resending the current role is allowed for
            // anyone.
            case 38: {
                int roleId = in.getInt();
                UserRole newRole = UserRole.get(roleId);
                if (role != newRole) {
                    if (arg.security.role() != UserRole.ADMIN) {
                        throw new InformException("Уровень доступа пользователя может изменять только пользователь с уровенем доступа АДМИНИСТРАТОР");
                    }
                }
                role = newRole;
                setSignificantAttrModified(false);
                break;
            }
            case 42:
                userProps = in.getRaw();
                propsCache = null;
                break;
            // The count wins over the flag: with a count of 3, sending true still leaves
            // singleLogin false; with a count of 0, sending true sets the count to 1.
            case 80:
                singleLogin = in.getBoolean();
                if (possibleLoginCount == 0) {
                    if (singleLogin) {
                        possibleLoginCount = 1;
                    }
                } else {
                    singleLogin = possibleLoginCount == 1;
                }
                break;
            case 81:
                changePasswordOnLogin = in.getBoolean();
                break;
            // Tag 87 carries a partial property patch that is merged into the existing blob.
            case 87:
                modifyUserProps(in.getRaw());
                break;
            case 110:
                possibleLoginCount = in.getInt();
                singleLogin = possibleLoginCount == 1;
                break;
            default:
                super.loadModifyTag(tag, arg);
                break;
        }
        setContentModified();
    }

    /**
     * One entry of a property patch; transfered marks entries already written in place of an
     * existing tag.
     */
    private static class ModifyTag {
        final int tag;
        final byte[] data;
        boolean transfered = false;

        private ModifyTag(int tag, byte[] data) {
            this.tag = tag;
            // Null and empty data are both normalised to an empty array, so an empty patch entry
            // writes an empty tag rather than removing it.
            this.data = data != null && data.length != 0 ? data : Empty.byteArray;
        }
    }

    /**
     * Merges a patch into the blob: existing tags keep their order and are replaced by matching
     * patch entries, and unmatched patch entries are appended in patch order.
     */
    private void modifyUserProps(byte[] modifyProps) throws IOException, TaggedReaderException {
        assert status != null;
        ArrayList<ModifyTag> modifyTags = new ArrayList<>();

        TaggedReader in = new TaggedReader(modifyProps);
        while (in.next()) {
            ModifyTag tag = new ModifyTag(in.getCurrentTag(), in.getRaw());
            modifyTags.add(tag);
        }

        ByteArrayOutputStream newProps = new ByteArrayOutputStream();
        TaggedWriter out = new TaggedWriter(newProps);

        in = new TaggedReader(userProps);
        // Example: existing tags 1:A and 4:B with patch 4:C and 5:D give 1:A, 4:C, 5:D.
        while (in.next()) {
            int tag = in.getCurrentTag();

            ModifyTag modifyTag = null;
            // The first patch entry with the tag wins and replaces every occurrence of that tag; a
            // second patch entry with the same tag stays untransferred and is appended at the end.
            for (ModifyTag t : modifyTags) {
                if (t.tag == tag) {
                    modifyTag = t;
                    break;
                }
            }
            if (modifyTag == null) {
                in.transferTag(out);
            } else {
                out.putRaw(modifyTag.tag, modifyTag.data);
                modifyTag.transfered = true;
            }
        }

        for (ModifyTag modifyTag : modifyTags) {
            if (modifyTag.transfered) {
                continue;
            }
            out.putRaw(modifyTag.tag, modifyTag.data);
        }

        out.flush();
        userProps = newProps.toByteArray();
        propsCache = null;
        setContentModified();
    }

    /**
     * Renames after checking that no other user holds the name; the check uses MtdEngine, not the
     * cache.
     */
    private void setUserName(String newName, ModifyNodeArg arg) throws InformException {
        String name = getName();
        // The comparison is case-sensitive, so a change of letter case goes through to the check
        // and rename.
        if (name.equals(newName)) {
            return;
        }
        // A blocked user is renamed without the duplicate check, so it may share a name with
        // another user.
        if (!blocked) {
            double userId = MtdEngine.getUserIdByName(newName);
            if (userId != 0.0 && userId != getId()) {
                throw new InformException("Пользователь с именем \"" + newName + "\" уже существует.");
            }
        }
        changeName(newName, arg);
    }

    @Override
    protected void setLock(boolean newBlocked) throws InformException {
        if (newBlocked == blocked) {
            return;
        }
        // Unblocking requires a unique name and a node that is not deleted; blocking goes straight
        // to the superclass.
        if (!newBlocked) {
            double userId = MtdEngine.getUserIdByName(getName());
            if (userId != 0.0 && userId != getId()) {
                throw new InformException("Разблокировать пользователя невозможно,"
                        + " имя \"" + getName() + "\" уже существует.");
            } else if (isDeleted()) {
                throw new InformException("Разблокировать пользователя невозможно,"
                        + " пользователь \"" + getName() + "\" удален.");
            }
        }
        super.setLock(newBlocked);
    }

    /**
     * Rejects only an attempt to block the node whose id equals userId; unblocking is never
     * refused here.
     */
    @Override
    protected void checkCanSetLock(boolean newBlocked, double userId) throws InformException {
        if (newBlocked && getId() == userId) {
            throw new InformException("Попытка заблокировать самого себя");
        }
    }

    /**
     * User settings in the form clients send and the users table keeps; account settings are
     * read by the superclass.
     */
    @Override
    protected boolean loadClientTag(int tag, TaggedReader in) throws IOException {
        // Unlike loadModifyTag, these reads change no dates or password-change flags and mark
        // nothing as modified.
        switch (tag) {
            case 30:
                in.getRaw(securityHash, securityHash.length);
                break;
            case 31:
                in.getRaw(securitySalt, securitySalt.length);
                break;
            // An unknown role id falls back to DEFAULT here.
            case 38: {
                UserRole loadedRole = UserRole.get(in.getInt());
                role = loadedRole == null ? UserRole.DEFAULT : loadedRole;
                break;
            }
            case 42:
                userProps = in.getRaw();
                propsCache = null;
                break;
            // The login count wins over the single-login flag, as in loadModifyTag.
            case 80:
                singleLogin = in.getBoolean();
                if (possibleLoginCount == 0) {
                    if (singleLogin) {
                        possibleLoginCount = 1;
                    }
                } else {
                    singleLogin = possibleLoginCount == 1;
                }
                break;
            case 81:
                changePasswordOnLogin = in.getBoolean();
                break;
            case 110:
                possibleLoginCount = in.getInt();
                singleLogin = possibleLoginCount == 1;
                break;
            // Returns the superclass result for other tags; tags handled above return true.
            default:
                return super.loadClientTag(tag, in);
        }
        return true;
    }
}
