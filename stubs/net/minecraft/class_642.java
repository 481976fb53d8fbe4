/*
 * Stand-in for one entry of the game's server list: its shown name and its address.
 */
package net.minecraft;

public class class_642 {
    public String field_3752;
    public String field_3761;

    public class_642(String name, String address, class_8678 type) {
        field_3752 = name;
        field_3761 = address;
    }

    public enum class_8678 {
        field_45611
    }
}
