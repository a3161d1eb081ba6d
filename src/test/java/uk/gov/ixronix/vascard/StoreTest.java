/*
 * Base class for tests that need the card's store. JUnit runs open before each test, which finds
 * the reader, opens the store and obtains both certificates, and close after it, which releases
 * both contexts and then closes the store. The fields are shared with the subclasses. certificate
 * turns a context's one-line export into an X509Certificate.
 */
package uk.gov.ixronix.vascard;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Tests that start with the stand-in card's store open and both its certificates obtained.
 */
abstract class StoreTest
{
    final HSVASCardSign sign = new HSVASCardSign();
    final SCardCertStore store = new SCardCertStore();
    final SCardCertContext signing = new SCardCertContext();
    final SCardCertContext authentication = new SCardCertContext();
    /**
     * This is set in open, not at construction, because finding the reader asserts on the reader
     * list.
     */
    String reader;

    @BeforeEach
    void open()
    {
        reader = ReaderTest.cardReader(sign);
        assertEquals(0, sign.OpenSmartCardCertificateStore(reader, store, 0));
        assertEquals(0, sign.ObtainTheSigningCertificate(store, signing, SCardSignOptions.NONE));
        assertEquals(0, sign.ObtainTheAuthenticationCertificate(store, authentication, SCardSignOptions.NONE));
    }

    @AfterEach
    void close()
    {
        // The contexts are released before the store they came from is closed.
        sign.ReleaseTheSigningCertificate(signing);
        sign.ReleaseTheAuthenticationCertificate(authentication);
        assertEquals(0, sign.CloseSmartCardCertificateStore(store));
        assertEquals(0, store.GetHandle());
    }

    /**
     * The certificate of a context, through its one-line export.
     */
    X509Certificate certificate(SCardCertContext context) throws Exception
    {
        StringBuffer base64 = new StringBuffer();
        assertTrue(sign.CertificateContextToBase64ASN1(context, base64, Base64CertFormat.ONELINE));
        // The ONELINE form has no line breaks, which the basic decoder needs, since it rejects CR
        // and LF.
        byte[] der = Base64.getDecoder().decode(base64.toString());
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
