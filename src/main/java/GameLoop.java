/**
 * Polls the canvas's screen code every tick and reacts to it. The loop ends only on screen 3,
 * which closes the midlet.
 */
public final class GameLoop extends Thread
{
    // game variables
	boolean paused;
	private static boolean running;
	private boolean started;
	// used for counting of idleness
	private int idleCount = 0;
	private int pollInterval = 10;
	// instance of game
	BlackjackCanvas game;
	private static GameMIDlet midlet;
	

	GameLoop (BlackjackCanvas game, GameMIDlet m)
	{
		this.game = game;
		midlet = m;
	}
	
	/**
	 * The first call starts the thread instead of toggling, and the game runs unpaused.
	 */
	final void togglePause()
	{
		if(!this.started)
		{
			this.started = true;
			this.start();
			return;
		}
		
		this.paused = !this.paused;
	}

	public final void run()
	{
		running = false;
		this.paused = false;

		do
		{        
			// check if submit highscore thread is on
			if (midlet.isSubmitHighscoreThreadOn())
			{
				String result = midlet.getSubmitHighscoreThreadResult();

				// This compares references, so it matches the "" literal that a submitter's result
				// starts as.
				if (result != "")
				{
					// stop the submit score thread
					midlet.setSubmitHighscoreThreadOff();
					
					// parse result and display, if not ad then just show as message
					try
					{
						// If splitting fails, the catch below shows the raw result instead.
						String[] adResult = splitResult(result);
						this.game.showMessage(adResult[0]);
						if (adResult.length > 2)
						{
							this.game.setMessage(adResult[1], adResult[2]);
						}
					}
					catch (Exception e)
					{
						this.game.showMessage(result);						
					}
				}
			}
			
			if (this.game.isRoundOver() && this.game.getScreen() == 2)
			{
				this.game.stopNewGame();
				
				if (midlet.getMinimumHighscore() < this.game.getFinalScore())
				{
					this.game.setScreen(5);
				}
 				else
				{
					this.game.showMainMenu();
					this.game.setScreen(4);
				}
			}
			
			// open submit highscore form
			if (this.game.getScreen() == 13)
			{
				midlet.setHighscoreForm(this.game.getFinalScore());
			}
			
			// handle input events
		   if (this.paused == false)
		   {
		      this.idleCount ++;
		
		      // Input and frame updates run only once idleCount * pollInterval exceeds the limit
		      // value. With a value of 25 and an interval of 10, they run on every third tick.
		      if ( this.game.getLimit() < (this.idleCount * this.pollInterval) )
		      {
		         this.game.handleInput();
		
		         // update the frame
		         this.game.updateFrame();
		
		         this.idleCount = 0;
		      }
		
		      // sleep
		      try{ sleep(this.pollInterval); } catch (InterruptedException e) {}
		   }
		   
		   // check if game should submit high score
		   if (this.game.getScreen() == 9)
		   {
			   try
			   {
				   // switch to high score screen
				   this.game.showHighScores();
				   midlet.submitHighscore(0);
			   }
			   catch (Exception e) {}
		   }

		   // check if user wants to register
		   if (this.game.getScreen() == 16)
		   {
			   try
			   {
				   // switch to high score screen
				   this.game.showHighScores();
				   midlet.openRegistrationForm();
			   }
			   catch (Exception e) {}
		   }
		   
		   // check if game wants advertisement but may redirect to help page
		   if (this.game.getScreen() == 10)
		   {
			   try
			   {
				   // show help and about pages, then open the site
				   this.game.showHelp();
				   this.game.showAbout();
				   midlet.browseWapfrog();
			   }
			   catch (Exception e) {}
		   }
		   
		   // check if the user opens the ad
		   if (this.game.getScreen() == 20)
		   {
			   try
			   {
				   // open the ad's address
				   midlet.browseAd(BlackjackCanvas.getMessageBody());
			   }
			   catch (Exception e) {}
		   }

		   // check game over status
		} while (this.game.getScreen() != 3);
		midlet.closeMidlet();
	}
	
	/**
	 * this method splits the result at its last two '|' characters
	 * @param result
	 * @return the parts of the result
	 */
	private static String[] splitResult(String result)
	{
		String[] ad = new String[3];
		
		int iLastHeader = 0;
		
		if (result.lastIndexOf('|') > 0)
		{
			iLastHeader = result.lastIndexOf('|');
			try
			{
				ad[2] = result.substring( iLastHeader + 1, result.length() );
			}
			catch (Exception e)
			{
				ad[2] = "";
			}
			result = result.substring(0, iLastHeader);
			iLastHeader = result.lastIndexOf('|');
		}

		if (iLastHeader > 0)
		{
			try
			{
				ad[1] = result.substring( iLastHeader + 1, result.length() );
			}
			catch (Exception e)
			{
				ad[1] = "";
			}
			
			try
			{
				ad[0] = result.substring(0, iLastHeader);
			}
			catch (Exception e)
			{
				ad[0] = "";
			}
		}

		return ad;
	}	
}
