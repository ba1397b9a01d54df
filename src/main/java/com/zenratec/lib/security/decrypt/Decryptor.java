/*
 * Base64-decodes the input, passes the bytes to Seed.decrypt with an empty buffer, and builds a
 * String from the result in the platform default charset.
 */
package com.zenratec.lib.security.decrypt;

import com.zenratec.lib.security.Seed;
import com.zenratec.lib.util.Base64;

import java.io.IOException;

public class Decryptor {

	public static String decode(	String	Src	) throws IOException
	{
		Seed	seed		= new Seed();
		byte[]  decryBuf	= Base64.decode(Src, 16);

		byte[]	decryByte	= {};

		decryByte	= seed.decrypt(decryBuf, decryByte );

		return  new  String( decryByte );

	}
}
