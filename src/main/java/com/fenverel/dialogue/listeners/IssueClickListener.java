/*
 * Receives the tapped Issue and the title shown on its row.
 */
package com.fenverel.dialogue.listeners;

import com.fenverel.dialogue.models.Issue;

public interface IssueClickListener {
    void onIssueSelected(Issue issue, String title);
}
