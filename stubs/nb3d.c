/* A stand-in for nb3d, the native renderer (a C++ OpenGL renderer that this project does not hold).
 * It draws nothing. It takes the calls that melvotra.io.nativexfer.Native buffers, keeps for each key
 * its size, its root panel and whether it has resources, and answers the getters from them; the
 * renderer's facts are its own. RenderComponent's lock and unlock do nothing. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

enum { UPDATE_LAYOUT, SET_ROOT_PANEL, GET_ROOT_PANEL, SET_SIZE, GET_SIZE, SET_PROP,
       GET_OPENGL_INFO, GET_ADAPTER, TEST_CAPABILITIES };
enum { RENDER, GET_Z_VALUE };
enum { ADAPTER_UNKNOWN = 3, CAP_CONTEXT_SHARING = 16 };

typedef struct {
  jint width, height, rootPanel;
  jboolean resources;
} Surface;

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static Surface *surfaces;
static jint surfaceCount;

static Surface *surface(jint key) {
  if (key >= surfaceCount) {
    jint count = 2 * key + 16;
    surfaces = realloc(surfaces, count * sizeof(Surface));
    memset(surfaces + surfaceCount, 0, (count - surfaceCount) * sizeof(Surface));
    surfaceCount = count;
  }
  return &surfaces[key];
}

static jint getInt(char **in) {
  jint value;
  memcpy(&value, *in, sizeof value);
  *in += sizeof value;
  return value;
}

static void put(char **out, const void *value, size_t size) {
  memcpy(*out, value, size);
  *out += size;
}

static void putInt(char **out, jint value) {
  put(out, &value, sizeof value);
}

static void putString(char **out, const char *str) {
  putInt(out, strlen(str));
  put(out, str, strlen(str));
}

static void putVersion(char **out, const char *str, jint major, jint minor, jint release,
                       const char *vendorVer) {
  putString(out, str);
  putInt(out, major);
  putInt(out, minor);
  putInt(out, release);
  putString(out, vendorVer);
}

JNIEXPORT jint JNICALL Java_melvotra_io_nativexfer_Native_transfer(JNIEnv *env, jobject self,
    jobject calls, jint length, jobject answers) {
  char *in = (*env)->GetDirectBufferAddress(env, calls), *end = in + length;
  char *out = (*env)->GetDirectBufferAddress(env, answers), *start = out;
  pthread_mutex_lock(&mutex);
  while (in < end) {
    jint nameLength = getInt(&in);
    char *name = in;
    in += nameLength;
    jint key = getInt(&in), op = getInt(&in);
    Surface *s = surface(key);
    if (nameLength == 13 && !memcmp(name, "ANativeObject", 13)) {
      in += getInt(&in);
    } else if (nameLength == 12 && !memcmp(name, "RenderWindow", 12)) {
      in += (op == RENDER ? 4 : 2) * sizeof(jint);
      if (op == GET_Z_VALUE) {
        jfloat clearedDepth = 1.0f;
        put(&out, &clearedDepth, sizeof clearedDepth);
      }
    } else {
      switch (op) {
      case SET_ROOT_PANEL:
        s->rootPanel = getInt(&in);
        break;
      case GET_ROOT_PANEL:
        putInt(&out, s->rootPanel);
        break;
      case SET_SIZE:
        s->width = getInt(&in);
        s->height = getInt(&in);
        break;
      case GET_SIZE:
        putInt(&out, s->width);
        putInt(&out, s->height);
        break;
      case SET_PROP:
        in += 2 * sizeof(jint);
        break;
      case GET_OPENGL_INFO:
        putString(&out, "nb3d stand-in");
        putString(&out, "no drawing");
        putVersion(&out, "2.1.3 stand-in", 2, 1, 3, "stub-gl");
        putVersion(&out, "1.20.5", 1, 20, 5, "stub-glsl");
        putInt(&out, 7);
        break;
      case GET_ADAPTER:
        putInt(&out, ADAPTER_UNKNOWN);
        break;
      case TEST_CAPABILITIES:
        putInt(&out, getInt(&in) & CAP_CONTEXT_SHARING);
        break;
      }
    }
  }
  pthread_mutex_unlock(&mutex);
  return out - start;
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_lock(JNIEnv *env,
    jobject self, jint key) {
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_unlock(JNIEnv *env,
    jobject self, jint key) {
}

JNIEXPORT jboolean JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_initResources(
    JNIEnv *env, jobject self, jint key, jint sharing) {
  pthread_mutex_lock(&mutex);
  jboolean ok = sharing == 0 || surface(sharing)->resources;
  if (ok) {
    surface(key)->resources = JNI_TRUE;
  }
  pthread_mutex_unlock(&mutex);
  return ok;
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_freeResources(
    JNIEnv *env, jobject self, jint key) {
  pthread_mutex_lock(&mutex);
  surface(key)->resources = JNI_FALSE;
  pthread_mutex_unlock(&mutex);
}
