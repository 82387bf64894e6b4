// Stand-in for Minecraft's Block: a block type with its tags, sound type and collision shape.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Block {
    private final Identifier id;
    private final Set<TagKey<Block>> tags;
    private final SoundType soundType;
    private final VoxelShape collisionShape;
    private final BlockState defaultState;

    Block(final String path, final SoundType soundType, final VoxelShape collisionShape,
            final Set<TagKey<Block>> tags) {
        this.id = Identifier.withDefaultNamespace(path);
        this.soundType = soundType;
        this.collisionShape = collisionShape;
        this.tags = Set.copyOf(tags);
        // Each block has a single state here; the real Block builds a state for each combination
        // of its properties.
        this.defaultState = new BlockState(this);
    }

    public Identifier id() {
        return this.id;
    }

    public BlockState defaultBlockState() {
        return this.defaultState;
    }

    public boolean is(final TagKey<Block> tag) {
        return this.tags.contains(tag);
    }

    public SoundType getSoundType() {
        return this.soundType;
    }

    public VoxelShape getCollisionShape() {
        return this.collisionShape;
    }
}
