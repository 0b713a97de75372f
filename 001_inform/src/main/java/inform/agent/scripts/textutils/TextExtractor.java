package inform.agent.scripts.textutils;

import inform.adt.IO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.ooxml.extractor.ExtractorFactory;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Recognizes the format of a document by its content and extracts its plain text: PDF through
 * PDFBox, RTF through the JDK, Office documents through POI.
 */
public class TextExtractor
{
	public enum DOCUMENT_FORMAT
	{
		PDF(1), DOCX(2), XLS(3), XLSX(4), PPTX(5), RTF(6);

		private final int typeId;

		DOCUMENT_FORMAT(int typeId)
		{
			this.typeId = typeId;
		}

		public int getTypeId()
		{
			return typeId;
		}
	}

	private final byte[] data;
	private DOCUMENT_FORMAT format;
	private boolean determined;

	public TextExtractor(byte[] data)
	{
		this.data = data;
	}

	public TextExtractor(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IO.transfer(in, out);
			data = out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The format of the document, null when it is not one of DOCUMENT_FORMAT.
	 */
	public DOCUMENT_FORMAT getFormat() throws IOException
	{
		if (!determined)
		{
			format = determine();
			determined = true;
		}
		return format;
	}

	public String extractText() throws Exception
	{
		DOCUMENT_FORMAT f = getFormat();
		if (f == null)
			throw new IOException("Формат документа не распознан");
		switch (f)
		{
			case PDF:
				try (PDDocument doc = PDDocument.load(data))
				{
					return new PDFTextStripper().getText(doc);
				}
			case RTF:
			{
				DefaultStyledDocument doc = new DefaultStyledDocument();
				new RTFEditorKit().read(new ByteArrayInputStream(data), doc, 0);
				return doc.getText(0, doc.getLength());
			}
			default:
				try (POITextExtractor extractor = ExtractorFactory.createExtractor(new ByteArrayInputStream(data)))
				{
					return extractor.getText();
				}
		}
	}

	private boolean startsWith(String magic)
	{
		byte[] m = magic.getBytes(StandardCharsets.ISO_8859_1);
		if (data == null || data.length < m.length)
			return false;
		for (int i = 0; i < m.length; i++)
			if (data[i] != m[i])
				return false;
		return true;
	}

	private DOCUMENT_FORMAT determine() throws IOException
	{
		if (startsWith("%PDF"))
			return DOCUMENT_FORMAT.PDF;
		if (startsWith("{\\rtf"))
			return DOCUMENT_FORMAT.RTF;
		if (startsWith("PK\u0003\u0004"))
		{
			// OOXML: the main part tells the kind of the package
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data)))
			{
				for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				{
					String name = e.getName();
					if (name.startsWith("word/"))
						return DOCUMENT_FORMAT.DOCX;
					if (name.startsWith("xl/"))
						return DOCUMENT_FORMAT.XLSX;
					if (name.startsWith("ppt/"))
						return DOCUMENT_FORMAT.PPTX;
				}
			}
			return null;
		}
		if (startsWith("\u00D0\u00CF\u0011\u00E0\u00A1\u00B1\u001A\u00E1"))
		{
			// OLE2: only Excel workbooks have a text extractor in the libraries at hand
			try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(data)))
			{
				if (fs.getRoot().hasEntry("Workbook") || fs.getRoot().hasEntry("Book"))
					return DOCUMENT_FORMAT.XLS;
			}
		}
		return null;
	}
}
