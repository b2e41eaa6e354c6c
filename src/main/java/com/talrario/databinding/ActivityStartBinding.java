/*
 * Maps the activity_start layout, whose root is a DrawerLayout, onto typed fields. inflate
 * inflates the layout and passes the root to bind, which can also be called on a root inflated
 * elsewhere. bind resolves the children in field order. When it reaches navigation_menu, it hands
 * that view to NavigationMenuBinding.bind, and anything that call throws propagates before pager
 * and tabs are checked. The binding is built only when every lookup has succeeded.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.talrario.R;
import com.talrario.ui.view.DashboardView;

/**
 * Holds the views of activity_start. drawerLayout is the root itself, and the drawer content
 * included as navigation_menu is bound through NavigationMenuBinding.
 */
public final class ActivityStartBinding implements ViewBinding {
  /**
   * Holds the same object as drawerLayout, since bind passes the root for both.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbar;

  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final DashboardView dashboard;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final Toolbar mainToolbar;

  @NonNull
  public final NavigationView navigation;

  /**
   * Not a view but the nested binding for the included navigation_menu layout, built during this
   * class's bind.
   */
  @NonNull
  public final NavigationMenuBinding navigationMenu;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final TabLayout tabs;

  /**
   * rootView and drawerLayout receive the same reference from bind; nothing else creates
   * instances.
   */
  private ActivityStartBinding(@NonNull DrawerLayout rootView, @NonNull AppBarLayout appBarLayout,
      @NonNull CollapsingToolbarLayout collapsingToolbar, @NonNull CoordinatorLayout coordinator,
      @NonNull DashboardView dashboard, @NonNull DrawerLayout drawerLayout,
      @NonNull FloatingActionButton fab, @NonNull Toolbar mainToolbar,
      @NonNull NavigationView navigation, @NonNull NavigationMenuBinding navigationMenu,
      @NonNull ViewPager pager, @NonNull TabLayout tabs) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.collapsingToolbar = collapsingToolbar;
    this.coordinator = coordinator;
    this.dashboard = dashboard;
    this.drawerLayout = drawerLayout;
    this.fab = fab;
    this.mainToolbar = mainToolbar;
    this.navigation = navigation;
    this.navigationMenu = navigationMenu;
    this.pager = pager;
    this.tabs = tabs;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): no parent params and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens below, and then parent must be
    // non-null.
    View root = inflater.inflate(R.layout.activity_start, parent, false);
    if (attachToParent) {
      // Attach comes before bind, so if any lookup fails the root remains a child of parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStartBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.app_bar_layout;
      // findChildViewById walks the root's descendants, excluding the root, and yields null for an
      // absent id; a view of the wrong class fails the cast at this assignment.
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.collapsing_toolbar;
      CollapsingToolbarLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      id = R.id.coordinator;
      CoordinatorLayout coordinator = ViewBindings.findChildViewById(rootView, id);
      if (coordinator == null) {
        break missingId;
      }

      id = R.id.dashboard;
      // DashboardView is a custom class whose constructor already ran during inflation, so bind
      // only fetches the instance.
      DashboardView dashboard = ViewBindings.findChildViewById(rootView, id);
      if (dashboard == null) {
        break missingId;
      }

      // No lookup for drawerLayout: it is the root cast to DrawerLayout, so it can never be
      // missing.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.main_toolbar;
      Toolbar mainToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mainToolbar == null) {
        break missingId;
      }

      id = R.id.navigation;
      NavigationView navigation = ViewBindings.findChildViewById(rootView, id);
      if (navigation == null) {
        break missingId;
      }

      id = R.id.navigation_menu;
      // Looked up as a plain View because it is the root of an included layout. Its own children
      // are resolved by the nested bind.
      View navigationMenu = ViewBindings.findChildViewById(rootView, id);
      // Checked before the nested bind, so a missing include is reported by this method under
      // navigation_menu.
      if (navigationMenu == null) {
        break missingId;
      }
      // Runs after navigation and before pager; whatever it throws propagates unchanged, and pager
      // and tabs are then never looked up.
      NavigationMenuBinding binding_navigationMenu = NavigationMenuBinding.bind(navigationMenu);

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      // The same rootView cast appears earlier for drawerLayout, so a root that is not a
      // DrawerLayout fails at that earlier cast, after dashboard is found.
      return new ActivityStartBinding((DrawerLayout) rootView, appBarLayout, collapsingToolbar,
          coordinator, dashboard, drawerLayout, fab, mainToolbar, navigation,
          binding_navigationMenu, pager, tabs);
    }
    // With fab missing, id is R.id.fab and the message names it; the views after fab go unchecked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
