/*
 * Holds no members, and being final it cannot be subclassed.
 */
package com.bririlia.daniubiji;

public final class AppConstants {
}
