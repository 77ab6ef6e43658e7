package com.zenlavik.mediainfo;

import java.util.ArrayList;

/**
 * Receives directory loads and list changes from FileManager.
 */
public interface FileListener {

    /**
     * path is the loaded path, or null after a reset.
     */
    void onDirectoryChanged(boolean result, String path, ArrayList<MediaFileInfo> files);

    void onListChanged(ArrayList<MediaFileInfo> files);
}
