/*
 * Keeps the in-memory index of metadata nodes, keyed by numeric id, with side indexes by ident
 * name and, for account nodes, by exact display name. put keeps all indexes in step, including
 * when a node replaces one held under the same id, and the lookup and scan methods read them under
 * this object's lock. After loading, init runs each node's initialisation and collects the nodes
 * that need content attributes, buildChildrenCache derives each parent's ordered child id list and
 * records orphaned nodes, and buildRoles computes account groups. getUnsettedContentAttrNodes
 * hands the collected set over once per init.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.DoubleHash;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.mtd.MtdCache;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.request.NodeStatus;
import inform.common.Empty;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class NodeHashTable {

    public NodeHashTable(MtdCache mtdCache) {
        this.mtdCache = mtdCache;
    }

    public synchronized Node get(double id) {
        return nodes.get(id);
    }

    public synchronized Node getByIdent(String ident) {
        return byIdent.get(ident);
    }

    /**
     * Indexes a node under its id and, when its ident is not void, under that ident. If add hands
     * back a node previously held under the same id, that node's ident entry and its by-name
     * account entry are removed first, so neither index keeps reaching the replaced object. The
     * old ident is removed before the new one is put, so a node that keeps the same ident ends up
     * mapped to the new object.
     */
    public synchronized void put(Node node) {
        Node old = nodes.add(node);
        if (old != null) {
            String ident = old.getIdentName();
            if (!Strings.isVoid(ident)) {
                byIdent.remove(ident);
            }
            if (old instanceof AccountNode) {
                removeAccountByName(old);
            }
        }
        String ident = node.getIdentName();
        if (!Strings.isVoid(ident)) {
            byIdent.put(ident, node);
        }
        // A replaced account has already been dropped from accountsByName under its old name, so
        // only the new node is listed here.
        if (node instanceof AccountNode) {
            accountNodes.add((AccountNode) node);
            String name = node.getName();
            DoubleHash<AccountNode> accounts = accountsByName.get(name);
            if (accounts == null) accountsByName.put(name, accounts = new DoubleHash<>());
            accounts.add((AccountNode) node);
        }
    }

    /**
     * Rebuilds the name bucket of a replaced account without it, comparing by object identity
     * rather than by id, so the new node with the same id is not dropped when it is added
     * afterwards. An emptied bucket is removed from the map, so getAccountsWithName then returns
     * null rather than an empty set.
     */
    private void removeAccountByName(Node old) {
        String name = old.getName();
        DoubleHash<AccountNode> accounts = accountsByName.get(name);
        if (accounts == null) return;
        DoubleHash<AccountNode> kept = new DoubleHash<>();
        for (AccountNode account : accounts) {
            if (account != old) kept.add(account);
        }
        if (kept.empty()) accountsByName.remove(name);
        else accountsByName.put(name, kept);
    }

    public synchronized AccountNode getAccount(double id) {
        return accountNodes.get(id);
    }

    public synchronized DoubleHash<AccountNode> getAccountsWithName(String name) {
        return accountsByName.get(name);
    }

    /**
     * Finds a user by exact name. With external set and the server's users table enabled, the user
     * table is asked first, outside this object's lock, and I/O or SQL failures come back as
     * InformException. Otherwise, or when it finds nobody, the first account in the name bucket
     * that is not blocked, is of type USER and for which isInTrashRecursive is false wins; with
     * several such accounts the bucket's iteration order decides. Returns null when none
     * qualifies.
     */
    public UserNode getUserNodeByName(String name, boolean external) throws InformException {
        if (external) {
            ServerNode sn = MtdEngine.serverNode();
            if (sn.descriptor().useUserTable) {
                try {
                    VirtualUser node = VirtualUser.getUser(name);
                    if (node != null) return node;
                } catch (IOException | SQLException ex) {
                    throw InformException.wrap(ex);
                }
            }
        }
        synchronized (this) {
            DoubleHash<AccountNode> accounts = accountsByName.get(name);
            if (accounts != null) {
                for (AccountNode node : accounts) {
                    node.checkLoaded();
                    if (!node.isBlocked() && node.getType() == NodeType.USER && !node.isInTrashRecursive(mtdCache)) {
                        return (UserNode) node;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Case-insensitive variant that scans every account instead of the name buckets, so both
     * "Admin" and "admin" match "ADMIN". When the users table is enabled, a hit there returns a
     * one-element array whatever the caller wants, since no external flag exists here. Matches
     * fill an array sized for all accounts, which copyOf trims to the match count; no match gives
     * an empty array, not null.
     */
    public synchronized UserNode[] findUsersIgnoreCase(String name) throws InformException {
        ServerNode sn = MtdEngine.serverNode();
        if (sn.descriptor().useUserTable) {
            try {
                VirtualUser node = VirtualUser.getUser(name);
                if (node != null) {
                    UserNode[] accounts = {node};
                    return accounts;
                }
            } catch (IOException | SQLException ex) {
                throw InformException.wrap(ex);
            }
        }
        UserNode[] accounts = new UserNode[accountNodes.size()];
        int count = 0;
        for (AccountNode node : accountNodes) {
            node.checkLoaded();
            if (!node.isBlocked() && node.getType() == NodeType.USER && name.equalsIgnoreCase(node.getName())) {
                if (!node.isInTrashRecursive(mtdCache)) {
                    accounts[count++] = (UserNode) node;
                }
            }
        }
        return Arrays.copyOf(accounts, count);
    }

    /**
     * Returns every account after making sure each is loaded; the array is sized from
     * accountNodes.size(), and the assert checks that iteration does not yield more entries than
     * that.
     */
    public synchronized AccountNode[] getAccounts() throws InformException {
        AccountNode[] accounts = new AccountNode[accountNodes.size()];
        int count = 0;
        for (AccountNode node : accountNodes) {
            assert count < accounts.length;
            node.checkLoaded();
            accounts[count++] = node;
        }
        return accounts;
    }

    /**
     * True as soon as one account passes the same filter as the user lookups (not blocked, type
     * USER, not in trash) and has the ADMIN role; the cast to UserNode is reached only after the
     * type check.
     */
    public synchronized boolean containsAdminAccount() throws InformException {
        for (AccountNode node : accountNodes) {
            node.checkLoaded();
            if (!node.isBlocked() && node.getType() == NodeType.USER && !node.isInTrashRecursive(mtdCache)
                    && ((UserNode) node).getRole() == UserRole.ADMIN) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders siblings by orderNo ascending, with ties broken by id ascending. Example: (order 1,
     * id 5), (order 1, id 3), (order 0, id 8) sort to ids 8, 3, 5.
     */
    private static class NodeOrderComparator implements Comparator<Node> {

        public int compare(Node o1, Node o2) {
            int result = o1.getOrderNo() - o2.getOrderNo();
            if (result == 0) {
                if (o1.getId() < o2.getId()) return -1;
                if (o1.getId() > o2.getId()) return 1;
                return 0;
            } else {
                return result;
            }
        }

    }

    /**
     * Calls initNode on every stored node and starts a fresh set of those whose
     * needCreateContentAttr is true, replacing any set left from an earlier call.
     */
    public synchronized void init(MtdCache mtdCache) throws InterruptedException, InformException {
        contentAttrNodes = new DoubleHash<>();
        for (Node node : nodes) {
            node.initNode(mtdCache);
            if (node.needCreateContentAttr()) contentAttrNodes.add(node);
        }
    }

    /**
     * Recomputes every parent's child id list from the nodes' parent ids. Children are grouped per
     * parent in a temporary map, then each group is sorted with NodeOrderComparator and written to
     * the parent as an id array; parents absent from the map keep the empty list set in the loop.
     * Nodes whose parent is missing or is not a BasicNode are logged and collected in lostNodes
     * instead of any group.
     */
    public synchronized void buildChildrenCache() throws InformException {
        lostNodes.clear();
        HashMap<Node, ArrayList<Node>> childrenCache = new HashMap<>();
        for (Node node : nodes) {
            // Every node except lost+found is reset to an empty child list first, so a node that
            // no longer has children does not keep a stale list from the last build.
            if (!(node instanceof LostFoundNode)) node.setChildrenCache(Empty.doubleArray);
            double nodeId = node.getId();
            // A node with id 0 has no parent looked up; its child list has still been reset above.
            if (nodeId == 0) continue;
            double parentId = node.getParentId();
            Node parentNode = nodes.get(parentId);
            if (parentNode == null) {
                Core.logger.error("Не найден родительский узел(nodeId: {}, parentId: {})", (long) nodeId, (long) parentId);
            }
            BasicNode parent;
            if (parentNode instanceof BasicNode) {
                parent = (BasicNode) parentNode;
            } else {
                parent = null;
                Core.logger.error("Узел не может выступать в качестве родительского (nodeId: {}, parentId: {})",
                        (long) nodeId, (long) parentId);
            }
            
            if (parent == null) {
                lostNodes.add(node);
                continue;
            }
            
            ArrayList<Node> children = childrenCache.get(parent);
            if (children == null) {
                children = new ArrayList<>();
                childrenCache.put(parent, children);
            }
            children.add(node);
        }
        // When orphans exist and no node with id 9 is stored, a lost+found node is created with
        // parent id 2, the id ServerNode asserts for itself, added to the table and to that
        // parent's group before sorting, then saved with applyChanges. Its own child list is not
        // filled here; the orphans are recorded only in lostNodes.
        if (!lostNodes.empty() && nodes.get(9d) == null) {
            NodeRecord record = new NodeRecord(NodeStatus.MODIFIED);
            record.setId(9d);
            record.setType(0);
            record.setParentId(2d);
            record.setName("lost+found");
            long time = System.currentTimeMillis();
            record.setCreationTime(time);
            record.setModificationContentTime(time);
            record.setModificationAttributeTime(time);
            Node lostFound = new LostFoundNode(record);
            lostFound.checkLoaded();
            lostFound.afterCreateSystem();
            nodes.add(lostFound);
            // node 2 has no children entry yet when no other node names it as its parent
            childrenCache.computeIfAbsent(nodes.get(lostFound.getParentId()), parent -> new ArrayList<>()).add(lostFound);
            lostFound.applyChanges();
        }
        for (Map.Entry<Node, ArrayList<Node>> entry : childrenCache.entrySet()) {
            Node parent = entry.getKey();
            ArrayList<Node> parentChildren = entry.getValue();
            Collections.sort(parentChildren, new NodeOrderComparator());
            double[] children = new double[parentChildren.size()];
            int index = 0;
            for (Node node : parentChildren) {
                children[index++] = node.getId();
            }
            parent.setChildrenCache(children);
        }
    }

    /**
     * Copies the ids of the nodes found orphaned by the last buildChildrenCache; empty before the
     * first build or when every parent resolved.
     */
    public synchronized double[] getLostNodes() {
        double[] result = new double[lostNodes.size()];
        int idx = 0;
        for (Node n : lostNodes)
            result[idx++] = n.getId();
        return result;
    }
    
    /**
     * Walks all accounts calling effectiveGroups and logs the elapsed milliseconds; unlike the
     * other methods it runs without this object's lock.
     */
    public void buildRoles() throws InformException {
        long t = System.currentTimeMillis();
        for (AccountNode n : accountNodes)
            n.effectiveGroups();
        Core.logger.info("roles builded in {}ms", System.currentTimeMillis()-t);
    }

    /**
     * Hands over the set built by init and clears the field, so each set is given out once; an
     * empty set is returned as null. Needs init to have run since the previous call.
     */
    public synchronized DoubleHash<Node> getUnsettedContentAttrNodes() {
        DoubleHash<Node> unsettedNodes = contentAttrNodes;
        contentAttrNodes = null;
        if (unsettedNodes.empty()) unsettedNodes = null;
        return unsettedNodes;
    }

    /**
     * All nodes, keyed by id.
     */
    private final DoubleHash<Node> nodes = new DoubleHash<>();
    /**
     * Built by init and cleared by getUnsettedContentAttrNodes.
     */
    private DoubleHash<Node> contentAttrNodes = null;
    private final DoubleHash<Node> lostNodes = new DoubleHash<>();
    private final DoubleHash<AccountNode> accountNodes = new DoubleHash<>();
    /**
     * Accounts grouped by exact name; a bucket that becomes empty is removed.
     */
    private final Map<String, DoubleHash<AccountNode>> accountsByName = new HashMap<>();
    /**
     * Holds only nodes whose ident is not void.
     */
    private final HashMap<String, Node> byIdent = new HashMap<>();
    private final MtdCache mtdCache;

}
