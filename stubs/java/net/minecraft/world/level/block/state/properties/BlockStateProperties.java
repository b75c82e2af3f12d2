/* Host stand-in for Minecraft's BlockStateProperties (see README): only the properties the mod and host use. */
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    /** FACING: all six directions. */
    public static final DirectionProperty f_61372_ = DirectionProperty.m_61549_("facing", Direction.NORTH,
        Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN);
    /** HORIZONTAL_FACING. */
    public static final DirectionProperty f_61374_ = DirectionProperty.m_61549_("facing", Direction.NORTH,
        Direction.EAST, Direction.SOUTH, Direction.WEST);
    /** AXIS. */
    public static final EnumProperty<Direction.Axis> f_61365_ = EnumProperty.m_61587_("axis", Direction.Axis.class);
    /** POWERED. */
    public static final BooleanProperty f_61448_ = BooleanProperty.m_61465_("powered");
    /** NORTH, EAST, SOUTH, WEST, UP, DOWN: the face flags of multiface blocks. */
    public static final BooleanProperty f_61368_ = BooleanProperty.m_61465_("north");
    public static final BooleanProperty f_61369_ = BooleanProperty.m_61465_("east");
    public static final BooleanProperty f_61370_ = BooleanProperty.m_61465_("south");
    public static final BooleanProperty f_61371_ = BooleanProperty.m_61465_("west");
    public static final BooleanProperty f_61366_ = BooleanProperty.m_61465_("up");
    public static final BooleanProperty f_61367_ = BooleanProperty.m_61465_("down");

    private BlockStateProperties() {}
}
