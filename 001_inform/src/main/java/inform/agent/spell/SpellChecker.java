/*
 * Checks words against native Hunspell calls, and accepts words from a bundled system list before
 * asking the native side. One shared instance is built on the first getInstance call. Its
 * constructor fills the lowercase word set from a classpath resource. After that, spell and
 * suggest read that set and call the native functions while holding the instance lock.
 */
package inform.agent.spell;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

public class SpellChecker {
	
	/**
	 * Field initializers run before the constructor body, so native initialization happens first;
	 * a result of zero or less turns checking off for the whole life of the instance.
	 */
	final private int spells_count = hunspell_initialize();
	final private Set<String> system_words = new HashSet<String>();
	
	private SpellChecker() {
		// A missing resource gives null and leaves the set empty; a read error is only logged, so
		// the instance is still created.
		try (InputStream is = SpellChecker.class.getResourceAsStream(SYSTEM_DICTIONARY_RESOURCE)) {
			if (is != null) {
				Core.logger.info("\nSpellChecker: Load dictionary system words resource: " + SYSTEM_DICTIONARY_RESOURCE);
				try (BufferedReader br = new BufferedReader(new InputStreamReader(is, TaggedWriter.UTF8))) {
			        br.lines().forEach(s -> {
			        	if (!s.isEmpty()) {
			        		system_words.add(s.toLowerCase());
			        	}
			        });
				}
			}			
		} catch (IOException ex) {
			Core.logger.error("\nSpellChecker: Error load resource", ex);
		}
	}
    
    // Lazy Holder idiom
    private static class SpellCheckerHolder {
    	public static final SpellChecker INSTANCE = new SpellChecker();
    }
  
    public static SpellChecker getInstance() {
      return SpellCheckerHolder.INSTANCE;
    }
	
	public boolean spell(String word) {
		if (spells_count <= 0) { // word checking is disabled!
			return true;
		}
		// Entries were lowercased on load, so "Foo" matches a stored "foo" without reaching native
		// code.
		if (system_words.contains(word.toLowerCase())) {
			return true;
		}
		// native calls are serialized
		synchronized (this) {
			return hunspell_spell(word);			
		}
	}
	
	public String suggest(String word) throws UnsupportedEncodingException {
		if (spells_count <= 0) { // word checking is disabled!
			return null;
		}

		synchronized (this) {
			String s = hunspell_suggest(word);
			return s;
		}
	}
	
	private static final String SYSTEM_DICTIONARY_RESOURCE = "/resources/dictionary/system.words";
	private native static int hunspell_initialize();
	private native static void hunspell_uninitialize();
	private native static boolean hunspell_spell(String word);
	private native static String hunspell_suggest(String word);
}
