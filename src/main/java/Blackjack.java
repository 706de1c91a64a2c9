/**

 Blackjack Model

 Contains all the relevent game data

 */
public final class Blackjack
{
  // game variables
  private int bankroll     = 0;
  private int bet          = 0;
  private int counter = 1;
  private static int roundLimit = 20;
  // game model objects
  private Deck deck = null;
  private int [] dealerHand = null;
  private int [] playerHand = null;
  private int [] splitHand = null;
  private int option = 0;
  private boolean insured = false;
  // action variables
  private int phase;
  private int action;
  private boolean roundOver = false;
  // variables controlling the issuing of events
  private int score = 0;
  private int extra = 0;
  private int limit = 50;
  // periodical status
  private int state = 1;
  // language settings
  private Settings settings = new Settings();
  // text objects
  private TextResources strings = new TextResources("board", this.settings.get("language"));
  private String message = "";

  /**
	 * constructor for a new game starting with default deck
	 * and chip count
	 */
  public Blackjack()
  {
      deck       = new Deck();
      // Index 0 of each hand holds the card count and cards sit at 1..count, so a hand holds at
      // most 11 cards.
      dealerHand = new int[12];
      playerHand = new int[12];
      splitHand  = new int[12];
      reset();
  }


  /**
	 * reset game to new state
	 */
  public final void reset()
  {
      // A new game starts at round 1 with 100 chips and a bet of 5.
      this.bankroll    = 100;
      this.bet         = 5;
      this.counter     = 1;
      this.dealerHand[0] = 0;
      this.playerHand[0] = 0;
      this.splitHand[0] = 0;
      this.phase       = 0;
      this.extra = 0;
      this.limit = 50;
      this.action = 0;
      this.deck.reset();
      this.insured = false;
      this.roundOver = false;
  }

  /**
	 * draws a card and adds it to the appropriate hand
	 * @param hand  0 = dealer, 1 = player, 2 = split hand
	 */
  public final void addCard(int hand)
  {
      // The count is raised before the store, so the new card lands at index count. Hand codes
      // other than 0, 1 and 2 draw nothing.
      switch (hand)
      {
          case 0:
              this.dealerHand[0]++;
              this.dealerHand[this.dealerHand[0]] = this.deck.draw();
              break;
          case 1:
              this.playerHand[0]++;
              this.playerHand[this.playerHand[0]] = this.deck.draw();
              break;
          case 2:
              this.splitHand[0]++;
              this.splitHand[this.splitHand[0]] = this.deck.draw();
              break;
      }
  }

  /**
	 * Retrieves a specified players card
	 *
	 * @param hand  0 = dealer, 1 = player, 2 = split hand
	 * @param card number of card, 1 to the card count
	 */
  public final int getCard(int hand, int card)
  {
      // Returns -1 for an unknown hand or a card past the count.
      int value = -1;
      switch(hand)
      {
          case 0:
              if (card <= this.dealerHand[0])
              {
                  value = this.dealerHand[card];
              }
              break;
          case 1:
              if (card <= this.playerHand[0])
              {
                  value = this.playerHand[card];
              }
              break;
          case 2:
              if (card <= this.splitHand[0])
              {
                  value = this.splitHand[card];
              }
              break;
      }
      return value;
  }

  /**
	 * Generates card label
	 *
	 * 1 is A, 10 is T, 11 is J, 12 is Q, 13 is K
	 *
	 * @param card id of card from 0 upwards
	 */
  public final String cardName(int card)
  {
      int r = Deck.rank(card);
      String s;
      if (r == 1)
      {
          s = "A";
      }
      else if (r == 10)
      {
          s = "T";
      }
      else if (r == 11)
      {
          s = "J";
      }
      else if (r == 12)
      {
          s = "Q";
      }
      else if (r == 13)
      {
          s = "K";
      }
      else
      {
          s = String.valueOf(r);
      }
      return s;
  }

  /**
	 * Returns suit of a card
	 * @param card id of card from 0 upwards
	 */
  public final int getSuit(int card)
  {
      int s = -1;
      if (card >= 0)
      {
          // Card ids 0-12 give suit 0, ids 13-25 give suit 1, and so on. Negative ids give -1.
          s = card / 13;
      }
      return s;
  }


  /**
	 * tally for player's or dealer's hand,
	 * depending on the parameter
	 * @param hand parameter (0 = dealer, 1 = player, 2 = split hand)
	 */
   public final int handValue(int hand)
  {
     int total = 0, aces = 0;
     int[] cards = null;

     // The hand must be 0, 1 or 2; any other code leaves cards null.
     switch(hand)
     {
         case 0:
             cards = this.dealerHand;
             break;
         case 1:
             cards = this.playerHand;
             break;
         case 2:
             cards = this.splitHand;
             break;
     }

     for (int i=1; i<=cards[0]; i++)
     {
         if (Deck.rank(cards[i]) > 1)
         {
            total += (Deck.rank(cards[i]) < 10) ? Deck.rank(cards[i]) : 10;
         }
         else
         {
            aces++;
         }
     }

     // Every ace is first counted as 1, and one of them is raised to 11 if the total stays at 21
     // or less. A+A+9 gives 9 + 10 + 2 = 21, while A+K+5 gives 16 because 26 would bust.
     if (aces > 0)
     {
         if ((total + 10 + aces) <= 21)
             total += 10 + aces;
         else
             total += aces;
     }

     return total;
   }

   /**
	 * number of cards in hand
	 * @param hand parameter (0 = dealer, 1 = player, 2 = split hand)
	 */
   private int handCount(int hand)
   {
       // An unknown hand yields 99, so it can never pass the two-card check in handLabel.
       int count = 99;
       switch(hand)
         {
         	case 0:
         	    count = this.dealerHand[0];
         	    break;
         	case 1:
             	count = this.playerHand[0];
         	    break;
         	case 2:
         	    count = this.splitHand[0];
         	    break;
         }
       return count;
   }

   /**
	 * Hand value as a label
	 */
   public final String handLabel(int hand)
   {
       int v = handValue(hand);
       // Only a two-card 21 is labelled "BJ"; a three-card 21 shows "21".
       if (v == 21 && handCount(hand) == 2)
       {
           return "BJ";
       }
       else
       {
           return String.valueOf(v);
       }
   }

   /**
	 * returns true if the state is 11 and hand 1 holds two cards: only then may the
	 * player take one card (option 1)
	 */
	public final boolean isOneCardAllowed()
	{
		return ((this.state == 11) && handCount(1) == 2);
	}

	/**
	 * begin next round
	 */
	public final void startBetting()
	{
	    this.roundOver = false;
	    this.action = 0;
	    this.score  = 0;
	    this.limit  = 50;
	    this.state = 2;
	}

	/**
	 * applies the pending action while betting
	 */
	public final void applyAction()
	{
	    if (this.state == 2)
	    {
		    // process phase based on game state
		    switch (action)
		    {
			    case 1:
			    case 2:
			    case 3:
			        // Raises are capped at the bankroll. With 12 chips and a bet of 10, the bet
			        // becomes 12.
			        if (this.bet + 5 <= this.bankroll)
			        {
				        this.bet += 5;
				    }
				    else
				    {
				        this.bet = this.bankroll;
				    }
				    break;
				case 4:
				    // A lower never takes the bet to 0 or below; a bet of 5 stays 5.
				    if (this.bet - 5 > 0)
				    {
				        this.bet -= 5;
				    }
			        break;
			    case 10:
			        // Dealing takes the bet from the bankroll and gives two cards to the dealer,
			        // then two to the player.
			        this.bankroll -= this.bet;
				    this.dealerHand[0] = 2;
				    this.dealerHand[1] = this.deck.draw();
				    this.dealerHand[2] = this.deck.draw();
				    this.playerHand[0] = 2;
				    this.playerHand[1] = this.deck.draw();
				    this.playerHand[2] = this.deck.draw();
				    this.state = 110;
				    break;
			}
		}

		// keep the phase within 0..3
       if (this.phase < 0)
         this.phase = 3;
       if (this.phase > 3)
         this.phase = 0;
       // Any pending action is dropped after each call, even outside state 2.
       this.action = 0;
	}

	/**
	 * sets the action
	 */
	public final void setAction(int action)
	{
	    this.action = action;
	}

	/**
	 * checks whether the round is over or not
	 * returns true if round is over
	 */
	public final boolean isRoundOver()
	{
	    return this.roundOver;
	}

	/*
	* returns the score
	*/
	public final int getScore()
	{
	    return this.score;
	}

	/**
	 * sets the score
	 */
	public final void setScore(int score)
	{
	    this.score = score;
	}

	/*
	* returns the current limit
	*/
	public final int getLimit()
	{
	    return this.limit;
	}

	public final int getBaseValue()
	{
	    return 0;
	}

	/**
	 * sets state
	 * @param state state of the game
	 */
	public final void setState(int state)
	{
		this.state = state;
	}

	public final int getState()
	{
	    return this.state;
	}

	/**
	 * sets the new limit
	 */
	public final void setLimit(int limit)
	{
	    this.limit = limit;
	}

	/**
	 * ends the rounds
	 */
	public final void endRound()
	{
	    this.roundOver = true;
	}

    /*
    * clears message
    */
    public final void clearMessage()
    {
        this.message = "";
    }

    /**
    * returns the info message
    */
    public final String getMessage()
    {
        return this.message;
    }

    /*
	* returns bet
	*/
	public final int getBet()
	{
	    return this.bet;
	}

    /*
    * set bet
    */
    public final void setBet(int bet)
    {
        this.bet = bet;
    }

    /*
	* returns chips
	*/
	public final int getChips()
	{
	    return this.bankroll;
	}

    /*
    * sets the amount of chips
    */
    public final void setChips(int chips)
    {
        this.bankroll = chips;
    }

    /*
    * get the counter
    */
    public final int getCounter()
    {
        return this.counter;
    }

    public final void resetCounter(int counter)
    {
        this.counter = counter;
    }

	/**
		shuffles the deck if necessary
	*/
	public final boolean shuffleIfNeeded()
	{
	    boolean doShuffle = false;
	    this.counter++;
	    if (this.deck.remaining() < 18)
	    {
	        this.deck.reset();
	        doShuffle = true;
	    }
	    return doShuffle;
	}

    /**
    * returns the number of rounds in a game
    */
    public static int getRoundLimit()
    {
        return Blackjack.roundLimit;
    }

   /**
	 * gets the option selected on the choice or insurance screen
	 */
   public final int getOption()
   {
       return this.option;
   }

	  /**
	 * selects an option on the choice or insurance screen
	 */
   public final void setOption(int option)
   {
        this.option = option;
   }

   /**
	 * builds the result message of the round, '|' separates lines
	 */
   public final String describeResult()
   {
    String outcome = null;
    String winAmount = null;

    // check hands
    if (handValue(1) > 21)
    {
        // hand 1 busted
    	outcome = this.strings.getString(1);
    }
    else if (handLabel(0).equals(handLabel(1)))
    {
        // push
    	outcome = this.strings.getString(2) + ", " + handLabel(0);
    }
    else if (handValue(0) > 21)
    {
        // hand 0 busted
    	outcome = this.strings.getString(3);
    }
    else if (handLabel(0).equals("BJ"))
    {
        // hand 0 has black jack
    	outcome = this.strings.getString(4) + ", BJ";
    }
    else if (handLabel(1).equals("BJ"))
    {
        // hand 1 has black jack
    	outcome = this.strings.getString(5) + ", BJ";
    }
    else if (handValue(0) > handValue(1))
    {
        // hand 0 is higher
    	outcome = this.strings.getString(4);
    }
    else
    {
        // hand 1 is higher
    	outcome = this.strings.getString(5);
    }

    if (getPayout() > 0)
    {
    	winAmount = "|" + this.strings.getString(6) + ": $" + String.valueOf(getPayout());
    }
    else
    {
    	winAmount = "";
    }
    
    String insurance = "";
    if (this.insured && handLabel(0).equals("BJ"))
    {
    	insurance = "|" + this.strings.getString(7) + ": $" + this.bet;
    }

    // add a second line if the game is over
    String gameOver = "";
    if (this.roundOver)
    {
    	// "||" leaves an empty line before the game-over text.
    	gameOver = "||" + this.strings.getString(8);
    }
    
    // '|' denotes newline
    String joiner = "|";
    // The text always ends with a '|'.
    return outcome + winAmount + insurance + gameOver + joiner + this.strings.getString(9) + joiner;
   }


   /**
	 * how much is paid out for the round
	 */
   public final int getPayout()
   {
      // Uses the same order of checks as describeResult, so the message and the amount agree. With
      // a bet of 10, a doubled payout is 20 and the hand-1 blackjack case gives 10 * 5 / 2 = 25. A
      // bet of 5 gives 12 there because of integer division.
      int amount = 0;

      if (handValue(1) > 21)
      {
          // hand 1 busted
          amount = 0;
      }
      else if (handLabel(0).equals(handLabel(1)))
      {
          // push return bet
          amount = bet;
      }
      else if (handValue(0) > 21)
      {
          // hand 0 busted pays double
          amount = this.bet << 1;
      }
      else if (handLabel(0).equals("BJ"))
      {
          // hand 0 has black jack
          amount = 0;
      }
      else if (handLabel(1).equals("BJ"))
      {
          // hand 1 has black jack
          amount = bet * 5 / 2;
      }
      else if (handValue(0) > handValue(1))
      {
          // hand 0 is higher
          amount = 0;
      }
      else
      {
          // hand 1 is higher, pays double
          amount = this.bet << 1;
      }

      return amount;
   }

   /**
    * returns whether player is insured
    */
    public final boolean isInsured()
    {
        return this.insured;
    }

	/**
	 * set insurance to true or false
	 * @param purchased
	 */
	public final void setInsured(boolean purchased)
	{
	    this.insured = purchased;
	}
}
