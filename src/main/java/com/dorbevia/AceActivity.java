/*
 * Runs the start of a stream on a local engine as a chain of numbered HTTP requests whose replies
 * all come back through onResponse, keyed by request id. When the engine cache is not ready, it is
 * started and reports progress as messages 4 to 8; a successful message 6 sends request 0, whose
 * reply saves output-format preferences and reads the acestream: URI from the launching intent.
 * Request 8 lists the content's files, the first playable one becomes a stream URL fetched as
 * request 9, and that reply yields the stat and command paths. Request 10 then polls the status
 * about once a second, showing buffering progress, until status dl hands the playback URL to a
 * player and the activity finishes. The playerStarted and destroyed fields end the polling, and
 * onDestroy stops the content only when no player was started.
 */
package com.dorbevia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.hilisoftvn.noreturnnull.bivetv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class AceActivity extends FragmentActivity implements ResponseCallback {
	private final String LOG_TAG = "ExoAce/AceActivity";
	
	/**
	 * Set once a player is launched; it stops the status poll from rescheduling and keeps
	 * onDestroy from sending the stop command.
	 */
	private boolean playerStarted = false;
	/**
	 * Set in onDestroy so a status reply arriving afterwards does not schedule another poll.
	 */
	private boolean destroyed = false;
	/**
	 * Null until showNoPlayersError sets it; while set, the cancel button opens it as a view
	 * intent before finishing.
	 */
	private String installUrl;
	private String playbackUrl;
	/**
	 * Only the path part of the engine's stat URL, set in onContentStarted; StatusPoller sends
	 * nothing while this is null.
	 */
	private String statUrl;
	private String commandUrl;
	/**
	 * Mime type of the stream chosen in startFileStream, handed to an external player in
	 * startPlayer.
	 */
	private String mimeType;
	/**
	 * Created with the activity on the main thread, so polls posted to it run there.
	 */
	private Handler handler = new Handler();
	private Runnable statusPoller = new StatusPoller();
	
	/**
	 * Receives the engine cache's progress messages and is gated by onPause and onResume.
	 */
	private final ActivityHandler messageHandler;
	/**
	 * Static and set only once, by the first instance created, from the application context.
	 */
	static private Context appContext = null;
	
	/**
	 * Holds the files of the current content and the chosen index; null until a file list reply is
	 * parsed.
	 */
	private StreamSession streamSession;

	public AceActivity() {
		messageHandler = new ActivityHandler(this);
	}
	
	/**
	 * Sends one status request per run; the next run is posted from onResponse when that reply
	 * arrives, so polls are chained one reply at a time rather than on a fixed timer.
	 */
	class StatusPoller implements Runnable {
		@Override
		public void run() {
			if(statUrl != null) {
				// request 10: download status
				new HttpTask(10, AceActivity.this, statUrl).execute("GET");
			}
		}
	}
	
	/**
	 * Static, so it keeps only the explicit activity reference; messages that arrive while paused
	 * are deferred until resume.
	 */
	private static class ActivityHandler extends Handler {
		private AceActivity activity;
		private Queue<Message> pendingMessages;
		boolean paused;
		
		public ActivityHandler(AceActivity activity) {
			this.activity = activity;
			pendingMessages = new LinkedList<Message>();
			paused = false;
		}
		
		public synchronized void pause() {
			paused = true;
		}
		
		/**
		 * The flag is cleared before re-sending, so the queued copies are handled normally, in
		 * their original order, on later looper turns.
		 */
		public synchronized void resume() {
			paused = false;
			while(!pendingMessages.isEmpty())
				sendMessage(pendingMessages.poll());
		}
		
		@Override
		public void handleMessage(Message msg) {
			// While paused, a copy waits in the queue that resume drains.
			if(paused) {
				// A copy is queued because the looper recycles the original once handleMessage
				// returns.
				pendingMessages.add(Message.obtain(msg));
				return;
			}
			// 4 and 5 report unpacking and starting, 7 closes the screen and 8 reports no
			// connection; other codes are ignored.
			switch(msg.what) {
			case 4:
	            activity.showInfoResource(R.string.dialog_unpack);
				break;
			case 5:
				activity.showInfoResource(R.string.dialog_start);
				break;
			case 6:
				// engine start result; arg1 == -1 means failure
				if(msg.arg1 == -1)
					activity.showInfoResource(R.string.start_fail);
				else
					activity.startEngine();
				break;
			case 7:
				activity.closeActivity();
				break;
			case 8:
	            activity.showInfoResource(R.string.dialog_no_connection);
				break;
			}
		}
		
	}
	
	private void closeActivity() {
		finish();
	}
	
	/**
	 * A non-null text wins and resid is ignored, which is why showMessage and showError pass 0;
	 * with null text the resource id must be valid.
	 */
	private void setInfoText(int resid, String text) {
		TextView info = (TextView) findViewById(R.id.text_info);
		if(text == null)
			info.setText(getString(resid));
		else
			info.setText(text);
	}
	
	/**
	 * The reply arrives in onResponse, which saves output formats and then reads the launching
	 * intent.
	 */
	private void startEngine() {
		// request 0: engine ready
		new HttpTask(0, this).execute("GET");
	}
	
	/**
	 * Only a view action with the acestream scheme starts anything; any other intent leaves the
	 * screen in its starting state with nothing sent.
	 */
	private void startFromIntent(Intent i) {		
    	Uri uri = i.getData();
    	if(i.getAction().equals(Intent.ACTION_VIEW) && uri.getScheme().equals("acestream")) {
    		// uri: acestream:host
    		
            showInfoResource(R.string.starting);
    		
    		// The URI host is the content id; encoded, it becomes a query fragment such as
    		// content_id=abc for host abc, and is kept in the request context so onFilesLoaded can
    		// reuse it for the session and the stream URL.
    		String contentId = "content_id=" + Uri.encode(uri.getHost());
    		Map<String, Object> context = new HashMap<>();
    		context.put("contentDescriptor", contentId);
    		String url = MainApplication.getConfigWrapper().getRequestUrlMediaFile() + contentId;
    		// request 8: load files
    		new HttpTask(8, this, url, context).execute("GET");
    	}
	}

	private void showMessage(String status) {
		setInfoText(0, status);
	}
	
	private void showInfoResource(int resource) {
		setInfoText(resource, null);
	}

	private void showFailure(int resid) {
		showErrorState(resid, null);
	}

	/**
	 * Shared by the failure paths: the cancel button becomes Close and the progress bar is hidden,
	 * while installUrl is left as it was.
	 */
	private void showErrorState(int resid, String text) {
		setInfoText(resid, text);
		
		Button btn = (Button) findViewById(R.id.cancel_btn_id);
		btn.setText(getResources().getString(R.string.close));
		 
		findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
	}

	private void showError(String text) {
		showErrorState(0, text);
	}
	
	/**
	 * Handles request 9's reply, with the mime type taken from the context set in startFileStream.
	 * The response object, playback_url, stat_url and command_url are all required, and any
	 * missing one shows the generic start failure.
	 */
	private void onContentStarted(String result, Map<String, Object> context) {
		try {
			String mimeType = (String)context.get("mimeType");
			JSONObject response = new JSONObject(result);
			if(response.isNull("error")) {
				JSONObject resp = response.optJSONObject("response");
				if(resp == null) {
					showFailure(R.string.failed_to_start);
					return;
				}
				
				playbackUrl = resp.optString("playback_url", null);
				if(playbackUrl == null) {
					showFailure(R.string.failed_to_start);
					return;
				}
				
				String statLocation = resp.optString("stat_url", null);
				if(statLocation == null) {
					showFailure(R.string.failed_to_start);
					return;
				}
				
				String commandLocation = resp.optString("command_url", null);
				if(commandLocation == null) {
					showFailure(R.string.failed_to_start);
					return;
				}
				
				// getPath drops scheme, host and query, which lets onDestroy append its own
				// ?method=stop to the command path.
				statUrl = Uri.parse(statLocation).getPath();
				commandUrl = Uri.parse(commandLocation).getPath();
				
				this.mimeType = mimeType;
				
				// A zero delay posts the first poll to the main thread's queue instead of running
				// it inline.
				handler.postDelayed(statusPoller, 0);
			}
			else
				showError(response.optString("error"));
		}
		catch(JSONException e) {
			Log.e(LOG_TAG, "onContentStarted: failed to parse response", e);
			showFailure(R.string.failed_to_start);
		}
		catch(Exception e) {
			Log.e(LOG_TAG, "onContentStarted: unexpected error", e);
			showFailure(R.string.failed_to_start);
		}
	}
	
	/**
	 * Handles request 8's reply, whose result object maps file index keys to file descriptions; a
	 * fresh StreamSession replaces any earlier one.
	 */
	private void onFilesLoaded(String result, Map<String, Object> context) {
		try {
			
			JSONObject response = new JSONObject(result);
			if(response.isNull("error")) {
				JSONObject resp = response.optJSONObject("result");
				if(resp != null) {
					Iterator<String> i = resp.keys();
					
					ArrayList<String> indexes = new ArrayList<String>();
					ArrayList<String> fileNames = new ArrayList<String>();
					ArrayList<String> fileTypes = new ArrayList<String>();
					ArrayList<String> mimes = new ArrayList<String>();

					String contentDescriptor = (String) context.get("contentDescriptor");
					streamSession = new StreamSession();
					streamSession.setContentDescriptor(contentDescriptor);
					
					while(i.hasNext()) {
						String key = i.next();
						JSONObject obj = resp.optJSONObject(key);
						
						if(obj != null) {
							String fileName = obj.optString("filename", null);
							String fileType = obj.optString("type", null);
							String fileMime = obj.optString("mime", null);
							String infohash = obj.optString("infohash", null);

							// Entries lacking type or mime are skipped; a missing filename or
							// infohash is kept as null.
							if(fileType != null && fileMime != null) {
								indexes.add(key);
								fileNames.add(fileName);
								fileTypes.add(fileType);
								mimes.add(fileMime);

								FileInfo file = new FileInfo();
								// A key that is not an integer throws here and ends in the generic
								// catch below, showing the start failure.
								file.index = Integer.parseInt(key);
								file.filename = fileName;
								file.type = fileType;
								file.mime = fileMime;
								file.infohash = infohash;
								streamSession.addFile(file);
							}
						}
					}
					
					// The session is completed even when no file qualified.
					streamSession.complete();
					// The first playable file in the engine's list is started with its own index,
					// type and mime.
					if(indexes.size() == 0)
						showError("Missing media files");
					else {
						// Start player
						startFileStream(indexes.get(0), fileTypes.get(0), mimes.get(0), contentDescriptor);
					}
					
				}
				else
					showFailure(R.string.failed_to_start);
			} else {
				showError(response.optString("error"));
			}
		} catch(JSONException e) {
			Log.e(LOG_TAG, "onFilesLoaded: failed to parse response to JSON", e);
			showFailure(R.string.failed_to_start);
		} catch(Exception e) {
			Log.e(LOG_TAG, "onFilesLoaded: unexpected error", e);
			showFailure(R.string.failed_to_start);
		}
	}

	/**
	 * Turns a file index into an engine stream URL using the output format resolved for its type
	 * and mime, then fetches it as request 9; P2P upload is switched off here and back on in
	 * startPlayer.
	 */
	private void startFileStream(String index, String fileType, String mimeType, String contentDescriptor) {
		if(streamSession != null) {
			streamSession.setIndex(Integer.parseInt(index));
		}
		disableP2pUpload();
		OutputFormat outputFormat = MainApplication.resolveOutputFormat(fileType, mimeType, null, false);
		String playerBaseUrl;

		// A new proxy id is generated and encoded for every stream URL built.
		String pid = Uri.encode(MainApplication.generateProxyId());
		if(outputFormat.format.equals("hls")) {
			// The HLS format takes the id, three 0/1 transcode flags, then index and descriptor;
			// audio transcoding alone gives flags 1, 0, 0.
			playerBaseUrl = String.format(MainApplication.getConfigWrapper().getRequestUrlHlsFormat(),
					pid,
					outputFormat.transcodeAudio ? 1 : 0,
					outputFormat.transcodeVideo ? 1 : 0,
					outputFormat.transcodeAc3 ? 1 : 0,
					index,
					contentDescriptor);
			// Replaced so both the resolve check and the later player see the HLS playlist type.
			mimeType = "application/vnd.apple.mpegurl";
		} else {
			playerBaseUrl = String.format(MainApplication.getConfigWrapper().getRequestUrlHttpFormat(),
					pid,
					index,
					contentDescriptor);
		}
		
		// Start player
		Intent intent = MainApplication.createViewIntent(playerBaseUrl, mimeType);
		// Checked before any request for the content, so with no app to handle the URL the content
		// is never started.
		if(intent.resolveActivity(getPackageManager()) == null) {
			showNoPlayersError();
			return;
		}
		
		Map<String, Object> context = new HashMap<>();
		// Lets onContentStarted record the mime type that matches the URL built here.
		context.put("mimeType", mimeType);
		// request 9: content ready
		new HttpTask(9, this, playerBaseUrl, context).execute("GET");
	}
	
	/**
	 * Unlike the error state, the button becomes Install and installUrl is set, so a click opens
	 * that page before finishing.
	 */
	private void showNoPlayersError() {
        showInfoResource(R.string.no_players);
		Button btn = (Button) findViewById(R.id.cancel_btn_id);
		btn.setText(getResources().getString(R.string.install));
		installUrl = "http://www.acestream.org/android/no-players";
		 
		findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
	}

	/**
	 * Stores the live and VOD output formats from request 0's reply, each defaulting to auto when
	 * absent; an empty reply is skipped and a reply that is not JSON writes nothing.
	 */
	private void saveOutputFormats(String result) {
		if(result.equalsIgnoreCase(""))
			return;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor prefEditor = preferences.edit();
		
		try {
			JSONObject response = new JSONObject(result);
			String outputFormatLive = response.optString("output_format_live", "auto");
			String outputFormatVod = response.optString("output_format_vod", "auto");

			prefEditor.putString("output_format_live", outputFormatLive);
			prefEditor.putString("output_format_vod", outputFormatVod);
			prefEditor.apply();
		}
		catch(JSONException e) {}
	}
	
	/**
	 * Reached when the status first reports dl; playerStarted is set before launching so the next
	 * status reply does not schedule another poll.
	 */
	private void startPlayer() {
		if(playbackUrl == null) {
			Log.e(LOG_TAG, "startPlayer: missing playback URL");
			showError("Internal error. Please retry.");
			return;
		}

        enableP2pUpload();

		playerStarted = true;

		boolean done = false;
		String externalPlayer = "";
		Intent intent = getIntent();
		// With player_type mx in any case, the pro package is preferred over the ad one; if
		// neither is installed the built-in player is used.
		if("mx".equalsIgnoreCase(intent.getStringExtra("player_type"))){
			if(MainApplication.isPackageInstalled("com.mxtech.videoplayer.pro")){
				externalPlayer = "com.mxtech.videoplayer.pro";
			}else if(MainApplication.isPackageInstalled("com.mxtech.videoplayer.ad")){
				externalPlayer = "com.mxtech.videoplayer.ad";
			}

			if(!"".equalsIgnoreCase(externalPlayer)) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setPackage(externalPlayer);
				intent.setDataAndType(Uri.parse(playbackUrl), mimeType);
				startActivity(intent);
				done = true;
			}
		}

		if(!done) {
			if(MainApplication.isEmulator()){
				Toast.makeText(MainApplication.getAppContext(), R.string.toast_should_mxplayer, Toast.LENGTH_LONG).show();
			}

			// The built-in player gets an empty mime type rather than the stored one.
			intent = new Intent(MainApplication.getAppContext(), PlayerActivity.class);
			intent.setAction("com.bivetv.exoacestream.action.VIEW");
			intent.setDataAndType(Uri.parse(playbackUrl), "");
			startActivity(intent);
		}

		// Finishing triggers onDestroy, which skips the stop command because playerStarted is
		// already true.
		closeActivity();
	}

	/**
	 * Request 2 is sent with no callback, so its reply is not handled.
	 */
	private void disableP2pUpload() {
		// request 2: live settings
		new HttpTask(2, null).execute("GET", "_pref_disable_p2p_upload=1");
	}

	private void enableP2pUpload() {
		new HttpTask(2, null).execute("GET", "_pref_disable_p2p_upload=0");
	}

	/**
	 * Handles a request 10 reply: prebuf and buf fill their strings with progress, peers and
	 * speed, so buf with 40, 3 and 120 shows those three numbers; check shows progress only and
	 * idle the starting text. Other statuses clear the text.
	 */
	private void onDownloadStatus(String result) {
		try {
			JSONObject response = new JSONObject(result);
			if(response.isNull("error")) {
				JSONObject resp = response.optJSONObject("response");
				if(resp == null)
					return;

				String status = resp.optString("status", null);
				if(status == null)
					return;
				
				int progress = resp.optInt("progress", 0);
				int peers = resp.optInt("peers", 0);
				int downloadSpeed = resp.optInt("speed_down", 0);

				String message = "";
				Resources res = getResources();
				
				// The caller still schedules the next poll after an engine error.
				if(status.equals("err")) {
					String err = resp.optString("error_message", "Unknown error");
					showError(err);
					return;
				}
				
				if(status.equals("prebuf"))
					message = res.getString(R.string.status_prebuffering, progress, peers, downloadSpeed);
				else if(status.equals("buf"))
					message = res.getString(R.string.status_buffering, progress, peers, downloadSpeed);
				else if(status.equals("check"))
					message = res.getString(R.string.status_checking, progress);
				else if(status.equals("idle"))
					message = res.getString(R.string.starting);
				
				showMessage(message);
				// For dl, showMessage has just cleared the text, so this replaces it;
				// playerStarted keeps a later dl reply from launching a second player.
				if(status.equals("dl") && !playerStarted) {
					showInfoResource(R.string.starting_player);
					startPlayer();
				}
			}
		} catch(JSONException e) {
			Log.e(LOG_TAG, "onDownloadStatus: failed to parse response", e);
		} catch(Exception e) {
			Log.e(LOG_TAG, "onDownloadStatus: unexpected error", e);
		}
	}

	@Override
	public void onResponse(int fetcherId, String result, Map<String, Object> context) {
		// Ids not listed here, such as 11, get no handling.
		switch(fetcherId) {
		case 0: // engine ready
			saveOutputFormats(result);
			// Reads the intent that launched the activity, since onNewIntent does not replace it.
			startFromIntent(getIntent());
			break;
		case 8: // files loaded
			onFilesLoaded(result, context);
			break;
		case 9: // content ready
			onContentStarted(result, context);
			break;
		case 10: // download status
			onDownloadStatus(result);
			// The next poll is scheduled only after a reply, one second later, and only while
			// neither the player launch nor teardown has happened.
			if(!playerStarted && !destroyed)
				handler.postDelayed(statusPoller, 1000);
			break;
		}
	}
	
	@Override
	public void onTick(int id) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ace_activity);
		setTitle(getIntent().getStringExtra("channel_name"));
		findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

		Button btn = (Button) findViewById(R.id.cancel_btn_id);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if(installUrl != null) { // install
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(installUrl));
						if(intent.resolveActivity(getPackageManager()) != null)
							startActivity(intent);
					}
					finish();
				} catch (Exception e) {
					Log.e(LOG_TAG, e.toString());
				}
			}
		});
		if(appContext == null){
			appContext = getApplicationContext();
		}
		
		// A ready cache skips request 0 and so the output-format save; otherwise progress arrives
		// through messageHandler and a successful message 6 leads to request 0.
		EngineCache cache = MainApplication.getEngineCache();
		if(cache.isReady()){
			startFromIntent(getIntent());
		}
		else {
			cache.setHandler(messageHandler);
			cache.start();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if(MainApplication.getCallback() != null){
			MainApplication.getCallback().invoke(false);
			// A React Native callback may be invoked only once, so a recreated activity must not
			// answer it again.
			MainApplication.setCallback(null);
		}

		destroyed = true;
		// Without a player the content is stopped with request 11, whose reply is ignored; once a
		// player was started the stream is left running for it.
		if(!playerStarted && commandUrl != null) {
			// request 11: content command
			new HttpTask(11, this, commandUrl + "?method=stop").execute("GET");
		}

        MainApplication.getEngineCache().release();
        // Drops a poll already posted; a reply still in flight cannot reschedule because destroyed
        // is already set.
        handler.removeCallbacks(statusPoller);
    }
	
	@Override
	public void onNewIntent(Intent intent) {
		// Only the framework default runs, so a new intent starts nothing and getIntent keeps
		// returning the first one.
		super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cache messages arriving while in the background are queued and replayed on resume.
		messageHandler.pause();

	}
	
	@Override
	public void onResume() {
		super.onResume();
		messageHandler.resume();
	}

}
