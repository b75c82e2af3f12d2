/* Host stand-in for Minecraft's BlockPlaceContext (see README): where a block item places its block. */
package net.minecraft.world.item.context;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.hitResult());
        BlockHitResult hit = context.hitResult();
        // A replaceable clicked block (air, or a cable with room) is replaced; otherwise the block
        // goes next to the clicked face.
        this.replaceClicked = m_43725_().m_8055_(hit.m_82425_()).m_60734_().m_6864_(m_43725_().m_8055_(hit.m_82425_()), this);
        this.relativePos = replaceClicked ? hit.m_82425_() : hit.m_82425_().m_121945_(hit.m_82434_());
    }

    /** getClickedPos: the position the block goes to. */
    @Override
    public BlockPos m_8083_() {
        return relativePos;
    }

    /** canPlace. */
    public boolean m_7059_() {
        return replaceClicked || m_43725_().m_8055_(m_8083_()).m_60734_().m_6864_(m_43725_().m_8055_(m_8083_()), this);
    }

    /** getNearestLookingDirections: the look directions, nearest first; a clicked side puts its support first. */
    public Direction[] m_6232_() {
        Direction[] dirs = Direction.values().clone();
        if (m_43723_() != null) {
            Vec3 look = m_43723_().getLookAngle();
            Arrays.sort(dirs, Comparator.comparingDouble((Direction d) ->
                -(d.m_122429_() * look.f_82479_ + d.m_122430_() * look.f_82480_ + d.m_122431_() * look.f_82481_)));
        }
        if (replaceClicked) return dirs;
        Direction support = m_43719_().m_122424_();
        int i = Arrays.asList(dirs).indexOf(support);
        System.arraycopy(dirs, 0, dirs, 1, i);
        dirs[0] = support;
        return dirs;
    }
}
