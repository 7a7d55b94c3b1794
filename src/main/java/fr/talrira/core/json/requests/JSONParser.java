package fr.talrira.core.json.requests;

import org.json.JSONObject;

public interface JSONParser<T> {

    /**
     * Turns a response object into T; id carries the request's id.
     */
    public T parse(JSONObject json, int id);
}
