/*
 * Keeps the client's set of marked speaker blocks and draws it, together with the selection of a
 * held picker remote, as pulsing outlines during world rendering. Local commands change ON
 * immediately and send the same change to the server through HighlightC2S as packed longs. onSync
 * applies what the server sends back. render reads ON at the AFTER_TRANSLUCENT_BLOCKS stage: it
 * draws green outlines only while wearingGoggles is true, and orange outlines for the picker
 * selection whenever a picker remote is held.
 */
package de.zennolor.voicespeakers.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.zennolor.voicespeakers.item.PickerRemoteItem;
import de.zennolor.voicespeakers.network.HighlightC2S;
import de.zennolor.voicespeakers.registry.ModRegistry;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Speaker-Highlighter: server-synchronised set of marked speaker blocks,
 * drawn as green outlines while the player wears the goggles. Blocks selected
 * on a held picker remote are drawn as orange outlines. Client-only, render
 * events.
 */
public final class Highlight
{

    /** Synchronised marks (drawn green). */
    private static final Set<BlockPos> ON = new LinkedHashSet<>();

    /** Marks added only for the targets of an open remote editor; tick drops them again. */
    private static final Set<BlockPos> EDITED = new LinkedHashSet<>();

    private Highlight()
    {
    }

    // --- query / commands ----------------------------------------------

    public static boolean isOn(BlockPos pos)
    {
        return ON.contains(pos);
    }

    /** Toggle a single mark and ask the server to mirror it in its mark set. */
    public static void toggle(BlockPos pos)
    {
        // The new state is derived from the local set, and the set is updated before the packet
        // goes out, so the outline changes without waiting for the server.
        boolean on = !ON.contains(pos);
        set(pos.m_7949_(), on);
        HighlightC2S.send(new long[]{ pos.m_121878_() }, on);
    }

    /** Toggle a whole group: everything off if it is all on, else all on. */
    public static void toggleAll(Collection<BlockPos> positions)
    {
        // Example: with A marked and B not, allOn is false, so both become marked; both are
        // unmarked only if both were already marked. An empty collection counts as not all on and
        // sends an empty array with true.
        boolean on = !allOn(positions);
        positions.forEach(p -> set(p.m_7949_(), on));
        HighlightC2S.send(positions.stream().mapToLong(BlockPos::m_121878_).toArray(), on);
    }

    public static boolean allOn(Collection<BlockPos> positions)
    {
        // Returns false for an empty collection, even though containsAll alone would return true
        // for it.
        return !positions.isEmpty() && ON.containsAll(positions);
    }

    public static int count()
    {
        return ON.size();
    }

    /** Unmark everything, locally and on the server. */
    public static void clearAll()
    {
        // Packs the positions before clearing, because the set is empty afterwards and the server
        // needs the list of blocks to unmark.
        long[] blocks = ON.stream().mapToLong(BlockPos::m_121878_).toArray();
        ON.clear();
        HighlightC2S.send(blocks, false);
    }

    // --- mirror (server sync) -------------------------------------------

    public static void set(Collection<BlockPos> positions)
    {
        // A new editor replaces the marks of the previous one. Targets that already carry a
        // synced mark keep it and are not dropped later.
        ON.removeAll(EDITED);
        EDITED.clear();
        for (BlockPos pos : positions)
        {
            if (ON.add(pos.m_7949_()))
            {
                EDITED.add(pos.m_7949_());
            }
        }
    }

    /**
     * Adding an existing mark or removing a missing one leaves the set unchanged, so repeated sync
     * messages have no effect.
     */
    private static void set(BlockPos pos, boolean on)
    {
        if (on)
        {
            ON.add(pos);
        }
        else
        {
            ON.remove(pos);
        }
    }

    /** Server sync: adds or removes the given blocks, optionally after clearing all marks. */
    public static void onSync(boolean cleared, boolean add, long[] blocks)
    {
        // Clearing happens before the loop. cleared with add therefore replaces the whole set with
        // the given blocks, and cleared without add leaves it empty.
        if (cleared)
        {
            ON.clear();
        }
        for (long packed : blocks)
        {
            set(BlockPos.m_122022_(packed), add);
        }
    }

    public static void tick(Minecraft mc)
    {
        if (EDITED.isEmpty())
        {
            return;
        }
        // The editor marks stay while one of the remote editors is on screen.
        if (mc.f_91080_ instanceof SpeakerScreen || mc.f_91080_ instanceof PartyLightScreen
                || mc.f_91080_ instanceof FogMachineScreen || mc.f_91080_ instanceof BeatScreen)
        {
            return;
        }
        ON.removeAll(EDITED);
        EDITED.clear();
    }

    // --- render ----------------------------------------------------------

    public static boolean wearingGoggles(Minecraft mc)
    {
        // True only when the head-slot item matches ModRegistry.GOGGLES; false when there is no
        // player.
        return mc.f_91074_ != null
                && mc.f_91074_.m_6844_(EquipmentSlot.HEAD)
                  .m_150930_(ModRegistry.GOGGLES.get());
    }

    public static void render(RenderLevelStageEvent e)
    {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)
        {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null)
        {
            return;
        }
        // Goggles with no marks have nothing green to draw, so that case can still take the early
        // return below.
        boolean goggles = wearingGoggles(mc) && !ON.isEmpty();
        // selection of the picker remote held in either hand
        long[] selected = new long[0];
        // InteractionHand.values() lists the main hand first, so a remote there takes precedence
        // over one in the other hand.
        for (InteractionHand hand : InteractionHand.values())
        {
            ItemStack stack = mc.f_91074_.m_21120_(hand);
            if (stack.m_41720_() instanceof PickerRemoteItem)
            {
                selected = PickerRemoteItem.selected(stack);
                break;
            }
        }
        if (!goggles && selected.length == 0)
        {
            return;
        }

        // Outline boxes are built in world coordinates, so the pose is shifted by the negative
        // camera position to make them camera-relative.
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack ms = e.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());

        ms.m_85836_();
        ms.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        // The brightness factor a swings between 0.3 and 1.0 with a period of about 1.13 seconds
        // (2π × 180 ms). It scales the colour, while alpha stays at 1.
        float a = 0.65f + 0.35f * (float) Math.sin(System.currentTimeMillis() / 180.0);
        if (goggles)
        {
            for (BlockPos pos : ON)
            {
                outline(mc, ms, lines, cam, pos, 0.35f * a, 1f * a, 0.55f * a);
            }
        }
        // Selected blocks are drawn after the marks, so a block that is both marked and selected
        // gets two outlines of the same size.
        for (long packed : selected)
        {
            outline(mc, ms, lines, cam, BlockPos.m_122022_(packed), 1f * a, 0.62f * a, 0.1f * a);
        }
        ms.m_85849_();
        // Ends the line batch here, so the outlines are drawn during this stage.
        buffers.m_109912_(RenderType.m_110504_());
    }

    private static void outline(Minecraft mc, PoseStack ms, VertexConsumer lines, Vec3 cam,
                                 BlockPos pos, float r, float g, float b)
    {
        // Skips blocks more than 128 blocks from the camera (squared distance above 16384) and
        // blocks for which m_46749_ returns false.
        if (pos.m_203193_(cam) > 128 * 128
                || !mc.f_91073_.m_46749_(pos))
        {
            return;
        }
        VoxelShape shape = mc.f_91073_
                .m_8055_(pos).m_60808_(mc.f_91073_, pos);
        // An empty shape falls back to a full one-block box; otherwise the shape's bounds are
        // moved from block-local to world coordinates. The box is then grown by 0.03 on every side
        // so the lines sit just outside the block faces.
        AABB box = shape.m_83281_() ? new AABB(pos) : shape.m_83215_().m_82338_(pos);
        LevelRenderer.m_109646_(ms, lines, box.m_82400_(0.03), r, g, b, 1f);
    }

    /** Forget all marks locally. */
    public static void clear()
    {
        // Unlike clearAll, this sends nothing to the server.
        ON.clear();
    }
}
