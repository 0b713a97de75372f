package inform.agent.spell.request;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.RequestResult;
import inform.agent.spell.SpellChecker;

/**
 * Проверка орфографии слов (SpellChecker.spell): слова идут по тэгу TAG_WORD, в ответе на каждое
 * слово по порядку TAG_CORRECT - написано ли оно верно.
 */
public class CheckSpellingRequest extends Request {

	public static final int TAG_WORD = 1;
	public static final int TAG_CORRECT = 2;

	public CheckSpellingRequest(RequestHeader rq) {
		super(rq, RequestDuration.NORMAL);
	}

	@Override
	public void execute() throws Throwable {
		SpellChecker checker = SpellChecker.getInstance();
		RequestResult result = new RequestResult(this);
		TaggedWriter out = result.getWriter();
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			// Other tags are skipped. The answer has one TAG_CORRECT per TAG_WORD, in order, so
			// the client matches them by position.
			switch (in.getCurrentTag()) {
				case TAG_WORD:
					idle();
					out.putBool(TAG_CORRECT, checker.spell(in.getString()));
					break;
			}
		}
		result.sendResult();
	}
}
