package com.bririlia.daniubiji.maintab;

import com.bririlia.daniubiji.ui.BaseFormActivity;

/**
 * Notebook form. Extras: "type" (1 creates a notebook, 2 edits the one in "content_id") and
 * "start_publish" (go straight to the publish settings).
 */
public class NotebookFormActivity extends BaseFormActivity {
}
