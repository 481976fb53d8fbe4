/*
 * Checks MergePlan.create, which compares the player's current list with the previous and the new
 * feed and reports the indexes to remove, the new names by index, the feed entries to add and
 * whether anything changed.
 */
package space.cosmo.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MergePlanTest {
    @Test
    void createRenamesRemovesOnlyManagedNamesAndAddsInFeedOrder() {
        // Index 0 is in no feed, index 2 keeps the address of the previous entry mine under a name
        // the player changed, and index 3 differs from the feeds only in the case of its host.
        List<ServerEntry> current = List.of(
                new ServerEntry("local-0", "Local", "local.example"),
                new ServerEntry("local-1", "Old", "old.example"),
                new ServerEntry("local-2", "My Mine", "mine.example"),
                new ServerEntry("local-3", "Hub", "HUB.example"));
        List<ServerEntry> previous = List.of(
                new ServerEntry("old", "Old", "old.example"),
                new ServerEntry("mine", "Mine", "mine.example"),
                new ServerEntry("hub", "Hub", "hub.example"));
        ServerEntry zeta = new ServerEntry("zeta", "Zeta", "zeta.example"), alpha = new ServerEntry("alpha", "Alpha", "alpha.example");
        List<ServerEntry> remote = List.of(zeta, new ServerEntry("hub", "Hub Two", "hub.EXAMPLE"), alpha);

        MergePlan plan = MergePlan.create(current, previous, remote);
        // Only index 1 goes, since it still carries the previous feed's name and the new feed
        // dropped it; index 2 was dropped too but stays under the player's name.
        assertEquals(Set.of(1), plan.removals());
        assertEquals(Map.of(3, "Hub Two"), plan.renames());
        // Additions keep the feed's order, zeta before alpha, rather than sorting.
        assertEquals(List.of(zeta, alpha), plan.additions());
        assertTrue(plan.changed());
    }

    @Test
    void changedIsFalseWhenTheListMatchesTheFeed() {
        List<ServerEntry> remote = List.of(new ServerEntry("hub", "Hub", "hub.example"));
        // key() makes HUB.example match hub.example, so a name and address equal to the feed's
        // give no change.
        assertFalse(MergePlan.create(List.of(new ServerEntry("local-0", "Hub", "HUB.example")), remote, remote).changed());
    }
}
