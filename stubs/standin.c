/*
 * Stand-in for the VM's natives of Schema, DbmsJava and Handle: an agent library (java -agentpath:) whose
 * functions call the stand-in host's Java methods of the same names in standin.Host.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
  return JNI_OK;
}

static jclass host(JNIEnv *env, jmethodID *method, const char *name, const char *signature) {
  jclass c = (*env)->FindClass(env, "standin/Host");
  *method = c ? (*env)->GetStaticMethodID(env, c, name, signature) : 0;
  return c;
}

#define CALL(type, name, signature, ...) \
  jmethodID m; jclass c = host(env, &m, name, signature); \
  return m ? (*env)->CallStatic##type##Method(env, c, m, __VA_ARGS__) : 0

JNIEXPORT jobject JNICALL Java_oracle_aurora_rdbms_Schema_lookupName(JNIEnv *env, jclass cls,
    jint number, jboolean allowRole, jboolean disallowPublic, jboolean disallowNonRole,
    jbooleanArray isRole) {
  CALL(Object, "lookupName", "(IZZZ[Z)Loracle/sql/CHAR;",
      number, allowRole, disallowPublic, disallowNonRole, isRole);
}

JNIEXPORT jint JNICALL Java_oracle_aurora_rdbms_Schema_lookupNumber__Loracle_sql_CHAR_2ZZZ_3Z(
    JNIEnv *env, jclass cls, jobject name, jboolean allowRole, jboolean disallowPublic,
    jboolean disallowNonRole, jbooleanArray isRole) {
  CALL(Int, "lookupNumber", "(Loracle/sql/CHAR;ZZZ[Z)I",
      name, allowRole, disallowPublic, disallowNonRole, isRole);
}

JNIEXPORT jobject JNICALL Java_oracle_aurora_rdbms_DbmsJava_grantedRoles(JNIEnv *env, jclass cls,
    jint owner, jboolean withPublic) {
  CALL(Object, "grantedRoles", "(IZ)[I", owner, withPublic);
}

JNIEXPORT jboolean JNICALL Java_oracle_aurora_rdbms_DbmsJava_hasRole_1(JNIEnv *env, jclass cls,
    jint user, jint role) {
  CALL(Boolean, "hasRole_", "(II)Z", user, role);
}

JNIEXPORT jobject JNICALL Java_oracle_aurora_rdbms_DbmsJava_classForNameAndSchema(JNIEnv *env,
    jclass cls, jstring name, jobject schema) {
  CALL(Object, "classForNameAndSchema",
      "(Ljava/lang/String;Loracle/aurora/rdbms/Schema;)Ljava/lang/Class;", name, schema);
}

JNIEXPORT jobject JNICALL Java_oracle_aurora_rdbms_Handle_resourceBytes(JNIEnv *env, jclass cls,
    jstring name, jint owner) {
  CALL(Object, "resourceBytes", "(Ljava/lang/String;I)[B", name, owner);
}
