/*
 * Runs the game as a MIDlet. The first start builds the canvas's localized commands, loads the
 * ten-entry high score table from the record store into the canvas, and starts a GameLoop. Later
 * starts only resume. commandAction sends soft-key commands either to the open name form or to
 * canvas screen changes, often by acting as the 5 key. A confirmed name form puts the score into
 * the sorted table, saves it and starts a background ScoreSubmitter; the loop polls for its result
 * with isSubmitHighscoreThreadOn, reads it, then clears it with setSubmitHighscoreThreadOff.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game, keeps the high score table, answers GameLoop and handles every command.
 */
public final class GameMIDlet extends MIDlet implements CommandListener
{
	private BlackjackCanvas canvas;
	private GameLoop loop;
	private Display display;
	private TextResources strings;
	// ten entries, highest first, kept in the record store "highscores"
	private HighScore[] highScores = new HighScore[10];
	// the screen the game was paused on
	private int pausedScreen;
	// the finished submission, null while none waits to be shown
	private volatile ScoreSubmitter submitter;
	// the name form on display; emailField is null on the high score form
	private Form form;
	private TextField nameField;
	private TextField emailField;
	/**
	 * The score passed to setHighscoreForm, kept until the name form's ok puts it into the table.
	 */
	private int newScore;
	/**
	 * The last address typed on the registration form; it fills the next such form and goes with
	 * every submission.
	 */
	private String email = "";

	public void startApp()
	{
		// A non-null canvas means the platform is resuming, not launching, so only the loop is
		// unpaused and the pause screen stays until the player answers it.
		if (this.canvas != null)
		{
			if (this.loop.paused)
			{
				this.loop.togglePause();
			}
			return;
		}

		this.display = Display.getDisplay(this);
		this.canvas = new BlackjackCanvas(this.display);
		// The language setting picks which string tables the command labels and form texts come
		// from.
		String language = this.canvas.getSetting("language");
		this.strings = new TextResources("midlet", language);
		// Strings 1 to 14 of the midlet table label the commands; the canvas holds the Command
		// objects so commandAction can tell them apart by identity.
		this.canvas.backCommand = new Command(this.strings.getString(1), Command.BACK, 1);
		this.canvas.helpCommand = new Command(this.strings.getString(2), Command.HELP, 1);
		this.canvas.dealCommand = new Command(this.strings.getString(3), Command.SCREEN, 1);
		this.canvas.yesCommand = new Command(this.strings.getString(4), Command.OK, 1);
		this.canvas.aboutCommand = new Command(this.strings.getString(5), Command.SCREEN, 1);
		this.canvas.noCommand = new Command(this.strings.getString(6), Command.BACK, 1);
		this.canvas.menuCommand = new Command(this.strings.getString(7), Command.OK, 1);
		this.canvas.continueCommand = new Command(this.strings.getString(8), Command.OK, 1);
		this.canvas.retryCommand = new Command(this.strings.getString(9), Command.SCREEN, 1);
		this.canvas.creditsCommand = new Command(this.strings.getString(10), Command.SCREEN, 1);
		this.canvas.exitCommand = new Command(this.strings.getString(11), Command.EXIT, 1);
		this.canvas.okCommand = new Command(this.strings.getString(12), Command.OK, 1);
		this.canvas.selectCommand = new Command(this.strings.getString(13), Command.SCREEN, 1);
		this.canvas.cancelCommand = new Command(this.strings.getString(14), Command.CANCEL, 1);
		this.canvas.setCommandListener(this);

		// the canvas's own default entries, replaced by the saved table if there is one
		String defaultName = new TextResources("canvas", language).getString(2);
		for (int i = 0; i < 10; i++)
		{
			this.highScores[i] = new HighScore();
			this.highScores[i].set(defaultName, 0);
		}
		try
		{
			// A failure anywhere in this block is dropped and startup goes on; entries read before
			// a failure keep their loaded values and the rest keep the defaults.
			RecordStore store = RecordStore.openRecordStore("highscores", true);
			if (store.getNumRecords() > 0)
			{
				// Record 1 holds all ten entries as writeUTF name then writeInt score, the layout
				// saveHighScores writes.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < 10; i++)
				{
					this.highScores[i].set(in.readUTF(), in.readInt());
				}
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		// The canvas draws the table from what it is given here, so the form's ok branch calls
		// this again after each change.
		this.canvas.copyHighScores(this.highScores);

		this.loop = new GameLoop(this.canvas, this);
		this.canvas.showMainMenu();
		this.canvas.activate();
		this.loop.togglePause();
	}

	/**
	 * Pausing always leaves the loop paused; the current screen is saved only when it is not
	 * already the pause screen 7, so a second pause does not overwrite pausedScreen with 7.
	 */
	public void pauseApp()
	{
		if (!this.loop.paused)
		{
			this.loop.togglePause();
		}
		if (this.canvas.getScreen() != 7)
		{
			this.pausedScreen = this.canvas.getScreen();
			this.canvas.showPauseMenu();
		}
	}

	public void destroyApp(boolean unconditional)
	{
		this.closeMidlet();
	}

	public void closeMidlet()
	{
		this.notifyDestroyed();
	}

	/**
	 * The table is kept sorted highest first, so index 9 holds its lowest score.
	 */
	public int getMinimumHighscore()
	{
		return this.highScores[9].score;
	}

	/**
	 * Asks for the player's name. The canvas shows the table meanwhile, so the loop calls this once.
	 */
	public void setHighscoreForm(int score)
	{
		this.newScore = score;
		this.canvas.showHighScores();
		this.showForm(15, false);
	}

	public void openRegistrationForm()
	{
		this.showForm(17, true);
	}

	/**
	 * Each call builds a fresh form and keeps it in form, so commandAction can recognize the
	 * form's commands by identity. A null emailField marks the high score form. The name takes at
	 * most 12 characters and the address 40.
	 */
	private void showForm(int title, boolean withEmail)
	{
		this.form = new Form(this.strings.getString(title));
		this.nameField = new TextField(this.strings.getString(16), "", 12, TextField.ANY);
		this.form.append(this.nameField);
		this.emailField = null;
		if (withEmail)
		{
			this.emailField = new TextField(this.strings.getString(18), this.email, 40, TextField.EMAILADDR);
			this.form.append(this.emailField);
		}
		this.form.addCommand(this.canvas.okCommand);
		this.form.addCommand(this.canvas.cancelCommand);
		this.form.setCommandListener(this);
		this.display.setCurrent(this.form);
	}

	/**
	 * Sends the table's top entry, not the latest score, with the flag the caller passes.
	 */
	public void submitHighscore(int reg)
	{
		this.submit(this.highScores[0].name, this.highScores[0].score, reg);
	}

	/**
	 * Runs the exchange on its own thread and keeps the finished submitter for the loop.
	 */
	private void submit(final String name, final int score, final int reg)
	{
		// The property may be missing, so null becomes an empty string before it goes into the
		// submission.
		String property = System.getProperty("com.nokia.IMEI");
		final String imei = (property == null ? "" : property);
		new Thread()
		{
			public void run()
			{
				// The field is set only once the constructor has returned; being volatile, the
				// write is seen by the loop's thread polling isSubmitHighscoreThreadOn.
				submitter = new ScoreSubmitter(imei, name, "" + score, email, reg);
			}
		}.start();
	}

	public boolean isSubmitHighscoreThreadOn()
	{
		return this.submitter != null;
	}

	/**
	 * Only valid while isSubmitHighscoreThreadOn is true, because it dereferences submitter.
	 */
	public String getSubmitHighscoreThreadResult()
	{
		return this.submitter.getResult();
	}

	public void setSubmitHighscoreThreadOff()
	{
		this.submitter = null;
	}

	public void browseWapfrog() throws ConnectionNotFoundException
	{
		// The address is the "site" setting; a ConnectionNotFoundException from platformRequest
		// goes to the caller.
		this.platformRequest(this.canvas.getSetting("site"));
	}

	/**
	 * Leaves screen 20 first, so the loop does not ask again.
	 */
	public void browseAd(String url) throws ConnectionNotFoundException
	{
		this.canvas.showMainMenu();
		this.platformRequest(url);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (d == this.form)
		{
			// A non-null emailField means the registration form: ok stores the address and sends
			// the typed name with the top score and flag 1, leaving the table unchanged.
			if (c == this.canvas.okCommand && this.emailField != null)
			{
				this.email = this.emailField.getString();
				this.submit(this.nameField.getString(), this.highScores[0].score, 1);
			}
			else if (c == this.canvas.okCommand)
			{
				// the new entry goes in above the first lower score
				int i = 9;
				// Moves lower entries down one slot, dropping the tenth, until the entry above
				// scores at least newScore, so ties keep the older entry higher. Example: scores
				// 50, 40, 30 and newScore 45 stop at i = 1, so 45 becomes second.
				for (; i > 0 && this.highScores[i - 1].score < this.newScore; i--)
				{
					this.highScores[i].set(this.highScores[i - 1].name, this.highScores[i - 1].score);
				}
				this.highScores[i].set(this.nameField.getString(), this.newScore);
				this.saveHighScores();
				this.canvas.copyHighScores(this.highScores);
				// The local table is saved before sending, so it keeps the new entry whatever the
				// exchange does.
				this.submit(this.nameField.getString(), this.newScore, 0);
			}
			// Cancel ends here too. With form null again, later commands go to the canvas branches
			// below.
			this.form = null;
			this.canvas.activate();
		}
		else if (c == this.canvas.menuCommand || c == this.canvas.continueCommand)
		{
			// the same as the 5 key, the fire key of the screen shown
			this.canvas.keyPressed(Canvas.KEY_NUM5);
		}
		else if (c == this.canvas.retryCommand)
		{
			this.canvas.startNewGame();
		}
		else if (c == this.canvas.exitCommand)
		{
			// Screen 3 is the exit, where the game loop ends.
			this.canvas.setScreen(3);
		}
		else if (c == this.canvas.dealCommand)
		{
			// the menu's first item, chosen as on the menu
			this.canvas.hideHighScores();
			this.canvas.menu.select(0);
			this.canvas.keyPressed(Canvas.KEY_NUM5);
		}
		else if (c == this.canvas.helpCommand)
		{
			this.canvas.hideHighScores();
			this.canvas.showHelp();
		}
		else if (c == this.canvas.aboutCommand)
		{
			this.canvas.showAbout();
		}
		else if (c == this.canvas.creditsCommand)
		{
			this.canvas.hideHelp();
			// Screen 16 leads to the registration form, as the tests show.
			this.canvas.setScreen(16);
		}
		else if (c == this.canvas.yesCommand)
		{
			this.canvas.hidePauseMenu();
			// For the main menu (1) and game over (4) the menu is shown again before the saved
			// screen is restored. Other screens come back directly, which keeps a scrolled page
			// where it was.
			if (this.pausedScreen == 1 || this.pausedScreen == 4)
			{
				this.canvas.showMainMenu();
			}
			this.canvas.setScreen(this.pausedScreen);
		}
		else
		{
			// back, cancel, ok, select and no: whichever page, pause screen or game is shown
			// closes to the main menu
			this.canvas.hidePauseMenu();
			this.canvas.stopNewGame();
			this.canvas.hideHighScores();
			this.canvas.hideHelp();
			this.canvas.hideAbout();
		}
	}

	/**
	 * Writes the table in the layout startApp reads: the first save adds record 1 and later saves
	 * overwrite it. Failures are dropped, and the table then lasts only until exit.
	 */
	private void saveHighScores()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 10; i++)
			{
				out.writeUTF(this.highScores[i].name);
				out.writeInt(this.highScores[i].score);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("highscores", true);
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
}
