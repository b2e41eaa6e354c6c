/*
 * Binds the profile_row layout, a ConstraintLayout row holding a ProfileActionButton, a
 * ProfileEditText and an ImageButton. inflate builds the row, and bind resolves the three children
 * by id, throwing on the first one missing. Because the constructor is private and reached only
 * from bind, a ProfileRowBinding always holds three non-null views.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrario.R;
import com.talrario.ui.profiles.ProfileActionButton;
import com.talrario.ui.profiles.ProfileEditText;

@SuppressWarnings("all")
public final class ProfileRowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProfileActionButton profileAction;

  @NonNull
  public final ProfileEditText profileEdit;

  @NonNull
  public final ImageButton profileSelect;

  private ProfileRowBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProfileActionButton profileAction, @NonNull ProfileEditText profileEdit,
      @NonNull ImageButton profileSelect) {
    this.rootView = rootView;
    this.profileAction = profileAction;
    this.profileEdit = profileEdit;
    this.profileSelect = profileSelect;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attaching, so the row gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned root is the row itself. Attaching, if requested,
    // goes through addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.profile_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.profile_action;
      // The assignment throws ClassCastException if the view under profile_action is of another
      // class.
      ProfileActionButton profileAction = ViewBindings.findChildViewById(rootView, id);
      if (profileAction == null) {
        break missingId;
      }

      id = R.id.profile_edit;
      ProfileEditText profileEdit = ViewBindings.findChildViewById(rootView, id);
      if (profileEdit == null) {
        break missingId;
      }

      id = R.id.profile_select;
      ImageButton profileSelect = ViewBindings.findChildViewById(rootView, id);
      if (profileSelect == null) {
        break missingId;
      }

      // The cast to ConstraintLayout happens last, after all three children have been found.
      return new ProfileRowBinding((ConstraintLayout) rootView, profileAction, profileEdit,
          profileSelect);
    }
    // For example, a row missing profile_edit stops after profile_action succeeds, and the message
    // names profile_edit by its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
