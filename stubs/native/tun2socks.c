/* Stand-in for libtun2socks.so, the native engine behind NativeTun2socks: start(path) reads the
 * config file and runs until stop(); state() tells whether it runs. It moves no packets. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static int running;

JNIEXPORT void JNICALL Java_com_ixdaro_core_tun2socks_NativeTun2socks_start(JNIEnv *env, jclass cls, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *config = fopen(name, "r");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (config == NULL) {
        return;
    }
    fclose(config);
    pthread_mutex_lock(&lock);
    for (running = 1; running;) {
        pthread_cond_wait(&stopped, &lock);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ixdaro_core_tun2socks_NativeTun2socks_stop(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    running = 0;
    pthread_cond_broadcast(&stopped);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_ixdaro_core_tun2socks_NativeTun2socks_state(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jboolean state = running;
    pthread_mutex_unlock(&lock);
    return state;
}
