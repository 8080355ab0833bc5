/*
 * Runs one push admin command by splitting it into words and choosing an action from the word
 * count and the first word. One-word commands start SyncService under a wake lock with a sync or
 * upload action. Two-word commands look up a switch by name on the Switchboard and start or stop
 * it. Command words and switch names match case-insensitively, and anything else is only logged.
 */
package com.dortaro.moca.push;

import android.content.Intent;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.services.SyncService;
import com.dortaro.moca.switches.Switch;
import com.dortaro.moca.switches.Switchboard;
import com.dortaro.moca.utils.MLog;

/**
 * Runs the admin commands carried by pushes: "fetch" (sync the proximity data), "upload" (send the
 * stored events), "start NAME" and "stop NAME" (turn the switch of that name on or off, e.g.
 * "stop Proximity").
 */
public class PushAdmin {

    private final MOCA.LibContext _context;

    public PushAdmin(MOCA.LibContext context) {
        _context = context;
    }

    public void executeCommand(String command) {
        MLog.i("Push admin command: %s", command);
        // Trimming first keeps leading spaces from making an empty first word, so "  stop
        // Proximity " splits into the two words "stop" and "Proximity".
        String[] words = command.trim().split("\\s+");
        // The switch is looked up for any two-word command before the verb is checked, so an
        // unknown name such as "stop Nothing" reaches the unknown-command branch.
        Switch target = words.length == 2 ? findSwitch(words[1]) : null;
        if (words.length == 1 && "fetch".equalsIgnoreCase(words[0])) {
            startSync("com.dortaro.moca.ACTION_SYNC");
        } else if (words.length == 1 && "upload".equalsIgnoreCase(words[0])) {
            startSync("com.dortaro.moca.ACTION_UPLOAD");
        } else if (target != null && "start".equalsIgnoreCase(words[0])) {
            target.safeStart();
        } else if (target != null && "stop".equalsIgnoreCase(words[0])) {
            target.safeStop();
        } else {
            MLog.w("Unknown push admin command: %s", command);
        }
    }

    private void startSync(String action) {
        SyncService.startServiceWithWakeLock(_context.getApplication(), new Intent(action));
    }

    /**
     * Compares the name case-insensitively against a fixed set of seven switches and returns the
     * first match, or null when none matches.
     */
    private Switch findSwitch(String name) {
        Switchboard board = _context.getSwitchboard();
        Switch[] all = {board.remotePush(), board.geoTracking(), board.proximity(), board.reco(),
                board.eventTracking(), board.wifiOnly(), board.indoorAnalytics()};
        for (Switch s : all) {
            if (s.getName().equalsIgnoreCase(name)) {
                return s;
            }
        }
        return null;
    }
}
