package com.dorbevia;

import java.util.ArrayList;
import java.util.List;

/**
 * The content being started: its descriptor, its files and the index of the file that plays.
 */
public class StreamSession {
    private String contentDescriptor;
    private final List<FileInfo> files = new ArrayList<>();
    private boolean completed = false;
    private int index = -1;

    public void setContentDescriptor(String contentDescriptor) {
        this.contentDescriptor = contentDescriptor;
    }

    public void addFile(FileInfo file) {
        files.add(file);
    }

    /**
     * Marks the file list as fully loaded.
     */
    public void complete() {
        completed = true;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
