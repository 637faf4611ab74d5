package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstStartPassesTheSplashToTheActivationChoice() throws Exception {
		App.start();
		// the logo phase ignores the soft keys; the intro's next key leads on
		for (int i = 0; i < 100 && !(App.main.canvas.getCurrent() instanceof ActivationChoiceScreen); i++) {
			App.key(App.LEFT);
			Thread.sleep(100);
		}
		ActivationChoiceScreen choice = (ActivationChoiceScreen) App.waitFor(ActivationChoiceScreen.class);
		assertTrue(App.main.keyHandler.isCodeEmpty());
		assertEquals(0, choice.getSelected());
	}
}
