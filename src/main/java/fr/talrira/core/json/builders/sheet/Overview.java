/*
 * Sheet overview that passes source, key and JSON straight to SheetOverviewExtension and adds
 * nothing.
 */
package fr.talrira.core.json.builders.sheet;

import fr.talrira.core.json.builders.SheetOverviewExtension;

import org.json.JSONObject;

public class Overview extends SheetOverviewExtension {

    public Overview(String source, String key, JSONObject json) {
        super(source, key, json);
    }

}
