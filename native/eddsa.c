/*
 * The natives of inform.agent.EdDsa: the licence signature. The maker's key is not here, so no
 * signature is ever accepted and none is made: verifySign and openSign always throw (the licence
 * is not valid), isSignValid always returns false and createSign always throws. The licence check
 * stays in force and the server keeps the limits Core has without a licence.
 */
#include "jniutil.h"

JNIEXPORT jbyteArray JNICALL Java_inform_agent_EdDsa_createSign(JNIEnv *env, jclass cls,
		jstring ppk, jbyteArray data, jint dataSize)
{
	(void)cls; (void)ppk; (void)data; (void)dataSize;
	throw_inform(env, "Подпись не может быть создана: ключ изготовителя недоступен");
	return NULL;
}

JNIEXPORT void JNICALL Java_inform_agent_EdDsa_openSign(JNIEnv *env, jclass cls,
		jbyteArray signature, jint signatureSize, jstring ppk, jbyteArray data, jint dataSize)
{
	(void)cls; (void)signature; (void)signatureSize; (void)ppk; (void)data; (void)dataSize;
	throw_inform(env, "Подпись не действительна: ключ проверки подписи изготовителя недоступен");
}

JNIEXPORT void JNICALL Java_inform_agent_EdDsa_verifySign(JNIEnv *env, jclass cls,
		jbyteArray signature, jint signatureSize, jbyteArray data, jint dataSize)
{
	(void)cls; (void)signature; (void)signatureSize; (void)data; (void)dataSize;
	throw_inform(env, "Подпись не действительна: ключ проверки подписи изготовителя недоступен");
}

JNIEXPORT jboolean JNICALL Java_inform_agent_EdDsa_isSignValid(JNIEnv *env, jclass cls,
		jbyteArray signature, jint signatureSize, jbyteArray data, jint dataSize)
{
	(void)env; (void)cls; (void)signature; (void)signatureSize; (void)data; (void)dataSize;
	return JNI_FALSE;
}
