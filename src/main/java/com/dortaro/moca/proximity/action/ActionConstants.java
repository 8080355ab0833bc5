package com.dortaro.moca.proximity.action;

/**
 * Values of the "type" key that ActionFactory maps to action classes.
 */
public interface ActionConstants {
    String TYPE_SHOW_HTML = "show_html";
    String TYPE_OPEN_URL = "open_url";
    String TYPE_SHOW_IMAGE = "show_image";
    String TYPE_PLAY_VIDEO = "play_video";
    String TYPE_PLAY_SOUND = "play_sound";
    String TYPE_SHOW_CARD = "show_card";
    String TYPE_LOCAL_NOTIFICATION = "show_message";
    String TYPE_CUSTOM = "custom";
    String TYPE_COMPOSITE = "composite";
}
