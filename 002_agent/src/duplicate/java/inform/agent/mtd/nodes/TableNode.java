/*
 * Keeps a table metadata node's stored content in step with the physical database table.
 * setContent takes the content barrier lock and then calls setContentEx. setContentEx parses the
 * new content into a TableDescriptor and stores it, restructuring the table first when needed. It
 * then rebuilds the content attribute (tag 1 holds the modification time, tag 2 the table subtype)
 * and clears the cached descriptor, so getDescriptor rebuilds it lazily from the stored content.
 * replaceDependencies rewrites either the DSL text or the tagged binary content, and it sets the
 * cached descriptor that replaceTagDependencies reads.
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
import inform.agent.ServerSideHost;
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
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.mtd.obj.table.DTable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;

public class TableNode extends BasicNode {

	@Override
	public boolean needCreateContentAttr() {
		// A null attribute means it has not been built yet, for example before the first
		// setContentEx on this node.
		return this.contentAttr == null;
	}

	public TableNode(NodeRecord rec) {
		super(rec);
	}

	@Override
	public int getRecordCount() {
		try {
			TableDescriptor td = getDescriptor();
			if (td == null) {
				return super.getRecordCount();
			}

			// The count is read from the live table, so it reflects the rows actually stored
			// rather than anything kept in the metadata.
			DatabaseConnection conn = td.getDatabaseDescriptor().connect(null, "TableNode::getRecordCount");
			try {
				StringBuilder sb = new StringBuilder("SELECT count(*) FROM ");
				// The connection's descriptor writes the raw table name in its own form instead of
				// the name being pasted into the SQL as is.
				conn.getDescriptor().appendTableRawName(td.getRawName(), sb);
				PreparedStatement ps = conn.prepareStatement(sb.toString());
				try {
					ResultSet rs = ps.executeQuery(null);
					try {
						if (rs.next()) {
							return rs.getInt(1);
						}
					} finally {
						rs.close();
					}
				} finally {
					ps.close();
				}
			} finally {
				conn.close();
			}

			// Reached only when the count query returns no row.
			return 0;
		} catch (Throwable ex) {
			// Any failure, from connecting through reading the result, is logged and answered with
			// the base class count instead of being thrown.
			Core.logger.error(null, ex);
			return super.getRecordCount();
		}
	}

	private void _setContent(byte[] content, String dslContent, ModifyNodeArg arg) throws InformException, SQLException {
		super.setContent(content, dslContent, arg);
		// Dependency data for this table is invalidated only after the new content is stored, so
		// it is rebuilt from the new version.
		TableDirectoryDependencis.invalidate(getId());
	}

	private void _setContent_restruct(byte[] content, String dslContent, ModifyNodeArg arg, TableDescriptor nd, boolean skipIndexes)
			throws InformException, SQLException {
		boolean skipRestructure = false;
		// Virtual tables and tables with database id 0 have no physical table to alter, so only
		// the content is stored.
		if (nd.getKind() == TableDescriptor.Kind.VIRTUAL || nd.getDbId() == 0) {
			skipRestructure = true;
		} else {
			DatabaseDescriptor db = nd.getDatabaseDescriptor();
			// Tables in external databases, and external tables whose structure is not managed,
			// are also never altered.
			if (db.isExternal() || nd.getKind() == TableDescriptor.Kind.EXTERNAL && !nd.isExternalStructureManaged()) {
				skipRestructure = true;
			}
		}

		if (skipRestructure) {
			_setContent(content, dslContent, arg);
		} else {
			Restructure.Progress progress = new Restructure.Progress.FromSSHost(arg.ssHost);
			progress.progress("реструктуризация таблицы");

			// od still describes the old content, because the cached descriptor is not cleared
			// until setContentEx finishes; updateStructure diffs nd against it.
			TableDescriptor od = getDescriptor();

			DatabaseConnection conn = nd.getDatabaseDescriptor().connect(arg.ssHost, "TableNode::_setContent_restruct");
			try {
				DbScheme scheme = conn.openScheme();
				Statement stmt = conn.createStatement();
				Restructure.Context context = new Restructure.Context(null, scheme, stmt, Restructure.DDL_LOGGER, Restructure.Strategy.UPDATE, progress);
				try {
					// The content is stored between the structure update and the index rebuild,
					// and everything is committed together only after both steps succeed.
					IntegerSet droppedIndexes = Restructure.updateStructure(context, nd, od);
					_setContent(content, dslContent, arg);
					// A null set from updateStructure skips the index rebuild, as does the
					// skipIndexes flag.
					if (!skipIndexes && droppedIndexes != null) {
						Restructure.restructureIndices(context, nd, od, droppedIndexes);
					}
					conn.commit();
				} finally {
					stmt.close();
				}
			} finally {
				conn.close();
			}
		}
	}

	/**
	 * Builds the same attribute bytes as setContentEx, but from explicit arguments and without
	 * reading or changing any node.
	 */
	public static byte[] generateContentAttr(double nodeId, String nodeName, double dateTime, byte[] content, String dslContent) {
		TableDescriptor nd = new TableDescriptor(nodeId, nodeName, content, dslContent);
		ByteArrayOutputStream content_stream = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(content_stream);
		try {
			out.putDouble(1, dateTime);
			writeContentAttr(out, nd);
			out.flush();
		} catch (IOException ex) {
			throw InformException.wrap(ex);
		}
		return content_stream.toByteArray();
	}

	@Override
	public void setContent(byte[] binContent, String dslContent, ModifyNodeArg arg)throws InformException, SQLException
	{
		// The barrier lock is taken with the caller's content stamp before any content is written.
		MetadataNodeReader.lockContentBarrier(arg.ssContext, this.getId(), arg.contentStamp, arg.connector.connection());
		this.setContentEx(binContent, dslContent, arg, false);
	}
	
	public void setContentEx(byte[] content, String dslContent, ModifyNodeArg arg, boolean skipIndexes) throws InformException, SQLException {
		TableDescriptor nd = new TableDescriptor(this.getId(), this.getName(), content, dslContent);
		// Table links are checked before anything is stored or restructured, so a failing check
		// leaves the node unchanged.
		nd.checkTableLinks();

		// With SkipRestructureIfUnchanged on and identical content bytes, the content is only
		// stored. A descriptor for which urawnamed() is true also skips restructuring.
		if (!nd.urawnamed() && (!Ini.SkipRestructureIfUnchanged || !Arrays.equals(content, getContent()))) {
			this._setContent_restruct(content, dslContent, arg, nd, skipIndexes);
		} else {
			this._setContent(content, dslContent, arg);
		}

		ByteArrayOutputStream content_stream = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(content_stream);
		try {
			// contentModificationTime is in Unix time and is converted to the DateTime double form
			// used in tag 1.
			double dateTime = DateTime.fromUnixTime(arg.contentModificationTime);
			out.putDouble(1, dateTime);
			writeContentAttr(out, nd);
			out.flush();
		} catch (IOException ex) {
			throw InformException.wrap(ex);
		}
		this.contentAttr = content_stream.toByteArray();
		this.setContentAttrModified();
		// Clearing the cache makes the next getDescriptor parse the content just stored.
		this.descriptor = null;
	}

	public TableDescriptor getDescriptor() throws InformException {
		if (descriptor == null) {
			NodeContent content = getNodeContent(this.getPinId(), false);
			descriptor = new TableDescriptor(getId(), getName(), content.content, content.dslContent);
		}
		return descriptor;
	}

	@Override
	protected void replaceTagDependencies(TaggedReader tag, TaggedWriter out, Correlations dependencies) throws IOException, InformException {
		// Tag 23 is dropped from the output unless the cached descriptor is an external table;
		// every other tag goes to the base class.
		if (tag.getCurrentTag() != 23 || (descriptor != null && descriptor.getKind() == TableDescriptor.Kind.EXTERNAL)) {
			super.replaceTagDependencies(tag, out, dependencies);
		}
	}

	// в строковом контенте у всех таблиц, кроме внешних, rawName заменяется на пустую строку
	@Override
	public GenericNodeContent replaceDependencies(Correlations dependencies, ServerSideHost ssHost, byte[] content, String dslContent)
			throws InformException {
		assert this.status != null;
		// DSL content is refactored so that each table that is not external gets an empty raw
		// name, and only DSL is returned.
		if (!Strings.isVoid(dslContent)) {
			try {
				dslContent = DslRuntime.doRefactoring(ssHost, getId(), getType(), getName(), dslContent, item -> {
					if (item instanceof DTable) {
						DTable table = (DTable) item;
						if (table.kind.getValue() != TableDescriptor.Kind.EXTERNAL.toInt()) {
							table.rawName.setValue("");
							return true;
						}
					}
					return false;
				});

				return new BasicNode.GenericNodeContent(null, dslContent);
			} catch (Exception e) {
				throw InformException.wrap(e);
			}
		}

		// Binary content without tag 150 is returned unchanged.
		if (!TaggedReader.containsTag(150, content)) {
			return new BasicNode.GenericNodeContent(content, dslContent);
		}

		// The descriptor is cached before the tag loop because replaceTagDependencies reads its
		// kind to decide whether tag 23 is kept.
		descriptor = new TableDescriptor(getId(), getName(), content, dslContent);

		TaggedReader in = new TaggedReader(new ByteArrayInputStream(content), content.length);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(result);
		try {
			while (in.next()) {
				replaceTagDependencies(in, out, dependencies);
			}
			out.flush();
		} catch (IOException ex) {
			throw InformException.wrap(ex);
		}

		// The result carries only the rewritten binary content; the DSL part is null.
		return new BasicNode.GenericNodeContent(result.toByteArray(), null);
	}

	@Override
	protected boolean writeContentAttr(TaggedWriter out) throws InformException, IOException {
		TableDescriptor descriptor;
		try {
			descriptor = getDescriptor();
		} catch (InformException ex) {
			// If the descriptor cannot be built, the error is logged and false is returned without
			// writing any attribute.
			Core.logger.error(null, this.contentAttr);
			return false;
		}
		return writeContentAttr(out, descriptor);
	}

	private static boolean writeContentAttr(TaggedWriter out, TableDescriptor descriptor) throws IOException {
		if (descriptor.isHasPeriodicStorage()){
			// Periodic storage overrides the kind and writes subtype 4.
			out.putInt32(2, 4);
		}
		else{
			TableDescriptor.Kind kind = descriptor.getKind();
			out.putInt32(2, kind.getSubType());
		}

		return true;
	}

	/**
	 * Cached parse of the stored content, filled lazily by getDescriptor and reset by
	 * setContentEx.
	 */
	private TableDescriptor descriptor;
}
