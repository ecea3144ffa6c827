/*
 * Checks that AppStarterInstanceManager creates starters from the appstarter.config system
 * property in configured order, skips entries it cannot create, and filters them by name.
 */
package kd.bos.framework.lifecycle.appstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class AppStarterInstanceManagerTest {

	public static class Starter implements AppStarter {
	}

	@After
	public void tearDown() {
		System.clearProperty("appstarter.config");
	}

	@Test
	public void createsConfiguredStartersAndSkipsFailingOnes() {
		// 只有随包的 appstarter.properties
		assertTrue(AppStarterInstanceManager.getAppStarter().isEmpty());
		assertTrue(AppStarterInstanceManager.getAppStarter(new String[] { "mdr" }).isEmpty());

		// Entries are split on both ';' and ','; bad names a missing class, so two starters
		// result, and asking for bad, mdr and other yields only mdr's.
		System.setProperty("appstarter.config", "mdr=" + Starter.class.getName() + ";bad=no.such.Starter,wf="
				+ Starter.class.getName());
		List<AppStarter> all = AppStarterInstanceManager.getAppStarter();
		assertEquals(2, all.size());
		assertTrue(all.get(0) instanceof Starter && all.get(1) instanceof Starter);
		List<AppStarter> some = AppStarterInstanceManager.getAppStarter(new String[] { "bad", "mdr", "other" });
		assertEquals(1, some.size());
		assertTrue(some.get(0) instanceof Starter);
	}
}
