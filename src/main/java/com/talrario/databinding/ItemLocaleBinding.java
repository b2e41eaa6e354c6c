/*
 * Binds one language row: a LinearLayout root holding an icon and a text. bind looks up the icon
 * and the text by id, but takes languageItem to be the root itself, so languageItem and getRoot
 * return the same LinearLayout. An instance comes from inflate with R.layout.item_locale, or from
 * bind on an existing row view.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talrario.R;

public final class ItemLocaleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView languageIcon;

  @NonNull
  public final LinearLayout languageItem;

  @NonNull
  public final TextView languageText;

  private ItemLocaleBinding(@NonNull LinearLayout rootView, @NonNull ImageView languageIcon,
      @NonNull LinearLayout languageItem, @NonNull TextView languageText) {
    this.rootView = rootView;
    this.languageIcon = languageIcon;
    this.languageItem = languageItem;
    this.languageText = languageText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLocaleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLocaleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params; attaching is manual when attachToParent is true, and a
    // non-null parent is then needed.
    View root = inflater.inflate(R.layout.item_locale, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLocaleBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first required view that is missing.
    int id;
    missingId: {
      // If the icon is missing the block is left here, with id at R.id.language_icon.
      id = R.id.language_icon;
      ImageView languageIcon = ViewBindings.findChildViewById(rootView, id);
      if (languageIcon == null) {
        break missingId;
      }

      // No lookup is done here, because the root itself fills this role. This step cannot break
      // out and leaves id unchanged, but a root that is not a LinearLayout throws
      // ClassCastException.
      LinearLayout languageItem = (LinearLayout) rootView;

      // If the icon was found but this text is missing, id becomes R.id.language_text and the
      // exception names it.
      id = R.id.language_text;
      TextView languageText = ViewBindings.findChildViewById(rootView, id);
      if (languageText == null) {
        break missingId;
      }

      return new ItemLocaleBinding((LinearLayout) rootView, languageIcon, languageItem,
          languageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
