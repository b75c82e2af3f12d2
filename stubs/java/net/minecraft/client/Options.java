/* Host stand-in for Minecraft's Options (see README): the settings the mod reads (sound volumes,
   camera type, particles, hotbar keys, hide GUI) and setKey/save, which writes options.txt in the run
   folder the way the game does (load reads the key bindings back). */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.settings.KeyConflictContext;

/**
 * Keeps only a few settings, and load must be called on its own, whereas the game's Options holds
 * every setting and loads options.txt in its constructor. The camera type here stays first person,
 * because there is no setter like the game's.
 */
public class Options {
    /** keyHotbarSlots. */
    public final KeyMapping[] f_92056_ = new KeyMapping[9];
    /** hideGui. */
    public boolean f_92062_;
    private final Map<SoundSource, OptionInstance<Double>> soundVolumes = new EnumMap<>(SoundSource.class);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final Path optionsFile;

    public Options(Path gameDirectory) {
        this.optionsFile = gameDirectory.resolve("options.txt");
        for (int i = 0; i < 9; i++) {
            f_92056_[i] = new KeyMapping("key.hotbar." + (i + 1), KeyConflictContext.UNIVERSAL,
                    InputConstants.Type.KEYSYM, 49 + i, "key.categories.inventory");
        }
        for (SoundSource source : SoundSource.values()) {
            soundVolumes.put(source, new OptionInstance<>(1.0));
        }
    }

    /** getSoundSourceOptionInstance. */
    public OptionInstance<Double> m_246669_(SoundSource source) {
        return soundVolumes.get(source);
    }

    /** getSoundSourceVolume. */
    public float m_92147_(SoundSource source) {
        return m_246669_(source).m_231551_().floatValue();
    }

    /** getCameraType. */
    public CameraType m_92176_() {
        return cameraType;
    }

    /** particles. */
    public OptionInstance<ParticleStatus> m_231929_() {
        return particles;
    }

    /** setKey: binds the mapping to the key and saves. */
    public void m_92159_(KeyMapping mapping, InputConstants.Key key) {
        mapping.m_90848_(key);
        m_92169_();
    }

    /** save: writes options.txt. */
    public void m_92169_() {
        List<String> lines = new ArrayList<>();
        lines.add("particles:" + particles.m_231551_().ordinal());
        for (SoundSource source : SoundSource.values()) {
            lines.add("soundCategory_" + source.m_12676_() + ":" + m_246669_(source).m_231551_());
        }
        for (KeyMapping mapping : KeyMapping.all().values()) {
            lines.add("key_" + mapping.m_90860_() + ":" + mapping.getKey().m_84874_());
        }
        try {
            Files.createDirectories(optionsFile.getParent());
            Files.write(optionsFile, lines);
        } catch (IOException e) {
            // A failed write throws here, where the game only logs the error and goes on.
            throw new RuntimeException("Failed to save options", e);
        }
    }

    /** load: reads the key bindings, volumes and particle setting saved in options.txt. */
    public void m_92140_() {
        if (!Files.exists(optionsFile)) return;
        try {
            for (String line : Files.readAllLines(optionsFile)) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon);
                String value = line.substring(colon + 1);
                if (key.startsWith("key_")) {
                    KeyMapping mapping = KeyMapping.all().get(key.substring(4));
                    if (mapping != null) mapping.m_90848_(InputConstants.m_84851_(value));
                } else if (key.equals("particles")) {
                    particles.m_231514_(ParticleStatus.values()[Integer.parseInt(value)]);
                } else if (key.startsWith("soundCategory_")) {
                    for (SoundSource source : SoundSource.values()) {
                        if (key.equals("soundCategory_" + source.m_12676_())) {
                            m_246669_(source).m_231514_(Double.parseDouble(value));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A failed read throws here, where the game only logs the error and goes on.
            throw new RuntimeException("Failed to load options", e);
        }
        KeyMapping.m_90854_();
    }
}
