/*
 * Stand-in for the game's server list, stored in servers.dat of the game directory: here a plain
 * text file, one server a line, name and address split by a tab.
 */
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class class_641 {
    private final Path file;
    private final List<class_642> servers = new ArrayList<>();

    public class_641(class_310 client) {
        file = client.field_1697.toPath().resolve("servers.dat");
    }

    public void method_2981() throws IOException {
        servers.clear();
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file)) {
            String[] parts = line.split("\t", 2);
            servers.add(new class_642(parts[0], parts[1], class_642.class_8678.field_45611));
        }
    }

    public int method_2984() {
        return servers.size();
    }

    public class_642 method_2982(int index) {
        return servers.get(index);
    }

    public void method_2983(class_642 server) {
        servers.remove(server);
    }

    public void method_2988(class_642 server, boolean hidden) {
        servers.add(server);
    }

    public void method_2987() throws IOException {
        List<String> lines = new ArrayList<>();
        for (class_642 server : servers) lines.add(server.field_3752 + "\t" + server.field_3761);
        Files.write(file, lines);
    }
}
