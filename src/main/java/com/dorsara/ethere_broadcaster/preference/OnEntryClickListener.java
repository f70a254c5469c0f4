package com.dorsara.ethere_broadcaster.preference;

/**
 * Gets only the entry's key, not its list position.
 */
interface OnEntryClickListener {
    /**
     * Called when an item in the list is long-clicked.
     */
    void onEntryLongClick(String key);
}
