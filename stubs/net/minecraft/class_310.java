/*
 * Stand-in for the game client, which no registry serves: only the members that the mod calls.
 * method_1514, the client's run, shows the multiplayer server list and returns.
 */
package net.minecraft;

import java.io.File;
import java.io.IOException;

public class class_310 {
    public final File field_1697;

    public class_310(File gameDirectory) {
        field_1697 = gameDirectory;
    }

    public void method_1514() throws IOException {
        class_641 servers = new class_641(this);
        servers.method_2981();
        for (int i = 0; i < servers.method_2984(); i++) {
            System.out.println(servers.method_2982(i).field_3752 + "  " + servers.method_2982(i).field_3761);
        }
    }
}
