package com.calrovio.minionringtones;
// SHELL: compiles only; its issue replaces this body.
final class StorageState { static boolean isAvailable() { return false; } }
