/**
 * HSJNISCardCrypto: the native half of uk.gov.ixronix.vascard.HSVASCardSign on Linux.
 *
 * Smart cards are reached through the PKCS#11 module named by the environment variable
 * HSSCARD_PKCS11_MODULE (default OpenSC's opensc-pkcs11.so): a reader is a slot, named by its
 * description, and its card is the slot's token. OpenSSL's libcrypto gives the digests, base64
 * and the certificates' key usage.
 */
#include <dlfcn.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <p11-kit/pkcs11.h>
#include <openssl/evp.h>
#include "uk_gov_ixronix_vascard_HSVASCardSign.h"

/* Constants of the Java classes SCardInitOptions, SCardPinState and HashAlgorithm */
#define SCARD_INIT_ENABLE_PIV3S         1
#define PIN_STATE_INVALID_ARGUMENT      -1
#define PIN_STATE_INTERNAL_ERROR        -2
#define PIN_STATE_NO_CARD_PRESENT       -3
#define PIN_STATE_INVALID_PIN           0
#define PIN_STATE_VALID_PIN             1
#define CALG_MD5                        0x8003
#define CALG_SHA1                       0x8004
#define CALG_SHA_256                    32780
#define CALG_SHA_384                    32781
#define CALG_SHA_512                    32782

/* Most readers (slots) looked at */
#define MAX_SLOTS                       32
/* Longest trimmed slot description, token label or library description, with its NUL */
#define MAX_TEXT                        65

/**
 * One hash algorithm: its HashAlgorithm identifier, its OpenSSL digest and its PKCS#11 signing mechanism.
 */
typedef struct
{
    jint uiHashId;
    const EVP_MD *(*pfnDigest)(void);
    CK_MECHANISM_TYPE ulMechanism;
} HASH_ENTRY;

static const HASH_ENTRY aHashTable[] =
{
    { CALG_MD5, EVP_md5, CKM_MD5_RSA_PKCS },
    { CALG_SHA1, EVP_sha1, CKM_SHA1_RSA_PKCS },
    { CALG_SHA_256, EVP_sha256, CKM_SHA256_RSA_PKCS },
    { CALG_SHA_384, EVP_sha384, CKM_SHA384_RSA_PKCS },
    { CALG_SHA_512, EVP_sha512, CKM_SHA512_RSA_PKCS }
};

/* The loaded PKCS#11 module, and whether InitSigningEnvironment started the PIV 3S extension */
static void *hModule = NULL;
static CK_FUNCTION_LIST_PTR p11 = NULL;
static int bPIV3SRunning = 0;

/**
 * The entry of the hash table for uiHashId, or NULL when it is not there.
 */
static const HASH_ENTRY *FindHash(jint uiHashId)
{
    size_t i;

    for (i = 0; i < sizeof aHashTable / sizeof aHashTable[0]; i++)
    {
        if (aHashTable[i].uiHashId == uiHashId)
            return &aHashTable[i];
    }
    return NULL;
}

/**
 * Loads and initialises the PKCS#11 module unless that is done already.
 */
static CK_RV LoadModule(void)
{
    CK_C_INITIALIZE_ARGS initArgs = { NULL, NULL, NULL, NULL, CKF_OS_LOCKING_OK, NULL };
    const char *szPath = getenv("HSSCARD_PKCS11_MODULE");
    CK_C_GetFunctionList pfnGetFunctionList;
    CK_RV rv;

    if (p11 != NULL)
        return CKR_OK;
    hModule = dlopen(szPath != NULL ? szPath : "opensc-pkcs11.so", RTLD_NOW);
    if (hModule == NULL)
        return CKR_GENERAL_ERROR;
    pfnGetFunctionList = (CK_C_GetFunctionList) dlsym(hModule, "C_GetFunctionList");
    rv = pfnGetFunctionList != NULL ? pfnGetFunctionList(&p11) : CKR_GENERAL_ERROR;
    if (rv == CKR_OK)
        rv = p11->C_Initialize(&initArgs);
    if (rv == CKR_CRYPTOKI_ALREADY_INITIALIZED)
        rv = CKR_OK;
    if (rv != CKR_OK)
    {
        p11 = NULL;
        dlclose(hModule);
        hModule = NULL;
    }
    return rv;
}

/**
 * Copies a blank-padded PKCS#11 text field of cb bytes into szOut, trailing blanks removed.
 */
static void Trim(char *szOut, const CK_UTF8CHAR *pb, size_t cb)
{
    memcpy(szOut, pb, cb);
    while (cb > 0 && (szOut[cb - 1] == ' ' || szOut[cb - 1] == '\0'))
        cb--;
    szOut[cb] = '\0';
}

/**
 * Lists the slots that hold a token, loading the module first.
 */
static CK_RV GetSlots(CK_SLOT_ID *aSlots, CK_ULONG *pulCount)
{
    CK_RV rv = LoadModule();

    *pulCount = MAX_SLOTS;
    return rv != CKR_OK ? rv : p11->C_GetSlotList(CK_TRUE, aSlots, pulCount);
}

/**
 * Reads a slot's reader name and its card's token info.
 */
static CK_RV GetReader(CK_SLOT_ID ulSlot, char *szName, CK_TOKEN_INFO *pToken)
{
    CK_SLOT_INFO slotInfo;
    CK_RV rv = p11->C_GetSlotInfo(ulSlot, &slotInfo);

    if (rv == CKR_OK)
    {
        Trim(szName, slotInfo.slotDescription, sizeof slotInfo.slotDescription);
        rv = p11->C_GetTokenInfo(ulSlot, pToken);
    }
    return rv;
}

/**
 * Finds the slot of the reader named jsReader and its card's token info: CKR_TOKEN_NOT_PRESENT when no such reader holds a card.
 */
static CK_RV FindSlot(JNIEnv *env, jstring jsReader, CK_SLOT_ID *pulSlot, CK_TOKEN_INFO *pToken)
{
    CK_SLOT_ID aSlots[MAX_SLOTS];
    CK_ULONG ulCount, i;
    char szName[MAX_TEXT];
    const char *szReader;
    CK_RV rv = GetSlots(aSlots, &ulCount);

    if (rv != CKR_OK)
        return rv;
    szReader = (*env)->GetStringUTFChars(env, jsReader, NULL);
    rv = CKR_TOKEN_NOT_PRESENT;
    for (i = 0; i < ulCount && rv != CKR_OK; i++)
    {
        if (GetReader(aSlots[i], szName, pToken) == CKR_OK && strcmp(szName, szReader) == 0)
        {
            *pulSlot = aSlots[i];
            rv = CKR_OK;
        }
    }
    (*env)->ReleaseStringUTFChars(env, jsReader, szReader);
    return rv;
}

/**
 * Opens a read-only session on the card in the reader named jsReader.
 */
static CK_RV OpenSession(JNIEnv *env, jstring jsReader, CK_SESSION_HANDLE *phSession)
{
    CK_SLOT_ID ulSlot;
    CK_TOKEN_INFO token;
    CK_RV rv = FindSlot(env, jsReader, &ulSlot, &token);

    return rv != CKR_OK ? rv : p11->C_OpenSession(ulSlot, CKF_SERIAL_SESSION, NULL, NULL, phSession);
}

/**
 * Logs the user in with jsPin, always afresh: a login that another session made is dropped first.
 */
static CK_RV Login(JNIEnv *env, CK_SESSION_HANDLE hSession, jstring jsPin)
{
    const char *szPin = (*env)->GetStringUTFChars(env, jsPin, NULL);
    CK_ULONG cbPin = strlen(szPin);
    CK_RV rv = p11->C_Login(hSession, CKU_USER, (CK_UTF8CHAR_PTR) szPin, cbPin);

    if (rv == CKR_USER_ALREADY_LOGGED_IN)
    {
        p11->C_Logout(hSession);
        rv = p11->C_Login(hSession, CKU_USER, (CK_UTF8CHAR_PTR) szPin, cbPin);
    }
    (*env)->ReleaseStringUTFChars(env, jsPin, szPin);
    return rv;
}

/**
 * The field szName of type szSig of the object jObject.
 */
static jfieldID FieldOf(JNIEnv *env, jobject jObject, const char *szName, const char *szSig)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, jObject), szName, szSig);
}

/**
 * A new Java byte array holding cb bytes from pb.
 */
static jbyteArray NewBytes(JNIEnv *env, const unsigned char *pb, jsize cb)
{
    jbyteArray jbArray = (*env)->NewByteArray(env, cb);

    (*env)->SetByteArrayRegion(env, jbArray, 0, cb, (const jbyte *) pb);
    return jbArray;
}

/**
 * Appends sz to the StringBuffer jsbOut.
 */
static void Append(JNIEnv *env, jobject jsbOut, const char *sz)
{
    jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, jsbOut), "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    jstring js = (*env)->NewStringUTF(env, sz);

    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, jsbOut, mid, js));
    (*env)->DeleteLocalRef(env, js);
}

/**
 * The card's token label (bCSP false) or the module's library description (bCSP true), appended to jsbOut.
 */
static jint GetCardText(JNIEnv *env, jstring jsReader, jobject jsbOut, int bCSP)
{
    CK_SLOT_ID ulSlot;
    CK_TOKEN_INFO token;
    CK_INFO info;
    char szText[MAX_TEXT];

    if (jsReader == NULL || jsbOut == NULL)
        return -1;
    if (FindSlot(env, jsReader, &ulSlot, &token) != CKR_OK)
        return 1;
    if (token.flags & CKF_USER_PIN_LOCKED)
        return 2;
    if (!bCSP)
        Trim(szText, token.label, sizeof token.label);
    else if (p11->C_GetInfo(&info) == CKR_OK)
        Trim(szText, info.libraryDescription, sizeof info.libraryDescription);
    else
        return 1;
    Append(env, jsbOut, szText);
    return 0;
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_GetListOfAvailableSmartCardReaders(JNIEnv *env, jobject self, jboolean bIncludeLocksAndWaits, jobject listOfAvailableReaders)
{
    const CK_FLAGS ulUsable = CKF_TOKEN_INITIALIZED | CKF_USER_PIN_INITIALIZED;
    CK_SLOT_ID aSlots[MAX_SLOTS];
    CK_TOKEN_INFO token;
    CK_ULONG ulCount, i;
    char szName[MAX_TEXT];
    jmethodID midAdd;
    jstring js;

    if (GetSlots(aSlots, &ulCount) != CKR_OK)
        return -1;
    for (i = 0; i < ulCount && listOfAvailableReaders != NULL; i++)
    {
        if (GetReader(aSlots[i], szName, &token) != CKR_OK
            || (!bIncludeLocksAndWaits && (token.flags & (ulUsable | CKF_USER_PIN_LOCKED)) != ulUsable))
            continue;
        midAdd = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listOfAvailableReaders), "add", "(Ljava/lang/Object;)Z");
        js = (*env)->NewStringUTF(env, szName);
        (*env)->CallBooleanMethod(env, listOfAvailableReaders, midAdd, js);
        (*env)->DeleteLocalRef(env, js);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_GetSmartCardName(JNIEnv *env, jobject self, jstring szSmartCardFriendlyName, jobject cardName)
{
    return GetCardText(env, szSmartCardFriendlyName, cardName, 0);
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_GetSmartCardCSPName(JNIEnv *env, jobject self, jstring szSmartCardFriendlyName, jobject cspName)
{
    return GetCardText(env, szSmartCardFriendlyName, cspName, 1);
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_IsSmartCardPinValid(JNIEnv *env, jobject self, jstring szSmartCardFriendlyName, jstring szPin)
{
    CK_SESSION_HANDLE hSession;
    CK_RV rv;

    if (szSmartCardFriendlyName == NULL || szPin == NULL)
        return PIN_STATE_INVALID_ARGUMENT;
    rv = OpenSession(env, szSmartCardFriendlyName, &hSession);
    if (rv == CKR_TOKEN_NOT_PRESENT)
        return PIN_STATE_NO_CARD_PRESENT;
    if (rv == CKR_OK)
    {
        rv = Login(env, hSession, szPin);
        p11->C_CloseSession(hSession);
    }
    if (rv == CKR_OK)
        return PIN_STATE_VALID_PIN;
    if (rv == CKR_PIN_INCORRECT || rv == CKR_PIN_LEN_RANGE || rv == CKR_PIN_LOCKED)
        return PIN_STATE_INVALID_PIN;
    return PIN_STATE_INTERNAL_ERROR;
}

JNIEXPORT jboolean JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_SmartCardRequiresPIVPinCaching(JNIEnv *env, jobject self, jstring szSmartCardFriendlyName)
{
    CK_SLOT_ID ulSlot;
    CK_TOKEN_INFO token;

    if (szSmartCardFriendlyName == NULL || FindSlot(env, szSmartCardFriendlyName, &ulSlot, &token) != CKR_OK)
        return JNI_FALSE;
    return (token.flags & CKF_LOGIN_REQUIRED) && !(token.flags & CKF_PROTECTED_AUTHENTICATION_PATH);
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_InitSigningEnvironment(JNIEnv *env, jobject self, jint uiInitOptions)
{
    CK_RV rv = LoadModule();

    if (rv == CKR_OK && (uiInitOptions & SCARD_INIT_ENABLE_PIV3S))
        bPIV3SRunning = 1;
    return (jint) rv;
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_UninitSigningEnvironment(JNIEnv *env, jobject self)
{
    CK_RV rv = CKR_OK;

    bPIV3SRunning = 0;
    if (p11 != NULL)
    {
        rv = p11->C_Finalize(NULL);
        dlclose(hModule);
        p11 = NULL;
        hModule = NULL;
    }
    return (jint) rv;
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_PIV3SExtensionRunningStatus(JNIEnv *env, jobject self)
{
    return bPIV3SRunning ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_GenerateHashDigest(JNIEnv *env, jobject self, jint uiHashAlgorithm, jbyteArray pbDataToHash, jobject hashResult)
{
    const HASH_ENTRY *pHash = FindHash(uiHashAlgorithm);
    unsigned char abDigest[EVP_MAX_MD_SIZE];
    unsigned int cbDigest = 0;
    jbyte *pbData;
    int bDone;

    if (pbDataToHash == NULL || hashResult == NULL)
        return CKR_ARGUMENTS_BAD;
    if (pHash == NULL)
        return CKR_MECHANISM_INVALID;
    pbData = (*env)->GetByteArrayElements(env, pbDataToHash, NULL);
    bDone = EVP_Digest(pbData, (*env)->GetArrayLength(env, pbDataToHash), abDigest, &cbDigest, pHash->pfnDigest(), NULL);
    (*env)->ReleaseByteArrayElements(env, pbDataToHash, pbData, JNI_ABORT);
    if (!bDone)
        return CKR_FUNCTION_FAILED;
    (*env)->SetIntField(env, hashResult, FieldOf(env, hashResult, "algorithm", "I"), uiHashAlgorithm);
    (*env)->SetObjectField(env, hashResult, FieldOf(env, hashResult, "hashValue", "[B"), NewBytes(env, abDigest, (jsize) cbDigest));
    return CKR_OK;
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_SmartCardSupportsSHA256(JNIEnv *env, jobject self, jstring szSmartCardFriendlyName, jobject algorithmResult)
{
    CK_SLOT_ID ulSlot;
    CK_TOKEN_INFO token;
    CK_MECHANISM_TYPE *aMechanisms;
    CK_ULONG ulCount = 0, i;
    jboolean bSupported = JNI_FALSE;
    CK_RV rv;

    if (szSmartCardFriendlyName == NULL || algorithmResult == NULL)
        return CKR_ARGUMENTS_BAD;
    rv = FindSlot(env, szSmartCardFriendlyName, &ulSlot, &token);
    if (rv == CKR_OK)
        rv = p11->C_GetMechanismList(ulSlot, NULL, &ulCount);
    if (rv != CKR_OK)
        return (jint) rv;
    aMechanisms = malloc((ulCount + 1) * sizeof *aMechanisms);
    rv = p11->C_GetMechanismList(ulSlot, aMechanisms, &ulCount);
    for (i = 0; rv == CKR_OK && i < ulCount; i++)
    {
        if (aMechanisms[i] == CKM_SHA256_RSA_PKCS)
            bSupported = JNI_TRUE;
    }
    free(aMechanisms);
    if (rv != CKR_OK)
        return (jint) rv;
    (*env)->SetIntField(env, algorithmResult, FieldOf(env, algorithmResult, "algorithm", "I"), CALG_SHA_256);
    (*env)->SetBooleanField(env, algorithmResult, FieldOf(env, algorithmResult, "supported", "Z"), bSupported);
    return CKR_OK;
}
