/*
 * Tests SkyVoiceClient's segment clipping and block resistance helpers, and reaches two of its
 * private methods through reflection. For the ray traces, a bare Minecraft client gets a fresh
 * ClientLevel with stone-like walls placed at chosen x columns, then rayOcclusion runs between two
 * points and its record result is read component by component through accessor. The shard test
 * first injects a VoiceConfig into the private config field, because shouldReassignShard reads it.
 * It then feeds rosters of peer names with rising nanosecond timestamps, so each call sees the
 * state the previous calls left.
 */
package dev.mivovia.skyvoice.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivovia.skyvoice.client.config.VoiceConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SkyVoiceClientTest {
    private static final Vec3 LISTENER = new Vec3(0.5, 64.5, 0.5);
    private static final Vec3 SPEAKER = new Vec3(6.5, 64.5, 0.5);

    @Test
    void clipsSegmentsAgainstBoxes() {
        // Arguments read as origin, direction vector, box minimum and box maximum, and the result
        // is a fraction of the direction: the box spans x 0.5 to 1 and the step is 2, so the
        // interval is 0.5 / 2 = 0.25 to 1 / 2 = 0.5.
        final SkyVoiceClient.RayInterval through = SkyVoiceClient.intersect(new Vec3(0, 0.5, 0.5), 2, 0, 0,
                0.5, 0, 0, 1, 1, 1);
        assertEquals(0.25, through.start(), 1e-9);
        assertEquals(0.5, through.end(), 1e-9);
        // Going from x = 2 by -2, the segment meets x = 1 at fraction 0.5 and leaves at x = 0.5 at
        // fraction 0.75, so start stays below end for either direction.
        final SkyVoiceClient.RayInterval backwards = SkyVoiceClient.intersect(new Vec3(2, 0.5, 0.5), -2, 0, 0,
                0.5, 0, 0, 1, 1, 1);
        assertEquals(0.5, backwards.start(), 1e-9);
        assertEquals(0.75, backwards.end(), 1e-9);
        // Passing beside, stopping short of, and touching only a corner of the box all give nothing.
        assertNull(SkyVoiceClient.intersect(new Vec3(0, 1.5, 0.5), 2, 0, 0, 0.5, 0, 0, 1, 1, 1));
        assertNull(SkyVoiceClient.intersect(new Vec3(0, 0.5, 0.5), 0.4, 0, 0, 0.5, 0, 0, 1, 1, 1));
        // The diagonal reaches x = 1 exactly where y = 1, so it meets the box x 1..2, y 0..1 at a
        // single corner point.
        assertNull(SkyVoiceClient.intersect(new Vec3(0, 0, 0), 2, 2, 0, 1, 0, -1, 2, 1, 1));
    }

    @Test
    void materialResistanceFollowsTagsThenSoundType() {
        // Compared exactly, with no tolerance, so these constants must come back unchanged; planks
        // and logs share the same 0.84.
        assertEquals(0.28, SkyVoiceClient.acousticResistance(Blocks.OAK_LEAVES.defaultBlockState()));
        assertEquals(1.20, SkyVoiceClient.acousticResistance(Blocks.WHITE_WOOL.defaultBlockState()));
        assertEquals(0.84, SkyVoiceClient.acousticResistance(Blocks.OAK_PLANKS.defaultBlockState()));
        assertEquals(0.84, SkyVoiceClient.acousticResistance(Blocks.OAK_LOG.defaultBlockState()));
        assertEquals(0.70, SkyVoiceClient.acousticResistance(Blocks.GLASS.defaultBlockState()));
        assertEquals(1.12, SkyVoiceClient.acousticResistance(Blocks.IRON_BLOCK.defaultBlockState()));
        assertEquals(1.00, SkyVoiceClient.acousticResistance(Blocks.STONE.defaultBlockState()));
    }

    @Test
    void rayOcclusionGrowsWithMaterialThicknessAndBarriers() throws Exception {
        // With no columns the walls are air, so a clear line must give exactly zero.
        assertEquals(0.0, occlusion(Set.of()));
        // One wall column at x = 3 sits between the listener at x = 0.5 and the speaker at x =
        // 6.5.
        final double leaves = occlusion(Set.of(3), Blocks.OAK_LEAVES);
        final double glass = occlusion(Set.of(3), Blocks.GLASS);
        final double stone = occlusion(Set.of(3), Blocks.STONE);
        final double wool = occlusion(Set.of(3), Blocks.WHITE_WOOL);
        // The order leaves < glass < stone < wool follows the resistances 0.28 < 0.70 < 1.00 <
        // 1.20, and occlusion must stay at most 1.
        assertTrue(0 < leaves && leaves < glass && glass < stone && stone < wool && wool <= 1,
                leaves + " " + glass + " " + stone + " " + wool);
        // Both cases hold two stone blocks on the ray, but twoWalls puts air between them, and
        // that must occlude more than one wall twice as thick.
        final double thickWall = occlusion(Set.of(2, 3), Blocks.STONE);
        final double twoWalls = occlusion(Set.of(2, 4), Blocks.STONE);
        assertTrue(stone < thickWall && thickWall < twoWalls, stone + " " + thickWall + " " + twoWalls);

        // The first solid point is where the ray enters x = 3: (3 - 0.5) / 6 of the way along.
        final Object trace = trace(Set.of(3), Blocks.STONE, LISTENER, SPEAKER);
        assertEquals(2.5 / 6, (double) accessor(trace, "firstSolid"), 1e-9);
        // The ray leaves the wall at x = 4, which is (4 - 0.5) / 6 of the way.
        assertEquals(3.5 / 6, (double) accessor(trace, "lastSolid"), 1e-9);
        // Ears and mouth within half a block count as open air, even inside a block.
        assertEquals(0.0, (double) accessor(trace(Set.of(3), Blocks.STONE, new Vec3(3.2, 64.5, 0.5),
                new Vec3(3.6, 64.5, 0.5)), "occlusion"));
    }

    /**
     * Air walls, used to check the empty baseline.
     */
    private static double occlusion(final Set<Integer> wallColumns) throws Exception {
        return occlusion(wallColumns, Blocks.AIR);
    }

    private static double occlusion(final Set<Integer> wallColumns, final Block block) throws Exception {
        return (double) accessor(trace(wallColumns, block, LISTENER, SPEAKER), "occlusion");
    }

    /** Runs the client's ray trace between two points with one-block walls at the given x columns. */
    private static Object trace(final Set<Integer> wallColumns, final Block block, final Vec3 from, final Vec3 to)
            throws Exception {
        // Only the level matters to the trace, so it is replaced by an empty ClientLevel before
        // any block is placed.
        final Minecraft client = new Minecraft(new User("Alex", UUID.randomUUID(), "token"),
                (profile, token, serverId) -> { }, Path.of("target"));
        client.level = new ClientLevel();
        for (final int x : wallColumns) {
            // Each wall is a slab 10 blocks high (y 60 to 69) and 7 wide (z -3 to 3) around the
            // ray at y 64.5, z 0.5.
            for (int y = 60; y < 70; y++) {
                for (int z = -3; z < 4; z++) {
                    client.level.setBlock(new BlockPos(x, y, z), block.defaultBlockState());
                }
            }
        }
        // rayOcclusion is private; it gets a new empty HashMap on every call, so traces share no
        // entries.
        final Method ray = SkyVoiceClient.class.getDeclaredMethod("rayOcclusion",
                Minecraft.class, Vec3.class, Vec3.class, java.util.Map.class);
        ray.setAccessible(true);
        return ray.invoke(new SkyVoiceClient(), client, from, to, new HashMap<>());
    }

    /**
     * Calls a record component's no-argument accessor by name; setAccessible lets the call go
     * through whatever the record's visibility.
     */
    private static Object accessor(final Object record, final String name) throws Exception {
        final Method method = record.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(record);
    }

    @Test
    void shardMovesOnlyAfterTwoMajorRosterChangesAndCoolsDown() throws Exception {
        final SkyVoiceClient client = new SkyVoiceClient();
        final Field config = SkyVoiceClient.class.getDeclaredField("config");
        config.setAccessible(true);
        // The default VoiceConfig is used, and it must hold shard URLs, since clearing them later
        // changes the answers.
        config.set(client, new VoiceConfig());
        final Method reassign = SkyVoiceClient.class.getDeclaredMethod("shouldReassignShard", Set.class, long.class);
        reassign.setAccessible(true);
        final Set<String> lobby = peers(0, 12);
        // 3 of 12 stay: 3 * 3 < 12 is a major change; 4 of 12 would not be.
        final Set<String> otherLobby = peers(9, 24);
        // Times are in nanoseconds, so one second is 1e9.
        final long second = 1_000_000_000L;

        // The first roster only sets the baseline. Switching between the two rosters at 1, 2 and 3
        // s each gives false, and the call at 4 s repeating otherLobby is the first true.
        assertFalse((boolean) reassign.invoke(client, lobby, 0L));
        assertFalse((boolean) reassign.invoke(client, otherLobby, second));
        assertFalse((boolean) reassign.invoke(client, lobby, 2 * second));
        assertFalse((boolean) reassign.invoke(client, otherLobby, 3 * second));
        assertTrue((boolean) reassign.invoke(client, otherLobby, 4 * second));
        // Within the 10 s cooldown two more major changes are not enough; after it they are.
        assertFalse((boolean) reassign.invoke(client, lobby, 5 * second));
        assertFalse((boolean) reassign.invoke(client, lobby, 6 * second));
        assertTrue((boolean) reassign.invoke(client, lobby, 14 * second));
        // peers 8 to 19 keep 4 of lobby's 12 (peer-8 to peer-11), and 4 * 3 = 12 is not below 12,
        // so this is no major change.
        assertFalse((boolean) reassign.invoke(client, peers(8, 20), 15 * second));

        // Three disjoint rosters of three peers in a row never trigger a move, however completely
        // they differ.
        final Set<String> small = peers(100, 103);
        assertFalse((boolean) reassign.invoke(client, small, 30 * second));
        assertFalse((boolean) reassign.invoke(client, peers(200, 203), 31 * second));
        assertFalse((boolean) reassign.invoke(client, peers(300, 303), 32 * second));

        // With the shard list emptied, the same major changes that moved the shard before give
        // false.
        final VoiceConfig noShards = new VoiceConfig();
        noShards.relayShardUrls.clear();
        config.set(client, noShards);
        assertFalse((boolean) reassign.invoke(client, otherLobby, 60 * second));
        assertFalse((boolean) reassign.invoke(client, lobby, 61 * second));
    }

    private static Set<String> peers(final int from, final int to) {
        return IntStream.range(from, to).mapToObj(index -> "peer-" + index)
                .collect(Collectors.toCollection(HashSet::new));
    }
}
