import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the real GameMIDlet in MicroEmulator's headless emulator, in this JVM, and plays it through
 * the phone's keys and commands.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, NUM5 = 53;
	static GameMIDlet midlet;
	static BlackjackCanvas canvas;
	// what the game asked the device to open (platformRequest)
	static final List<String> requests = new ArrayList<>();
	static Process server;
	// where the last text() saw each text end on the right
	static final Map<String, Integer> ends = new HashMap<>();

	/** starts the emulator with the game, or keeps the one running */
	static void start() throws Exception
	{
		if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet)
		{
			if (midlet == null)
			{
				// a phone with empty storage: the emulator keeps it under user.home
				System.setProperty("user.home", new File("target/home").getAbsolutePath());
				deleteAll(new File("target/home"));
				Message.addListener((level, title, text, e) -> requests.add(text));
			}
			Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMIDlet"});
			waitFor("the game to start", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
			midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
			waitFor("the canvas", () -> display().getCurrent() instanceof BlackjackCanvas);
			canvas = (BlackjackCanvas) display().getCurrent();
		}
	}

	private static void deleteAll(File file)
	{
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			deleteAll(files[i]);
		}
		file.delete();
	}

	/** back to the main menu, as the back command does on any page */
	static void home() throws Exception
	{
		start();
		if (display().getCurrent() instanceof Form)
		{
			command(canvas.cancelCommand);
		}
		command(canvas.backCommand);
		waitForScreen(1);
	}

	/** moves to the menu item with the down key and chooses it with fire */
	static void choose(int item) throws Exception
	{
		for (int i = 0; canvas.menu.getSelected() != item; i++)
		{
			if (i > 7)
			{
				throw new AssertionError("the menu does not move on screen " + canvas.getScreen() + ", current " + display().getCurrent());
			}
			press(DOWN);
		}
		press(FIRE);
	}

	/** a new game, with the next cards dealt in the given order (ids 0..51, rank id % 13 + 1) */
	static Blackjack newGame(int... cards) throws Exception
	{
		home();
		choose(0);
		waitForScreen(2);
		Blackjack game = (Blackjack) field(canvas, "game");
		stack(game, cards);
		return game;
	}

	static void stack(Blackjack game, int... cards) throws Exception
	{
		Deck deck = (Deck) field(game, "deck");
		System.arraycopy(cards, 0, (int[]) field(deck, "cards"), (Integer) field(deck, "next"), cards.length);
	}

	static Object field(Object owner, String name) throws Exception
	{
		Class<?> type = owner.getClass();
		while (!Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name)))
		{
			type = type.getSuperclass();
		}
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Starts the score server stand-in from stubs/ on a free port, with an ad, and points the
	 * JVM's HTTP proxy at it, as the README's start command does for the game.
	 */
	static void serve() throws Exception
	{
		if (server == null)
		{
			int port;
			try (ServerSocket socket = new ServerSocket(0))
			{
				port = socket.getLocalPort();
			}
			String java = System.getProperty("java.home") + "/bin/java";
			server = new ProcessBuilder(java, "stubs/ScoreServer.java", "" + port, "Play Poker", "http://localhost:" + port + "/poker").redirectErrorStream(true).start();
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + port);
		}
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** presses and releases a key, then waits until the game has polled the keys since */
	static void press(int key) throws Exception
	{
		display().keyPressed(key);
		Thread.sleep(40);
		display().keyReleased(key);
		Thread.sleep(40);
		// a poll after the release has cleared the latched key, and a later one has seen none; the
		// loop ends on screen 3, the exit
		waitFor("the game to see the key released", () -> canvas.getScreen() == 3 || (Integer) field(canvas, "pendingKey") == -1
				&& (Integer) field(canvas, "latchedKeyState") == 0 && (Integer) field(canvas, "lastKeyStates") == 0);
	}

	/** a soft key's command, on the emulator's event thread as the soft keys give it */
	static void command(Command c) throws InterruptedException
	{
		Displayable current = display().getCurrent();
		CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(() -> {
			display().commandAction(c, current);
			done.countDown();
		});
		done.await();
		Thread.sleep(150);
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " on screen " + canvas.getScreen());
			}
			Thread.sleep(20);
		}
	}

	static void waitForScreen(int screen) throws Exception
	{
		waitFor("screen " + screen + " (now " + canvas.getScreen() + ")", () -> canvas.getScreen() == screen);
	}

	/** the texts the canvas draws, one per line */
	static String text()
	{
		StringBuilder drawn = new StringBuilder();
		ends.clear();
		canvas.paint(new Graphics()
		{
			public void drawString(String s, int x, int y, int anchor)
			{
				drawn.append(s).append('\n');
				ends.put(s, x + getFont().stringWidth(s));
			}
			public Font getFont() { return Font.getDefaultFont(); }
			public void setFont(Font font) { }
			public void setClip(int x, int y, int w, int h) { }
			public void setColor(int rgb) { }
			public void fillRect(int x, int y, int w, int h) { }
			public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
			public void fillArc(int x, int y, int w, int h, int start, int arc) { }
			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { }
			public void drawImage(Image image, int x, int y, int anchor) { }
		});
		return drawn.toString();
	}
}
