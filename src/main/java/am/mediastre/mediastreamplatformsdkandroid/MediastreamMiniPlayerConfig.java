package am.mediastre.mediastreamplatformsdkandroid;

/**
 * Plain holder of what the background service's media notification shows.
 */
public class MediastreamMiniPlayerConfig {
    public String songName;
    public String description;
    public String imageUrl;
    public int imageIconUrl; // Drawable of the notification's small icon
    public int color;
    /**
     * show sets these from whether the media info has "prev" and "next" keys.
     */
    public boolean setStatePrev;
    public boolean setStateNext;
}
