/*
 * Binds a row layout whose root is a VisitRowView, with no child lookups. bind casts the root and
 * stores it twice, so visitView and getRoot refer to the same view. A root of any other class
 * throws ClassCastException.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrario.R;
import com.talrario.ui.view.VisitRowView;

public final class ItemVisitBinding implements ViewBinding {
  @NonNull
  private final VisitRowView rootView;

  @NonNull
  public final VisitRowView visitView;

  private ItemVisitBinding(@NonNull VisitRowView rootView, @NonNull VisitRowView visitView) {
    this.rootView = rootView;
    this.visitView = visitView;
  }

  @Override
  @NonNull
  public VisitRowView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVisitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVisitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attachToParent true with a null parent makes addView
    // throw.
    View root = inflater.inflate(R.layout.item_visit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVisitBinding bind(@NonNull View rootView) {
    // The explicit null check makes a null root fail with the message rootView before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    VisitRowView visitView = (VisitRowView) rootView;

    return new ItemVisitBinding((VisitRowView) rootView, visitView);
  }
}
