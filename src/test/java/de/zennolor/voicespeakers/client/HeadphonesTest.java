/*
 * Turns on noise cancelling from the MP3 player screen, letting eight ticks pass after each label
 * click. It then checks the world factor, the OpenAL listener gain when a device exists, and voice
 * samples pushed through the voice chat host. A second player, Bob, then holds an MP3 player, and
 * the frame's recorded render layers must include the headphones texture.
 */
package de.zennolor.voicespeakers.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.zennolor.voicespeakers.registry.ModRegistry;

import com.mojang.blaze3d.vertex.BufferBuilder;

import host.ClientHost;
import host.Host;
import host.Launcher;
import host.VoiceChatHost;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

/** Job 14: noise cancelling fades the world and the voice chat audio; other players wear the headphones. */
class HeadphonesTest extends AudioGameTest {

    /**
     * The array includes 32767, so the scaling is also checked at full scale.
     */
    private static final short[] VOICE = {1000, -2000, 32767};

    @Test
    void noiseCancellingFadesWorldAndVoicesAndHeadphonesShowOnPlayers() {
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(ModRegistry.MP3_PLAYER.get()));
        Host.useItem(player);
        ClientHost.click("Noise cancel: Off");
        Launcher.tick(8);
        assertEquals(HeadphoneEffects.ANC_LEVEL, HeadphoneEffects.worldFactor(), 1e-4f);
        if (openAl()) assertEquals(HeadphoneEffects.ANC_LEVEL, AL10.alGetListenerf(AL10.AL_GAIN), 1e-4f);
        short[] heard = VoiceChatHost.postClientSound(new VoiceChatHost.EntitySound(VOICE.clone()));
        // Each entity voice sample comes out at about 0.06 of its input: 1000 → 60, -2000 → -120,
        // 32767 → 1966.
        assertEquals(60, heard[0], 1);
        assertEquals(-120, heard[1], 1);
        assertEquals(1966, heard[2], 1);

        // Talk-through: the world stays faded, voices come back to full.
        ClientHost.click("ANC: Full");
        Launcher.tick(8);
        assertEquals(HeadphoneEffects.ANC_LEVEL, HeadphoneEffects.worldFactor(), 1e-4f);
        // In talk-through a locational sound passes unchanged while the world factor stays faded.
        assertArrayEquals(VOICE, VoiceChatHost.postClientSound(new VoiceChatHost.LocationalSound(VOICE.clone())));
        ClientHost.click("ANC: Talk-through");
        Launcher.tick(8);
        assertEquals(1f, HeadphoneEffects.worldFactor(), "noise cancelling off brings the world back");
        ClientHost.close();

        // Bob's MP3 player (headphones by default) puts the headphones layer on him.
        String layer = "entity_cutout_no_cull[voicespeakers:textures/entity/headphones.png]";
        var bob = Host.join("Bob", 2.5, 0, 2.5);
        Launcher.tick(1);
        // FRAME is keyed by layer name; the layer is absent while Bob holds nothing.
        assertFalse(BufferBuilder.FRAME.containsKey(layer));
        Host.give(bob, InteractionHand.MAIN_HAND, new ItemStack(ModRegistry.MP3_PLAYER.get()));
        Launcher.tick(2);
        assertFalse(BufferBuilder.FRAME.getOrDefault(layer, List.of()).isEmpty(), BufferBuilder.FRAME.keySet().toString());
    }
}
