/* Stand-in for libtraceroute-lib.so, behind TraceRoute.execute: runs Debian's traceroute with the given
 * argv, appends what it prints to the object's result StringBuilder (made where it is null) and
 * returns its exit status. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_ixdaro_core_tun2socks_TraceRoute_execute(JNIEnv *env, jobject self, jobjectArray cmd) {
    jsize argc = (*env)->GetArrayLength(env, cmd);
    char **argv = calloc(argc + 1, sizeof(char *));
    for (jsize i = 0; i < argc; i++) {
        jstring arg = (*env)->GetObjectArrayElement(env, cmd, i);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        argv[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
    }
    int out[2];
    pid_t pid = pipe(out) == 0 ? fork() : -1;
    if (pid == 0) {
        dup2(out[1], STDOUT_FILENO);
        execvp(argv[0], argv);
        _exit(127);
    }
    for (jsize i = 0; i < argc; i++) {
        free(argv[i]);
    }
    free(argv);
    if (pid < 0) {
        return -1;
    }
    close(out[1]);

    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, "result", "Ljava/lang/StringBuilder;");
    jclass builderClass = (*env)->FindClass(env, "java/lang/StringBuilder");
    jobject result = (*env)->GetObjectField(env, self, field);
    if (result == NULL) {
        result = (*env)->NewObject(env, builderClass, (*env)->GetMethodID(env, builderClass, "<init>", "()V"));
        (*env)->SetObjectField(env, self, field, result);
    }
    jmethodID append = (*env)->GetMethodID(env, builderClass, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
    char buffer[4096];
    ssize_t n;
    while ((n = read(out[0], buffer, sizeof buffer - 1)) > 0) {
        buffer[n] = '\0';
        jstring text = (*env)->NewStringUTF(env, buffer);
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, result, append, text));
        (*env)->DeleteLocalRef(env, text);
    }
    close(out[0]);
    int status;
    waitpid(pid, &status, 0);
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}
