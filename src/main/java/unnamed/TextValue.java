/*
 * Implemented by form items whose text value and shown label can be read or replaced.
 */
package unnamed;

public interface TextValue
{
	public abstract String getText();

	public abstract void setText(String text);

	public abstract void setLabel(String label);
}
