/*
 * Holds the saved settings of one light system (owner, light groups, analysis settings and
 * presets) together with a controller binding that setNetwork fills in and that is never written
 * to NBT. Every edit to groups, presets, owner or analysis goes through changed(), which marks the
 * block entity for saving. sendInfo packs the current state into one packet for a single player; a
 * full update also includes the device and group lists and subscribes that player to LightDriver.
 * On server levels only, loading registers the position with ControllerNetwork, and removal or
 * chunk unload unregisters it.
 */
package de.zennolor.voicespeakers.block;

import de.zennolor.voicespeakers.audio.ControllerNetwork;
import de.zennolor.voicespeakers.audio.LightAnalysis;
import de.zennolor.voicespeakers.audio.LightDriver;
import de.zennolor.voicespeakers.audio.LightPresets;
import de.zennolor.voicespeakers.network.LightControllerInfoS2C;
import de.zennolor.voicespeakers.network.Net;
import de.zennolor.voicespeakers.registry.ModRegistry;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Per-light-system state: owner, controller binding, the lights and translators of the network. */
public class LightControllerBlockEntity extends BlockEntity {
    /**
     * Values of networkState. STATE_SECOND only arrives through setNetwork's state argument, and
     * like STATE_NO_CONTROLLER it leaves the light and translator lists empty.
     */
    public static final int STATE_NO_CONTROLLER = 0;
    public static final int STATE_OK = 1;
    public static final int STATE_SECOND = 2;

    /**
     * A null owner means canEdit lets every player edit.
     */
    @Nullable
    private UUID owner;
    private String ownerName = "";
    @Nullable
    private BlockPos controller;
    /**
     * The controller position, network state and device lists are not saved, so after a load they
     * keep these defaults until setNetwork runs again.
     */
    private int networkState = STATE_NO_CONTROLLER;
    private List<BlockPos> lights = List.of();
    private List<BlockPos> translators = List.of();
    /**
     * Group keys are read from the current lights list through the supplier on each call, so they
     * follow whatever setNetwork last stored, and every group edit marks the block entity changed.
     */
    private final DeviceGroups groups = new DeviceGroups(() -> DeviceGroups.keys(lights), this::changed);
    private LightAnalysis analysis = LightAnalysis.defaults();
    private final LightPresets presets = new LightPresets(this::changed);
    /** True once the migration of legacy light groups from the controller has been checked. */
    private boolean migrated;

    public LightControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.LIGHT_CONTROLLER_BE.get(), pos, state);
    }

    public boolean canEdit(Player player) {
        // The owner and players passing the level-2 permission check may edit, and so may anyone
        // while no owner is set; everyone else falls back to the bound controller's own rule,
        // which is false when no ControllerBlockEntity is found at that position.
        if (owner == null || owner.equals(player.m_20148_()) || player.m_20310_(2)) return true;
        return controller != null && f_58857_ != null
                && f_58857_.m_7702_(controller) instanceof ControllerBlockEntity c && c.canEdit(player);
    }

    public void setOwner(Player player) {
        // The id is what canEdit compares, and the name is what sendInfo shows.
        owner = player.m_20148_();
        ownerName = player.m_36316_().getName();
        changed();
    }

    /**
     * Binds this block to a controller. Lights and translators are only kept in
     * STATE_OK; legacy light groups of the controller are taken over once.
     */
    public void setNetwork(@Nullable ControllerBlockEntity newController, int state,
                           List<BlockPos> newLights, List<BlockPos> newTranslators) {
        controller = newController != null ? newController.m_58899_() : null;
        // A null controller forces STATE_NO_CONTROLLER whatever state is passed, while the next
        // two lines still decide the lists by the passed state alone.
        networkState = newController == null ? STATE_NO_CONTROLLER : state;
        lights = state == STATE_OK ? newLights : List.of();
        translators = state == STATE_OK ? newTranslators : List.of();
        // Groups are taken over only when the controller is OK, this block has no groups yet and
        // the controller still holds legacy groups. Clearing the controller's copy keeps the same
        // groups from being taken over twice.
        if (!migrated && newController != null && state == STATE_OK
                && groups.isEmpty() && !newController.legacyLightGroups().isEmpty()) {
            groups.copyFrom(newController.legacyLightGroups());
            newController.clearLegacyLightGroups();
        }
        // This is set after any call, so a first binding without legacy groups, or in a non-OK
        // state, also ends the check; the flag is saved, so the check stays ended across reloads.
        migrated = true;
    }

    public boolean isRunning() { return networkState == STATE_OK; }

    public List<BlockPos> getLights() { return lights; }

    public List<BlockPos> getTranslators() { return translators; }

    public DeviceGroups groups() { return groups; }

    public LightAnalysis analysis() { return analysis; }

    public LightPresets presets() { return presets; }

    public void setAnalysis(LightAnalysis newAnalysis) {
        newAnalysis.sanitize();
        analysis = newAnalysis;
        changed();
    }

    @Nullable
    public ControllerBlockEntity controller() {
        // The stored position is resolved on every call; the result is null when unbound, when
        // there is no level, or when no ControllerBlockEntity sits there.
        return controller != null && f_58857_ != null
                && f_58857_.m_7702_(controller) instanceof ControllerBlockEntity c ? c : null;
    }

    public void sendInfo(ServerPlayer player, boolean open) {
        // Defaults to a full update.
        sendInfo(player, open, true);
    }

    /** {@code full} also sends the light, translator and group lists and starts watching the light driver. */
    public void sendInfo(ServerPlayer player, boolean open, boolean full) {
        ControllerBlockEntity c = controller();
        // The packet goes only to this player. Without full, the light, translator and group data
        // go out as empty arrays, and an unresolved controller sends an empty channel.
        Net.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new LightControllerInfoS2C(f_58858_, open, canEdit(player), networkState,
                        c != null ? c.getChannel() : "", ownerName,
                        full ? toLongs(lights) : new long[0], full ? toLongs(translators) : new long[0],
                        full ? groups.names() : new String[0], full ? groups.members() : new long[0][],
                        analysis.save(), presets.summary()));
        // Only full updates register the player with LightDriver for this position.
        if (full) LightDriver.watch(player, f_58858_);
    }

    /**
     * Packs each position with BlockPos's long encoding in list order; an empty list gives an
     * empty array.
     */
    private static long[] toLongs(List<BlockPos> list) {
        long[] out = new long[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i).m_121878_();
        return out;
    }

    private void changed() {
        m_6596_();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The check keeps the client-side copy of this block entity out of ControllerNetwork.
        if (f_58857_ instanceof ServerLevel serverLevel) ControllerNetwork.registerLight(serverLevel, f_58858_);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        // Removal and chunk unload both unregister, so the network drops positions whose block
        // entity is gone or not loaded.
        if (f_58857_ instanceof ServerLevel serverLevel) ControllerNetwork.unregisterLight(serverLevel, f_58858_);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (f_58857_ instanceof ServerLevel serverLevel) ControllerNetwork.unregisterLight(serverLevel, f_58858_);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Both owner keys are written only when an owner exists.
        if (owner != null) {
            tag.m_128362_("Owner", owner);
            tag.m_128359_("OwnerName", ownerName);
        }
        tag.m_128365_("Groups", groups.save());
        tag.m_128365_("Analysis", analysis.save());
        tag.m_128365_("Presets", presets.save());
        tag.m_128379_("Migrated", migrated);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing Owner tag resets the owner to null, which reopens editing to everyone.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        ownerName = tag.m_128461_("OwnerName");
        // 10 = compound tag type
        groups.load(tag.m_128437_("Groups", 10));
        // A save without an Analysis tag gets the default analysis instead of loading from a
        // missing tag.
        analysis = tag.m_128441_("Analysis") ? LightAnalysis.load(tag.m_128469_("Analysis")) : LightAnalysis.defaults();
        // Presets are always handed a compound, which is empty when the key is missing.
        presets.load(tag.m_128469_("Presets"));
        // A missing Migrated tag reads as false, so such a block runs the migration check on its
        // next setNetwork.
        migrated = tag.m_128471_("Migrated");
    }
}
