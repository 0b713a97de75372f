/*
 * Stand-in for the CryptoPro JCP class ru.CryptoPro.JCP.params.CryptParamsSpec, which no package
 * registry serves. It is written from its callers (inform.agent.scripts.crypto.CryptoCipher) and
 * has only the members they use. BouncyCastle, which does the GOST digests of this stand-in, has no
 * key generator that takes it: only a GOST provider that knows the numbered sets makes use of it.
 */
package ru.CryptoPro.JCP.params;

import java.security.spec.AlgorithmParameterSpec;

/** A GOST 28147-89 parameter set given by its number, passed to KeyGenerator.init. */
public class CryptParamsSpec implements AlgorithmParameterSpec {
	private final int number;

	private CryptParamsSpec(int number) {
		this.number = number;
	}

	public static CryptParamsSpec getInstance(int number) {
		return new CryptParamsSpec(number);
	}
}
