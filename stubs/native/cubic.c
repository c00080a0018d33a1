/*
 * Stand-in for the vendor's CUBIC JNI library (libCUBIC_JNI.so): every native method of
 * com.minezo.commoncgi.comm.CUBICCommAgent, over TCP to the AP host stand-in named by the server
 * argument as host[:port]. Not the vendor's code.
 */
#include "transport.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_PORT 10198

JNIEXPORT jstring JNICALL Java_com_minezo_commoncgi_comm_CUBICCommAgent_cubicSendMsg(JNIEnv *env, jobject self,
        jstring server, jstring destname, jstring msg, jint timeout, jboolean safetrans)
{
    char host[256];
    char *colon;
    int port = DEFAULT_PORT;
    const char *cserver = (*env)->GetStringUTFChars(env, server, NULL);

    snprintf(host, sizeof(host), "%s", cserver);
    (*env)->ReleaseStringUTFChars(env, server, cserver);
    colon = strrchr(host, ':');
    if (colon != NULL) {
        *colon = '\0';
        port = atoi(colon + 1);
    }
    return stub_exchange(env, host, port, timeout > 0 ? timeout : 0, msg);
}

JNIEXPORT jint JNICALL Java_com_minezo_commoncgi_comm_CUBICCommAgent_cubicInit(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_minezo_commoncgi_comm_CUBICCommAgent_cubicDestory(JNIEnv *env, jclass cls)
{
    return 0;
}
