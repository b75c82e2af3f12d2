/*
 * Opens the mod's client screens and applies server messages to client state. Each block opener
 * looks up the block entity at the given position in the client level and acts only when it has
 * the expected type, so a missing level or a wrong block does nothing. Controller-info messages
 * update an open screen for the same controller, and otherwise open a new one only when the
 * message asks for it. The remote openers keep only loaded targets, put the first one at the
 * front, and report to the player when none are left.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.block.BeatDetectorBlockEntity;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;
import de.zennolor.voicespeakers.block.SpeakerBlockEntity;
import de.zennolor.voicespeakers.item.Mp3Settings;
import de.zennolor.voicespeakers.network.ControllerInfoS2C;
import de.zennolor.voicespeakers.network.HighlightS2C;
import de.zennolor.voicespeakers.network.LightControllerInfoS2C;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Client-side work behind the network handlers. */
public final class ClientHooks
{
    private ClientHooks() {}

    public static void openSpeakerScreen(BlockPos pos)
    {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && mc.f_91073_.m_7702_(pos) instanceof SpeakerBlockEntity be)
        {
            // Runs before the new screen is set; the MP3, wrench and remote paths set their screen
            // without this call.
            ScreenStack.forget();
            mc.m_91152_(new SpeakerScreen(pos.m_7949_(), be));
        }
    }

    public static void openBeatScreen(BlockPos pos)
    {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && mc.f_91073_.m_7702_(pos) instanceof BeatDetectorBlockEntity be)
        {
            ScreenStack.forget();
            mc.m_91152_(new BeatScreen(pos.m_7949_(), be));
        }
    }

    public static void openMp3Screen(InteractionHand hand)
    {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        ItemStack stack = mc.f_91074_.m_21120_(hand);
        // Only an MP3 stack in that hand opens the screen, and its settings are read from the
        // stack once, when the screen is built.
        if (Mp3Settings.isMp3(stack))
        {
            mc.m_91152_(new Mp3Screen(hand, Mp3Settings.read(stack)));
        }
    }

    public static void openLightScreen(BlockPos pos)
    {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && mc.f_91073_.m_7702_(pos) instanceof PartyLightBlockEntity be)
        {
            ScreenStack.forget();
            // A single-target, non-remote editor, so the fog choice in editor depends only on this
            // light's type.
            mc.m_91152_(editor(List.of(pos.m_7949_()), be, false));
        }
    }

    /** Light editor for the targets: an all-fog selection gets the fog-machine screen, anything
     *  else the ordinary one. Targets that are no party light are skipped in that check. */
    public static Screen editor(List<BlockPos> targets, PartyLightBlockEntity first, boolean remote)
    {
        Minecraft mc = Minecraft.m_91087_();
        // The loop runs only when the first light is fog. Example: first is fog, targets A (fog)
        // and B (not fog): the loop reaches B, allFog turns false, and the ordinary screen opens.
        // Targets with no party light are ignored, and with no level the first light decides
        // alone.
        boolean allFog = first.type().isFog();
        if (allFog && mc.f_91073_ != null)
        {
            for (BlockPos pos : targets)
            {
                if (mc.f_91073_.m_7702_(pos) instanceof PartyLightBlockEntity be && !be.type().isFog())
                {
                    allFog = false;
                    break;
                }
            }
        }
        return allFog ? new FogMachineScreen(targets, first, remote)
                : new PartyLightScreen(targets, first, remote);
    }

    public static void openWrenchScreen(BlockPos pos)
    {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && mc.f_91073_.m_7702_(pos) instanceof PartyLightBlockEntity be)
        {
            mc.m_91152_(new WrenchScreen(List.of(pos.m_7949_()), be));
        }
    }

    public static void onLightControllerInfo(LightControllerInfoS2C info)
    {
        Minecraft mc = Minecraft.m_91087_();
        // RemoteClient gets every info message before the screen routing below, whichever branch
        // is taken.
        RemoteClient.onInfo(info);
        if (mc.f_91080_ instanceof LightControllerScreen cur && cur.controllerPos().equals(info.pos()))
        {
            // An info with no lights, no group names and no open flag leaves the screen as it is.
            if (info.lights().length > 0 || info.groupNames().length > 0 || info.open())
            {
                cur.update(info);
            }
        }
        else if (mc.f_91080_ instanceof RemoteScreen remote)
        {
            remote.refresh();
        }
        else if (info.open() && mc.f_91074_ != null)
        {
            // only open a new screen when asked to
            mc.m_91152_(new LightControllerScreen(info));
        }
    }

    public static void onControllerInfo(ControllerInfoS2C info)
    {
        Minecraft mc = Minecraft.m_91087_();
        // The same position rule applies: a view for another controller is replaced only when the
        // message asks to open.
        if (mc.f_91080_ instanceof ControllerView cur && cur.controllerPos().equals(info.pos()))
        {
            cur.update(info);
        }
        else if (info.open())
        {
            ScreenStack.forget();
            mc.m_91152_(new ControllerScreen(info));
        }
    }

    /**
     * Pushes synced power values onto the block entities of the loaded lights.
     */
    public static void applyLightPower(long[] positions, byte[] power, byte[] steps)
    {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // positions, power and steps are parallel arrays indexed together, so they need equal
        // lengths. One mutable position is reused for every entry. Lights that are not loaded as
        // party lights are skipped.
        for (int i = 0; i < positions.length; i++)
        {
            pos.m_122188_(positions[i]);
            if (mc.f_91073_.m_7702_(pos) instanceof PartyLightBlockEntity be)
            {
                // The mask reads steps as unsigned, so a byte of -1 becomes 255, giving a range of
                // 0 to 255.
                be.setClientPower(power[i], steps[i] & 0xFF);
            }
        }
    }

    public static void onHighlights(HighlightS2C msg)
    {
        Highlight.onSync(msg.reset(), msg.on(), msg.positions());
    }

    /** Opens the speaker editor for the remote's loaded targets, the first loaded speaker leading. */
    public static void openSpeakerRemote(List<BlockPos> targets)
    {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        List<BlockPos> loaded = new ArrayList<>();
        SpeakerBlockEntity first = null;
        for (BlockPos pos : targets)
        {
            // Keeps target order and drops positions that are unloaded or hold no speaker.
            if (mc.f_91073_.m_46749_(pos) && mc.f_91073_.m_7702_(pos) instanceof SpeakerBlockEntity be)
            {
                if (first == null) first = be;
                loaded.add(pos);
            }
        }
        if (first == null)
        {
            // The message tells an empty selection apart from a selection where nothing is loaded.
            mc.f_91074_.m_5661_(Component.m_237113_(
                    targets.isEmpty()
                            ? "Pick speakers first: right-click them with the remote"
                            : "None of the picked speakers is loaded nearby"), true);
            return;
        }
        // first is always the entity behind loaded.get(0), so the order does not change; the front
        // entry becomes first's own position. Example: targets [U unloaded, P2, P3] give loaded
        // [P2, P3] with P2 leading.
        loaded.remove(first.m_58899_());
        loaded.add(0, first.m_58899_());
        mc.m_91152_(new SpeakerScreen(loaded, first, true));
    }

    public static void openLightRemote(List<BlockPos> targets)
    {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        List<BlockPos> loaded = new ArrayList<>();
        PartyLightBlockEntity first = null;
        for (BlockPos pos : targets)
        {
            if (mc.f_91073_.m_46749_(pos) && mc.f_91073_.m_7702_(pos) instanceof PartyLightBlockEntity be)
            {
                if (first == null) first = be;
                loaded.add(pos);
            }
        }
        if (first == null)
        {
            mc.f_91074_.m_5661_(Component.m_237113_(
                    targets.isEmpty()
                            ? "Pick lights first: right-click them with the remote"
                            : "None of the picked lights is loaded nearby"), true);
            return;
        }
        loaded.remove(first.m_58899_());
        loaded.add(0, first.m_58899_());
        // Goes through editor, so a remote selection made only of fog lights gets the fog-machine
        // screen.
        mc.m_91152_(editor(loaded, first, true));
    }
}
