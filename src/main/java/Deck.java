import java.util.Random;

/**
 * The 52 cards, ids 0 to 51. The suit is id / 13 and the rank id % 13 + 1, where 1 is the ace and
 * 11 to 13 are jack, queen and king.
 */
public final class Deck
{
	private int[] cards = new int[52];
	// index of the next card to deal; 52 means the deck is empty
	private int next = 52;
	private Random random = new Random();

	/**
	 * puts all 52 cards back in a new random order
	 */
	public final void reset()
	{
		for (int i = 0; i < 52; i++)
		{
			this.cards[i] = i;
		}

		for (int i = 51; i > 0; i--)
		{
			int j = this.random.nextInt(i + 1);
			int card = this.cards[i];
			this.cards[i] = this.cards[j];
			this.cards[j] = card;
		}
		this.next = 0;
	}

	/**
	 * deals the next card; an empty deck is shuffled anew first
	 */
	public final int draw()
	{
		if (this.next >= 52)
		{
			reset();
		}
		return this.cards[this.next++];
	}

	public final int remaining()
	{
		return 52 - this.next;
	}

	public static int rank(int card)
	{
		return card % 13 + 1;
	}
}
