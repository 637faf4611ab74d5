package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstStartPassesTheSplashToTheActivationChoice() throws Exception {
		App.start();
		// the logo phase ignores the soft keys; the intro's next key leads on
		App.passSplash();
		ActivationChoiceScreen choice = (ActivationChoiceScreen) App.waitFor(ActivationChoiceScreen.class);
		// A first start has no secret code yet, and the choice opens on its first row.
		assertTrue(App.main.secretScreen.isCodeEmpty());
		assertEquals(0, choice.getSelected());
	}
}
