// Stand-in for Minecraft's Blocks: the small set of blocks the game stand-in offers, with their
// real tags, sound types and full-cube collision.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    public static final Block AIR = new Block("air", SoundType.EMPTY, Shapes.empty(), Set.of());
    /**
     * Stone and iron block carry no tags here, while in Minecraft both are at least in the
     * mineable/pickaxe tag.
     */
    public static final Block STONE = new Block("stone", SoundType.STONE, Shapes.block(), Set.of());
    public static final Block GLASS = new Block("glass", SoundType.GLASS, Shapes.block(), Set.of());
    public static final Block OAK_PLANKS = new Block("oak_planks", SoundType.WOOD, Shapes.block(),
            Set.of(BlockTags.PLANKS));
    public static final Block OAK_LOG = new Block("oak_log", SoundType.WOOD, Shapes.block(),
            Set.of(BlockTags.LOGS));
    public static final Block WHITE_WOOL = new Block("white_wool", SoundType.WOOL, Shapes.block(),
            Set.of(BlockTags.WOOL, BlockTags.DAMPENS_VIBRATIONS));
    public static final Block OAK_LEAVES = new Block("oak_leaves", SoundType.GRASS, Shapes.block(),
            Set.of(BlockTags.LEAVES));
    public static final Block IRON_BLOCK = new Block("iron_block", SoundType.METAL, Shapes.block(), Set.of());

    private static final List<Block> ALL = List.of(
            AIR, STONE, GLASS, OAK_PLANKS, OAK_LOG, WHITE_WOOL, OAK_LEAVES, IRON_BLOCK);

    private Blocks() {
    }

    /** Finds a block by its path ("stone") or full id ("minecraft:stone"). */
    public static Optional<Block> byName(final String name) {
        return ALL.stream()
                .filter(block -> block.id().path().equals(name) || block.id().toString().equals(name))
                .findFirst();
    }
}
