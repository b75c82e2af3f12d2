/* Host stand-in for Minecraft's Entity (see README): id, UUID, level, position, rotation, shift and removal. */
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean shiftKeyDown;
    private boolean invisible;
    protected final RandomSource random = RandomSource.m_216327_();

    protected Entity(Level level) {
        this.level = level;
    }

    /** getId. */
    public int m_19879_() {
        return id;
    }

    /** Host: setId (a client copy shares the server entity's id). */
    public void setId(int id) {
        this.id = id;
    }

    /** getUUID. */
    public UUID m_20148_() {
        return uuid;
    }

    /** Host: setUUID. */
    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /** level. */
    public Level m_9236_() {
        return level;
    }

    /** Host: moves the entity to another level. */
    public void setLevel(Level level) {
        this.level = level;
    }

    /** getX. */
    public double m_20185_() {
        return x;
    }

    /** getY. */
    public double m_20186_() {
        return y;
    }

    /** getZ. */
    public double m_20189_() {
        return z;
    }

    /** position. */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** getEyeY. */
    public double m_20188_() {
        return y + eyeHeight();
    }

    /** getEyePosition. */
    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    /** getBbHeight. */
    public float m_20206_() {
        return 1.8f;
    }

    /** Host: eye height above the feet. */
    protected float eyeHeight() {
        return m_20206_() * 0.85f;
    }

    /** distanceToSqr(point). */
    public double m_20238_(Vec3 p) {
        double dx = x - p.f_82479_;
        double dy = y - p.f_82480_;
        double dz = z - p.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr(entity). */
    public double m_20280_(Entity other) {
        return m_20238_(other.m_20182_());
    }

    /** isInvisible. */
    public boolean m_20145_() {
        return invisible;
    }

    /** Host: setInvisible. */
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /** isShiftKeyDown. */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** Host: setShiftKeyDown. */
    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    /** getYHeadRot. */
    public float m_6080_() {
        return yRot;
    }

    /** getRandom. */
    public RandomSource m_217043_() {
        return random;
    }

    /** Host: moveTo(x, y, z, yRot, xRot). */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = Math.max(-90f, Math.min(90f, xRot));
    }

    /** Host: getYRot (degrees, 0 looks south). */
    public float getYRot() {
        return yRot;
    }

    /** Host: getXRot (degrees, positive looks down). */
    public float getXRot() {
        return xRot;
    }

    /** Host: getDirection, the horizontal direction the entity faces. */
    public Direction getDirection() {
        return Direction.m_122364_(yRot);
    }

    /** Host: getLookAngle, the unit vector the entity looks along. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
}
