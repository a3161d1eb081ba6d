package uk.gov.ixronix.vascard;

/**
 * Represents a smart card signing session that can be used for multiple signing operations (without having to initialise the session for each signature operation).
 * If the session is initialised, it is the responsibility of the programmer to uninitialise it.
 *
 * @see HSVASCardSign#InitSigningSession(String, String, SCardCertContext, int, SCardSigningSession) InitSigningSession()
 * @see HSVASCardSign#InitSigningSessionEx(String, String, String, int, SCardSigningSession) InitSigningSessionEx()
 * @see HSVASCardSign#UninitSigningSession(SCardSigningSession) UninitSigningSession()
 */
public class SCardSigningSession
{
    /**
     * The address of the smart card signing session.
     */
    protected long _address = 0;

    /**
     * Gets the address of the smart card signing session.
     *
     * @return  The address of the signing session.
     */
    public long GetHandle()
    {
        // Stays 0 until InitSigningSession or InitSigningSessionEx fills it. The object must still
        // be passed to UninitSigningSession even when initialisation failed.
        return _address;
    }
}
