/*
 * Stand-in for the CryptoPro JCP class ru.CryptoPro.JCP.Digest.GostDigest2012_512 (GOST R 34.11-2012,
 * 512 bits), which no package registry serves. It is written from its callers
 * (inform.agent.scripts.crypto.CryptoDigest) and has only the members they use; the hashing is
 * handed to BouncyCastle's GOST3411_2012_512Digest.
 */
package ru.CryptoPro.JCP.Digest;

import java.security.MessageDigest;

import org.bouncycastle.crypto.digests.GOST3411_2012_512Digest;

import ru.CryptoPro.JCP.params.OID;

/** GOST R 34.11-2012 digest of 512 bits ("GOST3411_2012_512"). */
public class GostDigest2012_512 extends MessageDigest {
	private final GOST3411_2012_512Digest digest = new GOST3411_2012_512Digest();

	public GostDigest2012_512() {
		super("GOST3411_2012_512");
	}

	/**
	 * Starts anew. GOST R 34.11-2012 has a single set of constants, so whatever set the OID names,
	 * the hash stays the same.
	 */
	public void reset(OID paramSet) {
		reset();
	}

	@Override
	protected void engineReset() {
		digest.reset();
	}

	@Override
	protected void engineUpdate(byte input) {
		digest.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		digest.update(input, offset, len);
	}

	@Override
	protected byte[] engineDigest() {
		byte[] result = new byte[digest.getDigestSize()];
		digest.doFinal(result, 0);
		return result;
	}

	@Override
	protected int engineGetDigestLength() {
		return digest.getDigestSize();
	}
}
