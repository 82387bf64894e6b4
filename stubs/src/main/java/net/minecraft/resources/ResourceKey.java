// Stand-in for Minecraft's ResourceKey: the key of a registry entry such as a dimension.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    public static <T> ResourceKey<T> create(final Identifier registry, final Identifier identifier) {
        return new ResourceKey<>(registry, identifier);
    }
}
