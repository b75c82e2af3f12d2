/* Host stand-in for Minecraft's BlockGetter (see README): block and block entity lookup, and ray casts through block shapes. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public interface BlockGetter {
    /** getBlockEntity. */
    @Nullable
    BlockEntity m_7702_(BlockPos pos);

    /** getBlockState. */
    BlockState m_8055_(BlockPos pos);

    /** clip: the first block shape the segment from..to hits, or a miss at the end. */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        if (dx != 0 || dy != 0 || dz != 0) {
            // Walk the cells the segment passes through, in order (t is the fraction along it).
            int x = (int) Math.floor(from.f_82479_);
            int y = (int) Math.floor(from.f_82480_);
            int z = (int) Math.floor(from.f_82481_);
            int sx = (int) Math.signum(dx);
            int sy = (int) Math.signum(dy);
            int sz = (int) Math.signum(dz);
            double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx;
            double tdy = sy == 0 ? Double.MAX_VALUE : sy / dy;
            double tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
            double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (from.f_82479_ - x) : from.f_82479_ - x);
            double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (from.f_82480_ - y) : from.f_82480_ - y);
            double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (from.f_82481_ - z) : from.f_82481_ - z);
            while (true) {
                BlockPos pos = new BlockPos(x, y, z);
                // Only the block shape of each cell is tested here, so fluids never stop the ray,
                // unlike the game, which also clips the fluid in each cell and keeps the nearer of
                // the two hits.
                BlockHitResult hit = clipShape(context.m_45694_(m_8055_(pos), this, pos), from, to, pos);
                if (hit != null) return hit;
                if (tx > 1 && ty > 1 && tz > 1) break;
                if (tx < ty && tx < tz) {
                    x += sx;
                    tx += tdx;
                } else if (ty < tz) {
                    y += sy;
                    ty += tdy;
                } else {
                    z += sz;
                    tz += tdz;
                }
            }
        }
        Direction dir = Direction.m_122372_((float) -dx, (float) -dy, (float) -dz);
        BlockPos end = new BlockPos((int) Math.floor(to.f_82479_), (int) Math.floor(to.f_82480_), (int) Math.floor(to.f_82481_));
        return BlockHitResult.m_82426_(to, dir, end);
    }

    /** Host: where the segment enters the shape placed at pos (slab test per box), or null. */
    @Nullable
    private static BlockHitResult clipShape(VoxelShape shape, Vec3 from, Vec3 to, BlockPos pos) {
        double[] o = {from.f_82479_ - pos.m_123341_(), from.f_82480_ - pos.m_123342_(), from.f_82481_ - pos.m_123343_()};
        double[] d = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_};
        double best = Double.MAX_VALUE;
        Direction bestFace = null;
        for (AABB b : shape.m_83299_()) {
            double[] min = {b.f_82288_, b.f_82289_, b.f_82290_};
            double[] max = {b.f_82291_, b.f_82292_, b.f_82293_};
            double enter = 0;
            double exit = 1;
            int enterAxis = -1;
            boolean missed = false;
            for (int a = 0; a < 3 && !missed; a++) {
                if (d[a] == 0) {
                    missed = o[a] < min[a] || o[a] > max[a];
                    continue;
                }
                double t1 = (min[a] - o[a]) / d[a];
                double t2 = (max[a] - o[a]) / d[a];
                if (t1 > t2) {
                    double t = t1;
                    t1 = t2;
                    t2 = t;
                }
                if (t1 > enter) {
                    enter = t1;
                    enterAxis = a;
                }
                exit = Math.min(exit, t2);
                missed = enter > exit;
            }
            if (missed || enter >= best) continue;
            best = enter;
            bestFace = switch (enterAxis) {
                case 0 -> d[0] > 0 ? Direction.WEST : Direction.EAST;
                case 1 -> d[1] > 0 ? Direction.DOWN : Direction.UP;
                case 2 -> d[2] > 0 ? Direction.NORTH : Direction.SOUTH;
                // The segment starts inside the box: the face is the one it looks back through.
                default -> Direction.m_122372_((float) -d[0], (float) -d[1], (float) -d[2]);
            };
        }
        if (bestFace == null) return null;
        Vec3 at = new Vec3(from.f_82479_ + d[0] * best, from.f_82480_ + d[1] * best, from.f_82481_ + d[2] * best);
        return new BlockHitResult(at, bestFace, pos, best == 0 && enterInside(shape, o));
    }

    private static boolean enterInside(VoxelShape shape, double[] o) {
        for (AABB b : shape.m_83299_()) {
            if (o[0] > b.f_82288_ && o[0] < b.f_82291_ && o[1] > b.f_82289_ && o[1] < b.f_82292_
                && o[2] > b.f_82290_ && o[2] < b.f_82293_) {
                return true;
            }
        }
        return false;
    }
}
