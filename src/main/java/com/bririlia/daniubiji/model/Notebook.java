package com.bririlia.daniubiji.model;

/**
 * One of my notebooks in a list, filled by NotebookParser: number is the id, label the name, size
 * the page count, flag public, visible shared, extras the cover.
 */
public class Notebook extends JsonPayload {
}
