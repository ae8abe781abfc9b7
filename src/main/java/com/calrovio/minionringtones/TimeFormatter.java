package com.calrovio.minionringtones;
// SHELL: compiles only; its issue replaces this body.
final class TimeFormatter { static String format(int milliseconds) { return ""; } }
