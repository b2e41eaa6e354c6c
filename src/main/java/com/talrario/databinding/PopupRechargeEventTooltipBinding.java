/*
 * Binds the popup_recharge_event_tooltip layout: a FrameLayout root holding a content
 * LinearLayout, an arrow image, and two text views for the recharge condition and date. inflate
 * produces the tree, and bind checks the four ids in order, throwing on the first one absent. Only
 * then does the private constructor store the views in final public fields.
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
import androidx.viewbinding.ViewBindings;

import com.talrario.R;

@SuppressWarnings("all")
public final class PopupRechargeEventTooltipBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Looked up by the layout's own R.id.content and distinct from the root. Its class must be
   * LinearLayout, or bind fails with ClassCastException.
   */
  @NonNull
  public final LinearLayout content;

  @NonNull
  public final ImageView sortPopupArrow;

  @NonNull
  public final TextView tooltipRechargeCondition;

  @NonNull
  public final TextView tooltipRechargeDate;

  private PopupRechargeEventTooltipBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout content, @NonNull ImageView sortPopupArrow,
      @NonNull TextView tooltipRechargeCondition, @NonNull TextView tooltipRechargeDate) {
    this.rootView = rootView;
    this.content = content;
    this.sortPopupArrow = sortPopupArrow;
    this.tooltipRechargeCondition = tooltipRechargeCondition;
    this.tooltipRechargeDate = tooltipRechargeDate;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupRechargeEventTooltipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupRechargeEventTooltipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, so the parent only lends layout params. Attaching, when requested,
    // happens through addView and requires a non-null parent.
    View root = inflater.inflate(R.layout.popup_recharge_event_tooltip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupRechargeEventTooltipBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The order here decides which id is named when several are absent: content is checked first
    // and tooltip_recharge_date last.
    missingId: {
      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.sort_popup_arrow;
      ImageView sortPopupArrow = ViewBindings.findChildViewById(rootView, id);
      if (sortPopupArrow == null) {
        break missingId;
      }

      id = R.id.tooltip_recharge_condition;
      TextView tooltipRechargeCondition = ViewBindings.findChildViewById(rootView, id);
      if (tooltipRechargeCondition == null) {
        break missingId;
      }

      id = R.id.tooltip_recharge_date;
      TextView tooltipRechargeDate = ViewBindings.findChildViewById(rootView, id);
      if (tooltipRechargeDate == null) {
        break missingId;
      }

      // The root cast comes after all four lookups, so a root that is not a FrameLayout is
      // reported only when every child was found.
      return new PopupRechargeEventTooltipBinding((FrameLayout) rootView, content, sortPopupArrow,
          tooltipRechargeCondition, tooltipRechargeDate);
    }
    // For example, if only tooltip_recharge_date is absent, three lookups succeed, id ends at
    // R.id.tooltip_recharge_date, and the message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
