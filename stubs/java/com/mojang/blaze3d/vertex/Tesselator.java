/* Host stand-in for Mojang's Tesselator (see README): one shared BufferBuilder whose end records the
   batch as drawn. */
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    private final BufferBuilder builder = new BufferBuilder(2097152);

    /** getInstance. */
    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    /** getBuilder. */
    public BufferBuilder m_85915_() {
        return builder;
    }

    /** end: draws what the builder holds. */
    public void m_85914_() {
        builder.end("tesselator");
    }
}
