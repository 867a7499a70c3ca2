package unnamed;

public interface TextValue
{
	public abstract String getText();

	public abstract void setText(String paramString);

	public abstract void setLabel(String paramString);
}
