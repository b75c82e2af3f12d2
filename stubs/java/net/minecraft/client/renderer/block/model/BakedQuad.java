/* Host stand-in for Minecraft's BakedQuad (see README): four vertices (x, y, z, colour, u, v, light,
   normal as 8 ints each). */
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
    private final int[] vertices;

    public BakedQuad(int[] vertices) {
        this.vertices = vertices;
    }

    /** getVertices. */
    public int[] m_111303_() {
        return vertices;
    }
}
