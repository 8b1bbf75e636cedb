package de.dormelio.nichtraucher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.dormelio.nichtraucher.databinding.ContentPageBinding;
import de.dormelio.nichtraucher.model.MilestoneModel;

import org.json.JSONException;

/**
 * Milestone page. The view is cached after the first creation, and the tick timer is stopped and
 * restarted with the fragment lifecycle.
 */
public class AchievementsFragment extends Fragment {

	Context context;
	MilestoneModel statsUpdater;
	boolean viewCreated = false;
	private View cachedView = null;
	private ContentPageBinding binding;
	private LinearLayout adContainer;
	private AdView adView;

	public void setupAd() {

		MainActivity ma = (MainActivity) getActivity();
		// Ad-free users get no listener and no request, so the container stays GONE.
		if (MainActivity.userSession.adFree) return;
		Log.e("ErfolgePage", "setAd");

		adView.setAdListener(new AdListener() {
		    @Override
		    public void onAdClosed() {
		        Log.e("ErfolgePage", "setAd onAdClosed");
		    }

		    @Override
		    public void onAdFailedToLoad(int errorCode) {
		        // Code to be executed when an ad request fails.
		        Log.e("ErfolgePage", "setAd onAdFailedToLoad");
		    }

		    @Override
		    public void onAdLeftApplication() {
		        Log.e("ErfolgePage", "setAd onAdLeftApplication");
		    }

		    @Override
		    public void onAdLoaded() {
		        // Code to be executed when an ad finishes loading.
		        Log.e("ErfolgePage", "setAd onAdLoaded");

				// The container is made visible only after an ad loads, so a failed load never
				// leaves an empty gap.
				adContainer.setVisibility(LinearLayout.VISIBLE);
		    }

		    @Override
		    public void onAdOpened() {
		        // Code to be executed when an ad opens an overlay that
		        // covers the screen.

		        Log.e("ErfolgePage", "setAd onAdOpened");
		    }
		});


		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		binding = DataBindingUtil.inflate(inflater, R.layout.erfolge_page, container, false);
		View view = binding.getRoot();

		context = getActivity().getApplicationContext();

		// Without a session, a reset broadcast is sent and a bare view is returned. statsUpdater
		// stays null in that case.
		if (MainActivity.userSession == null) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.putExtra("functionName", "reset");
			context.sendBroadcast (intent);
			return view;
		}

		// A cached view is reused, so the model, timer and ad setup run only once per fragment
		// instance.
		if (viewCreated) {

			if (cachedView != null) {
				return cachedView;
			}
		}

		Log.e("ErfolgePage", "onCreateView tag " + getTag());
		hashCode();


		statsUpdater = new MilestoneModel(context);
		binding.setItem(statsUpdater);
		// A 1 ms delay starts the first tick almost immediately.
		statsUpdater.handler.postDelayed(statsUpdater.tickRunnable, 1);

		if (((MainActivity) getActivity()).loggedIn) {
			// If parsing fails, the start time stays 0.
			long startTime = 0;

			try {
				MainActivity ma = (MainActivity) getActivity();
				startTime = Long.parseLong(MainActivity.userSession.getUserData().get("stopSmokeData").toString());  // restore the stored stop-smoking time
			} catch (JSONException | NumberFormatException e) {
			}

			statsUpdater.setStartTime(startTime);
		}

		viewCreated = true;
		cachedView = view;

		adContainer = (LinearLayout) view.findViewById(R.id.adContainerErfolgePage);
		adContainer.setVisibility(LinearLayout.GONE);

		adView = (AdView) view.findViewById(R.id.adViewErfolge);

		setupAd();

		return view;

	}

	@Override
	public void onPause() {
		Log.e("ErfolgePage", "onPause");

		// The flag is cleared and pending ticks are removed, so nothing ticks while the fragment
		// is paused. Without a session no model was made.
		if (statsUpdater != null) {
			statsUpdater.timerRunning = false;
			statsUpdater.handler.removeCallbacks(statsUpdater.tickRunnable);
		}

		super.onPause();

	}

	@Override
	public void onResume() {

		// While logging out, or without a session (no model was made), the restart is skipped and
		// the title and menu are not touched.
		if (MainActivity.loggingOut || statsUpdater == null) {
			super.onResume();
			return;
		}

		Log.e("ErfolgePage", "onResume");

		((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.title_activity_erfolge_page);
		((MainActivity)getActivity()).navigationView.setCheckedItem(R.id.menuErfolge);

		statsUpdater.timerRunning = true;
		statsUpdater.handler.postDelayed(statsUpdater.tickRunnable, 1);

		super.onResume();
	}
			
}
