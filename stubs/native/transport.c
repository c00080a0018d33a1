/*
 * Stand-in for the vendor middlewares (TMI and CUBIC): the shared TCP transport to the AP host
 * stand-in (stubs/ApHost.java). Not the vendor's code.
 */
#include "transport.h"

#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

int stub_connect(const char *host, int port, int timeout)
{
    struct addrinfo hints, *res, *ai;
    char service[16];
    int fd = -1;

    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0)
        return -1;
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        if (timeout > 0) {
            struct timeval tv = { timeout, 0 };
            setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
            setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
        }
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

static void throw_comm_exception(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "com/minezo/commoncgi/comm/CommException");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
    jobject ex = (*env)->NewObject(env, cls, init, 400, (*env)->NewStringUTF(env, msg));
    (*env)->Throw(env, (jthrowable)ex);
}

jstring stub_exchange(JNIEnv *env, const char *host, int port, int timeout, jstring request)
{
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jstring utf8 = (*env)->NewStringUTF(env, "UTF-8");
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jmethodID newString = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    jbyteArray reqBytes;
    jbyte *data;
    jsize len, sent = 0;
    char *reply = NULL;
    size_t size = 0, cap = 0;
    jbyteArray replyBytes;
    jstring result;
    int fd;

    fd = stub_connect(host, port, timeout);
    if (fd < 0) {
        char msg[300];
        snprintf(msg, sizeof(msg), "Cannot connect to %s:%d", host, port);
        throw_comm_exception(env, msg);
        return NULL;
    }

    reqBytes = (jbyteArray)(*env)->CallObjectMethod(env, request, getBytes, utf8);
    len = (*env)->GetArrayLength(env, reqBytes);
    data = (*env)->GetByteArrayElements(env, reqBytes, NULL);
    while (sent < len) {
        ssize_t n = send(fd, data + sent, len - sent, 0);
        if (n <= 0)
            break;
        sent += n;
    }
    (*env)->ReleaseByteArrayElements(env, reqBytes, data, JNI_ABORT);
    shutdown(fd, SHUT_WR);

    for (;;) {
        ssize_t n;
        if (size == cap) {
            cap = cap ? cap * 2 : 8192;
            reply = realloc(reply, cap);
        }
        n = recv(fd, reply + size, cap - size, 0);
        if (n <= 0)
            break;
        size += n;
    }
    close(fd);

    replyBytes = (*env)->NewByteArray(env, (jsize)size);
    (*env)->SetByteArrayRegion(env, replyBytes, 0, (jsize)size, (jbyte *)reply);
    free(reply);
    result = (jstring)(*env)->NewObject(env, stringClass, newString, replyBytes, utf8);
    return result;
}
