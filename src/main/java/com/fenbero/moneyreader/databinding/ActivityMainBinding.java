/*
 * Holds direct references to the main screen's named views: the camera preview, the permission and
 * result overlays with their texts and button, and the status text. An instance comes from
 * inflate, which inflates the main layout and passes its root to bind, or from bind on a view that
 * is already inflated. bind verifies each required view in order and either returns a binding or
 * throws, naming the first view it could not find.
 */
package com.fenbero.moneyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbero.moneyreader.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button contributeButton;

  @NonNull
  public final LinearLayout permissionOverlay;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final Button requestPermissionButton;

  @NonNull
  public final LinearLayout resultOverlay;

  @NonNull
  public final TextView resultText;

  @NonNull
  public final TextView statusText;

  /**
   * Private, so an instance exists only after bind has found all seven child views; the final
   * fields keep those references fixed for the life of the binding.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button contributeButton,
      @NonNull LinearLayout permissionOverlay, @NonNull PreviewView previewView,
      @NonNull Button requestPermissionButton, @NonNull LinearLayout resultOverlay,
      @NonNull TextView resultText, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.contributeButton = contributeButton;
    this.permissionOverlay = permissionOverlay;
    this.previewView = previewView;
    this.requestPermissionButton = requestPermissionButton;
    this.resultOverlay = resultOverlay;
    this.resultText = resultText;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the returned root is not attached to any view group and
    // the caller must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps root as the layout's own top view, which the cast
    // in bind relies on. When attachToParent is true the view is added here, and a null parent
    // then throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the missing view.
    int id;
    // If contributeButton exists but previewView and statusText are both missing, the block is
    // left at previewView with id holding R.id.previewView, so only that view is reported.
    missingId: {
      id = R.id.contributeButton;
      Button contributeButton = ViewBindings.findChildViewById(rootView, id);
      if (contributeButton == null) {
        break missingId;
      }

      id = R.id.permissionOverlay;
      LinearLayout permissionOverlay = ViewBindings.findChildViewById(rootView, id);
      if (permissionOverlay == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.requestPermissionButton;
      Button requestPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (requestPermissionButton == null) {
        break missingId;
      }

      id = R.id.resultOverlay;
      LinearLayout resultOverlay = ViewBindings.findChildViewById(rootView, id);
      if (resultOverlay == null) {
        break missingId;
      }

      id = R.id.resultText;
      TextView resultText = ViewBindings.findChildViewById(rootView, id);
      if (resultText == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The root is used directly as the binding's root without a lookup; a root that is not a
      // ConstraintLayout throws ClassCastException here.
      return new ActivityMainBinding((ConstraintLayout) rootView, contributeButton,
          permissionOverlay, previewView, requestPermissionButton, resultOverlay, resultText,
          statusText);
    }
    // Turns the numeric id into its full resource name, for example one ending in id/resultText,
    // so the message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
