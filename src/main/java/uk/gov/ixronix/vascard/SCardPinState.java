/*
 * Return codes of IsSmartCardPinValid: negative values signal errors, while zero and one give the
 * PIN verdict.
 */
package uk.gov.ixronix.vascard;

public class SCardPinState
{
    public static final int InvalidArgument = -1;
    public static final int InternalError = -2;
    public static final int NoCardPresent = -3;
    public static final int InvalidPin = 0;
    public static final int ValidPin = 1;
}
