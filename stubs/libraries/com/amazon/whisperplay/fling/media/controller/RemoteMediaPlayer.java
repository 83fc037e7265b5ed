/*
 * Stand-in for Amazon's Fling SDK RemoteMediaPlayer (not served by any registry here): a player on
 * the network. It keeps the media source and metadata it is sent.
 */
package com.amazon.whisperplay.fling.media.controller;

public class RemoteMediaPlayer {
    private final String name;
    private String mediaSource = null;
    private String metadata = null;

    public RemoteMediaPlayer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMediaSource(String mediaLoc, String metadataJson, boolean autoPlay, boolean playInBg) {
        this.mediaSource = mediaLoc;
        this.metadata = metadataJson;
    }

    public String getMediaSource() {
        return mediaSource;
    }

    public String getMetadata() {
        return metadata;
    }
}
