/*
 * Action that asks the handler to show a wallet-style card, given a URL from its localized content
 * together with the card provider.
 */
package com.dortaro.moca.proximity.action;

import android.annotation.SuppressLint;
import android.util.Log;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.campaign.Experience;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowCardAction extends ContentAction {

    private final CardProvider _provider;

    /**
     * The provider comes from the "cardProvider" entry and is matched ignoring case, so
     * "Google-Wallet" is accepted. Any other value, including a missing one, throws
     * IllegalArgumentException.
     */
    protected ShowCardAction(Experience experience, Map<String, String> content) {
        super(experience, content);
        String provider = content.get("cardProvider");
        if ("google-wallet".equalsIgnoreCase(provider)) {
            _provider = CardProvider.GoogleWallet;
        } else if ("apple-passbook".equalsIgnoreCase(provider)) {
            _provider = CardProvider.ApplePassbook;
        } else {
            throw new IllegalArgumentException("Invalid card provider " + provider);
        }
    }

    /**
     * The base constructor parses the content first, so a missing content object fails before the
     * provider is checked. A missing cardProvider key makes getString throw, and an unknown value
     * throws JSONException.
     */
    public ShowCardAction(JSONObject json) throws JSONException {
        super(json);
        String providerStr = json.getString("cardProvider");
        if (providerStr == null)
            throw new JSONException("Expected card provider key");
        else if ("apple-passbook".equalsIgnoreCase(providerStr))
            this._provider = CardProvider.ApplePassbook;
        else if ("google-wallet".equalsIgnoreCase(providerStr))
            this._provider = CardProvider.GoogleWallet;
        else
            throw new JSONException("Unsupported Card Provider " + providerStr);
    }

    /**
     * An approved firing returns true even when no URL could be derived and only a warning is
     * logged.
     */
    @Override
    public boolean fire(Situation s, ActionHandler actionHandler) {
        boolean fired;
        if (super.fire(s, actionHandler)) {
            String urlString = getUrl();
            if (urlString != null) {
                actionHandler.didFiredShowCard(s, this, urlString, _provider);
            } else {
                Log.w("Action", "Fired show card with invalid URL");
            }
            fired = true;
        } else {
            fired = false;
        }
        return fired;
    }

    /**
     * The caption lowercases the enum constant's name; for example, GoogleWallet gives "show
     * googlewallet card".
     */
    @SuppressLint("DefaultLocale")
	@Override
    public String getCaption() {
        return "show " + _provider.name().toLowerCase() + " card";
    }
}
