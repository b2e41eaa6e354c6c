/*
 * Wraps the native_ad_layout view tree in typed references so callers can fill its views without
 * repeated lookups. Both inflate overloads lead into bind, which resolves each child by id from
 * the inflated root and fails fast on the first one absent. Only after every check passes does
 * bind build the instance through the private constructor. The root also serves as
 * nativeOuterView, so getRoot and that field hand back the same RelativeLayout. All fields are
 * final and set once, so a binding stays tied to the views it was bound against.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrario.R;

@SuppressWarnings("all")
public final class NativeAdLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView mmDisclaimer;

  @NonNull
  public final TextView nativeAdvertiser;

  @NonNull
  public final Button nativeCta;

  @NonNull
  public final ImageView nativeIconImage;

  @NonNull
  public final ImageView nativeMainImage;

  /**
   * Not looked up by id: this is the root itself, which bind assigns by cast.
   */
  @NonNull
  public final RelativeLayout nativeOuterView;

  @NonNull
  public final TextView nativePrice;

  @NonNull
  public final ImageView nativePrivacyInformationIconImage;

  @NonNull
  public final TextView nativeStarRating;

  @NonNull
  public final TextView nativeStore;

  @NonNull
  public final TextView nativeText;

  @NonNull
  public final TextView nativeTitle;

  /**
   * Private, so instances come only from bind, after every view has been checked as non-null.
   */
  private NativeAdLayoutBinding(@NonNull RelativeLayout rootView, @NonNull TextView mmDisclaimer,
      @NonNull TextView nativeAdvertiser, @NonNull Button nativeCta,
      @NonNull ImageView nativeIconImage, @NonNull ImageView nativeMainImage,
      @NonNull RelativeLayout nativeOuterView, @NonNull TextView nativePrice,
      @NonNull ImageView nativePrivacyInformationIconImage, @NonNull TextView nativeStarRating,
      @NonNull TextView nativeStore, @NonNull TextView nativeText, @NonNull TextView nativeTitle) {
    this.rootView = rootView;
    this.mmDisclaimer = mmDisclaimer;
    this.nativeAdvertiser = nativeAdvertiser;
    this.nativeCta = nativeCta;
    this.nativeIconImage = nativeIconImage;
    this.nativeMainImage = nativeMainImage;
    this.nativeOuterView = nativeOuterView;
    this.nativePrice = nativePrice;
    this.nativePrivacyInformationIconImage = nativePrivacyInformationIconImage;
    this.nativeStarRating = nativeStarRating;
    this.nativeStore = nativeStore;
    this.nativeText = nativeText;
    this.nativeTitle = nativeTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NativeAdLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflater has no parent to derive layout params from, and the
    // view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NativeAdLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching is asked for. The parent still supplies
    // layout params, and addView below does the attaching, so the returned root is the layout's
    // own view rather than the parent. With attachToParent true and a null parent, addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.native_ad_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NativeAdLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path. The block can only
    // end normally through its return, so leaving it by break always means id names a missing
    // view.
    missingId: {
      id = R.id.mmDisclaimer;
      // findChildViewById searches the root's descendants, not the root itself, and returns the
      // first match in child order. A view with this id but of another class fails with
      // ClassCastException on assignment.
      TextView mmDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (mmDisclaimer == null) {
        break missingId;
      }

      id = R.id.native_advertiser;
      TextView nativeAdvertiser = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdvertiser == null) {
        break missingId;
      }

      id = R.id.native_cta;
      Button nativeCta = ViewBindings.findChildViewById(rootView, id);
      if (nativeCta == null) {
        break missingId;
      }

      id = R.id.native_icon_image;
      ImageView nativeIconImage = ViewBindings.findChildViewById(rootView, id);
      if (nativeIconImage == null) {
        break missingId;
      }

      id = R.id.native_main_image;
      ImageView nativeMainImage = ViewBindings.findChildViewById(rootView, id);
      if (nativeMainImage == null) {
        break missingId;
      }

      // Taken from the root by cast because the search skips the root. A root that is not a
      // RelativeLayout throws ClassCastException here, once the first five lookups have passed.
      RelativeLayout nativeOuterView = (RelativeLayout) rootView;

      id = R.id.native_price;
      TextView nativePrice = ViewBindings.findChildViewById(rootView, id);
      if (nativePrice == null) {
        break missingId;
      }

      id = R.id.native_privacy_information_icon_image;
      ImageView nativePrivacyInformationIconImage = ViewBindings.findChildViewById(rootView, id);
      if (nativePrivacyInformationIconImage == null) {
        break missingId;
      }

      id = R.id.native_star_rating;
      TextView nativeStarRating = ViewBindings.findChildViewById(rootView, id);
      if (nativeStarRating == null) {
        break missingId;
      }

      id = R.id.native_store;
      TextView nativeStore = ViewBindings.findChildViewById(rootView, id);
      if (nativeStore == null) {
        break missingId;
      }

      id = R.id.native_text;
      TextView nativeText = ViewBindings.findChildViewById(rootView, id);
      if (nativeText == null) {
        break missingId;
      }

      id = R.id.native_title;
      TextView nativeTitle = ViewBindings.findChildViewById(rootView, id);
      if (nativeTitle == null) {
        break missingId;
      }

      return new NativeAdLayoutBinding((RelativeLayout) rootView, mmDisclaimer, nativeAdvertiser,
          nativeCta, nativeIconImage, nativeMainImage, nativeOuterView, nativePrice,
          nativePrivacyInformationIconImage, nativeStarRating, nativeStore, nativeText, nativeTitle);
    }
    // id still holds the last id tried. For example, if native_cta is absent, the first two
    // lookups succeed, id stays at R.id.native_cta, and the message ends with its full
    // "package:id/native_cta" resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
