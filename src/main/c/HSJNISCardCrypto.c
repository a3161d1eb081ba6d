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
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/x509v3.h>
#include "uk_gov_ixronix_vascard_HSVASCardSign.h"

/* Constants of the Java classes SCardInitOptions, SCardSignOptions, Base64CertFormat, SCardPinState and HashAlgorithm */
#define SCARD_INIT_ENABLE_PIV3S         1
#define SCARD_SIGN_DISABLE_NON_REPUDIATION_CHECK 1
#define SCARD_SIGN_BASE64_LINEBREAKS    6
#define BASE64_CERT_CRLF                0x1
#define BASE64_CERT_PEMHEADERS          0x3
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
/* Most certificates looked at on a card */
#define MAX_OBJECTS                     32
/* Longest trimmed slot description, token label or library description, with its NUL */
#define MAX_TEXT                        65

/**
 * One hash algorithm: its HashAlgorithm identifier, its OpenSSL digest and its PKCS#11 signing mechanism.
 */
typedef struct
{
    jint uiHashAlgorithm;
    const EVP_MD *(*pfnDigest)(void);
    CK_MECHANISM_TYPE ulMechanism;
} HASH_ENTRY;

/**
 * A certificate store: a read-only session on a card.
 */
typedef struct
{
    CK_SESSION_HANDLE hSession;
} SCARD_STORE;

/**
 * A certificate context: the key usage bits (KU_...) and copies of the certificate's DER and CKA_ID,
 * both held in the same allocation, after the struct.
 */
typedef struct
{
    uint32_t uiKeyUsage;
    CK_BYTE *pbDer;
    CK_ULONG cbDer;
    CK_BYTE *pbId;
    CK_ULONG cbId;
} SCARD_CERT;

/**
 * A signing session: a session on a card with the user logged in, and the private key that signs.
 */
typedef struct
{
    CK_SESSION_HANDLE hSession;
    CK_OBJECT_HANDLE hKey;
} SCARD_SESSION;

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
 * The entry of the hash table for uiHashAlgorithm, or NULL when it is not there.
 */
static const HASH_ENTRY *FindHash(jint uiHashAlgorithm)
{
    size_t i;

    for (i = 0; i < sizeof aHashTable / sizeof aHashTable[0]; i++)
    {
        if (aHashTable[i].uiHashAlgorithm == uiHashAlgorithm)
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
 * Closes a session, unless the module was unloaded since.
 */
static CK_RV CloseSession(CK_SESSION_HANDLE hSession)
{
    return p11 != NULL ? p11->C_CloseSession(hSession) : CKR_CRYPTOKI_NOT_INITIALIZED;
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
        CloseSession(hSession);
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

/**
 * The native struct whose address is in the handle object's _address, or NULL.
 */
static void *GetAddress(JNIEnv *env, jobject jHandle)
{
    return jHandle == NULL ? NULL : (void *) (intptr_t) (*env)->GetLongField(env, jHandle, FieldOf(env, jHandle, "_address", "J"));
}

/**
 * Writes the address of a native struct, or 0 for NULL, into the handle object's _address.
 */
static void SetAddress(JNIEnv *env, jobject jHandle, void *p)
{
    (*env)->SetLongField(env, jHandle, FieldOf(env, jHandle, "_address", "J"), (jlong) (intptr_t) p);
}

/**
 * Base64 of cb bytes from pb on one line or, with bLineBreaks, in lines of 64 characters each ending in CRLF; free() it.
 */
static char *Base64(const unsigned char *pb, size_t cb, int bLineBreaks)
{
    size_t cchLine = 4 * ((cb + 2) / 3), i, cch, j = 0;
    char *szLine = malloc(cchLine + 1), *sz;

    EVP_EncodeBlock((unsigned char *) szLine, pb, (int) cb);
    if (!bLineBreaks)
        return szLine;
    sz = malloc(cchLine + 2 * (cchLine / 64 + 1) + 1);
    for (i = 0; i < cchLine; i += cch)
    {
        cch = cchLine - i < 64 ? cchLine - i : 64;
        memcpy(sz + j, szLine + i, cch);
        j += cch;
        sz[j++] = '\r';
        sz[j++] = '\n';
    }
    sz[j] = '\0';
    free(szLine);
    return sz;
}

/**
 * Finds up to ulMax objects of class ulClass (X.509 ones for certificates), with the CKA_ID pbId unless it is NULL.
 */
static CK_RV FindObjects(CK_SESSION_HANDLE hSession, CK_OBJECT_CLASS ulClass, const CK_BYTE *pbId, CK_ULONG cbId, CK_OBJECT_HANDLE *ahObjects, CK_ULONG ulMax, CK_ULONG *pulCount)
{
    CK_CERTIFICATE_TYPE ulType = CKC_X_509;
    CK_ATTRIBUTE aTemplate[3] = { { CKA_CLASS, &ulClass, sizeof ulClass } };
    CK_ULONG ulAttributes = 1;
    CK_RV rv;

    if (ulClass == CKO_CERTIFICATE)
        aTemplate[ulAttributes++] = (CK_ATTRIBUTE) { CKA_CERTIFICATE_TYPE, &ulType, sizeof ulType };
    if (pbId != NULL)
        aTemplate[ulAttributes++] = (CK_ATTRIBUTE) { CKA_ID, (void *) pbId, cbId };
    *pulCount = 0;
    rv = p11->C_FindObjectsInit(hSession, aTemplate, ulAttributes);
    if (rv != CKR_OK)
        return rv;
    rv = p11->C_FindObjects(hSession, ahObjects, ulMax, pulCount);
    p11->C_FindObjectsFinal(hSession);
    return rv;
}

/**
 * The keyUsage bits (KU_...) of a DER certificate: 0 when it has no keyUsage or can't be read.
 */
static uint32_t KeyUsage(const CK_BYTE *pbDer, CK_ULONG cbDer)
{
    const unsigned char *p = pbDer;
    X509 *pX509 = d2i_X509(NULL, &p, (long) cbDer);
    uint32_t uiKeyUsage = 0;

    if (pX509 != NULL && (X509_get_extension_flags(pX509) & EXFLAG_KUSAGE))
        uiKeyUsage = X509_get_key_usage(pX509);
    X509_free(pX509);
    return uiKeyUsage;
}

/**
 * A new certificate context for a certificate object on the card, or NULL when it can't be read; free() it.
 */
static SCARD_CERT *ReadCertificate(CK_SESSION_HANDLE hSession, CK_OBJECT_HANDLE hObject)
{
    CK_ATTRIBUTE aAttributes[] = { { CKA_VALUE, NULL, 0 }, { CKA_ID, NULL, 0 } };
    SCARD_CERT *pCert;

    if (p11->C_GetAttributeValue(hSession, hObject, aAttributes, 2) != CKR_OK)
        return NULL;
    pCert = malloc(sizeof *pCert + aAttributes[0].ulValueLen + aAttributes[1].ulValueLen);
    pCert->pbDer = aAttributes[0].pValue = (CK_BYTE *) (pCert + 1);
    pCert->pbId = aAttributes[1].pValue = pCert->pbDer + aAttributes[0].ulValueLen;
    if (p11->C_GetAttributeValue(hSession, hObject, aAttributes, 2) != CKR_OK)
    {
        free(pCert);
        return NULL;
    }
    pCert->cbDer = aAttributes[0].ulValueLen;
    pCert->cbId = aAttributes[1].ulValueLen;
    pCert->uiKeyUsage = KeyUsage(pCert->pbDer, pCert->cbDer);
    return pCert;
}

/**
 * Finds the first certificate on the card (with the CKA_ID pbId, unless it is NULL) whose keyUsage has
 * all of uiWanted and none of uiRefused: CKR_KEY_HANDLE_INVALID when none does.
 */
static CK_RV FindCertificate(CK_SESSION_HANDLE hSession, const CK_BYTE *pbId, CK_ULONG cbId, uint32_t uiWanted, uint32_t uiRefused, SCARD_CERT **ppCert)
{
    CK_OBJECT_HANDLE ahObjects[MAX_OBJECTS];
    CK_ULONG ulCount, i;
    SCARD_CERT *pCert;
    CK_RV rv = FindObjects(hSession, CKO_CERTIFICATE, pbId, cbId, ahObjects, MAX_OBJECTS, &ulCount);

    *ppCert = NULL;
    for (i = 0; rv == CKR_OK && *ppCert == NULL && i < ulCount; i++)
    {
        pCert = ReadCertificate(hSession, ahObjects[i]);
        if (pCert != NULL && (pCert->uiKeyUsage & uiWanted) == uiWanted && !(pCert->uiKeyUsage & uiRefused))
            *ppCert = pCert;
        else
            free(pCert);
    }
    return rv != CKR_OK || *ppCert != NULL ? rv : CKR_KEY_HANDLE_INVALID;
}

/**
 * Puts into jCtx the first certificate of the store that FindCertificate finds with uiWanted and
 * uiRefused or, failing that and when uiFallback is not 0, the first with uiFallback.
 */
static jint ObtainCertificate(JNIEnv *env, jobject jStore, jobject jCtx, uint32_t uiWanted, uint32_t uiRefused, uint32_t uiFallback)
{
    SCARD_STORE *pStore = GetAddress(env, jStore);
    SCARD_CERT *pCert;
    CK_RV rv;

    if (pStore == NULL || jCtx == NULL)
        return CKR_ARGUMENTS_BAD;
    rv = FindCertificate(pStore->hSession, NULL, 0, uiWanted, uiRefused, &pCert);
    if (rv == CKR_KEY_HANDLE_INVALID && uiFallback != 0)
        rv = FindCertificate(pStore->hSession, NULL, 0, uiFallback, 0, &pCert);
    if (rv == CKR_OK)
        SetAddress(env, jCtx, pCert);
    return (jint) rv;
}

/**
 * Frees a certificate context and sets its handle back to 0.
 */
static void ReleaseContext(JNIEnv *env, jobject jCtx)
{
    if (jCtx == NULL)
        return;
    free(GetAddress(env, jCtx));
    SetAddress(env, jCtx, NULL);
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_OpenSmartCardCertificateStore(JNIEnv *env, jobject self, jstring szSmartCardFriendlyName, jobject hSCardStore, jint uiOptions)
{
    CK_SESSION_HANDLE hSession;
    SCARD_STORE *pStore;
    CK_RV rv;

    if (szSmartCardFriendlyName == NULL || hSCardStore == NULL)
        return CKR_ARGUMENTS_BAD;
    rv = OpenSession(env, szSmartCardFriendlyName, &hSession);
    if (rv != CKR_OK)
        return (jint) rv;
    pStore = malloc(sizeof *pStore);
    pStore->hSession = hSession;
    SetAddress(env, hSCardStore, pStore);
    return CKR_OK;
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_CloseSmartCardCertificateStore(JNIEnv *env, jobject self, jobject hSCardStore)
{
    SCARD_STORE *pStore = GetAddress(env, hSCardStore);
    CK_RV rv;

    if (pStore == NULL)
        return CKR_ARGUMENTS_BAD;
    rv = CloseSession(pStore->hSession);
    free(pStore);
    SetAddress(env, hSCardStore, NULL);
    return (jint) rv;
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_ObtainTheSigningCertificate(JNIEnv *env, jobject self, jobject hSCardStore, jobject hSCardCertContext, jint uiOptions)
{
    uint32_t uiFallback = (uiOptions & SCARD_SIGN_DISABLE_NON_REPUDIATION_CHECK) ? KU_DIGITAL_SIGNATURE : 0;

    return ObtainCertificate(env, hSCardStore, hSCardCertContext, KU_NON_REPUDIATION, 0, uiFallback);
}

JNIEXPORT void JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_ReleaseTheSigningCertificate(JNIEnv *env, jobject self, jobject hSCardCertContext)
{
    ReleaseContext(env, hSCardCertContext);
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_ObtainTheAuthenticationCertificate(JNIEnv *env, jobject self, jobject hSCardStore, jobject hSCardCertContext, jint uiOptions)
{
    return ObtainCertificate(env, hSCardStore, hSCardCertContext, KU_DIGITAL_SIGNATURE, KU_NON_REPUDIATION, 0);
}

JNIEXPORT void JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_ReleaseTheAuthenticationCertificate(JNIEnv *env, jobject self, jobject hSCardCertContext)
{
    ReleaseContext(env, hSCardCertContext);
}

JNIEXPORT void JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_ReleaseCertificate(JNIEnv *env, jobject self, jobject hSCardCertContext)
{
    ReleaseContext(env, hSCardCertContext);
}

JNIEXPORT jboolean JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_CertificateContextToBase64ASN1(JNIEnv *env, jobject self, jobject hSCardCertContext, jobject szBase64, jint dwOutputHeaderType)
{
    SCARD_CERT *pCert = GetAddress(env, hSCardCertContext);
    char *sz;

    if (pCert == NULL || szBase64 == NULL)
        return JNI_FALSE;
    sz = Base64(pCert->pbDer, pCert->cbDer, dwOutputHeaderType & BASE64_CERT_CRLF);
    if (dwOutputHeaderType == BASE64_CERT_PEMHEADERS)
        Append(env, szBase64, "-----BEGIN CERTIFICATE-----\r\n");
    Append(env, szBase64, sz);
    if (dwOutputHeaderType == BASE64_CERT_PEMHEADERS)
        Append(env, szBase64, "-----END CERTIFICATE-----\r\n");
    free(sz);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_GetKeyContainerName(JNIEnv *env, jobject self, jobject hSCardCertContext, jobject szKeyContainerName)
{
    SCARD_CERT *pCert = GetAddress(env, hSCardCertContext);
    char *szHex;

    if (pCert == NULL || szKeyContainerName == NULL)
        return JNI_FALSE;
    szHex = malloc(2 * pCert->cbId + 1);
    OPENSSL_buf2hexstr_ex(szHex, 2 * pCert->cbId + 1, NULL, pCert->pbId, pCert->cbId, '\0');
    Append(env, szKeyContainerName, szHex);
    free(szHex);
    return JNI_TRUE;
}

/**
 * The non-repudiation check on pCert or, when it is NULL, on the card's certificate with the CKA_ID pbId.
 */
static CK_RV CheckNonRepudiation(CK_SESSION_HANDLE hSession, const SCARD_CERT *pCert, const CK_BYTE *pbId, CK_ULONG cbId)
{
    SCARD_CERT *pFound = NULL;
    CK_RV rv = pCert != NULL ? CKR_OK : FindCertificate(hSession, pbId, cbId, 0, 0, &pFound);

    if (rv == CKR_OK && !((pCert != NULL ? pCert : pFound)->uiKeyUsage & KU_NON_REPUDIATION))
        rv = CKR_KEY_FUNCTION_NOT_PERMITTED;
    free(pFound);
    return rv;
}

/**
 * Opens a signing session on the card in the reader jsReader with the private key of CKA_ID pbId,
 * unless the non-repudiation check (on pCert, or on the certificate with that CKA_ID) or the PIN fails.
 */
static CK_RV OpenSigningSession(JNIEnv *env, jstring jsReader, jstring jsPin, const SCARD_CERT *pCert, const CK_BYTE *pbId, CK_ULONG cbId, jint uiOptions, SCARD_SESSION **ppSession)
{
    CK_SESSION_HANDLE hSession;
    CK_OBJECT_HANDLE hKey;
    CK_ULONG ulCount = 0;
    CK_RV rv = OpenSession(env, jsReader, &hSession);

    if (rv != CKR_OK)
        return rv;
    if (!(uiOptions & SCARD_SIGN_DISABLE_NON_REPUDIATION_CHECK))
        rv = CheckNonRepudiation(hSession, pCert, pbId, cbId);
    if (rv == CKR_OK)
        rv = Login(env, hSession, jsPin);
    if (rv == CKR_OK)
        rv = FindObjects(hSession, CKO_PRIVATE_KEY, pbId, cbId, &hKey, 1, &ulCount);
    if (rv == CKR_OK && ulCount == 0)
        rv = CKR_KEY_HANDLE_INVALID;
    if (rv != CKR_OK)
    {
        CloseSession(hSession);
        return rv;
    }
    *ppSession = malloc(sizeof **ppSession);
    (*ppSession)->hSession = hSession;
    (*ppSession)->hKey = hKey;
    return CKR_OK;
}

/**
 * Opens a signing session with the key of the certificate context jCtx or, when it is NULL, of the key container name jsKeyContainerName.
 */
static CK_RV StartSigningSession(JNIEnv *env, jstring jsReader, jstring jsPin, jobject jCtx, jstring jsKeyContainerName, jint uiOptions, SCARD_SESSION **ppSession)
{
    SCARD_CERT *pCert = GetAddress(env, jCtx);
    const char *szName;
    unsigned char *pbId;
    long cbId = 0;
    CK_RV rv;

    *ppSession = NULL;
    if (jsReader == NULL || jsPin == NULL || (pCert == NULL && jsKeyContainerName == NULL))
        return CKR_ARGUMENTS_BAD;
    if (pCert != NULL)
        return OpenSigningSession(env, jsReader, jsPin, pCert, pCert->pbId, pCert->cbId, uiOptions, ppSession);
    szName = (*env)->GetStringUTFChars(env, jsKeyContainerName, NULL);
    pbId = OPENSSL_hexstr2buf(szName, &cbId);
    (*env)->ReleaseStringUTFChars(env, jsKeyContainerName, szName);
    rv = pbId == NULL ? CKR_KEY_HANDLE_INVALID : OpenSigningSession(env, jsReader, jsPin, NULL, pbId, (CK_ULONG) cbId, uiOptions, ppSession);
    OPENSSL_free(pbId);
    return rv;
}

/**
 * Closes and frees a signing session; NULL, a session that never opened, is nothing to do.
 */
static CK_RV EndSigningSession(SCARD_SESSION *pSession)
{
    CK_RV rv = pSession != NULL ? CloseSession(pSession->hSession) : CKR_OK;

    free(pSession);
    return rv;
}

/**
 * Signs jbData with the session's key by the mechanism of uiHashAlgorithm, the module hashing and padding, and hands
 * the signature to jOut: appended in base64 to a StringBuffer when bString, else set in a SignatureResult.
 */
static CK_RV Sign(JNIEnv *env, const SCARD_SESSION *pSession, jint uiOptions, jint uiHashAlgorithm, jbyteArray jbData, jobject jOut, int bString)
{
    const HASH_ENTRY *pHash = FindHash(uiHashAlgorithm);
    CK_MECHANISM mechanism = { 0, NULL, 0 };
    CK_BYTE *pbSignature = NULL;
    CK_ULONG cbSignature = 0;
    jbyte *pbData;
    jsize cbData;
    char *sz;
    CK_RV rv;

    if (pSession == NULL || jbData == NULL || jOut == NULL)
        return CKR_ARGUMENTS_BAD;
    if (pHash == NULL)
        return CKR_MECHANISM_INVALID;
    mechanism.mechanism = pHash->ulMechanism;
    pbData = (*env)->GetByteArrayElements(env, jbData, NULL);
    cbData = (*env)->GetArrayLength(env, jbData);
    rv = p11->C_SignInit(pSession->hSession, &mechanism, pSession->hKey);
    if (rv == CKR_OK)
        rv = p11->C_Sign(pSession->hSession, (CK_BYTE_PTR) pbData, cbData, NULL, &cbSignature);
    if (rv == CKR_OK)
    {
        pbSignature = malloc(cbSignature);
        rv = p11->C_Sign(pSession->hSession, (CK_BYTE_PTR) pbData, cbData, pbSignature, &cbSignature);
    }
    (*env)->ReleaseByteArrayElements(env, jbData, pbData, JNI_ABORT);
    if (rv == CKR_OK && bString)
    {
        sz = Base64(pbSignature, cbSignature, (uiOptions & SCARD_SIGN_BASE64_LINEBREAKS) == SCARD_SIGN_BASE64_LINEBREAKS);
        Append(env, jOut, sz);
        free(sz);
    }
    else if (rv == CKR_OK)
        (*env)->SetObjectField(env, jOut, FieldOf(env, jOut, "signature", "[B"), NewBytes(env, pbSignature, (jsize) cbSignature));
    free(pbSignature);
    return rv;
}

/**
 * Signs in a signing session of its own, opened with the key of jCtx or, when it is NULL, of jsKeyContainerName, then closed.
 */
static jint SignOnce(JNIEnv *env, jstring jsReader, jstring jsPin, jobject jCtx, jstring jsKeyContainerName, jint uiOptions, jint uiHashAlgorithm, jbyteArray jbData, jobject jOut, int bString)
{
    SCARD_SESSION *pSession;
    CK_RV rv = StartSigningSession(env, jsReader, jsPin, jCtx, jsKeyContainerName, uiOptions, &pSession);

    if (rv == CKR_OK)
        rv = Sign(env, pSession, uiOptions, uiHashAlgorithm, jbData, jOut, bString);
    EndSigningSession(pSession);
    return (jint) rv;
}

/**
 * The InitSigningSession forms: a signing session whose address is put into jSession.
 */
static jint InitSession(JNIEnv *env, jstring jsReader, jstring jsPin, jobject jCtx, jstring jsKeyContainerName, jint uiOptions, jobject jSession)
{
    SCARD_SESSION *pSession;
    CK_RV rv = jSession == NULL ? CKR_ARGUMENTS_BAD : StartSigningSession(env, jsReader, jsPin, jCtx, jsKeyContainerName, uiOptions, &pSession);

    if (rv == CKR_OK)
        SetAddress(env, jSession, pSession);
    return (jint) rv;
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_InitSigningSession(JNIEnv *env, jobject self, jstring szSmartCardFriendlyName, jstring pin, jobject signingCertContext, jint uiOptions, jobject hSigningSession)
{
    return InitSession(env, szSmartCardFriendlyName, pin, signingCertContext, NULL, uiOptions, hSigningSession);
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_InitSigningSessionEx(JNIEnv *env, jobject self, jstring szSmartCardFriendlyName, jstring pin, jstring szKeyContainerName, jint uiOptions, jobject hSigningSession)
{
    return InitSession(env, szSmartCardFriendlyName, pin, NULL, szKeyContainerName, uiOptions, hSigningSession);
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_UninitSigningSession(JNIEnv *env, jobject self, jobject hSigningSession)
{
    CK_RV rv;

    if (hSigningSession == NULL)
        return CKR_ARGUMENTS_BAD;
    rv = EndSigningSession(GetAddress(env, hSigningSession));
    SetAddress(env, hSigningSession, NULL);
    return (jint) rv;
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_SignHashGeneratingPKCS1v1point5String(JNIEnv *env, jobject self, jstring szSmartCardFriendlyName, jstring pin, jobject signingCertContext, jint uiOptions, jint uiHashAlgorithm, jbyteArray pbBytesToSign, jobject szBase64Signature)
{
    return SignOnce(env, szSmartCardFriendlyName, pin, signingCertContext, NULL, uiOptions, uiHashAlgorithm, pbBytesToSign, szBase64Signature, 1);
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_SigningSessionSignHashGeneratingPKCS1v1point5String(JNIEnv *env, jobject self, jobject hSigningSession, jobject signingCertContext, jint uiOptions, jint uiHashAlgorithm, jbyteArray pbBytesToSign, jobject szBase64Signature)
{
    return (jint) Sign(env, GetAddress(env, hSigningSession), uiOptions, uiHashAlgorithm, pbBytesToSign, szBase64Signature, 1);
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_SignHashGeneratingPKCS1v1point5ByteArray(JNIEnv *env, jobject self, jstring szSmartCardFriendlyName, jstring pin, jobject signingCertContext, jint uiOptions, jint uiHashAlgorithm, jbyteArray pbBytesToSign, jobject signatureResult)
{
    return SignOnce(env, szSmartCardFriendlyName, pin, signingCertContext, NULL, uiOptions, uiHashAlgorithm, pbBytesToSign, signatureResult, 0);
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_SigningSessionSignHashGeneratingPKCS1v1point5ByteArray(JNIEnv *env, jobject self, jobject hSigningSession, jobject signingCertContext, jint uiOptions, jint uiHashAlgorithm, jbyteArray pbBytesToSign, jobject signatureResult)
{
    return (jint) Sign(env, GetAddress(env, hSigningSession), uiOptions, uiHashAlgorithm, pbBytesToSign, signatureResult, 0);
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_SignHashGeneratingPKCS1v1point5StringEx(JNIEnv *env, jobject self, jstring szSmartCardFriendlyName, jstring pin, jstring szKeyContainerName, jint uiOptions, jint uiHashAlgorithm, jbyteArray pbBytesToSign, jobject szBase64Signature)
{
    return SignOnce(env, szSmartCardFriendlyName, pin, NULL, szKeyContainerName, uiOptions, uiHashAlgorithm, pbBytesToSign, szBase64Signature, 1);
}

JNIEXPORT jint JNICALL Java_uk_gov_ixronix_vascard_HSVASCardSign_SignHashGeneratingPKCS1v1point5ByteArrayEx(JNIEnv *env, jobject self, jstring szSmartCardFriendlyName, jstring pin, jstring szKeyContainerName, jint uiOptions, jint uiHashAlgorithm, jbyteArray pbBytesToSign, jobject signatureResult)
{
    return SignOnce(env, szSmartCardFriendlyName, pin, NULL, szKeyContainerName, uiOptions, uiHashAlgorithm, pbBytesToSign, signatureResult, 0);
}
