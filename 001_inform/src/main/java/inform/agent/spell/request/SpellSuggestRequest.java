package inform.agent.spell.request;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.spell.SpellChecker;

/**
 * Варианты написания слов (SpellChecker.suggest): слова идут по тэгу TAG_WORD, в ответе на каждое
 * слово по порядку TAG_SUGGESTIONS - строка вариантов как её даёт SpellChecker, пустая когда
 * вариантов нет или проверка орфографии отключена.
 */
public class SpellSuggestRequest extends Request {

	public static final int TAG_WORD = 1;
	public static final int TAG_SUGGESTIONS = 2;

	public SpellSuggestRequest(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable {
		SpellChecker checker = SpellChecker.getInstance();
		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			// Other tags are skipped. Every TAG_WORD gets exactly one TAG_SUGGESTIONS, in order,
			// so the answers line up with the words.
			switch (in.getCurrentTag()) {
				case TAG_WORD:
					idle();
					String suggestions = checker.suggest(in.getString());
					// null becomes "" so that a word with no suggestions still takes its place in
					// the answer.
					out.putString(TAG_SUGGESTIONS, suggestions == null ? "" : suggestions);
					break;
			}
		}
		result.sendResult();
	}
}
