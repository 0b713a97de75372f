package inform.agent.web.forms;

import inform.adt.taggedio.TaggedReader;
import inform.agent.web.utils.Borders;

import java.io.IOException;

/**
 * Borders of a form element, read from its tagged description (the layout of utils.Borders).
 */
public class WebBorders extends Borders
{
	public WebBorders(TaggedReader in) throws IOException
	{
		// Built from null, then filled from the description.
		super(null);
		load(in);
	}
}
