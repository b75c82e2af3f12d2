/*
 * Defines each light fixture model as a fixed table: collision boxes in sixteenths of a block for
 * a north-facing model, a five-value lens entry, and beam length, alpha and spread. The
 * constructor rotates both corners of every box around the block centre for each of the six
 * facings, unions the boxes and caches one shape per facing, so shape() is only a map read.
 * modelToWorld reuses the same rotation to turn a model-space direction into a world direction for
 * a given facing.
 */
package de.zennolor.voicespeakers.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A light fixture model: lamp shape (voxel boxes in model space, north
 * default, rotated per facing), lens area and beam proportions.
 */
public enum LightType {
    PAR("par_light",
            new float[][]{
                    {3.5F, 3.5F, 2.0F, 12.5F, 12.5F, 3.5F},
                    {4, 4, 3.5F, 12, 12, 13},
                    {6.5F, 6.5F, 13, 9.5F, 9.5F, 16}
            },
            new float[]{4.5F, 4.5F, 11.5F, 11.5F, 2.0F}, 7.0F, 0.18F, 0.9F),
    STROBE_BAR("strobe_bar",
            new float[][]{
                    {0.5F, 5.5F, 10, 15.5F, 10.5F, 14},
                    {6, 6.5F, 14, 10, 9.5F, 16}
            },
            new float[]{1, 6, 15, 10, 10}, 3.5F, 0.05F, 0.3F),
    LED_PANEL("led_panel",
            new float[][]{
                    {1, 1, 14, 15, 15, 16}
            },
            new float[]{1.5F, 1.5F, 14.5F, 14.5F, 14}, 3.0F, 0.045F, 0.35F),
    LASER("laser",
            new float[][]{
                    {3, 4, 3, 13, 11, 14},
                    {6, 5.5F, 14, 10, 9.5F, 16},
                    {5, 11, 6, 11, 12, 11}
            },
            new float[]{6, 6, 10, 9, 3}, 24.0F, 0.9F, 0.0F),
    FOG("fog_machine",
            new float[][]{
                    {2, 0, 3, 14, 9, 14},
                    {6, 3, 0, 10, 7, 3},
                    {4, 9, 8, 12, 13, 9}
            },
            new float[]{6, 3, 10, 7, 0}, 0.0F, 0.0F, 0.0F);

    private final String id;
    private final float[][] boxes;
    private final float[] lens;
    private final float beamLength;
    private final float beamAlpha;
    private final float beamSpread;
    /**
     * Filled in the constructor for all six directions, so shape returns a cached value for any
     * facing.
     */
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    LightType(String id, float[][] boxes, float[] lens, float beamLength, float beamAlpha, float beamSpread) {
        this.id = id;
        this.boxes = boxes;
        this.lens = lens;
        this.beamLength = beamLength;
        this.beamAlpha = beamAlpha;
        this.beamSpread = beamSpread;
        for (Direction direction : Direction.values()) {
            VoxelShape shape = Shapes.m_83040_();
            for (float[] b : boxes) {
                // Both corners are rotated and then re-sorted with min and max, because a rotation
                // can swap which corner is lower on an axis. For example, facing SOUTH turns PAR's
                // x range 3.5..12.5 into 12.5..3.5.
                float[] from = rotate(b[0], b[1], b[2], direction);
                float[] to = rotate(b[3], b[4], b[5], direction);
                shape = Shapes.m_83110_(shape, Block.m_49796_(Math.min(from[0], to[0]), Math.min(from[1], to[1]), Math.min(from[2], to[2]),
                        Math.max(from[0], to[0]), Math.max(from[1], to[1]), Math.max(from[2], to[2])));
            }
            // The unioned boxes are optimized once here, before caching.
            shapes.put(direction, shape.m_83296_());
        }
    }

    public String id() { return id; }

    public float[] lens() { return lens; }

    /** Only PAR lights have a round beam. */
    public boolean roundBeam() { return this == PAR; }

    public boolean isLaser() { return this == LASER; }

    public boolean isFog() { return this == FOG; }

    /** Round lens for PARs and lasers, rectangular otherwise. */
    public boolean roundLens() { return this == PAR || this == LASER; }

    public float beamLength() { return beamLength; }

    public float beamAlpha() { return beamAlpha; }

    public float beamSpread() { return beamSpread; }

    public VoxelShape shape(Direction facing) { return shapes.get(facing); }

    /** Rotates a model-space direction into world space for the given facing. */
    public static Direction modelToWorld(Direction modelDirection, Direction facing) {
        // The unit direction is offset from the centre (8,8,8) so rotate can act on it, then
        // shifted back and snapped to the nearest Direction. For example, EAST (1,0,0) with facing
        // SOUTH becomes (-1,0,0), which is WEST.
        float[] p = rotate(8 + modelDirection.m_122429_(), 8 + modelDirection.m_122430_(), 8 + modelDirection.m_122431_(), facing);
        return Direction.m_122372_(p[0] - 8, p[1] - 8, p[2] - 8);
    }

    /** Rotates a model point around the block center from north (identity) to {@code facing}. */
    static float[] rotate(float x, float y, float z, Direction facing) {
        // Inputs are in sixteenths of a block, so subtracting 8 centres them on the block before
        // turning.
        x -= 8;
        y -= 8;
        z -= 8;
        float rx = x;
        float ry = y;
        float rz = z;
        // Each case is a half or quarter turn that carries the model's z=0 side to the side named
        // by facing. With UP, a point at centred (y,z)=(0,-8) gets ry=8 and rz=0, so it ends on
        // the top face.
        switch (facing) {
            case SOUTH -> { rx = -x; rz = -z; }
            case EAST -> { rx = -z; rz = x; }
            case WEST -> { rx = z; rz = -x; }
            case UP -> { ry = -z; rz = y; }
            case DOWN -> { ry = z; rz = -y; }
            // NORTH is the identity, because the model is laid out facing north.
            default -> { }
        }
        return new float[]{rx + 8, ry + 8, rz + 8};
    }
}
