package uk.gov.ixronix.vascard;

/**
 * Options supported by the <code>SignHashGeneratingPKCS1v1point5[String][ByteArray][Ex](...)</code> functions.<br/>
 * Strings are Base64 encoded.
 */
public class SCardSignOptions
{
    /**
     * These are bit flags combined with OR. BASE64_LINEBREAKS (6) contains the BASE64 bit (2), so
     * it implies single-line Base64 plus line breaks. For example, DISABLE_NON_REPUDIATION_CHECK |
     * BASE64 is 3.
     */
    public static final int NONE = 0;
    /** Supports the override of non-repudiation and smart card staleness checks required for authentication certificates */
    public static final int DISABLE_NON_REPUDIATION_CHECK = 1;
    /** If supported by the underlying method, signature/base64 content is returned as one line */
    public static final int BASE64 = 2;
    /** If supported by the underlying method, signature/base64 content is returned with windows-based line breaks */
    public static final int BASE64_LINEBREAKS = 6;
    /** When finalising a signing session it stops certificates within the store that are associated with smart cards from being removed based on the staleness rule */
    public static final int DISABLE_STAGNANT_CERT_REMOVAL = 8;
}
