/*
 * Binds the navigation_menu_list layout, a NestedScrollView holding the menu's switches, icons,
 * titles, barriers and a separator. inflate produces the tree, and bind resolves all sixteen child
 * ids in a fixed order, throwing on the first one absent. The private constructor then stores the
 * results in final public fields. NavigationMenuBinding reuses this bind for the section nested
 * inside the menu, so removing any id here also breaks that binding.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Barrier;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrario.R;

@SuppressWarnings("all")
public final class NavigationMenuListBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Barrier fields are ConstraintLayout helpers found like any other view, and they must be
   * present for bind to succeed.
   */
  @NonNull
  public final Barrier accountBarrier;

  @NonNull
  public final ImageView autobackupIcon;

  @NonNull
  public final SwitchCompat autobackupSwitch;

  @NonNull
  public final TextView autobackupTitle;

  @NonNull
  public final SwitchCompat autostampsSwitch;

  @NonNull
  public final TextView autostampsTitle;

  @NonNull
  public final ImageView autostamsIcon;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final TextView bkpAccount;

  @NonNull
  public final ImageView futureVisitsIcon;

  @NonNull
  public final SwitchCompat futureVisitsSwitch;

  @NonNull
  public final TextView futureVisitsTitle;

  @NonNull
  public final TextView infoTitle;

  @NonNull
  public final TextView languageText;

  /**
   * Typed as a plain View, so any view class under this id is accepted.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final TextView vipSubscriptionTitle;

  private NavigationMenuListBinding(@NonNull NestedScrollView rootView,
      @NonNull Barrier accountBarrier, @NonNull ImageView autobackupIcon,
      @NonNull SwitchCompat autobackupSwitch, @NonNull TextView autobackupTitle,
      @NonNull SwitchCompat autostampsSwitch, @NonNull TextView autostampsTitle,
      @NonNull ImageView autostamsIcon, @NonNull Barrier barrier, @NonNull TextView bkpAccount,
      @NonNull ImageView futureVisitsIcon, @NonNull SwitchCompat futureVisitsSwitch,
      @NonNull TextView futureVisitsTitle, @NonNull TextView infoTitle,
      @NonNull TextView languageText, @NonNull View separator,
      @NonNull TextView vipSubscriptionTitle) {
    this.rootView = rootView;
    this.accountBarrier = accountBarrier;
    this.autobackupIcon = autobackupIcon;
    this.autobackupSwitch = autobackupSwitch;
    this.autobackupTitle = autobackupTitle;
    this.autostampsSwitch = autostampsSwitch;
    this.autostampsTitle = autostampsTitle;
    this.autostamsIcon = autostamsIcon;
    this.barrier = barrier;
    this.bkpAccount = bkpAccount;
    this.futureVisitsIcon = futureVisitsIcon;
    this.futureVisitsSwitch = futureVisitsSwitch;
    this.futureVisitsTitle = futureVisitsTitle;
    this.infoTitle = infoTitle;
    this.languageText = languageText;
    this.separator = separator;
    this.vipSubscriptionTitle = vipSubscriptionTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationMenuListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationMenuListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false, the parent, if given, only provides layout params. addView
    // then attaches on request, and a null parent with attachToParent true throws there.
    View root = inflater.inflate(R.layout.navigation_menu_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationMenuListBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups follow a fixed order from account_barrier to vip_subscription_title. When several
    // ids are absent, only the first in that order is reported, so restoring one can reveal the
    // next.
    missingId: {
      id = R.id.account_barrier;
      // findChildViewById returns the first match among the root's descendants in child order and
      // excludes the root. A matching view of a different class fails here with
      // ClassCastException.
      Barrier accountBarrier = ViewBindings.findChildViewById(rootView, id);
      if (accountBarrier == null) {
        break missingId;
      }

      id = R.id.autobackup_icon;
      ImageView autobackupIcon = ViewBindings.findChildViewById(rootView, id);
      if (autobackupIcon == null) {
        break missingId;
      }

      id = R.id.autobackup_switch;
      SwitchCompat autobackupSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autobackupSwitch == null) {
        break missingId;
      }

      id = R.id.autobackup_title;
      TextView autobackupTitle = ViewBindings.findChildViewById(rootView, id);
      if (autobackupTitle == null) {
        break missingId;
      }

      id = R.id.autostamps_switch;
      SwitchCompat autostampsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autostampsSwitch == null) {
        break missingId;
      }

      id = R.id.autostamps_title;
      TextView autostampsTitle = ViewBindings.findChildViewById(rootView, id);
      if (autostampsTitle == null) {
        break missingId;
      }

      id = R.id.autostams_icon;
      ImageView autostamsIcon = ViewBindings.findChildViewById(rootView, id);
      if (autostamsIcon == null) {
        break missingId;
      }

      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.bkp_account;
      TextView bkpAccount = ViewBindings.findChildViewById(rootView, id);
      if (bkpAccount == null) {
        break missingId;
      }

      id = R.id.future_visits_icon;
      ImageView futureVisitsIcon = ViewBindings.findChildViewById(rootView, id);
      if (futureVisitsIcon == null) {
        break missingId;
      }

      id = R.id.future_visits_switch;
      SwitchCompat futureVisitsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (futureVisitsSwitch == null) {
        break missingId;
      }

      id = R.id.future_visits_title;
      TextView futureVisitsTitle = ViewBindings.findChildViewById(rootView, id);
      if (futureVisitsTitle == null) {
        break missingId;
      }

      id = R.id.info_title;
      TextView infoTitle = ViewBindings.findChildViewById(rootView, id);
      if (infoTitle == null) {
        break missingId;
      }

      id = R.id.language_text;
      TextView languageText = ViewBindings.findChildViewById(rootView, id);
      if (languageText == null) {
        break missingId;
      }

      id = R.id.separator;
      // This lookup is untyped, so unlike the others it cannot fail on view class, only on
      // absence.
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.vip_subscription_title;
      TextView vipSubscriptionTitle = ViewBindings.findChildViewById(rootView, id);
      if (vipSubscriptionTitle == null) {
        break missingId;
      }

      // The root is cast last, so a root that is not a NestedScrollView throws ClassCastException
      // only after all sixteen lookups have passed.
      return new NavigationMenuListBinding((NestedScrollView) rootView, accountBarrier,
          autobackupIcon, autobackupSwitch, autobackupTitle, autostampsSwitch, autostampsTitle,
          autostamsIcon, barrier, bkpAccount, futureVisitsIcon, futureVisitsSwitch,
          futureVisitsTitle, infoTitle, languageText, separator, vipSubscriptionTitle);
    }
    // For example, if autobackup_switch is absent, account_barrier and autobackup_icon were found
    // first, id stays at R.id.autobackup_switch, and the message ends with its full
    // "package:id/autobackup_switch" name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
