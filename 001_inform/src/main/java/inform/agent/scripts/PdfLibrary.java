/*
 * Provides the script-level "Pdf" object, whose openPdfDocument chooses a PdfDocument overload by
 * the argument's runtime type. A string is treated as a file name; a BinaryObject or a
 * DatasourceField is passed on as is. Any other value, including null, raises InformException with
 * the offending type's name, or "null", in the message.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.agent.scripts.pdf.PdfDocument;
import inform.common.SmartScriptableObject;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

public class PdfLibrary extends SmartScriptableObject {
	private static final String MESSAGE_BADTYPE = "Невозможно прочитать PDF-документ из объекта с типом '%s'. "
			+ "Передаваемый аргумент должен быть бинарным объектом, полем таблицы (с типом Blob или BlobFile) или строкой с именем файла.";

	public PdfLibrary(Scriptable scope) {
		// Attaches the object to the given script scope.
		this.setParentScope(scope);
	}

	@Override
	public String getClassName() {
		return "Pdf";
	}

	@FunctionTag
	public PdfDocument openPdfDocument(Object dataSource) throws IOException {
		if (dataSource instanceof String)
			return PdfDocument.openPdfDocument(this, (String) dataSource);
		else if (dataSource instanceof BinaryObject)
			return PdfDocument.openPdfDocument(this, (BinaryObject) dataSource);
		else if (dataSource instanceof DatasourceField)
			return PdfDocument.openPdfDocument(this, (DatasourceField) dataSource);

		throw new InformException(String.format(MESSAGE_BADTYPE, //
				dataSource == null ? "null" : dataSource.getClass().getName()));
	}
}
