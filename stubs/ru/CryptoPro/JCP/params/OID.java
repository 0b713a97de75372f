/*
 * Stand-in for the CryptoPro JCP class ru.CryptoPro.JCP.params.OID, which no package registry
 * serves. It is written from its callers (inform.agent.scripts.crypto.CryptoDigest) and has only
 * the members they use; the dotted form is checked by BouncyCastle's ASN1ObjectIdentifier.
 */
package ru.CryptoPro.JCP.params;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/** An object identifier naming a parameter set. */
public class OID {
	private final ASN1ObjectIdentifier value;

	/** Throws IllegalArgumentException for text that is no dotted OID. */
	public OID(String value) {
		this.value = new ASN1ObjectIdentifier(value);
	}

	/** The dotted form, e.g. 1.2.643.2.2.30.1. */
	@Override
	public String toString() {
		return value.getId();
	}
}
