// Stand-in for kellinwood ZipSigner (not served): only the members the app calls. It signs for
// real (a JAR signature) through the JDK's jarsigner API with the test key kept beside it.
package kellinwood.security.zipsigner;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

public class ZipSigner {
    private static final char[] PASSWORD = "android".toCharArray();

    public void setKeymode(String mode) throws GeneralSecurityException {
        // Any mode other than auto-testkey throws here, while kellinwood's ZipSigner also accepts
        // its other key modes, such as testkey, media or platform.
        if (!"auto-testkey".equals(mode)) {
            throw new GeneralSecurityException("unsupported keymode: " + mode);
        }
    }

    public void signZip(String inputZipFilename, String outputZipFilename) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream key = ZipSigner.class.getResourceAsStream("testkey.p12");
        keyStore.load(key, PASSWORD);
        key.close();
        JarSigner signer = new JarSigner.Builder((PrivateKey) keyStore.getKey("testkey", PASSWORD),
                CertificateFactory.getInstance("X.509").generateCertPath(
                        Arrays.asList(keyStore.getCertificateChain("testkey"))))
                .signerName("CERT").build();
        ZipFile in = new ZipFile(inputZipFilename);
        OutputStream out = new FileOutputStream(outputZipFilename);
        try {
            signer.sign(in, out);
        } finally {
            out.close();
            in.close();
        }
    }
}
