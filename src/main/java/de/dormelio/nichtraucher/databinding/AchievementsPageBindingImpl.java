package de.dormelio.nichtraucher.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.gms.ads.AdView;

import de.dormelio.nichtraucher.R;
import de.dormelio.nichtraucher.model.MilestoneModel;

/**
 * Binding for the achievements page layout (erfolge_page, root tagged "layout/erfolge_page_0").
 * Its one variable is the milestone model (binding id 53), whose 40 properties are shown in the
 * TextViews tagged binding_1 to binding_40. Milestone k (k = 1 to 20) is case k of
 * MilestoneModel.applyProgress, from 20 minutes up to 5474 days after quitting:
 * <ul>
 * <li>binding_k: the countdown text of milestone k ("unlocked in ..." or "done"),</li>
 * <li>binding_(20 + k): the percentage of milestone k (a whole number, "0" to "100").</li>
 * </ul>
 * Views with ids: adContainerErfolgePage (LinearLayout), adViewErfolge (AdView) and
 * erfolgePageScrollView (ScrollView).
 */
public class AchievementsPageBindingImpl extends ContentPageBinding {

	@Nullable
	private static final SparseIntArray sViewsWithIds;

	static {
		sViewsWithIds = new SparseIntArray();
		// Maps view ids to their index in the bindings array.
		sViewsWithIds.put(R.id.adContainerErfolgePage, 41);
		sViewsWithIds.put(R.id.adViewErfolge, 42);
		sViewsWithIds.put(R.id.erfolgePageScrollView, 43);
	}

	/**
	 * Property id raised by MilestoneModel for each bound view; entry i belongs to binding_(i + 1)
	 * and to dirty bit 1 << (i + 1).
	 */
	private static final int[] PROPERTY_IDS = {
			// countdowns of milestones 1 to 20
			27, 25, 22, 21, 24, 23, 19, 18, 20, 12, 11, 14, 13, 16, 15, 46, 44, 48, 47, 30,
			// percentages of milestones 1 to 20
			34, 39, 41, 36, 37, 32, 33, 29, 31, 1, 2, 3, 59, 60, 62, 63, 56, 57, 58, 50 };

	// bit 0x1 is the model itself, bits 1 to 40 the properties, this one invalidates all
	private static final long INVALIDATE_ALL = 1L << 41;

	// views binding_1 to binding_40
	@NonNull
	private final TextView[] mTexts = new TextView[40];
	// room for the data binding framework to set bits
	private long mDirtyFlags = -1;

	public AchievementsPageBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {

		// 44 slots: 0 is the root, 1 to 40 the bound views, 41 to 43 the id-only views.
		this(bindingComponent, root, mapBindings(bindingComponent, root, 44, null, sViewsWithIds));
	}

	private AchievementsPageBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {

		// One observed local field: slot 0 is the model, as in updateRegistration(0, ...) in setItem.
		super(bindingComponent, root, 1, (LinearLayout) bindings[41], (AdView) bindings[42], (ScrollView) bindings[43]);

		((View) bindings[0]).setTag(null);
		// Slots 1 to 40 become mTexts[0] to mTexts[39]. Their binding_ tags are cleared once the
		// views are found.
		for (int i = 0; i < mTexts.length; i++) {
			mTexts[i] = (TextView) bindings[i + 1];
			mTexts[i].setTag(null);
		}

		setRootTag(root);
		// Every view gets its first value at the next rebind.
		invalidateAll();
	}

	@Override
	public void setItem(@Nullable MilestoneModel item) {
		// Starts observing the new model in local field 0 and stops observing the previous one.
		updateRegistration(0, item);

		this.mItem = item;
		synchronized (this) {
			// Bit 0x1 rebinds all 40 views from the new model.
			mDirtyFlags |= 0x1L;
		}
		notifyPropertyChanged(53);
		super.requestRebind();
	}

	@Override
	public boolean setVariable(int variableId, @Nullable Object variable) {
		if (variableId == 53) {
			setItem((MilestoneModel) variable);
			return true;
		}
		return false;
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {

		if (localFieldId != 0) {
			return false;
		}
		// Field id 0 is the catch-all id, so the whole model is dirty.
		if (fieldId == 0) {
			synchronized (this) {
				mDirtyFlags |= 0x1L;
			}
			return true;
		}
		// A known property marks only its own view. For example, fieldId 22 is entry 2, so bit 1
		// << 3 rebinds binding_3 (mTexts[2]). An unknown id returns false.
		for (int i = 0; i < PROPERTY_IDS.length; i++) {
			if (PROPERTY_IDS[i] == fieldId) {
				synchronized (this) {
					mDirtyFlags |= 1L << (i + 1);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected void executeBindings() {

		long dirtyFlags;
		synchronized (this) {
			// Flags are read and cleared under the lock. Changes that arrive during binding mark
			// their views again for the next pass.
			dirtyFlags = mDirtyFlags;
			mDirtyFlags = 0;
		}
		MilestoneModel item = this.mItem;

		// A null model leaves every value null, so the flagged views are cleared.
		String[] values = new String[mTexts.length];
		if (item != null) {
			// The order must match PROPERTY_IDS and mTexts: 20 countdowns first, then 20
			// percentages.
			values = new String[] {
					item.getMilestone1Time(), item.getMilestone2Time(), item.getMilestone3Time(), item.getMilestone4Time(),
					item.getMilestone5Time(), item.getMilestone6Time(), item.getMilestone7Time(), item.getMilestone8Time(),
					item.getMilestone9Time(), item.getMilestone10Time(), item.getMilestone11Time(), item.getMilestone12Time(),
					item.getMilestone13Time(), item.getMilestone14Time(), item.getMilestone15Time(), item.getMilestone16Time(),
					item.getMilestone17Time(), item.getMilestone18Time(), item.getMilestone19Time(), item.getMilestone20Time(),
					item.getMilestone1Progress(), item.getMilestone2Progress(), item.getMilestone3Progress(), item.getMilestone4Progress(),
					item.getMilestone5Progress(), item.getMilestone6Progress(), item.getMilestone7Progress(), item.getMilestone8Progress(),
					item.getMilestone9Progress(), item.getMilestone10Progress(), item.getMilestone11Progress(), item.getMilestone12Progress(),
					item.getMilestone13Progress(), item.getMilestone14Progress(), item.getMilestone15Progress(), item.getMilestone16Progress(),
					item.getMilestone17Progress(), item.getMilestone18Progress(), item.getMilestone19Progress(), item.getMilestone20Progress() };
		}
		for (int i = 0; i < mTexts.length; i++) {
			// A view is set when everything is invalid, the model itself changed (0x1), or its own
			// property bit is set.
			if ((dirtyFlags & (INVALIDATE_ALL | 0x1L | (1L << (i + 1)))) != 0) {
				TextViewBindingAdapter.setText(mTexts[i], values[i]);
			}
		}
	}

	@Override
	public boolean hasPendingBindings() {

		synchronized (this) {
			return mDirtyFlags != 0;
		}
	}

	@Override
	public void invalidateAll() {

		synchronized (this) {
			// Overwrites all pending bits. INVALIDATE_ALL alone is enough to rebind every view.
			mDirtyFlags = INVALIDATE_ALL;
		}
		requestRebind();
	}
}
