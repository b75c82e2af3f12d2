/*
 * Client-side fog particles in three kinds, each counted in a global live total and in a
 * per-stream counter array passed in by the spawner. The constructor sets motion, size, colour and
 * kind-specific physics and increments both counts, and m_107274_ decrements them exactly once.
 * Each tick moves the particle (custom wall and floor handling for GROUND, superclass motion
 * otherwise), then recomputes size, alpha, colour and roll from age. Rendering fades alpha by
 * camera distance and, for GROUND, emits its own double-sided quads through the FOG_SHEET state.
 */
package de.zennolor.voicespeakers.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Fog particle with three kinds: GROUND drifts along the floor and settles on it without falling
 * through, BURST and HAZE use the vanilla particle motion with their own gravity and friction.
 * All kinds fade out as they come close to the camera.
 */
public class FogParticle extends TextureSheetParticle {

    public static final int GROUND = 0;
    public static final int BURST = 1;
    public static final int HAZE = 2;

    private static final float GROUND_HEIGHT = 1.0F;

    /** Translucent render type for every fog quad: alpha blended, without depth writes. */
    public static final ParticleRenderType FOG_SHEET = new ParticleRenderType() {
        @Override
        public void m_6505_(BufferBuilder builder, TextureManager textureManager) {
            // Depth writes stay off so overlapping translucent fog quads do not hide each other by
            // draw order.
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
            RenderSystem.enableBlend();
            // Colour uses standard alpha blending, while the alpha channel uses factor ONE for the
            // source.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
            // The tesselator call comes before the state reset, so anything it submits still runs
            // with depth writes off and blending on; the reset then restores depth writes and the
            // default blend for later rendering.
            tesselator.m_85914_();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
        }

        @Override
        public String toString() {
            return "VOICESPEAKERS_FOG";
        }
    };

    /** Number of live fog particles. */
    static int live = 0;

    // Sprite set shared by all fog particles, set by the provider.
    @Nullable
    static SpriteSet sprites;

    private final int kind;
    private final float[] tint;
    // Live count of the stream this particle belongs to, shared as a one element array.
    private final int[] owner;
    // Size at spawn and at the end of life.
    private final float sizeFrom;
    private final float sizeTo;
    private final float alphaMax;
    private final float spin;
    /**
     * Guards the decrement in m_107274_ so that calling it more than once lowers the counters only
     * once.
     */
    private boolean counted;

    FogParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, int kind,
                float[] tint, int[] owner, float sizeFrom, float sizeTo, float alphaMax, int maxAge) {
        super(world, x, y, z);
        this.kind = kind;
        this.owner = owner;
        this.tint = tint;
        this.sizeFrom = sizeFrom;
        this.sizeTo = sizeTo;
        this.alphaMax = alphaMax;
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
        this.f_107225_ = maxAge;
        this.f_107663_ = sizeFrom;
        this.f_107230_ = 0.0F;
        this.f_107227_ = tint[0];
        this.f_107228_ = tint[1];
        this.f_107229_ = tint[2];
        // The roll starts at a random angle in [0, 2π), and the previous roll gets the same value
        // so the first frame's interpolation has no jump.
        this.f_107231_ = this.f_107223_.m_188501_() * ((float) Math.PI * 2.0F);
        this.f_107204_ = this.f_107231_;
        // Spin per tick lies in [-0.005, 0.005) radians.
        this.spin = (this.f_107223_.m_188501_() - 0.5F) * 0.01F;
        switch (kind) {
            case GROUND -> {
                // Collision is handled by tickGround instead.
                this.f_107219_ = false;
                this.m_107250_(0.3F, 0.3F);
            }
            case BURST -> {
                this.f_107219_ = false;
                this.f_107226_ = -0.04F;
                this.f_172258_ = 0.9F;
            }
            default -> {
                this.f_107219_ = false;
                this.f_107226_ = 0.0F;
                this.f_172258_ = 0.995F;
            }
        }
        // If no provider has been constructed yet, no sprite is assigned.
        if (sprites != null) {
            this.m_108335_(sprites);
        }
        live++;
        owner[0]++;
        this.counted = true;
    }

    @Override
    public void m_5989_() {
        if (this.kind == GROUND) {
            this.tickGround();
        } else {
            super.m_5989_();
        }
        // Once f_107220_ is set, the size, fade, colour and roll updates are skipped.
        if (this.f_107220_) return;
        float u = (float) this.f_107224_ / this.f_107225_;
        // Ease out growth, fast at first and slowing toward the end of life.
        float grow = 1.0F - (1.0F - u) * (1.0F - u);
        this.f_107663_ = this.sizeFrom + (this.sizeTo - this.sizeFrom) * grow;
        // Quick fade in for bursts, slower for the other kinds, and fade out over the last 30 % of life.
        float in = Math.min(1.0F, this.f_107224_ / (this.kind == BURST ? 6.0F : 30.0F));
        float out = u > 0.7F ? (1.0F - u) / 0.3F : 1.0F;
        this.f_107230_ = this.alphaMax * in * out;
        // Ease the colour toward the tint, with a floor so it never turns fully dark.
        float floor = 0.2F;
        // Each tick closes 30 % of the gap to the target. A tint channel of 0.1 starts there and
        // is pulled up toward 0.2, and blue toward 0.216.
        this.f_107227_ += (Math.max(floor, this.tint[0]) - this.f_107227_) * 0.3F;
        this.f_107228_ += (Math.max(floor, this.tint[1]) - this.f_107228_) * 0.3F;
        this.f_107229_ += (Math.max(floor * 1.08F, this.tint[2]) - this.f_107229_) * 0.3F;
        // The previous roll is saved before the spin is added, so rendering can interpolate
        // between the two.
        this.f_107204_ = this.f_107231_;
        this.f_107231_ += this.spin;
    }

    /**
     * Ground fog motion. Horizontal contact with a wall reverses and damps the velocity on that axis,
     * and vertical motion settles the particle onto the floor below it without falling through it.
     */
    private void tickGround() {
        // The previous position is kept because rendering interpolates from it to the current
        // position with partialTick.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // The age is compared before it is incremented, so with a maximum age of 300 the particle
        // is removed on the tick that finds age already at 300.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        // Horizontal wall test slightly above the feet so the floor itself never counts as a wall.
        double nx = this.f_107212_ + this.f_107215_;
        double nz = this.f_107214_ + this.f_107217_;
        // X is tested first with the old Z. Z is then tested with the resolved X, so a corner
        // blocks each axis on its own, and a hit reverses that axis at 40 % of its speed.
        if (this.solidAt(nx, this.f_107213_ + 0.2, this.f_107214_)) {
            this.f_107215_ = -this.f_107215_ * 0.4;
            nx = this.f_107212_;
        }
        if (this.solidAt(nx, this.f_107213_ + 0.2, nz)) {
            this.f_107217_ = -this.f_107217_ * 0.4;
            nz = this.f_107214_;
        }
        // Fall toward the floor below with a capped speed, or rest on it once reached.
        double floor = this.floorBelow(nx, this.f_107213_, nz);
        double ny;
        // Example: at y = 65.3 over a full block in cell 64, the floor is 65.0. The gap of 0.3
        // exceeds 0.02, so the downward speed grows by 0.02 per tick up to 0.25, and ny never goes
        // below 65.0.
        if (this.f_107213_ - floor > 0.02) {
            this.f_107216_ = Math.max(-0.25, this.f_107216_ - 0.02);
            ny = Math.max(floor, this.f_107213_ + this.f_107216_);
        } else {
            this.f_107216_ = 0.0;
            // Within 0.02 of the floor, the particle snaps onto it and loses its vertical speed.
            ny = floor;
        }
        this.m_107264_(nx, ny, nz);
        // Slight damping plus a small random drift.
        this.f_107215_ = this.f_107215_ * 0.996 + (this.f_107223_.m_188501_() - 0.5F) * 0.008F;
        this.f_107217_ = this.f_107217_ * 0.996 + (this.f_107223_.m_188501_() - 0.5F) * 0.008F;
    }

    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    /** Whether the collision shape of the block at this position reaches above the given height. */
    private boolean solidAt(double x, double y, double z) {
        // The mutable probe is reused for every lookup, so solidAt and floorBelow share it and
        // each overwrites its position.
        this.probe.m_122169_(x, y, z);
        BlockState state = this.f_107208_.m_8055_(this.probe);
        if (state.m_60795_()) return false;
        VoxelShape shape = state.m_60812_(this.f_107208_, this.probe);
        // The shape's highest Y is local to the block cell, so the cell's Y is added. Example: a
        // shape topping out at 0.5 in cell 64 reaches 64.5, which is above a test height of 64.2.
        return !shape.m_83281_() && shape.m_83297_(Direction.Axis.Y) + this.probe.m_123342_() > y;
    }

    /** Height (world coords) of the first collision top at or just above the feet, checking this cell
     * and the one below. Returns y - 1 if none is found. */
    private double floorBelow(double x, double y, double z) {
        for (int dy = 0; dy <= 1; dy++) {
            this.probe.m_122169_(x, y - dy, z);
            BlockState state = this.f_107208_.m_8055_(this.probe);
            if (state.m_60795_()) continue;
            VoxelShape shape = state.m_60812_(this.f_107208_, this.probe);
            if (shape.m_83281_()) continue;
            double top = this.probe.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            // A top more than 0.05 above the feet is ignored, so a block the particle is already
            // inside does not lift it; the lower cell is checked next.
            if (top <= y + 0.05) return top;
        }
        // With no floor found in either cell, the result lies a full block lower, so the particle
        // keeps falling at its capped speed.
        return y - 1.0;
    }

    /**
     * Fades the particle out as it gets close to the camera. Ground fog is drawn as a flat quad plus
     * an upright quad facing the camera's horizontal direction, the other kinds as vanilla billboards.
     */
    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
        Vec3 camPos = camera.m_90583_();
        float x = (float) (Mth.m_14139_(partialTick, this.f_107209_, this.f_107212_) - camPos.f_82479_);
        float y = (float) (Mth.m_14139_(partialTick, this.f_107210_, this.f_107213_) - camPos.f_82480_);
        float z = (float) (Mth.m_14139_(partialTick, this.f_107211_, this.f_107214_) - camPos.f_82481_);
        float size = this.m_5902_(partialTick);
        float dist = (float) Math.sqrt(x * x + y * y + z * z);
        // Example: with size 1 and distance 0.8, near = (0.8 - 0.25) / 1.1 = 0.5; at a distance of
        // 0.25 or less it is 0 and nothing is drawn.
        float near = Math.max(0.0F, Math.min(1.0F, (dist - size * 0.25F) / (size * 0.6F + 0.5F)));
        if (near <= 0.01F) return;
        if (this.kind != GROUND) {
            float keep = this.f_107230_;
            // Alpha is scaled only for this draw and then restored, so the value computed in the
            // tick is not reduced again on every frame.
            this.f_107230_ = keep * near;
            super.m_5744_(buffer, camera, partialTick);
            this.f_107230_ = keep;
            return;
        }
        float alpha = this.f_107230_ * near;
        float u0 = this.m_5970_();
        float u1 = this.m_5952_();
        float v0 = this.m_5951_();
        float v1 = this.m_5950_();
        int light = this.m_6355_(partialTick);
        float angle = Mth.m_14179_(partialTick, this.f_107204_, this.f_107231_);
        float cos = Mth.m_14089_(angle) * size;
        float sin = Mth.m_14031_(angle) * size;
        // The flat quad sits 0.3 above the feet and uses 30 % of the faded alpha.
        flat(buffer, x, y + 0.3F, z, cos, sin, u0, u1, v0, v1, alpha * 0.3F, light);
        Vector3f right = new Vector3f(camera.m_252775_());
        // Only the horizontal part of the camera vector is kept, so the upright quad always stands
        // vertical; if that part is nearly zero the upright quad is skipped.
        right.y = 0.0F;
        if (right.lengthSquared() > 1.0e-4F) {
            right.normalize().mul(size);
            float bottom = y - 0.05F;
            float top = y + 1.0F;
            // Upright double-sided quad along the camera's horizontal side vector.
            this.vertex(buffer, x - right.x, bottom, z - right.z, u1, v1, alpha, light);
            this.vertex(buffer, x - right.x, top, z - right.z, u1, v0, alpha, light);
            this.vertex(buffer, x + right.x, top, z + right.z, u0, v0, alpha, light);
            this.vertex(buffer, x + right.x, bottom, z + right.z, u0, v1, alpha, light);
            this.vertex(buffer, x + right.x, bottom, z + right.z, u0, v1, alpha, light);
            this.vertex(buffer, x + right.x, top, z + right.z, u0, v0, alpha, light);
            this.vertex(buffer, x - right.x, top, z - right.z, u1, v0, alpha, light);
            this.vertex(buffer, x - right.x, bottom, z - right.z, u1, v1, alpha, light);
        }
    }

    /** Double-sided horizontal quad at a fixed height, rotated by the given angle. */
    private void flat(VertexConsumer buffer, float x, float y, float z, float cos, float sin, float u0, float u1,
                      float v0, float v1, float alpha, int light) {
        // Corners are the rotated square of half-width size. At angle 0, cos is size and sin is 0,
        // which gives corners (-s,-s), (-s,s), (s,s) and (s,-s).
        float ax = -cos + sin, az = -sin - cos;
        float bx = -cos - sin, bz = -sin + cos;
        this.vertex(buffer, x + ax, y, z + az, u1, v1, alpha, light);
        this.vertex(buffer, x + bx, y, z + bz, u1, v0, alpha, light);
        this.vertex(buffer, x - ax, y, z - az, u0, v0, alpha, light);
        this.vertex(buffer, x - bx, y, z - bz, u0, v1, alpha, light);
        this.vertex(buffer, x - bx, y, z - bz, u0, v1, alpha, light);
        this.vertex(buffer, x - ax, y, z - az, u0, v0, alpha, light);
        this.vertex(buffer, x + bx, y, z + bz, u1, v0, alpha, light);
        this.vertex(buffer, x + ax, y, z + az, u1, v1, alpha, light);
    }

    private void vertex(VertexConsumer buffer, float x, float y, float z, float u, float v, float a, int light) {
        // The colour is the particle's current eased tint, so each vertex carries its own alpha
        // but the same RGB.
        buffer.m_5483_(x, y, z).m_7421_(u, v).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, a)
                .m_85969_(light).m_5752_();
    }

    @Override
    public void m_107274_() {
        if (this.counted) {
            this.counted = false;
            live--;
            this.owner[0]--;
        }
        super.m_107274_();
    }

    @Override
    public ParticleRenderType m_7556_() {
        return FOG_SHEET;
    }

    @Override
    protected int m_6355_(float partialTick) {
        return 0xF000F0;
    }

    /**
     * Provider for the fog particle.
     */
    public static class Provider implements ParticleProvider<SimpleParticleType> {

        public Provider(SpriteSet spriteSet) {
            FogParticle.sprites = spriteSet;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel world, double x, double y, double z, double vx,
                                double vy, double vz) {
            // Provider-spawned fog is always GROUND, pale grey-blue, grows from 0.6 to 2.5, peaks
            // at alpha 0.15 and lives 300 ticks, with a counter of its own.
            return new FogParticle(world, x, y, z, vx, vy, vz, GROUND, new float[]{0.8F, 0.8F, 0.85F}, new int[1],
                    0.6F, 2.5F, 0.15F, 300);
        }
    }
}
