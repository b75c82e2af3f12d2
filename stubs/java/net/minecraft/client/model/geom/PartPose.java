/* Host stand-in for Minecraft's PartPose (see README): a part's offset and rotation. */
package net.minecraft.client.model.geom;

public final class PartPose {
    /** ZERO. */
    public static final PartPose f_171404_ = new PartPose(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

    final float x, y, z, xRot, yRot, zRot;

    private PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }
}
