/*
 * Carries one of several Light Controller actions from the client to the server. Each packet has
 * two int arguments, a text and an NBT payload, and their meaning depends on the action. The
 * factory methods fill unused fields with defaults, so encode never gets a null text or tag.
 * handle finds the controller and decides whether the sender can reach it, either by being near or
 * through a paired DJ remote. It requires edit rights for every action except REFRESH, dispatches
 * on the action, and then sends info back; the kind of reply depends on how the player reached the
 * controller.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.audio.LightAnalysis;
import de.zennolor.voicespeakers.audio.LightDriver;
import de.zennolor.voicespeakers.audio.LightPresets;
import de.zennolor.voicespeakers.block.LightControllerBlockEntity;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;
import de.zennolor.voicespeakers.item.DjRemoteItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: configuration changes and remote actions for a Light
 * Controller.
 */
public record LightControllerC2S(BlockPos pos, Action action, int a, int b,
                                 String text, CompoundTag data) {

    private static final int MAX_TEXT = 128;
    /**
     * This is compared against a squared distance, so 100 corresponds to 10 blocks.
     */
    private static final double MENU_RANGE_SQR = 10.0 * 10.0;

    /**
     * How a and b are read depends on the action: a preset index for the PRESET_ actions, a style
     * index for STYLE, tenths for TAP and TAP_ADJUST, and an on/off flag for POWER.
     */
    public enum Action { REFRESH, ANALYSIS, STYLE, PRESET_STORE, PRESET_FIRE,
        PRESET_DELETE, PRESET_RENAME, TRIGGERS, HOLD, TAP, TAP_ADJUST, POWER }

    public static LightControllerC2S of(BlockPos pos, Action action, int a,
                                        int b, String text) {
        // A fresh empty tag keeps data non-null, because encode writes it unconditionally.
        return new LightControllerC2S(pos, action, a, b, text, new CompoundTag());
    }

    public static LightControllerC2S analysis(BlockPos pos, CompoundTag data) {
        // Only pos and the tag matter here; the zero ints and empty text are ignored by handle for
        // ANALYSIS.
        return new LightControllerC2S(pos, Action.ANALYSIS, 0, 0, "", data);
    }

    public static void encode(LightControllerC2S msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130068_(msg.action);
        buf.m_130130_(msg.a);
        buf.m_130130_(msg.b);
        buf.m_130072_(msg.text, MAX_TEXT);
        buf.m_130079_(msg.data);
    }

    public static LightControllerC2S decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        Action action = buf.m_130066_(Action.class);
        int a = buf.m_130242_();
        int b = buf.m_130242_();
        String text = buf.m_130136_(MAX_TEXT);
        CompoundTag data = buf.m_130260_();
        // A null tag from the buffer is replaced, so the handler can read keys from data without
        // null checks.
        return new LightControllerC2S(pos, action, a, b, text,
                data == null ? new CompoundTag() : data);
    }

    public static void handle(LightControllerC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !player.m_284548_().m_46749_(msg.pos)) return;
            // Packets for a position that fails the level check, or that holds no Light
            // Controller, are dropped silently.
            if (!(player.m_284548_().m_7702_(msg.pos) instanceof LightControllerBlockEntity lc)) return;
            // Remote-control actions operate from a distance (paired DJ remote),
            // everything else needs proximity.
            boolean remoteAction = msg.action == Action.PRESET_FIRE || msg.action == Action.HOLD
                    || msg.action == Action.TAP || msg.action == Action.TAP_ADJUST
                    || msg.action == Action.REFRESH;
            boolean near = player.m_20238_(Vec3.m_82512_(msg.pos)) <= MENU_RANGE_SQR;
            // Only the actions listed above can use the remote path; any other action sent from
            // afar is dropped, whatever the player holds.
            boolean viaRemote = remoteAction
                    && DjRemoteItem.holdsPairedTo(player, msg.pos);
            if (!near && !viaRemote) return;
            // REFRESH changes nothing, so players who may not edit can still send it and get info
            // back.
            if (msg.action != Action.REFRESH && !lc.canEdit(player)) {
                player.m_5661_(Component
                        .m_237113_("Only the owner can change this Light Controller"), true);
                return;
            }
            switch (msg.action) {
                case ANALYSIS -> lc.setAnalysis(LightAnalysis.load(msg.data));
                case STYLE -> {
                    // The current analysis is copied by saving and loading it, so the controller's
                    // own object is replaced only through setAnalysis.
                    LightAnalysis analysis = LightAnalysis.load(lc.analysis().save());
                    LightAnalysis.Style[] styles = LightAnalysis.Style.values();
                    // floorMod wraps any index into range, including negative ones; with 4 styles,
                    // a = -1 picks index 3 and a = 5 picks index 1.
                    analysis.applyStyle(styles[Math.floorMod(msg.a, styles.length)]);
                    lc.setAnalysis(analysis);
                }
                // Stores slot a under the name text, together with the controller's current light
                // list.
                case PRESET_STORE -> lc.presets().store(msg.a, msg.text,
                        player.m_284548_(), lc.getLights());
                case PRESET_FIRE -> LightDriver.firePreset(lc, msg.a);
                case PRESET_DELETE -> lc.presets().delete(msg.a);
                case PRESET_RENAME -> lc.presets().rename(msg.a, msg.text);
                // A missing "Start" entry is passed as -1.
                case TRIGGERS -> lc.presets().setTriggers(msg.data.m_128451_("Drop"),
                        msg.data.m_128451_("Breakdown"), msg.data.m_128451_("Stop"),
                        msg.data.m_128441_("Start") ? msg.data.m_128451_("Start") : -1,
                        msg.data.m_128451_("Every"),
                        msg.data.m_128451_("Switch"));
                // b is clamped to 0..40, so 55 becomes 40 and -3 becomes 0; a is passed on
                // unchanged.
                case HOLD -> LightDriver.hold(lc, msg.a, Math.max(0,
                        Math.min(40, msg.b)));
                // a is sent in tenths, so 1205 becomes 120.5f.
                case TAP -> LightDriver.tap(lc, msg.a / 10f);
                case TAP_ADJUST -> LightDriver.adjustTempo(lc, msg.a / 10f);
                case POWER -> {
                    // The given subset of the lights is switched - only lights
                    // that belong to this controller and lie in the loaded world.
                    ServerLevel level = player.m_284548_();
                    // A set makes the membership test for each key a lookup rather than a scan of
                    // the list.
                    Set<BlockPos> own = new HashSet<>(lc.getLights());
                    List<PartyLightBlockEntity> switched = new ArrayList<>();
                    for (long key : msg.data.m_128467_("Lights")) {
                        BlockPos pos = BlockPos.m_122022_(key);
                        if (!own.contains(pos) || !level.m_46749_(pos)) continue;
                        if (level.m_7702_(pos)
                                instanceof PartyLightBlockEntity light) {
                            // Any non-zero a switches the light on, and zero switches it off.
                            light.setEnabled(msg.a != 0);
                            switched.add(light);
                        }
                    }
                    LightPresets.remember(level, switched);
                }
                // REFRESH falls through to here; it does nothing itself and only triggers the
                // reply below.
                default -> {
                }
            }
            // Nearby players get a reply with the last flag true. Remote users get one with false,
            // and no reply at all for HOLD, TAP and TAP_ADJUST.
            if (near) lc.sendInfo(player, false, true);
            else if (msg.action != Action.HOLD && msg.action != Action.TAP
                    && msg.action != Action.TAP_ADJUST) lc.sendInfo(player, false, false);
        });
        context.setPacketHandled(true);
    }
}
