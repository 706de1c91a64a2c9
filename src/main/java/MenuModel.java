/**
 * The main menu: its items, read from the "menu" text resource, and the selected one.
 */
final class MenuModel
{
	private String[] items = new String[7];
	private int selected = 0;

	MenuModel()
	{
		TextResources strings = new TextResources("menu", new Settings().get("language"));
		for (int i = 0; i < this.items.length; i++)
		{
			this.items[i] = strings.getString(i + 1);
		}
	}

	public final int getCount()
	{
		return this.items.length;
	}

	public final String getItem(int i)
	{
		return this.items[i];
	}

	public final void setItem(int i, String item)
	{
		this.items[i] = item;
	}

	public final int getSelected()
	{
		return this.selected;
	}

	public final void select(int i)
	{
		this.selected = i;
	}

	// moving past either end wraps around to the other
	public final void moveUp()
	{
		this.selected = (this.selected + this.items.length - 1) % this.items.length;
	}

	public final void moveDown()
	{
		this.selected = (this.selected + 1) % this.items.length;
	}
}
