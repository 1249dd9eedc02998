/*
 * Stand-in for the maker's libXAS_jni.so, which can't be had: the natives of XecureAppShield.
 * CheckApp digests the APK with OpenSSL, posts it to the XAS server with libcurl and sets nSID,
 * strToken and soUpdateUrl from the answer (lines of key=value); SOUpdate downloads a newer library
 * into temp/ beside the loaded one; GetErrorMsg tells what a result code means.
 */
#include <libgen.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <curl/curl.h>
#include <openssl/evp.h>
#include "com_nortevia_xas_XecureAppShield.h"

/* the library version this build reports to the server */
#define SO_VERSION "1.0"

#define ROOTED_KERNEL_STATUS 1
#define SERVER_ERROR (-2)
#define FILE_ERROR (-3)
#define DOWNLOAD_ERROR (-4)

static const char *SU_PATHS[] = { "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/vendor/bin/su",
		"/su/bin/su", NULL };

struct answer {
	char text[4096];
	size_t len;
};

static char *copy(JNIEnv *env, jstring s)
{
	const char *chars;
	char *result;

	if (s == NULL)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	result = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return result;
}

static jfieldID field(JNIEnv *env, jobject thiz, const char *name, const char *type)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), name, type);
}

static void setString(JNIEnv *env, jobject thiz, const char *name, const char *value)
{
	(*env)->SetObjectField(env, thiz, field(env, thiz, name, "Ljava/lang/String;"),
			value ? (*env)->NewStringUTF(env, value) : NULL);
}

/* digest of the file at path, as hex or base64; 0 or FILE_ERROR */
static int digest(const char *path, int hashId, int base64, char *out)
{
	unsigned char buffer[8192], md[EVP_MAX_MD_SIZE];
	unsigned int len, i;
	size_t n;
	EVP_MD_CTX *ctx;
	FILE *f = path ? fopen(path, "rb") : NULL;

	if (f == NULL)
		return FILE_ERROR;
	ctx = EVP_MD_CTX_new();
	EVP_DigestInit_ex(ctx, hashId == 1 ? EVP_sha1() : EVP_sha256(), NULL);
	while ((n = fread(buffer, 1, sizeof buffer, f)) > 0)
		EVP_DigestUpdate(ctx, buffer, n);
	fclose(f);
	EVP_DigestFinal_ex(ctx, md, &len);
	EVP_MD_CTX_free(ctx);
	if (base64)
		EVP_EncodeBlock((unsigned char *) out, md, len);
	else
		for (i = 0; i < len; i++)
			sprintf(out + 2 * i, "%02x", md[i]);
	return 0;
}

static size_t collect(char *data, size_t size, size_t count, void *userdata)
{
	struct answer *a = userdata;
	size_t n = size * count;

	if (n > sizeof a->text - 1 - a->len)
		n = sizeof a->text - 1 - a->len;
	memcpy(a->text + a->len, data, n);
	a->len += n;
	a->text[a->len] = 0;
	return size * count;
}

static int checkApp(JNIEnv *env, jobject thiz, jstring domain, jstring appInfo, jstring apkPath, jint hashId,
		jboolean base64Enable)
{
	char hash[2 * EVP_MAX_MD_SIZE + 1], body[8192], *url, *info, *apk, *escapedInfo, *escapedHash, *line, *value;
	char *token = NULL, *updateUrl = NULL;
	struct answer a = { "", 0 };
	int i, code, sid = 0;
	CURL *curl;
	CURLcode sent;

	for (i = 0; SU_PATHS[i] != NULL; i++)
		if (access(SU_PATHS[i], F_OK) == 0)
			return ROOTED_KERNEL_STATUS;

	apk = copy(env, apkPath);
	code = digest(apk, hashId, base64Enable, hash);
	free(apk);
	if (code != 0)
		return code;

	url = copy(env, domain);
	info = copy(env, appInfo);
	curl = curl_easy_init();
	escapedInfo = curl_easy_escape(curl, info, 0);
	escapedHash = curl_easy_escape(curl, hash, 0);
	snprintf(body, sizeof body, "app_info=%s&hash_id=%d&hash=%s&so_version=%s", escapedInfo, hashId,
			escapedHash, SO_VERSION);
	curl_easy_setopt(curl, CURLOPT_URL, url);
	curl_easy_setopt(curl, CURLOPT_POSTFIELDS, body);
	curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
	curl_easy_setopt(curl, CURLOPT_TIMEOUT, 10L);
	curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect);
	curl_easy_setopt(curl, CURLOPT_WRITEDATA, &a);
	sent = curl_easy_perform(curl);
	curl_free(escapedInfo);
	curl_free(escapedHash);
	curl_easy_cleanup(curl);
	free(url);
	free(info);
	if (sent != CURLE_OK)
		return SERVER_ERROR;

	code = SERVER_ERROR;
	for (line = strtok(a.text, "\n"); line != NULL; line = strtok(NULL, "\n")) {
		if ((value = strchr(line, '=')) == NULL)
			continue;
		*value++ = 0;
		if (strcmp(line, "code") == 0)
			code = atoi(value);
		else if (strcmp(line, "sid") == 0)
			sid = (int) strtol(value, NULL, 10);
		else if (strcmp(line, "token") == 0)
			token = value;
		else if (strcmp(line, "update_url") == 0)
			updateUrl = value;
	}
	(*env)->SetIntField(env, thiz, field(env, thiz, "nSID", "I"), sid);
	setString(env, thiz, "strToken", token);
	setString(env, thiz, "soUpdateUrl", updateUrl);
	return code;
}

static int readable(JNIEnv *env, jstring path)
{
	char *p = copy(env, path);
	int result = p != NULL && access(p, R_OK) == 0;

	free(p);
	return result;
}

JNIEXPORT jint JNICALL Java_com_nortevia_xas_XecureAppShield_CheckApp__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2IZ(
		JNIEnv *env, jobject thiz, jstring domain, jstring appInfo, jstring apkPath, jint hashId, jboolean base64Enable)
{
	return checkApp(env, thiz, domain, appInfo, apkPath, hashId, base64Enable);
}

JNIEXPORT jint JNICALL Java_com_nortevia_xas_XecureAppShield_CheckApp__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2IZ(
		JNIEnv *env, jobject thiz, jstring domain, jstring appInfo, jstring apkPath, jstring soPath, jstring cmvpPath,
		jint hashId, jboolean base64Enable)
{
	if (!readable(env, soPath) || !readable(env, cmvpPath))
		return FILE_ERROR;
	return checkApp(env, thiz, domain, appInfo, apkPath, hashId, base64Enable);
}

/* downloads soUrl to temp/libXAS_jni.so in the folder of the loaded library (mSOPath) */
JNIEXPORT jint JNICALL Java_com_nortevia_xas_XecureAppShield_SOUpdate(JNIEnv *env, jobject thiz, jstring soUrl)
{
	char path[4096], *url = copy(env, soUrl);
	char *soPath = copy(env, (*env)->GetObjectField(env, thiz, field(env, thiz, "mSOPath", "Ljava/lang/String;")));
	int result = DOWNLOAD_ERROR;
	FILE *f;
	CURL *curl;

	if (url != NULL && soPath != NULL) {
		snprintf(path, sizeof path, "%s/temp", dirname(soPath));
		mkdir(path, 0700);
		strncat(path, "/libXAS_jni.so", sizeof path - strlen(path) - 1);
		if ((f = fopen(path, "wb")) != NULL) {
			curl = curl_easy_init();
			curl_easy_setopt(curl, CURLOPT_URL, url);
			curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
			curl_easy_setopt(curl, CURLOPT_TIMEOUT, 30L);
			curl_easy_setopt(curl, CURLOPT_WRITEDATA, f);
			result = curl_easy_perform(curl) == CURLE_OK ? 0 : DOWNLOAD_ERROR;
			curl_easy_cleanup(curl);
			fclose(f);
			if (result != 0) {
				remove(path);
				rmdir(dirname(path));
			}
		}
	}
	free(url);
	free(soPath);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_nortevia_xas_XecureAppShield_GetErrorMsg(JNIEnv *env, jobject thiz, jint errorcode)
{
	const char *msg;

	switch (errorcode) {
	case 0: msg = "success"; break;
	case -1: msg = "a newer XAS library is available"; break;
	case ROOTED_KERNEL_STATUS: msg = "the device is rooted"; break;
	case 2: msg = "the app is not registered on the XAS server"; break;
	case 3: msg = "the app has been modified"; break;
	case SERVER_ERROR: msg = "the XAS server can't be reached"; break;
	case FILE_ERROR: msg = "the app or its libraries can't be read"; break;
	case DOWNLOAD_ERROR: msg = "the XAS library download failed"; break;
	case -100: msg = "the XAS library can't be loaded"; break;
	default: msg = "unknown error"; break;
	}
	return (*env)->NewStringUTF(env, msg);
}
