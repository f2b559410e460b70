/*
 * Stand-in for the device's backcar_jni library: the reverse camera behind
 * com.brarobex.backcar.BackCar. It keeps the camera's state here and queues the events that
 * getEvent hands out; start and stop call back signalNotifyNative as the device's library does.
 */
#include <jni.h>
#include <string.h>

/* BackCar's constants */
enum { EVENT_IDLE, EVENT_START, EVENT_RUNNING, EVENT_STOP, EVENT_ERROR };
enum { SIGNAL_READY = 1, SIGNAL_LOST = 2 };

#define QUEUE_MAX 16

static int initialised, running, video_port;
static int source_rect[4];
static jobject surface;
static int queue[QUEUE_MAX], queue_head, queue_count;

static void push_event(int event)
{
    if (queue_count < QUEUE_MAX)
        queue[(queue_head + queue_count++) % QUEUE_MAX] = event;
}

static void signal_notify(JNIEnv *env, jclass clazz, int what)
{
    jmethodID notify = (*env)->GetStaticMethodID(env, clazz, "signalNotifyNative", "(III)V");
    (*env)->CallStaticVoidMethod(env, clazz, notify, what, video_port, 0);
}

static void set_surface(JNIEnv *env, jobject sfc)
{
    if (surface)
        (*env)->DeleteGlobalRef(env, surface);
    surface = sfc ? (*env)->NewGlobalRef(env, sfc) : NULL;
}

JNIEXPORT jint JNICALL Java_com_brarobex_backcar_BackCar_nativeInit(JNIEnv *env, jclass clazz)
{
    initialised = 1;
    running = 0;
    queue_count = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_com_brarobex_backcar_BackCar_nativeDeinit(JNIEnv *env, jclass clazz)
{
    set_surface(env, NULL);
    initialised = running = video_port = queue_count = 0;
    memset(source_rect, 0, sizeof(source_rect));
}

JNIEXPORT void JNICALL Java_com_brarobex_backcar_BackCar_nativeConfig(JNIEnv *env, jclass clazz, jint port)
{
    video_port = port;
}

JNIEXPORT void JNICALL Java_com_brarobex_backcar_BackCar_nativeSetSourceRect(JNIEnv *env, jclass clazz,
        jint left, jint top, jint width, jint height)
{
    source_rect[0] = left;
    source_rect[1] = top;
    source_rect[2] = width;
    source_rect[3] = height;
}

JNIEXPORT void JNICALL Java_com_brarobex_backcar_BackCar_nativeSetVideoSurface(JNIEnv *env, jclass clazz, jobject sfc)
{
    set_surface(env, sfc);
}

JNIEXPORT jint JNICALL Java_com_brarobex_backcar_BackCar_nativeStart(JNIEnv *env, jclass clazz)
{
    if (!initialised || !surface) {
        push_event(EVENT_ERROR);
        return -1;
    }
    running = 1;
    push_event(EVENT_START);
    push_event(EVENT_RUNNING);
    signal_notify(env, clazz, SIGNAL_READY);
    return 0;
}

JNIEXPORT void JNICALL Java_com_brarobex_backcar_BackCar_nativeStop(JNIEnv *env, jclass clazz)
{
    running = 0;
    push_event(EVENT_STOP);
    signal_notify(env, clazz, SIGNAL_LOST);
}

JNIEXPORT void JNICALL Java_com_brarobex_backcar_BackCar_nativeSuspend(JNIEnv *env, jclass clazz)
{
    if (running)
        Java_com_brarobex_backcar_BackCar_nativeStop(env, clazz);
}

JNIEXPORT void JNICALL Java_com_brarobex_backcar_BackCar_nativeResume(JNIEnv *env, jclass clazz)
{
    if (!running)
        Java_com_brarobex_backcar_BackCar_nativeStart(env, clazz);
}

JNIEXPORT void JNICALL Java_com_brarobex_backcar_BackCar_nativeReset(JNIEnv *env, jclass clazz)
{
    running = 0;
    queue_count = 0;
}

JNIEXPORT jobject JNICALL Java_com_brarobex_backcar_BackCar_nativeGetEvent(JNIEnv *env, jclass clazz)
{
    jclass message_class = (*env)->FindClass(env, "android/os/Message");
    jmethodID obtain = (*env)->GetStaticMethodID(env, message_class, "obtain", "()Landroid/os/Message;");
    jobject msg = (*env)->CallStaticObjectMethod(env, message_class, obtain);
    int event = EVENT_IDLE;

    if (queue_count > 0) {
        event = queue[queue_head];
        queue_head = (queue_head + 1) % QUEUE_MAX;
        queue_count--;
    }
    (*env)->SetIntField(env, msg, (*env)->GetFieldID(env, message_class, "what", "I"), event);
    (*env)->SetIntField(env, msg, (*env)->GetFieldID(env, message_class, "arg1", "I"), video_port);
    return msg;
}
