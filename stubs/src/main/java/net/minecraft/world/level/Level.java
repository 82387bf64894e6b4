// Stand-in for Minecraft's Level: a dimension's blocks and players.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            Identifier.withDefaultNamespace("dimension"), Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    protected Level(final ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    @Override
    public BlockState getBlockState(final BlockPos pos) {
        // Positions never set read as air; the real Level reads chunks and gives void air outside
        // the build height.
        return this.blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public void setBlock(final BlockPos pos, final BlockState state) {
        if (state.getBlock() == Blocks.AIR) {
            this.blocks.remove(pos);
        } else {
            this.blocks.put(pos, state);
        }
    }

    public abstract List<? extends Player> players();

    public Player getPlayerByUUID(final UUID uuid) {
        for (final Player player : this.players()) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }
}
