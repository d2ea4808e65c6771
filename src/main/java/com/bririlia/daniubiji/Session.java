/*
 * Declares no members; ApiClient's field of this type is only ever set to null.
 */
package com.bririlia.daniubiji;

public interface Session {
}
