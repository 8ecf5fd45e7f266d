/*
 * Registers a JCA provider named GAMMA whose constructor initialises the native CSP library, reads
 * its algorithm tables into algUtil, then maps digest, signature, key-pair-generator, key-store,
 * certificate-factory and cert-store names to implementing classes. Each construction calls
 * initialize again and replaces the static algUtil.
 */
package kz.prilano.jce.provider;

import java.security.Provider;

import kz.prilano.tumarcsp.AlgParamUtil;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * The GAMMA JCA provider: loads the CSP library and registers its algorithms and key stores.
 */
public final class GammaTechProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String PROVIDER_NAME = "GAMMA";

    /**
     * The CSP's algorithm tables, read when the provider starts.
     */
    public static AlgParamUtil algUtil;

    public GammaTechProvider() {
        super(PROVIDER_NAME, 1.0, "GAMMA provider over the TumarCSP library");

        TumarCspFunctions.initialize(LibraryWrapper.LIBRARY_NAME);
        // The library is initialised first, before algUtil is built and before any registered
        // class can be used.
        algUtil = new AlgParamUtil();

        put("MessageDigest.GOST3411", "kz.prilano.jce.provider.JDKMessageDigest$GOST3411");
        put("MessageDigest.SHA1", "kz.prilano.jce.provider.JDKMessageDigest$SHA1");
        put("MessageDigest.TUMAR", "kz.prilano.jce.provider.JDKMessageDigest$TUMAR");

        put("Signature.GOST3411withECGOST34310", "kz.prilano.jce.provider.JDKGOST3410Signer$ecgost34310");
        // This alias lets Signature.getInstance("ECGOST34310"), the name CMSSignedDataGenerator
        // asks for, resolve to the GOST3411 signer.
        put("Alg.Alias.Signature.ECGOST34310", "GOST3411withECGOST34310");
        put("Signature.TUMARwithECGOST34310", "kz.prilano.jce.provider.JDKGOST3410Signer$tumar");
        put("Signature.SHA1withRSA", "kz.prilano.jce.provider.JDKGOST3410Signer$ecsha1");
        // Likewise "RSA", as CMSSignedDataGenerator requests it, resolves to SHA1withRSA.
        put("Alg.Alias.Signature.RSA", "SHA1withRSA");
        // A certificate's getSigAlgName() looks these OIDs up.
        put("Alg.Alias.Signature.1.2.643.2.2.3", "ECGOST34310");
        put("Alg.Alias.Signature.1.2.840.113549.1.1.1", "RSA");

        put("KeyPairGenerator.ECGOST34310", "kz.prilano.jce.provider.JDKKeyPairGenerator$ECGOST34310");
        put("KeyPairGenerator.RSA", "kz.prilano.jce.provider.JDKKeyPairGenerator$RSA");

        // Each key store type names a different way a container is located or loaded; the NP
        // variants are separate classes.
        put("KeyStore.PROFILE", "kz.prilano.jce.provider.JDKKeyStoreProfile");
        put("KeyStore.BINPATH", "kz.prilano.jce.provider.JDKKeyStoreBinPath");
        put("KeyStore.BINPATHNP", "kz.prilano.jce.provider.JDKKeyStoreBinPathNP");
        put("KeyStore.BINBODY", "kz.prilano.jce.provider.JDKKeyStoreBinBody");
        put("KeyStore.BINBODYNP", "kz.prilano.jce.provider.JDKKeyStoreBinBodyNP");
        put("KeyStore.PKCS12", "kz.prilano.jce.provider.JDKKeyStorePKCS12");
        put("KeyStore.PKCS12NP", "kz.prilano.jce.provider.JDKKeyStorePKCS12NP");
        put("KeyStore.PKCS12BODY", "kz.prilano.jce.provider.JDKKeyStorePKCS12Body");
        put("KeyStore.PKCS12BODYNP", "kz.prilano.jce.provider.JDKKeyStorePKCS12BodyNP");
        put("KeyStore.PROFILES", "kz.prilano.jce.provider.JDKKeyStoreEx");

        // Certificate parsing and collection stores come from Bouncy Castle classes, so
        // CMSSignedData can ask this provider for both.
        put("CertificateFactory.X.509", "org.bouncycastle.jce.provider.JDKX509CertificateFactory");
        put("CertStore.Collection", "org.bouncycastle.jce.provider.CertStoreCollectionSpi");
    }
}
