// Stand-in for Minecraft's Identifier: a namespaced id such as "nssvc:voice".
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    /**
     * No character check here, while Minecraft's throws on an invalid namespace or path.
     */
    public static Identifier fromNamespaceAndPath(final String namespace, final String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(final String path) {
        return new Identifier("minecraft", path);
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
