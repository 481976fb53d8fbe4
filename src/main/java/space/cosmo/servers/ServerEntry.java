/*
 * One server of a list: the feed's id, the shown name and the address. key() matches entries across
 * lists by address, whatever the case of its host name.
 */
package space.cosmo.servers;

import java.util.Locale;

public record ServerEntry(String id, String name, String address) {
    public String key() {
        return address.toLowerCase(Locale.ROOT);
    }
}
