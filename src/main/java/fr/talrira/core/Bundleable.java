/*
 * Turns objects into Android Bundles and rebuilds them by reflection. Each bundle stores its class
 * name under CLASSNAME, and Extractor finds and calls that class's public static
 * fromBundle(Bundle). AttachmentList nests one bundle per element, so every element type needs
 * both toBundle and a matching static fromBundle.
 */
package fr.talrira.core;

import android.os.Bundle;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public interface Bundleable {

    String CLASSNAME = "CLASSNAME";

    Bundle toBundle();

    class Extractor {

        /**
         * Any failure, including a missing or unknown class name, surfaces as a RuntimeException
         * that wraps the cause.
         */
        public static <T extends Bundleable> T fromBundle(Bundle bundle) {

            String className = bundle.getString(CLASSNAME);
            try {
                Class _class = Class.forName(className);
                Method fromBundleMethod = null;

                // Walks up the superclass chain so that a fromBundle declared on an ancestor is
                // also found; the loop stops at the first declared one that is both public and
                // static.
                for ( ; _class != null ; ) {
                    try {
                        fromBundleMethod = _class.getDeclaredMethod("fromBundle", Bundle.class);
                        int modifiers = fromBundleMethod.getModifiers();
                        if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers))
                            break;
                    } catch (Exception e) {}
                    _class = _class.getSuperclass();
                }

                if (fromBundleMethod == null)
                    throw new NullPointerException("static fromBundle(Bundle) method is missing.");

                fromBundleMethod.setAccessible(true);
                return (T) fromBundleMethod.invoke(null ,bundle);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }


        }

    }

    interface Attachment extends Bundleable {

    }

    class AttachmentList<T extends Bundleable> extends ArrayList<T> implements Attachment {

        private static final String ELEMENTS = "ELEMENTS";
        private static final String ELEMENT = "ELEMENT";

        public AttachmentList() {

        }

        public AttachmentList(int initialCapacity) {
            super(initialCapacity);
        }

        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            // Storing AttachmentList itself as the class name lets Extractor route back to the
            // static fromBundle below.
            bundle.putString(CLASSNAME, AttachmentList.class.getName());

            bundle.putInt(ELEMENTS, size());
            int count =0;
            for (T e : this) {
                // The pre-increment numbers the keys from 1, so a two-element list writes
                // ELEMENTS=2, ELEMENT1 and ELEMENT2.
                bundle.putBundle(ELEMENT + ++count, e.toBundle());
            }
            return bundle;
        }

        public static <T extends Bundleable> AttachmentList<T> fromBundle(Bundle bundle) {

            // -1 marks a bundle that lacks the count key; a stored count of 0 yields an empty
            // list.
            int elements = bundle.getInt(ELEMENTS ,-1);
            if (elements == -1) throw new RuntimeException("Invalid bundle.");

            AttachmentList<T> list = new AttachmentList<>(elements);
            if (elements > 0) {
                int count = 0;
                for ( ; count < elements; ) {
                    // Reads ELEMENT1 to ELEMENTn in order, so list order is kept; each element
                    // bundle is rebuilt through its own CLASSNAME entry.
                    list.add((T)Extractor.fromBundle(bundle.getBundle(ELEMENT+ ++count)));
                }
            }

            return list;
        }

    }

}
