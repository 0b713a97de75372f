/*
 * Helpers shared by the natives of the agent's JNI library: Java strings to and from real UTF-8
 * (JNI's own "modified UTF-8" differs for NUL and characters beyond U+FFFF) and throwing.
 */
#ifndef INFORM_JNIUTIL_H
#define INFORM_JNIUTIL_H

#include <jni.h>
#include <stddef.h>

/*
 * The string as NUL-terminated UTF-8 in a malloc'd buffer (the caller frees it), its byte length in
 * *len when len is not NULL. NULL for a null string, or when memory runs out (OutOfMemoryError is
 * then pending).
 */
char *jstr_to_utf8(JNIEnv *env, jstring str, size_t *len);

/*
 * A Java string from len bytes of UTF-8; bad sequences become U+FFFD. NULL with an exception
 * pending when memory runs out.
 */
jstring utf8_to_jstr(JNIEnv *env, const char *text, size_t len);

/* Throws a new exception of the class (a JNI class name such as "java/lang/IllegalArgumentException"). */
void throw_new(JNIEnv *env, const char *className, const char *message);

/*
 * Throws inform.adt.InformException, the exception the agent reports to users; when that class
 * cannot be found, java.lang.RuntimeException with the same message.
 */
void throw_inform(JNIEnv *env, const char *message);

#endif
