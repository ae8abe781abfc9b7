/*
 * Holds a list of AudioItems and the index of the current one, and moves that index under the
 * repeat modes. PlaylistBuilder makes a list from parallel resource arrays. PlaylistLoader writes
 * a list to a stream as one UTF-8 JSON object and reads it back from a private file, after which
 * the Playlist constructor that takes a loader copies the read list's fields. Both helpers carry a
 * volatile state that another thread can set to CANCELLED to end a long loop early.
 */
package com.calrovio.minionringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with a current position. A list is known by its playlistId, the path
 * of its source under the app (which is also the asset folder of its tracks), and its ownerId, the
 * class that shows it; id joins the two.
 */
public class Playlist
{
    /**
     * Read by moveToNext and moveToPrevious: OFF stops at the ends, ONE_TRACK repeats only on AUTO
     * advances, and ALL_TRACKS wraps around.
     */
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Stored and saved with the list; nothing in this class reorders the items by it.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    /** MANUAL is a step the user asks for; AUTO is the move at the end of a track. */
    public enum TrackAdvanceType
    {
        MANUAL, AUTO
    }

    public enum PlaylistOrigin
    {
        MANUAL
    }

    public enum PlaybackState
    {
        STOPPED, PLAYING, PAUSED
    }

    /**
     * The loader constructor shares the read list's items rather than copying them, while build
     * gives each list its own copy.
     */
    public List<AudioItem> items = new ArrayList<>();
    public String folder;
    public String playlistId;
    public String ownerId;
    public String id;
    public String source;
    public PlaylistOrigin origin;
    public String title;
    /**
     * Saved as a JSON object, and its values come back as strings.
     */
    public Map<String, String> extras = new HashMap<>();
    public String ownerClassName;
    /**
     * Neither written by PlaylistLoader nor copied by the loader constructor, so a list that was
     * read back starts STOPPED.
     */
    public PlaybackState playbackState = PlaybackState.STOPPED;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public String category;
    public String genre;
    public String subcategory;
    public String mode;
    /**
     * Starts at -1, meaning a new list has no current track.
     */
    private int currentIndex = -1;

    private Playlist(String playlistId, String ownerId)
    {
        this.playlistId = playlistId;
        this.ownerId = ownerId;
        this.source = playlistId;
        this.folder = playlistId;
        // isSameAs compares this id. With a null playlistId, as from PlaylistBuilder(Context), the
        // id ends in null, for example Owner:null.
        this.id = ownerId + ":" + playlistId;
    }

    /** The list that a loader has read. */
    public Playlist(PlaylistLoader loader, Context context, byte flags)
    {
        // Throws NullPointerException when the loader has no list, that is, a loader made without
        // one whose load has not succeeded.
        this(loader.playlist.playlistId, loader.playlist.ownerId);
        Playlist read = loader.playlist;
        // The item list and the extras map are shared with the loader's list, not copied, so a
        // change to one shows in the other.
        items = read.items;
        origin = read.origin;
        title = read.title;
        extras = read.extras;
        ownerClassName = read.ownerClassName;
        repeatMode = read.repeatMode;
        shuffleMode = read.shuffleMode;
        category = read.category;
        genre = read.genre;
        subcategory = read.subcategory;
        mode = read.mode;
        // The saved index is taken as it is, without the range check that setCurrentIndex applies.
        currentIndex = read.currentIndex;
    }

    /** Comparisons of lists need no set-up here; the call is kept for the callers that make it. */
    public static void prepare()
    {
    }

    /**
     * True when the owner of the list has a playlist manager, the service named after it with
     * "_PlaylistManager", declared in this package.
     */
    public static boolean isExpandable(Context context)
    {
        // The service name is the context's runtime class name plus the suffix, so com.a.Main
        // gives com.a.Main_PlaylistManager; the package is the context's own.
        ComponentName manager = new ComponentName(context, context.getClass().getName() + "_PlaylistManager");
        try
        {
            // getServiceInfo throws NameNotFoundException when the manifest declares no such
            // service; the info it returns is not needed.
            context.getPackageManager().getServiceInfo(manager, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    public int size()
    {
        // A null items list counts as empty, so the index helpers below never touch it.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index)
    {
        // Example: with 3 items, indexes 0 to 2 are valid and -1 or 3 are not.
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUriAt(int index)
    {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Any out-of-range index, including -1, clears the current track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        // The -1 check keeps isCurrentIndex(-1) false while no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        // Null when no track is current.
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track and tells whether there is one. At the end of a track ONE_TRACK stays
     * on it. Past the last track only ALL_TRACKS wraps to the first; otherwise the position stays.
     */
    public boolean moveToNext(TrackAdvanceType advanceType)
    {
        // An empty list never moves.
        if (size() == 0)
            return false;
        // ONE_TRACK holds only for an AUTO advance with a current track; a MANUAL step still moves
        // on.
        if (advanceType == TrackAdvanceType.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // From -1 this goes to 0, so the first advance starts the list. Example: with size 3 at
        // index 2, OFF returns false and keeps index 2, while ALL_TRACKS goes to 0.
        if (currentIndex + 1 < size())
        {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Before the first track only ALL_TRACKS wraps to the last; otherwise the position stays. */
    public boolean moveToPrevious()
    {
        if (size() == 0)
            return false;
        // Skipped at index 0 or -1; for example, with size 3 at index 0, ALL_TRACKS goes to 2 and
        // any other mode returns false.
        if (currentIndex > 0)
        {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = size() - 1;
            return true;
        }
        return false;
    }

    /** The same list: the same owner and source, whatever its items and position. */
    public boolean isSameAs(Playlist other)
    {
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    /** Builds a list from the track arrays of the app's resources. */
    public static class PlaylistBuilder
    {
        /**
         * Only PENDING, RUNNING, DONE and CANCELLED are set in this class, all on state;
         * loadSource keeps PENDING unless a caller sets it.
         */
        public enum LoadSource
        {
            PENDING, RUNNING, RESOURCES, DONE, CANCELLED
        }

        public String sourcePath;
        public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public LoadSource loadSource = LoadSource.PENDING;
        /**
         * volatile so that a cancel from another thread stops the loop in addTracks at the next
         * track; build leaves CANCELLED in place.
         */
        public volatile LoadSource state = LoadSource.PENDING;
        public String category;
        public String genre;
        public String subcategory;
        public String mode;
        private final String ownerId;
        private final List<AudioItem> tracks = new ArrayList<>();

        /** A list owned by the class of the given context. */
        public PlaylistBuilder(Context context)
        {
            // The list gets no playlistId, so its playlistId, source and folder are null.
            this(null, context.getClass().getName());
        }

        public PlaylistBuilder(String playlistId, String ownerId)
        {
            this.sourcePath = playlistId;
            this.ownerId = ownerId;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Only the tracks are cleared; addTracks then sets the state.
            tracks.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /** The arrays go together by index; a missing title, description or type reads as empty. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Set on every call, replacing DONE or an earlier CANCELLED, so a builder can add
            // again after a cancel.
            state = LoadSource.RUNNING;
            // A cancel stops the loop between tracks, and the tracks added so far stay. files must
            // not be null; the other arrays may be null or shorter.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                // Example: three files with two titles give the third track an empty title, and a
                // missing type hands fromName the empty string.
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromName(at(types, i))));
            }
            return this;
        }

        private static String at(String[] values, int index)
        {
            // A null array, or an index past its end, gives the empty string, never null.
            return values != null && index < values.length ? values[index] : "";
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist(sourcePath, ownerId);
            // Each build makes a new list with its own copy of the tracks, so later addTracks
            // calls do not change lists already built.
            playlist.items = new ArrayList<>(tracks);
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Without an explicit class name the owner id is used, which for
            // PlaylistBuilder(Context) is the context's class name.
            playlist.ownerClassName = ownerClassName != null ? ownerClassName : ownerId;
            playlist.category = category;
            playlist.genre = genre;
            playlist.subcategory = subcategory;
            playlist.mode = mode;
            // A cancelled builder still returns the list made so far, but state stays CANCELLED so
            // the caller can tell it is incomplete.
            if (!isCancelled())
                state = LoadSource.DONE;
            return playlist;
        }

        public void cancel()
        {
            state = LoadSource.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == LoadSource.CANCELLED;
        }
    }

    /** Writes a list as JSON to a stream, and reads one back from the app's private files. */
    public static class PlaylistLoader
    {
        public enum LoadState
        {
            LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile so that the read loop in load sees a cancel made from another thread; SAVING
         * when the loader is made with a list to write.
         */
        public volatile LoadState state = LoadState.LOADING;
        /** When the list was written, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the writing constructor, or by load once a whole file has parsed; the loader
         * constructor of Playlist reads it.
         */
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
            this.state = LoadState.SAVING;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        /**
         * Writes a single JSON object as UTF-8 bytes with no length prefix or terminator, so the
         * reader takes the whole file as one object; it needs the list given to the constructor.
         */
        public void write(DataOutputStream out) throws IOException
        {
            try
            {
                JSONObject json = new JSONObject();
                // The time of writing is stored, and load puts it back in timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("playlistId", playlist.playlistId);
                json.put("ownerId", playlist.ownerId);
                // JSONObject.put with a null value removes the key, so null fields are left out,
                // and load's optString fallback reads them back as null.
                json.put("origin", playlist.origin == null ? null : playlist.origin.name());
                json.put("title", playlist.title);
                json.put("ownerClassName", playlist.ownerClassName);
                // repeatMode and shuffleMode are saved by enum name, must not be null, and load
                // requires both.
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("category", playlist.category);
                json.put("genre", playlist.genre);
                json.put("subcategory", playlist.subcategory);
                json.put("mode", playlist.mode);
                // The current index is saved, but playbackState is not.
                json.put("currentIndex", playlist.currentIndex);
                json.put("extras", new JSONObject(playlist.extras));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    // Items keep only these fields; type is saved by name and must not be null.
                    entry.put("type", item.type.name());
                    items.put(entry);
                }
                json.put("items", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                // JSONException is wrapped so that write only throws IOException.
                throw new IOException(e);
            }
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it cannot be
         * read as a list; either way the state becomes FAILED. A cancel while reading is kept.
         */
        public void load(Context context, String filename) throws IOException
        {
            // Resets the state, so a cancel made before this call is forgotten.
            state = LoadState.LOADING;
            // openFileInput reads from the app's private files directory and throws
            // FileNotFoundException, an IOException, when the file is missing.
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel check runs after each read; a cancel returns with the state CANCELLED
                // and leaves the previous playlist and timestamp unchanged.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
                if (isCancelled())
                    return;
                // The whole file is buffered and parsed at once as UTF-8, as write produces it.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // playlistId and ownerId are required; getString throws JSONException when either
                // is absent.
                Playlist read = new Playlist(json.getString("playlistId"), json.getString("ownerId"));
                String origin = json.optString("origin", null);
                // An unknown name makes valueOf throw IllegalArgumentException, which is reported
                // below as an unreadable list.
                read.origin = origin == null ? null : PlaylistOrigin.valueOf(origin);
                read.title = json.optString("title", null);
                read.ownerClassName = json.optString("ownerClassName", null);
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.category = json.optString("category", null);
                read.genre = json.optString("genre", null);
                read.subcategory = json.optString("subcategory", null);
                read.mode = json.optString("mode", null);
                // extras is required, and each of its values is read as a string.
                JSONObject extras = json.getJSONObject("extras");
                for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext(); )
                {
                    String key = keys.next();
                    read.extras.put(key, extras.getString(key));
                }
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject entry = items.getJSONObject(i);
                    // A missing or unknown type fails the whole load; a missing uri, title or
                    // description becomes null.
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    read.items.add(item);
                }
                // A file without currentIndex gives -1, that is, no current track.
                read.currentIndex = json.optInt("currentIndex", -1);
                timestamp = json.getLong("timestamp");
                // The playlist and the state change only after the whole file has parsed, so a
                // failed load leaves the previous list in place.
                playlist = read;
                state = LoadState.DONE;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // Parse and enum errors become an IOException that names the file and keeps the
                // cause.
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            catch (IOException e)
            {
                // Read errors, including a missing file, set FAILED and are passed on unchanged.
                state = LoadState.FAILED;
                throw e;
            }
        }
    }
}
