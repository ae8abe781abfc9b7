package com.calrovio.minionringtones;
// SHELL: compiles only; its issue replaces this body.
final class NetworkChecker { static boolean isConnected() { return false; } }
