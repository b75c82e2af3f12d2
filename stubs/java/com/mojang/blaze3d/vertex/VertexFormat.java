/* Host stand-in for Mojang's VertexFormat (see README): a named format and the draw modes. */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES(2), TRIANGLES(3), QUADS(4);

        /** primitiveLength: vertices per primitive. */
        public final int f_166947_;

        Mode(int length) {
            this.f_166947_ = length;
        }
    }
}
