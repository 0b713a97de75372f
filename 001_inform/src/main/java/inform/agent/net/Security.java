package inform.agent.net;

import inform.adt.InformException;
import inform.adt.collections.DoubleSet;
import inform.agent.CoreConsts;
import inform.agent.mtd.Acl;
import inform.agent.mtd.CalculateAccessMask;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.AccountNode;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.UserNode;
import inform.agent.mtd.nodes.UserRole;

/**
 * Rights of an account (the logged in user, or any account asked about): its access masks on nodes,
 * its role and its interface rights. The account is looked up in the cache on every question, so
 * changes of accounts and groups take effect at once.
 */
public class Security {

	/**
	 * No account: only what an ACL grants to all users, no role, interface rights by default.
	 */
	public static final Security ZERO = new Security(0.0);

	/**
	 * Guards the walks up the tree against cycles.
	 */
	private static final int MAX_LEVELS = 256;

	public final double id;

	public Security(double id) {
		this.id = id;
	}

	/**
	 * Rights on the node: for a link, the rights on the node it leads to.
	 */
	public int accessMask(Node node) throws InformException {
		return accessMask(acl(node));
	}

	/**
	 * Rights the ACL gives to the account, through its groups, itself and all users.
	 */
	public int accessMask(Acl acl) throws InformException {
		AccountNode account = account();
		// Without an account the groups are null, so only the entries for the id itself and for
		// all users count.
		return calculateAccessMask(acl, id, account == null ? null : account.effectiveGroups());
	}

	public UserRole role() throws InformException {
		AccountNode account = account();
		// Groups, and the case of no account, get UserRole.DEFAULT.
		return account instanceof UserNode ? ((UserNode) account).getRole() : UserRole.DEFAULT;
	}

	/**
	 * Interface rights of the account with inheritance resolved: a right the account inherits is
	 * taken from the nearest group above it that sets it, otherwise it keeps its default.
	 */
	public AccountNode.UserInterface getUserInterface() throws InformException {
		AccountNode.UserInterface result = new AccountNode.UserInterface();
		Node node = account();
		// Walks from the account up through its parent groups; it stops at a missing node, at the
		// first parent that is not an account, or after MAX_LEVELS steps.
		for (int level = 0; node instanceof AccountNode && level < MAX_LEVELS; level++) {
			inherit(result, ((AccountNode) node).userInterface());
			node = MtdEngine.getNode(node.getParentId());
		}
		// Rights that no level sets keep their defaults and are marked as set, so the result needs
		// no further resolving.
		result.setAllInherited(false);
		return result;
	}

	/**
	 * The ACL in force on the node: its own, or else the children ACL (or, failing that, the ACL)
	 * of the nearest node above it that has one. A link has the ACL of the node it leads to; a link
	 * leading nowhere has an empty one.
	 */
	public static Acl acl(Node node) throws InformException {
		BasicNode real = node.getRefNode();
		if (real == null)
			return new Acl();
		if (real.acl() != null)
			return real.acl();
		Node parent = MtdEngine.getNode(real.getParentId());
		for (int level = 0; parent != null && level < MAX_LEVELS; level++) {
			if (parent instanceof BasicNode) {
				BasicNode basic = (BasicNode) parent;
				// For an ancestor, the children ACL comes before its own ACL.
				if (basic.childrenAcl() != null)
					return basic.childrenAcl();
				if (basic.acl() != null)
					return basic.acl();
			}
			// The walk ends at the root even if the root has a parent id.
			if (parent.getId() == CoreConsts.ROOT_NODE_ID)
				break;
			parent = MtdEngine.getNode(parent.getParentId());
		}
		return new Acl();
	}

	/**
	 * Rights the ACL gives to the account userId whose groups are given (null for none): the
	 * entries of the groups, of the account itself and of all users.
	 */
	public static int calculateAccessMask(Acl acl, double userId, DoubleSet groups) {
		CalculateAccessMask masks = new CalculateAccessMask();
		// Group entries go in first, then those of the id itself and of all users, all into one
		// CalculateAccessMask.
		if (groups != null)
			acl.updateAccessMasks(masks, groups);
		acl.updateAccessMasks(masks, new double[] { userId, Acl.ALL_USERS });
		return masks.getMask();
	}

	public static int calculateAccessMask(Node node, AccountNode account, DoubleSet groups) throws InformException {
		// The account must not be null here.
		return calculateAccessMask(acl(node), account.getId(), groups);
	}

	private AccountNode account() throws InformException {
		// Id 0 means no account, as in ZERO, and is never looked up.
		return id == 0.0 ? null : MtdEngine.getAccountNode(id);
	}

	/**
	 * Takes into result every right that result still inherits and ui sets.
	 */
	private static void inherit(AccountNode.UserInterface result, AccountNode.UserInterface ui) {
		// A right is taken only while result still inherits it, so the nearest level that sets it
		// wins and higher groups cannot override it.
		if (result.inheritedSavePerRecord && !ui.inheritedSavePerRecord) {
			result.inheritedSavePerRecord = false;
			result.savePerRecord = ui.savePerRecord;
		}
		if (result.inheritedCanSetupUser && !ui.inheritedCanSetupUser) {
			result.inheritedCanSetupUser = false;
			result.canSetupUser = ui.canSetupUser;
		}
		if (result.inheritedCanCreateNodes && !ui.inheritedCanCreateNodes) {
			// One inherited flag covers both node-creation fields.
			result.inheritedCanCreateNodes = false;
			result.canCreateAnyNodes = ui.canCreateAnyNodes;
			result.canCreateNodeTypes = ui.canCreateNodeTypes;
		}
		if (result.inheritedSimplePopup && !ui.inheritedSimplePopup) {
			result.inheritedSimplePopup = false;
			result.simplePopup = ui.simplePopup;
		}
		if (result.inheritedCanWritePublicFilters && !ui.inheritedCanWritePublicFilters) {
			result.inheritedCanWritePublicFilters = false;
			result.canWritePublicFilters = ui.canWritePublicFilters;
		}
		if (result.inheritedCanWritePex && !ui.inheritedCanWritePex) {
			result.inheritedCanWritePex = false;
			result.canWritePex = ui.canWritePex;
		}
		if (result.inheritedCanUploadPex && !ui.inheritedCanUploadPex) {
			result.inheritedCanUploadPex = false;
			result.canUploadPex = ui.canUploadPex;
		}
		if (result.inheritedCanViewDataHistory && !ui.inheritedCanViewDataHistory) {
			result.inheritedCanViewDataHistory = false;
			result.canViewDataHistory = ui.canViewDataHistory;
		}
		if (result.inheritedCanViewMetadataHistory && !ui.inheritedCanViewMetadataHistory) {
			result.inheritedCanViewMetadataHistory = false;
			result.canViewMetadataHistory = ui.canViewMetadataHistory;
		}
		if (result.inheritedEditNode && !ui.inheritedEditNode) {
			result.inheritedEditNode = false;
			result.editNode = ui.editNode;
		}
	}
}
