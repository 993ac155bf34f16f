/* JNI library of uka.gm.PinTest: tells whether the JVM pins an array or a string or hands out a
   copy. Each call changes the first element and drops the change if it got a copy. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_uka_gm_PinTest_pinIt___3B(JNIEnv *env, jclass cls, jbyteArray data)
{
  jboolean copy;
  jbyte *p = (*env)->GetPrimitiveArrayCritical(env, data, &copy);
  fprintf(stderr, "debug: byte[]: %s\n", copy ? "copy" : "pinned");
  p[0] = 1;
  (*env)->ReleasePrimitiveArrayCritical(env, data, p, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_uka_gm_PinTest_pinIt__Ljava_lang_String_2(JNIEnv *env, jclass cls,
  jstring str)
{
  jboolean copy;
  jchar *p = (jchar *) (*env)->GetStringCritical(env, str, &copy);
  fprintf(stderr, "debug: String: %s\n", copy ? "copy" : "pinned");
  p[0] = '*';
  (*env)->ReleaseStringCritical(env, str, p);
}
