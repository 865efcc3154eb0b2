/*
 * Resolves this module's layout resources to their generated binding classes for the data binding
 * runtime. getDataBinder first turns a layout id into a small local index through
 * INTERNAL_LAYOUT_ID_LOOKUP. It then checks the root view's tag against the expected
 * "layout/<name>_0" string before constructing the matching binding. getLayoutId runs the reverse
 * path, from a tag string back to a layout id, through the LayoutTags table, so both tables and
 * the switch cases must list the same eight layouts and tag strings.
 */
package com.syterex.assistantTrigger;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.binding.ActivityBatteryAirpodsMaxBinding;
import app.binding.AdItemBindingImpl;
import app.binding.AdListBindingImpl;
import app.binding.AdVideoBinding;
import app.binding.AppItemBinding;
import app.binding.ActivityTrackerBinding;
import app.binding.BottomBarBindingImpl;
import app.binding.ItemDetailBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local indices start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 is kept
   * free to mean "not a layout of this module".
   */
  private static final int LAYOUT_ACTIVITYBATTERY = 1;

  private static final int LAYOUT_ACTIVITYBATTERYAIRPODSMAX = 2;

  private static final int LAYOUT_ACTIVITYBATTERYFLAT = 3;

  private static final int LAYOUT_ACTIVITYBATTERYFLATAIRPODSMAX = 4;

  private static final int LAYOUT_ACTIVITYMAIN = 5;

  private static final int LAYOUT_ACTIVITYPURCHASETRACKER = 6;

  private static final int LAYOUT_ACTIVITYTRACKER = 7;

  private static final int LAYOUT_APPITEM = 8;

  // Maps a layout resource id to the local binding index used in getDataBinder
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);

  static {
    // Each R.layout id maps to one distinct index; adding a layout needs a new constant, an entry
    // here, a case in getDataBinder and a tag in LayoutTags.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_battery, LAYOUT_ACTIVITYBATTERY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_battery_airpods_max, LAYOUT_ACTIVITYBATTERYAIRPODSMAX);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_battery_flat, LAYOUT_ACTIVITYBATTERYFLAT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_battery_flat_airpods_max, LAYOUT_ACTIVITYBATTERYFLATAIRPODSMAX);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_purchase_tracker, LAYOUT_ACTIVITYPURCHASETRACKER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_tracker, LAYOUT_ACTIVITYTRACKER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.app_item, LAYOUT_APPITEM);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 fits the single dependency, the data binding library's base adapters mapper,
    // which is handed back alongside this one.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // An unknown layout id yields 0 from the lookup, which skips the tag check and the switch and
    // ends in the null return below.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // A null tag is rejected with a RuntimeException before any case is chosen, so every case
      // below can compare against a non-null tag.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        // Every case follows the same pattern: an exact tag match builds one binding, and any
        // other tag throws IllegalArgumentException naming the tag received.
        case  LAYOUT_ACTIVITYBATTERY: {
          // Example: R.layout.activity_battery gives index 1, and a tag of
          // "layout/activity_battery_0" yields an AdVideoBinding, while a tag such as
          // "layout/app_item_0" throws.
          if ("layout/activity_battery_0".equals(tag)) {
            return new AdVideoBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_battery is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBATTERYAIRPODSMAX: {
          if ("layout/activity_battery_airpods_max_0".equals(tag)) {
            return new ActivityBatteryAirpodsMaxBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_battery_airpods_max is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBATTERYFLAT: {
          if ("layout/activity_battery_flat_0".equals(tag)) {
            return new AdListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_battery_flat is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYBATTERYFLATAIRPODSMAX: {
          if ("layout/activity_battery_flat_airpods_max_0".equals(tag)) {
            return new AdItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_battery_flat_airpods_max is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMAIN: {
          if ("layout/activity_main_0".equals(tag)) {
            return new BottomBarBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYPURCHASETRACKER: {
          if ("layout/activity_purchase_tracker_0".equals(tag)) {
            return new ItemDetailBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_purchase_tracker is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYTRACKER: {
          if ("layout/activity_tracker_0".equals(tag)) {
            return new ActivityTrackerBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_tracker is invalid. Received: " + tag);
        }
        case  LAYOUT_APPITEM: {
          if ("layout/app_item_0".equals(tag)) {
            return new AppItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for app_item is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids missing from the lookup, since every known index either returns
    // a binding or throws inside the switch.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent,
      View[] views, int layoutId) {
    // A null or empty array returns null before the lookup, so views[0] below always exists.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; even for a known layout with a tagged first view the
      // method goes on to return null, as no binding is built from several views here.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // The variable ids that the bindings of this module take.
    switch (localId) {
      // Only ids 0, 1 and 30 have names; any other id, including negative ones, returns null.
      case 0:
        return "_all";
      case 1:
        return "item";
      case 30:
        return "data";
      default:
        return null;
    }
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 without touching the map, and an unknown tag also gives 0 through the
    // null check on the boxed value, which avoids an unboxing NullPointerException.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutTags.tagToLayoutId.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Holder class whose static map is built on first access from getLayoutId rather than when the
   * outer class loads; being private and abstract, it is never instantiated.
   */
  private abstract static class LayoutTags {
    static final HashMap<String, Integer> tagToLayoutId = new HashMap<String, Integer>(8);

    static {
      // Keys are the exact strings getDataBinder compares tags against, and values are the layout
      // ids keyed in INTERNAL_LAYOUT_ID_LOOKUP.
      tagToLayoutId.put("layout/activity_battery_0", R.layout.activity_battery);
      tagToLayoutId.put("layout/activity_battery_airpods_max_0", R.layout.activity_battery_airpods_max);
      tagToLayoutId.put("layout/activity_battery_flat_0", R.layout.activity_battery_flat);
      tagToLayoutId.put("layout/activity_battery_flat_airpods_max_0", R.layout.activity_battery_flat_airpods_max);
      tagToLayoutId.put("layout/activity_main_0", R.layout.activity_main);
      tagToLayoutId.put("layout/activity_purchase_tracker_0", R.layout.activity_purchase_tracker);
      tagToLayoutId.put("layout/activity_tracker_0", R.layout.activity_tracker);
      tagToLayoutId.put("layout/app_item_0", R.layout.app_item);
    }
  }
}
