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
        LINES, QUADS
    }
}
