package inform.agent.exchange;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.ServerSideHost;
import inform.agent.VersionInfo;
import inform.agent.mtd.NodeRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Класс описывает импортируемый пакет данных карты процесса
 */
public class ImportNodesTree extends NodesTree {
    // информция об экспорте pex
    private double _exportId; // идентификатор
    private String _comment; // комментарий
    private int _nodeCount; // количество узлов
    private boolean _containsAuditSetting = false; // признак наличия настроек аудита
    private boolean _containsConst = false; // признак наличия глобальных констант
    private boolean _containsData = false; // признак наличия данных
    private ExportNodesList _folders; // список папок
    private double _hierarchyRoot; // корень дерева процесса, экспортированный

    /**
     * @param sett
     *            настройки обмена
     */
    public ImportNodesTree( ExchangeSettings sett ) {
        _settings = sett;
        _folders = new ExportNodesList();
        _comment = new String();
    }

    /**
     * @return количество импортируемых узлов
     */
    public int nodeCount() {
        return _nodeCount;
    }

    /**
     * @return идентификатор запакованных данных
     */
    public double exportId() {
        return _exportId;
    }

    /**
     * @return комментарий пакета
     */
    public String comment() {
        return _comment;
    }

    /**
     * @return список папок пакета
     */
    public ExportNodesList folders() {
        return _folders;
    }

    /**
     * @return содержит ли пакет данные
     */
    public boolean containsData() {
        return _containsData;
    }

    /**
     * @return содержит ли данные пакет с константами
     */
    public boolean containsConstants() {
        return _containsConst;
    }

    /**
     * @return содержит ли данные пакет с настройками аудита
     */
    public boolean containsAuditSetting() {
        return _containsAuditSetting;
    }
    
    public double exportedHierarchyRoot() {
        return _hierarchyRoot;
    }
    
    /**
     * разбор результатов текущего узла экспортируемого пакета
     * 
     * @param content
     *            данные узла
     * @throws IOException
     *             исключение загрузки данных экспортного пакета дерева
     *             процесса
     */
    public void parseFileDataBuffer(byte[] content, ServerSideHost host) throws IOException {
        final int MIN_PEX_SERVER_VERSION = 0x05000019; // минимальная версия сервера, необходимая для загрузки пакетов PEX
        
        TaggedReader reader = new TaggedReader(content);
        // The buffer must start with tag 150, or nothing else is read.
        if (reader.getNextTag() != 150) {
            throw new TaggedReaderException("Отсутствует сигнатура");
        }

        // This holds the chunk count from tag 21, which must come before the closing tag 5 of the
        // node it belongs to; it is then reset to 0 for the next node.
        int chuckCount = 0;
        VersionInfo info = new VersionInfo();
        // The major, minor and release components of the running server version.
        VersionInfo serverVers = new VersionInfo( Core.serverVersionMajor, Core.serverVersionMinor, Core.serverVersionRelease );
        VersionInfo clientVers = host.getClientVersion();
        VersionInfo checkServerVers = new VersionInfo();
        checkServerVers.setNumber( MIN_PEX_SERVER_VERSION );
        long minClientVersion = 0;
        long minServerVersion = 0;
        
        String entryName = new String();
        // The node fields arrive as separate tags and build up in this record until tag 5 or tag
        // 13 finishes the description.
        NodeRecord curNodeInfo = new NodeRecord();
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
            case 1: // имя записи в архиве
                entryName = reader.getAnsi();
                break;

            case 2: // идентификатор узла
                reader.skip();
                // Id fields are written as a nested value, so skip steps into it before reading
                // the double under tag 151.
                curNodeInfo.setId(reader.getDouble(151));
                break;

            case 3: // идентификатор родителя
                reader.skip();
                curNodeInfo.setParentId(reader.getDouble(151));
                break;

            case 4: // тип узла
                curNodeInfo.setType(reader.getInt());
                if (curNodeInfo.getType() == NodeType.CONST) {
                    _containsConst = true;
                }
                break;

            case 5: // имя узла, завершает описание узла
                curNodeInfo.setName(reader.getAnsi());
                ExchangeNode curNode = new ExchangeNode(curNodeInfo);
                // curNodeInfo is replaced here, so the getReplId checks below read the finished
                // node's record through curNode.
                curNodeInfo = new NodeRecord();
                curNode.entryPath(entryName);
                curNode.dataEntryCount(chuckCount);
                chuckCount = 0;
                _nodes.addNode(curNode);
                // Nodes of type 10 or 12 are also recorded in the database or table lists; addNode
                // ignores duplicate ids.
                if (curNode.nodeRecord().getType() == NodeType.DATABASE
                        && curNode.nodeRecord().getReplId() == 0) {
                    _databaseNodes.addNode(curNode);
                }
                if (curNode.nodeRecord().getType() == NodeType.TABLE
                        && curNode.nodeRecord().getReplId() == 0) {
                    _tableNodes.addNode(curNode);
                }
                break;

            case 8: // количество узлов
                _nodeCount = reader.getInt();
                break;

            case 9: // признак наличия данных
                _containsData = true;
                break;

            case 11:
                // This marks the node now being built; the mark is read through the record when
                // the node is finished.
                curNodeInfo.setReplId(0x01);
                break;

            case 12: // идентификатор базы данных
                // A database description starts here, so leftover fields from any unfinished node
                // are dropped.
                curNodeInfo.clear();
                reader.skip();
                curNodeInfo.setId(reader.getDouble(151));
                curNodeInfo.setType(10);
                break;

            case 13: // имя базы данных, завершает описание базы
                curNodeInfo.setName(reader.getAnsi());
                ExchangeNode curDNode = new ExchangeNode(curNodeInfo);
                curNodeInfo = new NodeRecord();
                _databaseNodes.addNode(curDNode);
                break;

            case 15: // действие при импорте данных
                int dataImportAction = reader.getInt();
                _settings.dataImportAction = ExchangeSettings.DataImportType.create( dataImportAction );
                break;

            case 16: // время изменения содержимого
                // Only the millisecond value of the date is stored.
                curNodeInfo.setModificationContentTime(reader.getDate().getTime());
                break;

            case 17: // идентификатор экспорта
                _exportId = reader.getDouble();
                break;

            case 18: // комментарий экспорта
                _comment = reader.getAnsi();
                break;

            case 19: // настройки аудита
                _containsAuditSetting = true;
                _settings.dataAuditAction = ExchangeSettings.DataAuditType.create( reader.getInt() );
                break;
                
            case 20: // минимальная версия клиента
                minClientVersion = reader.getUnsignedInt();
                info.clear();
                info.setNumber( minClientVersion );
                // A stored value of 0 means no minimum, and the check is skipped.
                if ( minClientVersion > 0 && clientVers.lessThen( info ) ) {
                    throw new InformException( "Для загрузки данного файла требуется клиент версии более " + VersionInfo.toString( info.toNumber() ) );
                }
                break;

            case 21:
                chuckCount = reader.getInt();
                // Any file that carries chunk counts needs at least the fixed server version in
                // MIN_PEX_SERVER_VERSION, whatever tag 22 says.
                if( serverVers.lessThen( checkServerVers ) ) {
                    throw new InformException( "Для загрузки данного файла требуется сервер версии более " + VersionInfo.toString( checkServerVers.toNumber() ) );
                }
                break;
                
            case 22: // минимальная версия сервера
                minServerVersion = reader.getUnsignedInt();
                info.clear();
                info.setNumber( minServerVersion );
                if ( minServerVersion > 0 && serverVers.lessThen( info ) ) {
                    throw new InformException( "Для загрузки данного файла требуется сервер версии более " + VersionInfo.toString( info.toNumber() ) );
                }
                break;

            case 23: // идентификатор пользователя, изменившего узел
                curNodeInfo.setModificationUserId( reader.getDouble() );
                break;
                
            case 24: // действие с глобальными константами
                _settings.importConstantsAction = ExchangeSettings.ImportConstantsAction.create( reader.getInt() );
                break;

            case 25: // перемещение узлов
                _settings.importMoveNodes = reader.getBoolean();
                break;

            case 26: // импорт только данных
                _settings.importOnlyData = reader.getBoolean();
                break;
                
            case 27:
                reader.skip();
                curNodeInfo.setReplNodeId(reader.getDouble(151));
                break;
            
            default:
                break;
            }
        }
    }

    /**
     * разбор результатов страниц экспортируемого пакета
     * 
     * @param content
     *            массив данных страниц
     * @throws IOException
     *             исключение загрузки данных страниц экспортного пакета
     */
    public void parseTreeFoldersBuffer(byte[] content) throws IOException {
        TaggedReader reader = new TaggedReader(content);
        NodeRecord nodeInfo = new NodeRecord();
        while (reader.next()) {
            switch (reader.getCurrentTag()) {
            case 1: // идентификатор папки
                // Each folder description starts with its id, so any half-read fields from before
                // are dropped here.
                nodeInfo.clear();
                reader.skip();
                nodeInfo.setId(reader.getDouble(151));
                break;

            case 2: // тип папки
                nodeInfo.setType(reader.getInt());
                break;

            case 3: // идентификатор родительской папки
                reader.skip();
                nodeInfo.setParentId(reader.getDouble(151));
                break;

            case 4: // имя папки, завершает описание папки
                nodeInfo.setName(reader.getAnsi());
                ExchangeNode node = new ExchangeNode(nodeInfo);
                // A fresh record is needed because the finished node keeps the old one.
                nodeInfo = new NodeRecord();
                _folders.addNode(node);
                break;
                
            case 5: // корень иерархии
                // The root id is nested in the same way as the other ids.
                reader.skip();
                _hierarchyRoot = reader.getDouble(151);
                break;

            case 16: // время изменения содержимого
                nodeInfo.setModificationContentTime(reader.getDate().getTime());
                break;

            default:
                break;
            }
        }
    }

    /**
     * Загрузка информации о страницах и узлах из pex-файла
     * 
     * @param zip
     *            pex-файл
     * @throws IOException
     *             исключение загрузки данных узлов дерева процесса
     */
    public void loadNodesFromPex(ZipFile zip, ServerSideHost host) throws IOException {
        // The metadata must be parsed before the folders, and both before buildTree, so the tree
        // is built from complete node and folder lists.
        String pexMetadataEntry = getPexMetadataEntryName(zip);
        
        ZipEntry entry = zip.getEntry(pexMetadataEntry);
        // If the entry is missing, getEntry returns null and the stream cannot be opened; the
        // stream is also not closed if reading it fails.
        InputStream stream = zip.getInputStream(entry);
        byte[] fileData = readZipInputStreamData(stream);
        stream.close();
        parseFileDataBuffer(fileData, host);
        
        // The folder list always comes from the fixed entry name ".TreeFolders".
        entry = zip.getEntry(".TreeFolders");
        stream = zip.getInputStream(entry);
        byte[] treeFolder = readZipInputStreamData(stream);
        stream.close();
        parseTreeFoldersBuffer(treeFolder);
        
        buildTree();
        // The tree is marked as built only after both entries have been parsed without an
        // exception.
        _isBuild = true;
    }


    /**
     * Чтение данных из zip-файла
     * @param is поток
     * @return массив байт
     * @throws IOException
     */
    private byte[] readZipInputStreamData( InputStream is ) throws IOException {
        byte[] data = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int n = 0;
        byte[] buf = new byte[4096];
        try {
            // read returns -1 at end of stream, and a 0-byte read simply loops again.
            while ((n = is.read(buf)) > -1) {
                output.write(buf, 0, n);
            }
            data = output.toByteArray();
        } finally {
            output.close();
        }
        
        return data;
    }

}
