/*
 * Inherits StoreTest's setup, so the reader, the signing context and the authentication context
 * are ready. Each signature is checked by Java's Signature against the public key from the
 * matching certificate export, with the Java algorithm matching the hash chosen. The tests sign
 * through a context, a container name and a session, and check that a session stays logged in
 * while a wrong PIN is refused. They also show that the authentication key signs only with the
 * non-repudiation check off, and that MD2 is refused.
 */
package uk.gov.ixronix.vascard;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import org.junit.jupiter.api.Test;

/**
 * PKCS#1 v1.5 signatures made with the keys of the stand-in card.
 */
class SigningTest extends StoreTest
{
    /**
     * The same bytes are signed and verified in every test. Java hashes them itself, so the card's
     * side must hash exactly these bytes with the matching algorithm.
     */
    static final byte[] DATA = "A document to sign".getBytes(StandardCharsets.UTF_8);

    /**
     * Whether Java's Signature verifies the signature of DATA with the context's certificate.
     */
    boolean verifies(SCardCertContext context, String algorithm, byte[] signature) throws Exception
    {
        X509Certificate certificate = certificate(context);
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(DATA);
        // This returns false when the signature does not match the data, the key or the algorithm.
        return verifier.verify(signature);
    }

    @Test
    void signsWithTheCertificateContext() throws Exception
    {
        StringBuffer base64 = new StringBuffer();
        // With BASE64 the result is a single base64 string, which the basic decoder accepts only
        // because it has no line breaks.
        assertEquals(0, sign.SignHashGeneratingPKCS1v1point5String(reader, ReaderTest.PIN, signing, SCardSignOptions.BASE64, HashAlgorithm.CALG_SHA_256, DATA, base64));
        assertTrue(verifies(signing, "SHA256withRSA", Base64.getDecoder().decode(base64.toString())));
    }

    @Test
    void signsWithTheKeyContainerName() throws Exception
    {
        SignatureResult result = new SignatureResult();
        // Container "01" is the signing key (see CertificateTest). With NONE the raw signature
        // bytes land in result.signature.
        assertEquals(0, sign.SignHashGeneratingPKCS1v1point5ByteArrayEx(reader, ReaderTest.PIN, "01", SCardSignOptions.NONE, HashAlgorithm.CALG_SHA1, DATA, result));
        assertTrue(verifies(signing, "SHA1withRSA", result.signature));
    }

    @Test
    void signsInASessionWithLineBreaks() throws Exception
    {
        SCardSigningSession session = new SCardSigningSession();
        SignatureResult result = new SignatureResult();
        StringBuffer base64 = new StringBuffer();
        // The PIN is given once when the session opens, and the two signing calls then use the
        // session without it. Uninit resets the handle to 0.
        assertEquals(0, sign.InitSigningSession(reader, ReaderTest.PIN, signing, SCardSignOptions.NONE, session));
        assertEquals(0, sign.SigningSessionSignHashGeneratingPKCS1v1point5ByteArray(session, signing, SCardSignOptions.NONE, HashAlgorithm.CALG_SHA_512, DATA, result));
        assertEquals(0, sign.SigningSessionSignHashGeneratingPKCS1v1point5String(session, signing, SCardSignOptions.BASE64_LINEBREAKS, HashAlgorithm.CALG_SHA_512, DATA, base64));
        assertEquals(0, sign.UninitSigningSession(session));
        assertEquals(0, session.GetHandle());

        assertTrue(verifies(signing, "SHA512withRSA", result.signature));
        String[] lines = base64.toString().split("\r\n", -1);
        assertEquals(64, lines[0].length());
        assertEquals("", lines[lines.length - 1]);
        // PKCS#1 v1.5 signing is deterministic, so both calls give the same bytes, and the MIME
        // decoder skips the CRLFs.
        assertArrayEquals(result.signature, Base64.getMimeDecoder().decode(base64.toString()));
    }

    @Test
    void refusesAWrongPinWhileAnotherSessionIsLoggedIn()
    {
        final int CKR_PIN_INCORRECT = 0xA0;
        SCardSigningSession open = new SCardSigningSession();
        SCardSigningSession refused = new SCardSigningSession();
        // This session stays logged in while the second open with a wrong PIN still gets
        // CKR_PIN_INCORRECT and a zero handle.
        assertEquals(0, sign.InitSigningSessionEx(reader, ReaderTest.PIN, "01", SCardSignOptions.NONE, open));
        assertEquals(CKR_PIN_INCORRECT, sign.InitSigningSession(reader, "000000", signing, SCardSignOptions.NONE, refused));
        assertEquals(0, refused.GetHandle());
        // Uninitialising a session whose handle is 0 still returns 0.
        assertEquals(0, sign.UninitSigningSession(refused));
        assertEquals(0, sign.UninitSigningSession(open));
    }

    @Test
    void takesTheAuthenticationKeyOnlyWithoutTheNonRepudiationCheck() throws Exception
    {
        final int CKR_KEY_FUNCTION_NOT_PERMITTED = 0x68;
        SignatureResult result = new SignatureResult();
        // The authentication certificate lacks the nonRepudiation bit, so signing is refused with
        // 0x68 both through the context and through container "02", and result.signature stays
        // null.
        assertEquals(CKR_KEY_FUNCTION_NOT_PERMITTED, sign.SignHashGeneratingPKCS1v1point5ByteArray(reader, ReaderTest.PIN, authentication, SCardSignOptions.NONE, HashAlgorithm.CALG_SHA_256, DATA, result));
        assertEquals(CKR_KEY_FUNCTION_NOT_PERMITTED, sign.SignHashGeneratingPKCS1v1point5StringEx(reader, ReaderTest.PIN, "02", SCardSignOptions.NONE, HashAlgorithm.CALG_SHA_256, DATA, new StringBuffer()));
        assertNull(result.signature);

        // The same call succeeds once the check is disabled, and the signature verifies against
        // the authentication certificate.
        assertEquals(0, sign.SignHashGeneratingPKCS1v1point5ByteArray(reader, ReaderTest.PIN, authentication, SCardSignOptions.DISABLE_NON_REPUDIATION_CHECK, HashAlgorithm.CALG_SHA_256, DATA, result));
        assertTrue(verifies(authentication, "SHA256withRSA", result.signature));
    }

    @Test
    void refusesAHashOutsideTheTable()
    {
        final int CKR_MECHANISM_INVALID = 0x70;
        // Signing refuses MD2 with the same code GenerateHashDigest returns for it.
        assertEquals(CKR_MECHANISM_INVALID, sign.SignHashGeneratingPKCS1v1point5String(reader, ReaderTest.PIN, signing, SCardSignOptions.NONE, HashAlgorithm.CALG_MD2, DATA, new StringBuffer()));
    }
}
