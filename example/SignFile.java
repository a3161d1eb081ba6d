/*
 * Initialises the signing environment, takes the first usable reader and prints its card's name,
 * then opens that card's certificate store, obtains the signing certificate and prints it in PEM
 * form. Next it checks the PIN from the first argument and, only if every earlier step returned 0,
 * signs the bytes of the file named by the second argument. The store is closed only if its handle
 * is non-zero, and the environment is uninitialised last. The first non-zero code stops the later
 * steps and sets the exit status to 1.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import uk.gov.ixronix.vascard.*;

/**
 * Signs a file with the card in the first reader that holds one, and prints the card's name, its signing
 * certificate and the SHA-256 PKCS#1 v1.5 signature.
 * Run after mvn verify: java -Djava.library.path=target -cp target/classes example/SignFile.java PIN FILE
 */
public class SignFile
{
    public static void main(String[] args) throws Exception
    {
        HSVASCardSign sign = new HSVASCardSign();
        ArrayList<String> readers = new ArrayList<>();
        // Because of short-circuit evaluation, readers are listed only after the environment has
        // initialised. Passing false lists only usable readers, not those still initialising.
        if (sign.InitSigningEnvironment(SCardInitOptions.NONE) != 0 || sign.GetListOfAvailableSmartCardReaders(false, readers) != 0 || readers.isEmpty())
        {
            System.err.println("No reader with a card");
            System.exit(1);
        }
        String reader = readers.get(0);
        StringBuffer cardName = new StringBuffer();
        sign.GetSmartCardName(reader, cardName);
        System.out.println("Card: " + cardName + " in " + reader);

        SCardCertStore store = new SCardCertStore();
        SCardCertContext certificate = new SCardCertContext();
        StringBuffer pem = new StringBuffer();
        StringBuffer signature = new StringBuffer();
        int rv = sign.OpenSmartCardCertificateStore(reader, store, 0);
        // Each later step runs only while rv is still 0, so the first failing code is the one that
        // reaches the error message.
        if (rv == 0)
            rv = sign.ObtainTheSigningCertificate(store, certificate, SCardSignOptions.NONE);
        if (rv == 0 && sign.CertificateContextToBase64ASN1(certificate, pem, Base64CertFormat.PEMHEADERS))
            System.out.print(pem);

        if (sign.IsSmartCardPinValid(reader, args[0]) != SCardPinState.ValidPin)
        {
            System.err.println("Wrong PIN");
            // -1 marks a failure that has already been reported, so the hex error line below is
            // skipped for it.
            rv = -1;
        }
        if (rv == 0)
            rv = sign.SignHashGeneratingPKCS1v1point5String(reader, args[0], certificate, SCardSignOptions.BASE64, HashAlgorithm.CALG_SHA_256, Files.readAllBytes(Path.of(args[1])), signature);
        if (rv == 0)
            System.out.println("Signature (SHA-256, base64): " + signature);
        else if (rv != -1)
            System.err.println("Failed: error 0x" + Integer.toHexString(rv));

        // This runs on every path, whether or not a certificate was obtained.
        sign.ReleaseTheSigningCertificate(certificate);
        // A store whose open failed keeps handle 0, and closing such a store returns
        // CKR_ARGUMENTS_BAD (see CertificateTest).
        if (store.GetHandle() != 0)
            sign.CloseSmartCardCertificateStore(store);
        sign.UninitSigningEnvironment();
        System.exit(rv == 0 ? 0 : 1);
    }
}
