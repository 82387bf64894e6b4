// Stand-in for Minecraft's BlockTags: the block tags the mod reads. Which blocks carry them is set in Blocks.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> WOOL = create("wool");
    public static final TagKey<Block> WOOL_CARPETS = create("wool_carpets");
    public static final TagKey<Block> DAMPENS_VIBRATIONS = create("dampens_vibrations");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> WOODEN_DOORS = create("wooden_doors");
    public static final TagKey<Block> WOODEN_TRAPDOORS = create("wooden_trapdoors");

    private BlockTags() {
    }

    private static TagKey<Block> create(final String path) {
        // Keys carry no registry here; the real BlockTags creates each key for the block registry.
        return new TagKey<>(Identifier.withDefaultNamespace(path));
    }
}
