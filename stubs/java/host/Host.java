/* Host part (not Minecraft): the world half of the host verbs - server, players, items, clicks, ticks, logout, stop. */
package host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.jetbrains.annotations.Nullable;

public final class Host {
    /** The server ignores clicks on blocks whose centre is this far or more from the eyes. */
    public static final double REACH = 6.0;
    /** The client's connection (handed to onDataPacket). */
    public static final Connection CLIENT_CONNECTION = new Connection();
    /** The client side of the connection: handles packets sent to the host's player. */
    public static final ClientGamePacketListener CLIENT_PACKETS = new ClientGamePacketListener() {
        @Override
        public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
            BlockEntity be = clientLevel == null ? null : clientLevel.m_7702_(packet.getPos());
            if (be != null) be.onDataPacket(CLIENT_CONNECTION, packet);
        }
    };

    private static MinecraftServer server;
    private static ClientLevel clientLevel;
    @Nullable
    private static ServerPlayer local;
    // The client's copies of server players: the local player and the others it sees.
    private static final Map<ServerPlayer, AbstractClientPlayer> COPIES = new LinkedHashMap<>();
    // Pairs [viewer, target] of players that track each other.
    private static final Set<List<ServerPlayer>> TRACKING = new HashSet<>();

    private Host() {}

    /** Starts the integrated server (one overworld) with the client level that mirrors it. */
    public static MinecraftServer startServer() {
        server = new MinecraftServer();
        clientLevel = new ClientLevel(Level.f_46428_);
        server.m_129783_().setClient(clientLevel);
        return server;
    }

    public static MinecraftServer server() {
        return server;
    }

    public static ServerLevel level() {
        return server.m_129783_();
    }

    public static ClientLevel clientLevel() {
        return clientLevel;
    }

    /** The client's copy of a server player (null if the client does not see it). */
    @Nullable
    public static AbstractClientPlayer clientCopy(ServerPlayer player) {
        return COPIES.get(player);
    }

    /** Joins a player at (0.5, 0, 0.5) facing south; the first one joined is the client's own. */
    public static ServerPlayer join(String name) {
        return join(name, 0.5, 0, 0.5);
    }

    public static ServerPlayer join(String name, double x, double y, double z) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ServerLevel level = level();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(uuid, name));
        player.moveTo(x, y, z, 0, 0);
        server.m_6846_().add(player);
        level.addPlayer(player);
        if (local == null) {
            local = player;
            Sides.clientPlayer = () -> local;
            LocalPlayer me = new LocalPlayer(clientLevel, player.m_36316_());
            addCopy(player, me);
            for (ServerPlayer other : server.m_6846_().m_11314_()) {
                if (other != player) addCopy(other, remoteCopy(other));
            }
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91073_ = clientLevel;
            mc.f_91074_ = me;
        } else {
            addCopy(player, remoteCopy(player));
        }
        updateTracking();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    private static AbstractClientPlayer remoteCopy(ServerPlayer player) {
        return new AbstractClientPlayer(clientLevel, player.m_36316_()) {
        };
    }

    private static void addCopy(ServerPlayer player, AbstractClientPlayer copy) {
        copy.setId(player.m_19879_());
        clientLevel.addPlayer(copy);
        COPIES.put(player, copy);
        sync(player);
    }

    /** Puts the stack into the hand (the main hand is the selected hotbar slot). */
    public static void give(ServerPlayer player, InteractionHand hand, ItemStack stack) {
        player.m_21008_(hand, stack);
        sync(player);
    }

    /** The client's player selects a hotbar slot, on the client and the server. */
    public static void select(int slot) {
        local.m_150109_().selected = slot;
        sync(local);
    }

    /** Holds Shift (sneaks) or lets go. */
    public static void setShift(ServerPlayer player, boolean down) {
        player.setShiftKeyDown(down);
        sync(player);
    }

    /** Moves the player; yRot 0 looks south, 90 west, 180 north, 270 east; xRot 90 looks down. */
    public static void move(ServerPlayer player, double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        sync(player);
        updateTracking();
    }

    /**
     * Places the held block item at pos, as a right-click on the face of the block behind it: the
     * neighbour at pos - face when there is one, else pos itself (air is replaced in place).
     */
    public static InteractionResult place(ServerPlayer player, BlockPos pos, Direction face) {
        BlockPos support = pos.m_121945_(face.m_122424_());
        boolean onSupport = !player.m_9236_().m_8055_(support).m_60795_();
        BlockPos clicked = onSupport ? support : pos;
        return rightClickBlock(player, clicked, face);
    }

    /**
     * Right-clicks the face of the block at pos, as the game does for each hand in turn: on the
     * client level, then on the server level, Forge's onItemUseFirst, then the block's use (skipped
     * when sneaking with an item in a hand), then the item's useOn; if all pass, the item's use in
     * the air. The client's result decides whether the next hand is tried.
     */
    public static InteractionResult rightClickBlock(ServerPlayer player, BlockPos pos, Direction face) {
        Vec3 centre = Vec3.m_82512_(pos);
        if (player.m_146892_().m_82554_(centre) >= REACH) {
            throw new IllegalArgumentException(player.m_36316_().getName() + " cannot reach " + pos);
        }
        Vec3 at = centre.m_82520_(face.m_122429_() * 0.5, face.m_122430_() * 0.5, face.m_122431_() * 0.5);
        BlockHitResult hit = new BlockHitResult(at, face, pos, false);
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = bothSides(player, p -> useItemOn(p, hand, hit));
            level().mirrorState(pos);
            level().mirrorState(pos.m_121945_(face));
            if (result.m_19077_() || result == InteractionResult.FAIL) return done(player, result);
            if (!handStack(player, hand).m_41619_()) {
                InteractionResult used = bothSides(player, p -> useItem(p, hand));
                if (used.m_19077_()) return done(player, used);
            }
        }
        return done(player, InteractionResult.PASS);
    }

    /** Right-clicks the air: the held item's use, main hand first, client then server. */
    public static InteractionResult useItem(ServerPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (handStack(player, hand).m_41619_()) continue;
            InteractionResult used = bothSides(player, p -> useItem(p, hand));
            if (used.m_19077_()) return done(player, used);
        }
        return done(player, InteractionResult.PASS);
    }

    /** Sets Shift, then right-clicks the air. */
    public static InteractionResult useItem(ServerPlayer player, boolean shift) {
        setShift(player, shift);
        return useItem(player);
    }

    // The hand the client decides on: the local copy's for the host's player.
    private static ItemStack handStack(ServerPlayer player, InteractionHand hand) {
        AbstractClientPlayer copy = player == local ? COPIES.get(player) : null;
        return (copy != null ? copy : player).m_21120_(hand);
    }

    // Runs the action for the client's copy (the host's player only) and then the server player;
    // returns the client's result when there is a client.
    private static InteractionResult bothSides(ServerPlayer player, Function<Player, InteractionResult> action) {
        AbstractClientPlayer copy = player == local ? COPIES.get(player) : null;
        InteractionResult client = copy != null ? action.apply(copy) : null;
        InteractionResult onServer = action.apply(player);
        return client != null ? client : onServer;
    }

    private static InteractionResult done(ServerPlayer player, InteractionResult result) {
        sync(player);
        return result;
    }

    private static InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
        Level level = player.m_9236_();
        if (!level.f_46443_ && !level.m_7966_(player, hit.m_82425_())) return InteractionResult.PASS;
        BlockState state = level.m_8055_(hit.m_82425_());
        ItemStack stack = player.m_21120_(hand);
        UseOnContext context = new UseOnContext(player, hand, hit);
        InteractionResult first = stack.onItemUseFirst(context);
        if (first != InteractionResult.PASS) return first;
        boolean holding = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
        if (!(player.m_36341_() && holding)) {
            InteractionResult used = state.m_60734_().m_6227_(state, level, hit.m_82425_(), player, hand, hit);
            if (used.m_19077_()) return used;
        }
        if (stack.m_41619_()) return InteractionResult.PASS;
        int count = stack.m_41613_();
        InteractionResult result = stack.m_41661_(context);
        if (player.m_150110_().f_35937_) stack.m_41764_(count);
        return result;
    }

    private static InteractionResult useItem(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        int count = stack.m_41613_();
        InteractionResultHolder<ItemStack> holder = stack.m_41682_(player.m_9236_(), player, hand);
        ItemStack result = holder.m_19095_();
        if (result != stack) player.m_21008_(hand, result);
        if (player.m_150110_().f_35937_ && !result.m_41619_()) result.m_41764_(count);
        if (result.m_41619_()) player.m_21008_(hand, ItemStack.f_41583_);
        return holder.m_19089_();
    }

    /** One server tick (tasks, ServerTickEvent START, scheduled block ticks, END); the client copies follow. */
    public static void tickServer() {
        server.tick();
        for (ServerPlayer p : List.copyOf(COPIES.keySet())) sync(p);
    }

    /** Logs the player out: disconnected, Forge's logout event, removed from the level and list. */
    public static void logout(ServerPlayer player) {
        player.disconnect();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.m_284548_().removePlayer(player);
        server.m_6846_().remove(player);
        TRACKING.removeIf(pair -> pair.contains(player));
        if (player == local) {
            for (AbstractClientPlayer copy : COPIES.values()) clientLevel.removePlayer(copy);
            COPIES.clear();
            local = null;
            Sides.clientPlayer = () -> null;
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91073_ = null;
            mc.f_91074_ = null;
        } else {
            AbstractClientPlayer copy = COPIES.remove(player);
            if (copy != null) clientLevel.removePlayer(copy);
        }
    }

    /** Stops the server: Forge's stopping event, every player logged out, data saved, chunks unloaded. */
    public static void stopServer() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        for (ServerPlayer p : server.m_6846_().m_11314_()) logout(p);
        for (ServerLevel level : server.m_129785_()) {
            level.m_8895_().m_78151_();
            level.unloadBlockEntities();
            level.setClient(null);
        }
    }

    // The client copy follows the server player: position, sneaking, abilities, items.
    private static void sync(ServerPlayer player) {
        AbstractClientPlayer copy = COPIES.get(player);
        if (copy == null) return;
        copy.moveTo(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.getYRot(), player.getXRot());
        copy.setShiftKeyDown(player.m_6144_());
        copy.setInvisible(player.m_20145_());
        copy.permissionLevel = player.permissionLevel;
        copy.m_150110_().f_35937_ = player.m_150110_().f_35937_;
        Inventory from = player.m_150109_();
        Inventory to = copy.m_150109_();
        for (int i = 0; i < 41; i++) {
            if (!ItemStack.m_41728_(from.m_8020_(i), to.m_8020_(i))) to.m_6836_(i, from.m_8020_(i).m_41777_());
        }
        to.selected = from.selected;
    }

    // Players in the same level see each other within the view distance; Forge's StartTracking
    // is posted when a player starts seeing another.
    private static void updateTracking() {
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        List<List<ServerPlayer>> started = new ArrayList<>();
        for (ServerPlayer viewer : players) {
            for (ServerPlayer target : players) {
                if (viewer == target) continue;
                List<ServerPlayer> pair = List.of(viewer, target);
                boolean sees = viewer.m_9236_() == target.m_9236_() && chunkDistance(viewer, target) <= ChunkMap.VIEW_DISTANCE;
                if (!sees) TRACKING.remove(pair);
                else if (TRACKING.add(pair)) started.add(pair);
            }
        }
        for (List<ServerPlayer> pair : started) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(pair.get(0), pair.get(1)));
        }
    }

    private static int chunkDistance(ServerPlayer a, ServerPlayer b) {
        int dx = ((int) Math.floor(a.m_20185_()) >> 4) - ((int) Math.floor(b.m_20185_()) >> 4);
        int dz = ((int) Math.floor(a.m_20189_()) >> 4) - ((int) Math.floor(b.m_20189_()) >> 4);
        return Math.max(Math.abs(dx), Math.abs(dz));
    }
}
