/* Host stand-in for Minecraft's ModelPart (see README): boxes and child parts with a pose; render
   writes each box face as a quad through the pose stack (real JOML maths). */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.core.Direction;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /** loadPose. */
    public void m_171322_(PartPose pose) {
        this.x = pose.x;
        this.y = pose.y;
        this.z = pose.z;
        this.xRot = pose.xRot;
        this.yRot = pose.yRot;
        this.zRot = pose.zRot;
    }

    /** getChild. */
    public ModelPart m_171324_(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    /** translateAndRotate. */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            pose.m_252781_(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }

    /** render(pose, consumer, light, overlay). */
    public void m_104301_(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        m_104306_(pose, consumer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** render(pose, consumer, light, overlay, r, g, b, a). */
    public void m_104306_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.m_85836_();
        m_104299_(pose);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normalMatrix = pose.m_85850_().m_252943_();
        for (Cube cube : cubes) {
            for (Polygon polygon : cube.polygons) {
                Vector3f normal = normalMatrix.transform(new Vector3f(polygon.normal));
                for (Vertex v : polygon.vertices) {
                    Vector4f p = matrix.transform(new Vector4f(v.x / 16.0F, v.y / 16.0F, v.z / 16.0F, 1.0F));
                    consumer.m_5483_(p.x(), p.y(), p.z()).m_85950_(r, g, b, a).m_7421_(v.u, v.v)
                            .m_86008_(overlay).m_85969_(light).m_5601_(normal.x(), normal.y(), normal.z()).m_5752_();
                }
            }
        }
        for (ModelPart child : children.values()) {
            child.m_104306_(pose, consumer, light, overlay, r, g, b, a);
        }
        pose.m_85849_();
    }

    public static final class Cube {
        final Polygon[] polygons;

        /**
         * Unlike Minecraft's cube, this one takes no grow amounts, so the box is never inflated
         * before its corners are built.
         */
        public Cube(int texU, int texV, float minX, float minY, float minZ, float dimX, float dimY, float dimZ,
                    boolean mirror, float texWidth, float texHeight) {
            float maxX = minX + dimX, maxY = minY + dimY, maxZ = minZ + dimZ;
            if (mirror) {
                float t = maxX;
                maxX = minX;
                minX = t;
            }
            Vertex v000 = new Vertex(minX, minY, minZ), v100 = new Vertex(maxX, minY, minZ);
            Vertex v110 = new Vertex(maxX, maxY, minZ), v010 = new Vertex(minX, maxY, minZ);
            Vertex v001 = new Vertex(minX, minY, maxZ), v101 = new Vertex(maxX, minY, maxZ);
            Vertex v111 = new Vertex(maxX, maxY, maxZ), v011 = new Vertex(minX, maxY, maxZ);
            float u0 = texU, u1 = texU + dimZ, u2 = u1 + dimX, u3 = u2 + dimX, u4 = u2 + dimZ, u5 = u4 + dimX;
            float w0 = texV, w1 = texV + dimZ, w2 = w1 + dimY;
            polygons = new Polygon[] {
                    new Polygon(new Vertex[] {v101, v001, v000, v100}, u1, w0, u2, w1, texWidth, texHeight, mirror, Direction.DOWN),
                    new Polygon(new Vertex[] {v110, v010, v011, v111}, u2, w1, u3, w0, texWidth, texHeight, mirror, Direction.UP),
                    new Polygon(new Vertex[] {v000, v001, v011, v010}, u0, w1, u1, w2, texWidth, texHeight, mirror, Direction.WEST),
                    new Polygon(new Vertex[] {v100, v000, v010, v110}, u1, w1, u2, w2, texWidth, texHeight, mirror, Direction.NORTH),
                    new Polygon(new Vertex[] {v101, v100, v110, v111}, u2, w1, u4, w2, texWidth, texHeight, mirror, Direction.EAST),
                    new Polygon(new Vertex[] {v001, v101, v111, v011}, u4, w1, u5, w2, texWidth, texHeight, mirror, Direction.SOUTH)};
        }
    }

    static final class Polygon {
        final Vertex[] vertices;
        final Vector3f normal;

        Polygon(Vertex[] corners, float u0, float v0, float u1, float v1, float texWidth, float texHeight,
                boolean mirror, Direction direction) {
            Vertex[] vs = {corners[0].uv(u1 / texWidth, v0 / texHeight), corners[1].uv(u0 / texWidth, v0 / texHeight),
                    corners[2].uv(u0 / texWidth, v1 / texHeight), corners[3].uv(u1 / texWidth, v1 / texHeight)};
            if (mirror) {
                vs = new Vertex[] {vs[3], vs[2], vs[1], vs[0]};
            }
            this.vertices = vs;
            this.normal = new Vector3f(direction.m_122429_(), direction.m_122430_(), direction.m_122431_());
            if (mirror) normal.mul(-1.0F, 1.0F, 1.0F);
        }
    }

    static final class Vertex {
        final float x, y, z, u, v;

        Vertex(float x, float y, float z) {
            this(x, y, z, 0.0F, 0.0F);
        }

        Vertex(float x, float y, float z, float u, float v) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.u = u;
            this.v = v;
        }

        Vertex uv(float u, float v) {
            return new Vertex(x, y, z, u, v);
        }
    }
}
