/*
 * Binds the dashboard layout: a ConstraintLayout root with a ProgressCircleView, text views for
 * authorized days, a days label and an explanation, and a control date LinearLayout with an image
 * and a text. inflate builds the tree from R.layout.dashboard and passes it to bind. bind looks up
 * the seven children in a fixed order and either returns a binding with all of them set or throws
 * naming the first missing id. Instances come only from bind, because the constructor is private.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrario.R;
import com.talrario.ui.view.ProgressCircleView;

public final class DashboardBinding implements ViewBinding {
  /**
   * Holds the same object bind received, cast to ConstraintLayout, and is handed out by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView authorizedDays;

  @NonNull
  public final LinearLayout controlDate;

  @NonNull
  public final ImageView controlDateImage;

  @NonNull
  public final TextView controlDateText;

  @NonNull
  public final TextView daysLabel;

  @NonNull
  public final TextView explanationLabel;

  @NonNull
  public final ProgressCircleView horseshoe;

  private DashboardBinding(@NonNull ConstraintLayout rootView, @NonNull TextView authorizedDays,
      @NonNull LinearLayout controlDate, @NonNull ImageView controlDateImage,
      @NonNull TextView controlDateText, @NonNull TextView daysLabel,
      @NonNull TextView explanationLabel, @NonNull ProgressCircleView horseshoe) {
    this.rootView = rootView;
    this.authorizedDays = authorizedDays;
    this.controlDate = controlDate;
    this.controlDateImage = controlDateImage;
    this.controlDateText = controlDateText;
    this.daysLabel = daysLabel;
    this.explanationLabel = explanationLabel;
    this.horseshoe = horseshoe;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without layout params from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the parent only supplies layout params; attaching happens in the
    // next step, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    missingId: {
      // This is the first lookup: if authorized_days is absent, id still holds
      // R.id.authorized_days when the block is left, and that is the id the exception names.
      id = R.id.authorized_days;
      TextView authorizedDays = ViewBindings.findChildViewById(rootView, id);
      if (authorizedDays == null) {
        break missingId;
      }

      id = R.id.control_date;
      LinearLayout controlDate = ViewBindings.findChildViewById(rootView, id);
      if (controlDate == null) {
        break missingId;
      }

      id = R.id.control_date_image;
      ImageView controlDateImage = ViewBindings.findChildViewById(rootView, id);
      if (controlDateImage == null) {
        break missingId;
      }

      id = R.id.control_date_text;
      TextView controlDateText = ViewBindings.findChildViewById(rootView, id);
      if (controlDateText == null) {
        break missingId;
      }

      id = R.id.days_label;
      TextView daysLabel = ViewBindings.findChildViewById(rootView, id);
      if (daysLabel == null) {
        break missingId;
      }

      id = R.id.explanation_label;
      TextView explanationLabel = ViewBindings.findChildViewById(rootView, id);
      if (explanationLabel == null) {
        break missingId;
      }

      id = R.id.horseshoe;
      // findChildViewById returns a generic type, so the cast to ProgressCircleView happens at
      // this assignment; a view of another class under this id throws ClassCastException instead
      // of the missing-view exception.
      ProgressCircleView horseshoe = ViewBindings.findChildViewById(rootView, id);
      if (horseshoe == null) {
        break missingId;
      }

      // Reached only when all seven lookups found a view; the root cast throws ClassCastException
      // if the layout root is not a ConstraintLayout.
      return new DashboardBinding((ConstraintLayout) rootView, authorizedDays, controlDate,
          controlDateImage, controlDateText, daysLabel, explanationLabel, horseshoe);
    }
    // The message carries the resource name of the id rather than its number, such as
    // com.talrario:id/horseshoe.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
