/*
 * weeby: the natives of by.talriren.sdk.WeebyChat, an XMPP client on libstrophe.
 * One chat per process: its event loop runs on a thread of its own, and a
 * recursive lock keeps the Java threads' libstrophe calls apart from the loop's.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <unistd.h>
#include <strophe.h>

static JavaVM *jvm;
static jobject chat;
static xmpp_ctx_t *ctx;
static xmpp_conn_t *conn;
static pthread_t loop;
static int looping, running, connected;
static pthread_mutex_t lock;

static JNIEnv *getEnv(void)
{
    JNIEnv *env;
    (*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_6);
    return env;
}

static jstring string(JNIEnv *env, const char *text)
{
    return text ? (*env)->NewStringUTF(env, text) : NULL;
}

/* Calls a void method of the chat object, or, with isStatic, of its class. */
static void callChat(JNIEnv *env, int isStatic, const char *name, const char *sig, ...)
{
    va_list args;
    jclass cls = (*env)->GetObjectClass(env, chat);
    va_start(args, sig);
    if (isStatic) {
        (*env)->CallStaticVoidMethodV(env, cls, (*env)->GetStaticMethodID(env, cls, name, sig), args);
    } else {
        (*env)->CallVoidMethodV(env, chat, (*env)->GetMethodID(env, cls, name, sig), args);
    }
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void logLine(void *data, xmpp_log_level_t level, const char *area, const char *msg)
{
    JNIEnv *env = getEnv();
    if (level < XMPP_LEVEL_INFO || (*env)->PushLocalFrame(env, 4) != 0) {
        return;
    }
    callChat(env, 1, "LOG", "(Ljava/lang/String;)V", string(env, msg));
    (*env)->PopLocalFrame(env, NULL);
}

static const xmpp_log_t logger = { logLine, NULL };

static void onConnection(xmpp_conn_t *c, xmpp_conn_event_t status, int error,
                         xmpp_stream_error_t *streamError, void *data)
{
    if (status == XMPP_CONN_CONNECT) {
        connected = 1;
        callChat(getEnv(), 0, "onConnect", "()V");
    } else if (status != XMPP_CONN_RAW_CONNECT) {
        connected = 0;
        running = 0;
        callChat(getEnv(), 0, "onDisconnect", "()V");
    }
}

static int onMessage(xmpp_conn_t *c, xmpp_stanza_t *stanza, void *data)
{
    JNIEnv *env = getEnv();
    char *body = xmpp_message_get_body(stanza);
    if (body && (*env)->PushLocalFrame(env, 8) == 0) {
        xmpp_stanza_t *delay = xmpp_stanza_get_child_by_ns(stanza, "urn:xmpp:delay");
        callChat(env, 0, "onMessage", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                 string(env, xmpp_stanza_get_from(stanza)), string(env, body),
                 string(env, delay ? xmpp_stanza_get_attribute(delay, "stamp") : NULL),
                 string(env, xmpp_stanza_get_id(stanza)));
        (*env)->PopLocalFrame(env, NULL);
    }
    if (body) {
        xmpp_free(ctx, body);
    }
    return 1;
}

/* Frees the connection and its context; called with the lock held. */
static void freeConnection(void)
{
    xmpp_conn_release(conn);
    xmpp_ctx_free(ctx);
    conn = NULL;
    ctx = NULL;
}

static void *runLoop(void *data)
{
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
    while (running) {
        pthread_mutex_lock(&lock);
        xmpp_run_once(ctx, 20);
        pthread_mutex_unlock(&lock);
        usleep(1000);
    }
    pthread_mutex_lock(&lock);
    freeConnection();
    pthread_mutex_unlock(&lock);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppInit(JNIEnv *env, jclass cls, jobject weebyChat)
{
    if (!jvm) {
        pthread_mutexattr_t attr;
        pthread_mutexattr_init(&attr);
        pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
        pthread_mutex_init(&lock, &attr);
        (*env)->GetJavaVM(env, &jvm);
        xmpp_initialize();
    }
    pthread_mutex_lock(&lock);
    if (chat) {
        (*env)->DeleteGlobalRef(env, chat);
    }
    chat = (*env)->NewGlobalRef(env, weebyChat);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppStop(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (running) {
        xmpp_disconnect(conn);
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppConnect(JNIEnv *env, jclass cls, jstring jid, jstring authKey)
{
    int result;
    const char *jidChars, *keyChars;
    /* one user at a time: end the previous connection and its loop first */
    Java_by_talriren_sdk_WeebyChat_xmppStop(env, cls);
    if (looping) {
        pthread_join(loop, NULL);
        looping = 0;
    }
    jidChars = (*env)->GetStringUTFChars(env, jid, NULL);
    keyChars = (*env)->GetStringUTFChars(env, authKey, NULL);
    pthread_mutex_lock(&lock);
    ctx = xmpp_ctx_new(NULL, &logger);
    conn = xmpp_conn_new(ctx);
    xmpp_conn_set_jid(conn, jidChars);
    xmpp_conn_set_pass(conn, keyChars);
    xmpp_handler_add(conn, onMessage, NULL, "message", NULL, NULL);
    result = xmpp_connect_client(conn, NULL, 0, onConnection, NULL);
    if (result == XMPP_EOK) {
        running = 1;
        looping = pthread_create(&loop, NULL, runLoop, NULL) == 0;
    } else {
        freeConnection();
        callChat(env, 0, "onDisconnect", "()V");
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jid, jidChars);
    (*env)->ReleaseStringUTFChars(env, authKey, keyChars);
    return result;
}

static jint sendPresence(const char *type)
{
    pthread_mutex_lock(&lock);
    int sent = connected;
    if (sent) {
        xmpp_stanza_t *presence = xmpp_presence_new(ctx);
        if (type) {
            xmpp_stanza_set_type(presence, type);
        }
        xmpp_send(conn, presence);
        xmpp_stanza_release(presence);
    }
    pthread_mutex_unlock(&lock);
    return sent ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppOnline(JNIEnv *env, jclass cls)
{
    return sendPresence(NULL);
}

JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppOffline(JNIEnv *env, jclass cls)
{
    return sendPresence("unavailable");
}

JNIEXPORT jboolean JNICALL Java_by_talriren_sdk_WeebyChat_xmppIsConnected(JNIEnv *env, jclass cls)
{
    return connected;
}

JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppSendMessage(JNIEnv *env, jclass cls,
                                                                      jstring uuid, jstring to, jstring message)
{
    pthread_mutex_lock(&lock);
    int sent = connected;
    if (sent) {
        const char *uuidChars = (*env)->GetStringUTFChars(env, uuid, NULL);
        const char *toChars = (*env)->GetStringUTFChars(env, to, NULL);
        const char *text = (*env)->GetStringUTFChars(env, message, NULL);
        xmpp_stanza_t *stanza = xmpp_message_new(ctx, "chat", toChars, uuidChars);
        xmpp_message_set_body(stanza, text);
        xmpp_send(conn, stanza);
        xmpp_stanza_release(stanza);
        (*env)->ReleaseStringUTFChars(env, uuid, uuidChars);
        (*env)->ReleaseStringUTFChars(env, to, toChars);
        (*env)->ReleaseStringUTFChars(env, message, text);
    }
    pthread_mutex_unlock(&lock);
    callChat(env, 0, "onMessageSent", "(Ljava/lang/String;Z)V", uuid, (jboolean)sent);
    return sent ? 0 : -1;
}
