/*
 * The natives of inform.agent.spell.SpellChecker, through libhunspell with the Russian and the
 * English (US) dictionaries of /usr/share/hunspell (Debian's hunspell-ru and hunspell-en-us).
 * A word is spelt right when one of the loaded dictionaries knows it; the suggestions of all of
 * them come back as one string, one suggestion a line ('\n' between them), "" when there are none.
 */
#include "jniutil.h"

#include <hunspell/hunspell.h>
#include <iconv.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

#define DICT_FOLDER "/usr/share/hunspell/"

static const char *const DICT_NAMES[] = {"ru_RU", "en_US"};
#define DICT_COUNT (sizeof(DICT_NAMES) / sizeof(DICT_NAMES[0]))

static pthread_mutex_t spell_lock = PTHREAD_MUTEX_INITIALIZER;
static Hunhandle *dicts[DICT_COUNT];
static int dict_count = 0;

static void destroy_all(void)
{
	for (int i = 0; i < dict_count; i++)
		Hunspell_destroy(dicts[i]);
	dict_count = 0;
}

static int is_utf8(const char *encoding)
{
	return encoding == NULL || strcasecmp(encoding, "UTF-8") == 0 || strcasecmp(encoding, "UTF8") == 0;
}

/*
 * Converts between UTF-8 and a dictionary's encoding with iconv; a malloc'd NUL-terminated
 * result, NULL when the text has no form in the target encoding.
 */
static char *convert(const char *to, const char *from, const char *text)
{
	iconv_t cd = iconv_open(to, from);
	if (cd == (iconv_t)-1)
		return NULL;
	size_t inLeft = strlen(text);
	size_t cap = inLeft * 4 + 8;
	char *out = malloc(cap);
	if (out == NULL) {
		iconv_close(cd);
		return NULL;
	}
	char *in = (char *)text, *o = out;
	size_t outLeft = cap - 1;
	size_t r = iconv(cd, &in, &inLeft, &o, &outLeft);
	iconv_close(cd);
	if (r == (size_t)-1) {
		free(out);
		return NULL;
	}
	*o = '\0';
	return out;
}

/* The word in the dictionary's encoding (malloc'd), NULL when it cannot be written in it. */
static char *to_dict(Hunhandle *h, const char *utf8)
{
	const char *enc = Hunspell_get_dic_encoding(h);
	return is_utf8(enc) ? strdup(utf8) : convert(enc, "UTF-8", utf8);
}

static char *from_dict(Hunhandle *h, const char *word)
{
	const char *enc = Hunspell_get_dic_encoding(h);
	return is_utf8(enc) ? strdup(word) : convert("UTF-8", enc, word);
}

/* Loads the dictionaries found (again, when called twice) and returns how many were loaded. */
JNIEXPORT jint JNICALL Java_inform_agent_spell_SpellChecker_hunspell_1initialize(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;
	pthread_mutex_lock(&spell_lock);
	destroy_all();
	for (size_t i = 0; i < DICT_COUNT; i++) {
		char aff[256], dic[256];
		snprintf(aff, sizeof(aff), "%s%s.aff", DICT_FOLDER, DICT_NAMES[i]);
		snprintf(dic, sizeof(dic), "%s%s.dic", DICT_FOLDER, DICT_NAMES[i]);
		if (access(aff, R_OK) != 0 || access(dic, R_OK) != 0)
			continue;
		Hunhandle *h = Hunspell_create(aff, dic);
		if (h != NULL)
			dicts[dict_count++] = h;
	}
	int count = dict_count;
	pthread_mutex_unlock(&spell_lock);
	return count;
}

/* Frees the dictionaries (no line of the tree calls it today). */
JNIEXPORT void JNICALL Java_inform_agent_spell_SpellChecker_hunspell_1uninitialize(JNIEnv *env, jclass cls)
{
	(void)env; (void)cls;
	pthread_mutex_lock(&spell_lock);
	destroy_all();
	pthread_mutex_unlock(&spell_lock);
}

JNIEXPORT jboolean JNICALL Java_inform_agent_spell_SpellChecker_hunspell_1spell(JNIEnv *env, jclass cls, jstring word)
{
	(void)cls;
	if (word == NULL) {
		throw_new(env, "java/lang/NullPointerException", "hunspell_spell: word");
		return JNI_FALSE;
	}
	char *utf8 = jstr_to_utf8(env, word, NULL);
	if (utf8 == NULL)
		return JNI_FALSE;
	jboolean ok = JNI_FALSE;
	pthread_mutex_lock(&spell_lock);
	for (int i = 0; i < dict_count && !ok; i++) {
		char *w = to_dict(dicts[i], utf8);
		if (w != NULL) {
			ok = Hunspell_spell(dicts[i], w) != 0;
			free(w);
		}
	}
	pthread_mutex_unlock(&spell_lock);
	free(utf8);
	return ok;
}

JNIEXPORT jstring JNICALL Java_inform_agent_spell_SpellChecker_hunspell_1suggest(JNIEnv *env, jclass cls, jstring word)
{
	(void)cls;
	if (word == NULL)
		return NULL;
	char *utf8 = jstr_to_utf8(env, word, NULL);
	if (utf8 == NULL)
		return NULL;
	size_t cap = 256, len = 0;
	char *all = malloc(cap);
	if (all == NULL) {
		free(utf8);
		throw_new(env, "java/lang/OutOfMemoryError", "hunspell_suggest");
		return NULL;
	}
	all[0] = '\0';
	pthread_mutex_lock(&spell_lock);
	for (int i = 0; i < dict_count; i++) {
		char *w = to_dict(dicts[i], utf8);
		if (w == NULL)
			continue;
		char **list = NULL;
		int n = Hunspell_suggest(dicts[i], &list, w);
		free(w);
		for (int k = 0; k < n; k++) {
			char *s = from_dict(dicts[i], list[k]);
			if (s == NULL)
				continue;
			/* a suggestion that an earlier dictionary gave already is left out */
			size_t sl = strlen(s);
			int dup = 0;
			for (char *p = all; *p != '\0' && !dup;) {
				char *nl = strchr(p, '\n');
				size_t pl = nl != NULL ? (size_t)(nl - p) : strlen(p);
				dup = pl == sl && memcmp(p, s, sl) == 0;
				p += pl + (nl != NULL);
			}
			if (!dup) {
				if (len + sl + 2 > cap) {
					cap = (len + sl + 2) * 2;
					char *bigger = realloc(all, cap);
					if (bigger == NULL) {
						free(s);
						break;
					}
					all = bigger;
				}
				if (len > 0)
					all[len++] = '\n';
				memcpy(all + len, s, sl + 1);
				len += sl;
			}
			free(s);
		}
		if (list != NULL)
			Hunspell_free_list(dicts[i], &list, n);
	}
	pthread_mutex_unlock(&spell_lock);
	free(utf8);
	jstring result = utf8_to_jstr(env, all, len);
	free(all);
	return result;
}
