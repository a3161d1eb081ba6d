/*
 * The tests expect exactly one usable reader, holding a card that accepts PIN, and one more reader
 * that is listed only when initialising readers are included. Each test gets a fresh
 * HSVASCardSign, since JUnit makes a new instance per test. The tests cover reader listing and
 * trimming, card and CSP names, each PIN check outcome, the PIN caching query, the PIV3S status
 * through init and uninit, and hashing. Unknown or null arguments are checked against the codes
 * each call returns.
 */
package uk.gov.ixronix.vascard;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;

/**
 * Readers, cards, PINs, the signing environment and digests, on the stand-in card of stubs/virtual-card.sh.
 */
class ReaderTest
{
    static final String PIN = "123456";
    /**
     * This name matches no reader, so it drives the no-card paths.
     */
    static final String NO_READER = "No Such Reader";
    /**
     * This is the PKCS#11 code CKR_TOKEN_NOT_PRESENT.
     */
    static final int CKR_TOKEN_NOT_PRESENT = 0xE0;

    final HSVASCardSign sign = new HSVASCardSign();

    /**
     * The name of the reader holding the stand-in card: the only usable one.
     */
    static String cardReader(HSVASCardSign sign)
    {
        ArrayList<String> readers = new ArrayList<>();
        // false asks only for usable readers. The assertion that exactly one comes back makes
        // get(0) the card's reader, and the list is printed if it fails.
        assertEquals(0, sign.GetListOfAvailableSmartCardReaders(false, readers));
        assertEquals(1, readers.size(), readers.toString());
        return readers.get(0);
    }

    @Test
    void listsUsableReadersAndThoseStillInitialising()
    {
        String reader = cardReader(sign);
        ArrayList<String> all = new ArrayList<>();
        // true also includes readers still initialising, so a count of 2 means one more reader
        // besides the card's.
        assertEquals(0, sign.GetListOfAvailableSmartCardReaders(true, all));
        assertEquals(2, all.size(), all.toString());
        assertTrue(all.contains(reader));
        assertFalse(reader.endsWith(" "));
    }

    @Test
    void namesTheCardAndItsMiddleware()
    {
        String reader = cardReader(sign);
        StringBuffer cardName = new StringBuffer();
        // The buffer starts with "CSP: ", and the expected result shows the name is appended
        // rather than replacing what is there.
        StringBuffer cspName = new StringBuffer("CSP: ");
        assertEquals(0, sign.GetSmartCardName(reader, cardName));
        assertEquals("HS Test Card", cardName.toString());
        assertEquals(0, sign.GetSmartCardCSPName(reader, cspName));
        assertEquals("CSP: Implementation of PKCS11", cspName.toString());

        // An unknown reader returns 1, while a null reader or a null buffer returns -1.
        assertEquals(1, sign.GetSmartCardName(NO_READER, cardName));
        assertEquals(1, sign.GetSmartCardCSPName(NO_READER, cspName));
        assertEquals(-1, sign.GetSmartCardName(null, cardName));
        assertEquals(-1, sign.GetSmartCardCSPName(reader, null));
    }

    @Test
    void checksThePin()
    {
        String reader = cardReader(sign);
        assertEquals(SCardPinState.ValidPin, sign.IsSmartCardPinValid(reader, PIN));
        assertEquals(SCardPinState.InvalidPin, sign.IsSmartCardPinValid(reader, "654321"));
        // An empty PIN is checked against the card and rejected like a wrong one, whereas a null
        // PIN is refused as an argument.
        assertEquals(SCardPinState.InvalidPin, sign.IsSmartCardPinValid(reader, ""));
        assertEquals(SCardPinState.NoCardPresent, sign.IsSmartCardPinValid(NO_READER, PIN));
        assertEquals(SCardPinState.InvalidArgument, sign.IsSmartCardPinValid(reader, null));
    }

    @Test
    void wantsPinCachingOnlyForACardThatNeedsALogin()
    {
        assertTrue(sign.SmartCardRequiresPIVPinCaching(cardReader(sign)));
        assertFalse(sign.SmartCardRequiresPIVPinCaching(NO_READER));
    }

    @Test
    void runsPIV3SOnlyWhileTheEnvironmentIsInitialisedWithIt()
    {
        // 1 means not running. The status becomes 0 only between an init with ENABLE_PIV3S and the
        // matching uninit, and an init with NONE leaves it at 1.
        assertEquals(1, sign.PIV3SExtensionRunningStatus());
        assertEquals(0, sign.InitSigningEnvironment(SCardInitOptions.ENABLE_PIV3S));
        assertEquals(0, sign.PIV3SExtensionRunningStatus());
        assertEquals(0, sign.UninitSigningEnvironment());
        assertEquals(1, sign.PIV3SExtensionRunningStatus());

        assertEquals(0, sign.InitSigningEnvironment(SCardInitOptions.NONE));
        assertEquals(1, sign.PIV3SExtensionRunningStatus());
        assertEquals(0, sign.UninitSigningEnvironment());
    }

    @Test
    void findsSHA256Support()
    {
        AlgorithmSupportResult result = new AlgorithmSupportResult();
        assertEquals(0, sign.SmartCardSupportsSHA256(cardReader(sign), result));
        assertEquals(HashAlgorithm.CALG_SHA_256, result.algorithm);
        assertTrue(result.supported);
        // The same result object is reused, because only the return code matters for the unknown
        // reader.
        assertEquals(CKR_TOKEN_NOT_PRESENT, sign.SmartCardSupportsSHA256(NO_READER, result));
    }

    @Test
    void hashesWithTheTableOnly() throws Exception
    {
        byte[] data = "The quick brown fox".getBytes(StandardCharsets.UTF_8);
        HashResult result = new HashResult();
        // The digest is computed without a reader and must match Java's own SHA-384 digest of the
        // same bytes.
        assertEquals(0, sign.GenerateHashDigest(HashAlgorithm.CALG_SHA_384, data, result));
        assertArrayEquals(MessageDigest.getInstance("SHA-384").digest(data), result.hashValue);
        assertEquals("CALG_SHA_384", HashAlgorithm.getHashName(result.algorithm));

        final int CKR_MECHANISM_INVALID = 0x70;
        // MD2 is not accepted for hashing and returns the PKCS#11 code CKR_MECHANISM_INVALID.
        assertEquals(CKR_MECHANISM_INVALID, sign.GenerateHashDigest(HashAlgorithm.CALG_MD2, data, new HashResult()));
    }
}
