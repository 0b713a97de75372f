package inform.agent.scripts;

import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

/**
 * Standard page formats of reports. Sizes are in millimetres, the width being the width of the
 * page as printed (greater than the height in landscape). Ids are those of the Windows paper
 * sizes (DMPAPER_*), landscape formats having the ids of the rotated sizes.
 */
public class PageFormatLibrary extends SmartScriptableObject
{
	public static class PageFormat
	{
		/** Any size that is not a standard format; it has no size of its own. */
		public static final PageFormat CustomPageFormat = new PageFormat("CUSTOM", 256, 0, 0, false);

		public final String name;
		public final int id;
		public final double width;
		public final double height;
		public final boolean landscape;

		PageFormat(String name, int id, double width, double height, boolean landscape)
		{
			this.name = name;
			this.id = id;
			this.width = width;
			this.height = height;
			this.landscape = landscape;
		}
	}

	/**
	 * Every id and every size/orientation pair is distinct, so each lookup finds at most one
	 * entry. CustomPageFormat is listed so that its id 256 is exposed as the constant CUSTOM and
	 * found by id.
	 */
	private static final PageFormat[] FORMATS = {
		new PageFormat("A3", 8, 297, 420, false),
		new PageFormat("A4", 9, 210, 297, false),
		new PageFormat("A5", 11, 148, 210, false),
		new PageFormat("A3_LANDSCAPE", 76, 420, 297, true),
		new PageFormat("A4_LANDSCAPE", 77, 297, 210, true),
		new PageFormat("A5_LANDSCAPE", 78, 210, 148, true),
		PageFormat.CustomPageFormat
	};

	public PageFormatLibrary(Scriptable scope)
	{
		setParentScope(scope);
		// Each format becomes a constant of the script object. For example, PageFormat.A4 is 9.
		for (PageFormat f : FORMATS)
			putConstProperty(this, f.name, f.id);
	}

	@Override
	public String getClassName()
	{
		return "PageFormat";
	}

	/**
	 * The format with the id; CustomPageFormat for an unknown id.
	 */
	public static PageFormat pageFormat(int id)
	{
		for (PageFormat f : FORMATS)
			if (f.id == id)
				return f;
		return PageFormat.CustomPageFormat;
	}

	/**
	 * The standard format of the size and orientation; CustomPageFormat when there is none.
	 */
	public static PageFormat pageFormat(double width, double height, boolean landscape)
	{
		// Sizes are compared exactly: 210 x 297 portrait finds A4, but 210.5 x 297 gives
		// CustomPageFormat. A 0 x 0 portrait size matches CustomPageFormat itself.
		for (PageFormat f : FORMATS)
			if (f.width == width && f.height == height && f.landscape == landscape)
				return f;
		return PageFormat.CustomPageFormat;
	}

	@FunctionTag
	public double getWidth(int id)
	{
		// An unknown id gives CustomPageFormat, so the width is 0 rather than an error.
		return pageFormat(id).width;
	}

	@FunctionTag
	public double getHeight(int id)
	{
		return pageFormat(id).height;
	}

	@FunctionTag
	public boolean isLandscape(int id)
	{
		return pageFormat(id).landscape;
	}
}
