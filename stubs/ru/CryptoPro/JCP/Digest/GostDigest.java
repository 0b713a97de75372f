/*
 * Stand-in for the CryptoPro JCP class ru.CryptoPro.JCP.Digest.GostDigest (GOST R 34.11-94), which
 * no package registry serves. It is written from its callers (inform.agent.scripts.crypto.CryptoDigest)
 * and has only the members they use; the hashing is handed to BouncyCastle's GOST3411Digest.
 */
package ru.CryptoPro.JCP.Digest;

import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;

import ru.CryptoPro.JCP.params.OID;

/**
 * GOST R 34.11-94 digest ("GOST3411"). Its parameters are the S-box of the hash; the default is the
 * CryptoPro parameter set.
 */
public class GostDigest extends BouncyCastleDigest {
	/** id-GostR3411-94-TestParamSet and id-GostR3411-94-CryptoProParamSet (RFC 4357). */
	private static final String TEST_PARAM_SET = "1.2.643.2.2.30.0";
	private static final String CRYPTOPRO_PARAM_SET = "1.2.643.2.2.30.1";

	public GostDigest() {
		super("GOST3411", new GOST3411Digest(GOST28147Engine.getSBox("D-A")));
	}

	/** Starts anew with the hash parameter set that the OID names. */
	public void reset(OID paramSet) {
		String oid = paramSet.toString();
		String sBox;
		if (oid.equals(CRYPTOPRO_PARAM_SET))
			sBox = "D-A";
		else if (oid.equals(TEST_PARAM_SET))
			sBox = "D-TEST";
		else
			throw new IllegalArgumentException("Неизвестный набор параметров хэширования ГОСТ Р 34.11-94: " + oid);
		reset();
		digest = new GOST3411Digest(GOST28147Engine.getSBox(sBox));
	}

	/** reset() comes here: the digest starts anew with the default parameters. */
	@Override
	protected void engineReset() {
		digest = new GOST3411Digest(GOST28147Engine.getSBox("D-A"));
	}
}
