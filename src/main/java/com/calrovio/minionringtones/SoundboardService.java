package com.calrovio.minionringtones;
// SHELL: compiles only; its issue replaces this body.
public class SoundboardService extends AudioService {}
