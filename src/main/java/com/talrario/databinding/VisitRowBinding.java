/*
 * Gives typed access to one visit_row: two duration texts, the entry and exit stamp views, and the
 * title. inflate creates the row and passes its root to bind, and bind also accepts a root that
 * already exists. bind searches the five ids in a fixed order and throws for the first missing
 * one. It builds the instance only with all five views found and a RelativeLayout root.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrario.R;
import com.talrario.ui.view.EntryStampView;
import com.talrario.ui.view.ExitStampView;

/**
 * Views of one visit_row, which VisitRowView inflates into itself: the entry and exit stamps, the
 * durations and the title.
 */
public final class VisitRowBinding implements ViewBinding {
  /**
   * Private, and reached through getRoot, which returns it typed as RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView actualDuration;

  @NonNull
  public final EntryStampView entryStamp;

  @NonNull
  public final ExitStampView exitStamp;

  @NonNull
  public final TextView visitDuration;

  @NonNull
  public final TextView visitTitle;

  /**
   * Only bind calls this, and only after every view is found, so no field is ever null.
   */
  private VisitRowBinding(@NonNull RelativeLayout rootView, @NonNull TextView actualDuration,
      @NonNull EntryStampView entryStamp, @NonNull ExitStampView exitStamp,
      @NonNull TextView visitDuration, @NonNull TextView visitTitle) {
    this.rootView = rootView;
    this.actualDuration = actualDuration;
    this.entryStamp = entryStamp;
    this.exitStamp = exitStamp;
    this.visitDuration = visitDuration;
    this.visitTitle = visitTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VisitRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VisitRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens below, and then parent must be
    // non-null.
    View root = inflater.inflate(R.layout.visit_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after the optional attach, so a missing view throws with the row already in
    // parent.
    return bind(root);
  }

  @NonNull
  public static VisitRowBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.actual_duration;
      TextView actualDuration = ViewBindings.findChildViewById(rootView, id);
      if (actualDuration == null) {
        break missingId;
      }

      id = R.id.entry_stamp;
      // EntryStampView and ExitStampView are custom classes; the generic lookup casts on
      // assignment, so a mismatched view throws ClassCastException instead of breaking out.
      EntryStampView entryStamp = ViewBindings.findChildViewById(rootView, id);
      if (entryStamp == null) {
        break missingId;
      }

      id = R.id.exit_stamp;
      ExitStampView exitStamp = ViewBindings.findChildViewById(rootView, id);
      if (exitStamp == null) {
        break missingId;
      }

      id = R.id.visit_duration;
      TextView visitDuration = ViewBindings.findChildViewById(rootView, id);
      if (visitDuration == null) {
        break missingId;
      }

      id = R.id.visit_title;
      TextView visitTitle = ViewBindings.findChildViewById(rootView, id);
      if (visitTitle == null) {
        break missingId;
      }

      return new VisitRowBinding((RelativeLayout) rootView, actualDuration, entryStamp, exitStamp,
          visitDuration, visitTitle);
    }
    // For example, if exit_stamp is absent, actual_duration and entry_stamp are found, id holds
    // R.id.exit_stamp, and visit_duration and visit_title are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
