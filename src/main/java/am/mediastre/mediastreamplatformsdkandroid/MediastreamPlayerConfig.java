package am.mediastre.mediastreamplatformsdkandroid;

import java.util.ArrayList;

/**
 * Plain holder of player options with public fields; values not set in the constructor stay null,
 * zero or false.
 */
public class MediastreamPlayerConfig {
    public String accessToken;
    public String accountID;
    public String customerID;
    public PlayerType playerType;
    public AudioVideoFormat videoFormat;
    public VideoTypes type;
    public String id;
    public String src;
    public String maxProfile;
    public Boolean autoplay;
    public Boolean mute;
    public Float volume;
    public boolean subtitles;
    public boolean debug;
    public DrmData drmData;
    public String adURL;
    public ArrayList<AdCustomAtributte> adCustomAtributtes;
    public Environment environment;
    public boolean loop;
    public boolean showDismissButton;
    public boolean initPlayerOnFullScreenMode;
    public boolean castAvailable;
    public String appName;
    public String appVersion;
    public String distributorId;
    /**
     * Per the customizer, prev and next buttons are shown only when this is true.
     */
    public boolean loadNextAutomatically; // Set to true to enable buttons on full screen
    public boolean showControls; // Set to false to hide controls on full screen
    public boolean trackEnable; // Set to false to disable track
    public int startAt; // Set time to start playback in seconds
    public boolean nextPrevAutomatically; // Set to true to make automatic next and prev
    public boolean needReload;
    public String analyticsCustom;
    public boolean denyAdaptativeMode; // Set to true to disable adaptative bitrate
    public boolean dvr; //Set to true to trigger dvr feature if available
    public String dvrStart; //Start unix time for start date
    public String dvrEnd; //End unix time for end date
    public int windowDvr; //Integer time in seconds for dvr window
    public String referer; //String to set referer in source request

    //Enum definition for player environment
    public enum Environment{
        /**
         * toString yields the base host for the environment, so each constant's string doubles as
         * its host.
         */
        DEV{
            public String toString() {return "https://develop.mdstrm.com";}
        },
        PRODUCTION{
            public String toString() {return "https://mdstrm.com";}
        }
    }

    //Enum definition for player audio and video formats
    public enum AudioVideoFormat{
        DASH{
            public String toString() {return "mpd";}},
        /**
         * MP4 and M4A both map to "mp4", so their strings alone cannot tell them apart.
         */
        MP4{public String toString() {return "mp4";}
        },
        M4A{public String toString() {return "mp4";}
        },
        MP3{public String toString() {return "mp3";}
        },
        DEFAULT{public String toString() {return "hls";}
        }
    }

    //Enum definition for player types (audio or video)
    public enum PlayerType{
        AUDIO{
            public String toString() {return "audio";}
        },
        VIDEO{
            public String toString() {return "video";}
        },
        /**
         * DEFAULT prints the same as VIDEO.
         */
        DEFAULT{
            public String toString() {return "video";}
        }
    }

    //Enum definition for player events types (live or vod)
    public enum VideoTypes{
        LIVE{
            public String toString() {return "live-stream";}
        },
        VOD{
            public String toString() {return "video";}
        },
        EPISODE{
            public String toString() {return "episode";}
        }
    }

    //DRM data class definition for drm settings
    public static class DrmData{
        public String drmUrl;
        public String[] drmHeaders;

        public DrmData(String drmUrl, String[] drmHeaders){
            this.drmUrl = drmUrl;
            this.drmHeaders = drmHeaders;
        }
    }

    /**
     * The class is private, so callers can add attributes only through addAdCustomAttribute.
     */
    private class AdCustomAtributte{

        public String key;
        public String value;

        public AdCustomAtributte(String key, String value){
            this.key = key;
            this.value = value;
        }
    }

    //Default values for  MediastreamPlayerConfig constructor
    public MediastreamPlayerConfig(){
        this.loop = false;
        this.videoFormat = AudioVideoFormat.DEFAULT;
        this.autoplay = true;
        this.environment = Environment.PRODUCTION;
        this.playerType = PlayerType.DEFAULT;
        this.showControls = true;
        this.mute = false;
        this.needReload = false;
        this.subtitles = false;
        this.debug = false;
        this.showDismissButton = false;
        this.initPlayerOnFullScreenMode = false;
        this.castAvailable = false;
        this.loadNextAutomatically = false;
        this.trackEnable = true;
        this.startAt = 0;
        this.nextPrevAutomatically = false;
        this.denyAdaptativeMode = false;
        this.dvr = false;
        this.type = VideoTypes.VOD;
        this.windowDvr = 0;
        // Starts as an empty list so that addAdCustomAttribute works without a null check.
        this.adCustomAtributtes = new ArrayList<AdCustomAtributte>();
    }


    /**
     * Builds the ad query string from custom attributes in insertion order, for example key "a"
     * with value "b" gives "?mobile=true&custom.a=b". Keys and values are appended as they are,
     * with no encoding, and a null value fails in concat.
     */
    public String getAdQueryString(){
        String queryString = "?mobile=true";

        if(adCustomAtributtes != null) {

            for (AdCustomAtributte attributte : adCustomAtributtes) {

                queryString = queryString  + "&".concat("custom." + attributte.key);
                queryString = queryString  + "=".concat(attributte.value);
            }
        }

        return  queryString;
    }

    public void addAdCustomAttribute(String key, String value){
        // Duplicate keys are kept and each one appears in the query string.
        adCustomAtributtes.add(new AdCustomAtributte(key, value));
    }
}
