package uk.gov.ixronix.vascard;

/**
 * Loads the HSJNISCardCrypto native library for use by the remaining methods.
 */
class SCardJNILoader
{
    /**
     * HSVASCardSign extends this class, and a superclass is always initialised before its
     * subclass. This block therefore runs before any native method can be called.
     */
    static
    {
        // The name is mapped to the platform file name and searched on java.library.path. If it is
        // not found, UnsatisfiedLinkError is thrown here. The class then cannot be initialised,
        // and later uses fail with NoClassDefFoundError.
        System.loadLibrary("HSJNISCardCrypto");
    }
}
