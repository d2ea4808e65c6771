package com.bririlia.daniubiji.model;

/**
 * One of my notebooks in a list, filled by NotebookParser.
 */
public class Notebook extends JsonPayload {
}
