/*
 * Wraps the activity_language layout in typed fields: a label, a toolbar, a RecyclerView and the
 * selected language text. A caller gets an instance from inflate, which inflates the layout and
 * forwards its root to bind, or from bind on an existing root. The instance exists only after all
 * four lookups succeed, and the root must be a LinearLayout for the final cast.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrario.R;

/**
 * Typed references to the activity_language views, rooted in a LinearLayout.
 */
public final class ActivityLanguageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView appLanguageLabel;

  @NonNull
  public final Toolbar languageToolbar;

  /**
   * Only located here; this class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView selectedLanguage;

  private ActivityLanguageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView appLanguageLabel, @NonNull Toolbar languageToolbar,
      @NonNull RecyclerView list, @NonNull TextView selectedLanguage) {
    this.rootView = rootView;
    this.appLanguageLabel = appLanguageLabel;
    this.languageToolbar = languageToolbar;
    this.list = list;
    this.selectedLanguage = selectedLanguage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root gets no params from a parent and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens below, and then parent must be
    // non-null.
    View root = inflater.inflate(R.layout.activity_language, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a lookup failure leaves the new root already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityLanguageBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.app_language_label;
      // ViewBindings.findChildViewById searches the root's descendants, not the root itself, and
      // returns null when the id is absent.
      TextView appLanguageLabel = ViewBindings.findChildViewById(rootView, id);
      if (appLanguageLabel == null) {
        break missingId;
      }

      id = R.id.language_toolbar;
      Toolbar languageToolbar = ViewBindings.findChildViewById(rootView, id);
      if (languageToolbar == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.selected_language;
      TextView selectedLanguage = ViewBindings.findChildViewById(rootView, id);
      if (selectedLanguage == null) {
        break missingId;
      }

      return new ActivityLanguageBinding((LinearLayout) rootView, appLanguageLabel, languageToolbar,
          list, selectedLanguage);
    }
    // getResourceName gives the full package:type/entry name, for example one ending in id/list
    // when the RecyclerView is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
