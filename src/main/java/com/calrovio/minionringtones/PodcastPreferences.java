package com.calrovio.minionringtones;
import android.content.Context;
// SHELL: compiles only; its issue replaces this body.
final class PodcastPreferences { static PlayerType getPlayerType(Context context) { return PlayerType.STREAM; } }
