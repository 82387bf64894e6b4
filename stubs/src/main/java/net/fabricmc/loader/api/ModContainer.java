// Stand-in for Fabric Loader's ModContainer: a loaded mod, its metadata and where it came from.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.api.metadata.ModMetadata;

public record ModContainer(ModMetadata getMetadata, Path origin) {
}
