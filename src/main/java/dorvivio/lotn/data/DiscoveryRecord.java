/*
 * Immutable value holding one discovery's id, display name, world name, integer x, y and z
 * coordinates and discoveredAt time.
 */
package dorvivio.lotn.data;

public record DiscoveryRecord(
        String id,
        String displayName,
        String world,
        int x,
        int y,
        int z,
        long discoveredAt) {
}
