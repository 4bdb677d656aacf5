package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Fetches a live stream's status from the SHOUTcast-style status page its server answers at
 * /7.html: an HTML page whose body is "current listeners,online status,peak listeners,max
 * listeners,unique listeners,bitrate,now playing title".
 */
class LiveInfoTask extends InfoTask<String, StreamMetadata> {

    /** Receives, on the main thread, the stream's status or why there is none. */
    interface FetchListener {

        void onFetchComplete(StreamMetadata metadata);

        /**
         * @param uri       The stream address whose status page failed (the screens keep it in
         *                  lastBadHtml so as not to fetch it again).
         * @param errorCode BAD_PAGE (-1), NO_ANSWER (-2) or HTTP_ERROR (-3).
         */
        void onFetchError(String uri, int errorCode);
    }

    /** The server answered something that is not a status page. */
    static final int BAD_PAGE = -1;
    /** The server could not be reached or stopped answering, which may pass. */
    static final int NO_ANSWER = -2;
    /** The server answered with an HTTP error. */
    static final int HTTP_ERROR = -3;

    private final FetchListener listener;
    private String address;
    private int errorCode;

    LiveInfoTask(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        address = uris[0];
        try {
            HttpURLConnection connection = connect(new URL(new URL(address), "/7.html"));
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = HTTP_ERROR;
                    return null;
                }
                StreamMetadata metadata = parse(new String(readAll(connection.getInputStream()), Charset.forName("ISO-8859-1")));
                if (metadata == null)
                    errorCode = BAD_PAGE;
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = NO_ANSWER;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null)
            listener.onFetchComplete(metadata);
        else
            listener.onFetchError(address, errorCode);
    }

    /** The status in the page's text, or null when it holds no six numbers and a title. */
    private static StreamMetadata parse(String page) {
        // The title comes last and may hold commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
            return new StreamMetadata(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5], fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
