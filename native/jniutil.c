/*
 * Helpers shared by the natives: string conversion and throwing (see jniutil.h).
 */
#include "jniutil.h"

#include <stdlib.h>
#include <string.h>

char *jstr_to_utf8(JNIEnv *env, jstring str, size_t *len)
{
	if (str == NULL)
		return NULL;
	jsize n = (*env)->GetStringLength(env, str);
	/* A UTF-16 unit gives at most 3 bytes (a surrogate pair, two units, gives 4). */
	char *out = malloc((size_t)n * 3 + 1);
	if (out == NULL) {
		throw_new(env, "java/lang/OutOfMemoryError", "jstr_to_utf8");
		return NULL;
	}
	const jchar *s = (*env)->GetStringCritical(env, str, NULL);
	if (s == NULL) {
		free(out);
		return NULL;
	}
	size_t o = 0;
	for (jsize i = 0; i < n; i++) {
		unsigned long c = s[i];
		if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] <= 0xDFFF) {
			c = 0x10000 + ((c - 0xD800) << 10) + (s[i + 1] - 0xDC00);
			i++;
		} else if (c >= 0xD800 && c <= 0xDFFF) {
			c = 0xFFFD; /* a lone surrogate */
		}
		if (c < 0x80) {
			out[o++] = (char)c;
		} else if (c < 0x800) {
			out[o++] = (char)(0xC0 | (c >> 6));
			out[o++] = (char)(0x80 | (c & 0x3F));
		} else if (c < 0x10000) {
			out[o++] = (char)(0xE0 | (c >> 12));
			out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
			out[o++] = (char)(0x80 | (c & 0x3F));
		} else {
			out[o++] = (char)(0xF0 | (c >> 18));
			out[o++] = (char)(0x80 | ((c >> 12) & 0x3F));
			out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
			out[o++] = (char)(0x80 | (c & 0x3F));
		}
	}
	(*env)->ReleaseStringCritical(env, str, s);
	out[o] = '\0';
	if (len != NULL)
		*len = o;
	return out;
}

jstring utf8_to_jstr(JNIEnv *env, const char *text, size_t len)
{
	/* Every byte gives at most one UTF-16 unit, except 4-byte sequences, which give two. */
	jchar *buf = malloc((len + 1) * sizeof(jchar));
	if (buf == NULL) {
		throw_new(env, "java/lang/OutOfMemoryError", "utf8_to_jstr");
		return NULL;
	}
	const unsigned char *p = (const unsigned char *)text;
	size_t i = 0, o = 0;
	while (i < len) {
		unsigned long c = p[i];
		int more;
		unsigned long min;
		if (c < 0x80) {
			buf[o++] = (jchar)c;
			i++;
			continue;
		} else if ((c & 0xE0) == 0xC0) {
			c &= 0x1F; more = 1; min = 0x80;
		} else if ((c & 0xF0) == 0xE0) {
			c &= 0x0F; more = 2; min = 0x800;
		} else if ((c & 0xF8) == 0xF0) {
			c &= 0x07; more = 3; min = 0x10000;
		} else {
			buf[o++] = 0xFFFD;
			i++;
			continue;
		}
		size_t j = i + 1;
		int k;
		for (k = 0; k < more && j < len && (p[j] & 0xC0) == 0x80; k++, j++)
			c = (c << 6) | (p[j] & 0x3F);
		if (k < more || c < min || c > 0x10FFFF || (c >= 0xD800 && c <= 0xDFFF)) {
			/* a cut, overlong or out-of-range sequence: one U+FFFD for the bytes read */
			buf[o++] = 0xFFFD;
			i = j;
			continue;
		}
		if (c >= 0x10000) {
			c -= 0x10000;
			buf[o++] = (jchar)(0xD800 + (c >> 10));
			buf[o++] = (jchar)(0xDC00 + (c & 0x3FF));
		} else {
			buf[o++] = (jchar)c;
		}
		i = j;
	}
	jstring result = (*env)->NewString(env, buf, (jsize)o);
	free(buf);
	return result;
}

void throw_new(JNIEnv *env, const char *className, const char *message)
{
	jclass cls = (*env)->FindClass(env, className);
	if (cls == NULL)
		return; /* NoClassDefFoundError is pending */
	(*env)->ThrowNew(env, cls, message);
	(*env)->DeleteLocalRef(env, cls);
}

void throw_inform(JNIEnv *env, const char *message)
{
	jclass cls = (*env)->FindClass(env, "inform/adt/InformException");
	if (cls == NULL) {
		(*env)->ExceptionClear(env);
		throw_new(env, "java/lang/RuntimeException", message);
		return;
	}
	(*env)->ThrowNew(env, cls, message);
	(*env)->DeleteLocalRef(env, cls);
}
