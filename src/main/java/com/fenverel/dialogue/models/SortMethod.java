/*
 * Orders in which article lists can be sorted.
 */
package com.fenverel.dialogue.models;

public enum SortMethod {
    REVERSE_CHRONOLOGICAL,
    AUTHOR,
    TITLE,
}
