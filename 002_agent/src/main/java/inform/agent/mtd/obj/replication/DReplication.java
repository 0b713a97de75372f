/*
 * Holds one replication descriptor and converts it to and from a tagged binary stream and a script
 * text form. loadTaggedContent reads all tags in one pass and sends each to the matching property
 * or child list; it keeps the current source node open between tags 1 and 2 so that tags 5, 6, 7
 * and 18 reach that node. storeTaggedContent writes the same properties back and picks the server
 * or the file block by transferKind. The child objects are fields owned by this instance. Script
 * results come back through createPropsJavaScriptObjects, which copies a DReplication built by the
 * script into this one.
 */
package inform.agent.mtd.obj.replication;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyEnum;
import inform.agent.mtd.obj.DPropertyNodeRef;
import inform.agent.mtd.obj.DPropertyString;
import inform.agent.mtd.obj.DPropertyValues;

import java.io.IOException;

/** Описатель реплики репозитория */
public class DReplication extends DObject
{
    /**
     * Passes null for both DObject arguments, while every field below passes this instance as its
     * owner.
     */
    public DReplication()
    {
        super(null, null);
    }
    
    //******************************************************************************
    //Варианты транспорта для репликации
    //******************************************************************************
    /** Выгрузка в сеть (экспорт) */
    public static final int TRANSFER_NETWORK_EXPORT = 1;
    /** Получение из сети (импорт) */
    public static final int TRANSFER_NETWORK_IMPORT = 4;
    /** Загрузка из файла */
    public static final int TRANSFER_FILE = 2;
    /** Загрузка из расширения PEX */
    public static final int TRANSFER_FILE_PEX = 3;

    //******************************************************************************
    @Override
    public void loadTaggedContent(TaggedReader in) throws IOException
    {
        // Stays true only if the stream holds no tags at all, which sets the default nodeVersion
        // at the end.
        boolean isEmpty = true;
        // The source node that detail tags are routed to. Tag 1 sets it and tag 2 clears it.
        DReplicationNode sourceNode = null;
        while (in.next()) {
            isEmpty = false;
            switch (in.getCurrentTag()) {
                case 1:
                    // Tag 1 is read as a source node only when its next tag is 151 with a double
                    // id. addNode returns null for an id already in the list, so the 5/6/7/18 tags
                    // that follow a duplicate are dropped.
                    if (in.getNextTag() == 151)
                        sourceNode = sourceNodes.addNode(in.getDouble());
                    break;
                case 2:{
                    // Closes the current node, so detail tags after tag 2 and before the next tag
                    // 1 are ignored.
                    sourceNode = null;
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 18:
                    // loadTag does nothing in DReplicationNode. sourceNodes creates
                    // DReplicationSourceNode instances, which override it.
                    if (sourceNode != null)
                        sourceNode.loadTag(in);
                    break;

                // Tag 8 carries a single include node. An id of 0 is skipped here, though the tag
                // 22 list below does not filter zeros.
                case 8:
                    if (in.getNextTag() == 151) {
                        double nodeId = in.getDouble();
                        if (nodeId != 0) {
                            includeNodes.addNode(nodeId);
                        }
                    }
                    break;
                case 22:
                    // Список включаемых узлов
                    while (in.getNextTag() != 0 && in.getCurrentTag() == 151) {
                        includeNodes.addNode(in.getDouble());
                    }
                    break;
                case 4:
                    // Hands the reader to excludeNodes, which consumes tags up to and including
                    // the closing tag 15.
                    excludeNodes.loadTaggedContent(in);
                    break;
                case 10:
                    remoteServer.serverUrl.loadTaggedContent(in);
                    break;
                case 12:
                    remoteServer.login.loadTaggedContent(in);
                    break;
                case 13:
                    remoteServer.password.loadTaggedContent(in);
                    break;
                case 14:
                    nodeIdentifier.loadTaggedContent(in);
                    break;
                case 19:
                    importNode.loadTaggedContent(in);
                    break;
                case 16:
                    file.path.loadTaggedContent(in);
                    break;
                case 17:
                    file.template.loadTaggedContent(in);
                    break;
                case 27:
                    nodeVersion.loadTaggedContent(in);
                    break;
                case 9:
                    transferKind.loadTaggedContent(in);
                    break;
                case 32:
                    recordTransferType.loadTaggedContent(in);
                    break;
                case 33:
                    checkConstraints.loadTaggedContent(in);
                    break;
                case 11:
                    remoteServer.DbName.loadTaggedContent(in);
                    break;
                case 20:
                    loadOnly.loadTaggedContent(in);
                    break;
                case 34:
                    file.dataOnly.loadTaggedContent(in);
                    break;
                case 3: {
                    // The raw bytes are read as little-endian ints. Each int is appended to
                    // nodeTypes, so existing entries are kept and repeats are not removed.
                    int types[] = LittleEndian.toIntArray(in.getRaw());
                    for (int type : types) {
                        nodeTypes.value.add(type);
                    }
                    break;
                }
                default:
                    // Any unrecognised tag is kept through addUnhandled instead of being dropped.
                    addUnhandled().loadTaggedContent(in);
            }
        }
        if (isEmpty) {
            // Applies only when the stream was empty; any tag read leaves nodeVersion as loaded.
            nodeVersion.setValue(1);
        }
    }

    //******************************************************************************
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // Tag 150 is written first, before any property.
        out.putEmpty(150);

        nodeVersion.storeTaggedContentAs(27, out);
        transferKind.storeTaggedContentAs(9, out);
        
        // Each nodeTypes value is converted with ValueCaster.toInt. Tag 3 is written even when the
        // list is empty, as an empty array.
        int types[] = new int[nodeTypes.value.size()];
        for (int i=0; i<nodeTypes.value.size(); i++) {
        	types[i] = ValueCaster.toInt(nodeTypes.value.get(i));
        }
        out.putIntArray(3, types);

        // Writes only the first include node under tag 8, and nothing when the list is default.
        // The full list follows later under tag 22.
        includeNodes.storeFirstNode(8, out);

        // Exactly one of the two is written. A non-zero importNode (tag 19) takes precedence over
        // nodeIdentifier (tag 14).
        if (importNode.getValue() != 0) {
            importNode.storeTaggedContentAs(19, out);
        } else {
            nodeIdentifier.storeTaggedContentAs(14, out);
        }

        recordTransferType.storeTaggedContentAs(32, out);
        //Атрибуты удаленного сервера (для сетевых видов) или файла (для файловых видов)
        switch (transferKind.getValue()) {
		case TRANSFER_NETWORK_EXPORT:
		case TRANSFER_NETWORK_IMPORT:
            remoteServer.storeTaggedContent(out);
			break;
		case TRANSFER_FILE:
		case TRANSFER_FILE_PEX:
			file.storeTaggedContent(out);
			break;
		}
        checkConstraints.storeTaggedContentAs(33, out);
        //Данные
        if (transferKind.getValue() == TRANSFER_FILE) {
            loadOnly.storeTaggedContentAs(20, out);
        }

        excludeNodes.storeTaggedContent(out);
        
		// The first include node already went out under tag 8, so it is repeated here. On reload,
		// addNode finds the id already present and ignores the repeat.
		if (!includeNodes.isDefault()) {
            out.putEmpty(22);
            includeNodes.storeNodes(out);
            out.putEmpty(23);
        }

        // Source nodes come last. Each one frames itself with tags 1 and 2, which the loader uses
        // to open and close the current node.
        sourceNodes.storeTaggedContent(out);
    }

    //******************************************************************************
    @Override
    public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
    {
        // Writes a region named "REPLICATION PROPS" that holds a const named replication, built by
        // calling MtdReplication.replication with an object literal of the properties.
        // DslRuntimeReplication.evaluateContent looks for the same region name and the same const
        // name.
        String className = "REPLICATION";
        String properties = className + " PROPS";
        addNewLineIfNeed(textOptions, out).append("//#region ").append(properties).append("\n");
        out.append("const ").append("replication").append(" = ").append("MtdReplication.replication").append("\n({");
        storeTextContentProperties(textOptions, out, level + 1);
        addNewLineIfNeed(textOptions, out).append("});\n");
        addNewLineIfNeed(textOptions, out).append("//#endregion ").append(properties).append("\n");

        return 100;
    }
    
    /**
     * Acts only when the argument is a DReplication; any other object, including null, leaves the
     * fields unchanged.
     */
    public void createPropsJavaScriptObjects(Object jsProps) {
        if (jsProps instanceof DReplication)
        	assign((DReplication) jsProps);
    }

    //******************************************************************************
    //ИМЕНА ПОЛЕЙ
    //******************************************************************************
    public final String TRANSFER_KINDS[] = {
        "none",
        "networkExport",
        "file",
        "filePex",
        "networkImport"     };
    
    /**
     * Names for the values of recordTransferType.
     */
    public final String RECORD_TRANSFER_TYPES[] = {
        "default",
        "allFields",
        "changedFields"     };
    
    public final String NODE_VERSIONS[] = {
        "4xx",
        "5xx"     };

    /**
     * The positions in TRANSFER_KINDS line up with the transfer constants: 1 networkExport, 2
     * file, 3 filePex, 4 networkImport, and 0 none.
     */
    protected final DPropertyEnum                       transferKind = new DPropertyEnum(this, "transferKind", 32770, TRANSFER_KINDS);
    protected final DPropertyEnum                       recordTransferType = new DPropertyEnum(this, "recordTransferType", 32770, RECORD_TRANSFER_TYPES);
    protected final DPropertyEnum                       nodeVersion = new DPropertyEnum(this, "nodeVersion", 32770, NODE_VERSIONS);
    protected final DPropertyNodeRef                    importNode = new DPropertyNodeRef(this, "importNode", 2);
    protected final DPropertyString                     nodeIdentifier = new DPropertyString(this, "nodeIdentifier", 524290);
    protected final DPropertyBool                       loadOnly = new DPropertyBool(this, "loadOnly", 4098);
    protected final DPropertyBool                       checkConstraints = new DPropertyBool(this, "checkConstraints", 4098);
    /**
     * Element type for the nodeTypes values; it is not written by storeTaggedContent.
     */
    protected final DPropertyEnum                       dataTypeInt = new DPropertyEnum(this, "dataTypeInt", 4, 1, DATA_TYPE_VALUES, DATA_TYPE_NAMES);
    protected final DPropertyValues                     nodeTypes = new DPropertyValues(this, "nodeTypes", dataTypeInt);
    
    /**
     * Written only for the file transfer kinds, under tags 16, 17 and 34.
     */
    protected final DReplicationFile                    file = new DReplicationFile(this, "file", 2);
    /**
     * Written only for the network transfer kinds, under tags 10 to 13.
     */
    protected final DReplicationRemoteServer            remoteServer = new DReplicationRemoteServer(this, "remoteServer", 2);
    protected final DReplicationNodes                   includeNodes = new DReplicationNodes(this, "includeNodes");
    protected final DReplicationSourceNodes             sourceNodes = new DReplicationSourceNodes(this, "sourceNodes");
    protected final DReplicationExcludeNodes            excludeNodes = new DReplicationExcludeNodes(this, "excludeNodes");
}
