/*
 * Maps layout resources and the tags on their root views to binding classes for the data binding
 * library. A static table turns the two layout ids into small local codes, and getDataBinder uses
 * it to pick the binding class after checking the root view's tag. getLayoutId does the reverse,
 * from tag to layout, and convertBrIdToString turns a binding id into its name by array index.
 * collectDependencies adds the library's base adapters mapper as the one dependency.
 */
package de.dormelio.nichtraucher;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import de.dormelio.nichtraucher.databinding.AchievementsPageBindingImpl;
import de.dormelio.nichtraucher.databinding.StatistikPageBinding;

import java.util.ArrayList;
import java.util.List;

public class BindingMapper extends DataBinderMapper {

  /**
   * Local codes start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can mean
   * "not one of these layouts".
   */
  private static final int LAYOUT_ERFOLGEPAGE = 1;

  private static final int LAYOUT_STATISTIKPAGE = 2;

  /**
   * The capacity of 2 matches the two layouts put into the table in the static block.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(2);

  static {
    layoutIds.put(R.layout.erfolge_page, LAYOUT_ERFOLGEPAGE);
    layoutIds.put(R.layout.statistik_page, LAYOUT_STATISTIKPAGE);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // Example: an unknown layout id yields 0 here, skips the block, and the method returns null,
    // while erfolge_page yields 1.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag names the root's layout variant. A known layout whose root has no tag cannot be
      // matched, so it fails hard instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ERFOLGEPAGE: {
          // Only this exact tag, with the _0 suffix, is accepted, and the erfolge_page layout gets
          // an AchievementsPageBindingImpl. Any other tag on this layout throws.
          if ("layout/erfolge_page_0".equals(tag)) {
            return new AchievementsPageBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for erfolge_page is invalid. Received: " + tag);
        }
        case  LAYOUT_STATISTIKPAGE: {
          if ("layout/statistik_page_0".equals(tag)) {
            return new StatistikPageBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for statistik_page is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * For an array of roots this returns null in every case, but for a known layout it still throws
   * when the first view has no tag. A null or empty array returns null before the lookup.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // The reverse of the tag check in getDataBinder. A null or unrecognized tag falls through to
    // 0.
    if ("layout/erfolge_page_0".equals(tag)) {
      return R.layout.erfolge_page;
    }
    if ("layout/statistik_page_0".equals(tag)) {
      return R.layout.statistik_page;
    }
    return 0;
  }

  /**
   * Names of the binding ids: 0 is "_all", 7 and 53 are the variables of the two layouts, the
   * others the properties that StatisticsUpdater and MilestoneModel raise.
   */
  private static final String[] brNames = {
      "_all", "milestone10Progress", "milestone11Progress", "milestone12Progress", "substance5Mg", "substance6Mg",
      "smokeFreeDuration", "viewModel", "avoidedCigarettesText", "savedMoneyText", "savedTimeText",
      "milestone11Time", "milestone10Time", "milestone13Time", "milestone12Time", "milestone15Time", "milestone14Time",
      "ruckFallCountText", "milestone8Time", "milestone7Time", "milestone9Time", "milestone4Time", "milestone3Time",
      "milestone6Time", "milestone5Time", "milestone2Time", "substance3Mg", "milestone1Time", "substance2Mg",
      "milestone8Progress", "milestone20Time", "milestone9Progress", "milestone6Progress", "milestone7Progress", "milestone1Progress",
      "substance7Mg", "milestone4Progress", "milestone5Progress", "substance10Mg", "milestone2Progress", "substance12Ug",
      "milestone3Progress", "substance13Ug", "substance9Mg", "milestone17Time", "substance8Mg",
      "milestone16Time", "milestone19Time", "milestone18Time", "substance11Ug", "milestone20Progress", "substance1Mg",
      "tarSavedMg", "item", "substance4Mg", "joinedSinceText", "milestone17Progress", "milestone18Progress",
      "milestone19Progress", "milestone13Progress", "milestone14Progress", "quitDateText", "milestone15Progress", "milestone16Progress"};

  @Override
  public String convertBrIdToString(int localId) {
    // Ids out of range give null instead of an index exception. For example, 53 gives "item", and
    // 64 is one past the 64 names and gives null.
    return localId >= 0 && localId < brNames.length ? brNames[localId] : null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Only this one mapper is added, which is why the list is sized 1.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
