package inform.agent.web.reports.controls;

/**
 * Page orientation of a report band, a page break or a document section. value() is the code of
 * the tagged descriptions.
 */
public enum ReportPageOrientation {
	PORTRAIT, LANDSCAPE;

	public int value() {
		return ordinal();
	}

	/**
	 * The orientation with the given code; an unknown code gives PORTRAIT.
	 */
	public static ReportPageOrientation create(int value) {
		return value == LANDSCAPE.ordinal() ? LANDSCAPE : PORTRAIT;
	}
}
