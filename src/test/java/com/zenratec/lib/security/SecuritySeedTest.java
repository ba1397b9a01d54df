package com.zenratec.lib.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.metro.host.MetroHost;

import org.junit.Test;

public class SecuritySeedTest extends MetroHost {
	@Test
	public void seedEncryptedTextDecryptsBackAndIsUrlSafe() {
		for (String text : new String[] { "pw", "Station 12 > Station 13: doors open on the left side ~?/+" }) {
			String enc = SecuritySeed.SeedEncrypt(text);
			assertTrue(enc, enc.matches("[A-Za-z0-9_-]+") && !enc.contains("pw"));
			assertEquals(text, SecuritySeed.SeedDecrypt(enc));
		}
	}
}
