/*
 * Stand-in for the game's native engine, libidemandroid. The engine and its renderer are not part
 * of this repository: this library implements only the JNI natives that the Java front end calls,
 * keeps the little state they ask about, draws nothing, and reports in one line through
 * android.util.Log (tag "idemandroid") whatever the front end hands it.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SOUNDS 32

static int initialized = 0;
static int invalidated = 0;
static int highQuality = 0;
static int atTopLevelMenu = 1;
static char kbdText[64] = "";
static const char *sounds[MAX_SOUNDS];
static int numSounds = 0;

static void report(JNIEnv *env, const char *fmt, ...)
{
  char line[512];
  va_list args;
  va_start(args, fmt);
  vsnprintf(line, sizeof(line), fmt, args);
  va_end(args);

  jclass log = (*env)->FindClass(env, "android/util/Log");
  jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "idemandroid"),
                              (*env)->NewStringUTF(env, line));
}

static void queueSound(const char *name)
{
  if (numSounds < MAX_SOUNDS) sounds[numSounds++] = name;
}

/* Reads the pack's bytes from the apk; the engine is initialized only when all of them could be. */
JNIEXPORT void JNICALL Java_com_tortatia_idemolished_IDemClass_nativeInit(JNIEnv *env, jclass cls, jstring apk, jint offset, jint size)
{
  const char *path = apk ? (*env)->GetStringUTFChars(env, apk, NULL) : NULL;
  FILE *file = path ? fopen(path, "rb") : NULL;
  int loaded = 0;
  if (file && size > 0 && offset >= 0 && fseek(file, offset, SEEK_SET) == 0)
  {
    char *pack = malloc(size);
    loaded = pack && fread(pack, 1, size, file) == (size_t)size;
    free(pack);
  }
  if (file) fclose(file);
  initialized = loaded;
  report(env, "init %s %d %d pack=%d", path ? path : "(null)", offset, size, loaded);
  if (path) (*env)->ReleaseStringUTFChars(env, apk, path);
}

JNIEXPORT jboolean JNICALL Java_com_tortatia_idemolished_idemolished_nativeIsInitialized(JNIEnv *env, jclass cls)
{
  return initialized;
}

JNIEXPORT void JNICALL Java_com_tortatia_idemolished_idemolished_nativeSetHighQualityRendering(JNIEnv *env, jclass cls, jboolean enable, jboolean persist)
{
  highQuality = enable;
  report(env, "quality %d save %d", enable, persist);
}

JNIEXPORT jboolean JNICALL Java_com_tortatia_idemolished_idemolished_nativeIsAtTopLevelMenu(JNIEnv *env, jclass cls)
{
  return atTopLevelMenu;
}

JNIEXPORT void JNICALL Java_com_tortatia_idemolished_IDemClass_nativePause(JNIEnv *env, jclass cls)
{
  invalidated = 1;
  report(env, "pause");
}

JNIEXPORT jboolean JNICALL Java_com_tortatia_idemolished_IDemClass_nativeIsInvalidated(JNIEnv *env, jclass cls)
{
  return invalidated;
}

JNIEXPORT void JNICALL Java_com_tortatia_idemolished_IDemClass_nativeResume(JNIEnv *env, jclass cls)
{
  invalidated = 0;
  report(env, "resume");
}

JNIEXPORT void JNICALL Java_com_tortatia_idemolished_IDemClass_nativeResize(JNIEnv *env, jclass cls, jint w, jint h)
{
  report(env, "resize %d %d", w, h);
}

JNIEXPORT void JNICALL Java_com_tortatia_idemolished_IDemClass_nativeRender(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_tortatia_idemolished_IDemClass_nativeTouchDown(JNIEnv *env, jclass cls, jfloat x, jfloat y, jint phase)
{
  report(env, "touch down %g %g", x, y);
}

JNIEXPORT void JNICALL Java_com_tortatia_idemolished_IDemClass_nativeTouchMove(JNIEnv *env, jclass cls, jfloat x, jfloat y, jint phase)
{
  report(env, "touch move %g %g", x, y);
}

/* A touch up at the top-level menu opens the name-entry screen, which wants keyboard input. */
JNIEXPORT void JNICALL Java_com_tortatia_idemolished_IDemClass_nativeTouchUp(JNIEnv *env, jclass cls, jfloat x, jfloat y, jint phase)
{
  report(env, "touch up %g %g", x, y);
  if (atTopLevelMenu)
  {
    atTopLevelMenu = 0;
    queueSound("menuclick.wav");
  }
}

JNIEXPORT void JNICALL Java_com_tortatia_idemolished_AccelerometerReader_nativeHandleAccel(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
  report(env, "accel %g %g %g", x, y, z);
}

JNIEXPORT jboolean JNICALL Java_com_tortatia_idemolished_IDemClass_nativeWantsKeyboardInput(JNIEnv *env, jclass cls)
{
  return !atTopLevelMenu;
}

/* The render thread may run before the UI thread first sets the text: null counts as empty. */
JNIEXPORT void JNICALL Java_com_tortatia_idemolished_IDemClass_nativeSetCurrentKBDText(JNIEnv *env, jclass cls, jstring text)
{
  const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
  snprintf(kbdText, sizeof(kbdText), "%s", chars ? chars : "");
  if (chars) (*env)->ReleaseStringUTFChars(env, text, chars);
  report(env, "text %s", kbdText);
}

JNIEXPORT jobjectArray JNICALL Java_com_tortatia_idemolished_IDemClass_nativeGetSoundsToPlay(JNIEnv *env, jclass cls)
{
  jobjectArray names = (*env)->NewObjectArray(env, numSounds, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (int i = 0; i < numSounds; i++)
  {
    (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, sounds[i]));
  }
  numSounds = 0;
  return names;
}

JNIEXPORT void JNICALL Java_com_tortatia_idemolished_IDemClass_nativePerformGoBack(JNIEnv *env, jclass cls)
{
  report(env, "go back");
  atTopLevelMenu = 1;
  queueSound("menuclick.wav");
}
