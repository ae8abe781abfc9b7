/*
 * Runs once per stream. execute passes the stream URI, and doInBackground derives the status page,
 * fetches it and parses it off the main thread. onPostExecute then hands the callback either the
 * metadata or the saved error code. streamUri and errorCode are the state that the two halves
 * share, and AsyncTask makes the background writes visible to onPostExecute. A cancelled task gets
 * onCancelled instead of onPostExecute, so the callback hears nothing in that case.
 */
package com.calrovio.minionringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's SHOUTcast status page, scheme://host:port/7.html,
 * whose body is CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * The callback gets the result on the main thread; an error comes with the stream's URI as html.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata>
{
    public interface Callback
    {
        void onMetadata(StreamMetadata metadata);

        /** html is the stream's URI; errorCode is one of the ERROR_ codes. */
        void onError(String html, int errorCode);
    }

    /** The page is not in the 7.html form. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The page could not be read: an IO failure or a time-out, which may pass. */
    static final int ERROR_IO = -2;
    /** The server answered with an HTTP error, or a number field is not a number. */
    static final int ERROR_BAD_PAGE = -3;

    /**
     * Applies separately to connecting and to each read, so a stalled server ends in ERROR_IO.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * DOTALL lets the body span lines and the greedy group runs to the last </body>;
     * CASE_INSENSITIVE also accepts <BODY>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Callback callback;
    private String streamUri;
    /** Set by doInBackground when it gives no metadata. */
    private int errorCode;

    public StreamInfoTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params)
    {
        // Only the first parameter is used.
        streamUri = params[0];
        try
        {
            // A malformed URI throws MalformedURLException, which is an IOException, so it reports
            // ERROR_IO.
            URL stream = new URL(streamUri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try
            {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // A SHOUTcast server sends its pages to browsers only; others get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    errorCode = ERROR_BAD_PAGE;
                    return null;
                }
                return parse(read(connection.getInputStream()));
            }
            finally
            {
                // Runs on every return path, a parse failure included.
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            errorCode = ERROR_IO;
            return null;
        }
    }

    /** The metadata in a 7.html page, or null with errorCode set. */
    private StreamMetadata parse(String html)
    {
        Matcher body = BODY.matcher(html);
        // The song title is the last field and may itself hold commas.
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (fields.length < 7)
        {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return null;
        }
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < numbers.length; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        }
        catch (NumberFormatException e)
        {
            errorCode = ERROR_BAD_PAGE;
            return null;
        }
        // The title keeps its spacing and is not trimmed as the numbers are.
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6]);
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = in.read(buffer)) != -1; )
                out.write(buffer, 0, count);
            // Decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        // A null result always comes with errorCode set, by either doInBackground or parse.
        if (metadata != null)
            callback.onMetadata(metadata);
        else
            callback.onError(streamUri, errorCode);
    }
}
