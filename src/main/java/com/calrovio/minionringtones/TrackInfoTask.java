package com.calrovio.minionringtones;
import android.os.AsyncTask;
// SHELL: compiles only; its issue replaces this body.
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {}
