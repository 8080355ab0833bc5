/*
 * Base for actions whose payload is localized text, held as a map from language to text with a
 * "default" entry. It also holds an optional localized background alert. Subclasses read the
 * payload through getContent or getUrl when they fire.
 */
package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.campaign.Experience;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContentAction extends BaseAction {

    private final Map<String, String> _content;
    private final Map<String, String> _bgAlert;
    private String _defaultContent;

    /**
     * Keeps the caller's map as the content; the map must not be null, because its "default" entry
     * is read at once.
     */
    protected ContentAction(Experience experience, Map<String, String> content) {
        super(experience);
        _content = content;
        _defaultContent = content.get("default");
        _bgAlert = new HashMap<String, String>();
    }

    protected ContentAction(JSONObject json) throws JSONException {
        _content = new HashMap<String, String>();

        // The content object is required; org.json's getJSONObject throws JSONException when the
        // key is missing.
        JSONObject contentObj = json.getJSONObject("content");
        if (contentObj != null) {
            Iterator<String> it = contentObj.keys();
            while (it.hasNext()) {
                final String key = it.next();
                _content.put(key, contentObj.getString(key));
            }
        }
        _defaultContent = _content.get("default");

        _bgAlert = new HashMap<String, String>();
        // If reading fails part-way, the entries already copied stay in the map and the fallback
        // alert is added beside them.
        try {
            JSONObject bgAlertObj = json.getJSONObject("bgAlert");
            if (bgAlertObj != null) {
                Iterator<String> it = bgAlertObj.keys();
                while (it.hasNext()) {
                    final String key = it.next();
                    _bgAlert.put(key, bgAlertObj.getString(key));
                }
            }
        } catch (Exception e) {
            //the bgAlert map is optional, so fall back to the default alert
            _bgAlert.put("default", getBackgroundAlert());
        }
    }

    @Override
    public Object getContent() {
        String result;
        if (_content != null) {
            // The lookup key is the language's display name in the default locale, such as
            // "English" for an English locale, not its code. A miss falls back to the "default"
            // entry, which may itself be null.
            String language = Locale.getDefault().getDisplayLanguage();
            language = language == null ? "en" : language;
            result = _content.get(language);
            if (result != null)
                return result;
        }
        result = _defaultContent;
        return result;
    }

    /**
     * A parsable URL comes back as java.net.URL renders it, and unparsable text is returned as is.
     * The result is therefore null only when there is no content.
     */
    protected String getUrl() {
        String url;
        Object urlObj = getContent();
        if (urlObj == null) {
            url = null;
        } else {
            try {
                URL parsed = new URL(urlObj.toString());
                url = parsed.toString();
            } catch (Exception e) {
                url = urlObj.toString();
            }
        }
        return url;
    }

    /**
     * Tries the locale's language name first, then the "default" entry, then the fixed text from
     * getDefaultBackgroundAlert.
     */
    @Override
    public String getBackgroundAlert() {
        String alert;
        if (_bgAlert != null) {
            String language = Locale.getDefault().getDisplayLanguage();
            language = language == null ? "en" : language;
            alert = _bgAlert.get(language);
            if(alert != null)
                return alert;
            //try default
            alert = _bgAlert.get("default");
            if(alert != null)
                return alert;
        }
        alert = getDefaultBackgroundAlert();
        return alert;
    }

    public String getDefaultBackgroundAlert() {
        return "You have new content available. See it now?";
    }
}
