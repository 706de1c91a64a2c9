/*
 * Plays the real game through Phone's emulator helpers. Each test reaches a screen by keys or
 * commands and may stack chosen cards on the deck with Phone.newGame. It then checks screen
 * numbers, drawn text or chip counts. One emulator and game stay running across tests, so most
 * tests begin with Phone.home or Phone.newGame to return to the main menu, screen 1, whatever the
 * previous test left behind.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs of the game, played on the real GameMIDlet in the headless emulator.
 */
public class GameTest
{
	// card ids: rank is id % 13 + 1, so 0 is an ace, 9 a ten and 12 a king
	static final int ACE = 0, TWO = 1, FIVE = 4, SIX = 5, SEVEN = 6, NINE = 8, KING = 12;

	@Test
	public void startShowsTheMainMenu() throws Exception
	{
		Phone.start();
		Phone.waitForScreen(1);
		assertSame(Phone.canvas, Phone.display().getCurrent());
		// The sound label depends on the option saved by earlier runs, so it is normalized before
		// the seven menu items are compared.
		assertEquals("New game\nSubmit score\nMore games\nHigh scores\nSound: on\nRules\nExit\n", Phone.text().replace("Sound: off", "Sound: on"));
	}

	@Test
	public void theGameStartsWhenItsOptionsCannotBeStored() throws Exception
	{
		Phone.home();
		// a folder in the place of the options store: it can be neither read nor written
		File options = new File(System.getProperty("user.home"), ".microemulator/suite-null/options.rs");
		try
		{
			// The game is closed with the menu's Exit item (index 6), and the store is replaced by
			// a folder before the restart finds it.
			OnlineTest.restart(() -> {
				Phone.choose(6);
				options.delete();
				options.mkdir();
			});
			Phone.waitForScreen(1);
			// Either sound label passes; only that the menu came up is checked.
			assertTrue(Phone.text().contains("\nSound: o"));
		}
		finally
		{
			options.delete();
		}
	}

	@Test
	public void aSoundThatCannotBePlayedLeavesTheGameRunning() throws Exception
	{
		Phone.start();
		// run is called on the test thread; its catch must absorb the missing resource, and home
		// then shows the game still answers.
		new SoundTask(Phone.canvas, "missing.wav").run();
		Phone.home();
	}

	@Test
	public void aWholeGameIsPlayedThroughToGameOver() throws Exception
	{
		// all chips on one hand: the player hits 12 to 17 and stands, the dealer stands on 19
		Blackjack game = Phone.newGame(KING, NINE, KING, TWO, FIVE);
		// The round counter reads 1/20 for the first of twenty rounds.
		assertTrue(Phone.text().contains("1/20"));
		// The bet starts at 5 and each up adds 5 (one press gives 10 and two give 15 in later
		// tests), so twenty presses would pass 100, but the bet stops at the 100 chips held.
		for (int i = 0; i < 20; i++)
		{
			Phone.press(Phone.UP);
		}
		assertEquals(100, game.getBet());
		Phone.press(Phone.FIRE);
		// Screen 11 is the choice: left then fire hits, right then fire stands.
		Phone.waitForScreen(11);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the hit card", () -> Phone.text().contains("17"));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		// Screen 215 shows the round's result.
		Phone.waitForScreen(215);
		assertTrue(Phone.text().contains("Dealer wins"));
		Phone.press(Phone.FIRE);
		// Having lost every chip, the game may stop on screen 216, which needs a fire press,
		// before game over on screen 4.
		Phone.waitFor("game over", () -> Phone.canvas.getScreen() == 4 || Phone.canvas.getScreen() == 216);
		if (Phone.canvas.getScreen() == 216)
		{
			Phone.press(Phone.FIRE);
		}
		Phone.waitForScreen(4);
		assertTrue(Phone.text().contains("Game over"));
		// menuCommand acts as the 5 key and takes game over back to the main menu.
		Phone.command(Phone.canvas.menuCommand);
		Phone.waitForScreen(1);
	}

	@Test
	public void theTableShowsRoundChipsAndBetWholeAtTheRightEdge() throws Exception
	{
		Phone.newGame(KING, NINE, KING, SEVEN);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(11);
		Phone.text();
		// text() records where each string ends. The round counter, the chips left (100 - 15 = 85)
		// and the bet of 15 must each end at the canvas width.
		Integer edge = Phone.canvas.getWidth();
		assertEquals(edge, Phone.ends.get("1/20"));
		assertEquals(edge, Phone.ends.get("$85"));
		assertEquals(edge, Phone.ends.get("$15"));
	}

	@Test
	public void theMenuItemsOpenTheirPages() throws Exception
	{
		Phone.home();
		// Item 3 opens the table (screen 6) and item 5 the rules (screen 8).
		Phone.choose(3);
		Phone.waitForScreen(6);
		assertTrue(Phone.text().startsWith("High scores\n1. \n"));
		Phone.home();
		Phone.choose(5);
		Phone.waitForScreen(8);
		assertTrue(Phone.text().startsWith("Rules\nBeat the dealer"));
		Phone.home();
		// The expected label is the opposite of the current one; the second choose(4) switches the
		// sound back for later tests.
		String sound = Phone.text().contains("Sound: on") ? "Sound: off" : "Sound: on";
		Phone.choose(4);
		Phone.waitFor("the sound item to toggle", () -> Phone.text().contains(sound));
		Phone.choose(4);
	}

	@Test
	public void moreGamesShowsRulesAndAboutThenOpensTheSite() throws Exception
	{
		Phone.home();
		// An empty message and a cleared request list mean the request awaited next can only come
		// from this choice of item 2.
		Phone.canvas.setMessage("", "");
		Phone.requests.clear();
		Phone.choose(2);
		Phone.waitFor("the site request", () -> Phone.requests.toString().contains("http://www.scores.example/"));
		assertTrue(Phone.text().startsWith("About\nBlackjack 1.0"));
	}

	@Test
	public void tableAndRulesCommandsMoveBetweenPages() throws Exception
	{
		Phone.home();
		Phone.choose(3);
		Phone.waitForScreen(6);
		Phone.command(Phone.canvas.helpCommand);
		assertTrue(Phone.text().startsWith("Rules\n"));
		Phone.command(Phone.canvas.aboutCommand);
		assertTrue(Phone.text().startsWith("About\n"));
		Phone.command(Phone.canvas.okCommand);
		Phone.waitForScreen(1);

		Phone.choose(3);
		Phone.waitForScreen(6);
		// dealCommand from the table selects menu item 0 and fires, so a new game starts on screen
		// 2.
		Phone.command(Phone.canvas.dealCommand);
		Phone.waitForScreen(2);
		assertTrue(Phone.text().contains("1/20"));

		Phone.home();
		Phone.choose(5);
		Phone.waitForScreen(8);
		Phone.command(Phone.canvas.creditsCommand);
		Phone.waitFor("the registration form", () -> Phone.display().getCurrent() instanceof Form);
		// Cancel on the form must hand the display back to the canvas.
		Phone.command(Phone.canvas.cancelCommand);
		assertSame(Phone.canvas, Phone.display().getCurrent());
	}

	@Test
	public void continueDealsAndRetryStartsAfresh() throws Exception
	{
		Blackjack game = Phone.newGame(KING, NINE, KING, SEVEN);
		Phone.press(Phone.UP);
		Phone.command(Phone.canvas.continueCommand);
		Phone.waitForScreen(11);
		// One up makes the bet 10, taken from the chips at the deal: 100 - 10 = 90. Retry starts
		// over with 100 chips and the starting bet 5.
		assertEquals(90, game.getChips());
		Phone.command(Phone.canvas.retryCommand);
		Phone.waitForScreen(2);
		assertEquals(100, game.getChips());
		assertEquals(5, game.getBet());
	}

	@Test
	public void pausingKeepsTheScreenUntilTheAnswer() throws Exception
	{
		Phone.newGame();
		GameLoop loop = (GameLoop) Phone.field(Phone.midlet, "loop");
		// pauseApp and startApp go through the emulator's access, as the platform would call them.
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		assertEquals(7, Phone.canvas.getScreen());
		assertTrue(loop.paused);
		assertTrue(Phone.text().contains("Paused"));
		MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		assertFalse(loop.paused);
		// Yes restores the screen saved at the pause, the table (2). No, after a second pause,
		// closes to the main menu.
		Phone.command(Phone.canvas.yesCommand);
		assertEquals(2, Phone.canvas.getScreen());

		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		Phone.command(Phone.canvas.noCommand);
		assertEquals(1, Phone.canvas.getScreen());
	}

	@Test
	public void pausingOnAScrolledPageShowsThePauseBoxAndYesReturnsThere() throws Exception
	{
		Phone.home();
		Phone.choose(5);
		Phone.waitForScreen(8);
		for (int i = 0; i < 20; i++)
		{
			Phone.press(Phone.DOWN);
		}
		// The scroll position and drawn page are captured before pausing and must match after yes.
		Object scrolled = Phone.field(Phone.canvas, "scrollPosition");
		String page = Phone.text();
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		assertTrue(Phone.text().contains("Paused"));
		MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		Phone.command(Phone.canvas.yesCommand);
		assertEquals(8, Phone.canvas.getScreen());
		assertEquals(scrolled, Phone.field(Phone.canvas, "scrollPosition"));
		assertEquals(page, Phone.text());
	}

	@Test
	public void aDealerAceWithoutChipsForInsuranceGoesOnToTheChoice() throws Exception
	{
		// The bet is raised to all 100 chips, so nothing is left to insure against the dealer's
		// ace, and the game goes straight to the choice screen 11.
		Phone.newGame(ACE, SEVEN, KING, SIX);
		for (int i = 0; i < 20; i++)
		{
			Phone.press(Phone.UP);
		}
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(11);
	}

	@Test
	public void aPlayerBlackjackAgainstADealerAceShowsItsOffer() throws Exception
	{
		// The player's ace and king make blackjack, so screen 212 shows the blackjack wording
		// instead of the usual insurance question.
		Phone.newGame(ACE, SEVEN, ACE, KING);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(212);
		String text = Phone.text();
		assertTrue(text, text.contains("Blackjack! Insure anyway?"));
		assertFalse(text.contains("Dealer has an ace. Insure?"));
	}

	@Test
	public void insuranceCostsHalfTheBetAndReturnsItAgainstADealerBlackjack() throws Exception
	{
		Blackjack game = Phone.newGame(ACE, KING, NINE, SEVEN);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(212);
		assertTrue(Phone.text().contains("Dealer has an ace. Insure?"));
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(215);
		// A bet of 10 plus insurance of 5 leaves 100 - 15 = 85. Against the dealer's blackjack the
		// bet is lost and the insurance returns 10, so 95 remains as round 2/20 begins.
		assertEquals(85, game.getChips());
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(2);
		assertEquals(95, game.getChips());
		assertTrue(Phone.text().contains("2/20"));
	}
}
