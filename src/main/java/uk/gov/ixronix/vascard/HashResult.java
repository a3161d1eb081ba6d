/*
 * Out-parameter of GenerateHashDigest, holding the digest algorithm ID and the hash bytes.
 */
package uk.gov.ixronix.vascard;

public class HashResult {
    public int algorithm;
    public byte[] hashValue;
}
