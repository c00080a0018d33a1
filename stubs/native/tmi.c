/*
 * Stand-in for the vendor's TMI JNI library (libTMI_JNI.so): every native method of
 * com.minezo.commoncgi.comm.TMICommAgent, over TCP to the AP host stand-in at
 * TMICommAgent.mrfHost:mrfInnerPort. The MRF monitor connection is a TCP connection to the same
 * place that stays open until one side drops it. Not the vendor's code.
 */
#include "transport.h"

#include <stdio.h>
#include <stdlib.h>
#include <sys/socket.h>
#include <unistd.h>

static volatile int monitor_fd = -1;

static void mrf_address(JNIEnv *env, jclass cls, char *host, size_t hostSize, int *port)
{
    jfieldID hostField = (*env)->GetStaticFieldID(env, cls, "mrfHost", "Ljava/lang/String;");
    jfieldID portField = (*env)->GetStaticFieldID(env, cls, "mrfInnerPort", "I");
    jstring jhost = (jstring)(*env)->GetStaticObjectField(env, cls, hostField);
    const char *chost = (*env)->GetStringUTFChars(env, jhost, NULL);

    snprintf(host, hostSize, "%s", chost);
    (*env)->ReleaseStringUTFChars(env, jhost, chost);
    *port = (*env)->GetStaticIntField(env, cls, portField);
}

JNIEXPORT void JNICALL Java_com_minezo_commoncgi_comm_TMICommAgent_receiveMsg(JNIEnv *env, jclass cls)
{
    char b;
    int fd = monitor_fd;

    if (fd < 0)
        return;
    while (recv(fd, &b, 1, 0) > 0)
        ;
}

JNIEXPORT void JNICALL Java_com_minezo_commoncgi_comm_TMICommAgent_setSrcID(JNIEnv *env, jclass cls)
{
    char id[32];
    jfieldID field = (*env)->GetStaticFieldID(env, cls, "srcID", "Ljava/lang/String;");

    snprintf(id, sizeof(id), "CCGI%d", (int)getpid());
    (*env)->SetStaticObjectField(env, cls, field, (*env)->NewStringUTF(env, id));
}

JNIEXPORT jint JNICALL Java_com_minezo_commoncgi_comm_TMICommAgent_mrfConnect(JNIEnv *env, jclass cls, jboolean verbose)
{
    char host[256];
    int port;

    mrf_address(env, cls, host, sizeof(host), &port);
    monitor_fd = stub_connect(host, port, 0);
    return monitor_fd < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_minezo_commoncgi_comm_TMICommAgent_mrfDisconnect(JNIEnv *env, jclass cls)
{
    int fd = monitor_fd;

    if (fd < 0)
        return -1;
    monitor_fd = -1;
    shutdown(fd, SHUT_RDWR);
    close(fd);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_minezo_commoncgi_comm_TMICommAgent_apAttach(JNIEnv *env, jclass cls, jboolean verbose)
{
    return monitor_fd < 0 ? -1 : 0;
}

JNIEXPORT void JNICALL Java_com_minezo_commoncgi_comm_TMICommAgent_refreshHostID(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint JNICALL Java_com_minezo_commoncgi_comm_TMICommAgent_apDetach(JNIEnv *env, jclass cls)
{
    return monitor_fd < 0 ? -1 : 0;
}

JNIEXPORT jstring JNICALL Java_com_minezo_commoncgi_comm_TMICommAgent_sendMsg(JNIEnv *env, jobject self,
        jstring apHost, jstring req, jboolean needReply)
{
    char host[256];
    int port;

    mrf_address(env, (*env)->GetObjectClass(env, self), host, sizeof(host), &port);
    return stub_exchange(env, host, port, 0, req);
}
