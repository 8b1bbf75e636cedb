package de.dormelio.nichtraucher.tools;

import com.firebase.jobdispatcher.r;
import com.firebase.jobdispatcher.s;

/**
 * Both overrides return false immediately and do no work.
 */
public class NoOpJobService extends s {

	@Override
	public boolean a(r job) {
		return false;
	}

	@Override
	public boolean b(r job) {
		return false;
	}
}
