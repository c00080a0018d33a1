/*
 * Stand-in for the vendor middlewares (TMI and CUBIC): the shared TCP transport to the AP host
 * stand-in (stubs/ApHost.java). Not the vendor's code.
 */
#ifndef CCGI_STUB_TRANSPORT_H
#define CCGI_STUB_TRANSPORT_H

#include <jni.h>

/* Opens a TCP connection to host:port; -1 when it cannot be made. timeout is in seconds, 0 for none. */
int stub_connect(const char *host, int port, int timeout);

/*
 * Sends the request as UTF-8 to host:port, shuts the write side and returns the whole reply as a
 * Java String; throws CommException(400, ...) and returns NULL when the connection fails.
 */
jstring stub_exchange(JNIEnv *env, const char *host, int port, int timeout, jstring request);

#endif
