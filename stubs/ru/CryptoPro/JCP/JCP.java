/*
 * Stand-in for the CryptoPro JCP security provider ("JCP"), which no package registry serves. It is
 * written from its callers (inform.agent.scripts.CryptoLibrary and the classes of
 * inform.agent.scripts.crypto, which ask for the provider by name or find it installed) and offers
 * only the algorithms they name: the GOST digests are the stand-ins of ru.CryptoPro.JCP.Digest;
 * the signatures, key agreements, cipher, key generator, random generator and certificate store
 * are BouncyCastle's implementations, handed on. The key containers of CryptoPro (HDImageStore,
 * FloppyStore, J6CFStore, OCFStore, RutokenStore) have no BouncyCastle counterpart and are not
 * offered. The start (inform.agent.Agent) installs the provider.
 */
package ru.CryptoPro.JCP;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.CryptoPro.JCP.Digest.GostDigest;
import ru.CryptoPro.JCP.Digest.GostDigest2012_256;
import ru.CryptoPro.JCP.Digest.GostDigest2012_512;

/** The provider "JCP": GOST algorithms under the names that the scripts' crypto classes use. */
public final class JCP extends Provider {
	private static final long serialVersionUID = 1L;

	public static final String PROVIDER_NAME = "JCP";

	public JCP() {
		super(PROVIDER_NAME, "1.0", "GOST digests, signatures, key agreements and cipher over BouncyCastle");
		putService(new Service(this, "MessageDigest", "GOST3411", GostDigest.class.getName(), null, null));
		putService(new Service(this, "MessageDigest", "GOST3411_2012_256", GostDigest2012_256.class.getName(), null, null));
		putService(new Service(this, "MessageDigest", "GOST3411_2012_512", GostDigest2012_512.class.getName(), null, null));

		Provider bc = new BouncyCastleProvider();
		handOn(bc, "Signature", "GOST3410EL", "GOST3411WITHECGOST3410");
		handOn(bc, "Signature", "GOST3410_2012_256", "GOST3411-2012-256WITHECGOST3410-2012-256");
		handOn(bc, "Signature", "GOST3410_2012_512", "GOST3411-2012-512WITHECGOST3410-2012-512");
		// the key agreements (VKO) of the exchange algorithms of CryptoCipher and CryptoXmlCipher
		handOn(bc, "KeyAgreement", "GOST3410EL", "ECGOST3410");
		for (String kind : new String[] {"GOST3410", "GOST3410DH", "GOST3410EPH", "GOST3410DHEPH"}) {
			handOn(bc, "KeyAgreement", kind + "_2012_256", "ECGOST3410-2012-256");
			handOn(bc, "KeyAgreement", kind + "_2012_512", "ECGOST3410-2012-512");
		}
		handOn(bc, "Cipher", "GOST28147", "GOST28147");
		handOn(bc, "KeyGenerator", "GOST28147", "GOST28147");
		handOn(bc, "SecureRandom", "CPRandom", "DEFAULT");
		// a file of certificates under a password (CryptoLibrary.certStore): a PKCS #12 store
		handOn(bc, "KeyStore", "CertStore", "PKCS12");
	}

	/** Offers BouncyCastle's implementation of bcAlgorithm as the algorithm of this provider. */
	private void handOn(Provider bc, String type, String algorithm, String bcAlgorithm) {
		final Service target = bc.getService(type, bcAlgorithm);
		putService(new Service(this, type, algorithm, target.getClassName(), null, null) {
			@Override
			public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
				return target.newInstance(constructorParameter);
			}

			@Override
			public boolean supportsParameter(Object parameter) {
				return target.supportsParameter(parameter);
			}
		});
	}
}
