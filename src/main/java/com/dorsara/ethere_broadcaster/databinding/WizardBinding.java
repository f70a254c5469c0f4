/*
 * Gives typed access to the views of the wizard layout, so callers reach each edit text, spinner,
 * hint, link and button through a final field instead of looking it up by id. Callers either call
 * inflate, which inflates R.layout.wizard and hands the root to bind, or call bind on a view that
 * already holds that layout. bind resolves the ids in a fixed order and builds the holder only
 * when every one is found. The first absent id ends the search with an exception that names it. A
 * built holder keeps no other state, and its 49 view references and root cannot be reassigned.
 */
package com.dorsara.ethere_broadcaster.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.dorsara.ethere_broadcaster.R;

/**
 * Holds one reference per view of the wizard layout. rootView stays private and is exposed through
 * getRoot with its ScrollView type, so callers get the concrete root without a cast.
 */
public final class WizardBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AppCompatEditText buffering;

  @NonNull
  public final TextInputLayout bufferingWrapper;

  @NonNull
  public final AppCompatButton cancelButton;

  @NonNull
  public final AppCompatTextView cdnLabel;

  /**
   * Spinners are only bound here; this class sets no adapter, selection or listener on them.
   */
  @NonNull
  public final AppCompatSpinner cdnSpinner;

  @NonNull
  public final RelativeLayout cdnWrapper;

  @NonNull
  public final AppCompatEditText connLatency;

  @NonNull
  public final AppCompatEditText connMaxbw;

  @NonNull
  public final AppCompatEditText connName;

  @NonNull
  public final AppCompatEditText connPassphrase;

  @NonNull
  public final AppCompatEditText connPassword;

  @NonNull
  public final AppCompatEditText connStreamid;

  @NonNull
  public final AppCompatEditText connUri;

  @NonNull
  public final AppCompatEditText connUsername;

  @NonNull
  public final LinearLayout dialogButtonsWrapper;

  @NonNull
  public final AppCompatTextView docsLink;

  @NonNull
  public final MaterialTextView ipList;

  @NonNull
  public final MaterialTextView latencyHint;

  @NonNull
  public final TextInputLayout latencyWrapper;

  @NonNull
  public final LinearLayout linksWrapper;

  @NonNull
  public final MaterialTextView maxbwHint;

  @NonNull
  public final TextInputLayout maxbwWrapper;

  @NonNull
  public final AppCompatTextView modeLabel;

  @NonNull
  public final AppCompatSpinner modeSpinner;

  @NonNull
  public final RelativeLayout modeWrapper;

  @NonNull
  public final TextInputLayout nameWrapper;

  @NonNull
  public final TextInputLayout passphraseWrapper;

  @NonNull
  public final TextInputLayout passwordWrapper;

  @NonNull
  public final AppCompatTextView pbkeylenLabel;

  @NonNull
  public final AppCompatSpinner pbkeylenSpinner;

  @NonNull
  public final RelativeLayout pbkeylenWrapper;

  @NonNull
  public final AppCompatTextView retransmitalgoLabel;

  @NonNull
  public final AppCompatSpinner retransmitalgoSpinner;

  @NonNull
  public final RelativeLayout retransmitalgoWrapper;

  @NonNull
  public final AppCompatTextView ristTutorialLink;

  @NonNull
  public final MaterialTextView ristprofileHint;

  @NonNull
  public final AppCompatTextView ristprofileLabel;

  @NonNull
  public final AppCompatSpinner ristprofileSpinner;

  @NonNull
  public final RelativeLayout ristprofileWrapper;

  @NonNull
  public final AppCompatButton saveButton;

  @NonNull
  public final MaterialTextView srtModeHint;

  @NonNull
  public final AppCompatTextView srtModeLabel;

  @NonNull
  public final AppCompatSpinner srtModeSpinner;

  @NonNull
  public final RelativeLayout srtModeWrapper;

  @NonNull
  public final TextInputLayout streamidWrapper;

  @NonNull
  public final AppCompatTextView tutorialLink;

  @NonNull
  public final TextInputLayout urlWrapper;

  @NonNull
  public final TextInputLayout usernameWrapper;

  @NonNull
  public final MaterialTextView wizardHint;

  /**
   * Private, so instances come only from bind, called directly or through inflate, after every
   * argument has been found non-null. Many parameters share a type, so a swapped pair in the call
   * from bind would still compile. The argument order there must match this parameter list
   * exactly.
   */
  private WizardBinding(@NonNull ScrollView rootView, @NonNull AppCompatEditText buffering,
      @NonNull TextInputLayout bufferingWrapper, @NonNull AppCompatButton cancelButton,
      @NonNull AppCompatTextView cdnLabel, @NonNull AppCompatSpinner cdnSpinner,
      @NonNull RelativeLayout cdnWrapper, @NonNull AppCompatEditText connLatency,
      @NonNull AppCompatEditText connMaxbw, @NonNull AppCompatEditText connName,
      @NonNull AppCompatEditText connPassphrase, @NonNull AppCompatEditText connPassword,
      @NonNull AppCompatEditText connStreamid, @NonNull AppCompatEditText connUri,
      @NonNull AppCompatEditText connUsername, @NonNull LinearLayout dialogButtonsWrapper,
      @NonNull AppCompatTextView docsLink, @NonNull MaterialTextView ipList,
      @NonNull MaterialTextView latencyHint, @NonNull TextInputLayout latencyWrapper,
      @NonNull LinearLayout linksWrapper, @NonNull MaterialTextView maxbwHint,
      @NonNull TextInputLayout maxbwWrapper, @NonNull AppCompatTextView modeLabel,
      @NonNull AppCompatSpinner modeSpinner, @NonNull RelativeLayout modeWrapper,
      @NonNull TextInputLayout nameWrapper, @NonNull TextInputLayout passphraseWrapper,
      @NonNull TextInputLayout passwordWrapper, @NonNull AppCompatTextView pbkeylenLabel,
      @NonNull AppCompatSpinner pbkeylenSpinner, @NonNull RelativeLayout pbkeylenWrapper,
      @NonNull AppCompatTextView retransmitalgoLabel,
      @NonNull AppCompatSpinner retransmitalgoSpinner,
      @NonNull RelativeLayout retransmitalgoWrapper, @NonNull AppCompatTextView ristTutorialLink,
      @NonNull MaterialTextView ristprofileHint, @NonNull AppCompatTextView ristprofileLabel,
      @NonNull AppCompatSpinner ristprofileSpinner, @NonNull RelativeLayout ristprofileWrapper,
      @NonNull AppCompatButton saveButton, @NonNull MaterialTextView srtModeHint,
      @NonNull AppCompatTextView srtModeLabel, @NonNull AppCompatSpinner srtModeSpinner,
      @NonNull RelativeLayout srtModeWrapper, @NonNull TextInputLayout streamidWrapper,
      @NonNull AppCompatTextView tutorialLink, @NonNull TextInputLayout urlWrapper,
      @NonNull TextInputLayout usernameWrapper, @NonNull MaterialTextView wizardHint) {
    this.rootView = rootView;
    this.buffering = buffering;
    this.bufferingWrapper = bufferingWrapper;
    this.cancelButton = cancelButton;
    this.cdnLabel = cdnLabel;
    this.cdnSpinner = cdnSpinner;
    this.cdnWrapper = cdnWrapper;
    this.connLatency = connLatency;
    this.connMaxbw = connMaxbw;
    this.connName = connName;
    this.connPassphrase = connPassphrase;
    this.connPassword = connPassword;
    this.connStreamid = connStreamid;
    this.connUri = connUri;
    this.connUsername = connUsername;
    this.dialogButtonsWrapper = dialogButtonsWrapper;
    this.docsLink = docsLink;
    this.ipList = ipList;
    this.latencyHint = latencyHint;
    this.latencyWrapper = latencyWrapper;
    this.linksWrapper = linksWrapper;
    this.maxbwHint = maxbwHint;
    this.maxbwWrapper = maxbwWrapper;
    this.modeLabel = modeLabel;
    this.modeSpinner = modeSpinner;
    this.modeWrapper = modeWrapper;
    this.nameWrapper = nameWrapper;
    this.passphraseWrapper = passphraseWrapper;
    this.passwordWrapper = passwordWrapper;
    this.pbkeylenLabel = pbkeylenLabel;
    this.pbkeylenSpinner = pbkeylenSpinner;
    this.pbkeylenWrapper = pbkeylenWrapper;
    this.retransmitalgoLabel = retransmitalgoLabel;
    this.retransmitalgoSpinner = retransmitalgoSpinner;
    this.retransmitalgoWrapper = retransmitalgoWrapper;
    this.ristTutorialLink = ristTutorialLink;
    this.ristprofileHint = ristprofileHint;
    this.ristprofileLabel = ristprofileLabel;
    this.ristprofileSpinner = ristprofileSpinner;
    this.ristprofileWrapper = ristprofileWrapper;
    this.saveButton = saveButton;
    this.srtModeHint = srtModeHint;
    this.srtModeLabel = srtModeLabel;
    this.srtModeSpinner = srtModeSpinner;
    this.srtModeWrapper = srtModeWrapper;
    this.streamidWrapper = streamidWrapper;
    this.tutorialLink = tutorialLink;
    this.urlWrapper = urlWrapper;
    this.usernameWrapper = usernameWrapper;
    this.wizardHint = wizardHint;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, the type bind cast the root to.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching. The XML root's layout params are therefore not
   * resolved against any container, and the caller must add getRoot() to a view hierarchy itself.
   */
  @NonNull
  public static WizardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated with attach set to false and, when requested, added by addView
   * afterwards. Called that way, inflate returns the layout's own root rather than the parent.
   * bind needs that root because it casts it to ScrollView.
   */
  @NonNull
  public static WizardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent here still lets the root's layout params be built for that parent's type,
    // even though the root is not attached yet.
    View root = inflater.inflate(R.layout.wizard, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // All id checking happens in bind, so both inflate paths fail the same way on a layout that
    // lacks a view.
    return bind(root);
  }

  /**
   * Looks up every view under rootView by id and returns a holder only if all are present.
   * rootView must be the root of the wizard layout. For example, if the layout lacks
   * R.id.cdn_spinner, the block exits at that check while id still holds that value, and the
   * exception message names it.
   */
  @NonNull
  public static WizardBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported by name.
    int id;
    // This labeled block works as a forward jump. Any break skips the construction below and falls
    // through to the error path, with id set to the view that was not found.
    missingId: {
      id = R.id.buffering;
      // findViewById searches rootView itself and all its descendants, so views nested inside
      // wrapper layouts are found too. The assignment casts the result to the field's type, so a
      // view with a matching id but a different class throws ClassCastException.
      AppCompatEditText buffering = rootView.findViewById(id);
      if (buffering == null) {
        break missingId;
      }

      id = R.id.buffering_wrapper;
      TextInputLayout bufferingWrapper = rootView.findViewById(id);
      if (bufferingWrapper == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      AppCompatButton cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.cdn_label;
      AppCompatTextView cdnLabel = rootView.findViewById(id);
      if (cdnLabel == null) {
        break missingId;
      }

      id = R.id.cdn_spinner;
      AppCompatSpinner cdnSpinner = rootView.findViewById(id);
      if (cdnSpinner == null) {
        break missingId;
      }

      id = R.id.cdn_wrapper;
      RelativeLayout cdnWrapper = rootView.findViewById(id);
      if (cdnWrapper == null) {
        break missingId;
      }

      id = R.id.conn_latency;
      AppCompatEditText connLatency = rootView.findViewById(id);
      if (connLatency == null) {
        break missingId;
      }

      id = R.id.conn_maxbw;
      AppCompatEditText connMaxbw = rootView.findViewById(id);
      if (connMaxbw == null) {
        break missingId;
      }

      id = R.id.conn_name;
      AppCompatEditText connName = rootView.findViewById(id);
      if (connName == null) {
        break missingId;
      }

      id = R.id.conn_passphrase;
      AppCompatEditText connPassphrase = rootView.findViewById(id);
      if (connPassphrase == null) {
        break missingId;
      }

      id = R.id.conn_password;
      AppCompatEditText connPassword = rootView.findViewById(id);
      if (connPassword == null) {
        break missingId;
      }

      id = R.id.conn_streamid;
      AppCompatEditText connStreamid = rootView.findViewById(id);
      if (connStreamid == null) {
        break missingId;
      }

      id = R.id.conn_uri;
      AppCompatEditText connUri = rootView.findViewById(id);
      if (connUri == null) {
        break missingId;
      }

      id = R.id.conn_username;
      AppCompatEditText connUsername = rootView.findViewById(id);
      if (connUsername == null) {
        break missingId;
      }

      // The order of these checks matters only when several views are absent; the first one in
      // this sequence is the one reported.
      id = R.id.dialog_buttons_wrapper;
      LinearLayout dialogButtonsWrapper = rootView.findViewById(id);
      if (dialogButtonsWrapper == null) {
        break missingId;
      }

      id = R.id.docs_link;
      AppCompatTextView docsLink = rootView.findViewById(id);
      if (docsLink == null) {
        break missingId;
      }

      id = R.id.ip_list;
      MaterialTextView ipList = rootView.findViewById(id);
      if (ipList == null) {
        break missingId;
      }

      id = R.id.latency_hint;
      MaterialTextView latencyHint = rootView.findViewById(id);
      if (latencyHint == null) {
        break missingId;
      }

      id = R.id.latency_wrapper;
      TextInputLayout latencyWrapper = rootView.findViewById(id);
      if (latencyWrapper == null) {
        break missingId;
      }

      id = R.id.links_wrapper;
      LinearLayout linksWrapper = rootView.findViewById(id);
      if (linksWrapper == null) {
        break missingId;
      }

      id = R.id.maxbw_hint;
      MaterialTextView maxbwHint = rootView.findViewById(id);
      if (maxbwHint == null) {
        break missingId;
      }

      id = R.id.maxbw_wrapper;
      TextInputLayout maxbwWrapper = rootView.findViewById(id);
      if (maxbwWrapper == null) {
        break missingId;
      }

      id = R.id.mode_label;
      AppCompatTextView modeLabel = rootView.findViewById(id);
      if (modeLabel == null) {
        break missingId;
      }

      id = R.id.mode_spinner;
      AppCompatSpinner modeSpinner = rootView.findViewById(id);
      if (modeSpinner == null) {
        break missingId;
      }

      id = R.id.mode_wrapper;
      RelativeLayout modeWrapper = rootView.findViewById(id);
      if (modeWrapper == null) {
        break missingId;
      }

      id = R.id.name_wrapper;
      TextInputLayout nameWrapper = rootView.findViewById(id);
      if (nameWrapper == null) {
        break missingId;
      }

      id = R.id.passphrase_wrapper;
      TextInputLayout passphraseWrapper = rootView.findViewById(id);
      if (passphraseWrapper == null) {
        break missingId;
      }

      id = R.id.password_wrapper;
      TextInputLayout passwordWrapper = rootView.findViewById(id);
      if (passwordWrapper == null) {
        break missingId;
      }

      id = R.id.pbkeylen_label;
      AppCompatTextView pbkeylenLabel = rootView.findViewById(id);
      if (pbkeylenLabel == null) {
        break missingId;
      }

      id = R.id.pbkeylen_spinner;
      AppCompatSpinner pbkeylenSpinner = rootView.findViewById(id);
      if (pbkeylenSpinner == null) {
        break missingId;
      }

      id = R.id.pbkeylen_wrapper;
      RelativeLayout pbkeylenWrapper = rootView.findViewById(id);
      if (pbkeylenWrapper == null) {
        break missingId;
      }

      id = R.id.retransmitalgo_label;
      AppCompatTextView retransmitalgoLabel = rootView.findViewById(id);
      if (retransmitalgoLabel == null) {
        break missingId;
      }

      id = R.id.retransmitalgo_spinner;
      AppCompatSpinner retransmitalgoSpinner = rootView.findViewById(id);
      if (retransmitalgoSpinner == null) {
        break missingId;
      }

      id = R.id.retransmitalgo_wrapper;
      RelativeLayout retransmitalgoWrapper = rootView.findViewById(id);
      if (retransmitalgoWrapper == null) {
        break missingId;
      }

      id = R.id.rist_tutorial_link;
      AppCompatTextView ristTutorialLink = rootView.findViewById(id);
      if (ristTutorialLink == null) {
        break missingId;
      }

      id = R.id.ristprofile_hint;
      MaterialTextView ristprofileHint = rootView.findViewById(id);
      if (ristprofileHint == null) {
        break missingId;
      }

      id = R.id.ristprofile_label;
      AppCompatTextView ristprofileLabel = rootView.findViewById(id);
      if (ristprofileLabel == null) {
        break missingId;
      }

      id = R.id.ristprofile_spinner;
      AppCompatSpinner ristprofileSpinner = rootView.findViewById(id);
      if (ristprofileSpinner == null) {
        break missingId;
      }

      id = R.id.ristprofile_wrapper;
      RelativeLayout ristprofileWrapper = rootView.findViewById(id);
      if (ristprofileWrapper == null) {
        break missingId;
      }

      id = R.id.save_button;
      AppCompatButton saveButton = rootView.findViewById(id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.srt_mode_hint;
      MaterialTextView srtModeHint = rootView.findViewById(id);
      if (srtModeHint == null) {
        break missingId;
      }

      id = R.id.srt_mode_label;
      AppCompatTextView srtModeLabel = rootView.findViewById(id);
      if (srtModeLabel == null) {
        break missingId;
      }

      id = R.id.srt_mode_spinner;
      AppCompatSpinner srtModeSpinner = rootView.findViewById(id);
      if (srtModeSpinner == null) {
        break missingId;
      }

      id = R.id.srt_mode_wrapper;
      RelativeLayout srtModeWrapper = rootView.findViewById(id);
      if (srtModeWrapper == null) {
        break missingId;
      }

      id = R.id.streamid_wrapper;
      TextInputLayout streamidWrapper = rootView.findViewById(id);
      if (streamidWrapper == null) {
        break missingId;
      }

      id = R.id.tutorial_link;
      AppCompatTextView tutorialLink = rootView.findViewById(id);
      if (tutorialLink == null) {
        break missingId;
      }

      id = R.id.url_wrapper;
      TextInputLayout urlWrapper = rootView.findViewById(id);
      if (urlWrapper == null) {
        break missingId;
      }

      id = R.id.username_wrapper;
      TextInputLayout usernameWrapper = rootView.findViewById(id);
      if (usernameWrapper == null) {
        break missingId;
      }

      // This is the last lookup, so reaching the return below means every earlier check passed.
      id = R.id.wizard_hint;
      MaterialTextView wizardHint = rootView.findViewById(id);
      if (wizardHint == null) {
        break missingId;
      }

      // The root is cast only after all lookups succeed. A rootView that holds the right ids but
      // is not a ScrollView fails here with ClassCastException. The arguments follow the
      // constructor's parameter order one for one.
      return new WizardBinding((ScrollView) rootView, buffering, bufferingWrapper, cancelButton,
          cdnLabel, cdnSpinner, cdnWrapper, connLatency, connMaxbw, connName, connPassphrase,
          connPassword, connStreamid, connUri, connUsername, dialogButtonsWrapper, docsLink, ipList,
          latencyHint, latencyWrapper, linksWrapper, maxbwHint, maxbwWrapper, modeLabel,
          modeSpinner, modeWrapper, nameWrapper, passphraseWrapper, passwordWrapper, pbkeylenLabel,
          pbkeylenSpinner, pbkeylenWrapper, retransmitalgoLabel, retransmitalgoSpinner,
          retransmitalgoWrapper, ristTutorialLink, ristprofileHint, ristprofileLabel,
          ristprofileSpinner, ristprofileWrapper, saveButton, srtModeHint, srtModeLabel,
          srtModeSpinner, srtModeWrapper, streamidWrapper, tutorialLink, urlWrapper,
          usernameWrapper, wizardHint);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name for the message, and throws Resources.NotFoundException if these
    // resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as an unchecked NullPointerException, so callers are not forced to
    // catch it. The layout's ids and the lookups above must be changed together.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
