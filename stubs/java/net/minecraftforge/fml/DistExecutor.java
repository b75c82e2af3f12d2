/* Host stand-in for Forge's DistExecutor (see README): the host is the client, so CLIENT code runs. */
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    /** The physical side of this process. */
    public static final Dist DIST = Dist.CLIENT;

    private DistExecutor() {}

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist == DIST) toRun.get().run();
    }
}
