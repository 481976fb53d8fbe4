/*
 * Drives the mod end to end: a loopback HttpServer serves whatever JSON the static feed holds,
 * launch() runs Launcher.main on a fresh temporary game directory, and each test then checks the
 * files that run left behind: servers.dat, the settings, the backup, and the managed and cache
 * copies of the feed. Tests set feed before each launch, and the server's own thread reads it,
 * hence volatile. parseFeed is also called directly to test feed validation.
 */
package space.cosmo.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.IntStream;

import launcher.Launcher;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerSyncTest {
    private static HttpServer server;
    /** The feed served at url(); null answers 503. */
    private static volatile String feed;
    @TempDir
    Path game;

    @BeforeAll
    static void serveFeed() throws Exception {
        // Port 0 takes any free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/servers.json", exchange -> {
            // The field is read once so that the status and the body come from the same value even
            // if a test changes it meanwhile.
            String served = feed;
            byte[] body = served == null ? new byte[0] : served.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(served == null ? 503 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopFeed() {
        server.stop(0);
    }

    /** A feed of schemaVersion 1 whose rows are written "id,name,address". */
    private static String feed(String... rows) {
        StringJoiner servers = new StringJoiner(",");
        for (String row : rows) {
            // Rows are split on commas, so no field may contain one and each row needs all three
            // parts.
            String[] parts = row.split(",");
            // Values go into the JSON unescaped, which the rows used here never need.
            servers.add("{\"id\":\"%s\",\"name\":\"%s\",\"address\":\"%s\"}".formatted(parts[0], parts[1], parts[2]));
        }
        return "{\"schemaVersion\":1,\"servers\":[" + servers + "]}";
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String url() {
        // Plain http to localhost is accepted by the sync, unlike plain http to another host, as
        // plainHttpToAnotherHostIsRefused shows.
        return "http://localhost:" + server.getAddress().getPort() + "/servers.json";
    }

    private void settings(String json) throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/cosmo-servers.json"), json);
    }

    private void launch() throws Exception {
        // Each Launcher defines the mod's classes anew, so no static state of the mod carries over
        // from one launch to the next.
        Launcher.main(new String[] {game.toString()});
    }

    private List<String> servers() throws Exception {
        return Files.readAllLines(game.resolve("servers.dat"));
    }

    @Test
    void startupHookSyncsOncePerProcess() throws Exception {
        settings("{\"feedUrl\":\"" + url() + "\"}");
        feed = feed("hub,Hub,hub.example");
        launch();
        assertEquals(List.of("Hub\thub.example"), servers());

        Files.delete(game.resolve("servers.dat"));
        // This ServerSync is the test loader's own class, which no launch has used, so its first
        // call below syncs and writes Hub, and the second is skipped although the feed has
        // changed.
        class_310 client = new class_310(game.toFile());
        ServerSync.synchronize(client);
        feed = feed("hub,Hub,hub.example", "new,New,new.example");
        ServerSync.synchronize(client);
        assertEquals(List.of("Hub\thub.example"), servers());
    }

    @Test
    void firstRunWritesTheBundledDefaults() throws Exception {
        launch();
        // With no settings file, the first run writes the bundled defaults; the two are compared
        // as parsed JSON, so formatting does not matter.
        try (var defaults = new InputStreamReader(ServerSync.class.getResourceAsStream("/cosmo-defaults.json"), StandardCharsets.UTF_8)) {
            assertEquals(JsonParser.parseReader(defaults), JsonParser.parseString(Files.readString(game.resolve("config/cosmo-servers.json"))));
        }
    }

    @Test
    void syncAddsRenamesAndRemovesAndKeepsWhatThePlayerRenamed() throws Exception {
        settings("{\"enabled\":true,\"feedUrl\":\"" + url() + "\"}");
        Files.writeString(game.resolve("servers.dat"), "Local\tlocal.example\n");
        feed = feed("hub,Hub,hub.example", "old,Old,old.example", "mine,Mine,mine.example");
        launch();
        // The first sync appended the feed after Local in feed order; rewriting the file with mine
        // named My Mine plays a player's rename.
        List<String> before = List.of("Local\tlocal.example", "Hub\thub.example", "Old\told.example", "My Mine\tmine.example");
        Files.write(game.resolve("servers.dat"), before);

        feed = feed("hub,Hub Two,hub.example", "new,New,new.example");
        launch();
        // Hub is renamed in place, Old is removed because its name is still the feed's, My Mine
        // survives its removal from the feed, and New is appended at the end.
        assertEquals(List.of("Local\tlocal.example", "Hub Two\thub.example", "My Mine\tmine.example", "New\tnew.example"), servers());
        // The backup holds the list as it was just before this sync wrote it.
        assertEquals(before, Files.readAllLines(game.resolve("servers.dat.cosmo-backup")));
        JsonObject managed = json(Files.readString(game.resolve("config/cosmo-servers-managed.json")));
        assertEquals(url(), managed.get("feedUrl").getAsString());
        // The managed file records the feed URL and the servers just applied, and the cache holds
        // the same object.
        assertEquals(json(feed).get("servers"), managed.get("servers"));
        assertEquals(managed, json(Files.readString(game.resolve("config/cosmo-servers-cache.json"))));
    }

    @Test
    void offlineUsesTheCacheOfTheSameFeedUrlOnly() throws Exception {
        settings("{\"feedUrl\":\"" + url() + "\"}");
        feed = feed("hub,Hub,hub.example");
        launch();
        Files.delete(game.resolve("servers.dat"));
        // A null feed makes the server answer 503, so this launch can only rebuild the list from
        // the cache.
        feed = null;
        launch();
        assertEquals(List.of("Hub\thub.example"), servers());

        Files.delete(game.resolve("servers.dat"));
        // The query makes the URL differ while the server still answers 503; the cache belongs to
        // the other URL, so nothing is written.
        settings("{\"feedUrl\":\"" + url() + "?other\"}");
        launch();
        assertFalse(Files.exists(game.resolve("servers.dat")));
    }

    @Test
    void disabledSkipsTheSync() throws Exception {
        settings("{\"enabled\":false,\"feedUrl\":\"" + url() + "\"}");
        feed = feed("hub,Hub,hub.example");
        launch();
        assertFalse(Files.exists(game.resolve("servers.dat")));
        assertFalse(Files.exists(game.resolve("config/cosmo-servers-managed.json")));
    }

    @Test
    void plainHttpToAnotherHostIsRefused() throws Exception {
        // A cache for the URL: were the URL let through, its failed download would fall back to it.
        String refused = "http://feed.invalid/servers.json";
        settings("{\"feedUrl\":\"" + refused + "\"}");
        // substring(1) drops the feed's leading brace, so the cache becomes one object with
        // feedUrl ahead of schemaVersion and servers.
        Files.writeString(game.resolve("config/cosmo-servers-cache.json"), "{\"feedUrl\":\"" + refused + "\"," + feed("hub,Hub,hub.example").substring(1));
        launch();
        assertFalse(Files.exists(game.resolve("servers.dat")));
    }

    @Test
    void upToDateListIsNeitherBackedUpNorSaved() throws Exception {
        settings("{\"feedUrl\":\"" + url() + "\"}");
        feed = feed("hub,Hub,hub.example");
        launch();
        // The epoch time shows whether the second launch, given the same feed, rewrites the file.
        Files.setLastModifiedTime(game.resolve("servers.dat"), FileTime.fromMillis(0));
        launch();
        assertEquals(FileTime.fromMillis(0), Files.getLastModifiedTime(game.resolve("servers.dat")));
        assertFalse(Files.exists(game.resolve("servers.dat.cosmo-backup")));
    }

    @Test
    void parseFeedRejectsTheWholeFeedForOneBadPart() throws Exception {
        // Rows 0 to 500 all differ in id and address, so the first 500 parse and only the count
        // can make all 501 fail.
        String[] rows = IntStream.range(0, 501).mapToObj(i -> i + ",S,s" + i + ".example").toArray(String[]::new);
        assertEquals(500, ServerSync.parseFeed(json(feed(Arrays.copyOf(rows, 500)))).size());
        // Missing version, version 2, no servers, a space in an id, a blank name, a § in a name, a
        // space in an address, two addresses differing only in case, a repeated id and 501
        // entries.
        List<String> invalid = List.of(
                "{\"servers\":[]}",
                "{\"schemaVersion\":2,\"servers\":[]}",
                "{\"schemaVersion\":1}",
                feed("a b,A,a.example"), feed("a,   ,a.example"), feed("a,A§,a.example"), feed("a,A,a example"),
                feed("a,A,a.example", "b,B,A.EXAMPLE"), feed("a,A,a.example", "a,B,b.example"),
                feed(rows));
        for (String json : invalid) {
            // The JSON is the failure message, naming the case that parsed.
            assertThrows(Exception.class, () -> ServerSync.parseFeed(json(json)), json);
        }
    }
}
