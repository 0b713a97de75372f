package inform.agent.web.forms;

import java.io.IOException;

/**
 * A form element bound to data sources: tells a Scanner which sources and fields it reads.
 */
public interface DatasourceUsage
{
	/**
	 * Each binding of the element is reported through Scanner.append.
	 */
	void appendUsedDirectoriesTo(Scanner out) throws IOException;
}
