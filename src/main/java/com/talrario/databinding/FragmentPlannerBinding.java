/*
 * Binds the planner fragment layout: a ConstraintLayout holding a summary text, a RecyclerView and
 * an empty placeholder text. inflate builds it from R.layout.fragment_planner. bind checks the
 * three ids in order, returning a binding with every field set or throwing with the name of the
 * first missing id. The root stays private and is reached through getRoot.
 */
package com.talrario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrario.R;

public final class FragmentPlannerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView emptyPlaceholder;

  @NonNull
  public final TextView plannerSummary;

  @NonNull
  public final RecyclerView plannerView;

  private FragmentPlannerBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView emptyPlaceholder, @NonNull TextView plannerSummary,
      @NonNull RecyclerView plannerView) {
    this.rootView = rootView;
    this.emptyPlaceholder = emptyPlaceholder;
    this.plannerSummary = plannerSummary;
    this.plannerView = plannerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false the root gets the parent's layout params but stays detached; with
    // true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.fragment_planner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlannerBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    missingId: {
      // empty_placeholder is also the id FragmentStampsBinding looks up; each binding searches
      // only its own root, so the shared name does not mix them up.
      id = R.id.empty_placeholder;
      TextView emptyPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (emptyPlaceholder == null) {
        break missingId;
      }

      id = R.id.planner_summary;
      TextView plannerSummary = ViewBindings.findChildViewById(rootView, id);
      if (plannerSummary == null) {
        break missingId;
      }

      id = R.id.planner_view;
      // The generic return is cast here, so a view under planner_view that is not a RecyclerView
      // throws ClassCastException rather than reaching the missing-view path.
      RecyclerView plannerView = ViewBindings.findChildViewById(rootView, id);
      if (plannerView == null) {
        break missingId;
      }

      // The root cast to ConstraintLayout throws ClassCastException if the layout root is of
      // another type.
      return new FragmentPlannerBinding((ConstraintLayout) rootView, emptyPlaceholder,
          plannerSummary, plannerView);
    }
    // id names the first lookup that came back null, for example R.id.planner_view when the
    // placeholder and summary were both found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
