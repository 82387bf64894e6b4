// Stand-in for Minecraft's SoundType: the sound group of a block, compared by identity.
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType EMPTY = new SoundType("empty");
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType ANVIL = new SoundType("anvil");
    public static final SoundType COPPER = new SoundType("copper");
    public static final SoundType IRON = new SoundType("iron");
    public static final SoundType CHAIN = new SoundType("chain");

    /**
     * Only a name is kept, while Minecraft's SoundType also carries a volume, a pitch and the
     * break, step, place, hit and fall sounds.
     */
    private final String name;

    private SoundType(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
