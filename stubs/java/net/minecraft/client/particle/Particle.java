/* Host stand-in for Minecraft's Particle (see README): position, motion, age and colour, with the
   game's tick (gravity, friction, ageing out). Particles move without block collision here. */
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    /** level. */
    protected final ClientLevel f_107208_;
    /** xo, yo, zo. */
    protected double f_107209_, f_107210_, f_107211_;
    /** x, y, z. */
    protected double f_107212_, f_107213_, f_107214_;
    /** xd, yd, zd. */
    protected double f_107215_, f_107216_, f_107217_;
    /** onGround. */
    protected boolean f_107218_;
    /** hasPhysics. */
    protected boolean f_107219_ = true;
    /** removed. */
    protected boolean f_107220_;
    /** bbWidth, bbHeight. */
    protected float f_107221_ = 0.6F, f_107222_ = 1.8F;
    /** random. */
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    /** age. */
    protected int f_107224_;
    /** lifetime. */
    protected int f_107225_;
    /** gravity. */
    protected float f_107226_;
    /** rCol, gCol, bCol, alpha. */
    protected float f_107227_ = 1.0F, f_107228_ = 1.0F, f_107229_ = 1.0F, f_107230_ = 1.0F;
    /** roll. */
    protected float f_107231_;
    /** oRoll. */
    protected float f_107204_;
    /** friction. */
    protected float f_172258_ = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        m_107250_(0.2F, 0.2F);
        m_107264_(x, y, z);
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
        this.f_107225_ = (int) (4.0F / (f_107223_.m_188501_() * 0.9F + 0.1F));
    }

    /** tick. */
    public void m_5989_() {
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04 * f_107226_;
        m_6257_(f_107215_, f_107216_, f_107217_);
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
        if (f_107218_) {
            f_107215_ *= 0.7F;
            f_107217_ *= 0.7F;
        }
    }

    /** move. */
    public void m_6257_(double dx, double dy, double dz) {
        // Minecraft's move collides the particle with blocks when hasPhysics is set and updates
        // onGround; this stub only shifts the position and ignores hasPhysics, and nothing in this
        // class sets onGround.
        m_107264_(f_107212_ + dx, f_107213_ + dy, f_107214_ + dz);
    }

    /** render. */
    public abstract void m_5744_(VertexConsumer buffer, Camera camera, float partialTick);

    /** getRenderType. */
    public abstract ParticleRenderType m_7556_();

    /** setSize. */
    protected void m_107250_(float width, float height) {
        this.f_107221_ = width;
        this.f_107222_ = height;
    }

    /** setPos. */
    public void m_107264_(double x, double y, double z) {
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
    }

    /** getLightColor. */
    protected int m_6355_(float partialTick) {
        BlockPos pos = new BlockPos((int) Math.floor(f_107212_), (int) Math.floor(f_107213_), (int) Math.floor(f_107214_));
        return f_107208_.m_46749_(pos) ? LevelRenderer.m_109541_(f_107208_, pos) : 0;
    }

    /** remove. */
    public void m_107274_() {
        this.f_107220_ = true;
    }

    /** isAlive. */
    public boolean m_107276_() {
        return !f_107220_;
    }
}
