/**
 * One entry of the high score table.
 */
public final class HighScore
{
	public String name = "";
	public int score = 0;

	public final void set(String name, int score)
	{
		this.name = name;
		this.score = score;
	}
}
