/*
 * Static wrappers around Encryptor and Decryptor that log and swallow IOException. When the call
 * fails, decryption returns null while encryption returns an empty string.
 */
package com.zenratec.lib.security;

import android.util.Log;

import com.zenratec.lib.security.decrypt.Decryptor;
import com.zenratec.lib.security.encrypt.Encryptor;

import java.io.IOException;

public class SecuritySeed {


	public static String SeedDecrypt(	String	DecryptText ) 
	{
		String out = null;
		try
		{
			out = Decryptor.decode(DecryptText);
		}
		catch(IOException e)
		{
			Log.v("SeedDecrypt","Error " + e.getMessage());
			e.printStackTrace();
		}
		return out;
	}

	public static String SeedEncrypt(	String	EncryptText	) 
	{
		String out = new String("");
		try
		{
			out = Encryptor.encode(EncryptText);
		}
		catch(IOException e)
		{
			Log.v("","Error " + e.getMessage());
			e.printStackTrace();
		}
		return out;
	}
}
