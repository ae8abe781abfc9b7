package com.calrovio.minionringtones;
// SHELL: compiles only; its issue replaces this body.
public final class LibraryResources { public static final class Styleable { public static final int[] AspectRatioImageView = new int[0]; } }
