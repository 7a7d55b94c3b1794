/*
 * Turns Bundleable items into Android Bundles and back by recording the concrete class name and
 * its constructor arguments, then calling that constructor reflectively. Each argument is stored
 * as a string in the type:payload form made by the pack(JSONObject), pack(JSONArray) and
 * pack(String) overloads, and unpack(String) decodes it into a JSONObject, JSONArray or String.
 * The four-argument pack also walks the class hierarchy for attachment fields and stores each as a
 * nested Bundle. unpack picks the constructor from the decoded argument types plus a trailing
 * Location, a trailing List of attachments, or nothing, depending on the keys present.
 */
package fr.talrira.core.json.builders;

import android.location.Location;
import android.os.Bundle;

import fr.talrira.core.Bundleable;
import fr.talrira.core.types.Item;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Serializer {

    /**
     * Keys shared by pack and unpack; the ARG and ATTACHMENT keys get a 1-based index appended, as
     * in ARG1.
     */
    private static final String CLONE_MODE = "OVERVIEW";
    private static final String CLASSNAME  = "CLASSNAME";

    private static final String ARGS       = "ARGS";
    private static final String ARG        = "ARG";

    private static final String ATTACHMENTS = "ATTACHMENTS";
    private static final String ATTACHMENT  = "ATTACHMENT";

    public static <T extends Bundleable> T unpack(Bundle bundle) {
        String className = bundle.getString(CLASSNAME);

        try {
            Class<?> itemClass = Class.forName(className);

            // Only the path without attachments uses this flag.
            boolean overview = bundle.getBoolean(CLONE_MODE, false);

            int argCount = bundle.getInt(ARGS);
            int attachmentCount = bundle.getInt(ATTACHMENTS, -1);
            // -1 marks a bundle without attachments, since pack writes the count only when it is
            // above zero.
            if (attachmentCount == -1) {
                // A non-overview item gets one extra slot for the Location parameter, filled with
                // null; three decoded args of types String, String, JSONObject thus look up a
                // constructor taking String, String, JSONObject, Location.
                int size = overview ? argCount : argCount + 1;
                Object[] args = new Object[size];
                Class[] classes = new Class[size];
                for (int argIndex = 0; argIndex < argCount; ++argIndex) {
                    args[argIndex] = bundle.get(ARG + (argIndex + 1));
                    // Every String argument is decoded, so a string lacking the type separator
                    // throws here.
                    if (args[argIndex] instanceof String)
                        args[argIndex] = unpack((String) args[argIndex]);

                    classes[argIndex] = args[argIndex].getClass();
                }

                if (!overview) {
                    classes[argCount] = Location.class;
                    args[argCount] = null;
                }

                try {
                    // getDeclaredConstructor matches parameter types exactly, so the runtime
                    // classes of the decoded arguments must equal the declared ones; setAccessible
                    // lets the package-private builder constructors be called.
                    Constructor<?> constructor = itemClass.getDeclaredConstructor(classes);
                    constructor.setAccessible(true);
                    return (T) constructor.newInstance(args);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
            else {
                int size = argCount + 1;
                Object[] args = new Object[size];
                Class[] classes = new Class[size];
                for (int argIndex = 0; argIndex < argCount; ++argIndex) {
                    args[argIndex] = bundle.get(ARG + (argIndex + 1));
                    if (args[argIndex] instanceof String)
                        args[argIndex] = unpack((String) args[argIndex]);

                    classes[argIndex] = args[argIndex].getClass();
                }

                // With attachments no Location is appended; the list goes last instead, matching
                // constructors such as SearchBuilder.Detailed taking String, String, JSONObject,
                // List.
                classes[argCount] = List.class;
                List<Bundleable.Attachment> attachments = new ArrayList<Bundleable.Attachment>(attachmentCount);
                args[argCount] = attachments;
                for (int attachmentIndex = 0; attachmentIndex < attachmentCount; ++attachmentIndex) {
                    // Attachments are rebuilt in the order pack numbered them.
                    Bundle attachmentBundle = bundle.getBundle(ATTACHMENT + (attachmentIndex + 1));
                    Bundleable.Attachment attachment = Bundleable.Extractor.fromBundle(attachmentBundle);
                    attachments.add(attachment);
                }

                try {
                    Constructor<?> constructor = itemClass.getDeclaredConstructor(classes);
                    constructor.setAccessible(true);
                    return (T) constructor.newInstance(args);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        } catch (Exception ex) {
            // Failures from the inner catch blocks arrive here already wrapped and are wrapped
            // once more.
            throw new RuntimeException(ex);
        }
    }
    /**
     * The item string is stored unchanged, so it must already be in the packed type:payload form;
     * the overview flag is always set, so unpack appends no Location.
     */
    static Bundle pack(Bundleable bundleable, String item) {
        Bundle bundle = new Bundle(3);
        bundle.putString(CLASSNAME, bundleable.getClass().getName());
        bundle.putInt(ARGS, 1);
        bundle.putString(ARG + 1, item);
        bundle.putBoolean(CLONE_MODE, true);
        return bundle;
    }
    static Bundle pack(Bundleable bundleable, String prevJsonClass, String paramSpecJson, String restrictionSpecJson) {
        Bundle bundle = new Bundle(5);
        bundle.putString(CLASSNAME, bundleable.getClass().getName());
        bundle.putInt(ARGS, 3);
        bundle.putString(ARG + 1, prevJsonClass);
        bundle.putString(ARG + 2, paramSpecJson);
        bundle.putString(ARG + 3, restrictionSpecJson);

        // Prebuilt overviews stay unflagged and are therefore rebuilt with a trailing Location,
        // like detailed items, unless they carry attachments.
        if (bundleable instanceof Item.Overview && !(bundleable instanceof Item.Prebuilt)) {
            bundle.putBoolean(CLONE_MODE, true);
        }

        // Attachments
        Class<?> cls = bundleable.getClass();
        int attachmentCount = 0;
        // Fields of the class come first, then those of each superclass in turn, private ones
        // included, so attachments declared in a base builder are collected too.
        while (cls != null) {
            Field[] clsFields = cls.getDeclaredFields();
            for (Field field : clsFields) {
                if (Bundleable.Attachment.class.isAssignableFrom(field.getType())) {
                    Bundleable.Attachment attachment;
                    field.setAccessible(true);
                    try {
                        attachment = (Bundleable.Attachment) field.get(bundleable);
                    } catch (IllegalAccessException ex) {
                        throw new RuntimeException(ex);
                    }
                    ++attachmentCount;
                    bundle.putBundle(ATTACHMENT + attachmentCount, attachment.toBundle());
                }
            }

            cls = cls.getSuperclass();
        }

        // Leaving the count out when it is zero is what sends unpack down the Location path.
        if (attachmentCount > 0) {
            bundle.putInt(ATTACHMENTS, attachmentCount);
        }

        return bundle;
    }

// ###################################
// Packing / Unpacking

    private static final char TYPE_SEPARATOR = ':';

    private static final String JSON_TYPE   = "json";
    private static final String STRING_TYPE = "string";

    static String pack(JSONObject jsonObject) {
        return JSON_TYPE + TYPE_SEPARATOR + jsonObject.toString();
    }
    static String pack(JSONArray jsonArray) {
        return JSON_TYPE + TYPE_SEPARATOR + jsonArray.toString();
    }
    static String pack(String string) {
        return STRING_TYPE + TYPE_SEPARATOR + string;
    }

    static Object unpack(String packedString) {
        // Only the first separator counts, so the payload may itself contain colons: "string:a:b"
        // unpacks to "a:b".
        int separatorPos = packedString.indexOf(TYPE_SEPARATOR);
        if (separatorPos == -1)
            throw new RuntimeException("Malformed packed string.");

        String type = packedString.substring(0, separatorPos);
        packedString = packedString.substring(separatorPos + 1);

        if (JSON_TYPE.equals(type)) {
            // A payload starting with '[' is parsed as an array, anything else as an object; parse
            // errors become RuntimeException.
            if (packedString.charAt(0) == '[') { // Array
                try {
                    return new JSONArray(packedString);
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
            }
            else { // Object
                try {
                    return new JSONObject(packedString);
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        else if (STRING_TYPE.equals(type))
            return packedString;
        else
            throw new RuntimeException("Unknown pack type: \"" + type + '"');
    }
}
