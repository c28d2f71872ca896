package com.dorbevia;

/**
 * The engine output chosen by MainApplication.resolveOutputFormat: "http", "hls" or a stored value, and the
 * transcode flags of the HLS request.
 */
public class OutputFormat {
    public String format;
    public boolean transcodeAudio;
    public boolean transcodeVideo;
    public boolean transcodeAc3;
}
