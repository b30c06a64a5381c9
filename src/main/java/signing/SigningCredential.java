/*
 * Pairs a PrivateKey with an X509Certificate; both are final and set once in the constructor.
 */
package signing;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public final class SigningCredential {
    public final PrivateKey privateKey;
    public final X509Certificate certificate;

    public SigningCredential(PrivateKey privateKey, X509Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }
}
