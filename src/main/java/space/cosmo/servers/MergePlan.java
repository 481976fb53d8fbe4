/*
 * Computes how to bring a local server list in line with a remote one, using the previously
 * managed list to decide which local entries may be removed. Entries are matched by key():
 * removals and renames hold indices into current, and additions are the remote entries with no
 * local match.
 */
package space.cosmo.servers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record MergePlan(Set<Integer> removals, Map<Integer, String> renames, List<ServerEntry> additions) {
    public static MergePlan create(List<ServerEntry> current, List<ServerEntry> previous, List<ServerEntry> remote) {
        Map<String, ServerEntry> desired = new LinkedHashMap<>();
        for (ServerEntry entry : remote) desired.put(entry.key(), entry);
        Map<String, ServerEntry> owned = new HashMap<>();
        for (ServerEntry entry : previous) owned.put(entry.key(), entry);

        Set<Integer> removals = new HashSet<>();
        Map<Integer, String> renames = new HashMap<>();
        Set<String> present = new HashSet<>();
        for (int i = 0; i < current.size(); i++) {
            ServerEntry local = current.get(i);
            ServerEntry wanted = desired.get(local.key());
            ServerEntry old = owned.get(local.key());
            // Example: an entry named A locally whose key appears remotely with name B yields a
            // rename of its index to B.
            if (wanted != null) {
                present.add(local.key());
                if (!local.name().equals(wanted.name())) renames.put(i, wanted.name());
            } else if (old != null && old.name().equals(local.name())) {
                // Only entries that were managed before and still carry the managed name are
                // removed, so an entry the user renamed locally is kept.
                removals.add(i);
            }
        }

        // Remote order is kept for additions because desired and the stream both follow the remote
        // list.
        List<ServerEntry> additions = remote.stream()
                .filter(entry -> !present.contains(entry.key())).toList();
        return new MergePlan(removals, renames, additions);
    }

    public boolean changed() {
        return !removals.isEmpty() || !renames.isEmpty() || !additions.isEmpty();
    }
}
