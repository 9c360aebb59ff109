/*
 * Holds direct references to the contribution screen's named views, so callers don't have to look
 * them up again. An instance comes from inflate, which inflates the contribution layout and passes
 * its root to bind, or from bind on a view that is already inflated. bind checks each required
 * view in turn and then either builds the binding or throws, naming the first view it could not
 * find.
 */
package com.fenbero.moneyreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbero.moneyreader.R;

public final class ActivityContributionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actions;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final PreviewView contributionPreview;

  @NonNull
  public final LinearLayout contributionRoot;

  @NonNull
  public final TextView heading;

  @NonNull
  public final TextView instruction;

  @NonNull
  public final TextView saveStatus;

  @NonNull
  public final ScrollView scroll;

  /**
   * Private, so an instance exists only after bind has found every view; the fields are final, so
   * the references never change afterwards.
   */
  private ActivityContributionBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actions,
      @NonNull LinearLayout content, @NonNull PreviewView contributionPreview,
      @NonNull LinearLayout contributionRoot, @NonNull TextView heading,
      @NonNull TextView instruction, @NonNull TextView saveStatus, @NonNull ScrollView scroll) {
    this.rootView = rootView;
    this.actions = actions;
    this.content = content;
    this.contributionPreview = contributionPreview;
    this.contributionRoot = contributionRoot;
    this.heading = heading;
    this.instruction = instruction;
    this.saveStatus = saveStatus;
    this.scroll = scroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContributionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContributionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps root as the layout's own top view rather than the
    // parent, which is what bind expects. When attachToParent is true, the view is added here
    // instead, and a null parent then throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_contribution, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContributionBinding bind(@NonNull View rootView) {
    // Each failed lookup leaves the block with the id of the missing view.
    int id;
    // Lookups run in a fixed order, so if both heading and scroll are missing, id still holds
    // R.id.heading when the block is left and only heading is reported.
    missingId: {
      id = R.id.actions;
      LinearLayout actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.contributionPreview;
      PreviewView contributionPreview = ViewBindings.findChildViewById(rootView, id);
      if (contributionPreview == null) {
        break missingId;
      }

      // The root view is itself contributionRoot, so it needs no lookup; a root that is not a
      // LinearLayout throws ClassCastException here.
      LinearLayout contributionRoot = (LinearLayout) rootView;

      id = R.id.heading;
      TextView heading = ViewBindings.findChildViewById(rootView, id);
      if (heading == null) {
        break missingId;
      }

      id = R.id.instruction;
      TextView instruction = ViewBindings.findChildViewById(rootView, id);
      if (instruction == null) {
        break missingId;
      }

      id = R.id.saveStatus;
      TextView saveStatus = ViewBindings.findChildViewById(rootView, id);
      if (saveStatus == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      return new ActivityContributionBinding((LinearLayout) rootView, actions, content,
          contributionPreview, contributionRoot, heading, instruction, saveStatus, scroll);
    }
    // Turns the numeric id into its full resource name so the message names the view, for example
    // one ending in id/saveStatus.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
