// Stand-in for Minecraft's BlockState: one state of a block (the stand-in blocks have one each).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;

    public BlockState(final Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return this.block;
    }

    public boolean is(final TagKey<Block> tag) {
        return this.block.is(tag);
    }

    public SoundType getSoundType() {
        return this.block.getSoundType();
    }

    /**
     * The level and position are ignored here, unlike Minecraft, where a block's collision shape
     * may depend on them.
     */
    public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos) {
        return this.block.getCollisionShape();
    }
}
