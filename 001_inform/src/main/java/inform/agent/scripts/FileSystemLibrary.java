package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.DataFormat;
import inform.agent.scripts.zip.ZipReader;
import inform.agent.scripts.zip.ZipWriter;
import inform.common.SmartScriptableObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.zip.ZipOutputStream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Files of the server for scripts. Paths may start with a mount point name ("name:/rest", see
 * Core.mountfs). Text files are read and written in the given codepage, by default ANSI.
 */
public class FileSystemLibrary extends SmartScriptableObject
{
	public static final Charset DEFAULT_CHARSET = TaggedWriter.ANSI;

	/**
	 * A binary file opened by a script. Besides the script functions of the reader, Java code
	 * (a web response, a digest) reads it through read(byte[], int, int).
	 */
	public static class BinaryReader extends ScriptableBinaryFileReader
	{
		private final BufferedInputStream in;

		BinaryReader(Scriptable scope, BufferedInputStream in)
		{
			super(scope, in);
			this.in = in;
		}

		/**
		 * Up to length bytes; a negative count at the end of the file.
		 */
		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			return in.read(buffer, offset, length);
		}
	}

	/**
	 * A text file opened by a script. Besides the script functions of the reader, Java code (a
	 * web response) reads it through read(char[], int, int).
	 */
	public static class TextReader extends ScriptableTextFileReader
	{
		private final BufferedReader in;

		TextReader(Scriptable scope, BufferedReader in)
		{
			super(scope, in);
			this.in = in;
		}

		/**
		 * Up to length characters; a negative count at the end of the file.
		 */
		public int read(char[] buffer, int offset, int length) throws IOException
		{
			return in.read(buffer, offset, length);
		}
	}

	public FileSystemLibrary(Scriptable scope)
	{
		setParentScope(scope);
	}

	@Override
	public String getClassName()
	{
		return "FileSystem";
	}

	/**
	 * Java reads "UTF-16" ("unicode") without a byte order mark as big-endian, while such files
	 * of Windows are little-endian; the name is replaced by UTF-16LE.
	 */
	public static String resolveUtf16Trable(String charset)
	{
		// Both names match in any case. Other names pass unchanged, e.g. "UTF-16BE" stays
		// big-endian.
		if ("UTF-16".equalsIgnoreCase(charset) || "UNICODE".equalsIgnoreCase(charset))
			return "UTF-16LE";
		return charset;
	}

	/**
	 * The file extension of the image in content (png, gif, bmp, jpeg); empty when the format is
	 * not recognised.
	 */
	public static String getFileType(byte[] content)
	{
		DataFormat format = DataFormat.determine(content, 0, content.length);
		if (format == DataFormat.UNKNOWN)
			return "";
		// The part after the slash of the MIME type, e.g. "image/png" gives "png".
		return format.mime.substring(format.mime.indexOf('/')+1);
	}

	private static Charset charset(Object cs)
	{
		// A missing or non-string argument gives ANSI. An unknown name throws from
		// Charset.forName.
		return cs instanceof String ? Charset.forName(resolveUtf16Trable((String)cs)) : DEFAULT_CHARSET;
	}

	private static File file(String pathname)
	{
		// Every path goes through the mount points, so "name:/rest" maps to the mounted folder.
		return Core.mountfs.resolve(new File(pathname));
	}

	private static File existing(String pathname)
	{
		File f = file(pathname);
		// Gives the script a readable error instead of a Java file exception.
		if (!f.exists())
			throw new InformException("Файл \""+pathname+"\" не найден");
		return f;
	}

	@FunctionTag
	public boolean exists(String pathname)
	{
		return file(pathname).exists();
	}

	@FunctionTag
	public boolean isDirectory(String pathname)
	{
		return file(pathname).isDirectory();
	}

	@FunctionTag
	public double getSize(String pathname)
	{
		return existing(pathname).length();
	}

	@FunctionTag
	public Object getModified(String pathname)
	{
		return Context.getCurrentContext().newObject(getParentScope(), "Date",
			new Object[] {Double.valueOf(existing(pathname).lastModified())});
	}

	/**
	 * Names of the files and folders in the folder.
	 */
	@FunctionTag
	public Object list(String pathname)
	{
		String[] names = existing(pathname).list();
		// File.list gives null when the path is not a folder or cannot be read.
		if (names == null)
			throw new InformException("\""+pathname+"\" не является папкой");
		// Scripts get an array of plain strings; newArray takes Object[].
		return Context.getCurrentContext().newArray(getParentScope(), Arrays.copyOf(names, names.length, Object[].class));
	}

	/**
	 * Creates the folder with the missing folders above it.
	 */
	@FunctionTag
	public void createDirectory(String pathname) throws IOException
	{
		Files.createDirectories(file(pathname).toPath());
	}

	/**
	 * Deletes a file or an empty folder; false when there was nothing to delete.
	 */
	@FunctionTag
	public boolean deleteFile(String pathname) throws IOException
	{
		// A folder that is not empty makes Files.deleteIfExists throw instead of returning false.
		return Files.deleteIfExists(file(pathname).toPath());
	}

	@FunctionTag
	public void copy(String source, String dest) throws IOException
	{
		// The source must exist; an existing destination is overwritten.
		Files.copy(existing(source).toPath(), file(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@FunctionTag
	public void rename(String source, String dest) throws IOException
	{
		Files.move(existing(source).toPath(), file(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@FunctionTag
	public BinaryObject readBinaryFile(String pathname) throws IOException
	{
		return new BinaryObject(Files.readAllBytes(existing(pathname).toPath()));
	}

	@FunctionTag
	public void writeBinaryFile(String pathname, BinaryObject data, Object append) throws IOException
	{
		Files.write(file(pathname).toPath(), data.toByteArray(), openOptions(append));
	}

	@FunctionTag
	public String readTextFile(String pathname, Object cs) throws IOException
	{
		return new String(Files.readAllBytes(existing(pathname).toPath()), charset(cs));
	}

	@FunctionTag
	public void writeTextFile(String pathname, String text, Object cs, Object append) throws IOException
	{
		Files.write(file(pathname).toPath(), text.getBytes(charset(cs)), openOptions(append));
	}

	private static StandardOpenOption[] openOptions(Object append)
	{
		// Only a Boolean true appends; other truthy values such as 1 overwrite. CREATE makes a
		// missing file in both modes.
		if (Boolean.TRUE.equals(append))
			return new StandardOpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.APPEND};
		// TRUNCATE_EXISTING keeps a shorter new content from leaving the tail of the old file.
		return new StandardOpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE};
	}

	@FunctionTag
	public Object openTextFile(String pathname, Object cs) throws IOException
	{
		// The reader owns the open stream until the script closes it.
		return new TextReader(this, new BufferedReader(new InputStreamReader(new FileInputStream(existing(pathname)), charset(cs))));
	}

	@FunctionTag
	public Object openBinaryFile(String pathname) throws IOException
	{
		return new BinaryReader(this, new BufferedInputStream(new FileInputStream(existing(pathname))));
	}

	/**
	 * A ZIP archive read entry by entry.
	 */
	@FunctionTag
	public Object openZipFile(String pathname) throws IOException
	{
		return new ZipReader(pathname);
	}

	/**
	 * A new ZIP archive in the file, written entry by entry and closed by the script.
	 */
	@FunctionTag
	public Object createZipFile(String pathname) throws IOException
	{
		// FileOutputStream creates the file or empties an existing one before the first entry is
		// written.
		return new ZipWriter(new ZipOutputStream(new FileOutputStream(file(pathname))));
	}

	/**
	 * The extension of the image held by the binary object, empty when it is not an image.
	 */
	@FunctionTag
	public String fileType(BinaryObject data)
	{
		return getFileType(data.toByteArray());
	}
}
