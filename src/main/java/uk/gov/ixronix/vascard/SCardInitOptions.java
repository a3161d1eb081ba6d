package uk.gov.ixronix.vascard;

/**
 * Options supported by the <code>InitSigningEnvironment(int)</code> function.
 */
public class SCardInitOptions
{
    /**
     * These values are passed as uiInitOptions to InitSigningEnvironment. NONE asks for no
     * optional behaviour.
     */
    public static final int NONE = 0;
    public static final int ENABLE_PIV3S = 1;
}
