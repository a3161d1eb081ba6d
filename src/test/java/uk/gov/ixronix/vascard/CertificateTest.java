/*
 * Runs with StoreTest's setup, so the card's store is open and both certificate contexts are ready
 * before each test. The tests tell the two certificates apart by subject and key usage, and match
 * the signing one against a PEM file. They check how the three export forms relate, read the key
 * container names, and check the refusals after a release or for a reader with no card.
 */
package uk.gov.ixronix.vascard;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import org.junit.jupiter.api.Test;

/**
 * The certificate store and the certificates of the stand-in card.
 */
class CertificateTest extends StoreTest
{
    @Test
    void tellsTheSigningAndAuthenticationCertificatesApart() throws Exception
    {
        X509Certificate signingCert = certificate(signing);
        X509Certificate authenticationCert = certificate(authentication);
        assertEquals("CN=HS Test Signing", signingCert.getSubjectX500Principal().getName());
        // In X.509 key usage, index 1 is nonRepudiation and index 0 is digitalSignature. This
        // split is what SigningTest's non-repudiation check relies on.
        assertTrue(signingCert.getKeyUsage()[1]);
        assertEquals("CN=HS Test Authentication", authenticationCert.getSubjectX500Principal().getName());
        assertTrue(authenticationCert.getKeyUsage()[0]);
        assertFalse(authenticationCert.getKeyUsage()[1]);

        Path made = Path.of("target/card/Signing.pem");
        // X509Certificate equality compares the encoded forms, so this checks that the card's
        // certificate is exactly the one in this PEM file.
        X509Certificate madeCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(Files.newInputStream(made));
        assertEquals(madeCert, signingCert);
    }

    @Test
    void exportsInTheThreeForms()
    {
        StringBuffer oneLine = new StringBuffer();
        StringBuffer crlf = new StringBuffer();
        StringBuffer pem = new StringBuffer();
        assertTrue(sign.CertificateContextToBase64ASN1(signing, oneLine, Base64CertFormat.ONELINE));
        assertTrue(sign.CertificateContextToBase64ASN1(signing, crlf, Base64CertFormat.CRLF));
        assertTrue(sign.CertificateContextToBase64ASN1(signing, pem, Base64CertFormat.PEMHEADERS));

        assertFalse(oneLine.toString().contains("\n") || oneLine.toString().contains("\r"));
        // A limit of -1 keeps trailing empty strings, so a CRLF at the very end yields a last
        // element of "".
        String[] lines = crlf.toString().split("\r\n", -1);
        assertEquals("", lines[lines.length - 1]);
        // Every line except the final, possibly shorter, data line must be 64 characters. For 1000
        // base64 characters there are 15 full lines, one of 40 characters and the empty element,
        // so 17 elements in all, and indices 0 to 14 are checked.
        for (int i = 0; i < lines.length - 2; i++)
        {
            assertEquals(64, lines[i].length());
        }
        // Stripping the line breaks from the CRLF form must give exactly the one-line form.
        assertEquals(oneLine.toString(), crlf.toString().replace("\r\n", ""));
        // The PEM form is the CRLF form wrapped in header and footer lines, each ending in CRLF.
        assertEquals("-----BEGIN CERTIFICATE-----\r\n" + crlf + "-----END CERTIFICATE-----\r\n", pem.toString());
    }

    @Test
    void namesTheKeyContainers()
    {
        StringBuffer signingName = new StringBuffer();
        StringBuffer authenticationName = new StringBuffer();
        assertTrue(sign.GetKeyContainerName(signing, signingName));
        assertTrue(sign.GetKeyContainerName(authentication, authenticationName));
        // SigningTest uses these container names with the Ex variants to reach the same two keys.
        assertEquals("01", signingName.toString());
        assertEquals("02", authenticationName.toString());
    }

    @Test
    void refusesAReleasedContextAndAReaderWithNoCard()
    {
        // After release the handle is 0, and both export and container lookup return false for
        // such a context.
        sign.ReleaseCertificate(signing);
        assertEquals(0, signing.GetHandle());
        assertFalse(sign.CertificateContextToBase64ASN1(signing, new StringBuffer(), Base64CertFormat.ONELINE));
        assertFalse(sign.GetKeyContainerName(signing, new StringBuffer()));

        final int CKR_ARGUMENTS_BAD = 0x7;
        SCardCertStore noCard = new SCardCertStore();
        // A reader with no card gives CKR_TOKEN_NOT_PRESENT and leaves the store handle at 0.
        // Obtaining from that store and closing it are then refused with CKR_ARGUMENTS_BAD.
        assertEquals(ReaderTest.CKR_TOKEN_NOT_PRESENT, sign.OpenSmartCardCertificateStore(ReaderTest.NO_READER, noCard, 0));
        assertEquals(0, noCard.GetHandle());
        assertEquals(CKR_ARGUMENTS_BAD, sign.ObtainTheSigningCertificate(noCard, new SCardCertContext(), SCardSignOptions.NONE));
        assertEquals(CKR_ARGUMENTS_BAD, sign.CloseSmartCardCertificateStore(noCard));
    }
}
