/*
 * Represents the server's own node and parses its content, a tagged binary stream, into a
 * Descriptor of final fields holding login, password, web, NTLM, users-table and licence settings.
 * descriptor() parses the stored content lazily and caches the result. setContent parses and
 * checks new content before storing it, then notifies the HTTP server and swaps the cached
 * descriptor. NodeHashTable, for one, reads useUserTable from it before consulting the external
 * user table.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Ini;
import inform.agent.NodeType;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.request.ValidateLicense;
import inform.agent.web.HttpServer;

import java.io.IOException;
import java.sql.SQLException;

public class ServerNode extends SystemNode {

    /**
     * These assertions, checked only when Java assertions are enabled, require a record of SERVER
     * type with id 2.
     */
    public ServerNode(NodeRecord record) {
        super(record);
        assert record.getType() == NodeType.SERVER;
        assert record.getId() == 2d;
    }

    public static class Descriptor {

        /**
         * Tag numbers of the top-level settings stream.
         */
        private static final int TAG_PASSWORD_LENGTH_LIMIT = 2;
        private static final int TAG_PASSWORD_PERIOD = 3;
        private static final int TAG_PASSWORD_OPTIONS = 4;
        private static final int TAG_PASSWORD_REQUIRE_CHANGE_IFEMPTY = 5;
        private static final int TAG_FAILED_LOGIN_COUNT = 6;
        private static final int TAG_USER_STARTUP_SCRIPT = 7;
        private static final int TAG_ALL_USER_SINGLE_LOGIN = 8;
        private static final int TAG_REALM = 9;
        private static final int TAG_WEB_USER = 10;
        private static final int TAG_WEB_SESSION_TIMEOUT = 11;
        private static final int TAG_USERS_TABLE = 12;
        /**
         * Tag numbers inside the users-table sub-stream rather than the top-level stream; only
         * TAG_USERS_TABLE_USE is read in this class.
         */
        public static final int TAG_USERS_TABLE_ID = 1;
        public static final int TAG_USERS_TABLE_FIELD = 2;
        public static final int TAG_USERS_TABLE_FIELD_ID = 3;
        public static final int TAG_USERS_TABLE_USE = 3 + 1;
        private static final int TAG_WEB_DEFAULT_NODE = 13;
        private static final int TAG_WEB_EMPTY_PASSWORDS = 14;
        private static final int TAG_NTLM = 16;
        private static final int TAG_ADMIN_NOTIFY_MODULE = 17;
        private static final int TAG_REQUIRED_ROOT_NODE = 18;
        private static final int TAG_LICENCE = 24;
        private static final int TAG_SOAP_USER = 25;

        /**
         * Reads tags until the stream ends, holding values in locals and assigning each final
         * field once at the end, since a final field cannot be assigned inside a loop that may
         * meet the same tag twice; a repeated tag therefore keeps its last value. Flag tags become
         * true by being present, without any payload being read. Settings whose tag never appears
         * keep the defaults set here: zero, false or null.
         */
        public Descriptor(TaggedReader reader) throws IOException, TaggedReaderException {
            int periodValue = 0;
            int failedLoginValue = 0;
            int sessionTimeoutValue = 0;
            boolean requireChangeValue = false;
            boolean singleLoginValue = false;
            boolean emptyPasswordsValue = false;
            boolean ntlmValue = false;
            double startupScriptValue = 0d;
            double webUserValue = 0d;
            double soapUserValue = 0d;
            double defaultNodeValue = 0d;
            String realmValue = null;
            byte[] usersTableValue = null;
            String licenceValue = null;
            boolean useUserTable = false;
            double notifyModuleValue = 0d;
            boolean requiredRootNode = false;

            while (reader.next()) {
                switch (reader.getCurrentTag()) {
                    case TAG_PASSWORD_PERIOD:
                        periodValue = reader.getInt();
                        break;

                    case TAG_PASSWORD_REQUIRE_CHANGE_IFEMPTY:
                        requireChangeValue = true;
                        break;

                    case TAG_FAILED_LOGIN_COUNT:
                        failedLoginValue = reader.getInt();
                        break;

                    // Node-reference tags call skip before reading the id with getDouble; the web
                    // user, default node and SOAP user tags follow the same pattern.
                    case TAG_USER_STARTUP_SCRIPT:
                        reader.skip();
                        startupScriptValue = reader.getDouble(151);
                        break;

                    case TAG_ALL_USER_SINGLE_LOGIN:
                        singleLoginValue = true;
                        break;

                    case TAG_REALM:
                        realmValue = reader.getAnsi();
                        break;

                    case TAG_WEB_USER:
                        reader.skip();
                        webUserValue = reader.getDouble(151);
                        break;

                    case TAG_WEB_SESSION_TIMEOUT:
                        sessionTimeoutValue = reader.getInt();
                        break;

                    // The users-table sub-stream is kept whole in usersTable and also scanned here
                    // just far enough to find the use flag. useUserTable is reset first, so a
                    // later users-table tag without the flag turns it off.
                    case TAG_USERS_TABLE:
                        usersTableValue = reader.getSubStreamData();
                        useUserTable = false;
                        TaggedReader stream = new TaggedReader(usersTableValue);
                        while (stream.next()) {
                            if (stream.getCurrentTag() == TAG_USERS_TABLE_USE) {
                                useUserTable = stream.getBoolean();
                                break;
                            }
                        }
                        break;

                    case TAG_WEB_DEFAULT_NODE:
                        reader.skip();
                        defaultNodeValue = reader.getDouble(151);
                        break;

                    case TAG_WEB_EMPTY_PASSWORDS:
                        emptyPasswordsValue = true;
                        break;

                    case TAG_NTLM:
                        ntlmValue = true;
                        break;

                    case TAG_ADMIN_NOTIFY_MODULE:
                        notifyModuleValue = reader.getNodeID();
                        break;

                    case TAG_REQUIRED_ROOT_NODE:
                        requiredRootNode = true;
                        break;

                    case TAG_LICENCE:
                        licenceValue = reader.getString();
                        break;

                    case TAG_SOAP_USER:
                        reader.skip();
                        soapUserValue = reader.getDouble(151);
                        break;
                }
            }

            passwordPeriod = periodValue;
            requiredChangeEmptyPassword = requireChangeValue;
            failedLoginCount = failedLoginValue;
            userStartupScript = startupScriptValue;
            allUserSingleLogin = singleLoginValue;
            realm = realmValue;
            ntlm = ntlmValue;
            webUser = webUserValue;
            soapUser = soapUserValue;
            webSessionTimeout = sessionTimeoutValue;
            webDefaultNode = defaultNodeValue;
            usersTable = usersTableValue;
            webAllowEmptyPasswords = emptyPasswordsValue;
            this.useUserTable = useUserTable;
            adminNotifyModule = notifyModuleValue;
            this.requiredRootNode = requiredRootNode;
            licence = licenceValue;
        }

        /**
         * Connection limit. Without a licence the configured Ini value is returned as is. With
         * one, the value from ValidateLicense is capped by the Ini value only when that is
         * positive: Ini 50 and licence 100 give 50, Ini 0 and licence 100 give 100, Ini 50 and
         * licence 30 give 30.
         */
        public int maxConnectionCount() {
            if (licence == null) return Ini.MaxConnectionCount;
            int mcc = ValidateLicense.validate(7, licence);
            if (Ini.MaxConnectionCount > 0 && mcc > Ini.MaxConnectionCount) return Ini.MaxConnectionCount;
            return mcc;
        }

        public final int passwordPeriod;
        public final boolean requiredChangeEmptyPassword;

        public final int failedLoginCount;

        public final double userStartupScript;

        public final boolean allUserSingleLogin;

        public final String realm;

        public final boolean ntlm;

        public final double webUser;

        public final double soapUser;

        public final int webSessionTimeout;

        public final byte[] usersTable;

        public final double webDefaultNode;

        public final boolean webAllowEmptyPasswords;

        public final boolean useUserTable;

        public final double adminNotifyModule;

        public final boolean requiredRootNode;

        public final String licence;

    }

    /**
     * Parses the stored content on first use and caches it; later calls return the same object
     * until setContent replaces it. An IOException is rethrown as InformException.
     */
    public Descriptor descriptor() {
        if (descriptor == null) try {
            descriptor = new Descriptor(new TaggedReader(getContent()));
        } catch (IOException ex) {
            throw InformException.wrap(ex);
        }
        return descriptor;
    }

    @Override
    public void setContent(byte[] buffer, ModifyNodeArg arg) throws SQLException {
        Descriptor d;
        try {
            d = new Descriptor(new TaggedReader(buffer));
            new UsersTable(d);
        } catch (Throwable t) {
            throw InformException.wrap(t);
        }
        super.setContent(buffer, arg);
        HttpServer.serverNodeUpdated(d);
        this.descriptor = d;
    }
    
    /**
     * Cached parse of the content; null until first needed.
     */
    private Descriptor descriptor;

}
