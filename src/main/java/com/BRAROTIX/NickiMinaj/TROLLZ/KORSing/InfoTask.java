package com.BRAROTIX.NickiMinaj.TROLLZ.KORSing;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A background task that gets a track's info for the track info dialog. P is what it reads from, R
 * what it hands its listener on the main thread. The screens keep the running task, so that
 * cancelling the progress dialog or leaving the screen can cancel it.
 */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Connect and read timeout of the fetches over HTTP, in ms. */
    static final int TIMEOUT = 5000;

    /** Opens an HTTP connection that gives up after TIMEOUT. */
    static HttpURLConnection connect(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    /** Reads a stream to its end and closes it. */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; )
                data.write(buffer, 0, count);
            return data.toByteArray();
        } finally {
            in.close();
        }
    }
}
