/*
 * Stand-in for the native library key_generator, which can't be had: SecretManager.getKey(content)
 * returns a key computed from content, the 64-bit FNV-1a hash of its UTF-8 bytes in 16 hex digits.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_com_mivinex_plugin_credit_model_vo_SecretManager_getKey(JNIEnv *env, jobject self, jstring content)
{
	unsigned long long hash = 1469598103934665603ULL;
	char key[17];
	if (content != NULL) {
		const char *bytes = (*env)->GetStringUTFChars(env, content, NULL);
		size_t i;
		for (i = 0; i < strlen(bytes); i++) {
			hash ^= (unsigned char) bytes[i];
			hash *= 1099511628211ULL;
		}
		(*env)->ReleaseStringUTFChars(env, content, bytes);
	}
	snprintf(key, sizeof key, "%016llx", hash);
	return (*env)->NewStringUTF(env, key);
}
