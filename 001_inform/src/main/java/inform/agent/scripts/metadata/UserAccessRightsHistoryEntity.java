/*
 * Presents one role change from a user's access-rights history to scripts as a read-only object:
 * nodeId, nodeType and nodeName come from the node's history record, while time, user, role,
 * operation and comment come from the individual modification.
 */
package inform.agent.scripts.metadata;

import inform.agent.mtd.request.GetUserAccessRightsHistory;

import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("serial")
public class UserAccessRightsHistoryEntity extends ScriptableObject {

    /**
     * Mapped to getters by name, e.g. "role" reads the modification's group id and "user" the id
     * of the modifying user.
     */
    private static final String[] jsRProperties = {"nodeId", "nodeType", "time", "user", "role", "operation", "nodeName", "comment"};

    private final GetUserAccessRightsHistory.UserARsHistory hist;
    private final GetUserAccessRightsHistory.RoleModification mod;

    UserAccessRightsHistoryEntity(GetUserAccessRightsHistory.UserARsHistory hist, GetUserAccessRightsHistory.RoleModification mod) {
        super();
        this.hist = hist;
        this.mod = mod;
        for (String propertyName : jsRProperties) {
            defineProperty(propertyName, this.getClass(), ScriptableObject.READONLY);
        }
    }

    @Override
    public String getClassName() {
        return "UserAccessRightsHistoryEntity";
    }

    public double getNodeId() {
        return hist.nodeId;
    }

    public int getNodeType() {
        return hist.nodeType;
    }

    public int getOperation() {
        return mod.operation;
    }

    public double getRole() {
        return mod.group;
    }

    public double getTime() {
        return mod.modTime;
    }

    public double getUser() {
        return mod.modUserId;
    }

    public String getNodeName() {
        return hist.nodeName;
    }

    public String getComment() {
        // A missing comment is returned as an empty string.
        return (mod.comment == null) ? "" : mod.comment;
    }
}
