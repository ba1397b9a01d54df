/*
 * Checks that the upgrade status set through the page still reads true 14 minutes later on the
 * shadow clock, and that the manager clears it after one more minute, within its polling time.
 */
package com.android.metro;

import static org.junit.Assert.assertEquals;

import com.android.metro.host.MetroHost;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class UpgradeStateTest extends MetroHost {
	@Test
	public void theUpgradeStateClearsFifteenMinutesAfterItWasSet() throws Exception {
		start();
		js("window1", "Metro", "SetUpgradeStatus", true);
		idle(5000);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(14));
		idle(2500);
		assertEquals(true, js("window1", "Metro", "GetUpgradeStatus"));
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		assertEquals(true, waitFor(5000, () -> !MetroMulticastManager.getUpgradeState()));
	}
}
