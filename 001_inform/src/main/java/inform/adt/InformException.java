package inform.adt;

/**
 * The project's unchecked exception: a message for the user and an optional detail text that
 * travels with it (the technical context: SQL, ids, the text of the cause).
 */
public class InformException extends RuntimeException {
	private String detail;

	public InformException(String message) {
		super(message);
	}

	public InformException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Appends a line to the detail text and returns this exception, so calls can be chained.
	 */
	public InformException detail(String text) {
		// Null and empty text add nothing, so the detail never gains blank lines.
		if (text != null && !text.isEmpty())
			detail = (detail == null) ? text : detail + '\n' + text;
		return this;
	}

	public String getDetail() {
		return detail;
	}

	/**
	 * Takes over the detail of an InformException cause.
	 */
	protected void detailsFrom(Throwable cause) {
		if (cause instanceof InformException)
			detail(((InformException) cause).detail);
	}

	/**
	 * An InformException is returned as it is; any other throwable is wrapped with its message.
	 */
	public static InformException wrap(Throwable e) {
		if (e instanceof InformException)
			return (InformException) e;
		String message = e.getMessage();
		// toString, which names the class, stands in when the throwable has no message.
		return new InformException(message != null ? message : e.toString(), e);
	}

	/**
	 * Wraps the throwable under the given message; the cause's message becomes the detail.
	 */
	public static InformException wrap(Throwable e, String message) {
		InformException result = new InformException(message, e);
		// The cause's own detail comes first, then its message on the line below.
		result.detailsFrom(e);
		return result.detail(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	/**
	 * Adds the text to the detail of the wrapped throwable.
	 */
	public static InformException detail(Throwable e, String text) {
		// An InformException is changed in place and returned. Any other throwable is wrapped
		// first.
		return wrap(e).detail(text);
	}
}
