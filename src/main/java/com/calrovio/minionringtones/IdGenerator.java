package com.calrovio.minionringtones;
// SHELL: compiles only; its issue replaces this body.
final class IdGenerator { static int next() { return 0; } }
