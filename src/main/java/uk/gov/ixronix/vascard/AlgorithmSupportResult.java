/*
 * Out-parameter of SmartCardSupportsSHA256: the checked algorithm ID and its support flag.
 */
package uk.gov.ixronix.vascard;

public class AlgorithmSupportResult {
    public int algorithm;
    public boolean supported;
}
