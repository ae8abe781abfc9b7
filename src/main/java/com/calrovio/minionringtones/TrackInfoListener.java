package com.calrovio.minionringtones;
// SHELL: compiles only; its issue replaces this body.
public interface TrackInfoListener { void onTrackInfo(TrackInfo trackInfo); }
