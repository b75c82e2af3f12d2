/*
 * Carries a broadcast command from the client GUI: query status, start on a channel with a
 * password and output mode, or stop. The short constructor supplies empty channel and password
 * strings and OUTPUT_BOTH for commands that need only the action. On the server, handle runs
 * through enqueueWork and dispatches to BroadcastManager, passing channel and password through
 * SpeakerBlockEntity.cleanName before start.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.audio.BroadcastManager;
import de.zennolor.voicespeakers.block.SpeakerBlockEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Broadcast commands from the GUI to the server: start / stop / status. */
public record BroadcastControlC2S(Action action, String channel, String password,
                                  int outputs) {

    /** Audio outputs of a broadcast. */
    public static final int OUTPUT_BOTH = 0;     // play on the speakers AND publish an MP3 stream
    public static final int OUTPUT_SPEAKERS = 1; // speakers only
    public static final int OUTPUT_MP3 = 2;      // MP3 stream only, don't play

    public enum Action { STATUS, START, STOP }

    public BroadcastControlC2S(Action action) {
        this(action, "", "", OUTPUT_BOTH);
    }

    public static void encode(BroadcastControlC2S msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        // The same 128 bound is used when writing and when reading each string, so both sides must
        // change together.
        buf.m_130072_(msg.channel, 128);
        buf.m_130072_(msg.password, 128);
        // Outputs travel as one byte; decode clamps the signed value to 0..2, so a 5 becomes
        // OUTPUT_MP3 and a -1 becomes OUTPUT_BOTH.
        buf.writeByte(msg.outputs);
    }

    public static BroadcastControlC2S decode(FriendlyByteBuf buf) {
        return new BroadcastControlC2S(buf.m_130066_(Action.class), buf.m_130136_(128),
                buf.m_130136_(128), Math.max(0, Math.min(2, buf.readByte())));
    }

    public static void handle(BroadcastControlC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // Every Action constant has a case, so each command makes exactly one BroadcastManager
            // call.
            switch (msg.action) {
                case START -> BroadcastManager.start(player,
                        SpeakerBlockEntity.cleanName(msg.channel),
                        SpeakerBlockEntity.cleanName(msg.password), msg.outputs);
                case STOP -> BroadcastManager.stop(player);
                case STATUS -> BroadcastManager.sendStatus(player);
            }
        });
        context.setPacketHandled(true);
    }
}
