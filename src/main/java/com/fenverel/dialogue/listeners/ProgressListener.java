package com.fenverel.dialogue.listeners;

/**
 * Item change events by adapter position, matching RecyclerView's notify calls.
 */
public interface ProgressListener {
    void onItemRemoved(int position);

    void onItemInserted(int position);
    void onItemRangeChanged(int position, int count);
    void onItemRangeMoved(int start, int destination);
}
