/*
 * Contract for adding and removing padding on byte arrays of a given length.
 */
package com.zenratec.lib.security;

public interface CryptoPadding {

	public byte[] addPadding(byte[] padding, int paddingLength);

	public byte[] removePadding(byte[] padding, int paddingLength);
}
