/*
 * Binds a tooltip popup layout, whose root is a FrameLayout, to typed fields for its child views
 * so callers don't repeat lookups. Callers can use either inflate method, which builds the layout
 * and then calls bind, or pass an already inflated root to bind directly. bind finds each required
 * child by id and throws as soon as one is absent.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talrario.R;

public final class PopupRemainingDaysTooltipBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns it as a FrameLayout rather than a plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView remainderDaysAdditional;

  @NonNull
  public final TextView remainderDaysLeft;

  @NonNull
  public final ImageView sortPopupArrow;

  private PopupRemainingDaysTooltipBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout content, @NonNull TextView remainderDaysAdditional,
      @NonNull TextView remainderDaysLeft, @NonNull ImageView sortPopupArrow) {
    this.rootView = rootView;
    this.content = content;
    this.remainderDaysAdditional = remainderDaysAdditional;
    this.remainderDaysLeft = remainderDaysLeft;
    this.sortPopupArrow = sortPopupArrow;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupRemainingDaysTooltipBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached and gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupRemainingDaysTooltipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, even when a parent is given. When attachToParent is true, parent
    // must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.popup_remaining_days_tooltip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupRemainingDaysTooltipBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the missing view's
    // id.
    missingId: {
      id = R.id.content;
      LinearLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.remainder_days_additional;
      TextView remainderDaysAdditional = rootView.findViewById(id);
      if (remainderDaysAdditional == null) {
        break missingId;
      }

      id = R.id.remainder_days_left;
      TextView remainderDaysLeft = rootView.findViewById(id);
      if (remainderDaysLeft == null) {
        break missingId;
      }

      id = R.id.sort_popup_arrow;
      ImageView sortPopupArrow = rootView.findViewById(id);
      if (sortPopupArrow == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a FrameLayout. Any other view type throws
      // ClassCastException.
      return new PopupRemainingDaysTooltipBinding((FrameLayout) rootView, content,
          remainderDaysAdditional, remainderDaysLeft, sortPopupArrow);
    }
    // Resolves the numeric id to its resource name so the message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
