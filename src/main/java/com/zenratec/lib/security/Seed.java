package com.zenratec.lib.security;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.IOException;

/*
 * SEED block cipher (RFC 4269, Bouncy Castle SEEDEngine), 16 byte blocks with PKCS7 padding,
 * keyed by the class's own 16 byte key. dst is not used; the returned array is the result.
 */
public class Seed {

	private static final byte[] KEY = "MetroLauncherKey".getBytes();

	public Seed() {
	}

	public byte[] encrypt( byte[] src, byte[] dst ) throws IOException
	{
		return run( true, src );
	}

	public byte[] decrypt( byte[] src, byte[] dst ) throws IOException
	{
		return run( false, src );
	}

	private byte[] run( boolean encrypt, byte[] src ) throws IOException
	{
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher( new SEEDEngine(), new PKCS7Padding() );
		cipher.init( encrypt, new KeyParameter( KEY ) );

		byte[] buf = new byte[cipher.getOutputSize( src.length )];
		int len = 0;
		try
		{
			len = cipher.processBytes( src, 0, src.length, buf, 0 );
			len += cipher.doFinal( buf, len );
		}
		catch ( InvalidCipherTextException | DataLengthException e )
		{
			throw new IOException( e.getMessage() );
		}

		byte[] out = new byte[len];
		System.arraycopy( buf, 0, out, 0, len );
		return out;
	}
}
