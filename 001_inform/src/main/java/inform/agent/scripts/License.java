/*
 * Builds, signs, installs and checks licence keys. The licence fields are serialised into a tagged
 * content record (getContent writes it, loadContent reads it). generateKey signs those bytes with
 * EdDsa, using the key at ppkPath, then wraps content, signature and an optional install date in
 * an outer tagged record and encodes it as Base64. setLicenseContent, install and checkLicence
 * decode that outer record and verify the signature. They then load the fields, re-emit the key
 * with the current install date, or return a yes/no answer. Each parse overwrites the instance
 * fields, and licenseNo is always derived from a CRC64 of the content bytes.
 */
package inform.agent.scripts;

import inform.adt.DateTime;
import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TagVersionInfo;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.EdDsa;
import inform.agent.Ini;
import inform.agent.VersionInfo;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.util.Base64;

/**
 * One instance holds the fields of a single licence; every parse method resets and refills them,
 * so the object describes only the key most recently generated or read.
 */
@SuppressWarnings("unused")
public class License extends SmartScriptableObject
{
	/**
	 * Accepted by checkProductId. The chosen value is written under TAG_LICENCE_PRODUCT, and
	 * checkLicence compares it with the caller's productId.
	 */
	public static final int PRODUCT_ID_AM = 1;
	public static final int PRODUCT_ID_PHA = 2;
	public static final int PRODUCT_ID_AMCONSOLE = 3;
	public static final int PRODUCT_ID_PHX = 4;
	public static final int PRODUCT_ID_RE = 5;
	public static final int PRODUCT_ID_AVES = 6;
	public static final int PRODUCT_ID_METADATA = 7;
	public static final int PRODUCT_ID_CLIENT_V6 = 8;

	/**
	 * Values stored in licenceType; the field defaults to 0, so an unset or missing type counts as
	 * general.
	 */
	public static final int LICENCE_TYPE_GENERAL = 0;
	public static final int LICENCE_TYPE_DEMO = 1;
	public static final int LICENCE_TYPE_TRIAL = 2;

	/**
	 * Floor applied by effectiveClientLimit to any non-zero limit, and also embedded in the two
	 * trial texts below.
	 */
	public static final int MIN_CONNECTION_COUNT = 2;

	/**
	 * Built once at class load by concatenating MIN_CONNECTION_COUNT into the message.
	 */
	public static final String TRIAL_AGENT_LICENSE_TEXT = "Условно-бесплатная лицензия сервера.\r\n"
		+ "Ограничение подключений клиентов: " + MIN_CONNECTION_COUNT + " шт";
	public static final String TRIAL_METADATA_LICENSE_TEXT = "Условно-бесплатная лицензия базы данных.\r\n"
		+ "Ограничение подключений клиентов: " + MIN_CONNECTION_COUNT + " шт";

	//----------------------------------------------------------------------------------------------
	// Свойства
	//----------------------------------------------------------------------------------------------
	@PropertyTag
	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	@PropertyTag
	public int getProductCode()
	{
		return productCode;
	}

	public void setProductCode(int product)
	{
		productCode = product;
	}

	@PropertyTag
	public String getMinVersion()
	{
		// A value of 0 means no lower bound and is shown as an empty string; setMinVersion maps an
		// empty string back to 0, so the pair round-trips.
		if (minVersion == 0)
			return "";
		
		return TagVersionInfo.toString(minVersion);
	}

	public void setMinVersion(String minVersion)
	{
		// A void string clears the bound; anything else is parsed by TagVersionInfo into the
		// packed long that getContent writes.
		if (Strings.isVoid(minVersion))
			this.minVersion = 0;
		else
			this.minVersion = TagVersionInfo.fromString(minVersion);
	}

	@PropertyTag
	public String getMaxVersion()
	{
		// Same convention as getMinVersion: 0 means no upper bound.
		if (maxVersion == 0)
			return "";
		
		return TagVersionInfo.toString(maxVersion);
	}

	public void setMaxVersion(String maxVersion)
	{
		if (Strings.isVoid(maxVersion))
			this.maxVersion = 0;
		else
			this.maxVersion = TagVersionInfo.fromString(maxVersion);
	}

	/**
	 * Dates are doubles in the form DateTime produces; 0 means no bound, and such a field is left
	 * out of the signed content.
	 */
	@PropertyTag
	public double getMinProductDate()
	{
		return minProductDate;
	}

	public void setMinProductDate(double minProductDate)
	{
		this.minProductDate = minProductDate;
	}

	@PropertyTag
	public double getMaxProductDate()
	{
		return maxProductDate;
	}

	public void setMaxProductDate(double maxProductDate)
	{
		this.maxProductDate = maxProductDate;
	}

	@PropertyTag
	public double getMinLicenceDate()
	{
		return minLicenceDate;
	}

	public void setMinLicenceDate(double minLicenceDate)
	{
		this.minLicenceDate = minLicenceDate;
	}

	@PropertyTag
	public double getMaxLicenceDate()
	{
		return maxLicenceDate;
	}

	public void setMaxLicenceDate(double maxLicenceDate)
	{
		this.maxLicenceDate = maxLicenceDate;
	}
	
	/**
	 * The three checks compare licenceType with 2, 1 and 0; a loaded type outside 0..2 makes all
	 * three false.
	 */
	@PropertyTag
	public boolean isTrial()
	{
		return licenceType == LICENCE_TYPE_TRIAL;
	}
	
	@PropertyTag
	public boolean isDemo()
	{
		return licenceType == LICENCE_TYPE_DEMO;
	}
	
	@PropertyTag
	public boolean isGeneral()
	{
		return licenceType == LICENCE_TYPE_GENERAL;
	}

	/**
	 * These setters change only licenceType, which takes effect in the next generateKey.
	 */
	@FunctionTag
	public void setTrial()
	{
		licenceType = LICENCE_TYPE_TRIAL;
	}

	@FunctionTag
	public void setDemo()
	{
		licenceType = LICENCE_TYPE_DEMO;
	}

	@FunctionTag
	public void setGeneral()
	{
		licenceType = LICENCE_TYPE_GENERAL;
	}

	/**
	 * Set by getContent at generation time or by loadContent when a key is read; otherwise 0.
	 */
	@PropertyTag
	public double getSignDate()
	{
		return signDate;
	}
	
	@PropertyTag
	public String getNo()
	{
		// Null until a key is generated or parsed; every parse resets it first.
		return licenseNo;
	}

	@PropertyTag
	public String getPpk()
	{
		// Path of the signing key passed to EdDsa.createSignature; only generateKey uses it.
		return ppkPath;
	}
	
	public void setPpk(String ppkPath)
	{
		this.ppkPath = ppkPath;
	}

	@FunctionTag
	public String generateKey()
	{
		// getContent runs first: it validates the product and text and stamps signDate, so every
		// call signs fresh bytes. The signature covers exactly content.size() bytes of the
		// internal buffer, not the whole backing array.
		ByteArrayOutputStream content = getContent();
		byte[] signature = EdDsa.createSignature(ppkPath, content.internalBuffer(), content.size());

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		try
		{
			out.putRaw(TAG_LICENCE_FILE_CONTENT, content);
			out.putRaw(TAG_LICENCE_FILE_SIGNATURE, signature);
			// The install date is written only when non-zero, for example one left by an earlier
			// setLicenseContent. It sits in the outer record, outside the signed bytes.
			if (installDate != 0)
				out.putDouble(TAG_LICENCE_FILE_INSTALL_DATE, installDate);

			out.flush();
		}
		catch(Throwable e)
		{
			throw InformException.wrap(e);
		}

		// The number is computed from the same bytes that were signed, so parsing this key later
		// yields the same licence number.
		calcLicenseNo(content.internalBuffer(), content.size());
		byte[] bytes = data.toByteArray();

		Base64.Encoder encoder = Base64.getEncoder();
		String result = encoder.encodeToString(bytes);
		
		return result;
	}
	
	public void setLicenseContent(String licence)
	{
		// Resets per-key state so a value from a previously read key cannot survive if this key
		// lacks the tag.
		installDate = 0;
		licenseNo = null;
		byte[] content = null;		
		byte[] signature = null;
		
		Base64.Decoder decoder = Base64.getDecoder();
		// Invalid Base64 throws from the JDK decoder here, outside the try, so that error is not
		// wrapped with the licence message.
		byte[] bytes = decoder.decode(licence);
		
		ByteArrayInputStream data = new ByteArrayInputStream(bytes);
		TaggedReader in = new TaggedReader(data);
		try
		{
			while(in.next())
			{
				// Unknown tags are skipped. If content appears twice, the last copy wins and the
				// licence number is recomputed from it.
				switch (in.getCurrentTag())
				{
					case TAG_LICENCE_FILE_CONTENT:
						content = in.getRaw();
						calcLicenseNo(content, content.length);
						break;
						
					case TAG_LICENCE_FILE_SIGNATURE:
						signature = in.getRaw();
						break;

					case TAG_LICENCE_FILE_INSTALL_DATE:
						installDate = in.getDouble();
						break;
				}
			}
		}
		catch(Throwable e)
		{
			throw InformException.wrap(e, "Ключ активации не содержит лицензии. Выберите другой ключ.");
		}

		// Content and signature are both required; the install date is optional.
		if (content == null || signature == null)
			throw new InformException("Ключ активации не содержит лицензии. Выберите другой ключ.");			

		// The signature is checked on the raw content bytes before loadContent parses them into
		// fields.
		EdDsa.verifySignature(signature, signature.length, content, content.length);
		loadContent(content);
	}

	@PropertyTag
	public double getInstallDate()
	{
		return installDate;
	}

	@PropertyTag
	public int getClientLimit()
	{
		return clientLimit;
	}
	
	public void setClientLimit(int clientLimit)
	{
		this.clientLimit = clientLimit;
	}
	
	/**
	 * Picks the connection limit to enforce. Examples: clientLimit 5 gives 5; clientLimit 1 is
	 * raised to 2; clientLimit 0 falls back to Ini.MaxConnectionCount, and if that is also 0, 0 is
	 * returned unchanged.
	 */
	public int effectiveClientLimit()
	{
		int limit;
		
		if (clientLimit == 0)
			limit = Ini.MaxConnectionCount;
		else
			limit = clientLimit;
		
		if (limit != 0 && limit < MIN_CONNECTION_COUNT)
			return MIN_CONNECTION_COUNT;
		
		return limit;
	}
	
	/**
	 * Verifies a key, stamps the current time as its install date and returns the re-encoded key.
	 * Any install date already in the input is ignored. loadContent is not called, so only
	 * installDate and licenseNo change on this object.
	 */
	public String install(String licence)
	{
		installDate = 0;
		licenseNo = null;
		byte[] content = null;		
		byte[] signature = null;
		
		Base64.Decoder decoder = Base64.getDecoder();
		byte[] bytes = decoder.decode(licence);
		
		ByteArrayInputStream inputData = new ByteArrayInputStream(bytes);
		TaggedReader in = new TaggedReader(inputData);
		try
		{
			while(in.next())
			{
				switch (in.getCurrentTag())
				{
					case TAG_LICENCE_FILE_CONTENT:
						content = in.getRaw();
						break;
						
					case TAG_LICENCE_FILE_SIGNATURE:
						signature = in.getRaw();
						break;
				}
			}
		}
		catch(Throwable e)
		{
			throw InformException.wrap(e, "Ключ активации не содержит лицензии. Выберите другой ключ.");
		}

		if (content == null || signature == null)
			throw new InformException("Ключ активации не содержит лицензии. Выберите другой ключ.");			

		EdDsa.verifySignature(signature, signature.length, content, content.length);
		installDate = DateTime.currentDateTime();
		calcLicenseNo(content, content.length);
		
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		try
		{
			// The original signature is reused unchanged; it covers only the content bytes, so
			// adding the new install date does not invalidate it.
			out.putRaw(TAG_LICENCE_FILE_CONTENT, content);
			out.putRaw(TAG_LICENCE_FILE_SIGNATURE, signature);
			out.putDouble(TAG_LICENCE_FILE_INSTALL_DATE, installDate);
			out.flush();
		}
		catch(Throwable e)
		{
			throw InformException.wrap(e);
		}

		Base64.Encoder encoder = Base64.getEncoder();
		String result = encoder.encodeToString(data.toByteArray());
		return result;
	}

	/**
	 * Returns false instead of throwing for a malformed record or missing parts (both logged), a
	 * bad signature (not logged) and a product mismatch. Bad Base64 and a loadContent failure
	 * still throw. Only the signature and product code decide the result; the version and date
	 * bounds are loaded but not compared here.
	 */
	public boolean checkLicence(int productId, String licence)
	{
		installDate = 0;
		licenseNo = null;
		byte[] content = null;		
		byte[] signature = null;
		
		Base64.Decoder decoder = Base64.getDecoder();
		byte[] bytes = decoder.decode(licence);
		
		ByteArrayInputStream data = new ByteArrayInputStream(bytes);
		TaggedReader in = new TaggedReader(data);
		try
		{
			while(in.next())
			{
				switch (in.getCurrentTag())
				{
					case TAG_LICENCE_FILE_CONTENT:
						content = in.getRaw();
						calcLicenseNo(content, content.length);
						break;
						
					case TAG_LICENCE_FILE_SIGNATURE:
						signature = in.getRaw();
						break;

					case TAG_LICENCE_FILE_INSTALL_DATE:
						installDate = in.getDouble();
						break;
				}
			}
		}
		catch(Throwable e)
		{
			Core.logger.error(null, InformException.wrap(e, "Ключ активации не содержит лицензии. Выберите другой ключ."));
			return false;
		}

		if (content == null || signature == null)
		{
			Core.logger.error(null, new InformException("Ключ активации не содержит лицензии. Выберите другой ключ."));
			return false;
		}
		else if (!EdDsa.isSignValid(signature, signature.length, content, content.length))
			return false;

		// Fields are loaded before the product comparison, so they are filled even when the method
		// returns false for a different product.
		loadContent(content);
		if (productCode != productId)
			return false;
		
		return true;
	}


	/**
	 * Appends a readable summary to the caller's builder, one CRLF-separated line per item. The
	 * version and update sections appear only when a bound is set. The term line always appears;
	 * with both dates 0 it reads "не ограничен", and with only a maximum it shows just " до" and
	 * the date.
	 */
	public void limitsToString(StringBuilder text)
	{
		text.append(this.text);
		
		if (!Strings.isVoid(licenseNo))
			text.append("\r\n").append("Номер лицензии: ").append(licenseNo);			

		if (signDate != 0)
			text.append("\r\n").append("Лицензия выдана: ").append(DateTime.toText(signDate));
		
		if (installDate != 0)
			text.append("\r\n").append("Дата установки: ").append(DateTime.toText(installDate));
		
		if (minVersion != 0 || maxVersion != 0)
		{
			text.append("\r\n").append("Ограничение версии:");
			if (minVersion != 0)
				text.append(" от ").append(VersionInfo.toString(minVersion));						
			if (maxVersion != 0)
				text.append(" до ").append(VersionInfo.toString(maxVersion));						
		}
		
		if (minProductDate != 0 || maxProductDate != 0)
		{
			text.append("\r\n").append("Ограничение на обновление:");
			if (minProductDate != 0)
				text.append(" от ").append(DateTime.toText((long)minProductDate));						
			if (maxProductDate != 0)
				text.append(" до ").append(DateTime.toText((long)maxProductDate));						
		}

		text.append("\r\n").append("Срок использования лицензии:");
		if (minLicenceDate != 0)
			text.append(" от ").append(DateTime.toText((long)minLicenceDate));						
		if (maxLicenceDate != 0)
			text.append(" до ").append(DateTime.toText((long)maxLicenceDate));						
		else if (minLicenceDate == 0)
			text.append(" не ограничен");
		
		if (clientLimit != 0)		
			text.append("\r\n").append("Ограничение подключений клиентов: ").append(clientLimit).append(" шт");				
	}
	

	//----------------------------------------------------------------------------------------------
	// Приватные поля и методы
	//----------------------------------------------------------------------------------------------
	private ByteArrayOutputStream getContent()
	{
		// Validation runs before anything is written, so a bad product or empty text throws
		// without touching signDate.
		checkProductId(productCode);
		if (Strings.isVoid(text))
			throw new InformException("Не задано лицензионное сообщение");

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		try
		{
			// Stamped on every call, so repeated generation with identical fields still yields
			// different signed bytes and normally a different licence number.
			signDate = DateTime.currentDateTime();
			// Zero-valued optional fields are omitted; loadContent resets every field to 0 before
			// reading, so an omitted tag reads back as 0. The reader matches by tag, so write
			// order does not matter to it.
			out.putInt32(TAG_LICENCE_PRODUCT, productCode);
			out.putString(TAG_LICENCE_TEXT, text);
			if (minVersion != 0)
				out.putLong(TAG_LICENCE_MIN_VERSION, minVersion);
			if (maxVersion != 0)
				out.putLong(TAG_LICENCE_MAX_VERSION, maxVersion);
			if (minProductDate != 0)
				out.putDouble(TAG_LICENCE_MIN_PRODUCT_DATE, minProductDate);
			if (maxProductDate != 0)
				out.putDouble(TAG_LICENCE_MAX_PRODUCT_DATE, maxProductDate);
			if (minLicenceDate != 0)
				out.putDouble(TAG_LICENCE_MIN_LICENCE_DATE, minLicenceDate);
			if (maxLicenceDate != 0)
				out.putDouble(TAG_LICENCE_MAX_LICENCE_DATE, maxLicenceDate);
			
			out.putInt32(TAG_LICENCE_LICENCE_TYPE, licenceType);
			out.putDouble(TAG_LICENCE_SIGN_DATE, signDate);
			
			if (clientLimit != 0)
				out.putInt32(TAG_LICENCE_CLIENT_LIMIT, clientLimit);
			
			out.flush();			
		}
		catch(Throwable e)
		{
			throw InformException.wrap(e);
		}			
		
		return data;
	}
	
	private void loadContent(byte[] content)
	{
		// Clears all content fields so a tag missing from this record leaves 0 or null rather than
		// a stale value. installDate, licenseNo and ppkPath are left alone.
		text = null;
		productCode = 0;
		minVersion = 0;
		maxVersion = 0;
		minProductDate = 0;
		maxProductDate = 0;
		minLicenceDate = 0;
		maxLicenceDate = 0;
		licenceType = 0;
		signDate = 0;
		clientLimit = 0;
		
		ByteArrayInputStream data = new ByteArrayInputStream(content);
		TaggedReader in = new TaggedReader(data);
		try
		{
			while(in.next())
			{
				switch (in.getCurrentTag())
				{
					case TAG_LICENCE_PRODUCT:
						productCode = in.getInt();
						break;
						
					case TAG_LICENCE_TEXT:
						text = in.getString();
						break;
						
					case TAG_LICENCE_MIN_VERSION:
						minVersion = in.getLong();
						break;
						
					case TAG_LICENCE_MAX_VERSION:
						maxVersion = in.getLong();
						break;
						
					case TAG_LICENCE_MIN_PRODUCT_DATE:
						minProductDate = in.getDouble();
						break;
						
					case TAG_LICENCE_MAX_PRODUCT_DATE:
						maxProductDate = in.getDouble();
						break;
						
					case TAG_LICENCE_MIN_LICENCE_DATE:
						minLicenceDate = in.getDouble();
						break;
						
					case TAG_LICENCE_MAX_LICENCE_DATE:
						maxLicenceDate = in.getDouble();
						break;
						
					case TAG_LICENCE_LICENCE_TYPE:
						licenceType = in.getInt();
						break;

					case TAG_LICENCE_SIGN_DATE:
						signDate = in.getDouble();
						break;

					case TAG_LICENCE_CLIENT_LIMIT:						
						clientLimit = in.getInt();
						break;
				}
			}
		}
		catch(Throwable e)
		{
			throw InformException.wrap(e, "Ключ активации не содержит лицензии. Выберите другой ключ.");
		}
	}

	private static void checkProductId(int productId)
	{
		// Accepts exactly the codes 1 to 8 defined above; any other value, including the default
		// 0, throws.
		switch (productId)
		{
			case PRODUCT_ID_AM:
			case PRODUCT_ID_PHA:
			case PRODUCT_ID_AMCONSOLE:
			case PRODUCT_ID_PHX:
			case PRODUCT_ID_RE:
			case PRODUCT_ID_AVES:
			case PRODUCT_ID_METADATA:
			case PRODUCT_ID_CLIENT_V6:
				break;

			default:
				throw new InformException("Неизвестный продукт (productId: " + productId + ")");
		}
	}
	
	private void calcLicenseNo(byte[] data, int size)
	{
		// CRC64 over the first size bytes, printed as 16 uppercase hex digits. Leading zeros are
		// kept, and a negative long prints as its two's-complement form. Example: CRC 0x1A2B gives
		// "0000000000001A2B", then "0000-0000-0000-1A2B".
		long crc = Core.calcCrc64(data, size);
		String hex = String.format("%016X", crc);

		// УУУУ-УУУУ-УУУУ-УУУУ
		licenseNo = hex.substring(0, 4) + '-' + hex.substring(4, 8) + '-' 
			+ hex.substring(8, 12) + '-' + hex.substring(12, 16);
	}
	
	private static final String[] PRODUCT_NAMES = 
	{
		"am", "pha", "amconsole", "phx", "asmo-re", "aves", "metadata", "asmo-client"
	};


	//----------------------------------------------------------------------------------------------
	// Приватные поля и методы
	//----------------------------------------------------------------------------------------------

	private String text = null;
	private int productCode = 0;						// Код продукта
	private long minVersion = 0;						// 0 - не ограничено
	private long maxVersion = 0;						// 0 - не ограничено
	private double minProductDate = 0;					// 0 - не ограничено
	private double maxProductDate = 0;					// 0 - не ограничено
	private double minLicenceDate = 0;					// 0 - не ограничено
	private double maxLicenceDate = 0;					// 0 - не ограничено
	private int licenceType = 0;						// 0 - Коммерч, 1 - Ознаком., 2 - УсловнБесплатная
	private double signDate = 0;
	private int clientLimit = 0;

	/**
	 * Stored in the outer key record, not in the signed content; it is set by install or read back
	 * by the parse methods.
	 */
	private double installDate = 0;
	private String licenseNo = null;
	private String ppkPath = null;			

	/**
	 * Tags of the outer key record. The content tags below reuse the numbers 1 to 3 without
	 * conflict, because they live in the separate inner record.
	 */
	public static final int TAG_LICENCE_FILE_CONTENT = 1;
	public static final int TAG_LICENCE_FILE_SIGNATURE = 2;
	public static final int TAG_LICENCE_FILE_INSTALL_DATE = 3;

	public static final int TAG_LICENCE_PRODUCT = 1;
	public static final int TAG_LICENCE_TEXT = 2;
	
	public static final int TAG_LICENCE_MIN_VERSION = 3;
	public static final int TAG_LICENCE_MAX_VERSION = 4;
	public static final int TAG_LICENCE_MIN_PRODUCT_DATE = 5;
	public static final int TAG_LICENCE_MAX_PRODUCT_DATE = 6;
	public static final int TAG_LICENCE_MIN_LICENCE_DATE = 7;
	public static final int TAG_LICENCE_MAX_LICENCE_DATE = 8;
	public static final int TAG_LICENCE_LICENCE_TYPE = 9;
	public static final int TAG_LICENCE_SIGN_DATE = 10;
	public static final int TAG_LICENCE_CLIENT_LIMIT = 11;
}
