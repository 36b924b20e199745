/*
 * Stands in for the native pipe library that PipeFactory loads by absolute path and wraps in
 * com.belberel.ce.Pipe. It does a plain pipe's part: keeps the properties it is given, open and
 * close answer 0, read reports no data (head[0] and head[1] set to 0) and getErrorText gives a
 * text for a code. Built into target/libpipe.so by pom.xml.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct prop { char *name; char *value; struct prop *next; };
static struct prop *props = NULL;

static struct prop *find(const char *name) {
	struct prop *p;
	for (p = props; p != NULL; p = p->next)
		if (strcmp(p->name, name) == 0)
			return p;
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_belberel_ce_Pipe_open(JNIEnv *env, jobject self) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_belberel_ce_Pipe_read(JNIEnv *env, jobject self, jintArray heads, jbyteArray body) {
	jint none[2] = { 0, 0 };
	(*env)->SetIntArrayRegion(env, heads, 0, 2, none);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_belberel_ce_Pipe_close(JNIEnv *env, jobject self) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_belberel_ce_Pipe_setProperty(JNIEnv *env, jobject self, jstring name, jstring value) {
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	const char *v = (*env)->GetStringUTFChars(env, value, NULL);
	struct prop *p = find(n);
	if (p == NULL) {
		p = malloc(sizeof *p);
		p->name = strdup(n);
		p->next = props;
		props = p;
	} else {
		free(p->value);
	}
	p->value = strdup(v);
	(*env)->ReleaseStringUTFChars(env, name, n);
	(*env)->ReleaseStringUTFChars(env, value, v);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_belberel_ce_Pipe_getProperty(JNIEnv *env, jobject self, jstring name) {
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	struct prop *p = find(n);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return p == NULL ? NULL : (*env)->NewStringUTF(env, p->value);
}

JNIEXPORT jstring JNICALL Java_com_belberel_ce_Pipe_getErrorText(JNIEnv *env, jobject self, jint code) {
	char text[32];
	if (code == 0)
		return (*env)->NewStringUTF(env, "ok");
	snprintf(text, sizeof text, "error %d", (int) code);
	return (*env)->NewStringUTF(env, text);
}
