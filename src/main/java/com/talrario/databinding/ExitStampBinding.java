/*
 * Binds the exit stamp layout: a ConstraintLayout root with an exit date text, a flag image and an
 * indicator image. bind looks up the three under the root in order and builds the binding only
 * when each one is found. Otherwise it throws with the resource name of the first absent id. Both
 * inflate overloads end in bind.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrario.R;

public final class ExitStampBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView exitDate;

  @NonNull
  public final ImageView stampFlag;

  @NonNull
  public final ImageView stampIndicator;

  private ExitStampBinding(@NonNull ConstraintLayout rootView, @NonNull TextView exitDate,
      @NonNull ImageView stampFlag, @NonNull ImageView stampIndicator) {
    this.rootView = rootView;
    this.exitDate = exitDate;
    this.stampFlag = stampFlag;
    this.stampIndicator = stampIndicator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExitStampBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root has no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExitStampBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent but not attached; attachToParent true with a null parent makes
    // addView throw.
    View root = inflater.inflate(R.layout.exit_stamp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExitStampBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    missingId: {
      // This id is exitDate in camelCase, a different id from the exit_date that
      // ActivityVisitDataBinding looks up.
      id = R.id.exitDate;
      TextView exitDate = ViewBindings.findChildViewById(rootView, id);
      if (exitDate == null) {
        break missingId;
      }

      id = R.id.stampFlag;
      ImageView stampFlag = ViewBindings.findChildViewById(rootView, id);
      if (stampFlag == null) {
        break missingId;
      }

      id = R.id.stampIndicator;
      ImageView stampIndicator = ViewBindings.findChildViewById(rootView, id);
      if (stampIndicator == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, and this throws ClassCastException for any other
      // root type.
      return new ExitStampBinding((ConstraintLayout) rootView, exitDate, stampFlag, stampIndicator);
    }
    // If exitDate is found but stampFlag is not, id is R.id.stampFlag here and the message ends
    // with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
