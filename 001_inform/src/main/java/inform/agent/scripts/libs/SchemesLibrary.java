/*
 * Exports a scheme stored in a record field as binary data in one of five formats. exportScheme
 * opens a connection manager for the call and loads the scheme through SchemesManager. It then
 * writes the scheme into memory with the writer chosen by the format code and returns the bytes as
 * a BinaryObject. The manager is released on every path, including a null result and exceptions.
 * The format codes are also put on the object as script constants.
 */
package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.schemes.DxfWriter;
import inform.agent.schemes.MifWriter;
import inform.agent.schemes.PdfWriter;
import inform.agent.schemes.Scheme;
import inform.agent.schemes.SchemesManager;
import inform.agent.schemes.SvgWriter;
import inform.agent.schemes.VsdxWriter;
import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

/**
 * Script library "Schemes": exports a scheme kept in a blob field of a record to DXF, SVG, PDF,
 * MIF or VSDX (format codes as in SchemeExportRequest).
 */
public class SchemesLibrary extends SmartScriptableObject
{
	public static final int DXF = 1;
	public static final int SVG = 2;
	public static final int PDF = 3;
	public static final int MIF = 4;
	public static final int VSDX = 5;

	private final ServerSideHost ssHost;

	public SchemesLibrary(Scriptable scope, ServerSideHost ssHost)
	{
		this.ssHost = ssHost;
		setParentScope(scope);
		// The script constants carry the same values as the Java constants, so a script that
		// passes Schemes.PDF reaches the switch with 3.
		putConstProperty(this, "DXF", DXF);
		putConstProperty(this, "SVG", SVG);
		putConstProperty(this, "PDF", PDF);
		putConstProperty(this, "MIF", MIF);
		putConstProperty(this, "VSDX", VSDX);
	}

	@Override
	public String getClassName()
	{
		return "Schemes";
	}

	/**
	 * The scheme of the field of the record in the format given, null when the record has no
	 * scheme.
	 */
	@FunctionTag
	public BinaryObject exportScheme(double tableId, double recordId, int fieldId, int format) throws Exception
	{
		ConnectionManager dbMgr = ConnectionManager.create(ssHost, "Schemes.exportScheme");
		try
		{
			// Without a host, no script context is passed.
			Scheme scheme = SchemesManager.getScheme(ssHost == null ? null : ssHost.getSSContext(), dbMgr,
					tableId, recordId, fieldId, 0, false, true, null);
			// The format is checked only after a scheme is found, so an unknown format for a
			// record without a scheme returns null instead of throwing.
			if (scheme == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			switch (format)
			{
				case DXF: new DxfWriter(scheme).saveToStream(dbMgr, out); break;
				case SVG: new SvgWriter(scheme).saveToStream(dbMgr, out); break;
				case PDF: new PdfWriter(scheme).saveToStream(dbMgr, out); break;
				case MIF: new MifWriter(scheme).saveToStream(dbMgr, out); break;
				case VSDX: new VsdxWriter(scheme).saveToStream(dbMgr, out); break;
				default: throw new InformException("Неизвестный формат выгрузки схемы: " + format);
			}
			return new BinaryObject(out.toByteArray());
		}
		finally
		{
			dbMgr.release();
		}
	}
}
