package inform.agent.db;

import inform.adt.taggedio.TaggedReaderException;
import inform.agent.ServerSideHost;
import inform.agent.db.connect.PreparedStatement;
import inform.agent.db.connect.ResultSetPostProcess;
import inform.agent.db.sql.QueryTokenizer;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;

import org.mozilla.javascript.Context;

/**
 * Результат генерации SQL запроса выборки: текст запроса и его свойства или ошибка генерации.
 * <p>
 * This class describes SQL without parameters; subclasses that bind parameters override
 * appendParametersTo and logParameters.
 */
public class GeneratedSql {

	/** Whether the requested sorting went into the query. */
	public enum Sorting {
		/** no sorting was requested */
		DEFAULT,
		/** the query sorts as requested */
		SUCCESS,
		/** some of the requested sort fields could not be used */
		FAILED
	}

	private final String sqlText;
	private String error;
	private String errorDetailing;
	private boolean emptyDataset;
	private boolean primaryKeyExpression;
	private boolean advanced;
	/**
	 * DEFAULT until setSorting() is called.
	 */
	private Sorting sorting = Sorting.DEFAULT;

	public GeneratedSql(String sqlText) {
		this.sqlText = sqlText;
	}

	/** A failed generation with its message and details. */
	static GeneratedSql failed(String error, String errorDetailing) {
		// A failed result carries empty text, so check isHasError() before running it.
		GeneratedSql result = new GeneratedSql("");
		result.error = error;
		// errorDetailing is never null on a failed result.
		result.errorDetailing = errorDetailing == null ? "" : errorDetailing;
		return result;
	}

	/** A query that is known to return no rows, so it is not run. */
	static GeneratedSql emptyDataset() {
		// The text is empty here too. error stays null, so isEmptyDataset() tells this apart from
		// a failure.
		GeneratedSql result = new GeneratedSql("");
		result.emptyDataset = true;
		return result;
	}

	void setPrimaryKeyExpression(boolean primaryKeyExpression) {
		this.primaryKeyExpression = primaryKeyExpression;
	}

	void setAdvanced(boolean advanced) {
		this.advanced = advanced;
	}

	void setSorting(Sorting sorting) {
		this.sorting = sorting;
	}

	public String getSqlText() {
		return sqlText;
	}

	public boolean isHasError() {
		// Only error decides failure; errorDetailing plays no part.
		return error != null;
	}

	public String getError() {
		return error;
	}

	public String getErrorDetailing() {
		return errorDetailing;
	}

	public boolean isEmptyDataset() {
		return emptyDataset;
	}

	/** The query returns the record id column of the table. */
	public boolean hasPrimaryKeyExpression() {
		return primaryKeyExpression;
	}

	/** The query comes from an advanced search, so its columns are not the table's own. */
	public boolean isAdvanced() {
		return advanced;
	}

	public Sorting getSortingGeneration() {
		return sorting;
	}

	/** Binds the parameters of the query from the first position on. */
	public void setParametersTo(PreparedStatement statement) throws IOException, SQLException, TaggedReaderException {
		// The result of appendParametersTo() is dropped here, so a partial bind is not reported by
		// this method.
		appendParametersTo(statement);
	}

	/**
	 * Binds the parameters after those already set on the statement; false when some could not
	 * be bound. The query of this class has none.
	 */
	public boolean appendParametersTo(PreparedStatement statement) throws IOException, SQLException, TaggedReaderException {
		// Always true, because there is nothing to bind.
		return true;
	}

	/**
	 * Writes the parameters for the log, numbering them from index; the query of this class has
	 * none, so nothing is written.
	 */
	public void logParameters(int index, StringBuilder log) {
	}

	/** Rows of the query are processed by a script before they are sent. */
	public boolean hasPostProcess() {
		return false;
	}

	/**
	 * The processing of the rows, null when the query has none.
	 */
	public ResultSetPostProcess createPostProcess(SSContext ssContext, Context context, ServerSideHost ssHost,
			AbstractConnectionManager connectionManager, int nullSortKind) {
		return null;
	}

	/**
	 * The query text formatted for a reader; without inlineParams the parameters follow on the
	 * next line.
	 */
	public String formatInsensitiveSql(boolean inlineParams) {
		String text = QueryTokenizer.formatInsensitiveText(sqlText);
		if (!inlineParams) {
			StringBuilder log = new StringBuilder();
			// Numbered from 1, as statement parameters are. Nothing is added when no parameters
			// are written.
			logParameters(1, log);
			if (log.length() != 0) {
				text = text + '\n' + log;
			}
		}
		return text;
	}
}
