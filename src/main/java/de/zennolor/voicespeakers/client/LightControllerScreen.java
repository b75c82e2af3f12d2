/*
 * Builds a four-tab client screen around one server snapshot, info, which update replaces as a
 * whole whenever the server answers. m_7856_ creates each tab's widgets, and every widget whose
 * text or active flag depends on the snapshot registers a Runnable in refreshers, so refresh can
 * re-derive everything shown from info and analysis after any change. Button clicks never touch
 * info; they send LightControllerC2S actions and the result comes back in the next snapshot. The
 * analysis settings are the only values edited locally, and they go to the server in a delayed
 * packet. m_86600_ drives the timing: the delayed analysis send, a poll every 40 ticks and closing
 * the screen when the player leaves range.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.audio.LightAnalysis;
import de.zennolor.voicespeakers.audio.LightStateCache;
import de.zennolor.voicespeakers.block.BeatDetectorBlockEntity;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;
import de.zennolor.voicespeakers.network.ControllerGroupC2S;
import de.zennolor.voicespeakers.network.LightControllerC2S;
import de.zennolor.voicespeakers.network.LightControllerInfoS2C;
import de.zennolor.voicespeakers.network.Net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The controller GUI: its network's lights in groups, the audio analysis, presets
 * (including automatic triggers) and translators. Settings travel via {@link LightControllerC2S};
 * {@link LightControllerInfoS2C} brings fresh state, so the screen re-reads state
 * instead of mutating it blindly.
 */
public class LightControllerScreen extends Screen {

    /**
     * Total pixel width of the layout; every tab places its widgets relative to left and this
     * width.
     */
    private static final int WIDTH = 380;
    /**
     * Tab captions, in the order used by the switches in m_7856_ and m_88315_: index 0 is the
     * group panel and any index from 3 up falls through to the translator tab.
     */
    private static final String[] TABS = {"Lights", "Audio", "Presets", "Translators"};
    /**
     * Static, so the last chosen tab carries over to later instances of this screen, not only to
     * rebuilds of this one.
     */
    private static int tab = 0;

    /**
     * Latest server snapshot; update replaces it and nothing here changes its contents.
     */
    private LightControllerInfoS2C info;
    /**
     * Local working copy of the analysis settings, edited directly by sliders and band buttons and
     * sent only while analysisDirty is set.
     */
    private LightAnalysis analysis;
    private int top;
    private int left;

    /**
     * Client ticks counted by m_86600_; the clock for the analysis delay, the 5-tick panel refresh
     * and the 40-tick poll.
     */
    private int ticks;

    /** Unsaved analysis edits, sent a few ticks after the last change or when the screen is removed. */
    private boolean analysisDirty;
    /**
     * Value of ticks at the last analysis edit; m_86600_ sends once more than 8 ticks have passed
     * since then.
     */
    private int lastAnalysisEdit;

    /** Page of the translator list (8 rows per page). */
    private int translatorPage;

    /** Preset row highlighted in the grid (target of the name-field buttons). */
    private int selectedPreset = -1;

    /**
     * Cap on stored presets, matching the 12 tiles built in initPresets; "Save look as new" goes
     * inactive once the list holds this many names.
     */
    private static final int PRESET_SLOTS = 12;
    /**
     * Set only while the Lights tab is built; m_7856_ clears it first, so it is null on every
     * other tab.
     */
    private GroupPanel panel;
    /**
     * Non-null only on the Presets tab, which the tile clicks and m_86600_ rely on.
     */
    private EditBox presetName;

    /**
     * Updaters registered by the current tab's widgets; cleared at each rebuild so widgets from a
     * previous tab are no longer updated.
     */
    private final List<Runnable> refreshers = new ArrayList<>();

    /**
     * analysis is loaded from the snapshot once here; later snapshots overwrite it only while no
     * local edit is pending.
     */
    public LightControllerScreen(LightControllerInfoS2C info) {
        super(Component.m_237113_("Light Controller"));
        this.info = info;
        this.analysis = LightAnalysis.load(info.analysis());
    }

    /** The controller this screen edits. */
    public BlockPos controllerPos() {
        return info.pos();
    }

    /** Server pushed fresh state; unsent analysis edits are kept. */
    public void update(LightControllerInfoS2C newInfo) {
        // Group count of the outgoing snapshot, read before info is replaced so the panel can
        // compare it with the new one.
        int groupsBefore = info.groupNames().length;
        this.info = newInfo;
        // A pending local edit is kept so a snapshot that predates it cannot snap the sliders
        // back; an edit at tick 100 survives a snapshot arriving at tick 104 and is sent at tick
        // 109.
        if (!analysisDirty) {
            this.analysis = LightAnalysis.load(newInfo.analysis());
        }
        if (panel != null) {
            panel.onUpdate(groupsBefore);
        }
        // Rewrites every label and active flag from the new info.
        refresh();
    }

    /**
     * Adapter through which the shared GroupPanel reads this controller's lights and groups; each
     * method reads the info field at call time, so the panel always sees the latest snapshot.
     */
    private final GroupPanel.Host host = new GroupPanel.Host() {
        @Override public BlockPos ownerPos() {
            return info.pos();
        }

        @Override public String[] groupNames() {
            return info.groupNames();
        }

        @Override public long[][] groupMembers() {
            return info.groupMembers();
        }

        @Override public long[] devices() {
            return info.lights();
        }

        @Override public boolean canEdit() {
            return info.canEdit();
        }

        // Builds the row text from the decoded position; when a PartyLightBlockEntity is loaded
        // there, its type and lowercased source label go in front of the coordinates, otherwise
        // the row is prefixed as not loaded.
        @Override public String rowText(long key) {
            BlockPos p = BlockPos.m_122022_(key);
            String where = p.m_123341_() + ", " + p.m_123342_() + ", " + p.m_123343_();
            if (f_96541_ != null && f_96541_.f_91073_ != null
                    && f_96541_.f_91073_.m_7702_(p) instanceof PartyLightBlockEntity light) {
                String type = switch (light.type()) {
                    case PAR -> "PAR";
                    case STROBE_BAR -> "Strobe";
                    case LED_PANEL -> "LED";
                    case LASER -> "Laser";
                    case FOG -> "Fog";
                };
                return type + " · " + light.getSource().label().toLowerCase(Locale.ROOT) + " · " + where;
            }
            return "(not loaded) " + where;
        }

        // Falls back to "Lights" when there is no client or level, or when
        // ControllerGroupC2S.kindOf gives null for the block entity at the key.
        @Override public String kind(long key) {
            if (f_96541_ != null && f_96541_.f_91073_ != null) {
                String kind = ControllerGroupC2S.kindOf(
                        f_96541_.f_91073_.m_7702_(BlockPos.m_122022_(key)));
                if (kind != null) {
                    return kind;
                }
            }
            return "Lights";
        }

        @Override public void edit(List<BlockPos> targets) {
            openLightEditor(targets);
        }

        @Override public String noun() {
            return "lights";
        }

        @Override public boolean hasPower() {
            return true;
        }

        // A missing client or level also counts as on, so the result is false only for a loaded
        // light that reports itself disabled.
        @Override public boolean isOn(long key) {
            // Unloaded lights count as on.
            return f_96541_ == null || f_96541_.f_91073_ == null
                    || !(f_96541_.f_91073_.m_7702_(BlockPos.m_122022_(key))
                    instanceof PartyLightBlockEntity light) || light.isEnabled();
        }

        // Splits the keys into packets of at most 3000 under "Lights", each a POWER action
        // carrying 1 for on and 0 for off; 7000 keys go out as 3000, 3000 and 1000, and an empty
        // array sends nothing.
        @Override public void setOn(long[] keys, boolean on) {
            for (int start = 0; start < keys.length; start += 3000) {
                CompoundTag data = new CompoundTag();
                data.m_128388_("Lights", Arrays.copyOfRange(keys, start,
                        Math.min(keys.length, start + 3000)));
                Net.CHANNEL.sendToServer(new LightControllerC2S(info.pos(),
                        LightControllerC2S.Action.POWER, on ? 1 : 0, 0, "", data));
            }
        }
    };

    /**
     * Rebuilds every widget for the current tab from scratch; refreshers, panel and presetName are
     * reset first so nothing from the previous tab lingers.
     */
    @Override
    protected void m_7856_() {
        // Centres the 380-wide layout; a screen width of 480 gives left 50. top places the content
        // 128 pixels above the vertical middle.
        left = (f_96543_ - WIDTH) / 2;
        top = f_96544_ / 2 - 128;
        refreshers.clear();
        panel = null;
        presetName = null;

        // Four 92-wide buttons with 4-pixel gaps span 4*92 + 3*4 = 380, exactly WIDTH.
        int tabW = 92;
        List<Button> tabButtons = new ArrayList<>();
        for (int i = 0; i < TABS.length; i++) {
            final int t = i;
            tabButtons.add(m_142416_(Button.m_253074_(Component.m_237119_(),
                    b -> {
                        // Stores the new tab in the static field and calls m_232761_; since
                        // m_7856_ switches on tab, the rebuild creates that tab's widgets.
                        tab = t;
                        m_232761_();
                    }).m_252987_(left + i * (tabW + 4), top + 24, tabW, 20)
                    .m_253136_()));
        }
        // Lights and Translators captions carry counts, e.g. "Lights (12)"; the chosen tab is
        // drawn aqua and made inactive so it cannot be clicked again.
        refreshers.add(() -> {
            for (int i = 0; i < TABS.length; i++) {
                String text = TABS[i] + switch (i) {
                    case 0 -> " (" + info.lights().length + ")";
                    case 3 -> " (" + info.translators().length + ")";
                    default -> "";
                };
                tabButtons.get(i).m_93666_(i == tab
                        ? Component.m_237113_(text).m_130940_(ChatFormatting.AQUA)
                        : Component.m_237113_(text));
                tabButtons.get(i).f_93623_ = i != tab;
            }
        });

        switch (tab) {
            case 0 -> {
                // The panel hands each of its child widgets back through m_142416_, so they are
                // registered on this screen like the others.
                panel = new GroupPanel(host, f_96547_, left, top + 52, WIDTH);
                panel.init(child -> m_142416_(child));
            }
            case 1 -> initAudio();
            case 2 -> initPresets();
            default -> initTranslators();
        }

        // Done is added after the tab widgets on every tab, at the same spot.
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_())
                .m_252987_(left + WIDTH - 80, top + 248, 80, 20).m_253136_());
        // Fills all captions at once, since the buttons above were created with empty text.
        refresh();
    }

    // ------------------------------------------------------------------ Audio tab

    private void initAudio() {
        // Row positions on this tab: styles at top+64, sliders at top+98 and top+122, band borders
        // at top+152.
        int y = top + 64;
        // Style presets.
        LightAnalysis.Style[] styles = LightAnalysis.Style.values();
        int w = 92;
        List<Button> styleButtons = new ArrayList<>();
        for (int i = 0; i < styles.length; i++) {
            final LightAnalysis.Style style = styles[i];
            // Style buttons apply the style locally and send a STYLE action at once instead of
            // using the delayed analysis packet; they do not set analysisDirty.
            styleButtons.add(m_142416_(Button.m_253074_(
                    Component.m_237113_(style.label), b -> {
                        analysis.applyStyle(style);
                        Net.CHANNEL.sendToServer(LightControllerC2S.of(info.pos(),
                                LightControllerC2S.Action.STYLE, style.ordinal(), 0, ""));
                        m_232761_();
                    }).m_252987_(left + i * (w + 4), y, w, 20).m_253136_()));
        }
        // Marks the current style in aqua; all style buttons are inactive for a viewer without
        // edit rights.
        refreshers.add(() -> {
            for (int i = 0; i < styles.length; i++) {
                Button b = styleButtons.get(i);
                b.m_93666_(analysis.style == styles[i]
                        ? Component.m_237113_(styles[i].label).m_130940_(ChatFormatting.AQUA)
                        : Component.m_237113_(styles[i].label));
                b.f_93623_ = info.canEdit();
            }
        });

        // Two columns of (380 - 4) / 2 = 188 pixels with a 4-pixel gap between them.
        int half = (WIDTH - 4) / 2;
        y += 34;
        // Each slider turns its 0-100 value into a word near the ends: kick sensitivity 90 reads
        // "every kick", 20 reads "only hard kicks", 50 reads "50%".
        Slider kick = m_142416_(new Slider(left, y, half, "Kick sensitivity", analysis.kickSensitivity,
                v -> analysis.kickSensitivity = v,
                v -> v >= 85 ? "every kick" : v <= 30 ? "only hard kicks" : v + "%"));
        Slider fall = m_142416_(new Slider(left + half + 4, y, half, "Fall after a hit", analysis.fall,
                v -> analysis.fall = v,
                v -> v <= 15 ? "instant" : v >= 80 ? "slow fade" : v + "%"));

        y += 24;
        Slider dynamics = m_142416_(new Slider(left, y, half, "Dynamics", analysis.dynamics,
                v -> analysis.dynamics = v,
                v -> v <= 30 ? "soft" : v >= 75 ? "punchy" : v + "%"));
        // A snapshot that replaced analysis moves the sliders to its values.
        refreshers.add(() -> {
            kick.show(analysis.kickSensitivity);
            fall.show(analysis.fall);
            dynamics.show(analysis.dynamics);
        });

        // Octave band borders.
        y += 30;
        // The lows border and the mids border each get a < and > pair around a label button.
        m_142416_(Button.m_253074_(Component.m_237113_("<"),
                b -> band(true, -1)).m_252987_(left, y, 20, 20).m_253136_());
        // Label-only button with an empty action; the refresher below sets it inactive so it only
        // displays text.
        Button lowsLabel = m_142416_(Button.m_253074_(Component.m_237119_(), b -> { })
                .m_252987_(left + 22, y, half - 44, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"),
                b -> band(true, 1)).m_252987_(left + half - 20, y, 20, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("<"),
                b -> band(false, -1)).m_252987_(left + half + 4, y, 20, 20).m_253136_());
        Button midsLabel = m_142416_(Button.m_253074_(Component.m_237119_(), b -> { })
                .m_252987_(left + half + 26, y, half - 44, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_(">"),
                b -> band(false, 1)).m_252987_(left + WIDTH - 20, y, 20, 20).m_253136_());
        // Labels come from analysis.bandLabel over three ranges: 0 to lowsTo, lowsTo to midsTo,
        // and midsTo to 8.
        refreshers.add(() -> {
            lowsLabel.m_93666_(Component.m_237113_("Lows: "
                    + analysis.bandLabel(0, analysis.lowsTo) + " Hz"));
            midsLabel.m_93666_(Component.m_237113_("Mids: "
                    + analysis.bandLabel(analysis.lowsTo, analysis.midsTo)
                    + " · Highs: " + analysis.bandLabel(analysis.midsTo, 8)));
            lowsLabel.f_93623_ = false;
            midsLabel.f_93623_ = false;
        });
    }

    /**
     * Moves one band border by one step and calls analysis.sanitize before marking the edit, so
     * the labels drawn by refresh show the values after sanitize.
     */
    private void band(boolean lows, int dir) {
        if (lows) {
            analysis.lowsTo += dir;
        } else {
            analysis.midsTo += dir;
        }
        analysis.sanitize();
        analysisEdited();
        refresh();
    }

    /**
     * Restarts the delay window on every edit, so a run of quick edits is sent once, more than 8
     * ticks after the last one.
     */
    private void analysisEdited() {
        analysisDirty = true;
        lastAnalysisEdit = ticks;
    }

    /** Percent slider writing into the analysis settings. */
    private final class Slider extends AbstractSliderButton {
        private final String label;
        private final IntConsumer setter;
        private final IntFunction<String> text;

        Slider(int x, int y, int w, String label, int value, IntConsumer setter,
               IntFunction<String> text) {
            // Stores the percent as a fraction, so 73 becomes 0.73; m_5695_ is called right away
            // to set the first caption.
            super(x, y, w, 20, Component.m_237119_(), value / 100.0);
            this.label = label;
            this.setter = setter;
            this.text = text;
            m_5695_();
            // Inactive for viewers without edit rights.
            this.f_93623_ = info.canEdit();
        }

        private int intValue() {
            // Converts back with rounding, so 0.734 reads as 73 and both the caption and the
            // setter see whole percents.
            return (int) Math.round(f_93577_ * 100);
        }

        void show(int value) {
            f_93577_ = value / 100.0;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237113_(label + ": " + text.apply(intValue())));
        }

        @Override
        protected void m_5697_() {
            // Writes the new percent into analysis and marks it pending; the packet itself leaves
            // later from m_86600_.
            setter.accept(intValue());
            analysisEdited();
        }
    }

    // ------------------------------------------------------------------ Presets tab

    private List<String> presetNames() {
        // Reads each entry's Name under "List" in stored order, so position i in the result
        // matches the index used by preset actions and triggers.
        List<String> names = new ArrayList<>();
        ListTag list = info.presets().m_128437_("List", 10);
        for (int i = 0; i < list.size(); i++) {
            names.add(list.m_128728_(i).m_128461_("Name"));
        }
        return names;
    }

    /**
     * Every preset action has the same shape: controller position, action, one index and a text,
     * with the second number always 0.
     */
    private void presetAction(LightControllerC2S.Action action, int index, String text) {
        Net.CHANNEL.sendToServer(LightControllerC2S.of(info.pos(), action, index, 0, text));
    }

    private void initPresets() {
        int y = top + 56;
        int cols = 4;
        // Tile width is (380 - 12) / 4 = 92; tile i sits at column i % 4 and row i / 4, so tile 5
        // lands at left + 96, y + 22.
        int w = (WIDTH - (cols - 1) * 4) / cols;
        List<Button> tiles = new ArrayList<>();
        for (int i = 0; i < PRESET_SLOTS; i++) {
            final int index = i;
            tiles.add(m_142416_(Button.m_253074_(Component.m_237119_(),
                    b -> {
                        // Click selects and fires; the name field follows the selection,
                        // so renaming an existing preset is the same click + "Rename".
                        selectedPreset = index;
                        // The name is read from the current snapshot at click time, not from when
                        // the tile was built.
                        presetName.m_94144_(presetNames().get(index));
                        presetAction(LightControllerC2S.Action.PRESET_FIRE, index, "");
                        refresh();
                    }).m_252987_(left + (i % cols) * (w + 4), y + (i / cols) * 22, w, 20)
                    .m_253136_()));
        }
        // Name field + actions.
        int by = y + 3 * 22 + 6;
        // The name row sits at y + 72, below three tile rows of 22 pixels plus a 6-pixel gap.
        presetName = m_142416_(new EditBox(f_96547_, left + 1, by + 1, 118, 18,
                Component.m_237113_("Name")));
        // Limits typed names to 32 characters.
        presetName.m_94199_(32);
        presetName.m_257771_(Component.m_237113_("Preset name"));
        Button saveNew = m_142416_(Button.m_253074_(Component.m_237113_("Save look as new"),
                        b -> {
                            // Sends -1 as the slot, unlike Update which sends selectedPreset; the
                            // field is cleared right after sending, before any reply.
                            presetAction(LightControllerC2S.Action.PRESET_STORE, -1, presetName.m_94155_());
                            presetName.m_94144_("");
                        }).m_252987_(left + 124, by, 100, 20).m_253136_());
        Button overwrite = m_142416_(Button.m_253074_(Component.m_237113_("Update"),
                        b -> presetAction(LightControllerC2S.Action.PRESET_STORE,
                                selectedPreset, presetName.m_94155_()))
                .m_252987_(left + 228, by, 54, 20).m_253136_());
        Button rename = m_142416_(Button.m_253074_(Component.m_237113_("Rename"),
                        b -> presetAction(LightControllerC2S.Action.PRESET_RENAME,
                                selectedPreset, presetName.m_94155_()))
                .m_252987_(left + 286, by, 50, 20).m_253136_());
        Button delete = m_142416_(Button.m_253074_(Component.m_237113_("\u2715"),
                        b -> {
                            presetAction(LightControllerC2S.Action.PRESET_DELETE, selectedPreset, "");
                            // Clears the selection locally at once, so the index no longer points
                            // at the deleted slot while the next snapshot is pending.
                            selectedPreset = -1;
                        }).m_252987_(left + WIDTH - 40, by, 40, 20).m_253136_());

        // Automatic triggers.
        int ty = by + 30;
        int half = (WIDTH - 4) / 2;
        // Trigger buttons start at by + 30, two per row; each click only sends a packet, and the
        // captions change once the new snapshot arrives.
        Button drop = m_142416_(Button.m_253074_(Component.m_237119_(),
                b -> cycleTrigger("Drop")).m_252987_(left, ty, half, 20).m_253136_());
        Button breakdown = m_142416_(Button.m_253074_(Component.m_237119_(),
                b -> cycleTrigger("Breakdown")).m_252987_(left + half + 4, ty, half, 20).m_253136_());
        Button stop = m_142416_(Button.m_253074_(Component.m_237119_(),
                b -> cycleTrigger("Stop")).m_252987_(left, ty + 22, half, 20).m_253136_());
        Button start = m_142416_(Button.m_253074_(Component.m_237119_(),
                b -> cycleTrigger("Start")).m_252987_(left + half + 4, ty + 22, half, 20).m_253136_());
        // Cycles Every through 0, 16, 32, 64 and back to 0; a stored value outside that list, such
        // as 20, gives index -1, which Math.max turns into 0, so the next value is 16.
        Button every = m_142416_(Button.m_253074_(Component.m_237119_(),
                b -> {
                    CompoundTag t = triggers();
                    int[] steps = {0, 16, 32, 64};
                    int i = List.of(steps[0], steps[1], steps[2], steps[3]).indexOf(t.m_128451_("Every"));
                    t.m_128405_("Every", steps[(Math.max(0, i) + 1) % steps.length]);
                    sendTriggers(t);
                }).m_252987_(left, ty + 44, half, 20).m_253136_());
        // Cycles Switch through 0, 1, 2; the caption maps 0 to instantly, 2 to the next bar and
        // anything else to the next beat.
        Button mode = m_142416_(Button.m_253074_(Component.m_237119_(),
                b -> {
                    CompoundTag t = triggers();
                    t.m_128405_("Switch", (t.m_128451_("Switch") + 1) % 3);
                    sendTriggers(t);
                }).m_252987_(left + half + 4, ty + 44, half, 20).m_253136_());

        // Tiles past the stored names are hidden; the active preset gets ▶ and aqua, the selected
        // one yellow, and aqua wins when both apply.
        refreshers.add(() -> {
            List<String> names = presetNames();
            int active = info.presets().m_128451_("Active");
            boolean edit = info.canEdit();
            for (int i = 0; i < tiles.size(); i++) {
                Button tile = tiles.get(i);
                tile.f_93624_ = i < names.size();
                if (tile.f_93624_) {
                    String label = InputScreen.clip(f_96547_, names.get(i), w - 16);
                    Component c = Component.m_237113_((i == active ? "▶ " : "") + label);
                    tile.m_93666_(i == active ? c.m_6881_().m_130940_(ChatFormatting.AQUA)
                            : i == selectedPreset ? c.m_6881_().m_130940_(ChatFormatting.YELLOW) : c);
                    tile.f_93623_ = edit;
                }
            }
            // Guards against a list that shrank after the click: a selection of 7 after the server
            // reports 5 names disables Update, Rename and delete.
            boolean sel = selectedPreset >= 0 && selectedPreset < names.size();
            saveNew.f_93623_ = edit && names.size() < PRESET_SLOTS;
            overwrite.f_93623_ = edit && sel;
            rename.f_93623_ = edit && sel;
            delete.f_93623_ = edit && sel;
            CompoundTag t = info.presets();
            drop.m_93666_(Component.m_237113_("On drop: " + presetLabel(t.m_128451_("Drop"), names)));
            breakdown.m_93666_(Component.m_237113_("On breakdown: "
                    + presetLabel(t.m_128451_("Breakdown"), names)));
            stop.m_93666_(Component.m_237113_("Music stops: "
                    + presetLabel(t.m_128451_("Stop"), names)));
            // A missing Start key reads as -1 and shows as off, the same rule triggers applies.
            start.m_93666_(Component.m_237113_("Music starts: "
                    + presetLabel(t.m_128441_("Start") ? t.m_128451_("Start") : -1, names)));
            int ev = t.m_128451_("Every");
            every.m_93666_(Component.m_237113_(ev == 0 ? "Every N beats: off"
                    : "Every " + ev + " beats: next"));
            mode.m_93666_(Component.m_237113_("Switch: " + switch (t.m_128451_("Switch")) {
                case 0 -> "instantly";
                case 2 -> "on the next bar";
                default -> "on the next beat";
            }));
            for (Button b : List.of(drop, breakdown, stop, start, every, mode)) {
                b.f_93623_ = edit;
            }
        });
    }

    /**
     * Any index outside 0 to size - 1, including -1, shows as "off"; names are clipped to 80
     * pixels.
     */
    private String presetLabel(int index, List<String> names) {
        return index >= 0 && index < names.size() ? InputScreen.clip(f_96547_, names.get(index), 80) : "off";
    }

    /**
     * Copies only the six trigger keys into a fresh tag, so every trigger packet carries the full
     * set with one value changed, and info itself is left alone.
     */
    private CompoundTag triggers() {
        CompoundTag presets = info.presets();
        CompoundTag t = new CompoundTag();
        t.m_128405_("Drop", presets.m_128451_("Drop"));
        t.m_128405_("Breakdown", presets.m_128451_("Breakdown"));
        t.m_128405_("Stop", presets.m_128451_("Stop"));
        // Start alone is tested for presence; when absent it is written as -1.
        t.m_128405_("Start", presets.m_128441_("Start") ? presets.m_128451_("Start") : -1);
        t.m_128405_("Every", presets.m_128451_("Every"));
        t.m_128405_("Switch", presets.m_128451_("Switch"));
        return t;
    }

    /**
     * Steps a trigger to the next preset index and wraps to -1 after the last; with 3 presets, 2
     * becomes -1 and -1 becomes 0.
     */
    private void cycleTrigger(String key) {
        CompoundTag t = triggers();
        int count = presetNames().size();
        int v = t.m_128451_(key) + 1;
        t.m_128405_(key, v >= count ? -1 : v);
        sendTriggers(t);
    }

    /**
     * The whole tag travels as a TRIGGERS action with both numbers 0.
     */
    private void sendTriggers(CompoundTag t) {
        Net.CHANNEL.sendToServer(new LightControllerC2S(info.pos(),
                LightControllerC2S.Action.TRIGGERS, 0, 0, "", t));
    }

    // ------------------------------------------------------------------ Translators tab

    private void initTranslators() {
        // Eight fixed rows whose content is chosen from translatorPage at refresh and click time,
        // so the same widgets serve every page.
        int rows = 8;
        List<Button> labels = new ArrayList<>();
        List<Button> eyes = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            final int row = i;
            int y = top + 66 + i * 20;
            labels.add(m_142416_(Button.m_253074_(Component.m_237119_(),
                    b -> {
                        // The index is computed at click time and checked against the current
                        // list, which may have shrunk since the last refresh.
                        int index = translatorPage * rows + row;
                        if (index < info.translators().length) {
                            openTranslatorEditor(List.of(BlockPos.m_122022_(info.translators()[index])));
                        }
                    }).m_252987_(left, y, WIDTH - 22, 18).m_253136_()));
            Button eye = m_142416_(Button.m_253074_(Component.m_237113_("○"),
                    b -> {
                        int index = translatorPage * rows + row;
                        if (index < info.translators().length) {
                            // Refreshes right after toggling so the eye symbol changes without
                            // waiting for a snapshot.
                            Highlight.toggle(BlockPos.m_122022_(info.translators()[index]));
                            refresh();
                        }
                    }).m_252987_(left + WIDTH - 20, y, 20, 18).m_253136_());
            eyes.add(eye);
        }
        Button prev = m_142416_(Button.m_253074_(Component.m_237113_("<"),
                b -> {
                    // May step outside the valid pages; the refresher clamps translatorPage before
                    // using it.
                    translatorPage--;
                    refresh();
                }).m_252987_(left, top + 66 + rows * 20, 20, 16).m_253136_());
        Button next = m_142416_(Button.m_253074_(Component.m_237113_(">"),
                b -> {
                    translatorPage++;
                    refresh();
                }).m_252987_(left + WIDTH - 20, top + 66 + rows * 20, 20, 16).m_253136_());
        // Passes every translator position; the editor opens on the first one that is loaded.
        Button all = m_142416_(Button.m_253074_(Component.m_237113_("Edit all"),
                        b -> openTranslatorEditor(GroupPanel.positions(info.translators())))
                .m_252987_(left, top + 248, 80, 20).m_253136_());

        refreshers.add(() -> {
            long[] list = info.translators();
            // Ceiling division with at least one page: 17 translators give (17 + 7) / 8 = 3 pages,
            // page 2 showing only index 16, and an empty list still gives one page.
            int pages = Math.max(1, (list.length + rows - 1) / rows);
            // Clamps after prev or next, or after the list shrank, so the row indexes below start
            // inside the list.
            translatorPage = Math.max(0, Math.min(translatorPage, pages - 1));
            prev.f_93624_ = next.f_93624_ = pages > 1;
            prev.f_93623_ = translatorPage > 0;
            next.f_93623_ = translatorPage < pages - 1;
            all.f_93623_ = list.length > 0;
            for (int i = 0; i < rows; i++) {
                int index = translatorPage * rows + i;
                boolean visible = index < list.length;
                labels.get(i).f_93624_ = visible;
                eyes.get(i).f_93624_ = visible;
                if (visible) {
                    BlockPos p = BlockPos.m_122022_(list[index]);
                    String text = p.m_123341_() + ", " + p.m_123342_() + ", " + p.m_123343_();
                    if (f_96541_ != null && f_96541_.f_91073_ != null
                            && f_96541_.f_91073_.m_7702_(p) instanceof BeatDetectorBlockEntity detector) {
                        // Loaded detectors get their output label before the coordinates; the text
                        // is clipped to WIDTH - 34 pixels to leave room for the eye button.
                        text = detector.getOutput().label() + " · " + text;
                    }
                    labels.get(i).m_93666_(Component.m_237113_(InputScreen.clip(f_96547_, text, WIDTH - 34)));
                    boolean lit = Highlight.isOn(p);
                    eyes.get(i).m_93666_(lit
                            ? Component.m_237113_("◉").m_130940_(ChatFormatting.YELLOW)
                            : Component.m_237113_("○").m_130940_(ChatFormatting.GRAY));
                }
            }
        });
    }

    // ------------------------------------------------------------------ editors

    private void openLightEditor(List<BlockPos> targets) {
        // Opens the editor on the first target loaded as a PartyLightBlockEntity, moved to the
        // front of a copy of the list while the rest keep their order; if none is loaded, nothing
        // opens.
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return;
        }
        for (BlockPos pos : targets) {
            BlockEntity entity = f_96541_.f_91073_.m_7702_(pos);
            if (entity instanceof PartyLightBlockEntity light) {
                List<BlockPos> ordered = new ArrayList<>(targets);
                ordered.remove(pos);
                ordered.add(0, pos);
                // The caller's list is never changed; only the copy is reordered.
                ScreenStack.open(f_96541_, this, ClientHooks.editor(ordered, light, true));
                return;
            }
        }
    }

    /**
     * Same selection as openLightEditor, but for BeatDetectorBlockEntity targets, opening a
     * BeatScreen.
     */
    private void openTranslatorEditor(List<BlockPos> targets) {
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return;
        }
        for (BlockPos pos : targets) {
            if (f_96541_.f_91073_.m_7702_(pos) instanceof BeatDetectorBlockEntity detector) {
                List<BlockPos> ordered = new ArrayList<>(targets);
                ordered.remove(pos);
                ordered.add(0, pos);
                ScreenStack.open(f_96541_, this, new BeatScreen(ordered, detector, true));
                return;
            }
        }
    }

    // ------------------------------------------------------------------ render & lifecycle

    private void refresh() {
        // Called after every local change and every snapshot; it only reads info, analysis and the
        // page and selection fields.
        for (Runnable r : refreshers) {
            r.run();
        }
        if (panel != null) {
            panel.refresh();
        }
    }

    /**
     * Runs the per-tick work in a fixed order: range check first, so nothing else runs on a tick
     * when the screen closes.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        ticks++;
        // Closes when there is no player, or when m_20238_ from the player to Vec3.m_82512_ of the
        // controller position exceeds 100.
        if (f_96541_ == null || f_96541_.f_91074_ == null
                || f_96541_.f_91074_.m_20238_(Vec3.m_82512_(info.pos())) > 100) {
            m_7379_();
            return;
        }
        if (panel != null) {
            panel.tick();
            // Besides the refresh after each update, the panel is refreshed every 5 ticks.
            if (ticks % 5 == 0) {
                panel.refresh();
            }
        }
        if (presetName != null) {
            // Only ticked on the Presets tab, the only tab where presetName exists.
            presetName.m_94120_();
        }
        // Sent on the first tick more than 8 ticks after the last edit, so an edit at tick 100
        // goes out at tick 109; clearing the flag lets the next snapshot replace analysis again.
        if (analysisDirty && ticks - lastAnalysisEdit > 8) {
            Net.CHANNEL.sendToServer(LightControllerC2S.analysis(info.pos(), analysis.save()));
            analysisDirty = false;
        }
        // Every 40 ticks a REFRESH request; the reply comes in through update.
        if (ticks % 40 == 0) {
            // Poll the server for fresh state.
            Net.CHANNEL.sendToServer(LightControllerC2S.of(info.pos(),
                    LightControllerC2S.Action.REFRESH, 0, 0, ""));
        }
    }

    @Override
    public void m_7861_() {
        // Without this flush, closing within the 8-tick delay would drop the last analysis edit.
        if (analysisDirty) {
            Net.CHANNEL.sendToServer(LightControllerC2S.analysis(info.pos(), analysis.save()));
        }
        super.m_7861_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then widgets, then the title and status text on top.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280614_(f_96547_, f_96539_, left, top + 2, 0xFFFFFF, false);
        // State 1 shows the channel, or "(none)" when it is empty, in green; 2 and any other value
        // show a warning in orange.
        String status = switch (info.networkState()) {
            case 1 -> "Channel: " + (info.channel().isEmpty() ? "(none)" : info.channel());
            case 2 -> "Another Light Controller runs this network";
            default -> "Not in a Controller's network";
        };
        graphics.m_280056_(f_96547_, status, left, top + 13,
                info.networkState() == 1 ? 0x55FF55 : 0xFFAA00, false);
        renderLive(graphics, left + WIDTH, top - 4);
        switch (tab) {
            // panel is non-null here because m_7856_ builds it whenever tab is 0.
            case 0 -> panel.render(graphics);
            case 1 -> renderAudio(graphics);
            case 2 -> renderPresets(graphics);
            default -> renderTranslators(graphics);
        }
    }

    /**
     * What the detection hears right now: the BPM and the six band levels (0–15).
     */
    private void renderLive(GuiGraphics graphics, int right, int y) {
        // Reads the cached state keyed by the controller position's long form; no state, or a
        // state that is not live, shows "no music" and empty bars.
        LightStateCache.State state = LightStateCache.get(info.pos().m_121878_());
        boolean live = state != null && state.live();
        String[] names = {"K", "B", "L", "M", "H", "E"};
        int[] colors = {0xFFFF6B6B, 0xFFF5B83D, 0xFF4FD1C5, 0xFF7FB2FF, 0xFFC9A2FF, 0xFF9BE8C4};
        String bpm = live ? Math.round(state.bpm()) + " BPM" : "no music";
        // The BPM text is right-aligned against right, with the six bars to its left.
        int bx = right - f_96547_.m_92895_(bpm);
        graphics.m_280056_(f_96547_, bpm, bx, y + 6, live ? 0xFF9A9A : 0x707070, false);
        for (int i = 0; i < 6; i++) {
            // Bars are 6 wide on a 9-pixel pitch, ending 6 pixels before the text: bar 0 starts at
            // bx - 60 and bar 5 at bx - 15.
            int x = bx - 6 - (6 - i) * 9;
            int level = live ? state.level(i) : 0;
            graphics.m_280509_(x, y, x + 6, y + 16, 0xFF2A2A31);
            // Maps level 0-15 onto 16 pixels growing up from y + 16: 15 fills the bar, 7 gives
            // round(7.47) = 7.
            int h = Math.round(16 * level / 15F);
            graphics.m_280509_(x, y + 16 - h, x + 6, y + 16, colors[i]);
            graphics.m_280056_(f_96547_, names[i], x, y + 17, 0x808080, false);
        }
    }

    private void renderAudio(GuiGraphics graphics) {
        graphics.m_280056_(f_96547_, "Music style", left, top + 54, 0xFFFFFF, false);
        graphics.m_280056_(f_96547_, "Detection", left, top + 88, 0xFFFFFF, false);
        graphics.m_280056_(f_96547_, "Bands (from the 8 octaves the Controller measures)", left, top + 140, 0xFFFFFF, false);
        // One hint line per style, chosen from the local analysis, so it follows a style click
        // before the server replies.
        String hint = switch (analysis.style) {
            case TECHNO -> "Tight kicks, bass lines off the beat ignored.";
            case HIPHOP -> "Long 808 kicks: lows go deeper, lights fade slower.";
            case POP -> "Kick and snare both count, softer.";
            case ALL -> "Balanced for any song.";
        };
        graphics.m_280056_(f_96547_, hint, left, top + 176, 0x909090, false);
        graphics.m_280056_(f_96547_, "Kick: only kicks at least this hard (vs. the last ones) flash.", left, top + 192, 0x707070, false);
        graphics.m_280056_(f_96547_, "Dynamics: punchy = only peaks light up, soft = lights stay half on.", left, top + 204, 0x707070, false);
    }

    private void renderPresets(GuiGraphics graphics) {
        graphics.m_280056_(f_96547_, "Presets · click to fire (Remote: keys)", left, top + 46, 0xFFFFFF, false);
        if (presetNames().isEmpty()) {
            graphics.m_280056_(f_96547_, "Set up your lights, then type a name and \"Save look as new\".",
                    left, top + 62, 0x808080, false);
        }
        // top + 150 sits 8 pixels above the trigger buttons, which initPresets places at top +
        // 158.
        graphics.m_280056_(f_96547_, "Auto (drop = kick comes back after a breakdown)",
                left, top + 56 + 66 + 6 + 22, 0xA0A0A0, false);
    }

    private void renderTranslators(GuiGraphics graphics) {
        graphics.m_280056_(f_96547_, "Translators turn the music into redstone · click = edit",
                left, top + 54, 0xFFFFFF, false);
        if (info.translators().length == 0) {
            graphics.m_280056_(f_96547_, "No translators in this network", left, top + 70, 0x808080, false);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
