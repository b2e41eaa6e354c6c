/*
 * Exposes the activity_purchase layout as typed fields: an action button, a toolbar and four text
 * views. inflate creates the views and hands the root to bind, and bind may also be given a root
 * that already exists. bind checks six ids in a fixed order and throws at the first one it cannot
 * find. Otherwise it casts the root to LinearLayout and stores every view.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrario.R;

/**
 * Typed references to the activity_purchase views, rooted in a LinearLayout.
 */
public final class ActivityPurchaseBinding implements ViewBinding {
  /**
   * The inflated root, stored with its concrete LinearLayout type so getRoot needs no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSubAction;

  @NonNull
  public final Toolbar purchaseToolbar;

  @NonNull
  public final TextView txtSubFineprint;

  @NonNull
  public final TextView txtSubMessage;

  @NonNull
  public final TextView txtSubPromo;

  @NonNull
  public final TextView txtSubStatus;

  /**
   * Private: the only way to get an instance is through bind, called directly or through inflate.
   */
  private ActivityPurchaseBinding(@NonNull LinearLayout rootView, @NonNull Button btnSubAction,
      @NonNull Toolbar purchaseToolbar, @NonNull TextView txtSubFineprint,
      @NonNull TextView txtSubMessage, @NonNull TextView txtSubPromo,
      @NonNull TextView txtSubStatus) {
    this.rootView = rootView;
    this.btnSubAction = btnSubAction;
    this.purchaseToolbar = purchaseToolbar;
    this.txtSubFineprint = txtSubFineprint;
    this.txtSubMessage = txtSubMessage;
    this.txtSubPromo = txtSubPromo;
    this.txtSubStatus = txtSubStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate with a null parent and no attach, so nothing is added to any view
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens below, and then parent must be
    // non-null.
    View root = inflater.inflate(R.layout.activity_purchase, parent, false);
    if (attachToParent) {
      // parent.addView runs before bind; if bind then throws, the root stays attached to parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPurchaseBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btn_sub_action;
      // Each assignment carries an unchecked cast from the generic lookup, so a non-Button under
      // this id throws ClassCastException, not the missing-view error.
      Button btnSubAction = ViewBindings.findChildViewById(rootView, id);
      if (btnSubAction == null) {
        break missingId;
      }

      id = R.id.purchase_toolbar;
      Toolbar purchaseToolbar = ViewBindings.findChildViewById(rootView, id);
      if (purchaseToolbar == null) {
        break missingId;
      }

      id = R.id.txt_sub_fineprint;
      TextView txtSubFineprint = ViewBindings.findChildViewById(rootView, id);
      if (txtSubFineprint == null) {
        break missingId;
      }

      id = R.id.txt_sub_message;
      TextView txtSubMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtSubMessage == null) {
        break missingId;
      }

      id = R.id.txt_sub_promo;
      TextView txtSubPromo = ViewBindings.findChildViewById(rootView, id);
      if (txtSubPromo == null) {
        break missingId;
      }

      id = R.id.txt_sub_status;
      TextView txtSubStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtSubStatus == null) {
        break missingId;
      }

      return new ActivityPurchaseBinding((LinearLayout) rootView, btnSubAction, purchaseToolbar,
          txtSubFineprint, txtSubMessage, txtSubPromo, txtSubStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Callers see a missing view as a NullPointerException. For example, a layout without
    // txt_sub_promo fails here after the four lookups before it succeed.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
