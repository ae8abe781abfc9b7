package com.calrovio.minionringtones;

/**
 * The app's own resources as the library views read them.
 */
public final class LibraryResources
{
    private LibraryResources()
    {
    }

    /** Styleable attribute arrays, by view. */
    public static final class Styleable
    {
        private Styleable()
        {
        }

        /** Indices: 0 fit flags, 1 height ratio, 2 ancestor id, 3 width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
