package inform.agent.exchange;

import inform.adt.InformException;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Дерево узлов пакета обмена: список узлов и их иерархия
 */
public abstract class NodesTree {
    /** Entry (file or folder) that describes the package. */
    protected static final String PEX_INFO_ENTRY = ".PexInfo";

    protected ExchangeSettings _settings; // настройки обмена
    protected final ExportNodesList _nodes = new ExportNodesList(); // все узлы пакета
    protected final ExportNodesList _databaseNodes = new ExportNodesList(); // узлы баз данных
    protected final ExportNodesList _tableNodes = new ExportNodesList(); // узлы таблиц
    protected final ExportNodesList _rootNodes = new ExportNodesList(); // вершины иерархии
    protected boolean _isBuild = false; // иерархия построена

    /**
     * @return все узлы пакета
     */
    public ExportNodesList nodes() {
        return _nodes;
    }

    /**
     * @return узлы пакета, родители которых в пакет не входят
     */
    public ExportNodesList rootNodes() {
        return _rootNodes;
    }

    /**
     * @return узлы баз данных пакета
     */
    public ExportNodesList databaseNodes() {
        return _databaseNodes;
    }

    /**
     * @return узлы таблиц пакета
     */
    public ExportNodesList tableNodes() {
        return _tableNodes;
    }

    /**
     * Построение иерархии узлов: каждый узел становится потомком своего родителя из пакета, а
     * узлы без родителя в пакете - вершинами.
     */
    protected void buildTree() {
        // Roots and links are cleared first, so a rebuild does not keep children from an earlier
        // build.
        _rootNodes.clear();
        for (ExchangeNode node : _nodes) {
            node.hierarchyClear();
        }
        for (ExchangeNode node : _nodes) {
            // The parent is looked up only among the package's nodes. A node whose parent lies
            // outside the package becomes a root.
            ExchangeNode parent = _nodes.findNode(node.nodeRecord().getParentId());
            // A parent chain that leads back to the node is a cycle; such a node is a root, so
            // every node of the package is reached from some root.
            if (parent == null || isAncestor(node, parent)) {
                _rootNodes.addNode(node);
            } else {
                parent.addChildNode(node);
                node.setParentNode(parent);
            }
        }
    }

    /**
     * True when node is met on the way up from start (start itself included) through the parents
     * found in the package.
     */
    private boolean isAncestor(ExchangeNode node, ExchangeNode start) {
        // The walk follows parent ids, not the links already made. In a cycle A to B to A, both A
        // and B become roots.
        ExchangeNode current = start;
        // The walk is bounded by the node count, so a cycle not through node also ends.
        for (int i = 0; current != null && i <= _nodes.size(); i++) {
            if (current == node) {
                return true;
            }
            current = _nodes.findNode(current.nodeRecord().getParentId());
        }
        return false;
    }

    /**
     * Имя записи архива с описанием пакета: сама запись .PexInfo либо, если это папка, первый
     * файл в ней.
     *
     * @param zip
     *            pex-файл
     */
    protected String getPexMetadataEntryName(ZipFile zip) {
        ZipEntry info = zip.getEntry(PEX_INFO_ENTRY);
        // A .PexInfo entry that is a file wins. A folder entry of that name is skipped, and the
        // files under it are searched.
        if (info != null && !info.isDirectory()) {
            return info.getName();
        }
        // Entries are matched by the ".PexInfo/" prefix, so this works even when the archive has
        // no entry for the folder itself. Files in subfolders also match, and the first one in
        // archive order is taken.
        String folder = PEX_INFO_ENTRY + '/';
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && entry.getName().startsWith(folder)) {
                return entry.getName();
            }
        }
        // A package with neither form is an error, not an empty result.
        throw new InformException("В пакете отсутствует описание " + PEX_INFO_ENTRY);
    }
}
