/* Host stand-in for Mojang's VertexConsumer (see README): the vertex calls the mod makes, with the
   matrix forms doing real JOML maths. */
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    /** vertex(x, y, z). */
    VertexConsumer m_5483_(double x, double y, double z);

    /** color(r, g, b, a) in 0..255. */
    VertexConsumer m_6122_(int r, int g, int b, int a);

    /** uv. */
    VertexConsumer m_7421_(float u, float v);

    /** overlayCoords(u, v). */
    VertexConsumer m_7122_(int u, int v);

    /** uv2(u, v): the light map coordinates. */
    VertexConsumer m_7120_(int u, int v);

    /** normal. */
    VertexConsumer m_5601_(float x, float y, float z);

    /** endVertex. */
    void m_5752_();

    /** color(r, g, b, a) in 0..1. */
    default VertexConsumer m_85950_(float r, float g, float b, float a) {
        return m_6122_((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F));
    }

    /** overlayCoords(packed). */
    default VertexConsumer m_86008_(int packed) {
        return m_7122_(packed & 0xFFFF, packed >> 16 & 0xFFFF);
    }

    /** uv2(packed light). */
    default VertexConsumer m_85969_(int packed) {
        return m_7120_(packed & 0xFFFF, packed >> 16 & 0xFFFF);
    }

    /** vertex(matrix, x, y, z): the position transformed by the matrix. */
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector4f v = matrix.transform(new Vector4f(x, y, z, 1.0F));
        return m_5483_(v.x(), v.y(), v.z());
    }

    /** normal(matrix, x, y, z): the normal transformed by the normal matrix. */
    default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
        Vector3f n = matrix.transform(new Vector3f(x, y, z));
        return m_5601_(n.x(), n.y(), n.z());
    }

    /** putBulkData: a baked quad's vertices through the pose, tinted and lit. */
    default void m_85987_(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, int light, int overlay) {
        int[] data = quad.m_111303_();
        for (int i = 0; i + 7 < data.length; i += 8) {
            float x = Float.intBitsToFloat(data[i]);
            float y = Float.intBitsToFloat(data[i + 1]);
            float z = Float.intBitsToFloat(data[i + 2]);
            int normal = data[i + 7];
            m_252986_(pose.m_252922_(), x, y, z);
            m_85950_(r, g, b, 1.0F);
            m_7421_(Float.intBitsToFloat(data[i + 4]), Float.intBitsToFloat(data[i + 5]));
            m_86008_(overlay);
            m_85969_(light);
            m_252939_(pose.m_252943_(), (byte) normal / 127.0F, (byte) (normal >> 8) / 127.0F, (byte) (normal >> 16) / 127.0F);
            m_5752_();
        }
    }
}
