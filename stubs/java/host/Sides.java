/* Host part (not Minecraft): the work queues of the server and client threads, and the link to the client's server player. */
package host;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class Sides {
    /** Run on the server thread at its next tick. */
    public static final ConcurrentLinkedQueue<Runnable> SERVER_TASKS = new ConcurrentLinkedQueue<>();
    /** Run on the client thread at its next tick. */
    public static final ConcurrentLinkedQueue<Runnable> CLIENT_TASKS = new ConcurrentLinkedQueue<>();

    /** The server player of the one client (null before join); host.Host sets it. */
    public static volatile Supplier<ServerPlayer> clientPlayer = () -> null;

    private Sides() {}

    /** Runs every queued task, including tasks queued while draining. */
    public static void drain(ConcurrentLinkedQueue<Runnable> queue) {
        Runnable r;
        while ((r = queue.poll()) != null) r.run();
    }
}
