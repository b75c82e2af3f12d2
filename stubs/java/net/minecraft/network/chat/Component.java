/* Host stand-in for Minecraft's Component (see README): only what the mod calls. */
package net.minecraft.network.chat;

public interface Component {
    /** The plain text, translations resolved. */
    String getString();

    /** copy: a mutable copy. */
    MutableComponent m_6881_();

    /** literal. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** translatable. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    /** translatable with arguments. */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** empty. */
    static MutableComponent m_237119_() {
        return new MutableComponent("", null, new Object[0]);
    }
}
