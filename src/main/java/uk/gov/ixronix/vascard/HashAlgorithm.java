package uk.gov.ixronix.vascard;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A hash algorithm identifier.
 */
public class HashAlgorithm
{
    /** Message digest 2 */
    public static final int CALG_MD2 = 0x8001;
    /** Message digest 4 */
    public static final int CALG_MD4 = 0x8002;
    /** Message digest 5 */
    public static final int CALG_MD5 = 0x8003;
    /** Secure hash algorithm */
    public static final int CALG_SHA = 0x8004;
    /** Secure hash algorithm */
    public static final int CALG_SHA1 = 0x8004;
    /** Message authentication code */
    public static final int CALG_MAC = 0x8005;
    /** RSA public key signature */
    public static final int CALG_RSA_SIGN = 0x2400;
    /** DSA public key signature */
    public static final int CALG_DSS_SIGN = 0x2200;
    /** No signature algorithm */
    public static final int CALG_NO_SIGN = 0x2000;
    /** RSA public key exchange */
    public static final int CALG_RSA_KEYX = 41984;
    /** DES encryption algorithm */
    public static final int CALG_DES = 26113;
    /** Two-key triple DES encryption with effective key length equal to 112 bits */
    public static final int CALG_3DES_112 = 26121;
    /** Three-key triple DES encryption algorithm */
    public static final int CALG_3DES = 26115;
    /** DESX encryption algorithm */
    public static final int CALG_DESX = 26116;
    /** RC2 block encryption algorithm */
    public static final int CALG_RC2 = 26114;
    /** RC4 stream encryption algorithm */
    public static final int CALG_RC4 = 26625;
    /** SEAL encryption algorithm */
    public static final int CALG_SEAL = 26626;
    /** Diffie-Hellman store and forward key exchange */
    public static final int CALG_DH_SF = 43521;
    /** Diffie-Hellman ephemeral key exchange */
    public static final int CALG_DH_EPHEM = 43522;
    /** Diffie-Hellman */
    public static final int CALG_AGREEDKEY_ANY = 43523;
    /** Diffie-Hellman */
    public static final int CALG_KEA_KEYX = 43524;
    /** Keyed message digest */
    public static final int CALG_HUGHES_MD5 = 40963;
    /** SKIPJACK encryption algorithm */
    public static final int CALG_SKIPJACK = 26122;
    /** TEK */
    public static final int CALG_TEK = 26123;
    /** Capstone MEK */
    public static final int CALG_CYLINK_MEK = 26124;
    /** Message digest */
    public static final int CALG_SSL3_SHAMD5 = 32776;
    /** SSL3 protocol */
    public static final int CALG_SSL3_MASTER = 19457;
    /** SSL3 protocol */
    public static final int CALG_SCHANNEL_MASTER_HASH = 19458;
    /** SSL3 protocol */
    public static final int CALG_SCHANNEL_MAC_KEY = 19459;
    /** SSL3 protocol */
    public static final int CALG_SCHANNEL_ENC_KEY = 19463;
    /** Private communications technology protocol */
    public static final int CALG_PCT1_MASTER = 19460;
    /** SSL2 protocol */
    public static final int CALG_SSL2_MASTER = 19461;
    /** TLS1 protocol */
    public static final int CALG_TLS1_MASTER = 19462;
    /** RC5 block encryption algorithm */
    public static final int CALG_RC5 = 26125;
    /** HMAC keyed hash algorithm */
    public static final int CALG_HMAC = 32777;
    /** TLS1PRF */
    public static final int CALG_TLS1PRF = 32778;
    /** Hash content encryption algorithm */
    public static final int CALG_HASH_REPLACE_OWF = 32779;
    /** AES 128-bit encrytion algorithm */
    public static final int CALG_AES_128 = 26126;
    /** AES 192-bit encrytion algorithm */
    public static final int CALG_AES_192 = 26127;
    /** AES 256-bit encrytion algorithm */
    public static final int CALG_AES_256 = 26128;
    /** AES encrytion algorithm */
    public static final int CALG_AES = 26129;
    /** 256 bit SHA */
    public static final int CALG_SHA_256 = 32780;
    /** 384 bit SHA */
    public static final int CALG_SHA_384 = 32781;
    /** 512 bit SHA */
    public static final int CALG_SHA_512 = 32782;
    /** Elliptic Curve Diffie-Hellman */
    public static final int CALG_ECDH = 43525;
    /** Elliptic Curve Menezes, Qu, and Vanstone */
    public static final int CALG_ECMQV = 40961;
    /** Elliptic Curve Digital Signature Algorithm */
    public static final int CALG_ECDSA = 8707;

    /**
     * Provides a string representation of an hash ID.
     */
    public static final Map<Integer, String> hashNames;

    /**
     * Builds the lookup once, when the class is initialised. The constants are compile-time
     * values, so they are already set by the time these puts run.
     */
    static
    {
        // The map includes every constant in this class, not only hashes, so getHashName also
        // names cipher, key exchange and protocol identifiers.
        Map<Integer, String> aMap = new HashMap<>();
        aMap.put(CALG_MD2, "CALG_MD2");
        aMap.put(CALG_MD4, "CALG_MD4");
        aMap.put(CALG_MD5, "CALG_MD5");
        // CALG_SHA and CALG_SHA1 are both 0x8004. The next put overwrites this one, so 0x8004 maps
        // to "CALG_SHA1". Swapping the two lines would change the name returned. Because of this
        // the map holds one fewer entry than there are puts.
        aMap.put(CALG_SHA, "CALG_SHA");
        aMap.put(CALG_SHA1, "CALG_SHA1");
        aMap.put(CALG_MAC, "CALG_MAC");
        aMap.put(CALG_RSA_SIGN, "CALG_RSA_SIGN");
        aMap.put(CALG_DSS_SIGN, "CALG_DSS_SIGN");
        aMap.put(CALG_NO_SIGN, "CALG_NO_SIGN");
        aMap.put(CALG_RSA_KEYX, "CALG_RSA_KEYX");
        aMap.put(CALG_DES, "CALG_DES");
        aMap.put(CALG_3DES_112, "CALG_3DES_112");
        aMap.put(CALG_3DES, "CALG_3DES");
        aMap.put(CALG_DESX, "CALG_DESX");
        aMap.put(CALG_RC2, "CALG_RC2");
        aMap.put(CALG_RC4, "CALG_RC4");
        aMap.put(CALG_SEAL, "CALG_SEAL");
        aMap.put(CALG_DH_SF, "CALG_DH_SF");
        aMap.put(CALG_DH_EPHEM, "CALG_DH_EPHEM");
        aMap.put(CALG_AGREEDKEY_ANY, "CALG_AGREEDKEY_ANY");
        aMap.put(CALG_KEA_KEYX, "CALG_KEA_KEYX");
        aMap.put(CALG_HUGHES_MD5, "CALG_HUGHES_MD5");
        aMap.put(CALG_SKIPJACK, "CALG_SKIPJACK");
        aMap.put(CALG_TEK, "CALG_TEK");
        aMap.put(CALG_CYLINK_MEK, "CALG_CYLINK_MEK");
        aMap.put(CALG_SSL3_SHAMD5, "CALG_SSL3_SHAMD5");
        aMap.put(CALG_SSL3_MASTER, "CALG_SSL3_MASTER");
        aMap.put(CALG_SCHANNEL_MASTER_HASH, "CALG_SCHANNEL_MASTER_HASH");
        aMap.put(CALG_SCHANNEL_MAC_KEY, "CALG_SCHANNEL_MAC_KEY");
        aMap.put(CALG_SCHANNEL_ENC_KEY, "CALG_SCHANNEL_ENC_KEY");
        aMap.put(CALG_PCT1_MASTER, "CALG_PCT1_MASTER");
        aMap.put(CALG_SSL2_MASTER, "CALG_SSL2_MASTER");
        aMap.put(CALG_TLS1_MASTER, "CALG_TLS1_MASTER");
        aMap.put(CALG_RC5, "CALG_RC5");
        aMap.put(CALG_HMAC, "CALG_HMAC");
        aMap.put(CALG_TLS1PRF, "CALG_TLS1PRF");
        aMap.put(CALG_HASH_REPLACE_OWF, "CALG_HASH_REPLACE_OWF");
        aMap.put(CALG_AES_128, "CALG_AES_128");
        aMap.put(CALG_AES_192, "CALG_AES_192");
        aMap.put(CALG_AES_256, "CALG_AES_256");
        aMap.put(CALG_AES, "CALG_AES");
        // The SHA-2 identifiers are in decimal here. For example, 32780 is 0x800C, in the same
        // 0x80xx range as CALG_MD5 (0x8003).
        aMap.put(CALG_SHA_256, "CALG_SHA_256");
        aMap.put(CALG_SHA_384, "CALG_SHA_384");
        aMap.put(CALG_SHA_512, "CALG_SHA_512");
        aMap.put(CALG_ECDH, "CALG_ECDH");
        aMap.put(CALG_ECMQV, "CALG_ECMQV");
        aMap.put(CALG_ECDSA, "CALG_ECDSA");

        // Callers get a read-only view. Any put or remove on hashNames throws
        // UnsupportedOperationException.
        hashNames = Collections.unmodifiableMap(aMap);
    }

    /**
     * Maps an identifier to the name of its constant, for example 0x8004 to "CALG_SHA1" and 32780
     * to "CALG_SHA_256".
     */
    public static String getHashName(int hashID)
    {
        // The int is boxed to Integer for the lookup. An identifier that is not listed returns
        // null, so callers must handle null before printing or comparing.
        return hashNames.get(hashID);
    }
}
