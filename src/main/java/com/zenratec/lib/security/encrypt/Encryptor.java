/*
 * Takes the string's bytes in the platform default charset, encrypts them with Seed and returns
 * the result as Base64 text.
 */
package com.zenratec.lib.security.encrypt;

import com.zenratec.lib.security.Seed;
import com.zenratec.lib.util.Base64;

import java.io.IOException;

public class Encryptor {

	public static String encode( String src ) throws IOException
	{
		Seed	seed		= new Seed();

		byte[]	cryptByte	= {};
		byte[]	srcByte		= src.getBytes();

		cryptByte	= seed.encrypt( srcByte, cryptByte );
		return Base64.encodeBytes( cryptByte, 16 );
	}
}
