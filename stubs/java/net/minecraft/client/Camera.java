/* Host stand-in for Minecraft's Camera (see README): position and rotation, set up by the host from
   the entity it follows, with the game's rotation maths (JOML). */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private boolean initialized;
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    /** Follows the entity's eyes in first person, looking along the given angles (degrees). */
    public void setup(Entity entity, float xRot, float yRot) {
        this.initialized = true;
        this.position = entity.m_146892_();
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180.0F), xRot * ((float) Math.PI / 180.0F), 0.0F);
        left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    /** getPosition. */
    public Vec3 m_90583_() {
        return position;
    }

    /** isInitialized. */
    public boolean m_90593_() {
        return initialized;
    }

    /** rotation. */
    public Quaternionf m_253121_() {
        return rotation;
    }

    /** getLeftVector. */
    public Vector3f m_252775_() {
        return left;
    }
}
