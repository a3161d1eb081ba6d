package uk.gov.ixronix.vascard;

/**
 * PEMHEADERS (0x3) contains the CRLF bit (0x1), so asking for PEM headers also asks for CRLF line
 * breaks.
 */
public class Base64CertFormat
{
    /// Text on a single line
    public static final int ONELINE = 0x0;
    /// Text contains line breaks using the Windows format CRLF
    public static final int CRLF = 0x1;
    /// At the beginning add the PEM header '-----BEGIN CERTIFICATE----- <CRLF>'<br/>
    /// At the end add the PEM footer (use the encoding in conjunction with <b>CRLF</b>).
    public static final int PEMHEADERS = 0x3;
}
