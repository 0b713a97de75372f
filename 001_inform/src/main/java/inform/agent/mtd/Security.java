/*
 * Builds and checks salted MD5 login digests. H1 is MD5 of login, salt and password, joined by
 * ':'. H2 is MD5 of H1 and a supplied key, joined by ':'. Salts are eight uppercase hex characters
 * made from random bytes, and digests are compared with a null-aware byte comparison.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedWriter;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

//----------------------------------------------------------------------------
public class Security {
	public final static int MD5_HASH_LEN = 16;
	public final static int SALT_LEN = 8;

	//---------------------------------------------------------------------------
	public static byte[] newMD5Hash() {
		return new byte[MD5_HASH_LEN];
	}

	//---------------------------------------------------------------------------
	public static byte[] newMD5Salt() {
		return new byte[SALT_LEN];
	}

	//---------------------------------------------------------------------------
	static public class Hash {
		/**
		 * Package-visible fields that hold a digest together with the salt used to make it.
		 */
		byte[] hash;
		byte[] salt;

		public Hash() {

		}

		public Hash( byte[] hash, byte[] salt ) {
			this.hash = hash;
			this.salt = salt;
		}
	}

	private static final SecureRandom random = new SecureRandom();

	private static int rand() {
		// Returns a value from 0 to 255 inclusive, one random byte for the salt.
		return random.nextInt( 256 );
	}

	//---------------------------------------------------------------------------
	public static void generateSalt( byte[] salt ) {
	}

	//---------------------------------------------------------------------------
	public static byte[] generateSalt() throws InformException {
		// Each of the four bytes becomes two hex digits, for example 10, 255, 0 and 171 become
		// "0AFF00AB". The result is always 8 ASCII characters, which matches SALT_LEN.
		final String s = String.format( "%02X%02X%02X%02X", rand(), rand(), rand(), rand() );
		final byte[] salt = s.getBytes( TaggedWriter.UTF8 );
		assert salt.length == 8;
		return salt;
	}

	private static final byte separator = ':';

	//---------------------------------------------------------------------------
	public static byte[] calculateH1( String login, String password, byte[] salt ) throws InformException {
		try {
			final byte[] l = login.getBytes( TaggedWriter.ANSI );
			final byte[] p = password.getBytes( TaggedWriter.ANSI );
			final MessageDigest md = MessageDigest.getInstance( "MD5" );
			// The order of the parts is fixed: login, ':', salt, ':', password. Any change in
			// order, separator or ANSI encoding produces a different H1 for the same credentials.
			md.update( l );
			md.update( separator );
			md.update( salt );
			md.update( separator );
			md.update( p );
			byte[] h1 = newMD5Hash();
			// Writes the 16-byte digest into h1. Any exception here, including a missing MD5
			// algorithm, is wrapped as an InformException.
			md.digest( h1, 0, h1.length );
			return h1;
		}
		catch( Throwable ex ) {
			throw InformException.wrap( ex );
		}
	}

	//---------------------------------------------------------------------------
	public static byte[] calculateH2( byte[] h1, byte[] disposableKey ) throws InformException {
		try {
			final MessageDigest md = MessageDigest.getInstance( "MD5" );
			// H1 followed by ':' and the key, so the same H1 gives a different H2 for each key.
			md.update( h1 );
			md.update( separator );
			md.update( disposableKey );
			byte[] h2 = newMD5Hash();
			md.digest( h2, 0, h2.length );
			return h2;
		}
		catch( Throwable ex ) {
			throw InformException.wrap( ex );
		}
	}

	//---------------------------------------------------------------------------
	public static boolean isHashEquals( byte[] h1, byte[] h2 ) {
		// Without this check, Arrays.equals would report two null arrays as equal. Here, null on
		// either side never matches.
		if( h1 == null || h2 == null ) return false;
		return Arrays.equals( h1, h2 );
	}
}
