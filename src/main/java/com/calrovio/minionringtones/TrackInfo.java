package com.calrovio.minionringtones;
// SHELL: compiles only; its issue replaces this body.
public class TrackInfo { public String artist; public String album; public String year; }
