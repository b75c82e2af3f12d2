/* Host stand-in for Mojang's BufferBuilder (see README): records vertices instead of filling a GPU
   buffer; ending a batch moves them into FRAME under the batch's name so a frame can be inspected. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BufferBuilder implements VertexConsumer {
    /** What was drawn since the host last cleared it: batch name -> vertices
        (x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz). */
    public static final Map<String, List<float[]>> FRAME = new LinkedHashMap<>();

    private final List<float[]> vertices = new ArrayList<>();
    private float[] current = new float[14];
    private boolean building;

    public BufferBuilder(int capacity) {
    }

    /** begin. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.vertices.clear();
    }

    /** building. */
    public boolean m_85732_() {
        return building;
    }

    /** Ends the batch: its vertices count as drawn under the given name. */
    public void end(String name) {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        FRAME.computeIfAbsent(name, k -> new ArrayList<>()).addAll(vertices);
        vertices.clear();
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        current = new float[14];
        current[0] = (float) x;
        current[1] = (float) y;
        current[2] = (float) z;
        for (int i = 3; i < 7; i++) current[i] = 1.0F;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        current[3] = r / 255.0F;
        current[4] = g / 255.0F;
        current[5] = b / 255.0F;
        current[6] = a / 255.0F;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        current[7] = u;
        current[8] = v;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        current[9] = u | v << 16;
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        current[10] = u | v << 16;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        current[11] = x;
        current[12] = y;
        current[13] = z;
        return this;
    }

    @Override
    public void m_5752_() {
        if (!building) throw new IllegalStateException("Not building!");
        vertices.add(current);
        current = new float[14];
    }
}
