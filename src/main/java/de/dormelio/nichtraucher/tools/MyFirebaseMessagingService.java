package de.dormelio.nichtraucher.tools;

import android.content.Intent;

import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * Called when a new token is generated.
	 *
	 * @param token The new token
	 */
	@Override
	public void onNewToken(String token) {
		sendTokenToServer(token);
	}

	/**
	 * Does nothing with the token yet.
	 *
	 * @param token The new token.
	 */
	private void sendTokenToServer(String token) {
	}

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from FCM.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Messages whose getData() map lacks "v1" are dropped. Any message that gets past this has at
		// least one entry, so the size check below always passes.
		if (remoteMessage.getData().get("v1") == null) {
			return;
		}

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			// Restricted to this app's package. Keys absent from the message arrive as null
			// extras.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.putExtra("functionName", "recivedFirebaseMessega");
			intent.putExtra("messageId", remoteMessage.getData().get("messageId"));
			intent.putExtra("message", remoteMessage.getData().get("message"));
			intent.putExtra("userBildId", remoteMessage.getData().get("userBildId"));
			intent.putExtra("userId", remoteMessage.getData().get("userId"));
			intent.putExtra("userAnzeigeName", remoteMessage.getData().get("userAnzeigeName"));
			intent.putExtra("feedAbo", remoteMessage.getData().get("feedAbo"));
			intent.setPackage(getPackageName());

			sendBroadcast(intent);
			scheduleSyncJob();
		}
	}

	/**
	 * Schedule a job using FirebaseJobDispatcher.
	 */
	private void scheduleSyncJob() {
		// Each message that passes schedules one job, tagged "my-job-tag", for NoOpJobService.
		com.firebase.jobdispatcher.FirebaseJobDispatcher dispatcher = new com.firebase.jobdispatcher.FirebaseJobDispatcher(new com.firebase.jobdispatcher.GooglePlayDriver(this));
		Job.Builder syncJobBuilder = dispatcher.newJobBuilder();
		syncJobBuilder.setService(NoOpJobService.class);
		syncJobBuilder.setTag("my-job-tag");
		dispatcher.mustSchedule(syncJobBuilder.build());
	}
}
