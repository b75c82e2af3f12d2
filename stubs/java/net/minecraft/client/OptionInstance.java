/* Host stand-in for Minecraft's OptionInstance (see README): one option value. */
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    /** get. */
    public T m_231551_() {
        return value;
    }

    /** set. */
    public void m_231514_(T value) {
        this.value = value;
    }
}
