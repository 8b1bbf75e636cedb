package de.dormelio.nichtraucher.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.dormelio.nichtraucher.model.StatisticsUpdater;

/**
 * Abstract binding of the statistics page layout; StatistikPageBinding implements it. Its one
 * variable is the view model (binding id 7).
 */
public abstract class BaseStatistikPageBinding extends ViewDataBinding {

	protected StatisticsUpdater mViewModel;

	/**
	 * The six views with ids are accepted but not stored.
	 */
	protected BaseStatistikPageBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, LinearLayout adContainerStatistikPage, AdView adViewStatistikPage, Button buttonMinus, Button buttonPlus, FloatingActionButton fabChangeKonsum, ScrollView statistikPageScrollView) {
		super(_bindingComponent, _root, _localFieldCount);
	}

	/**
	 * Called by setVariable for binding id 7. A value of any other type fails the cast there.
	 */
	public abstract void setViewModel(StatisticsUpdater viewModel);

	@Override
	public boolean setVariable(int variableId, Object variable) {
		// Other ids return false, so the variable is not taken by this binding.
		if (variableId == 7) {
			setViewModel((StatisticsUpdater) variable);
			return true;
		}
		return false;
	}
}
