/*
 * Contract for a savable input that reports its file name and type.
 */
package jalvazo.advancephase.inputinterface;

public interface Input {
	public void save();
	public String getFileName();
	public String getType();
}
