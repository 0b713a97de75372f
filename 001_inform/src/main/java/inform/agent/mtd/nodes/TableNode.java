/*
 * A metadata node for a database table whose binary content is parsed into a TableDescriptor.
 * Setting content checks the table links, decides whether the physical table must be restructured,
 * stores the content, invalidates TableDirectoryDependencis for this id, rebuilds a small content
 * attribute holding a timestamp and a subtype, and clears the cached descriptor so that
 * getDescriptor parses again. getRecordCount asks the database for the row count directly and
 * falls back to the base count. Dependency replacement rewrites the content only when it contains
 * tag 150.
 */
package inform.agent.mtd.nodes;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.db.TableDescriptor;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.db.connect.DatabaseDescriptor;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSet;
import inform.agent.db.connect.Statement;
import inform.agent.db.schema.DbScheme;
import inform.agent.db.schema.Restructure;
import inform.agent.mtd.MetadataNodeReader;
import inform.agent.mtd.NodeRecord;
import inform.agent.mtd.TableDirectoryDependencis;
import inform.common.Empty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;

/** Точка таблицы
  */
public class TableNode extends BasicNode {

	public TableNode(NodeRecord record) {
		super(record);
	}

	@Override
	public boolean needCreateContentAttr() {
		// The content attribute needs to be created only while it has not been built or loaded
		// yet.
		return contentAttr == null;
	}

	@Override
	public int getRecordCount() {
        // Any Throwable from parsing, connecting or querying is logged and the base count is
        // returned, so this method never throws. The result set, statement and connection are
        // closed in reverse order of opening.
        try {
    		TableDescriptor data = getDescriptor();
            if (data == null)
                return super.getRecordCount();
    		DatabaseConnection connection = data.getDatabaseDescriptor().connect(null, "TableNode::getRecordCount");
    		try {
    			StringBuilder sql = new StringBuilder("SELECT count(*) FROM ");
    			connection.getDescriptor().appendTableRawName(data.getRawName(), sql);
    			PreparedStatement statement = connection.prepareStatement(sql.toString());
    			try {
    				ResultSet resultSet = statement.executeQuery(null);
    				try {
    					resultSet.next();
    					return resultSet.getInt(1);
    				} finally {
    					resultSet.close();
    				}
    			} finally {
    				statement.close();
    			}
    		} finally {
    			connection.close();
    		}
        }
        catch (Throwable ex) {
            Core.logger.error(null, ex);
        }
        return super.getRecordCount();
	}

	private void _setContent(byte[] content, ModifyNodeArg arg) throws InformException, SQLException {
		// Every content store in this class passes through here, so dependency invalidation always
		// follows the store.
		super.setContent(content, arg);
		TableDirectoryDependencis.invalidate(getId());
	}

	private void _setContent_restruct(byte[] content, ModifyNodeArg arg, TableDescriptor data, boolean strict) throws InformException, SQLException {
		boolean skip;
		// Restructuring is skipped for virtual tables, tables with database id 0, tables in an
		// external database, and external tables whose structure is not managed; these only store
		// the content.
		if (data.getKind() == TableDescriptor.Kind.VIRTUAL || data.getDbId() == 0)
			skip = true;
		else {
			DatabaseDescriptor db = data.getDatabaseDescriptor();
			if (db.isExternal())
				skip = true;
			else
				skip = data.getKind() == TableDescriptor.Kind.EXTERNAL && !data.isExternalStructureManaged();
		}
		if (skip) {
			_setContent(content, arg);
			return;
		}
		Restructure.Progress progress = new Restructure.Progress.FromSSHost(arg.ssHost);
		progress.progress("реструктуризация таблицы");
		// The previous descriptor is read before the new content is stored, so updateStructure can
		// compare the old structure with the new one.
		TableDescriptor prev = getDescriptor();
		DatabaseConnection connection = data.getDatabaseDescriptor().connect(arg.ssHost, "TableNode::_setContent_restruct");
		try {
			DbScheme scheme = connection.openScheme();
			Statement statement = connection.createStatement();
			try {
				// The structure is changed before the content is stored, and the commit comes only
				// after the content and the optional index pass; an exception skips the commit
				// while the finally blocks still close the statement and connection.
				IntegerSet restructure = Restructure.updateStructure(null, scheme, statement, data, prev, Restructure.DDL_LOGGER, Restructure.Strategy.UPDATE, progress);
				_setContent(content, arg);
				// Indices are rebuilt only when not strict and updateStructure returned a set to
				// work on.
				if (!strict && restructure != null)
					Restructure.restructureIndices(null, scheme, statement, data, prev, Restructure.DDL_LOGGER, Restructure.Strategy.UPDATE, restructure, progress);
				connection.commit();
			} finally {
				statement.close();
			}
		} finally {
			connection.close();
		}
	}

	/**
	 * Builds the same attribute layout as setContentEx: tag 1 holds the timestamp and tag 2 the
	 * subtype from writeContentAttr.
	 */
	public static byte[] generateContentAttr(double node_id, double datetime, byte[] content) {
		TableDescriptor data = new TableDescriptor(node_id, content);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(out);
        try {
            writer.putDouble(1, datetime);
			writeContentAttr(writer, data);
			writer.flush();
        }
        catch (IOException ex) {
            throw InformException.wrap(ex);
        }
        return out.toByteArray();
	}

	@Override
	public void setContent(byte[] content, ModifyNodeArg arg) throws InformException, SQLException {
		// The content barrier is locked before anything is parsed or stored, and strict is false,
		// so indices are rebuilt when needed.
		MetadataNodeReader.lockContentBarrier(arg.ssContext, getId(), arg.contentStamp, arg.connector.connection());
		setContentEx(content, arg, false);
	}

	public void setContentEx(byte[] content, ModifyNodeArg arg, boolean strict) throws InformException, SQLException {
		TableDescriptor data = new TableDescriptor(getId(), content);
		data.checkTableLinks();
		// Restructuring runs only when the descriptor is not urawnamed and, with
		// SkipRestructureIfUnchanged on, the new bytes differ from the stored content.
		if (data.urawnamed())
			_setContent(content, arg);
		else if (Ini.SkipRestructureIfUnchanged && Arrays.equals(content, getContent()))
			_setContent(content, arg);
		else
			_setContent_restruct(content, arg, data, strict);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(out);
        try {
            writer.putDouble(1, DateTime.fromUnixTime(arg.contentModificationTime));
			writeContentAttr(writer, data);
			writer.flush();
        }
        catch (IOException ex) {
            throw InformException.wrap(ex);
        }
        contentAttr = out.toByteArray();
		setContentAttrModified();
		// Clearing the cache makes the next getDescriptor parse the new content.
		descriptor = null;
	}

	private TableDescriptor descriptor;

	public TableDescriptor getDescriptor() throws InformException {
		if (descriptor == null)
			descriptor = new TableDescriptor(getId(), getContent(), true);
		return descriptor;
	}

	@Override
	protected void replaceTagDependencies(TaggedReader in, TaggedWriter out, Correlations dependencies) throws IOException, InformException {
		// Tag 23 goes to the base replacement only when the cached descriptor is external;
		// otherwise this method returns without handing the tag on.
		if (in.getCurrentTag() == 23)
		{
			if (descriptor == null || descriptor.getKind() != TableDescriptor.Kind.EXTERNAL)
				return;
		}
		super.replaceTagDependencies(in, out, dependencies);
	}

	@Override
	public byte[] replaceDependencies(Correlations dependencies, byte[] content) throws InformException {
		assert(status!=null);
        // Content without tag 150 is returned as the same array.
        if (!TaggedReader.containsTag(150, content))
            return content;
		// The descriptor is refreshed from the incoming content first, so the tag 23 check in
		// replaceTagDependencies sees the new kind.
		descriptor = new TableDescriptor(getId(), content, true);
		TaggedReader in = new TaggedReader(new ByteArrayInputStream(content));
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		try
		{
			while (in.next())
				replaceTagDependencies(in, out, dependencies);
			out.flush();
			return result.toByteArray();
		}
		catch (IOException ex)
		{
			throw InformException.wrap(ex);
		}
	}

    @Override
    protected boolean writeContentAttr(TaggedWriter out) throws InformException, IOException
    {
        TableDescriptor data;
        try
        {
            data = getDescriptor();
        }
        catch (InformException _ex)
        {
            // A parse failure is logged together with the current content attribute and reported
            // as false instead of being thrown.
            Core.logger.error(null, contentAttr);
            return false;
        }
        return writeContentAttr(out, data);
    }

	private static boolean writeContentAttr(TaggedWriter out, TableDescriptor data) throws IOException {
		// Periodic storage always gives subtype 4 whatever the kind; other tables use their kind's
		// subtype.
		if (data.isHasPeriodicStorage())
			out.putInt32(2, 4);
		else {
			TableDescriptor.Kind kind = data.getKind();
			out.putInt32(2, kind.getSubType());
		}
		return true;
	}

	/**
	 * Sets new content on the modifiable copy of the table without restructuring it (the caller
	 * has brought the table in line already). The metabase keeps binary content only, so DSL
	 * text without binary content is refused.
	 */
	public void internalSetModifiedContent(byte[] binContent, String dslContent, ModifyNodeArg arg) throws InformException, SQLException {
		if (binContent == null) {
			if (!Strings.isVoid(dslContent))
				throw new InformException("Содержимое таблицы " + toLogString() + " в виде текста DSL не поддерживается метабазой");
			binContent = Empty.byteArray;
		}
		// The lock uses this node's id, but the content, attribute and cache reset go to the
		// modifiable copy; unlike setContentEx, table links are not checked and no restructuring
		// is done.
		TableNode node = arg.modifyNode(this);
		MetadataNodeReader.lockContentBarrier(arg.ssContext, getId(), arg.contentStamp, arg.connector.connection());
		node._setContent(binContent, arg);
		node.contentAttr = generateContentAttr(getId(), DateTime.fromUnixTime(arg.contentModificationTime), binContent);
		node.setContentAttrModified();
		node.descriptor = null;
	}

}
