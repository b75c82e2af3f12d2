/* Host stand-in for Minecraft's ParticleEngine (see README): keeps the providers registered per
   particle type (with their sprite sets read from assets/<ns>/particles/<name>.json), creates, adds,
   ticks and ends particles as the game does, and renders them per render type into the tesselator.
   Particle types without a provider (vanilla ones) are only counted. */
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private static final int MAX_PER_TYPE = 16384;
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]+)\"");

    private final TextureManager textureManager;
    private final Map<ParticleRenderType, Queue<Particle>> particles = new LinkedHashMap<>();
    private final Queue<Particle> particlesToAdd = new ArrayDeque<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final Map<ParticleType<?>, MutableSpriteSet> spriteSets = new HashMap<>();
    /** Particles asked for whose type has no provider, by type. */
    public final Map<ParticleType<?>, Integer> withoutProvider = new LinkedHashMap<>();

    public ParticleEngine(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    /** register(type, sprite registration): the provider gets the type's sprite set. */
    public <T extends ParticleOptions> void m_107378_(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        MutableSpriteSet sprites = new MutableSpriteSet();
        spriteSets.put(type, sprites);
        providers.put(type, registration.m_107419_(sprites));
    }

    /** Fills the sprite sets from the particle descriptions (assets/ns/particles/path.json). */
    public void reloadSprites(Function<ParticleType<?>, ResourceLocation> keyOf) {
        for (Map.Entry<ParticleType<?>, MutableSpriteSet> entry : spriteSets.entrySet()) {
            ResourceLocation key = keyOf.apply(entry.getKey());
            List<ResourceLocation> textures = new ArrayList<>();
            String file = "/assets/" + key.m_135827_() + "/particles/" + key.m_135815_() + ".json";
            try (InputStream in = ParticleEngine.class.getResourceAsStream(file)) {
                if (in != null) {
                    String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    int open = json.indexOf('[', json.indexOf("\"textures\""));
                    Matcher m = QUOTED.matcher(json.substring(open, json.indexOf(']', open)));
                    while (m.find()) textures.add(new ResourceLocation(m.group(1)));
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to read " + file, e);
            }
            List<TextureAtlasSprite> sprites = new ArrayList<>();
            for (int i = 0; i < textures.size(); i++) {
                // Sprites are not stitched into an atlas as in Minecraft: each texture takes an
                // equal full-height strip, so with three textures the second spans u 1/3 to 2/3
                // and v 0 to 1.
                float u0 = (float) i / textures.size(), u1 = (float) (i + 1) / textures.size();
                sprites.add(new TextureAtlasSprite(textures.get(i), u0, u1, 0.0F, 1.0F));
            }
            entry.getValue().sprites = sprites;
        }
    }

    /** createParticle: through the type's provider, then added. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle m_107370_(T options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.m_6012_());
        if (provider == null) {
            withoutProvider.merge(options.m_6012_(), 1, Integer::sum);
            return null;
        }
        Particle particle = provider.m_6966_(options, Minecraft.m_91087_().f_91073_, x, y, z, xd, yd, zd);
        if (particle != null) m_107344_(particle);
        return particle;
    }

    /** add. */
    public void m_107344_(Particle particle) {
        particlesToAdd.add(particle);
    }

    /** tick: every particle ticks, ended ones go, new ones join. */
    public void m_107388_() {
        for (Queue<Particle> queue : particles.values()) {
            Iterator<Particle> it = queue.iterator();
            while (it.hasNext()) {
                Particle particle = it.next();
                particle.m_5989_();
                if (!particle.m_107276_()) it.remove();
            }
        }
        Particle particle;
        while ((particle = particlesToAdd.poll()) != null) {
            Queue<Particle> queue = particles.computeIfAbsent(particle.m_7556_(), k -> new ArrayDeque<>());
            // Minecraft's per-type evicting queue drops the oldest particle without marking it;
            // this stub also calls remove on the dropped particle.
            if (queue.size() >= MAX_PER_TYPE) queue.poll().m_107274_();
            queue.add(particle);
        }
    }

    /** render: each render type's particles in one tesselator batch. */
    public void render(Camera camera, float partialTick) {
        Tesselator tesselator = Tesselator.m_85913_();
        for (Map.Entry<ParticleRenderType, Queue<Particle>> entry : particles.entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            BufferBuilder builder = tesselator.m_85915_();
            entry.getKey().m_6505_(builder, textureManager);
            for (Particle particle : entry.getValue()) {
                particle.m_5744_(builder, camera, partialTick);
            }
            entry.getKey().m_6294_(tesselator);
        }
    }

    /** clearParticles. */
    public void m_107301_() {
        particles.clear();
        particlesToAdd.clear();
    }

    /** The live particles, by render type. */
    public Map<ParticleRenderType, Queue<Particle>> particles() {
        return particles;
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        /** create. */
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }

    static class MutableSpriteSet implements SpriteSet {
        private List<TextureAtlasSprite> sprites = List.of();

        @Override
        public TextureAtlasSprite m_213979_(RandomSource random) {
            return sprites.get(random.m_188503_(sprites.size()));
        }
    }
}
