/*
 * Fetches a JSON object from a fixed endpoint and passes its integer "status" to a listener.
 * doInBackground stores the first listener parameter in a field and performs the request;
 * onPostExecute later reads that field, so it depends on doInBackground having run first. Every
 * failure yields -1.
 */
package dk.ralmelin.data;

import dk.ralmelin.data.Delegates.ERPublizonEndOfLifeListener;
import dk.melnetix.lib.utils.log.Log;
import dk.melnetix.lib.utils.processing.ManagedAsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class EndOfLifeCall extends ManagedAsyncTask<ERPublizonEndOfLifeListener, Void, Integer> {

    private static final String END_POINT = "https://ralmelin-be.example/v5/endoflife-android.php";

    private ERPublizonEndOfLifeListener mResultListener = null;

    @Override
    protected void onPostExecute (Integer result) {
        super.onPostExecute(result);
        if (mResultListener != null) {
            mResultListener.status(result);
        } else {
            dk.melnetix.lib.utils.log.Log.e("ManagedAsyncTask", "No listeners for EndOfLifeCall");
        }
    }

    @Override
    protected Integer doInBackground(ERPublizonEndOfLifeListener... params) {
        // With no listener, -1 is returned and the field stays null, so onPostExecute only logs.
        if (params.length == 0) {
            Log.e("ManagedAsyncTask", "No listener supplied");
            return -1;
        }

        mResultListener = params[0];

        try {
            URL url = new URL(END_POINT);
            URLConnection urlConnection = url.openConnection();
            Object content = urlConnection.getContent();

            // URLConnection.getContent may return a non-stream object depending on the content
            // type; only a stream is read.
            if (! (content instanceof InputStream)) {
                Log.e("ManagedAsyncTask", "Content not input stream");
                return -1;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) content));
            StringBuilder builder = new StringBuilder();
            String line;
            // Lines are joined without separators, which JSON parsing does not need.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            JSONObject jsonObject = new JSONObject(builder.toString());
            return jsonObject.getInt("status");
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        return -1;
    }
}
