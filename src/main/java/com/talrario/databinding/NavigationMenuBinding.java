/*
 * Binds navigation_menu, whose root LinearLayout holds a nested list section and a RecyclerView of
 * profiles. bind finds the root view of the nested section and hands it to
 * NavigationMenuListBinding.bind. As a result, navigationMenuList carries a full child binding
 * rather than a bare view.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrario.R;

@SuppressWarnings("all")
public final class NavigationMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NavigationMenuListBinding navigationMenuList;

  @NonNull
  public final RecyclerView profilesView;

  private NavigationMenuBinding(@NonNull LinearLayout rootView,
      @NonNull NavigationMenuListBinding navigationMenuList,
      @NonNull RecyclerView profilesView) {
    this.rootView = rootView;
    this.navigationMenuList = navigationMenuList;
    this.profilesView = profilesView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.navigation_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationMenuBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.navigation_menu_list;
      // Fetched as a plain View because its own binding class checks its type and its children.
      View navigationMenuList = ViewBindings.findChildViewById(rootView, id);
      if (navigationMenuList == null) {
        break missingId;
      }
      // The nested bind throws its own NullPointerException naming the missing inner id, before
      // profiles_view is checked.
      NavigationMenuListBinding binding_navigationMenuList = NavigationMenuListBinding.bind(navigationMenuList);

      id = R.id.profiles_view;
      RecyclerView profilesView = ViewBindings.findChildViewById(rootView, id);
      if (profilesView == null) {
        break missingId;
      }

      // The root cast comes last, so a wrong root type surfaces only after both lookups have
      // passed.
      return new NavigationMenuBinding((LinearLayout) rootView, binding_navigationMenuList,
          profilesView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
