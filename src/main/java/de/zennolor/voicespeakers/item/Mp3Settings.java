/*
 * A value record for the MP3 player settings, kept in one "Mp3" compound on the stack. read fills
 * missing keys from DEFAULT, and write replaces the whole compound. held searches a player's hands
 * and hotbar for the first switched-on player. Every instance, including those built by read,
 * passes through the clamping constructor.
 */
package de.zennolor.voicespeakers.item;

import de.zennolor.voicespeakers.block.SpeakerBlockEntity;
import de.zennolor.voicespeakers.registry.ModRegistry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * An MP3 player's settings, read from / written to the item stack's NBT under
 * "Mp3".
 */
public record Mp3Settings(boolean on, boolean headphones, int volume, int range,
                          boolean channelEnabled, String channel, boolean noiseCancelling,
                          boolean hearVoices) {

	public static final int MIN_RANGE = 1;
	public static final int MAX_RANGE = 16;
	public static final Mp3Settings DEFAULT = new Mp3Settings(true, true, 70, 8, false, "", false, false);

	/**
	 * Values are clamped on every construction: volume 150 becomes 100, range 0 becomes 1, and
	 * range 40 becomes 16. The channel goes through SpeakerBlockEntity.cleanName.
	 */
	public Mp3Settings {
		volume = Math.max(0, Math.min(100, volume));
		range = Math.max(MIN_RANGE, Math.min(MAX_RANGE, range));
		channel = SpeakerBlockEntity.cleanName(channel);
	}

	public static boolean isMp3(ItemStack stack) {
		return !stack.m_41619_() && stack.m_150930_(ModRegistry.MP3_PLAYER.get());
	}

	public static Mp3Settings read(ItemStack stack) {
		var tag = stack.m_41783_();
		if (tag == null || !tag.m_128441_("Mp3"))
			return DEFAULT;
		var nbt = tag.m_128469_("Mp3");
		// A missing On counts as on, and any Mode other than "speaker", an absent one included,
		// means headphones. Volume and Range fall back to 70 and 8 only when their keys are
		// absent.
		return new Mp3Settings(
				!nbt.m_128441_("On") || nbt.m_128471_("On"),
				!"speaker".equals(nbt.m_128461_("Mode")),
				nbt.m_128441_("Volume") ? nbt.m_128451_("Volume") : DEFAULT.volume,
				nbt.m_128441_("Range") ? nbt.m_128451_("Range") : DEFAULT.range,
				nbt.m_128471_("ChannelEnabled"),
				nbt.m_128461_("Channel"),
				nbt.m_128471_("NoiseCancelling"),
				nbt.m_128471_("HearVoices"));
	}

	public void write(ItemStack stack) {
		var nbt = new CompoundTag();
		nbt.m_128379_("On", on);
		nbt.m_128359_("Mode", headphones ? "headphones" : "speaker");
		nbt.m_128405_("Volume", volume);
		nbt.m_128405_("Range", range);
		nbt.m_128379_("ChannelEnabled", channelEnabled);
		nbt.m_128359_("Channel", channel);
		nbt.m_128379_("NoiseCancelling", noiseCancelling);
		nbt.m_128379_("HearVoices", hearVoices);
		stack.m_41784_().m_128365_("Mp3", nbt);
	}

	/**
	 * The settings of the first switched-on MP3 player in the main hand,
	 * offhand or hotbar, or null if there is none.
	 */
	@Nullable
	public static Mp3Settings held(Player player) {
		Mp3Settings found = active(player.m_21205_());
		if (found == null)
			found = active(player.m_21206_());
		// The search goes main hand, then offhand, then hotbar slots 0 to 8, and the loop stops as
		// soon as one is found.
		for (int slot = 0; found == null && slot < 9; slot++)
			found = active(player.m_150109_().m_8020_(slot));
		return found;
	}

	@Nullable
	private static Mp3Settings active(ItemStack stack) {
		if (!isMp3(stack))
			return null;
		Mp3Settings settings = read(stack);
		// A switched-off player is skipped, so a later switched-on one can still be found.
		return settings.on() ? settings : null;
	}
}
