/*
 * Brings the local server list in line with a remote JSON feed once per process. synchronize reads
 * or creates the settings file, downloads and validates the feed or falls back to a cached copy,
 * then apply merges the current list, the previously managed entries and the feed through a
 * MergePlan. The feed entries are then stored as the new managed set, so the next run knows which
 * local entries it owns. All JSON files go through readJson and writeJson, which cap size and
 * replace files through a temporary file.
 */
package space.cosmo.servers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_641;
import net.minecraft.class_642;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerSync {
    private static final Logger LOG = LoggerFactory.getLogger("CosmoServers");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Set before any work, so a failed or disabled sync is not retried in the same process; the
     * method lock makes this check-and-set atomic across threads.
     */
    private static boolean synchronizedThisRun;

    private ServerSync() {
    }

    public static synchronized void synchronize(class_310 client) {
        if (synchronizedThisRun) return;
        synchronizedThisRun = true;
        Path config = client.field_1697.toPath().resolve("config");
        try {
            Files.createDirectories(config);
            Path settings = config.resolve("cosmo-servers.json");
            JsonObject root;
            if (Files.exists(settings)) {
                root = readJson(settings);
            } else {
                // On first run the bundled defaults become the settings file; a missing resource
                // makes requireNonNull throw, which reaches the outer catch and skips the sync.
                try (InputStream input = ServerSync.class.getResourceAsStream("/cosmo-defaults.json")) {
                    root = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(input), StandardCharsets.UTF_8)).getAsJsonObject();
                }
                writeJson(settings, root);
            }
            // An explicit false disables syncing and a missing key counts as enabled; the settings
            // file has already been written by this point.
            if (root.has("enabled") && !root.get("enabled").getAsBoolean()) return;

            String feedUrl = root.get("feedUrl").getAsString();
            URI uri = URI.create(feedUrl);
            // URI.getHost keeps the brackets around an IPv6 literal, hence the "[::1]" form, so
            // plain HTTP passes only for those three hosts and any other scheme is rejected.
            boolean local = "http".equalsIgnoreCase(uri.getScheme()) && Set.of("localhost", "127.0.0.1", "[::1]").contains(uri.getHost());
            if (!"https".equalsIgnoreCase(uri.getScheme()) && !local) {
                throw new IOException("feedUrl must use HTTPS (HTTP is allowed only on localhost)");
            }
            Path cacheFile = config.resolve("cosmo-servers-cache.json");
            Path managedFile = config.resolve("cosmo-servers-managed.json");
            // Loaded before the download so ownership reflects what the last applied run stored;
            // null means no record or a record for a different feedUrl.
            List<ServerEntry> previous = loadStored(managedFile, feedUrl), remote; JsonObject freshFeed = null;
            try {
                var request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(6))
                        .header("Accept", "application/json").header("User-Agent", "CosmoServers/1.0.0").GET().build();
                // Redirects are not followed, so a redirect response fails the 200 check and falls
                // back to the cache.
                try (var http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).followRedirects(HttpClient.Redirect.NEVER).build()) {
                    var response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
                    if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
                    // The size cap is checked only after the whole body is in memory.
                    if (response.body().length > 1_048_576) throw new IOException("Feed exceeds 1 MiB");
                    freshFeed = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
                    remote = parseFeed(freshFeed);
                }
                LOG.info("Downloaded {} server(s) from {}", remote.size(), uri.getHost());
            } catch (Exception offline) {
                List<ServerEntry> cached = loadStored(cacheFile, feedUrl);
                if (cached == null) {
                    LOG.warn("Server list unavailable; keeping existing servers: {}", offline.toString());
                    return;
                }
                remote = cached;
                LOG.warn("Website unavailable, using {} cached server(s): {}", remote.size(), offline.toString());
            }
            // Without a record of previously managed servers, nothing local is treated as owned
            if (previous == null) previous = List.of();
            apply(client, previous, remote);
            JsonObject stored = new JsonObject();
            // Managed and cache files share one shape, an object with feedUrl and servers, which
            // loadStored reads back and re-validates through parseEntries.
            stored.addProperty("feedUrl", feedUrl); stored.add("servers", GSON.toJsonTree(remote));
            writeJson(managedFile, stored);
            // The cache is rewritten only after a fresh download, while the managed file is
            // rewritten on every run that reaches apply, even one fed from the cache.
            if (freshFeed != null) writeJson(cacheFile, stored);
        } catch (Exception error) {
            LOG.error("Server sync failed; Minecraft will continue normally", error);
        }
    }

    static List<ServerEntry> parseFeed(JsonObject feed) throws IOException {
        // Only schemaVersion 1 is accepted; a missing or different version rejects the whole feed.
        if (!feed.has("schemaVersion") || feed.get("schemaVersion").getAsInt() != 1) throw new IOException("Unsupported feed schema");
        return parseEntries(feed.getAsJsonArray("servers"));
    }

    private static List<ServerEntry> parseEntries(JsonArray servers) throws IOException {
        // A missing array or more than 500 rows rejects the list, and one bad or duplicate row
        // rejects all of it rather than being skipped.
        if (servers == null || servers.size() > 500) throw new IOException("Invalid server list");
        List<ServerEntry> result = new ArrayList<>();
        Set<String> addresses = new HashSet<>(), ids = new HashSet<>();
        for (JsonElement element : servers) {
            JsonObject row = element.getAsJsonObject();
            String id = row.get("id").getAsString(), name = row.get("name").getAsString(), address = row.get("address").getAsString();
            // Ids are 1 to 80 letters, digits or hyphens; names are non-blank, at most 64
            // characters and free of control characters and the section sign; addresses are at
            // most 255 letters, digits, dots, hyphens, colons or square brackets.
            if (!id.matches("[a-zA-Z0-9-]{1,80}") || name.isBlank() || name.length() > 64 || name.matches("(?s).*[\\p{Cntrl}§].*") || address.isBlank() || address.length() > 255 || !address.matches("[a-zA-Z0-9.\\-:\\[\\]]+")) {
                throw new IOException("Invalid server entry");
            }
            ServerEntry entry = new ServerEntry(id, name, address);
            // A repeat of either key() or id fails the list.
            if (!addresses.add(entry.key()) || !ids.add(id)) throw new IOException("Duplicate server entry");
            result.add(entry);
        }
        return List.copyOf(result);
    }

    private static List<ServerEntry> loadStored(Path file, String feedUrl) {
        // Returns null for a missing file, a feedUrl mismatch or any read or validation error, so
        // callers treat all three as having no stored list.
        if (!Files.exists(file)) return null;
        try {
            JsonObject stored = readJson(file);
            if (!feedUrl.equals(stored.get("feedUrl").getAsString())) return null;
            return parseEntries(stored.getAsJsonArray("servers"));
        } catch (Exception error) {
            LOG.warn("Ignoring invalid cache {}", file.getFileName());
            return null;
        }
    }

    private static void apply(class_310 client, List<ServerEntry> previous, List<ServerEntry> entries) throws IOException {
        class_641 list = new class_641(client);
        list.method_2981();
        List<ServerEntry> current = new ArrayList<>();
        for (int i = 0; i < list.method_2984(); i++) {
            var info = list.method_2982(i);
            // Local entries get ids local-0, local-1 and so on, with field_3752 in the name slot
            // and field_3761 in the address slot; MergePlan reports back the loop index i, so
            // positions must match the list.
            current.add(new ServerEntry("local-" + i, info.field_3752, info.field_3761));
        }
        MergePlan plan = MergePlan.create(current, previous, entries);
        if (!plan.changed()) {
            LOG.info("Server list already up to date ({} managed)", entries.size());
            return;
        }
        // The backup is made only when the plan changes something, and it overwrites any earlier
        // backup.
        Path runtimeFile = client.field_1697.toPath().resolve("servers.dat");
        if (Files.exists(runtimeFile)) {
            Files.copy(runtimeFile, runtimeFile.resolveSibling("servers.dat.cosmo-backup"), StandardCopyOption.REPLACE_EXISTING);
        }
        // Renames use the original indices, so they must run before removals shift positions.
        plan.renames().forEach((index, name) -> list.method_2982(index).field_3752 = name);
        // Remove from the end so earlier indices stay valid
        for (int i = current.size() - 1; i >= 0; i--) {
            if (plan.removals().contains(i)) list.method_2983(list.method_2982(i));
        }
        for (ServerEntry entry : plan.additions()) {
            list.method_2988(new class_642(entry.name(), entry.address(), class_642.class_8678.field_45611), false);
        }
        list.method_2987();
        LOG.info("Server list synchronized: {} added, {} removed, {} renamed", plan.additions().size(), plan.removals().size(), plan.renames().size());
    }

    private static JsonObject readJson(Path file) throws IOException {
        // Files over 1 MiB are refused before reading, and a leading byte order mark is stripped
        // before parsing.
        if (Files.size(file) > 1_048_576) throw new IOException("JSON file too large");
        String content = Files.readString(file, StandardCharsets.UTF_8);
        if (content.startsWith("\uFEFF")) content = content.substring(1);
        return JsonParser.parseString(content).getAsJsonObject();
    }

    private static void writeJson(Path file, JsonObject value) throws IOException {
        // The temporary file is created beside the target so the move stays in one directory; if
        // an atomic move is unsupported, a plain replace is used instead.
        Path temp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        try {
            Files.writeString(temp, GSON.toJson(value), StandardCharsets.UTF_8);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the leftover file.
            Files.deleteIfExists(temp);
        }
    }
}
