import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The online jobs, through the game's ScoreSubmitter, against the score server stand-in on
 * 127.0.0.1, and the high score table that they start from.
 */
public class OnlineTest
{
	static final int SEVEN = 6, NINE = 8, KING = 12;

	static String awaitMessage() throws Exception
	{
		Phone.waitFor("the reply", () -> Phone.canvas.getScreen() == 8 && Phone.text().startsWith("Message\n"));
		// the page wraps its lines to the screen
		return Phone.text().replace('\n', ' ');
	}

	static Form awaitForm() throws Exception
	{
		Phone.waitFor("the form", () -> Phone.display().getCurrent() instanceof Form);
		return (Form) Phone.display().getCurrent();
	}

	interface Step
	{
		void run() throws Exception;
	}

	/** closes the game in the given way, then starts the emulator and the game again */
	static void restart(Step exit) throws Exception
	{
		GameMIDlet old = Phone.midlet;
		exit.run();
		Phone.waitFor("the game to close", () -> MIDletBridge.getCurrentMIDlet() != old);
		Phone.start();
	}

	@Test
	public void submittingShowsTheTableThenTheRankAndTheAd() throws Exception
	{
		Phone.serve();
		Phone.home();
		Phone.choose(1);
		Phone.waitFor("the table", () -> Phone.text().startsWith("High scores\n") || Phone.canvas.getScreen() == 8);
		String reply = awaitMessage();
		assertTrue(reply, reply.startsWith("Message Your score has been sent to "));
		assertTrue(reply, reply.matches(".* Your rank: [0-9]+ of [0-9]+ "));
		// the site is longer than a line: broken, if at all, with no character lost or line added
		String page = Phone.text();
		String site = page.substring(page.indexOf("sent to\n") + 8, page.indexOf("\nYour rank"));
		assertEquals(page, "www.scores.example", site.replaceFirst("\n", ""));

		Phone.home();
		assertTrue(Phone.text().contains("Play Poker"));
		Phone.requests.clear();
		Phone.choose(2);
		Phone.waitFor("the ad's page", () -> Phone.requests.toString().contains("/poker"));
		Phone.waitForScreen(1);
	}

	@Test
	public void aNewHighScoreIsNamedSubmittedAndKeptOverARestart() throws Exception
	{
		Phone.serve();
		// the last round: the player's 19 beats the dealer's 17
		Blackjack game = Phone.newGame(KING, SEVEN, KING, NINE);
		game.resetCounter(20);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(11);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(215);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the new high score", () -> Phone.canvas.getScreen() == 5 || Phone.canvas.getScreen() == 216);
		if (Phone.canvas.getScreen() == 216)
		{
			Phone.press(Phone.FIRE);
		}
		Phone.waitForScreen(5);
		assertTrue(Phone.midlet.getMinimumHighscore() < 105);
		// the 5 key: the emulator sends the release of a held game key to the form, not the canvas
		Phone.press(Phone.NUM5);
		((TextField) awaitForm().get(0)).setString("Ann");
		Phone.command(Phone.canvas.okCommand);
		assertSame(Phone.canvas, Phone.display().getCurrent());
		assertTrue(awaitMessage().contains("Your rank: "));
		Phone.home();
		Phone.choose(3);
		Phone.waitForScreen(6);
		assertTrue(Phone.text().contains("1. \nAnn\n 105\n"));

		Phone.home();
		restart(() -> Phone.choose(6));
		Phone.choose(3);
		Phone.waitForScreen(6);
		assertTrue(Phone.text().contains("1. \nAnn\n 105\n"));
		restart(() -> Phone.command(Phone.canvas.exitCommand));
	}

	@Test
	public void registrationIsRefused() throws Exception
	{
		Phone.serve();
		Phone.home();
		Phone.choose(5);
		Phone.waitForScreen(8);
		Phone.command(Phone.canvas.creditsCommand);
		Form form = awaitForm();
		((TextField) form.get(0)).setString("Ann");
		((TextField) form.get(1)).setString("ann@example.org");
		Phone.command(Phone.canvas.okCommand);
		assertEquals("Message Registration failed. ", awaitMessage());
	}

	@Test
	public void withTheServerDownTheScoreIsShownForReportingByHand() throws Exception
	{
		Phone.serve();
		Phone.home();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try
		{
			HighScore best = ((HighScore[]) Phone.field(Phone.midlet, "highScores"))[0];
			int check = 1000 + best.score;
			for (char c : best.name.toCharArray())
			{
				check += c;
			}
			check += check * 3 / 2;
			Phone.choose(1);
			String text = awaitMessage();
			assertTrue(text, text.contains("Name: " + best.name));
			assertTrue(text, text.contains("Score: " + best.score));
			assertTrue(text, text.contains("Check number: " + check));
		}
		finally
		{
			System.setProperty("http.proxyPort", port);
		}
	}
}
