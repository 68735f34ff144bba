/*
 * Posts a JSON payload for one book to a remote state endpoint on a background AsyncTask and
 * reports the outcome to a listener on the main thread. doInBackground writes the outcome into
 * mFailed and mResult of the enclosing instance and onPostExecute reads them, so both steps share
 * that instance's fields; ERReadingStateManager creates a new instance for each book it syncs.
 */
package dk.ralmelin.data.OfflineMode;

import android.os.AsyncTask;
import android.util.Log;

import dk.ralmelin.helper.ralmeLinConfiguration;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ERStateSynchronizer
{

	public static final String EMPTY_RESPONSE = "Empty response";
	private static final String TAG = ERStateSynchronizer.class.toString();

	private static final String x_header_key = "x-service-key";

	public interface ERStateSynchronizerListener
	{
		void failed(String isbn, String cvo, String phid, String result);

		void finishedWithData(String isbn, String cvo, String phid, String data);
	}

	private ERStateSynchronizerListener mListener;
	private boolean mFailed = false;
	/**
	 * Body on success; otherwise the HTTP status message, EMPTY_RESPONSE or the exception message.
	 */
	private String mResult;

	private String mPhid;
	private String mCvo;

	private String mIsbn;


	public ERStateSynchronizer(String isbn, String phid, String cvo, ERStateSynchronizerListener listener)
	{
		this.mPhid = phid;
		this.mCvo = cvo;
		this.mListener = listener;
		mIsbn = isbn;

	}

	public void synchronizeEbookStateWithServer(String payLoad)
	{
		// The CVO replaces the ${ORDER} placeholder as is, without URL encoding.
		final String urlStr = "https://offline.api.streaming.pubhub.dk/v3/mark/?order=${ORDER}";

		String url = urlStr.replace("${ORDER}", mCvo);

		Log.d(TAG, "Synchronizing state for cvo: "+mCvo);
		new SynchonizerURLCall().execute(url, payLoad);
	}

	public void synchronizeAudioStateWithServer(String postData)
	{
		final String urlStr = "https://audio.api.streaming.pubhub.dk/v1/states/${ORDER}";
		String url = urlStr.replace("${ORDER}", mCvo);

		Log.d(TAG, "Synchronizing state for cvo: "+mCvo);
		new SynchonizerURLCall().execute(url, postData);
	}


	public class SynchonizerURLCall extends AsyncTask<String, Integer, Void>
	{


		@Override
		protected Void doInBackground(String... params)
		{
			try	{
				URL url = new URL (params[0]);
				String payLoad = null;
				if (params.length > 1 ) {
					payLoad = params[1];
				}
				HttpURLConnection connection = (HttpURLConnection) url.openConnection ();
				connection.setRequestProperty (x_header_key, ralmeLinConfiguration.getRalmelinKey());

				//send post data
				if (payLoad != null) {
					Log.d(TAG, "Postdata: "+payLoad);

					connection.setDoInput (true);
					connection.setDoOutput (true);

					connection.setRequestMethod("POST");
					connection.setRequestProperty( "Content-Type", "application/json");

					//Send request
					DataOutputStream wr = new DataOutputStream (
							connection.getOutputStream ());


					wr.write (payLoad.getBytes ("UTF-8"));
					wr.flush ();
					wr.close ();
				}

				int responseCode = connection.getResponseCode ();

				// Read the input stream into a String
				if (responseCode == HttpURLConnection.HTTP_OK){
					InputStream inputStream = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder builder = new StringBuilder();
					String line;
					// readLine strips line terminators, so a multi-line body is joined into one
					// line.
					while ((line = reader.readLine()) != null){
						builder.append(line);
					}

					reader.close();
					Log.d(TAG, "Synced Response: "+builder);

					// A 200 reply with an empty body is still reported as failure, carrying
					// EMPTY_RESPONSE.
					if(builder.length() > 0){
						mFailed = false;
						mResult = builder.toString();
					} else {
						mFailed = true;
						mResult = EMPTY_RESPONSE;
					}


				}
				else
				{
					// Any status other than 200, including other 2xx codes, counts as failure.
					mResult = connection.getResponseMessage();
					mFailed = true;
				}



			}
			catch (MalformedURLException e)
			{
				Log.e(TAG, "Could not parse URL: "+e.toString());
				mFailed = true;
				mResult = e.getMessage();
			}
			catch (IOException e)
			{
				Log.e(TAG, "Connection failed: "+e.toString());
				mFailed = true;
				mResult = e.getMessage();
			}

			return null;


		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			if(mFailed)
			{
				mListener.failed(mIsbn, mCvo, mPhid, mResult);
			}
			else
			{
				mListener.finishedWithData(mIsbn, mCvo, mPhid, mResult);
			}
		}
	}



}
