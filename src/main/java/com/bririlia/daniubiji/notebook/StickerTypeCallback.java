/*
 * Declares a single callback method with no arguments and no result.
 */
package com.bririlia.daniubiji.notebook;

public interface StickerTypeCallback {
    public void callback();
}
