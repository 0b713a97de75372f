/*
 * The natives of inform.agent.Core that the tree calls: the log writer, thread name, CPU times and
 * memory figures of the system, the process and the thread, Base64 both ways, CRC-64, the
 * metabase kind, the open check of a file and the named database configurations.
 * Core.odbcDSNtoURL has no caller and is not written.
 */
#ifndef _GNU_SOURCE
#define _GNU_SOURCE
#endif
#include "jniutil.h"

#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* ---- Ini ---- */

/*
 * inform.agent.Ini, found through the class loader of the calling class (Core) and kept; NULL
 * with the exception pending when it cannot be found.
 */
static jclass ini_class(JNIEnv *env)
{
	static jclass ini = NULL;
	if (ini == NULL) {
		jclass local = (*env)->FindClass(env, "inform/agent/Ini");
		if (local == NULL)
			return NULL;
		ini = (*env)->NewGlobalRef(env, local);
		(*env)->DeleteLocalRef(env, local);
	}
	return ini;
}

/* A static String field of Ini as malloc'd UTF-8; NULL when unset, empty or on a pending exception. */
static char *ini_string(JNIEnv *env, const char *name)
{
	jclass ini = ini_class(env);
	if (ini == NULL)
		return NULL;
	jfieldID id = (*env)->GetStaticFieldID(env, ini, name, "Ljava/lang/String;");
	if (id == NULL)
		return NULL;
	jstring value = (jstring)(*env)->GetStaticObjectField(env, ini, id);
	char *text = jstr_to_utf8(env, value, NULL);
	if (value != NULL)
		(*env)->DeleteLocalRef(env, value);
	if (text != NULL && text[0] == '\0') {
		free(text);
		text = NULL;
	}
	return text;
}

/* ---- log ---- */

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static int log_fd = -1;
static char *log_path = NULL;

static const char *const LEVEL_NAMES[] = {"DEBUG", "INFO", "WARN", "ERROR", "DDL", "DANGER"};

/* Writes the whole buffer, going on after short writes and signals. */
static int write_all(int fd, const char *buf, size_t len)
{
	while (len > 0) {
		ssize_t n = write(fd, buf, len);
		if (n < 0) {
			if (errno == EINTR)
				continue;
			return -1;
		}
		buf += n;
		len -= (size_t)n;
	}
	return 0;
}

/*
 * The log file: Ini.SysLogFileName when it is set (a relative name lies in Ini.LogFolderPath),
 * else "agent.log" in Ini.LogFolderPath; NULL (standard error) when neither is set.
 */
static char *log_file_path(JNIEnv *env)
{
	char *folder = ini_string(env, "LogFolderPath");
	char *name = NULL;
	if (!(*env)->ExceptionCheck(env))
		name = ini_string(env, "SysLogFileName");
	if ((*env)->ExceptionCheck(env)) {
		/* no Ini here: the log goes to standard error */
		(*env)->ExceptionClear(env);
	}
	char *path = NULL;
	if (name == NULL && folder != NULL)
		name = strdup("agent.log");
	if (name != NULL) {
		if (name[0] != '/' && folder != NULL) {
			size_t fl = strlen(folder);
			path = malloc(fl + strlen(name) + 2);
			if (path != NULL)
				sprintf(path, "%s%s%s", folder, folder[fl - 1] == '/' ? "" : "/", name);
		} else {
			path = strdup(name);
		}
	}
	free(folder);
	free(name);
	return path;
}

JNIEXPORT void JNICALL Java_inform_agent_Core_writeLogLine(JNIEnv *env, jclass cls, jint level, jstring logline)
{
	(void)cls;
	size_t textLen = 0;
	char *text = jstr_to_utf8(env, logline, &textLen);
	if (text == NULL && (*env)->ExceptionCheck(env))
		return;

	struct timespec now;
	struct tm tm;
	clock_gettime(CLOCK_REALTIME, &now);
	localtime_r(&now.tv_sec, &tm);
	char head[64];
	char levelName[16];
	if (level >= 0 && level < (jint)(sizeof(LEVEL_NAMES) / sizeof(LEVEL_NAMES[0])))
		snprintf(levelName, sizeof(levelName), "%s", LEVEL_NAMES[level]);
	else
		snprintf(levelName, sizeof(levelName), "%d", (int)level);
	int headLen = snprintf(head, sizeof(head), "%04d-%02d-%02d %02d:%02d:%02d.%03ld %-6s ",
			tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec,
			now.tv_nsec / 1000000L, levelName);

	/* one write per line, so that lines of several threads and processes do not mix */
	size_t lineLen = (size_t)headLen + textLen + 1;
	char *line = malloc(lineLen);
	if (line == NULL) {
		free(text);
		throw_new(env, "java/lang/OutOfMemoryError", "writeLogLine");
		return;
	}
	memcpy(line, head, (size_t)headLen);
	if (textLen > 0)
		memcpy(line + headLen, text, textLen);
	line[lineLen - 1] = '\n';
	free(text);

	char *path = log_file_path(env);
	pthread_mutex_lock(&log_lock);
	if (path == NULL || log_path == NULL || strcmp(path, log_path) != 0) {
		if (log_fd >= 0)
			close(log_fd);
		log_fd = -1;
		free(log_path);
		log_path = NULL;
		if (path != NULL) {
			log_fd = open(path, O_WRONLY | O_APPEND | O_CREAT | O_CLOEXEC, 0644);
			if (log_fd >= 0) {
				log_path = path;
				path = NULL;
			} else {
				char msg[64 + PATH_MAX];
				int n = snprintf(msg, sizeof(msg), "cannot open the log file %s: %s\n", path, strerror(errno));
				write_all(2, msg, n < (int)sizeof(msg) ? (size_t)n : sizeof(msg) - 1);
			}
		}
	}
	if (log_fd < 0 || write_all(log_fd, line, lineLen) != 0)
		write_all(2, line, lineLen);
	pthread_mutex_unlock(&log_lock);
	free(path);
	free(line);
}

/* ---- threads, times and memory ---- */

JNIEXPORT void JNICALL Java_inform_agent_Core_setCurrentThreadName(JNIEnv *env, jclass cls, jstring name)
{
	(void)cls;
	char *text = jstr_to_utf8(env, name, NULL);
	if (text == NULL)
		return;
	/* Linux takes at most 15 bytes; the cut falls on a character boundary. */
	size_t len = strlen(text);
	if (len > 15) {
		len = 15;
		while (len > 0 && ((unsigned char)text[len] & 0xC0) == 0x80)
			len--;
		text[len] = '\0';
	}
	pthread_setname_np(pthread_self(), text);
	free(text);
}

/* Writes up to count values into the array, as many as it holds. */
static void put_longs(JNIEnv *env, jlongArray out, const jlong *values, jsize count)
{
	if (out == NULL) {
		throw_new(env, "java/lang/NullPointerException", NULL);
		return;
	}
	jsize len = (*env)->GetArrayLength(env, out);
	(*env)->SetLongArrayRegion(env, out, 0, len < count ? len : count, values);
}

/* A timeval in the 100 ns units that the statistics count in (1e7 a second). */
static jlong tv_to_100ns(struct timeval tv)
{
	return (jlong)tv.tv_sec * 10000000LL + (jlong)tv.tv_usec * 10LL;
}

/* [0] kernel time, [1] user time of the whole system (all CPUs), in 100 ns units, from /proc/stat. */
JNIEXPORT void JNICALL Java_inform_agent_Core_getCurrentSystemTimes(JNIEnv *env, jclass cls, jlongArray timesOut)
{
	(void)cls;
	unsigned long long user = 0, nice = 0, system = 0, idle = 0, iowait = 0, irq = 0, softirq = 0;
	FILE *f = fopen("/proc/stat", "re");
	if (f == NULL) {
		throw_new(env, "java/io/IOException", "/proc/stat cannot be read");
		return;
	}
	int n = fscanf(f, "cpu %llu %llu %llu %llu %llu %llu %llu", &user, &nice, &system, &idle, &iowait, &irq, &softirq);
	fclose(f);
	if (n < 3) {
		throw_new(env, "java/io/IOException", "/proc/stat has no cpu line");
		return;
	}
	long hz = sysconf(_SC_CLK_TCK);
	if (hz <= 0)
		hz = 100;
	jlong times[2];
	times[0] = (jlong)((system + irq + softirq) * (10000000ULL / (unsigned long long)hz));
	times[1] = (jlong)((user + nice) * (10000000ULL / (unsigned long long)hz));
	put_longs(env, timesOut, times, 2);
}

/* [0] kernel time, [1] user time of the process, in 100 ns units. */
JNIEXPORT void JNICALL Java_inform_agent_Core_getCurrentProcessTimes(JNIEnv *env, jclass cls, jlongArray timesOut)
{
	(void)cls;
	struct rusage ru;
	getrusage(RUSAGE_SELF, &ru);
	jlong times[2] = {tv_to_100ns(ru.ru_stime), tv_to_100ns(ru.ru_utime)};
	put_longs(env, timesOut, times, 2);
}

/* [0] kernel time, [1] user time of the calling thread, in 100 ns units. */
JNIEXPORT void JNICALL Java_inform_agent_Core_getCurrentThreadTimes(JNIEnv *env, jclass cls, jlongArray timesOut)
{
	(void)cls;
	struct rusage ru;
	jlong times[2];
	if (getrusage(RUSAGE_THREAD, &ru) == 0) {
		times[0] = tv_to_100ns(ru.ru_stime);
		times[1] = tv_to_100ns(ru.ru_utime);
	} else {
		/* no split here: all of the thread's CPU time counts as user time */
		struct timespec ts;
		clock_gettime(CLOCK_THREAD_CPUTIME_ID, &ts);
		times[0] = 0;
		times[1] = (jlong)ts.tv_sec * 10000000LL + ts.tv_nsec / 100;
	}
	put_longs(env, timesOut, times, 2);
}

/* [0] total, [1] available physical memory in bytes, from /proc/meminfo. */
JNIEXPORT void JNICALL Java_inform_agent_Core_getSystemMemoryUsage(JNIEnv *env, jclass cls, jlongArray memStatOut)
{
	(void)cls;
	FILE *f = fopen("/proc/meminfo", "re");
	if (f == NULL) {
		throw_new(env, "java/io/IOException", "/proc/meminfo cannot be read");
		return;
	}
	unsigned long long total = 0, avail = 0, freeMem = 0, buffers = 0, cached = 0, kb;
	int haveAvail = 0;
	char key[64];
	while (fscanf(f, "%63s %llu kB", key, &kb) == 2) {
		if (strcmp(key, "MemTotal:") == 0)
			total = kb;
		else if (strcmp(key, "MemAvailable:") == 0) {
			avail = kb;
			haveAvail = 1;
		} else if (strcmp(key, "MemFree:") == 0)
			freeMem = kb;
		else if (strcmp(key, "Buffers:") == 0)
			buffers = kb;
		else if (strcmp(key, "Cached:") == 0)
			cached = kb;
	}
	fclose(f);
	if (!haveAvail) /* kernels before 3.14 */
		avail = freeMem + buffers + cached;
	jlong mem[2] = {(jlong)(total * 1024ULL), (jlong)(avail * 1024ULL)};
	put_longs(env, memStatOut, mem, 2);
}

/*
 * [0] private memory (the data segment: private writable memory the process has committed),
 * [1] resident set (working set), both in bytes, from /proc/self/statm; [2] page faults so far
 * (minor and major).
 */
JNIEXPORT void JNICALL Java_inform_agent_Core_getProcessMemoryUsage(JNIEnv *env, jclass cls, jlongArray memStatOut)
{
	(void)cls;
	unsigned long long size = 0, resident = 0, shared = 0, text = 0, lib = 0, data = 0;
	FILE *f = fopen("/proc/self/statm", "re");
	if (f == NULL) {
		throw_new(env, "java/io/IOException", "/proc/self/statm cannot be read");
		return;
	}
	int n = fscanf(f, "%llu %llu %llu %llu %llu %llu", &size, &resident, &shared, &text, &lib, &data);
	fclose(f);
	if (n < 6) {
		throw_new(env, "java/io/IOException", "/proc/self/statm cannot be parsed");
		return;
	}
	unsigned long long page = (unsigned long long)sysconf(_SC_PAGESIZE);
	struct rusage ru;
	getrusage(RUSAGE_SELF, &ru);
	jlong mem[3] = {(jlong)(data * page), (jlong)(resident * page), (jlong)ru.ru_minflt + (jlong)ru.ru_majflt};
	put_longs(env, memStatOut, mem, 3);
}

/* ---- Base64 ---- */

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

/*
 * Decodes Base64 text (standard alphabet) into bytes, as Base64BinString.Decode does: characters
 * outside the alphabet, such as line breaks, are skipped, and padding ends the data. A null or
 * empty string gives an empty array; a last group of a single character is an error.
 */
JNIEXPORT jbyteArray JNICALL Java_inform_agent_Core_strToBase64(JNIEnv *env, jclass cls, jstring str)
{
	(void)cls;
	jsize n = str == NULL ? 0 : (*env)->GetStringLength(env, str);
	unsigned char *out = malloc((size_t)n / 4 * 3 + 3);
	if (out == NULL) {
		throw_new(env, "java/lang/OutOfMemoryError", "strToBase64");
		return NULL;
	}
	size_t o = 0;
	unsigned long bits = 0;
	int count = 0;
	if (n > 0) {
		const jchar *s = (*env)->GetStringCritical(env, str, NULL);
		if (s == NULL) {
			free(out);
			return NULL;
		}
		for (jsize i = 0; i < n; i++) {
			jchar c = s[i];
			int v;
			if (c == '=')
				break;
			if (c >= 'A' && c <= 'Z')
				v = c - 'A';
			else if (c >= 'a' && c <= 'z')
				v = c - 'a' + 26;
			else if (c >= '0' && c <= '9')
				v = c - '0' + 52;
			else if (c == '+')
				v = 62;
			else if (c == '/')
				v = 63;
			else
				continue;
			bits = (bits << 6) | (unsigned long)v;
			if (++count == 4) {
				out[o++] = (unsigned char)(bits >> 16);
				out[o++] = (unsigned char)(bits >> 8);
				out[o++] = (unsigned char)bits;
				bits = 0;
				count = 0;
			}
		}
		(*env)->ReleaseStringCritical(env, str, s);
	}
	if (count == 1) {
		free(out);
		throw_new(env, "java/lang/IllegalArgumentException", "Last unit does not have enough valid bits");
		return NULL;
	}
	if (count == 2) {
		out[o++] = (unsigned char)(bits >> 4);
	} else if (count == 3) {
		out[o++] = (unsigned char)(bits >> 10);
		out[o++] = (unsigned char)(bits >> 2);
	}
	jbyteArray result = (*env)->NewByteArray(env, (jsize)o);
	if (result != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, (jsize)o, (const jbyte *)out);
	free(out);
	return result;
}

/*
 * Encodes bytes as Base64 text: standard alphabet, with padding, no line breaks (as
 * Base64BinString.Encode); a null array gives an empty string.
 */
JNIEXPORT jstring JNICALL Java_inform_agent_Core_base64ToStr(JNIEnv *env, jclass cls, jbyteArray dataToEncode)
{
	(void)cls;
	jsize n = dataToEncode == NULL ? 0 : (*env)->GetArrayLength(env, dataToEncode);
	size_t outLen = ((size_t)n + 2) / 3 * 4;
	char *out = malloc(outLen + 1);
	if (out == NULL) {
		throw_new(env, "java/lang/OutOfMemoryError", "base64ToStr");
		return NULL;
	}
	if (n > 0) {
		jbyte *d = (*env)->GetPrimitiveArrayCritical(env, dataToEncode, NULL);
		if (d == NULL) {
			free(out);
			return NULL;
		}
		const unsigned char *b = (const unsigned char *)d;
		size_t o = 0;
		jsize i = 0;
		for (; i + 2 < n; i += 3) {
			unsigned long v = ((unsigned long)b[i] << 16) | ((unsigned long)b[i + 1] << 8) | b[i + 2];
			out[o++] = B64[(v >> 18) & 63];
			out[o++] = B64[(v >> 12) & 63];
			out[o++] = B64[(v >> 6) & 63];
			out[o++] = B64[v & 63];
		}
		if (i < n) {
			unsigned long v = (unsigned long)b[i] << 16;
			if (i + 1 < n)
				v |= (unsigned long)b[i + 1] << 8;
			out[o++] = B64[(v >> 18) & 63];
			out[o++] = B64[(v >> 12) & 63];
			out[o++] = i + 1 < n ? B64[(v >> 6) & 63] : '=';
			out[o++] = '=';
		}
		(*env)->ReleasePrimitiveArrayCritical(env, dataToEncode, d, JNI_ABORT);
	}
	out[outLen] = '\0';
	jstring result = (*env)->NewStringUTF(env, out); /* plain ASCII */
	free(out);
	return result;
}

/* ---- CRC-64 ---- */

/*
 * CRC-64 with the ECMA-182 polynomial as XZ uses it (CRC-64/XZ: reflected, initial value and final
 * xor all ones); "123456789" gives 0x995DC9BBDF1939FA.
 */
static uint64_t crc64_table[256];
static pthread_once_t crc64_once = PTHREAD_ONCE_INIT;

static void crc64_init(void)
{
	const uint64_t poly = 0xC96C5795D7870F42ULL; /* 0x42F0E1EBA9EA3693 reflected */
	for (int i = 0; i < 256; i++) {
		uint64_t c = (uint64_t)i;
		for (int k = 0; k < 8; k++)
			c = (c & 1) ? (c >> 1) ^ poly : c >> 1;
		crc64_table[i] = c;
	}
}

JNIEXPORT jlong JNICALL Java_inform_agent_Core_calcCrc64(JNIEnv *env, jclass cls, jbyteArray buf, jint bufLen)
{
	(void)cls;
	pthread_once(&crc64_once, crc64_init);
	if (bufLen < 0 || (bufLen > 0 && (buf == NULL || bufLen > (*env)->GetArrayLength(env, buf)))) {
		throw_new(env, "java/lang/ArrayIndexOutOfBoundsException", "calcCrc64: bufLen is outside the buffer");
		return 0;
	}
	uint64_t crc = ~0ULL;
	if (bufLen > 0) {
		jbyte *d = (*env)->GetPrimitiveArrayCritical(env, buf, NULL);
		if (d == NULL)
			return 0;
		const unsigned char *b = (const unsigned char *)d;
		for (jint i = 0; i < bufLen; i++)
			crc = crc64_table[(crc ^ b[i]) & 0xFF] ^ (crc >> 8);
		(*env)->ReleasePrimitiveArrayCritical(env, buf, d, JNI_ABORT);
	}
	return (jlong)~crc;
}

/* ---- metabase, files, database configurations ---- */

/* The metabase's database kind, as the start set it in Ini.MetabaseDBKind. */
JNIEXPORT jint JNICALL Java_inform_agent_Core_getMetadataDBKind(JNIEnv *env, jclass cls)
{
	(void)cls;
	jclass ini = ini_class(env);
	if (ini == NULL)
		return 0;
	jfieldID id = (*env)->GetStaticFieldID(env, ini, "MetabaseDBKind", "I");
	if (id == NULL)
		return 0;
	return (*env)->GetStaticIntField(env, ini, id);
}

/* Whether the file can be opened for reading. */
JNIEXPORT jboolean JNICALL Java_inform_agent_Core_checkFileSafeOpen(JNIEnv *env, jclass cls, jstring path)
{
	(void)cls;
	char *p = jstr_to_utf8(env, path, NULL);
	if (p == NULL)
		return JNI_FALSE;
	int fd = open(p, O_RDONLY | O_CLOEXEC);
	free(p);
	if (fd < 0)
		return JNI_FALSE;
	close(fd);
	return JNI_TRUE;
}

/*
 * Fills output.password from the host's file of named database configurations,
 * Ini.DBConfFileName: UTF-8 lines "name=password" (blank lines and lines starting with '#' or ';'
 * are skipped; spaces around the name are ignored). The field stays null when the file is not set
 * or cannot be read, or holds no such name; DBConf then reports the configuration as not found.
 */
JNIEXPORT void JNICALL Java_inform_agent_Core_loadDBConf(JNIEnv *env, jclass cls, jstring connectionString, jobject output)
{
	(void)cls;
	if (output == NULL) {
		throw_new(env, "java/lang/NullPointerException", "loadDBConf: output");
		return;
	}
	char *name = jstr_to_utf8(env, connectionString, NULL);
	if (name == NULL)
		return;
	char *file = ini_string(env, "DBConfFileName");
	if (file == NULL) {
		free(name);
		return;
	}
	FILE *f = fopen(file, "re");
	free(file);
	if (f == NULL) {
		free(name);
		return;
	}
	char *line = NULL, *password = NULL;
	size_t cap = 0;
	ssize_t len;
	while (password == NULL && (len = getline(&line, &cap, f)) >= 0) {
		while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r'))
			line[--len] = '\0';
		char *key = line;
		while (*key == ' ' || *key == '\t')
			key++;
		if (*key == '\0' || *key == '#' || *key == ';')
			continue;
		char *eq = strchr(key, '=');
		if (eq == NULL)
			continue;
		char *end = eq;
		while (end > key && (end[-1] == ' ' || end[-1] == '\t'))
			end--;
		*end = '\0';
		if (strcmp(key, name) == 0)
			password = strdup(eq + 1);
	}
	free(line);
	fclose(f);
	free(name);
	if (password == NULL)
		return;
	jstring value = utf8_to_jstr(env, password, strlen(password));
	free(password);
	if (value == NULL)
		return;
	jclass outClass = (*env)->GetObjectClass(env, output);
	jfieldID id = (*env)->GetFieldID(env, outClass, "password", "Ljava/lang/String;");
	if (id != NULL)
		(*env)->SetObjectField(env, output, id, value);
}
