package uk.gov.ixronix.vascard;

import java.util.ArrayList;

/**
 * Every method here is native and lives in the HSJNISCardCrypto library. The SCardJNILoader
 * superclass loads that library when this class is initialised. The methods are instance methods,
 * so callers need an object of this class before any call.
 */
public class HSVASCardSign extends SCardJNILoader
{
    /**
     * Obtains a list of all available smart card readers (and/or those in the process of initialising).
     *
     * @param bIncludeLocksAndWaits     Whether the list of available smart cards should include those still in the process of initialising e.g. waiting for PIN,
     *                                  and locked out cards.
     * @param listOfAvailableReaders    If the list of available readers was obtained correctly, any non-null value here will be populated with the list of available smart card readers.
     * @return                          <code>0</code> is success, <code>-1</code> is failure.
     */
    public native int GetListOfAvailableSmartCardReaders(boolean bIncludeLocksAndWaits, ArrayList<String> listOfAvailableReaders);

    /**
     * Obtains the smart card's name.
     *
     * @param szSmartCardFriendlyName   The name of the smart card reader.
     * @param cardName                  The actual name of the smart card e.g. PIV3S
     * @return                          <code>-1</code> if something was wrong with the input at a fundamental level (e.g. a null reference).
     * <br/>                            <code>0</code> if the card is present and responded in a valid manner.
     * <br/>                            <code>1</code> if the smart card name couldn't be obtained e.g. card not present, logical name correct but card has been removed, cannot communicate, etc.
     * <br/>                            <code>2</code> if the card was locked out e.g. failed to provide the correct PIN too many times.
     */
    public native int GetSmartCardName(String szSmartCardFriendlyName, StringBuffer cardName);

    /**
     * Obtains the Cryptographic Service Provider (CSP) name of a smart card / smart card reader.
     *
     * @param szSmartCardFriendlyName   The name of the smart card reader.
     * @param cspName                   The CSP name of the smart card reader.
     * @return                          <code>-1</code> if something was wrong with the input at a fundamental level (e.g. a null reference).
     * <br/>                            <code>0</code> if the card is present and responded in a valid manner.
     * <br/>                            <code>1</code> if the smart card CSP name couldn't be obtained e.g. card not present, logical name correct but card has been removed, cannot communicate, etc.
     * <br/>                            <code>2</code> if the card was locked out e.g. failed to provide the correct PIN too many times.
     */
    public native int GetSmartCardCSPName(String szSmartCardFriendlyName, StringBuffer cspName);

    /**
     * Determines whether the specified Smart Card PIN is valid for the main authentication/signing certificate.
     *
     * @param szSmartCardFriendlyName       Friendly name of the smart card reader.
     * @param szPin                         The PIN (in plain text) that needs validation.
     * @return                              A <code>SCardPinState</code> constant that specifies the whether the PIN was valid.
     * <br/>                               Can return <code>SCardPinState.NoCardPresent</code> if the smart card is no longer present / no card connected.
     */
    public native int IsSmartCardPinValid(String szSmartCardFriendlyName, String szPin);

    /**
     * Returns whether a smart card requires that PINs be cached between requests. Some smart cards require PINs to be entered every
     * time whereas other cards appear to store them. The caching of PINs may be more secure but it may also be annoying to the end
     * user if they are continually asked for their PIN every time they digitally sign a document, authenticate, etc. In which case,
     * you might want to write a caching algorithm and call it if required.
     *
     * @param szSmartCardFriendlyName       Friendly name of the smart card reader.
     * @return                              true if PINs need to be cached (allows for minimal PIN entry by the user) otherwise false (the smart card itself caches the PIN).
     */
    public native boolean SmartCardRequiresPIVPinCaching(String szSmartCardFriendlyName);

    /**
     * Initialises the digital signing environment.
     *
     * @param uiInitOptions     A <code>SCardInitOptions</code> constant that specifies the initialisation options.
     * @return                  0 on success otherwise and error code.
     */
    public native int InitSigningEnvironment(int uiInitOptions);

    /**
     * Uninitialises (cleans up) the digital signing environment.
     *
     * @return 0 on success otherwise and error code.
     */
    public native int UninitSigningEnvironment();

    /**
     * Checks and returns the current status of the PIV 3S extension status.
     *
     * @return 0 if the service is running or 1 if the service is not.
     */
    public native int PIV3SExtensionRunningStatus();

    /**
     * Opens the 'My' store of the smart card.
     *
     * @param szSmartCardFriendlyName   The name of the smart card reader.
     * @param hSCardStore               The smart card store handle.
     * @param uiOptions                 The options used for opening the certificate store.
     * @return                          0 on success otherwise and error code.
     */
    public native int OpenSmartCardCertificateStore(String szSmartCardFriendlyName, SCardCertStore hSCardStore, int uiOptions);

    /**
     * Closes a smart card certificate store.
     *
     * @param hSCardStore               The smart card store handle.
     * @return                          0 on success otherwise and error code.
     */
    public native int CloseSmartCardCertificateStore(SCardCertStore hSCardStore);

    /**
     * Obtains the certificate that is intended to for usage in the signing of documents.
     *
     * @param hSCardStore               The smart card store handle.
     * @param hSCardCertContext         The certification context handle to the certificate containing the public key.
     * @param uiOptions                 The options for obtaining the signing certificate.
     * @return                          0 on success otherwise and error code.
     */
    public native int ObtainTheSigningCertificate(SCardCertStore hSCardStore, SCardCertContext hSCardCertContext, int uiOptions);

    /**
     * Releases the signing certificate.
     *
     * @param hSCardCertContext         The certification context handle to the certificate containing the public key.
     */
    public native void ReleaseTheSigningCertificate(SCardCertContext hSCardCertContext);

    /**
     * Obtains the certificate that is intended for usage in the authentication to sites/whatever.
     *
     * @param hSCardStore               The smart card store handle.
     * @param hSCardCertContext         Will contain the authentication certificate if the method was successful otherwise the value will not be set.
     * @param uiOptions                 The options for obtaining the authentication certificate.
     * @return                          0 on success otherwise and error code.
     */
    public native int ObtainTheAuthenticationCertificate(SCardCertStore hSCardStore, SCardCertContext hSCardCertContext, int uiOptions);

    /**
     * Releases the authentication certificate. Its asymmetric keys are not cleaned up so that they can still be used for decryption.
     *
     * @param hSCardCertContext         The certification context handle to the certificate containing the public key.
     */
    public native void ReleaseTheAuthenticationCertificate(SCardCertContext hSCardCertContext);

    /**
     * Releases a certificate. It's asymmetric keys are cleaned up so no further communication with the smart card is possible.
     *
     * @param hSCardCertContext         The certification context handle to the certificate containing the public key.
     */
    public native void ReleaseCertificate(SCardCertContext hSCardCertContext);

    /**
     * Converts an X509 certificate (context) to an ASN.1 base64 string.
     *
     * @param hSCardCertContext         The certification context handle to the certificate to be translated.
     * @param szBase64                  Contains the <i>hSCardCertContext</i> as an ASN.1 base64 string.
     * @param dwOutputHeaderType        A <code>Base64CertFormat</code> constant that specifies the structure of the encoded output.
     * @return                          <code>true</code> on success otherwise <code>false</code>.
     */
    public native boolean CertificateContextToBase64ASN1(SCardCertContext hSCardCertContext, StringBuffer szBase64, int dwOutputHeaderType);

    /**
     * Retrieves the key container name of the certificate context.
     *
     * @param hSCardCertContext         The certification context handle to the certificate to access the private key of.
     * @param szKeyContainerName        Contains the key container name on completion.
     * @return                          <code>true</code> on success otherwise <code>false</code>.
     */
    public native boolean GetKeyContainerName(SCardCertContext hSCardCertContext, StringBuffer szKeyContainerName);

    /**
     * Generates a specified hash digest over the specified bytes.
     *
     * @param uiHashAlgorithm           The digest algorithm to use.
     * @param pbDataToHash              The bytes to hash.
     * @param hashResult                If successful, contains the resulting hash value.
     * @return                          0 on success otherwise and error code.
     */
    public native int GenerateHashDigest(int uiHashAlgorithm, byte[] pbDataToHash, HashResult hashResult);

    /**
     * Determines whether SHA-256 is supported by the current Smart Card provider.
     *
     * @param szSmartCardFriendlyName       Friendly name of the smart card reader.
     * @param algorithmResult               If the check was successful, contains the algorithm that has been checked and whether it was supported.
     * @return                              0 on success otherwise and error code.
     */
    public native int SmartCardSupportsSHA256(String szSmartCardFriendlyName, AlgorithmSupportResult algorithmResult);

    /**
     * Initialises a signing session. Assumes there are no signing requests for this single session.
     *
     * @param szSmartCardFriendlyName   The name of the smart card reader.
     * @param pin                       The smart card's numeric PIN used on the read operations.
     * @param signingCertContext        The handle to the certificate with which the signature was made by obtaining it through OpenSmartCardCertificateStore() and ObtainTheSigningCertificate().
     * @param uiOptions                 Determines whether to disable the non-repudiation check.
     * @param hSigningSession           The handle to the newly created signing session on success - release it manually using UninitSigningSession().
     * @return                          0 on success otherwise and error code.
     */
    public native int InitSigningSession(String szSmartCardFriendlyName, String pin, SCardCertContext signingCertContext, int uiOptions, SCardSigningSession hSigningSession);

    /**
     * Initialises a signing session given the key container name. Assumes there are no signing requests for this single session.
     *
     * @param szSmartCardFriendlyName       The name of the smart card reader.
     * @param pin                           The smart card's numeric PIN used on the read operations.
     * @param szKeyContainerName            The key container name of the smart card to use.
     * @param uiOptions                     Determines whether to disable the non-repudiation check.
     * @param hSigningSession               The handle to the newly created signing session on success - release it manually using UninitSigningSession().
     * @return                              0 on success otherwise and error code.
     */
    public native int InitSigningSessionEx(String szSmartCardFriendlyName, String pin, String szKeyContainerName, int uiOptions, SCardSigningSession hSigningSession);

    /**
     * Uninitialises a signing session. Any signing session must be correctly uninitialised, even if an error occurred during initialisation.
     *
     * @param hSigningSession               The signing session to destroy.
     * @return                              0 on success otherwise and error code.
     */
    public native int UninitSigningSession(SCardSigningSession hSigningSession);

    /**
     * Generates and returns a PKCS1 version 1.5 formatted signature of a digest over any specified bytes.
     *
     * @param szSmartCardFriendlyName           The name of the smart card reader.
     * @param pin                               The smart card's numeric PIN used on the read operations.
     * @param signingCertContext                The handle to the certificate with which the signature was made by obtaining it through OpenSmartCardCertificateStore() and ObtainTheSigningCertificate().
     * @param uiOptions                         Determines whether to disable the non-repudiation check.
     * @param uiHashAlgorithm                   Specifies the hashId of the algorithm that will be used to hash the bytes.
     * @param pbBytesToSign                     The bytes to sign.
     * @param szBase64Signature                 The base64 encoded string containing the generated signature on success.
     * @return                                  0 on success otherwise and error code.
     */
    public native int SignHashGeneratingPKCS1v1point5String(String szSmartCardFriendlyName, String pin, SCardCertContext signingCertContext, int uiOptions, int uiHashAlgorithm, byte[] pbBytesToSign, StringBuffer szBase64Signature);

    /**
     * Generates and returns a PKCS1 version 1.5 formatted signature of a digest over any specified bytes in an already initialised signing session.
     *
     * @param hSigningSession                   The signing session previously initialised by calling InitSigningSession().
     * @param signingCertContext                The handle to the certificate with which the signature is made.
     * @param uiOptions                         Determines whether to disable the non-repudiation check.
     * @param uiHashAlgorithm                   Specifies the hashId of the algorithm that will be used to hash the bytes.
     * @param pbBytesToSign                     The bytes to sign.
     * @param szBase64Signature                 The base64 encoded string containing the generated signature on success.
     * @return                                  0 on success otherwise and error code.
     */
    public native int SigningSessionSignHashGeneratingPKCS1v1point5String(SCardSigningSession hSigningSession, SCardCertContext signingCertContext, int uiOptions, int uiHashAlgorithm, byte[] pbBytesToSign, StringBuffer szBase64Signature);

    /**
     * Generates and returns a PKCS1 version 1.5 formatted signature of a digest over any specified bytes.
     *
     * @param szSmartCardFriendlyName           The name of the smart card reader.
     * @param pin                               The smart card's numeric PIN used on the read operations.
     * @param signingCertContext                The handle to the certificate with which the signature was made by obtaining it through OpenSmartCardCertificateStore() and ObtainTheSigningCertificate().
     * @param uiOptions                         Determines whether to disable the non-repudiation check.
     * @param uiHashAlgorithm                   Specifies the hashId of the algorithm that will be used to hash the bytes.
     * @param pbBytesToSign                     The bytes to sign.
     * @param signatureResult                   If successful, contains the resultant signature bytes.
     * @return                                  0 on success otherwise and error code.
     */
    public native int SignHashGeneratingPKCS1v1point5ByteArray(String szSmartCardFriendlyName, String pin, SCardCertContext signingCertContext, int uiOptions, int uiHashAlgorithm, byte[] pbBytesToSign, SignatureResult signatureResult);

    /**
     * Generates and returns a PKCS1 version 1.5 formatted signature of a digest over any specified bytes in an already initialised signing session.
     *
     * @param hSigningSession                   The signing session previously initialised by calling InitSigningSession().
     * @param signingCertContext                The handle to the certificate with which the signature is made.
     * @param uiOptions                         Determines whether to disable the non-repudiation check.
     * @param uiHashAlgorithm                   Specifies the hashId of the algorithm that will be used to hash the bytes.
     * @param pbBytesToSign                     The bytes to sign.
     * @param signatureResult                   If successful, contains the resultant signature bytes.
     * @return                                  0 on success otherwise and error code.
     */
    public native int SigningSessionSignHashGeneratingPKCS1v1point5ByteArray(SCardSigningSession hSigningSession, SCardCertContext signingCertContext, int uiOptions, int uiHashAlgorithm, byte[] pbBytesToSign, SignatureResult signatureResult);

    /**
     * Generates and returns a PKCS1 version 1.5 formatted signature of a digest over any specified bytes.
     *
     * @param szSmartCardFriendlyName           The name of the smart card reader.
     * @param pin                               The smart card's numeric PIN used on the read operations.
     * @param szKeyContainerName                The key container name of the smart card to use.
     * @param uiOptions                         Determines whether to disable the non-repudiation check.
     * @param uiHashAlgorithm                   Specifies the hashId of the algorithm that will be used to hash the bytes.
     * @param pbBytesToSign                     The bytes to sign.
     * @param szBase64Signature                 The base64 encoded string containing the generated signature on success.
     * @return                                  0 on success otherwise and error code.
     */
    public native int SignHashGeneratingPKCS1v1point5StringEx(String szSmartCardFriendlyName, String pin, String szKeyContainerName, int uiOptions, int uiHashAlgorithm, byte[] pbBytesToSign, StringBuffer szBase64Signature);

    /**
     * Generates and returns a PKCS1 version 1.5 formatted signature of a digest over any specified bytes.
     *
     * @param szSmartCardFriendlyName           The name of the smart card reader.
     * @param pin                               The smart card's numeric PIN used on the read operations.
     * @param szKeyContainerName                The key container name of the smart card to use.
     * @param uiOptions                         Determines whether to disable the non-repudiation check.
     * @param uiHashAlgorithm                   Specifies the hashId of the algorithm that will be used to hash the bytes.
     * @param pbBytesToSign                     The bytes to sign.
     * @param signatureResult                   If successful, contains the resultant signature bytes.
     * @return                                  0 on success otherwise and error code.
     */
    public native int SignHashGeneratingPKCS1v1point5ByteArrayEx(String szSmartCardFriendlyName, String pin, String szKeyContainerName, int uiOptions, int uiHashAlgorithm, byte[] pbBytesToSign, SignatureResult signatureResult);
}
