/*
 * Provides script text utilities under the class name Text: Base64 and charset conversion between
 * strings and BinaryObject, FreeMarker template rendering, and document format detection and text
 * extraction through TextExtractor. Template rendering wraps the model with a shared RhinoWrapper
 * subclass, which lets templates format script Date objects as date-times. One private helper
 * turns binary arguments and Blob or file fields into a TextExtractor, and both determineFormat
 * and extractText use it. The constructor publishes every TextExtractor document format as a named
 * constant holding the same id that determineFormat returns.
 */
package inform.agent.scripts;

import freemarker.core.Environment;
import freemarker.ext.rhino.RhinoWrapper;
import freemarker.ext.util.ModelFactory;
import freemarker.template.ObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateDateModel;
import freemarker.template.TemplateModel;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.scripts.textutils.TextExtractor;
import inform.common.Base64BinString;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

import org.mozilla.javascript.NativeDateHelper;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class TextLibrary extends SmartScriptableObject
{
	/**
	 * FreeMarker wrapper that presents Rhino Date objects as date-time models and leaves every
	 * other class to the standard Rhino wrapping.
	 */
	private static class AsmoRhinoWrapper extends RhinoWrapper
	{
		static class DateModel implements TemplateDateModel
		{
			final java.util.Date date;

			DateModel(java.util.Date date)
			{
				this.date = date;
			}

			@Override
			public java.util.Date getAsDate()
			{
				return date;
			}

			@Override
			public int getDateType()
			{
				return DATETIME;
			}
		}

		static final ModelFactory DATE_FACTORY = new ModelFactory()
		{
			@Override
			public TemplateModel create(Object object, ObjectWrapper wrapper)
			{
				// The script date's Unix time is turned into a java.util.Date, so templates see
				// the same instant, formatted by the settings in transform.
				return new DateModel(new java.util.Date(NativeDateHelper
						.toUnixTime((ScriptableObject) object)));
			}
		};

		@Override
		protected ModelFactory getModelFactory(Class clazz)
		{
			if (NativeDateHelper.NATIVE_DATE_CLASS.isAssignableFrom(clazz))
			{
				return DATE_FACTORY;
			}
			return super.getModelFactory(clazz);
		}
	}

	private static Object _WRAPPER;

	/**
	 * Created on first use and then reused for every transform call.
	 */
	static Object WRAPPER()
	{
		if (_WRAPPER == null)
		{
			_WRAPPER = new AsmoRhinoWrapper();
		}
		return _WRAPPER;
	}

	public TextLibrary(Scriptable scope)
	{
		setParentScope(scope);

		for (TextExtractor.DOCUMENT_FORMAT type : TextExtractor.DOCUMENT_FORMAT
				.values())
		{
			putConstProperty(this, type.name(), type.getTypeId());
		}

	}

	@Override
	public String getClassName()
	{
		return "Text";
	}

	@FunctionTag
	public String binaryToBase64(Object arg)
	{
		if (arg instanceof BinaryObject)
		{
			BinaryObject binObj = (BinaryObject) arg;
			return Base64BinString.Encode(binObj.getInternalBuffer(),
					binObj.getSize());
		} else
		{
			return "";
		}
	}

	@FunctionTag
	public BinaryObject base64ToBinary(Object arg)
	{
		if (arg instanceof String)
		{
			return new BinaryObject(Base64BinString.Decode((String) arg));
		}
		return null;
	}

	@FunctionTag
	public String binaryToString(BinaryObject arg, Object codepage)
	{
		// Without a string codepage the bytes are decoded as TaggedWriter.ANSI, and an unknown
		// charset name makes Charset.forName throw. Only the first getSize bytes are decoded.
		Charset cp = codepage instanceof String ? Charset.forName((String) codepage)
				: TaggedWriter.ANSI;
		return new String(arg.getInternalBuffer(), 0, arg.getSize(), cp);
	}

	@FunctionTag
	public BinaryObject stringToBinary(Object str, Object codepage)
	{
		if (str instanceof String)
		{
			Charset cp = codepage instanceof String ? Charset
					.forName((String) codepage) : TaggedWriter.ANSI;
			return new BinaryObject(((String) str).getBytes(cp));
		}
		return null;
	}

	@FunctionTag
	public String transform(String template, Object model) throws Throwable
	{
		Template tmpl = new Template(null, new StringReader(template), null);
		// Uses the shared wrapper so script Date values in the model can be printed with the date
		// settings below.
		tmpl.setObjectWrapper((ObjectWrapper)WRAPPER());
		StringWriter result = new StringWriter(template.length());
		Environment env = tmpl.createProcessingEnvironment(model, result);
		// Dates print day first with dots and times use a 24-hour clock; date-only and time-only
		// values get the matching part of the pattern.
		env.setDateTimeFormat("dd.MM.yyyy HH:mm:ss");
		env.setDateFormat("dd.MM.yyyy");
		env.setTimeFormat("HH:mm:ss");
		env.process();
		return result.toString();
	}

	/**
	 * Returns null for a null argument or for a Blob field without data, and throws IOException
	 * for unsupported arguments. Otherwise it builds the extractor from bytes or from a file
	 * stream.
	 */
	private TextExtractor createTextExtractor(Object arg) throws IOException
	{
		if(arg == null){
			return null;
		}
		
		if (arg instanceof BinaryObject)
		{
			// Only the first getSize bytes are passed, never the spare capacity.
			BinaryObject binObj = (BinaryObject) arg;
			return new TextExtractor(Arrays.copyOf(binObj.getInternalBuffer(), binObj.getSize()));
		} else if (arg instanceof DatasourceField)
		{
			DatasourceField field = (DatasourceField) arg;
			switch (field.getDataType())
			{
				case BLOB:
				{
					BinaryObject binary = ((BlobField) field).getAsBinary();
					// A Blob field that holds no binary yields null rather than an error.
					return binary == null ? null : new TextExtractor(binary.getInternalBuffer());
				}
				case FILE:
				{
					// File fields are read through a newly opened stream, and a missing stream
					// yields null.
					InputStream is = ((BlobFileField) field).openFileStream();
					return is == null ? null : new TextExtractor(is);
				}
			}
		}
		// Reached for any other argument type and for fields that are neither BLOB nor FILE.
		throw new IOException(MESSAGE_UNKNOWNDATATYPE);
	}

	@FunctionTag
	public Integer determineFormat(Object arg) throws IOException
	{
		TextExtractor textExtractor = createTextExtractor(arg);
		if(textExtractor == null){
			return null;
		}
		TextExtractor.DOCUMENT_FORMAT format = textExtractor.getFormat();
		// Null when the extractor does not recognise the format; otherwise the id matches one of
		// the constants set in the constructor.
		return format == null ? null : format.getTypeId();
	}

	@FunctionTag
	public String extractText(Object arg) throws Exception
	{
		TextExtractor textExtractor = createTextExtractor(arg);
		// Null input gives null text instead of an error, while unsupported input still throws
		// from the helper.
		return textExtractor == null ? null : textExtractor.extractText();
	}

	/**
	 * The message says the argument must be a binary object or a table field of type Blob or
	 * BlobFile.
	 */
	private static final String MESSAGE_UNKNOWNDATATYPE = "Передаваемый аргумент должен быть бинарным объектом или полем таблицы с типом Blob или BlobFile";

}
