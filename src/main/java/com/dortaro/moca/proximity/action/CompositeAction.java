package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.campaign.Experience;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompositeAction extends BaseAction {

    private List<Action> _actions = new LinkedList<Action>();

    protected CompositeAction(Experience exp) {
        super(exp);
    }

    /**
     * "list" must be a non-empty array, and getJSONArray throws when it is absent. Elements are
     * built in order by ActionFactory. This path sets no experience.
     */
    public CompositeAction(JSONObject json) throws JSONException {
        JSONArray arr = json.getJSONArray("list");
        if (arr == null || arr.length() == 0) {
            throw new JSONException("Missing action array");
        }
        for (int i = 0; i < arr.length(); ++i) {
            JSONObject actionObj = arr.getJSONObject(i);
            Action action = ActionFactory.actionFromJson(actionObj);
            _actions.add(action);
        }
    }

    /**
     * Fires each action in order through the handler, which judges each one as it does any
     * action. True when any of them fired.
     */
    @Override
    public boolean fire(Situation s, ActionHandler actionHandler) {
        boolean fired = false;
        for (Action action : _actions) {
            fired |= action.fire(s, actionHandler);
        }
        return fired;
    }

    /**
     * The actions that compose this one belong to its experience too.
     */
    @Override
    public void assignExperience(Experience e) {
        super.assignExperience(e);
        for (Action action : _actions) {
            action.assignExperience(e);
        }
    }

    @Override
    public String getCaption() {
        return "composite action";
    }

    @Override
    public Object getContent() {
        return null;
    }

    /**
     * Adds an action to the list of actions that compose this action.
     * The action is inserted in the end of the list internally
     * @param action Action
     */
    public void addAction(Action action) {
        _actions.add(action);
    }

    /**
     * Returns the current number of actions added to this composite action
     * @return Number of action added on this instance
     */
    public int size() {
        return _actions.size();
    }

}
