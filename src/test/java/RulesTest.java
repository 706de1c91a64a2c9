/*
 * JUnit tests drive a Blackjack game and its Deck through their public calls: deck exhaustion and
 * reshuffle, hand values and labels, payouts and result text, bet limits, and settings and texts
 * loaded from the classpath. Most rule tests start from deal, which fixes the round's cards with
 * Phone.stack before betting, so every hand below is known in advance.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The rules of the game's model, Blackjack and its Deck.
 */
public class RulesTest
{
	/**
	 * Each card constant is its rank minus one, with ACE at zero and KING at twelve.
	 */
	static final int ACE = 0, TWO = 1, FIVE = 4, SIX = 5, SEVEN = 6, EIGHT = 7, NINE = 8, KING = 12;

	/** a dealt round: the dealer's two cards, then the player's, then any drawn later */
	static Blackjack deal(int... cards) throws Exception
	{
		Blackjack game = new Blackjack();
		Phone.stack(game, cards);
		game.startBetting();
		// Applying action 10 right after startBetting deals four cards and leaves a bet of 5,
		// which the payout checks below rely on.
		game.setAction(10);
		game.applyAction();
		return game;
	}

	@Test
	public void theDeckDealsEachCardOnceThenReshuffles()
	{
		Deck deck = new Deck();
		deck.reset();
		Set<Integer> dealt = new HashSet<>();
		for (int i = 0; i < 52; i++)
		{
			dealt.add(deck.draw());
		}
		assertEquals(52, dealt.size());
		assertTrue(dealt.contains(0) && dealt.contains(51));
		assertEquals(0, deck.remaining());
		// Drawing from an empty deck refills it instead of failing, so one draw leaves 51.
		deck.draw();
		assertEquals(51, deck.remaining());
	}

	@Test
	public void aNewGameStartsAtRoundOne()
	{
		Blackjack game = new Blackjack();
		for (int i = 0; i < 20; i++)
		{
			game.shuffleIfNeeded();
		}
		game.resetCounter(20);
		game.reset();
		assertEquals(1, game.getCounter());
	}

	@Test
	public void theDeckIsReshuffledOnlyWhenFewerThan18Remain() throws Exception
	{
		Blackjack game = deal();
		Deck deck = (Deck) Phone.field(game, "deck");
		// Four cards went to the two hands, so 48 remain and no reshuffle is due yet.
		assertEquals(48, deck.remaining());
		assertFalse(game.shuffleIfNeeded());
		assertEquals(48, deck.remaining());
		while (deck.remaining() > 17)
		{
			deck.draw();
		}
		assertTrue(game.shuffleIfNeeded());
		assertEquals(52, deck.remaining());
	}

	@Test
	public void oneAceCountsElevenWhenItFitsAndOnlyTwoCardsMakeBlackjack() throws Exception
	{
		// The dealer's A+K is "BJ"; the player's A+A is 12 (11+1), and a drawn NINE makes 21 but
		// reads "21" because three cards are not blackjack.
		Blackjack game = deal(ACE, KING, ACE, ACE, NINE);
		assertEquals("BJ", game.handLabel(0));
		assertEquals(12, game.handValue(1));
		game.addCard(1);
		assertEquals("21", game.handLabel(1));
		assertEquals("A", game.cardName(ACE));
		assertEquals("K", game.cardName(KING));
		assertEquals(3, game.getSuit(51));

		game = deal(ACE, KING, TWO, TWO, FIVE);
		// A+K+5 is 16: the ace falls back to 1 because 11 would reach 26.
		game.addCard(0);
		assertEquals(16, game.handValue(0));
	}

	@Test
	public void eachOutcomePaysAndReadsAsItShould() throws Exception
	{
		// dealer first, then player; the bet is 5
		assertOutcome(deal(KING, SEVEN, KING, NINE, FIVE), "You bust", 0, true);
		// Dealer K+6=16 draws NINE to 25 and busts; the player's 17 wins 10 on the bet of 5.
		assertOutcome(deal(KING, SIX, KING, SEVEN, NINE), "Dealer busts", 10, false);
		assertOutcome(deal(KING, SEVEN, KING, SEVEN), "Push, 17", 5, false);
		assertOutcome(deal(KING, ACE, KING, NINE), "Dealer wins, BJ", 0, false);
		assertOutcome(deal(KING, NINE, KING, ACE), "You win, BJ", 12, false);
		assertOutcome(deal(KING, EIGHT, KING, NINE), "You win", 10, false);
		assertOutcome(deal(KING, NINE, KING, EIGHT), "Dealer wins", 0, false);
	}

	private static void assertOutcome(Blackjack game, String outcome, int payout, boolean playerDraws)
	{
		// Every case needs at most one card: the player's draw or one dealer draw below 17.
		if (playerDraws)
		{
			game.addCard(1);
		}
		else if (game.handValue(0) < 17)
		{
			game.addCard(0);
		}
		assertEquals(outcome, payout, game.getPayout());
		assertTrue(game.describeResult(), game.describeResult().startsWith(outcome + (payout > 0 ? "|You get: $" + payout : "") + "|Press any key|"));
	}

	@Test
	public void betsRiseToTheChipsAndNeverFallBelowFive()
	{
		Blackjack game = new Blackjack();
		game.startBetting();
		game.setAction(4);
		game.applyAction();
		// The bet never falls below 5.
		assertEquals(5, game.getBet());
		game.setChips(12);
		game.setBet(10);
		game.setAction(3);
		game.applyAction();
		// With 12 chips, the bet is capped at the chips, 12.
		assertEquals(12, game.getBet());
		game.setAction(10);
		game.applyAction();
		assertEquals(0, game.getChips());
		assertEquals(110, game.getState());
	}

	@Test
	public void settingsAndTextsAreReadFromTheJar()
	{
		Settings settings = new Settings();
		assertEquals("en", settings.get("language"));
		assertEquals("2", settings.get("scoreparam2"));
		// A missing key yields an empty string, not null.
		assertEquals("", settings.get("missing"));
		assertEquals("No", new TextResources("canvas", "en").getString(34));
		assertEquals("Press any key", new TextResources("board", "en").getString(9));
		assertEquals("Registration sent:", new TextResources("highscore", "en").getString(7));
		assertEquals("Exit", new TextResources("menu", "en").getString(7));
	}
}
