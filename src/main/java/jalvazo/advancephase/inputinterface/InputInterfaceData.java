/*
 * Contract for named input items that tells blocks apart and carries an ignore flag.
 */
package jalvazo.advancephase.inputinterface;

public interface InputInterfaceData {
    public String getName();
    public void setName(String name);
    public boolean isBlock();
    public void ignoreMe(boolean flag);
    public boolean ignoreMe();
}
