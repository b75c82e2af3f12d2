/* Host stand-in for Forge's NetworkEvent (see README): the context a message handler gets. */
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import host.Sides;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkEvent.class);

    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The sending player on the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs the work on the receiving side's thread at its next tick. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            ConcurrentLinkedQueue<Runnable> queue = direction.isServerbound() ? Sides.SERVER_TASKS : Sides.CLIENT_TASKS;
            CompletableFuture<Void> future = new CompletableFuture<>();
            queue.add(() -> {
                try {
                    work.run();
                    future.complete(null);
                } catch (RuntimeException | Error e) {
                    LOGGER.error("Error executing task", e);
                    future.completeExceptionally(e);
                }
            });
            return future;
        }

        public void setPacketHandled(boolean handled) {
            this.packetHandled = handled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
