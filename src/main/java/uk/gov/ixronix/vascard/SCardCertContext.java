package uk.gov.ixronix.vascard;

/**
 * Represents a digital certificate context handle for a smart card.
 */
public class SCardCertContext
{
    /**
     * The address of the certificate context.
     */
    protected long _address = 0;

    /**
     * Gets the handle associated with the digital certificate context.
     *
     * @return  A long integer representing the handle associated with the digital certificate. The value of the handle is non-persistent and equals <code>0</code> if it was not initialised.
     */
    public long GetHandle()
    {
        // 0 means no certificate has been obtained into this object. The value is only meaningful
        // for the current run and must not be saved and reused later.
        return _address;
    }
}
