package de.dormelio.nichtraucher.tools;

import android.content.Intent;

import com.firebase.jobdispatcher.n;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.q;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * Called when a new token is generated.
	 *
	 * @param token The new token
	 */
	@Override
	public void b(String token) {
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
	public void a(q remoteMessage) {
		// Messages whose r() map lacks "v1" are dropped. Any message that gets past this has at
		// least one entry, so the size check below always passes.
		if (remoteMessage.r().get("v1") == null) {
			return;
		}

		// Check if message contains a data payload.
		if (remoteMessage.r().size() > 0) {
			// Restricted to this app's package. Keys absent from the message arrive as null
			// extras.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.putExtra("functionName", "recivedFirebaseMessega");
			intent.putExtra("messageId", remoteMessage.r().get("messageId"));
			intent.putExtra("message", remoteMessage.r().get("message"));
			intent.putExtra("userBildId", remoteMessage.r().get("userBildId"));
			intent.putExtra("userId", remoteMessage.r().get("userId"));
			intent.putExtra("userAnzeigeName", remoteMessage.r().get("userAnzeigeName"));
			intent.putExtra("feedAbo", remoteMessage.r().get("feedAbo"));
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
		com.firebase.jobdispatcher.e_2 dispatcher = new com.firebase.jobdispatcher.e_2(new com.firebase.jobdispatcher.g_2(this));
		n.b_2 syncJobBuilder = dispatcher.a();
		syncJobBuilder.a(NoOpJobService.class);
		syncJobBuilder.a("my-job-tag");
		dispatcher.a(syncJobBuilder.b());
	}
}
