/*
 * Exposes a user account metadata node to Rhino scripts as a read-only "UserNode" object whose
 * property getters and two static functions are registered in the constructor. Its fields are
 * filled while metadata is read: loadTag and loadContentTag handle user-specific tags and pass
 * every other tag to the parent class, and nested property streams go through loadUserProps. Role
 * checks and ACL masks share one implicit-group set that is built on first use from the user's
 * groups and parent group chain, then kept. Script constants are likewise created on first request
 * and cached.
 */
package inform.agent.scripts.metadata;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.TaggedReader;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.Acl;
import inform.agent.mtd.CalculateAccessMask;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.nodes.UserRole;
import inform.agent.scripts.Constants;

import java.io.IOException;
import java.sql.SQLException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("serial")
public class ScriptUserNode extends ScriptAccountNode {

	public static final int TAG_NODE_USER_FIO             = 1;
	public static final int TAG_NODE_USER_SUBDIVISION     = 2;
	public static final int TAG_NODE_USER_POST            = 3;
	public static final int TAG_NODE_USER_PHONE           = 4;
	public static final int TAG_NODE_USER_EMAIL           = 5;
	public static final int TAG_NODE_USER_REGISTERNUMBER  = 6;
	public static final int TAG_NODE_USER_UI_SCALE        = 7;

	private static final String[] jsMethods = { "hasRole", "getAccessMaskForNode" };
	/**
	 * defineProperty maps each name to a getter named get plus the capitalised name, e.g. "fio" to
	 * getFio and "accessLevel" to getAccessLevel, so renaming a getter silently drops the script
	 * property.
	 */
	private static final String[] jsProperties = { "fio", "subdivision", "post", "phone", "email", "registerNumber", "constants", "accessLevel", "singleLogin", "changePasswordOnLogin", "possibleLoginCount" };

	/**
	 * Changed only by tags 100, 106 and 108 in loadTag.
	 */
	protected UserRole accessLevel = UserRole.DEFAULT;
	protected String  propFio;
	protected String  propSubDivision;
	protected String  propPost;
	protected String  propPhone;
	protected String  propEmail;
	protected String  propRegisterNumber;
	protected double  propUIScale = 1.0;
	protected boolean singleLogin = false;
	/**
	 * Zero means no count has been loaded yet; tag 116 relies on this to decide whether its flag
	 * or the count wins.
	 */
	protected int     possibleLoginCount = 0;

	protected Constants constants = null;
	protected boolean changePasswordOnLogin = false;

	/**
	 * Stays null until updateImplicitGroups first runs; nothing here resets it, so the set
	 * reflects membership at that moment.
	 */
	protected DoubleSet implicitGroups;

	public ScriptUserNode(MetadataLibrary metadataLibrary, MetadataNodeReader metadataNode) {
		super(metadataLibrary, metadataNode);
		// Each name is bound to the static method of the same name with Rhino's (Context,
		// Scriptable, Object[], Function) signature, so those methods must keep that shape.
		defineFunctionProperties(jsMethods, ScriptUserNode.class, 0);
		for (String propertyName : jsProperties)
			defineProperty(propertyName, ScriptUserNode.class, ScriptableObject.READONLY);
	}

	public static Object hasRole(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws IOException, InformException, SQLException {
		
		Double roleId = null;
		
		if (args.length > 0)
			roleId = ValueCaster.toDouble(args[0]);
		
		if (roleId == null)
			return Boolean.valueOf(false);
		
		ScriptUserNode self = (ScriptUserNode)thisObj;
		
		return Boolean.valueOf(self.containsRole(roleId));
	}
	
	/**
	 * Returns 0 when there is no argument, when the id is not in the metadata library, or when
	 * that node has no referenced node; otherwise the referenced node computes the mask for this
	 * user.
	 */
	public static Object getAccessMaskForNode(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws IOException, InformException, SQLException {
		
		if (args.length == 0)
			return Integer.valueOf(0);
		
		ScriptUserNode   self = (ScriptUserNode)thisObj;
		double        nodeId = ValueCaster.toDouble(args[0]);
		ScriptNode    aNode = self.metaLib.getNode(nodeId);

		if (aNode == null)
			return Integer.valueOf(0);
		
		ScriptCustomNode node = aNode.getRefNode();

		if (node == null)
			return Integer.valueOf(0);
		else 
			return Integer.valueOf(node.calculateAccessMask(self));
    }
	
	/**
	 * Group entries are applied to the mask first and the user's own id second, passed as the
	 * array {id, -1}; both passes accumulate into the same CalculateAccessMask.
	 */
	int getAccessMask(Acl acl) throws IOException, InformException, SQLException {
		idle();
	    updateImplicitGroups();
		CalculateAccessMask masks = new CalculateAccessMask();
        if (implicitGroups != null)
            acl.updateAccessMasks(masks, implicitGroups);
        double[] self = {getId(), -1};
		acl.updateAccessMasks(masks, self);
		idle();
        return masks.getMask();
	}
	
	@Override
	UserRole getUserRole() {
		return accessLevel;
	}

	public int getAccessLevel() {
		return accessLevel.toInt();
	}

	public boolean getSingleLogin() {
		return singleLogin;
	}

	public int getPossibleLoginCount() {
		return possibleLoginCount;
	}

	public boolean getChangePasswordOnLogin() {
		return changePasswordOnLogin;
	}

	public String getClassName() {
		return "UserNode";
	}
	
	/**
	 * Reads sibling tags until getNextTag returns 0; a tag that never appears leaves its field as
	 * it was, null for the strings and 1.0 for the scale.
	 */
	void loadUserProps(TaggedReader in) throws IOException {

		while (in.getNextTag() != 0) {
			idle();
			switch (in.getCurrentTag()) {
				case TAG_NODE_USER_FIO:            propFio = in.getString();            break;
				case TAG_NODE_USER_SUBDIVISION:    propSubDivision = in.getString();    break;
				case TAG_NODE_USER_POST:           propPost = in.getString();           break;
				case TAG_NODE_USER_PHONE:          propPhone = in.getString();          break;
				case TAG_NODE_USER_EMAIL:          propEmail = in.getString();          break;
				case TAG_NODE_USER_REGISTERNUMBER: propRegisterNumber = in.getString(); break;
				case TAG_NODE_USER_UI_SCALE:       propUIScale = in.getDouble();        break;
			}
		}
	}
	
	@Override
	void loadContentTag(int tag, TaggedReader in) throws IOException {
		idle();
		switch (tag) {

			// Tag 7 holds a nested stream with the same layout that tag 109 carries in loadTag.
			case 7:
				loadUserProps(in.getStreamReader());
			break;

			case 35:
				possibleLoginCount = in.getInt();
				// A count of exactly 1 means single login, e.g. 1 gives true and 3 gives false.
				singleLogin = (possibleLoginCount == 1);
			break;

			default:
				super.loadContentTag(tag, in);
			break;
		}
	}

	@Override
	void loadTag(int tag, TaggedReader reader) throws IOException {
		idle();
		switch (tag) {

			// Only an int value of 0 grants admin; any other value leaves the current level
			// unchanged.
			case 100:
				if (reader.getInt() == 0)
					accessLevel = UserRole.ADMIN;
			break;

			case 106:
				accessLevel = UserRole.ADMIN;
			break;

			case 108:
				int intVal = reader.getInt();
				accessLevel = UserRole.get(intVal);
				// Checked only when assertions are enabled; otherwise an unknown value leaves
				// accessLevel null.
				assert(accessLevel != null);
			break;

			case 109:
				loadUserProps(reader.getStreamReader());
			break;

			// Reconciles with tag 35 in either order: if no count is set, a true flag sets the
			// count to 1; if a count is already set, it overrides the flag, e.g. count 5 then flag
			// true gives singleLogin false.
			case 116:
				singleLogin = reader.getBoolean();
				if (possibleLoginCount == 0) {
					if (singleLogin)
						possibleLoginCount = 1;
				} else {
					singleLogin = (possibleLoginCount == 1);
				}
			break;
			
			case 117:
				changePasswordOnLogin = reader.getBoolean();
			break;
		
			default:
				super.loadTag(tag, reader);
			break;
		}
	}

	/**
	 * Fills the set in two passes: explicit group ids, skipping any that are not user-group nodes,
	 * then the parent chain up to the first non-group ancestor; each group adds its own implicit
	 * groups.
	 */
	private void updateImplicitGroups() throws IOException, InformException, SQLException {
    	idle();
		if (implicitGroups != null)
			return;

		implicitGroups = new DoubleSet();

		if (groups != null) {
			// usual groups
			for (double g : groups) {
				idle();
				ScriptNode node = metaLib.getNode(g);
				if (node instanceof ScriptUserGroupNode) {
					ScriptUserGroupNode group = (ScriptUserGroupNode)node;
					group.updateImplicitGroups(implicitGroups);
				}
			}
		}

		// top groups
		ScriptNode node = getParent();
		while (node != null) {
			idle();
			if (!(node instanceof ScriptUserGroupNode))
				break;

			ScriptUserGroupNode group = (ScriptUserGroupNode)node;
			group.updateImplicitGroups(implicitGroups);

			node = node.getParent();
		}
	}
	
	/**
	 * A role counts as held when its id is anywhere in the implicit-group set, whether reached by
	 * membership or by ancestry.
	 */
	boolean containsRole(double roleId) throws IOException, InformException, SQLException {
		
		idle();
		
		updateImplicitGroups();
		
		return implicitGroups.contains(roleId);
	}
	
	public String getFio() {
		return propFio;
	}

	public String getSubdivision() {
		return propSubDivision;
	}

	public String getPost() {
		return propPost;
	}

	public String getPhone() {
		return propPhone;
	}

	public String getEmail() {
		return propEmail;
	}

	public String getRegisterNumber() {
		return propRegisterNumber;
	}

	public Constants getConstants() throws InformException, IOException {
		idle();
		// Built once from this user's id and the library's global constants, with this node as
		// parent scope so script lookups resolve through it.
		if (constants == null) {
			constants = new Constants(getId());
			constants.load(metaLib.getGlobalConstantsContent());
			constants.setParentScope(this);
		}
		idle();
		return constants;
	}
}
