/*
 * Holds one option's key and display name, as SelectionGroup builds them.
 */
package com.bririlia.daniubiji.api;

public class KeyNamePair {
    public String key;
    public String name;

    public KeyNamePair(String aKey, String aName) {
        key = aKey;
        name = aName;
    }
}
