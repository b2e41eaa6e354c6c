/*
 * Turns the activity_control_date layout into an object with typed fields for its calendar,
 * button, date text and toolbar. inflate builds the view tree and passes its root to bind, and
 * bind can also be called alone on a root inflated elsewhere. bind resolves the four children in a
 * fixed order and builds the binding only once each one is found. It casts the root to
 * RelativeLayout, so a layout whose root is another type fails with ClassCastException.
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
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrario.R;
import com.talrario.ui.view.calendar.DayPickerView;

/**
 * Holds the views of activity_control_date, each looked up once by bind. Every field is non-null
 * because bind throws rather than build an instance with a view missing.
 */
public final class ActivityControlDateBinding implements ViewBinding {
  /**
   * Kept private; getRoot returns it with the narrower RelativeLayout type instead of plain View.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final DayPickerView calendar;

  @NonNull
  public final Button okButton;

  @NonNull
  public final TextView selectedDate;

  @NonNull
  public final Toolbar toolbar;

  private ActivityControlDateBinding(@NonNull RelativeLayout rootView,
      @NonNull DayPickerView calendar, @NonNull Button okButton, @NonNull TextView selectedDate,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.calendar = calendar;
    this.okButton = okButton;
    this.selectedDate = selectedDate;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityControlDateBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached root: with no parent, the root element's layout_ attributes have no
    // parent to build params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityControlDateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens below, and then parent must be
    // non-null.
    View root = inflater.inflate(R.layout.activity_control_date, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityControlDateBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.calendar;
      // The lookup is generic, so the DayPickerView cast happens at this assignment; a view of
      // another class under this id throws ClassCastException rather than breaking out.
      DayPickerView calendar = ViewBindings.findChildViewById(rootView, id);
      if (calendar == null) {
        break missingId;
      }

      id = R.id.ok_button;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.selected_date;
      TextView selectedDate = ViewBindings.findChildViewById(rootView, id);
      if (selectedDate == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityControlDateBinding((RelativeLayout) rootView, calendar, okButton,
          selectedDate, toolbar);
    }
    // This is reached only by a break, so id holds the first missing view; with calendar and
    // toolbar both absent, only calendar is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
