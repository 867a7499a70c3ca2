package unnamed;

public final class LayoutBox
{
	public byte type;
	public int top;
	public int left;
}
