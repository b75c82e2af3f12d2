/* Host stand-in for Minecraft's CollisionContext (see README): only what the mod and host use. */
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    /** empty. */
    static CollisionContext m_82749_() {
        return Empty.INSTANCE;
    }

    final class Empty implements CollisionContext {
        static final Empty INSTANCE = new Empty();

        private Empty() {}
    }
}
