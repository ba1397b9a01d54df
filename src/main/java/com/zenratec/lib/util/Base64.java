package com.zenratec.lib.util;

import java.io.IOException;

/*
 * Base64 on top of the JDK's java.util.Base64. options 16 selects the URL-safe alphabet
 * ('-' and '_', no '=' padding); any other value the standard alphabet.
 */
public class Base64 {

	private static final int URL_SAFE = 16;

	public static byte[] decode( String s, int options ) throws IOException
	{
		java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
		if ( URL_SAFE == (options & URL_SAFE) ) decoder = java.util.Base64.getUrlDecoder();
		try
		{
			return decoder.decode( s );
		}
		catch ( IllegalArgumentException e )
		{
			throw new IOException( e.getMessage() );
		}
	}

	public static String encodeBytes( byte[] b, int options )
	{
		java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
		if ( URL_SAFE == (options & URL_SAFE) ) encoder = java.util.Base64.getUrlEncoder().withoutPadding();
		return encoder.encodeToString( b );
	}
}
