/* Host stand-in for Minecraft's Direction (see README): only what the mod calls. */
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

/**
 * Minecraft's Direction also keeps a normal vector and 2D and 3D data indexes and offers lookups
 * by name, index and axis; this stub keeps only the name, axis and unit steps.
 */
public enum Direction implements StringRepresentable {
    DOWN("down", Axis.Y, 0, -1, 0),
    UP("up", Axis.Y, 0, 1, 0),
    NORTH("north", Axis.Z, 0, 0, -1),
    SOUTH("south", Axis.Z, 0, 0, 1),
    WEST("west", Axis.X, -1, 0, 0),
    EAST("east", Axis.X, 1, 0, 0);

    private final String name;
    private final Axis axis;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(String name, Axis axis, int stepX, int stepY, int stepZ) {
        this.name = name;
        this.axis = axis;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    /** getOpposite. */
    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** getClockWise (around Y, seen from above). */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public int m_122429_() {
        return stepX;
    }

    public int m_122430_() {
        return stepY;
    }

    public int m_122431_() {
        return stepZ;
    }

    /** getName. */
    public String m_122433_() {
        return name;
    }

    /** getAxis. */
    public Axis m_122434_() {
        return axis;
    }

    @Override
    public String m_7912_() {
        return name;
    }

    /** getNearest(x, y, z): the direction whose step best matches the vector. */
    public static Direction m_122372_(float x, float y, float z) {
        Direction best = NORTH;
        float bestDot = Float.MIN_VALUE;
        for (Direction d : values()) {
            float dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    /** fromYRot: the horizontal direction a yaw (degrees) looks along. */
    public static Direction m_122364_(double yRot) {
        int i = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return switch (i) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Minecraft's Axis also tests directions as a Predicate and offers isVertical, getPlane and
     * choose on ints; here only isHorizontal and the double choose remain.
     */
    public enum Axis implements StringRepresentable {
        X("x"),
        Y("y"),
        Z("z");

        private final String name;

        Axis(String name) {
            this.name = name;
        }

        /** isHorizontal. */
        public boolean m_122479_() {
            return this != Y;
        }

        /** choose(x, y, z). */
        public double m_6150_(double x, double y, double z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }

        @Override
        public String m_7912_() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
