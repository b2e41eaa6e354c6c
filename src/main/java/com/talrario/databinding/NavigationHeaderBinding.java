/*
 * Binds the navigation_header layout. inflate builds the view tree and hands its root to bind,
 * which looks up the header image, the profile dropdown and the profile name, and throws on the
 * first one absent. The root RelativeLayout is exposed both by getRoot and as navigationHeader.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrario.R;
import com.talrario.ui.profiles.StatefulImageButton;

@SuppressWarnings("all")
public final class NavigationHeaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imgHeaderBg;

  /**
   * Same object as the root; bind assigns it by cast, not by lookup.
   */
  @NonNull
  public final RelativeLayout navigationHeader;

  @NonNull
  public final StatefulImageButton profileDropdown;

  @NonNull
  public final TextView profileName;

  private NavigationHeaderBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imgHeaderBg,
      @NonNull RelativeLayout navigationHeader, @NonNull StatefulImageButton profileDropdown,
      @NonNull TextView profileName) {
    this.rootView = rootView;
    this.imgHeaderBg = imgHeaderBg;
    this.navigationHeader = navigationHeader;
    this.profileDropdown = profileDropdown;
    this.profileName = profileName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, so the parent only lends layout params. Attaching, when requested,
    // happens through addView, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.navigation_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationHeaderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups run in the order image, dropdown, name. If several are absent, only the first in
    // that order is named in the exception.
    missingId: {
      id = R.id.img_header_bg;
      ImageView imgHeaderBg = ViewBindings.findChildViewById(rootView, id);
      if (imgHeaderBg == null) {
        break missingId;
      }

      // This cast of the root sits between lookups, so a root that is not a RelativeLayout throws
      // ClassCastException only once img_header_bg has been found.
      RelativeLayout navigationHeader = (RelativeLayout) rootView;

      id = R.id.profile_dropdown;
      // A view under profile_dropdown that is not a StatefulImageButton fails here with
      // ClassCastException rather than yielding null.
      StatefulImageButton profileDropdown = ViewBindings.findChildViewById(rootView, id);
      if (profileDropdown == null) {
        break missingId;
      }

      id = R.id.profile_name;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      return new NavigationHeaderBinding((RelativeLayout) rootView, imgHeaderBg, navigationHeader,
          profileDropdown, profileName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
