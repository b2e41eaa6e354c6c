/*
 * Gives typed access to the tutorial_dialog layout: its button, its OverlayWithHoleImageView and
 * its message text. inflate builds the tree and calls bind on the root, or bind is called on a
 * root obtained elsewhere. bind fetches the three children by id and throws for the first absent
 * one. It casts the root to RelativeLayout when building the instance.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrario.R;
import com.talrario.ui.view.OverlayWithHoleImageView;

/**
 * Views of tutorial_dialog, rooted in a RelativeLayout, so the message and button take
 * RelativeLayout.LayoutParams.
 */
public final class TutorialDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnGotIt;

  /**
   * A custom view; the binding only holds the reference and sets nothing on it.
   */
  @NonNull
  public final OverlayWithHoleImageView focusArea;

  @NonNull
  public final TextView tutorialMessage;

  private TutorialDialogBinding(@NonNull RelativeLayout rootView, @NonNull Button btnGotIt,
      @NonNull OverlayWithHoleImageView focusArea, @NonNull TextView tutorialMessage) {
    this.rootView = rootView;
    this.btnGotIt = btnGotIt;
    this.focusArea = focusArea;
    this.tutorialMessage = tutorialMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TutorialDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, leaving the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TutorialDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens below, and then parent must be
    // non-null.
    View root = inflater.inflate(R.layout.tutorial_dialog, parent, false);
    if (attachToParent) {
      // If bind below throws, this addView has already put the root into parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TutorialDialogBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btn_got_it;
      Button btnGotIt = ViewBindings.findChildViewById(rootView, id);
      if (btnGotIt == null) {
        break missingId;
      }

      id = R.id.focus_area;
      // The generic lookup's result is cast on assignment, so another view class under focus_area
      // throws ClassCastException here.
      OverlayWithHoleImageView focusArea = ViewBindings.findChildViewById(rootView, id);
      if (focusArea == null) {
        break missingId;
      }

      id = R.id.tutorial_message;
      TextView tutorialMessage = ViewBindings.findChildViewById(rootView, id);
      if (tutorialMessage == null) {
        break missingId;
      }

      return new TutorialDialogBinding((RelativeLayout) rootView, btnGotIt, focusArea,
          tutorialMessage);
    }
    // id is the last value set before the break; if only tutorial_message is missing, the two
    // lookups above succeed and it alone is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
