/*
 * Part of the stand-ins for the CryptoPro JCP digests (GostDigest, GostDigest2012_256,
 * GostDigest2012_512), which no package registry serves: what the three have in common.
 */
package ru.CryptoPro.JCP.Digest;

import java.security.MessageDigest;

import org.bouncycastle.crypto.Digest;

/** A MessageDigest whose hashing is handed to a BouncyCastle Digest. */
abstract class BouncyCastleDigest extends MessageDigest {
	/** The digest that hashes; GostDigest puts another in place when its parameters change. */
	Digest digest;

	BouncyCastleDigest(String algorithm, Digest digest) {
		super(algorithm);
		this.digest = digest;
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

	/** The parameters stay: the next value is hashed with the same digest. */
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
