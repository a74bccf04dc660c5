/*
 * Native side of cristi.firstcut.deepest.service.ServerConfig.
 *
 * The server settings are read from the environment variables SERVER_URL, SERVER_USER and
 * SERVER_PASSWORD; an unset variable gives an empty string.
 */
#include <jni.h>
#include <stdlib.h>

/** Returns the value of the environment variable name as a Java string, "" when unset. */
static jstring env_string(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value != NULL ? value : "");
}

JNIEXPORT jstring JNICALL
Java_cristi_firstcut_deepest_service_ServerConfig_getServerUrl(JNIEnv *env, jobject thiz) {
    return env_string(env, "SERVER_URL");
}

JNIEXPORT jstring JNICALL
Java_cristi_firstcut_deepest_service_ServerConfig_getServerUser(JNIEnv *env, jobject thiz) {
    return env_string(env, "SERVER_USER");
}

JNIEXPORT jstring JNICALL
Java_cristi_firstcut_deepest_service_ServerConfig_getServerPassword(JNIEnv *env, jobject thiz) {
    return env_string(env, "SERVER_PASSWORD");
}
