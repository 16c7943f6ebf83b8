package com.galterel.kalturaplayer;

/**
 * One row of the tracks panel: the track's label, the unique id that selects it in the player,
 * its language, and whether the row is the selected one.
 */
public class TrackItem {
    private final String trackName;
    private final String uniqueId;
    private final String language;
    private boolean selected;

    public TrackItem(String trackName, String uniqueId, String language) {
        this.trackName = trackName;
        this.uniqueId = uniqueId;
        this.language = language;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
