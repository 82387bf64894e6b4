// Stand-in for Fabric Loader's Version: a mod version as written in fabric.mod.json.
package net.fabricmc.loader.api;

public record Version(String getFriendlyString) {
}
