package com.dorbevia;

/**
 * One playable file of a content, as the engine lists it.
 */
public class FileInfo {
    public int index;
    public String filename;
    public String type;
    public String mime;
    public String infohash;
}
