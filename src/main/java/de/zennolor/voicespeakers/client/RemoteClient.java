/*
 * Client-side control of a handheld remote paired to a light controller: it turns key input into
 * LightControllerC2S messages for the server, predicts held effects locally in LightStateCache,
 * keeps per-user settings in a properties file and draws a HUD. Each client tick, tick handles
 * preset slots, next, tap tempo, tempo nudges and the periodic re-sending of holds. Each render
 * frame, frame finds hold-key press and release edges and sets the *WasDown flags that tick later
 * reads. Controller info arrives through onInfo and feeds the preset names and active preset used
 * by fire and the HUD. Settings load lazily on first access and persist only when save is called.
 */
package de.zennolor.voicespeakers.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.zennolor.voicespeakers.VoiceSpeakers;
import de.zennolor.voicespeakers.audio.LightStateCache;
import de.zennolor.voicespeakers.item.DjRemoteItem;
import de.zennolor.voicespeakers.network.LightControllerC2S;
import de.zennolor.voicespeakers.network.LightControllerInfoS2C;
import de.zennolor.voicespeakers.network.Net;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/** Everything about the DJ Remote that only runs on the client side. */
public final class RemoteClient {

	/**
	 * Sizes PRESET_KEYS and slotPreset, and matches the eight hotbar key mappings polled by index
	 * in tick.
	 */
	public static final int SLOTS = 8;

	/**
	 * Translation key of the controls category shared by every mapping in this class.
	 */
	public static final String CATEGORY = "key.categories.voicespeakers";

	/** The eight preset keys (unbound by default; the hotbar keys fire the same slots). */
	public static final KeyMapping[] PRESET_KEYS = new KeyMapping[SLOTS];

	/** Held keys: while held they black out / turn on the strobe. */
	public static final KeyMapping BLACKOUT = new KeyMapping("key.voicespeakers.dj_blackout",
			KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_Z,
			CATEGORY);
	/**
	 * Held: strobe, sent as HOLD index 1.
	 */
	public static final KeyMapping STROBE = new KeyMapping("key.voicespeakers.dj_strobe",
			KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_X,
			CATEGORY);
	/** Fires the next preset in the list — a plain press. */
	public static final KeyMapping NEXT = new KeyMapping("key.voicespeakers.dj_next",
			KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_C,
			CATEGORY);
	/** Held: flash. Defaults: Z blackout, X strobe, C next, R flash, G fog, B burst, T tap-tempo,
	 *  arrow down/up tempo. */
	public static final KeyMapping FLASH = new KeyMapping("key.voicespeakers.dj_flash",
			KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, org.lwjgl.glfw.GLFW.GLFW_KEY_R,
			CATEGORY);
	/**
	 * Held: fog, sent as HOLD index 4.
	 */
	public static final KeyMapping FOG = new KeyMapping("key.voicespeakers.dj_fog",
			KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
			org.lwjgl.glfw.GLFW.GLFW_KEY_G, CATEGORY);
	/** Held: a fog burst. */
	public static final KeyMapping BURST = new KeyMapping("key.voicespeakers.dj_fog_burst",
			KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
			org.lwjgl.glfw.GLFW.GLFW_KEY_B, CATEGORY);
	/**
	 * A press counts a tap for tap tempo, and holding it past one second turns tap tempo off; both
	 * are handled by polling in tick.
	 */
	public static final KeyMapping TAP = new KeyMapping("key.voicespeakers.dj_tap",
			KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
			org.lwjgl.glfw.GLFW.GLFW_KEY_T, CATEGORY);
	/** Held: nudges the tap BPM down/up. */
	public static final KeyMapping TEMPO_DOWN = new KeyMapping("key.voicespeakers.dj_tempo_down",
			KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
			org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN, CATEGORY);
	/**
	 * Paired with TEMPO_DOWN; it only acts while exactly one of the two is held.
	 */
	public static final KeyMapping TEMPO_UP = new KeyMapping("key.voicespeakers.dj_tempo_up",
			KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
			org.lwjgl.glfw.GLFW.GLFW_KEY_UP, CATEGORY);

	/** Which hand the remote answers to. */
	public static final int HAND_MAIN = 0;
	/**
	 * With HAND_MAIN only the main hand is checked, with HAND_OFF only the off hand, and with
	 * HAND_BOTH the main hand is checked first.
	 */
	public static final int HAND_OFF = 1;
	/**
	 * Default hand setting, also the upper bound load clamps to.
	 */
	public static final int HAND_BOTH = 2;

	/**
	 * Maps each slot to a preset index: a value of 0 or more picks from presetNames, -1 means no
	 * preset and -2 means the next preset. The defaults map each slot to the preset with the same
	 * index.
	 */
	private static final int[] slotPreset = {0, 1, 2, 3, 4, 5, 6, 7};
	private static int hand = HAND_BOTH;
	private static boolean hud = true;
	/**
	 * Set before the file is read, so a missing or unreadable file is tried only once per session.
	 */
	private static boolean loaded;

	/** Last info received from the paired controller (preset list, channel). */
	@Nullable private static LightControllerInfoS2C info;

	/**
	 * Counts only the ticks in which the remote is active; it drives the 40-tick refresh and the
	 * 4-tick hold repeat.
	 */
	private static int ticks;
	/**
	 * Edge detection for NEXT, so that holding it fires only once.
	 */
	private static boolean nextWasDown;
	private static boolean tapWasDown;
	/**
	 * Consecutive ticks with exactly one tempo key held; it resets to 0 when neither or both are
	 * held.
	 */
	private static int tempoHeld;
	/**
	 * Time of the current TAP press; tick compares against it to detect the one-second hold.
	 */
	private static long tapDownAt;
	/**
	 * Ensures a single long TAP hold switches tap tempo off only once.
	 */
	private static boolean tapCleared;

	// Tap tempo: timestamps of the last presses.
	private static final long[] taps = new long[8];
	/**
	 * Taps in the current run, not capped; positions in taps are taken modulo its length, making
	 * it a ring of the last eight.
	 */
	private static int tapCount;
	/**
	 * A whole-number BPM, because tapped rounds before storing.
	 */
	private static float tapBpm;

	// Held keys: their state is re-sent every few ticks while held.
	private static boolean blackoutWasDown;
	/**
	 * These flags are written in frame and read in tick for the 4-tick repeat.
	 */
	private static boolean strobeWasDown;
	/**
	 * Controller the current hold flags were sent to, so frame can release them there when the
	 * pairing changes.
	 */
	@Nullable private static BlockPos holdPos;
	private static boolean flashWasDown;
	private static boolean fogWasDown;
	private static boolean burstWasDown;

	static {
		// Key code -1 leaves every preset key unbound; the hotbar keys still fire the slots.
		for (int i = 0; i < SLOTS; i++) {
			PRESET_KEYS[i] = new KeyMapping("key.voicespeakers.dj_preset_" + (i + 1),
					KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, -1, CATEGORY);
		}
	}

	/**
	 * Holds only static state; it is never instantiated.
	 */
	private RemoteClient() {
	}

	/**
	 * Registers the eight preset keys and the nine DJ keys; a mapping left out here would not be
	 * registered with the game.
	 */
	public static void registerKeys(RegisterKeyMappingsEvent event) {
		for (KeyMapping key : PRESET_KEYS) {
			event.register(key);
		}
		event.register(BLACKOUT);
		event.register(STROBE);
		event.register(NEXT);
		event.register(TAP);
		event.register(FLASH);
		event.register(FOG);
		event.register(BURST);
		event.register(TEMPO_DOWN);
		event.register(TEMPO_UP);
	}

	private static java.nio.file.Path file() {
		return FMLPaths.CONFIGDIR.get().resolve("voicespeakers-remote.properties");
	}

	/**
	 * A missing file keeps the defaults. A parse error stops reading partway, so slots read before
	 * the bad entry keep their new values and the rest stay as they were.
	 */
	private static void load() {
		if (loaded) {
			return;
		}
		loaded = true;
		java.nio.file.Path file = file();
		if (!java.nio.file.Files.exists(file)) {
			return;
		}
		java.util.Properties props = new java.util.Properties();
		try (java.io.Reader reader = java.nio.file.Files.newBufferedReader(file)) {
			props.load(reader);
			for (int i = 0; i < SLOTS; i++) {
				slotPreset[i] = Integer.parseInt(props.getProperty("slot" + i, Integer.toString(i)));
			}
			// Clamps the hand to 0..2, so for example "5" becomes HAND_BOTH and "-1" becomes
			// HAND_MAIN.
			hand = Math.max(HAND_MAIN, Math.min(HAND_BOTH, Integer.parseInt(props.getProperty("hand", "2"))));
			hud = Boolean.parseBoolean(props.getProperty("hud", "true"));
		} catch (Exception e) {
			VoiceSpeakers.LOGGER.warn("Could not read {}", file, e);
		}
	}

	/**
	 * Overwrites the file with all eight slots plus hand and hud. The setters below change only
	 * memory, so callers must call this to keep a change, and write failures are only logged.
	 */
	public static void save() {
		java.util.Properties props = new java.util.Properties();
		for (int i = 0; i < SLOTS; i++) {
			props.setProperty("slot" + i, Integer.toString(slotPreset[i]));
		}
		props.setProperty("hand", Integer.toString(hand));
		props.setProperty("hud", Boolean.toString(hud));
		try (java.io.Writer writer = java.nio.file.Files.newBufferedWriter(file())) {
			props.store(writer, "Voice Speakers - DJ Remote");
		} catch (Exception e) {
			VoiceSpeakers.LOGGER.warn("Could not save the DJ Remote settings", e);
		}
	}

	public static int slotPreset(int slot) {
		load();
		// Calls load first, so the file's values are in place on first use; slot must be 0..7.
		return slotPreset[slot];
	}

	public static void setSlotPreset(int slot, int preset) {
		load();
		slotPreset[slot] = preset;
	}

	public static int hand() {
		load();
		return hand;
	}

	public static void setHand(int newHand) {
		load();
		hand = newHand;
	}

	public static boolean hud() {
		load();
		return hud;
	}

	public static void setHud(boolean on) {
		load();
		hud = on;
	}

	// === Controller info

	@Nullable
	public static LightControllerInfoS2C info() {
		return info;
	}

	public static void onInfo(LightControllerInfoS2C msg) {
		info = msg;
	}

	/**
	 * Reads the "List" entries of the last info's presets tag in order, so a name's position is
	 * the preset index used by PRESET_FIRE. The list is empty when no info has arrived.
	 */
	public static java.util.List<String> presetNames() {
		java.util.List<String> names = new java.util.ArrayList<>();
		if (info != null) {
			// 10 = compound tag type
			ListTag list = info.presets().m_128437_("List", 10);
			for (int i = 0; i < list.size(); i++) {
				names.add(list.m_128728_(i).m_128461_("Name"));
			}
		}
		return names;
	}

	public static int activePreset() {
		// Returns -1 when no info has arrived or the presets tag has no "Active" entry.
		return info != null && info.presets().m_128441_("Active") ? info.presets().m_128451_("Active") : -1;
	}

	// === Hand / keys

	/** The stack the remote should answer from, according to the hand setting. */
	public static ItemStack heldRemote(Minecraft mc) {
		// Without a player there is no hand to read, so an empty stack is returned and load is not
		// yet triggered.
		if (mc.f_91074_ == null) {
			return ItemStack.f_41583_;
		}
		load();
		// The main hand is checked first, so with HAND_BOTH and a remote in each hand the
		// main-hand one answers.
		if (hand != HAND_OFF && mc.f_91074_.m_21205_().m_41720_() instanceof DjRemoteItem) {
			return mc.f_91074_.m_21205_();
		}
		if (hand != HAND_MAIN && mc.f_91074_.m_21206_().m_41720_() instanceof DjRemoteItem) {
			return mc.f_91074_.m_21206_();
		}
		return ItemStack.f_41583_;
	}

	/** Last tap-tempo BPM (0 = tap tempo off). */
	public static float tapBpm() {
		return tapBpm;
	}

	/** Tap tempo: averages the last taps that came less than 2 s apart; from three taps on, the
	 *  BPM is sent to the server. */
	private static void tapped(BlockPos pos) {
		// For example, taps at 0, 0.5 and 1.0 s give n = 3, first = 0 and seconds = 1.0 / 2 = 0.5,
		// so tapBpm = 120 and 1200 is sent.
		long now = System.nanoTime();
		// A gap of more than 2 s since the previous tap starts a new run from zero.
		if (tapCount > 0 && now - taps[(tapCount - 1) % taps.length] > 2_000_000_000L) {
			tapCount = 0;
		}
		taps[tapCount % taps.length] = now;
		tapCount++;
		// Past eight taps only the newest eight count. With tapCount 10, n = 8 and the oldest is
		// read at (10 - 8) % 8 = 2, the slot holding the third tap.
		int n = Math.min(tapCount, taps.length);
		if (n >= 3) {
			long first = taps[(tapCount - n) % taps.length];
			double seconds = (now - first) / 1e9 / (n - 1);
			tapBpm = Math.round(60.0 / seconds);
			// The BPM is sent in tenths, so 120 becomes 1200.
			send(pos, LightControllerC2S.Action.TAP, Math.round(tapBpm * 10), 0);
		}
	}

	/**
	 * Bound keyboard keys are polled directly against the window; other keys, and keys with a
	 * negative code, fall back to the mapping's own state call.
	 */
	private static boolean down(Minecraft mc, KeyMapping key) {
		InputConstants.Key k = key.getKey();
		if (k.m_84868_() == InputConstants.Type.KEYSYM && k.m_84873_() >= 0) {
			return InputConstants.m_84830_(mc.m_91268_().m_85439_(), k.m_84873_());
		}
		return key.m_90857_();
	}

	// === Tick / frame

	public static void tick(Minecraft mc) {
		ItemStack remote = heldRemote(mc);
		BlockPos pos = remote.m_41619_() ? null : DjRemoteItem.pairedTo(remote);
		// No remote, or no paired controller, or a screen is open:
		// hand the keys back to the game.
		if (pos == null || mc.f_91080_ != null || mc.f_91074_ == null) {
			// Pending clicks on the preset keys are drained so they don't fire all at once when
			// the remote becomes active again. Hotbar keys are left to the game here.
			for (KeyMapping key : PRESET_KEYS) {
				while (key.m_90859_()) {
				}
			}
			// Resets edge detection, so a key still held on return counts as a new press.
			tapWasDown = false;
			nextWasDown = false;
			return;
		}

		ticks++;

		// Ask for fresh controller info when it's missing, belongs to another controller, or every 40 ticks.
		if (info == null || !info.pos().equals(pos) || ticks % 40 == 0) {
			send(pos, LightControllerC2S.Action.REFRESH, 0, 0);
		}

		// Preset keys: the hotbar key and the own preset key of a slot both fire its preset,
		// once per tick however many clicks came in.
		for (int i = 0; i < SLOTS; i++) {
			int presses = 0;
			// The hotbar key and the preset key of a slot feed one count, and only whether it is
			// above zero matters.
			while (mc.f_91066_.f_92056_[i].m_90859_()) {
				presses++;
			}
			while (PRESET_KEYS[i].m_90859_()) {
				presses++;
			}
			if (presses > 0) {
				fire(mc, pos, i);
			}
		}
		// Next preset: fires once per press.
		boolean next = down(mc, NEXT);
		if (next && !nextWasDown) {
			// Index -2 is the same "next preset" value a slot can hold.
			send(pos, LightControllerC2S.Action.PRESET_FIRE, -2, 0);
			// Clear the local flash prediction right away.
			LightStateCache.setLocalFlash(pos.m_121878_(), false, false);
		}
		nextWasDown = next;
		// Tap tempo: polls the key state so a long hold can be told apart from a tap.
		boolean tap = down(mc, TAP);
		if (tap && !tapWasDown) {
			tapDownAt = System.nanoTime();
			tapCleared = false;
			tapped(pos);
		} else if (tap && !tapCleared && System.nanoTime() - tapDownAt > 1_000_000_000L) {
			// Held for a second — switch tap tempo off and go back to the detected beat.
			tapCleared = true;
			tapCount = 0;
			tapBpm = 0;
			send(pos, LightControllerC2S.Action.TAP, 0, 0);
			mc.f_91074_.m_5661_(net.minecraft.network.chat.Component.m_237113_(
					"Tap tempo off - back to the detected beat"), true);
		}
		tapWasDown = tap;
		// Tempo nudge: one step at once, then repeating every 3 ticks after a short hold.
		boolean up = down(mc, TEMPO_UP);
		boolean downKey = down(mc, TEMPO_DOWN);
		if (up != downKey) {
			tempoHeld++;
			// With UP held, steps go out on held ticks 1, 9, 12, 15 and so on, each sending +10
			// (or -10 for DOWN).
			if (tempoHeld == 1 || tempoHeld > 8 && tempoHeld % 3 == 0) {
				send(pos, LightControllerC2S.Action.TAP_ADJUST, up ? 10 : -10, 0);
			}
		} else {
			tempoHeld = 0;
		}
		// These keys are read by polling, so queued clicks are thrown away to keep them from
		// building up.
		while (TEMPO_UP.m_90859_()) {
		}
		while (TEMPO_DOWN.m_90859_()) {
		}
		while (TAP.m_90859_()) {
		}
		while (NEXT.m_90859_()) {
		}
		// Held keys: repeat the hold every 4 ticks while the key stays down.
		if (blackoutWasDown && ticks % 4 == 0) {
			send(pos, LightControllerC2S.Action.HOLD, 0, 6);
		}
		if (strobeWasDown && ticks % 4 == 0) {
			send(pos, LightControllerC2S.Action.HOLD, 1, 6);
		}
		if (flashWasDown && ticks % 4 == 0) {
			send(pos, LightControllerC2S.Action.HOLD, 2, 6);
		}
		if (fogWasDown && ticks % 4 == 0) {
			send(pos, LightControllerC2S.Action.HOLD, 4, 6);
		}
		if (burstWasDown && ticks % 4 == 0) {
			send(pos, LightControllerC2S.Action.HOLD, 5, 6);
		}
	}

	/** Held keys (blackout, strobe, flash, fog, burst), polled every frame: sends a HOLD when a key
	 *  goes down or up and predicts the result locally. */
	public static void frame(TickEvent.RenderTickEvent event) {
		if (event.phase != TickEvent.Phase.START) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		ItemStack remote = mc.f_91074_ == null ? ItemStack.f_41583_ : heldRemote(mc);
		BlockPos pos = remote.m_41619_() ? null : DjRemoteItem.pairedTo(remote);
		boolean active = pos != null && mc.f_91080_ == null;
		boolean blackout = active && down(mc, BLACKOUT);
		boolean strobe = active && down(mc, STROBE);
		boolean flash = active && down(mc, FLASH);
		boolean fog = active && down(mc, FOG);
		boolean burst = active && down(mc, BURST);
		// On switching to a different controller (or none), release the holds at the old one
		// and drop the local prediction there.
		if (holdPos != null && !holdPos.equals(pos)) {
			if (blackoutWasDown) {
				send(holdPos, LightControllerC2S.Action.HOLD, 0, 0);
			}
			if (strobeWasDown) {
				send(holdPos, LightControllerC2S.Action.HOLD, 1, 0);
			}
			if (flashWasDown) {
				send(holdPos, LightControllerC2S.Action.HOLD, 2, 0);
			}
			if (fogWasDown) {
				send(holdPos, LightControllerC2S.Action.HOLD, 4, 0);
			}
			if (burstWasDown) {
				send(holdPos, LightControllerC2S.Action.HOLD, 5, 0);
			}
			LightStateCache.setLocalBurst(holdPos.m_121878_(), false);
			LightStateCache.setLocalHold(holdPos.m_121878_(), false, false);
			LightStateCache.setLocalFlash(holdPos.m_121878_(), false, false);
			LightStateCache.setLocalFog(holdPos.m_121878_(), false);
			fogWasDown = burstWasDown = flashWasDown = strobeWasDown = blackoutWasDown = false;
		}
		holdPos = pos;
		if (pos == null) {
			return;
		}
		// Only changes are sent, so a steady hold costs nothing per frame; tick handles the
		// keep-alive.
		if (blackout != blackoutWasDown) {
			send(pos, LightControllerC2S.Action.HOLD, 0, blackout ? 6 : 0);
		}
		if (strobe != strobeWasDown) {
			send(pos, LightControllerC2S.Action.HOLD, 1, strobe ? 6 : 0);
		}
		// Predict the hold locally too, so it shows before the server's update arrives.
		if (blackout != blackoutWasDown || strobe != strobeWasDown) {
			// Both flags are passed together, because the local hold state covers blackout and
			// strobe at once.
			LightStateCache.setLocalHold(pos.m_121878_(), blackout, strobe);
		}
		// A starting blackout clears the local flash.
		if (blackout && !blackoutWasDown) {
			LightStateCache.setLocalFlash(pos.m_121878_(), false, false);
		}
		if (flash != flashWasDown) {
			send(pos, LightControllerC2S.Action.HOLD, 2, flash ? 6 : 0);
			// On release, a HOLD with index 3 and bars 1 is sent after the index-2 release.
			if (!flash) {
				send(pos, LightControllerC2S.Action.HOLD, 3, 1);
			}
			// Predict the flash locally so it shows this frame.
			LightStateCache.setLocalFlash(pos.m_121878_(), flash, !flash);
		}
		// Fog and burst: a HOLD on press and on release, predicted locally.
		if (fog != fogWasDown) {
			send(pos, LightControllerC2S.Action.HOLD, 4, fog ? 6 : 0);
			LightStateCache.setLocalFog(pos.m_121878_(), fog);
		}
		// The flags are updated only after the edge checks, and tick reads these values for its
		// repeat.
		fogWasDown = fog;
		if (burst != burstWasDown) {
			send(pos, LightControllerC2S.Action.HOLD, 5, burst ? 6 : 0);
			LightStateCache.setLocalBurst(pos.m_121878_(), burst);
		}
		burstWasDown = burst;
		flashWasDown = flash;
		blackoutWasDown = blackout;
		strobeWasDown = strobe;
	}

	/**
	 * A slot value of -1 only shows a message. An index past the received list also only shows a
	 * message, and that includes index 0 while no info has arrived. Other negative values, such as
	 * -2, are sent as they are and show no name.
	 */
	private static void fire(Minecraft mc, BlockPos pos, int slot) {
		int preset = slotPreset(slot);
		java.util.List<String> names = presetNames();
		if (preset == -1) {
			mc.f_91074_.m_5661_(net.minecraft.network.chat.Component.m_237113_(
					"Key " + (slot + 1) + " has no preset (right-click the remote to set it)"), true);
			return;
		}
		if (preset >= 0 && preset >= names.size()) {
			mc.f_91074_.m_5661_(net.minecraft.network.chat.Component.m_237113_(names.isEmpty()
					? "No presets yet - save one in the Light Controller (Presets tab)"
					: "Preset " + (preset + 1) + " doesn't exist yet"), true);
			return;
		}
		send(pos, LightControllerC2S.Action.PRESET_FIRE, preset, 0);
		// Clear the local flash prediction right away.
		LightStateCache.setLocalFlash(pos.m_121878_(), false, false);
		if (preset >= 0) {
			mc.f_91074_.m_5661_(net.minecraft.network.chat.Component.m_237113_("▶ " + names.get(preset)), true);
		}
	}

	/**
	 * Every message from this class goes through here, with an empty string for the text field.
	 */
	private static void send(BlockPos pos, LightControllerC2S.Action action, int index, int bars) {
		Net.CHANNEL.sendToServer(LightControllerC2S.of(pos, action, index, bars, ""));
	}

	// === Menu

	/** Opens the remote screen and asks for fresh controller info. */
	public static void openMenu(ItemStack stack) {
		Minecraft mc = Minecraft.m_91087_();
		// The screen opens even when the stack is unpaired, with a null position, and a refresh is
		// only requested when paired.
		BlockPos pos = DjRemoteItem.pairedTo(stack);
		if (pos != null) {
			send(pos, LightControllerC2S.Action.REFRESH, 0, 0);
		}
		mc.m_91152_(new RemoteScreen(pos));
	}

	// === HUD

	public static void renderHud(net.minecraftforge.client.event.RenderGuiEvent.Post event) {
		Minecraft mc = Minecraft.m_91087_();
		// Drawing is skipped when the options flag checked first is set, a screen is open, or the
		// HUD setting is off.
		if (mc.f_91066_.f_92062_ || mc.f_91080_ != null || !hud()) {
			return;
		}
		ItemStack remote = heldRemote(mc);
		if (remote.m_41619_()) {
			return;
		}
		GuiGraphics graphics = event.getGuiGraphics();
		Font font = mc.f_91062_;
		BlockPos pos = DjRemoteItem.pairedTo(remote);
		if (pos == null) {
			String text = "DJ Remote: not paired - Shift + right-click a Light Controller";
			// The box spans from x 6 to the text width plus 18, giving the text at x 12 a 6-pixel
			// margin on each side.
			graphics.m_280509_(6, 6, 18 + font.m_92895_(text), 22, 0xC00E0E12);
			graphics.m_280056_(font, text, 12, 10, 0xFFAA00, false);
			return;
		}

		LightStateCache.State state = LightStateCache.get(pos.m_121878_());
		// The channel name is used only when the info belongs to this controller, because info may
		// still be from a previous pairing.
		String channel = info != null && info.pos().equals(pos) ? info.channel() : "";
		String top = (channel.isEmpty() ? "Light Controller" : channel)
				+ (state != null && state.tapped() ? " · " + Math.round(state.bpm()) + " BPM (TAP)"
						: state != null && state.live() ? " · " + Math.round(state.bpm()) + " BPM" : " · no music");
		java.util.List<String> names = presetNames();
		int active = activePreset();
		String current = active >= 0 && active < names.size()
				? "▶ " + names.get(active)
				: names.isEmpty() ? "No presets yet (Light Controller > Presets)" : "▶ (no preset)";
		StringBuilder keys = new StringBuilder();
		// Only slots holding an existing preset index or -2 are listed; slots with -1 or an index
		// out of range are left out.
		for (int i = 0; i < SLOTS; i++) {
			int p = slotPreset[i];
			if (p >= 0 && p < names.size()) {
				keys.append(i + 1).append(' ').append(InputScreen.clip(font, names.get(p), 50)).append("  ");
			} else if (p == -2) {
				keys.append(i + 1).append(" next  ");
			}
		}
		String holds = BLACKOUT.m_90863_().getString() + " blackout  "
				+ STROBE.m_90863_().getString() + " strobe  "
				+ NEXT.m_90863_().getString() + " next  "
				+ FLASH.m_90863_().getString() + " flash  "
				+ FOG.m_90863_().getString() + " fog  "
				+ BURST.m_90863_().getString() + " burst  "
				+ TAP.m_90863_().getString() + " tap (hold: off)  "
				+ TEMPO_DOWN.m_90863_().getString() + "/"
				+ TEMPO_UP.m_90863_().getString() + " BPM -/+";
		// The box is the widest of the four lines plus 12 for padding.
		int width = Math.max(Math.max(font.m_92895_(top), font.m_92895_(current)),
				Math.max(font.m_92895_(keys.toString()), font.m_92895_(holds))) + 12;
		// Lines sit 12 pixels apart from y 10, so dropping the keys line shrinks the box from 58
		// to 46.
		int height = keys.length() > 0 ? 58 : 46;
		graphics.m_280509_(6, 6, 6 + width, 6 + height, 0xC00E0E12);
		graphics.m_280056_(font, top, 12, 10, 0xA0A0A0, false);
		graphics.m_280056_(font, current, 12, 22, 0x8FE3DA, false);
		int y = 34;
		if (keys.length() > 0) {
			graphics.m_280056_(font, keys.toString(), 12, y, 0xC8C8CF, false);
			y += 12;
		}
		graphics.m_280056_(font, holds, 12, y, 0x808088, false);
	}

	/** A new, empty tag. */
	public static CompoundTag emptyTag() {
		return new CompoundTag();
	}
}
