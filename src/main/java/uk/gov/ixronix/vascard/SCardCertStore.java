package uk.gov.ixronix.vascard;

/**
 * Represents a smart card certificate store handle.
 */
public class SCardCertStore
{
    /**
     * The address of the smart card certificate store.
     */
    protected long _address = 0;

    /**
     * Gets the handle associated with the smart card certificate store.
     *
     * @return  A long integer representing the handle associated with the smart card certificate store. The value of the handle is non-persistent and equals <code>0</code> if it was not initialised.
     */
    public long GetHandle()
    {
        // 0 means no store has been opened into this object. Like the certificate handle, the
        // value cannot be saved and reused in a later run.
        return _address;
    }
}
