package uk.gov.ixronix.vascard;

/**
 * Represents the result of a signature operation on a byte array.
 */
public class SignatureResult
{
    /**
     * The result of the signature.
     */
    public byte[] signature = null;
}
