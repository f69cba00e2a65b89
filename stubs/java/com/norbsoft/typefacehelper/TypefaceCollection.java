/*
 * Stand-in for TypefaceHelper's TypefaceCollection (com.norbsoft.typefacehelper), written for this project from its
 * callers; not the library's code. One typeface per style (Typeface.NORMAL, BOLD, ITALIC, BOLD_ITALIC).
 */
package com.norbsoft.typefacehelper;

import android.graphics.Typeface;

public class TypefaceCollection {
    private final Typeface[] mTypefaces = new Typeface[4];

    private TypefaceCollection() {
    }

    /** The typeface set for the style, or null. */
    Typeface get(int style) {
        return mTypefaces[style];
    }

    public static class Builder {
        private final TypefaceCollection mCollection = new TypefaceCollection();

        public Builder set(int style, Typeface typeface) {
            mCollection.mTypefaces[style] = typeface;
            return this;
        }

        public TypefaceCollection create() {
            return mCollection;
        }
    }
}
