/*
 * Declares the abstract data binding for a page layout that shows a MilestoneModel. Its
 * constructor passes only the binding component, root and local field count to ViewDataBinding,
 * and concrete subclasses must implement setItem.
 */
package de.dormelio.nichtraucher.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.databinding.ViewDataBinding;

import com.google.android.gms.ads.AdView;

import de.dormelio.nichtraucher.model.MilestoneModel;

@SuppressWarnings("all")
public abstract class ContentPageBinding extends ViewDataBinding {

    /**
     * Holds the item passed to setItem.
     */
    protected MilestoneModel mItem;

    protected ContentPageBinding(Object _bindingComponent, View _root, int _localFieldCount, LinearLayout pageRoot, AdView myAdView, ScrollView scrollView) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setItem(MilestoneModel item);

}
