/*
 * Binds the statistics page layout to a StatisticsUpdater view model. The constructor looks up
 * every view once through mapBindings. It passes the six views found by id to the base class and
 * keeps the root layout and twenty-one text views in fields. A view-model change reaches
 * onFieldChange, which turns the field id into one bit of mDirtyFlags. executeBindings then reads
 * only the getters whose bits are set and writes their text views. Bit 0x1 (view model replaced,
 * or field 0) and bit 0x400000 (invalidateAll) are part of every mask, so either one refreshes all
 * texts, and every later update of mDirtyFlags is made while holding this binding's monitor.
 */
package de.dormelio.nichtraucher.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.dormelio.nichtraucher.R;
import de.dormelio.nichtraucher.model.StatisticsUpdater;

/**
 * Binding for the statistics page layout. Keeps direct references to the bound
 * text views and fills them from the view model.
 */
public class StatistikPageBinding extends BaseStatistikPageBinding {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts sIncludes = null;

	@Nullable
	private static final SparseIntArray sViewsWithIds;


	static {
		// Only these six views are found by resource id, and mapBindings stores each at the index
		// given here. The private constructor reads them back by the same indices, so a changed
		// index must be matched in its super call. Indices 0 to 21 hold the views without an entry
		// here.
		sViewsWithIds = new SparseIntArray();
		// Maps view ids to their index in the bindings array.
		sViewsWithIds.put(R.id.statistikPageScrollView, 22);
		sViewsWithIds.put(R.id.buttonMinus, 23);
		sViewsWithIds.put(R.id.buttonPlus, 24);
		sViewsWithIds.put(R.id.adContainerStatistikPage, 25);
		sViewsWithIds.put(R.id.adViewStatistikPage, 26);
		sViewsWithIds.put(R.id.fabChangeKonsum, 27);
	}

	// views
	@NonNull
	private final TextView mSecondsText;
	@NonNull
	private final TextView mHealthTimeText;
	@NonNull
	private final TextView mPriceText;
	@NonNull
	private final TextView mNicotineTimeText;
	@NonNull
	private final TextView mTotalText;
	@NonNull
	private final TextView mMonthsText;
	@NonNull
	private final TextView mRecoveryText;
	@NonNull
	private final TextView mTimeSavedText;
	@NonNull
	private final TextView mYearsText;
	@NonNull
	private final TextView mMinutesText;
	@NonNull
	private final TextView mStatusText;
	@NonNull
	private final TextView mHoursText;
	@NonNull
	private final TextView mCigarettesAvoidedText;
	@NonNull
	private final TextView mWeeksText;
	@NonNull
	private final ConstraintLayout rootLayout;
	@NonNull
	private final TextView mCounterText;
	@NonNull
	private final TextView mLongestTimeText;
	@NonNull
	private final TextView mSmokesTimeText;
	@NonNull
	private final TextView mMoneySavedText;
	@NonNull
	private final TextView mLifeGainedText;
	@NonNull
	private final TextView mDaysText;
	@NonNull
	private final TextView mDaysLabelText;
	// room for the data binding framework to set bits
	private long mDirtyFlags = -1;

	/**
	 * The array size 28 covers indices 0 to 27, which the private constructor reads. Until that
	 * constructor calls invalidateAll, mDirtyFlags is -1 with every bit set.
	 */
	public StatistikPageBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {

		this(bindingComponent, root, mapBindings(bindingComponent, root, 28, sIncludes, sViewsWithIds));
	}

	private StatistikPageBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {

		// The 1 is the number of observable slots, and only slot 0, the view model, is used by
		// setViewModel and onFieldChange. Each cast must match the view type at indices 22 to 27,
		// or a ClassCastException is thrown here.
		super(bindingComponent, root, 1, (LinearLayout) bindings[25], (AdView) bindings[26], (Button) bindings[23], (Button) bindings[24], (FloatingActionButton) bindings[27], (ScrollView) bindings[22]);

		// Index 0 is the root ConstraintLayout and the text views follow at indices 1 to 21. Each
		// view's tag is cleared once the view is held in a field.
		rootLayout = (ConstraintLayout) bindings[0];
		rootLayout.setTag(null);

		mStatusText = (TextView) bindings[1];
		mStatusText.setTag(null);

		mMoneySavedText = (TextView) bindings[10];
		mMoneySavedText.setTag(null);

		mLifeGainedText = (TextView) bindings[11];
		mLifeGainedText.setTag(null);

		mDaysText = (TextView) bindings[12];
		mDaysText.setTag(null);

		mTimeSavedText = (TextView) bindings[13];
		mTimeSavedText.setTag(null);

		mCigarettesAvoidedText = (TextView) bindings[14];
		mCigarettesAvoidedText.setTag(null);

		mPriceText = (TextView) bindings[15];
		mPriceText.setTag(null);

		mLongestTimeText = (TextView) bindings[16];
		mLongestTimeText.setTag(null);

		mHealthTimeText = (TextView) bindings[17];
		mHealthTimeText.setTag(null);

		mNicotineTimeText = (TextView) bindings[18];
		mNicotineTimeText.setTag(null);

		mSmokesTimeText = (TextView) bindings[19];
		mSmokesTimeText.setTag(null);

		mTotalText = (TextView) bindings[2];
		mTotalText.setTag(null);

		mRecoveryText = (TextView) bindings[20];
		mRecoveryText.setTag(null);

		mCounterText = (TextView) bindings[21];
		mCounterText.setTag(null);

		mHoursText = (TextView) bindings[3];
		mHoursText.setTag(null);

		mMinutesText = (TextView) bindings[4];
		mMinutesText.setTag(null);

		mSecondsText = (TextView) bindings[5];
		mSecondsText.setTag(null);

		mDaysLabelText = (TextView) bindings[6];
		mDaysLabelText.setTag(null);

		mWeeksText = (TextView) bindings[7];
		mWeeksText.setTag(null);

		mMonthsText = (TextView) bindings[8];
		mMonthsText.setTag(null);

		mYearsText = (TextView) bindings[9];
		mYearsText.setTag(null);

		setRootTag(root);
		// Sets mDirtyFlags to 0x400000 and requests a rebind, so the first executeBindings writes
		// all twenty-one texts even before a view model is set. Without a view model, those texts
		// receive null.
		invalidateAll();
	}

	/**
	 * Maps a change notification from the view model to one dirty bit and returns true for ids it
	 * knows. Each known field id owns a distinct bit from 0x1 to 0x200000. For example, field 55
	 * sets 0x2, which only mask 0x400003 checks, so only getJoinedSinceText is re-read and only
	 * mStatusText written. Unknown ids set nothing and return false.
	 */
	private boolean onChangeViewModel(StatisticsUpdater viewModel, int fieldId) {

		// Field id 0 sets bit 0x1, the same bit setViewModel sets, so every getter is re-read.
		if (fieldId == 0) {
			synchronized (this) {
				mDirtyFlags |= 0x1L;
			}
			return true;
		} else if (fieldId == 55) {
			synchronized (this) {
				mDirtyFlags |= 0x2L;
			}
			return true;
		} else if (fieldId == 61) {
			synchronized (this) {
				mDirtyFlags |= 0x4L;
			}
			return true;
		} else if (fieldId == 6) {
			synchronized (this) {
				mDirtyFlags |= 0x8L;
			}
			return true;
		} else if (fieldId == 9) {
			synchronized (this) {
				mDirtyFlags |= 0x10L;
			}
			return true;
		} else if (fieldId == 10) {
			synchronized (this) {
				mDirtyFlags |= 0x20L;
			}
			return true;
		} else if (fieldId == 8) {
			synchronized (this) {
				mDirtyFlags |= 0x40L;
			}
			return true;
		} else if (fieldId == 17) {
			synchronized (this) {
				mDirtyFlags |= 0x80L;
			}
			return true;
		} else if (fieldId == 52) {
			synchronized (this) {
				mDirtyFlags |= 0x100L;
			}
			return true;
		} else if (fieldId == 51) {
			synchronized (this) {
				mDirtyFlags |= 0x200L;
			}
			return true;
		} else if (fieldId == 28) {
			synchronized (this) {
				mDirtyFlags |= 0x400L;
			}
			return true;
		} else if (fieldId == 26) {
			synchronized (this) {
				mDirtyFlags |= 0x800L;
			}
			return true;
		} else if (fieldId == 54) {
			synchronized (this) {
				mDirtyFlags |= 0x1000L;
			}
			return true;
		} else if (fieldId == 4) {
			synchronized (this) {
				mDirtyFlags |= 0x2000L;
			}
			return true;
		} else if (fieldId == 5) {
			synchronized (this) {
				mDirtyFlags |= 0x4000L;
			}
			return true;
		} else if (fieldId == 35) {
			synchronized (this) {
				mDirtyFlags |= 0x8000L;
			}
			return true;
		} else if (fieldId == 45) {
			synchronized (this) {
				mDirtyFlags |= 0x10000L;
			}
			return true;
		} else if (fieldId == 43) {
			synchronized (this) {
				mDirtyFlags |= 0x20000L;
			}
			return true;
		} else if (fieldId == 49) {
			synchronized (this) {
				mDirtyFlags |= 0x40000L;
			}
			return true;
		} else if (fieldId == 38) {
			synchronized (this) {
				mDirtyFlags |= 0x80000L;
			}
			return true;
		} else if (fieldId == 40) {
			synchronized (this) {
				mDirtyFlags |= 0x100000L;
			}
			return true;
		} else if (fieldId == 42) {
			synchronized (this) {
				mDirtyFlags |= 0x200000L;
			}
			return true;
		}
		return false;
	}

	@Override
	protected void executeBindings() {

		// The flags are copied and cleared under the lock before any getter runs. A change that
		// arrives while texts are being written then sets a fresh bit for the next pass instead of
		// being wiped out.
		long dirtyFlags;
		synchronized (this) {
			dirtyFlags = mDirtyFlags;
			mDirtyFlags = 0;
		}
		String counterTextu = null;
		String minutesTextu = null;
		String totalTextu = null;
		String timeSavedTextu = null;
		String healthTimeTextu = null;
		String smokesTimeTextu = null;
		String priceTextu = null;
		String hoursTextu = null;
		String secondsTextu = null;
		String yearsTextu = null;
		String weeksTextu = null;
		String moneySavedTextu = null;
		String nicotineTimeTextu = null;
		String daysTextu = null;
		String daysLabelTextu = null;
		String longestTimeTextu = null;
		String recoveryTextu = null;
		String monthsTextu = null;
		String statusTextu = null;
		String cigarettesAvoidedTextu = null;

		// With a null view model no getter runs and every local stays null, so each text view
		// selected by the flags is set to null.
		StatisticsUpdater viewModel = this.mViewModel;

		String staticWeeksTextu = null;
		// 0x7fffff covers all twenty-three bits in use, so this block is skipped only when no bit
		// is set.
		if ((dirtyFlags & 0x7fffffL) != 0) {

			// Each read checks the same mask as the write that uses its value further down. For
			// example, after field 61 sets 0x4, only getQuitDateText is read here and only
			// mTotalText is written below.
			if ((dirtyFlags & 0x400003L) != 0) {

				if (viewModel != null) {

					// read joinedSinceText
					statusTextu = viewModel.getJoinedSinceText();
				}
			}
			if ((dirtyFlags & 0x600001L) != 0) {

				if (viewModel != null) {

					// read substance13Ug
					counterTextu = viewModel.getSubstance13Ug();
				}
			}
			if ((dirtyFlags & 0x400021L) != 0) {

				if (viewModel != null) {

					// read savedTimeText
					longestTimeTextu = viewModel.getSavedTimeText();
				}
			}
			if ((dirtyFlags & 0x401001L) != 0) {

				if (viewModel != null) {

					// read substance4Mg
					hoursTextu = viewModel.getSubstance4Mg();
				}
			}
			if ((dirtyFlags & 0x410001L) != 0) {

				if (viewModel != null) {

					// read substance8Mg
					priceTextu = viewModel.getSubstance8Mg();
				}
			}
			if ((dirtyFlags & 0x400005L) != 0) {

				if (viewModel != null) {

					// read quitDateText
					daysTextu = viewModel.getQuitDateText();
				}
			}
			if ((dirtyFlags & 0x400201L) != 0) {

				if (viewModel != null) {

					// read substance1Mg
					weeksTextu = viewModel.getSubstance1Mg();
				}
			}
			if ((dirtyFlags & 0x500001L) != 0) {

				if (viewModel != null) {

					// read substance12Ug
					recoveryTextu = viewModel.getSubstance12Ug();
				}
			}
			if ((dirtyFlags & 0x408001L) != 0) {

				if (viewModel != null) {

					// read substance7Mg
					cigarettesAvoidedTextu = viewModel.getSubstance7Mg();
				}
			}
			if ((dirtyFlags & 0x400101L) != 0) {

				if (viewModel != null) {

					// read tarSavedMg
					monthsTextu = viewModel.getTarSavedMg();
				}
			}
			if ((dirtyFlags & 0x440001L) != 0) {

				if (viewModel != null) {

					// read substance11Ug
					nicotineTimeTextu = viewModel.getSubstance11Ug();
				}
			}
			if ((dirtyFlags & 0x400009L) != 0) {

				if (viewModel != null) {

					// read smokeFreeDuration
					minutesTextu = viewModel.getSmokeFreeDuration();
				}
			}
			if ((dirtyFlags & 0x400401L) != 0) {

				if (viewModel != null) {

					// read substance2Mg
					smokesTimeTextu = viewModel.getSubstance2Mg();
				}
			}
			if ((dirtyFlags & 0x404001L) != 0) {

				if (viewModel != null) {

					// read substance6Mg
					moneySavedTextu = viewModel.getSubstance6Mg();
				}
			}
			if ((dirtyFlags & 0x400011L) != 0) {

				if (viewModel != null) {

					// read savedMoneyText
					secondsTextu = viewModel.getSavedMoneyText();
				}
			}
			if ((dirtyFlags & 0x400081L) != 0) {

				if (viewModel != null) {

					// read ruckFallCountText
					staticWeeksTextu = viewModel.getRuckFallCountText();
				}
			}
			if ((dirtyFlags & 0x400801L) != 0) {

				if (viewModel != null) {

					// read substance3Mg
					yearsTextu = viewModel.getSubstance3Mg();
				}
			}
			if ((dirtyFlags & 0x400041L) != 0) {

				if (viewModel != null) {

					// read avoidedCigarettesText
					daysLabelTextu = viewModel.getAvoidedCigarettesText();
				}
			}
			if ((dirtyFlags & 0x420001L) != 0) {

				if (viewModel != null) {

					// read substance9Mg
					healthTimeTextu = viewModel.getSubstance9Mg();
				}
			}
			if ((dirtyFlags & 0x480001L) != 0) {

				if (viewModel != null) {

					// read substance10Mg
					totalTextu = viewModel.getSubstance10Mg();
				}
			}
			if ((dirtyFlags & 0x402001L) != 0) {

				if (viewModel != null) {

					// read substance5Mg
					timeSavedTextu = viewModel.getSubstance5Mg();
				}
			}
		}
		// batch finished
		if ((dirtyFlags & 0x400003L) != 0) {

			TextViewBindingAdapter.setText(this.mStatusText, statusTextu);
		}
		if ((dirtyFlags & 0x400401L) != 0) {

			// The local names differ from the views they feed, so trace by mask. Here
			// mMoneySavedText gets getSubstance2Mg, marked dirty by field 28 through bit 0x400.
			TextViewBindingAdapter.setText(this.mMoneySavedText, smokesTimeTextu);
		}
		if ((dirtyFlags & 0x400801L) != 0) {

			TextViewBindingAdapter.setText(this.mLifeGainedText, yearsTextu);
		}
		if ((dirtyFlags & 0x401001L) != 0) {

			// mDaysText gets getSubstance4Mg, refreshed by field 54 through bit 0x1000.
			TextViewBindingAdapter.setText(this.mDaysText, hoursTextu);
		}
		if ((dirtyFlags & 0x402001L) != 0) {

			TextViewBindingAdapter.setText(this.mTimeSavedText, timeSavedTextu);
		}
		if ((dirtyFlags & 0x404001L) != 0) {

			TextViewBindingAdapter.setText(this.mCigarettesAvoidedText, moneySavedTextu);
		}
		if ((dirtyFlags & 0x408001L) != 0) {

			TextViewBindingAdapter.setText(this.mPriceText, cigarettesAvoidedTextu);
		}
		if ((dirtyFlags & 0x410001L) != 0) {

			TextViewBindingAdapter.setText(this.mLongestTimeText, priceTextu);
		}
		if ((dirtyFlags & 0x420001L) != 0) {

			TextViewBindingAdapter.setText(this.mHealthTimeText, healthTimeTextu);
		}
		if ((dirtyFlags & 0x440001L) != 0) {

			TextViewBindingAdapter.setText(this.mNicotineTimeText, nicotineTimeTextu);
		}
		if ((dirtyFlags & 0x480001L) != 0) {

			TextViewBindingAdapter.setText(this.mSmokesTimeText, totalTextu);
		}
		if ((dirtyFlags & 0x400005L) != 0) {

			// mTotalText shows getQuitDateText, refreshed by field 61 through bit 0x4.
			TextViewBindingAdapter.setText(this.mTotalText, daysTextu);
		}
		if ((dirtyFlags & 0x500001L) != 0) {

			TextViewBindingAdapter.setText(this.mRecoveryText, recoveryTextu);
		}
		if ((dirtyFlags & 0x600001L) != 0) {

			TextViewBindingAdapter.setText(this.mCounterText, counterTextu);
		}
		if ((dirtyFlags & 0x400009L) != 0) {

			// Bits 0x8 to 0x20 feed this row: mHoursText gets getSmokeFreeDuration (field 6),
			// mMinutesText gets getSavedMoneyText (field 9) and mSecondsText gets getSavedTimeText
			// (field 10).
			TextViewBindingAdapter.setText(this.mHoursText, minutesTextu);
		}
		if ((dirtyFlags & 0x400011L) != 0) {

			TextViewBindingAdapter.setText(this.mMinutesText, secondsTextu);
		}
		if ((dirtyFlags & 0x400021L) != 0) {

			TextViewBindingAdapter.setText(this.mSecondsText, longestTimeTextu);
		}
		if ((dirtyFlags & 0x400041L) != 0) {

			TextViewBindingAdapter.setText(this.mDaysLabelText, daysLabelTextu);
		}
		if ((dirtyFlags & 0x400081L) != 0) {

			// Bound to getRuckFallCountText (bit 0x80), while getSubstance1Mg (bit 0x200) goes to
			// mYearsText further down.
			TextViewBindingAdapter.setText(this.mWeeksText, staticWeeksTextu);
		}
		if ((dirtyFlags & 0x400101L) != 0) {

			TextViewBindingAdapter.setText(this.mMonthsText, monthsTextu);
		}
		if ((dirtyFlags & 0x400201L) != 0) {

			TextViewBindingAdapter.setText(this.mYearsText, weeksTextu);
		}
	}

	/**
	 * Setter for the view model.
	 *
	 * @param viewModel
	 * 	New viewModel.
	 */
	@Override
	public void setViewModel(@Nullable StatisticsUpdater viewModel) {
		// Registers a listener in slot 0 on the new view model and drops the one on any previous
		// model, so its property changes reach onFieldChange. A null model only removes the old
		// registration.
		updateRegistration(0, viewModel);

		this.mViewModel = viewModel;
		// Bit 0x1 is in every mask, so the next executeBindings re-reads all getters from the new
		// model.
		synchronized (this) {
			mDirtyFlags |= 0x1L;
		}
		// Notifies this binding's own listeners under property id 7, then schedules
		// executeBindings rather than running it now.
		notifyPropertyChanged(7);
		super.requestRebind();
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {

		// Only local slot 0 is registered. The return value tells the framework whether a rebind
		// is needed, and onChangeViewModel returns false for ids it does not track.
		switch (localFieldId) {
			case 0 :
				return onChangeViewModel((StatisticsUpdater) object, fieldId);
		}
		return false;
	}

	@Override
	public boolean hasPendingBindings() {

		synchronized (this) {
			// True for any set bit, including the initial -1 and bits from changes that have not
			// been bound yet.
			if (mDirtyFlags != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void invalidateAll() {

		synchronized (this) {
			// Assigns rather than ORs, which drops any single-field bits. 0x400000 alone still
			// selects every read and write, so no pending change is lost.
			mDirtyFlags = 0x400000L;
		}
		requestRebind();
	}
}
