/*
 * Models one row of a users table as a script-visible user node, so it works without a metadata
 * node and returns its values from its own fields. The constructor copies the login, id, parent
 * group, lock flag and contact properties from the row. A later call to init parses the tagged
 * content blob through load and then reads columns 13–19. The script edits the fields and then
 * calls save. save writes them back as a new tagged blob plus column parameters through
 * UsersTable.update and then drops the cached user and security data.
 */
package inform.agent.scripts.metadata;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.Cursor;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.utils.SqlParameter;
import inform.agent.mtd.Security;
import inform.agent.mtd.UsersTable;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.mtd.nodes.VirtualUser;
import inform.agent.scripts.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;

public class ScriptTableUserNode extends ScriptUserNode {
	private final double userId;
	private final UsersTable usersTable;
	/**
	 * Raw tagged attribute blob from column 3; it may be null or empty, and init then skips
	 * parsing.
	 */
	private byte[] content;
	private String login;
	private double parentGroupId;
	/**
	 * Row columns kept only until init has read columns 13–19; init then sets this to null.
	 */
	private SqlParameter[] attributes;
	/**
	 * Contact and scale properties sent to the table as updateParams.props; they are refilled from
	 * the script fields before each save.
	 */
	private final UserNode.Props props = new UserNode.Props();
	private int imageId = 0;

	@Override
	public String getClassName() {
		return "TableUserNode";
	}

	public ScriptTableUserNode(MetadataLibrary metaLib, SqlParameter[] record, UsersTable usersTable) throws SQLException {
		// The metadata node is null, so this class overrides every getter that would read it.
		super(metaLib, null);

		// record holds the columns of a users table row
		attributes = record;
		// Row column 0 is the id, 1 the login, 2 the parent group, 3 the blob and 4 the lock flag.
		userId = record[0].getDouble();
		this.usersTable = usersTable;
		content = record[3].getBlob();
		login = record[1].getString();
		parentGroupId = record[2].getDouble();
		// A null lock column counts as locked. For example, null gives true, false gives false and
		// true gives true. Both lock fields start with the same value.
		_locked = locked = record[4].isNull() || record[4].getAsBoolean();
		// Columns 5, 7, 8, 9 and 10 may be missing from the array, so each one is checked before
		// it is read.
		if (record[5] != null)
			propFio = record[5].getString();
		if (record[8] != null)
			propPhone = record[8].getString();
		if (record[9] != null)
			propEmail = record[9].getString();

		if (record[7] != null)
			imageId = record[7].getInteger();
		if (record[10] != null)
			props.setCardId(record[10].getDouble());

		props.setFio(propFio);
		props.setEmail(propEmail);
		props.setPhone(propPhone);

		// An empty Children, because a table user has no metadata children to list.
		children = new Children();
	}

	/**
	 * Must run after the constructor and only once, because attributes is set to null at the end.
	 * Columns 13–19 are read after the blob, so a column value replaces the same setting loaded
	 * from tags 82 and 35/83.
	 */
	@Override
	void init() throws IOException, TaggedReaderException {
		idle();
		if (content != null && content.length > 0) {
			TaggedReader attrIn = new TaggedReader(new ByteArrayInputStream(content));
			load(attrIn);
		}
		if (attributes[13] != null)
			activeDirectory = attributes[13].getAsBoolean();
		if (attributes[14] != null)
			inheritedStartup = attributes[14].getAsBoolean();
		if (attributes[15] != null)
			startupRootNodeId = attributes[15].getDouble();
		if (attributes[16] != null)
			startupStartNodeId = attributes[16].getDouble();
		if (attributes[17] != null)
			startupStartNodeAction = attributes[17].getInteger();
		if (attributes[18] != null)
			startupScriptId = attributes[18].getDouble();

		if (attributes[19] != null)
			webStartNodeId = attributes[19].getDouble();
		attributes = null;
	}

	/**
	 * Загружает информацию о пользователе из входного потока.
	 *
	 * @param in
	 *            входной поток, из которого считываются данные
	 * @throws IOException
	 * @throws TaggedReaderException
	 */
	@Override
	void load(TaggedReader in) throws IOException, TaggedReaderException {
		// Every user-interface flag starts as inherited, so a flag stays inherited when no tag for
		// it is present.
		userInterface.setAllInherited(true);
		// Tags are applied in stream order, so a later tag can override one read earlier. save
		// relies on this by writing 30/31 before 81 and 80 before 110.
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case 20:
					inheritedAcl = in.getBoolean();
					if (inheritedAcl)
						acl = null;
					break;
				case 30:
					// The hash is read into the fixed-size array in place. Reading it clears
					// changePasswordOnLogin and stamps the current date, and tag 81 later in the
					// stream can set the flag again.
					in.getRaw(securityHash, securityHash.length);
					changePasswordOnLogin = false;
					passwordChangeDate = DateTime.currentDate();
					break;
				case 31:
					in.getRaw(securitySalt, securitySalt.length);
					changePasswordOnLogin = false;
					break;
				case 34:
					// Group ids are packed as little-endian doubles, 8 bytes each.
					groups = LittleEndian.toDoubleArray(in.getRaw());
					break;
				case 35:
					// Tag 35 has no payload; its presence alone marks startup settings as
					// inherited.
					inheritedStartup = true;
					break;
				case 37:
					constantsContent = in.getRaw();
					break;
				case 38:
					int intVal = in.getInt();
					accessLevel = UserRole.get(intVal);
					assert accessLevel != null;
					break;
				case 42:
					props.loadScale(in.getRaw());
					break;
				case 45:
					dbLogins = in.getRaw();
					break;
				case 50:
					ineritedConnectionToServer = false;
					loadServerIPs(in.getStreamReader());
					break;
				case 51:
					ineritedConnectionToServer = in.getBoolean();
					break;
				case 80:
					singleLogin = in.getBoolean();
					// With no login count yet, a single login means a count of 1. Otherwise the
					// existing count decides. For example, a count of 3 makes singleLogin false.
					if (possibleLoginCount == 0) {
						if (singleLogin){
							possibleLoginCount = 1;
						}
					} else {
						singleLogin = possibleLoginCount == 1;
					}
					break;
				case 81:
					changePasswordOnLogin = in.getBoolean();
					break;
				case 82:
					// adLogin - Считываем информацию, используется ли active directory.
					activeDirectory = in.getBooleanDef(false);
					break;
				case 83:
					startups = in.getRaw();
					inheritedStartup = false;
					break;
				case 88:
					userInterface.savePerRecord = in.getBoolean();
					break;
				case 89:
					userInterface.inheritedSavePerRecord = in.getBoolean();
					break;
				case 90:
					userInterface.canSetupUser = in.getBoolean();
					break;
				case 91:
					userInterface.inheritedCanSetupUser = in.getBoolean();
					break;
				case 92:
					userInterface.canCreateAnyNodes = true;
					break;
				case 93:
					userInterface.canCreateAnyNodes = false;
					// An explicit list of allowed node types replaces the any-type permission.
					userInterface.canCreateNodeTypes = LittleEndian.toIntArray(in.getRaw());
					break;
				case 94:
					userInterface.inheritedCanCreateNodes = in.getBoolean();
					break;
				case 95:
					userInterface.simplePopup = in.getBoolean();
					break;
				case 96:
					userInterface.inheritedSimplePopup = in.getBoolean();
					break;
				case 97:
					userInterface.canWritePublicFilters = in.getBoolean();
					break;
				case 98:
					userInterface.inheritedCanWritePublicFilters = in.getBoolean();
					break;
				// Tags 99 and 100 set the write and upload PEX rights together. Tags 106–109 set
				// them one at a time, and save writes only those four tags.
				case 99: // если есть canWritePex, значит есть и canUploadPex.
					userInterface.canWritePex = in.getBoolean();
					userInterface.canUploadPex = userInterface.canWritePex;
					break;
				case 100: // если есть canWritePex, значит есть и canUploadPex.
					userInterface.inheritedCanWritePex = in.getBoolean();
					userInterface.inheritedCanUploadPex = userInterface.inheritedCanWritePex;
					break;
				case 102:
					userInterface.canViewDataHistory = in.getBoolean();
					break;
				case 103:
					userInterface.inheritedCanViewDataHistory = in.getBoolean();
					break;
				case 104:
					userInterface.canViewMetadataHistory = in.getBoolean();
					break;
				case 105:
					userInterface.inheritedCanViewMetadataHistory = in.getBoolean();
					break;
				case 106:
					userInterface.canWritePex = in.getBoolean();
					break;
				case 107:
					userInterface.inheritedCanWritePex = in.getBoolean();
					break;
				case 108:
					userInterface.canUploadPex = in.getBoolean();
					break;
				case 109:
					userInterface.inheritedCanUploadPex = in.getBoolean();
					break;
				case 110:
					possibleLoginCount = in.getInt();
					// Tag 110 comes after 80 in the saved order, so the count sets singleLogin.
					// For example, a count of 1 gives true and a count of 2 gives false.
					singleLogin = possibleLoginCount == 1;
					break;
				case 111:
					userInterface.editNode = in.getBoolean();
					break;
				case 112:
					userInterface.inheritedEditNode = in.getBoolean();
					break;
			}
		}
	}

	@Override
	public void save() throws Exception {
		ByteArrayOutputStream userContent = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(userContent);

		// Script-edited contact fields and scale are copied into props so the column update and
		// tag 42 carry the current values.
		props.setFio(propFio);
		props.setEmail(propEmail);
		props.setPhone(propPhone);
		props.setScale(propUIScale);

		// access_level
		out.putInt32(38, accessLevel.toInt());

		// security
		out.putRaw(30, securityHash, securityHash.length);
		// Both arrays are written at full length, matching the fixed-length reads in load.
		out.putRaw(31, securitySalt, securitySalt.length);

		// active_directory
		if (usersTable.field(13) == null) {
			// Tag 82 goes into the blob only when usersTable.field(13) is null. Otherwise the
			// value travels as updateParams.adLogin.
			out.putBool(82, activeDirectory);
		}

		// groups
		if (roles == null) {
			// Role objects edited from script take priority over the group ids loaded from tag 34.
			out.putRaw(34, LittleEndian.doubleArrayToBinary(groups));
		} else {
			out.putRaw(34, LittleEndian.doubleCursorToBinary(roles.roles.iterator(), roles.roles.size()));
		}

		// user_startups
		if (usersTable.field(14) == null && inheritedStartup) {
			out.putBool(35, inheritedStartup);
		}

		// user_properties
		out.putRaw(42, props.getScaleProps());

		// user_constants
		out.putRaw(37, constantsContent);

		// per_record_save
		out.putBool(89, userInterface.inheritedSavePerRecord);
		// Each permission writes its inherited flag first and its own value only when not
		// inherited, matching load's defaults.
		if (!userInterface.inheritedSavePerRecord) {
			out.putBool(88, userInterface.savePerRecord);
		}

		// can_setup_user
		out.putBool(91, userInterface.inheritedCanSetupUser);
		if (!userInterface.inheritedCanSetupUser) {
			out.putBool(90, userInterface.canSetupUser);
		}
		// can_create_nodes
		out.putBool(94, userInterface.inheritedCanCreateNodes);
		if (!userInterface.inheritedCanCreateNodes) {
			if (userInterface.canCreateAnyNodes) {
				// Tag 92 is written with no payload, mirroring load, which uses only its presence.
				out.putEmpty(92);
			} else {
				out.putIntArray(93, userInterface.canCreateNodeTypes);
			}
		}

		// simple_popup
		out.putBool(96, userInterface.inheritedSimplePopup);
		if (!userInterface.inheritedSimplePopup) {
			out.putBool(95, userInterface.simplePopup);
		}

		// public_filters_write
		out.putBool(98, userInterface.inheritedCanWritePublicFilters);
		if (!userInterface.inheritedCanWritePublicFilters) {
			out.putBool(97, userInterface.canWritePublicFilters);
		}

		// can_write_pex
		out.putBool(107, userInterface.inheritedCanWritePex);
		if (!userInterface.inheritedCanWritePex) {
			out.putBool(106, userInterface.canWritePex);
		}

		// can_upload_pex
		out.putBool(109, userInterface.inheritedCanUploadPex);
		if (!userInterface.inheritedCanUploadPex) {
			out.putBool(108, userInterface.canUploadPex);
		}

		// can_view_data_history
		out.putBool(103, userInterface.inheritedCanViewDataHistory);
		if (!userInterface.inheritedCanViewDataHistory) {
			out.putBool(102, userInterface.canViewDataHistory);
		}

		// can_view_metadata_history
		out.putBool(105,
				userInterface.inheritedCanViewMetadataHistory);
		if (!userInterface.inheritedCanViewMetadataHistory) {
			out.putBool(104, userInterface.canViewMetadataHistory);
		}

		// edit_node
		out.putBool(112, userInterface.inheritedEditNode);
		if (!userInterface.inheritedEditNode) {
			out.putBool(111, userInterface.editNode);
		}

		// db_logins
		out.putRaw(45, dbLogins);

		// per_task_login
		out.putBool(80, singleLogin);

		// Written after tag 80 so that, on reload, the count decides singleLogin.
		out.putInt32(110, possibleLoginCount);

		// password_change
		out.putBool(81, changePasswordOnLogin);

		// use_server_connection_settings
		out.putBool(51, ineritedConnectionToServer);

		// permitted_servers().
		if (!ineritedConnectionToServer) {
			// Allowed servers go into a nested tagged stream: tag 1 with no payload means any
			// server, and each tag 2 holds one integer address.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			TaggedWriter stream = new TaggedWriter(bytes);
			if (scriptConnectionsToServer != null){
				// Addresses edited from script replace the list loaded from tag 50.
				specifiedConnectionsToServer = scriptConnectionsToServer.getIps();
			}
			if (allowConnectionToAnyServer) {
				stream.putEmpty(1);
			}
			if (specifiedConnectionsToServer != null) {
				for (Cursor.Integer ip : specifiedConnectionsToServer) {
					stream.putInt32(2, ip.value);
				}
			}
			stream.flush();
			out.putRaw(50, bytes);
		}

		// startups
		if (usersTable.field(14) == null && !inheritedStartup) {
			// Startup data goes into the blob only when usersTable.field(14) is null and startup
			// is not inherited.
			out.putRaw(83, startups);
		}

		out.flush();

		final UsersTable.UpdateParams updateParams = new UsersTable.UpdateParams();
		if (inheritedStartup) {
			updateParams.rootNode = 0.0;
			updateParams.startNode = 0.0;
			updateParams.startAction = -1;
			updateParams.startScript = 0.0;
			updateParams.startWebNode = 0.0;
		} else {
			updateParams.rootNode = startupRootNodeId;
			updateParams.startNode = startupStartNodeId;
			updateParams.startAction = startupStartNodeAction;
			updateParams.startScript = startupScriptId;
			updateParams.startWebNode = webStartNodeId;
		}

		updateParams.adLogin = activeDirectory;
		updateParams.inheritedStartup = inheritedStartup;
		updateParams.rootNode = startupRootNodeId;
		updateParams.startNode = startupStartNodeId;
		updateParams.startAction = startupStartNodeAction;
		updateParams.startScript = startupScriptId;
		updateParams.startWebNode = webStartNodeId;
		updateParams.props = props;
		// The internal buffer can be larger than the data written, so the real length is passed
		// alongside it.
		updateParams.content = userContent.internalBuffer();
		updateParams.contentLength = userContent.size();

		usersTable.update( metaLib.getSsContext(), metaLib.getServerSideHost(),
				userId, login, parentGroupId, _locked, updateParams);

		// Cached user and security data are dropped so that later lookups read the updated row.
		VirtualUser.invalidateUser(userId);
		AccountNode.invalidateSecurity();
	}

	/**
	 * Returns id of the node
	 *
	 * @return the id of the node
	 */
	@Override
	public double getId() {
		idle();
		return userId;
	}

	/**
	 * Returns content of the node
	 *
	 * @return an array with bytes of content of the node
	 */
	@Override
	public Object getContent() {
		idle();
		// Returns the raw byte array or null, unlike the base class, which wraps content in a
		// BinaryObject.
		return content;
	}

	/**
	 * Returns name of the node
	 *
	 * @return the name of the node
	 */
	@Override
	public String getName() {
		idle();
		return login;
	}

	@Override
	public String getScriptName() {
		idle();
		return "";
	}

	@Override
	public String getDescription() {
		idle();
		return "";
	}

	/**
	 * Returns type of the node
	 *
	 * @return the type of the node
	 */
	@Override
	public int getType() {
		idle();
		// Table users always report node type 3.
		return 3;
	}

	/**
	 * Returns id of parent of the node
	 *
	 * @return the id of parent of the node
	 */
	@Override
	public double getParentID() {
		idle();
		// The base getParent uses this id, so a table user's parent is its group.
		return parentGroupId;
	}

	/**
	 * Returns id of the owner of the node
	 *
	 * @return the id of the owner of the node
	 */
	@Override
	public double getOwnerID() {
		return 0.0;
	}

	/**
	 * Returns the owner of the node
	 *
	 * @return the owner of the node
	 */
	@Override
	public ScriptNode getOwner() throws IOException, InformException {
		return null;
	}

	/**
	 * Returns creation time of the node
	 *
	 * @return creation time of the node
	 */
	@Override
	public double getCreationTime() {
		return 0.0;
	}

	/**
	 * Returns last attribute modification time of the node
	 *
	 * @return last attribute modification time of the node
	 */
	@Override
	public double getModificationAttributeTime() {
		return 0.0;
	}

	/**
	 * Returns last content modification time of the node
	 *
	 * @return last content modification time of the node
	 */
	@Override
	public double getModificationContentTime() {
		return 0.0;
	}

	@Override
	public ScriptNode getModificationUser() throws IOException,
			InformException {
		return null;
	}

	@Override
	public double getModificationUserID() {
		return 0.0;
	}


	/**
	 * Built on the first call from the parent group, the library's global constants and the tag 37
	 * blob, then reused on later calls.
	 */
	@Override
	public Constants getConstants() throws InformException, IOException {
		idle();
		if (constants == null) {
			constants = new Constants(getId());
			constants.loadFromUser(parentGroupId,
					metaLib.getGlobalConstantsContent(), constantsContent);
			constants.setParentScope(this);
		}
		return constants;
	}

	/**
	 * Fixed-size buffers that load fills in place. They are created before the constructor body
	 * runs, so init can read into them.
	 */
	private final byte[] securityHash = Security.newMD5Hash();
	private final byte[] securitySalt = Security.newMD5Salt();
	private byte[] dbLogins = null;
	private byte[] startups = null;
}
