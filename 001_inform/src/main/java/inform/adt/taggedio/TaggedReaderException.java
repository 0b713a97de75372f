/*
 * Exception for tagged data with a wrong tag, size or format.
 */
package inform.adt.taggedio;

import inform.adt.InformException;

public class TaggedReaderException extends InformException
{
	public TaggedReaderException(String msg)
	{ super(msg); }
}
