/*
 * Wraps the visit data screen's layout and exposes its widgets as final fields: a RelativeLayout
 * root holding a day picker calendar, entry and exit date rows, a duration row, a title field, an
 * OK button, a separator and a toolbar. Both inflate overloads build the tree from
 * R.layout.activity_visit_data and pass it to bind. bind resolves all twelve children by id and
 * throws if any is absent, so a returned instance has every field set. Callers take getRoot as the
 * content view and use the fields to read or fill the widgets.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrario.R;
import com.talrario.ui.view.calendar.DayPickerView;

public final class ActivityVisitDataBinding implements ViewBinding {
  /**
   * Reached only through getRoot, and typed as RelativeLayout because bind casts the root to that
   * type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final DayPickerView calendar;

  @NonNull
  public final LinearLayout datesContainer;

  @NonNull
  public final TextView durationLabel;

  @NonNull
  public final TextView durationValue;

  @NonNull
  public final TextView entryDate;

  @NonNull
  public final TextView entryLabel;

  @NonNull
  public final TextView exitDate;

  @NonNull
  public final TextView exitLabel;

  @NonNull
  public final Button okButton;

  @NonNull
  public final View separator;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final AppCompatEditText visitTitleEdit;

  /**
   * Private, so every instance comes from bind, which passes only views it has already checked are
   * non-null.
   */
  private ActivityVisitDataBinding(@NonNull RelativeLayout rootView, @NonNull DayPickerView calendar,
      @NonNull LinearLayout datesContainer, @NonNull TextView durationLabel,
      @NonNull TextView durationValue, @NonNull TextView entryDate, @NonNull TextView entryLabel,
      @NonNull TextView exitDate, @NonNull TextView exitLabel, @NonNull Button okButton,
      @NonNull View separator, @NonNull Toolbar toolbar, @NonNull AppCompatEditText visitTitleEdit) {
    this.rootView = rootView;
    this.calendar = calendar;
    this.datesContainer = datesContainer;
    this.durationLabel = durationLabel;
    this.durationValue = durationValue;
    this.entryDate = entryDate;
    this.entryLabel = entryLabel;
    this.exitDate = exitDate;
    this.exitLabel = exitLabel;
    this.okButton = okButton;
    this.separator = separator;
    this.toolbar = toolbar;
    this.visitTitleEdit = visitTitleEdit;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVisitDataBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVisitDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false so LayoutInflater can build the root's layout
    // params from it, while attaching happens by hand just below; attachToParent true therefore
    // needs a non-null parent, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_visit_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a layout missing a required id throws here even though the
    // root may already be inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityVisitDataBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in this fixed order; if calendar is found but dates_container is not, the
      // break leaves id at R.id.dates_container and that is the name the exception reports.
      id = R.id.calendar;
      DayPickerView calendar = ViewBindings.findChildViewById(rootView, id);
      if (calendar == null) {
        break missingId;
      }

      id = R.id.dates_container;
      LinearLayout datesContainer = ViewBindings.findChildViewById(rootView, id);
      if (datesContainer == null) {
        break missingId;
      }

      id = R.id.duration_label;
      TextView durationLabel = ViewBindings.findChildViewById(rootView, id);
      if (durationLabel == null) {
        break missingId;
      }

      id = R.id.duration_value;
      TextView durationValue = ViewBindings.findChildViewById(rootView, id);
      if (durationValue == null) {
        break missingId;
      }

      id = R.id.entry_date;
      TextView entryDate = ViewBindings.findChildViewById(rootView, id);
      if (entryDate == null) {
        break missingId;
      }

      id = R.id.entry_label;
      TextView entryLabel = ViewBindings.findChildViewById(rootView, id);
      if (entryLabel == null) {
        break missingId;
      }

      id = R.id.exit_date;
      TextView exitDate = ViewBindings.findChildViewById(rootView, id);
      if (exitDate == null) {
        break missingId;
      }

      id = R.id.exit_label;
      TextView exitLabel = ViewBindings.findChildViewById(rootView, id);
      if (exitLabel == null) {
        break missingId;
      }

      id = R.id.ok_button;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.visit_title_edit;
      AppCompatEditText visitTitleEdit = ViewBindings.findChildViewById(rootView, id);
      if (visitTitleEdit == null) {
        break missingId;
      }

      // Reached only when all twelve lookups returned views; the cast fails with
      // ClassCastException, not the missing-view exception, if the layout root is not a
      // RelativeLayout.
      return new ActivityVisitDataBinding((RelativeLayout) rootView, calendar, datesContainer,
          durationLabel, durationValue, entryDate, entryLabel, exitDate, exitLabel, okButton,
          separator, toolbar, visitTitleEdit);
    }
    // getResourceName turns the numeric id into a readable name for the message, such as
    // com.talrario:id/calendar.
    String missingId = rootView.getResources().getResourceName(id);
    // The unchecked NullPointerException signals a layout without a required view, so callers are
    // not forced to catch it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
