/*
 * Draws a truss block with extra arm geometry for each neighbouring cable it is linked to.
 * registerModels must run first so that the arm models get baked. wrapModels then caches those arm
 * models in ARM_MODELS by index side*6+towards, and it wraps every non-inventory
 * voicespeakers:truss block model in a TrussModel. For each position, getModelData reads the block
 * state and its neighbours and packs the needed arms into a long bit mask. getQuads later turns
 * the set bits back into the cached arm quads and appends them after the base model's quads.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.block.CableBlock;
import de.zennolor.voicespeakers.block.TrussBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds side arms to the truss model where a linked neighbouring cable
 * is attached to faces across the link direction.
 */
public class TrussModel extends BakedModelWrapper<BakedModel> {

    /** Bit i*6+j: a cable is linked on side i and attached towards side j. */
    private static final ModelProperty<Long> ARMS = new ModelProperty<>();

    /**
     * There is one slot per side/towards pair, indexed side.ordinal() * 6 + towards.ordinal().
     * Slots for pairs skipped by the m_122434_ filter stay null, as does any arm whose model is
     * missing from the baked map.
     */
    private static final BakedModel[] ARM_MODELS = new BakedModel[36];

    public TrussModel(BakedModel original) {
        super(original);
    }

    /**
     * Both directions' m_122433_ names go into the model path, so the arm model files must follow
     * this naming for every pair that is registered.
     */
    private static ResourceLocation armName(Direction side, Direction towards) {
        return new ResourceLocation("voicespeakers", "block/truss_arm_" + side.m_122433_() + "_" + towards.m_122433_());
    }

    /**
     * Uses the same m_122434_ filter as wrapModels, so every slot that wrapModels fills has a
     * model requested here.
     */
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        for (Direction side : Direction.values()) {
            for (Direction towards : Direction.values()) {
                if (towards.m_122434_() != side.m_122434_()) {
                    event.register(armName(side, towards));
                }
            }
        }
    }

    public static void wrapModels(ModelEvent.ModifyBakingResult event) {
        Map<ResourceLocation, BakedModel> models = event.getModels();
        for (Direction side : Direction.values()) {
            for (Direction towards : Direction.values()) {
                if (towards.m_122434_() != side.m_122434_()) {
                    // models.get returns null for a name that was never baked; getQuads skips null
                    // slots, so that arm is simply not drawn.
                    ARM_MODELS[side.ordinal() * 6 + towards.ordinal()] = models.get(armName(side, towards));
                }
            }
        }
        for (Map.Entry<ResourceLocation, BakedModel> entry : models.entrySet()) {
            ResourceLocation key = entry.getKey();
            // Matches only voicespeakers:truss block-state variants; the inventory variant keeps
            // the plain model.
            if (key instanceof ModelResourceLocation mrl && "voicespeakers".equals(key.m_135827_())
                    && "truss".equals(key.m_135815_()) && !"inventory".equals(mrl.m_119448_())) {
                entry.setValue(new TrussModel(entry.getValue()));
            }
        }
    }

    @Override
    public @NotNull ModelData getModelData(@NotNull BlockAndTintGetter level, @NotNull BlockPos pos, @NotNull BlockState state, @NotNull ModelData modelData) {
        long bits = 0;
        // Arms are added only when the state is a TrussBlock with CABLE set; otherwise bits stays
        // 0 and getQuads returns the base quads unchanged.
        if (state.m_60734_() instanceof TrussBlock && state.m_61143_(TrussBlock.CABLE)) {
            for (Direction side : Direction.values()) {
                if (state.m_61143_(TrussBlock.LINK.get(side)) != TrussBlock.Link.CABLE) {
                    continue;
                }
                BlockState neighbor = level.m_8055_(pos.m_121945_(side));
                if (!(neighbor.m_60734_() instanceof CableBlock)) {
                    continue; // stale link, no cable to reach
                }
                for (Direction towards : Direction.values()) {
                    if (towards.m_122434_() != side.m_122434_() && MultifaceBlock.m_153900_(neighbor, towards)) {
                        // Example: side ordinal 2 and towards ordinal 4 set bit 16 (2*6+4); the
                        // highest index, 35, still fits in the long.
                        bits |= 1L << (side.ordinal() * 6 + towards.ordinal());
                    }
                }
            }
        }
        // The mask is stored even when it is zero, so every request handled here carries ARMS.
        return modelData.derive().with(ARMS, bits).build();
    }

    @Override
    public @NotNull List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction face, @NotNull RandomSource rand, @NotNull ModelData data, @Nullable RenderType renderType) {
        List<BakedQuad> base = super.getQuads(state, face, rand, data, renderType);
        Long bits = data.get(ARMS);
        // Null means the data did not come through getModelData. With null or zero, the wrapped
        // model's list is returned as is, without copying.
        if (bits == null || bits == 0) {
            return base;
        }
        // Copies before appending, so the list from the wrapped model is left unmodified.
        List<BakedQuad> quads = new ArrayList<>(base);
        for (int i = 0; i < ARM_MODELS.length; i++) {
            if ((bits & (1L << i)) != 0 && ARM_MODELS[i] != null) {
                // Arm quads are requested with empty model data but for the same face and render
                // type as the base request.
                quads.addAll(ARM_MODELS[i].getQuads(state, face, rand, ModelData.EMPTY, renderType));
            }
        }
        return quads;
    }
}
