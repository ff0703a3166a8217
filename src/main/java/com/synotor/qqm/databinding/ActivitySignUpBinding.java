/*
 * Holds direct references to the views of an inflated screen so callers can reach them through
 * fields instead of repeated lookups. The static inflate method builds the card collection
 * layout's view tree and finds each required child by id in a fixed order. It passes the found
 * views to the second constructor, and any absent view aborts inflation with an exception naming
 * the missing id. The two constructors fill the same final fields from different view sets, and
 * classId records which one ran. A caller must therefore check classId before assuming which kind
 * of view a field holds.
 */
package com.synotor.qqm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldazo.quemquersermilionario.millonario.lite.R;

import com.aldazo.quemquersermilionario.lib.views.extended.FixedRecyclerView;

/**
 * Implementing ViewBinding lets generic code obtain the root through getRoot. Every field is final
 * and is set exactly once by whichever constructor runs.
 */
public final class ActivitySignUpBinding implements ViewBinding {

    // Tells which constructor built this binding: 0 for the sign-up views, 1 for the card collection views.
    public final int classId;

    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final ImageButton backButton;

    @NonNull
    public final Guideline bottomImageViewGuideline;

    /**
     * The field is typed as a plain View so that the second constructor can store a ProgressBar
     * here. Sign-up code must cast it back to EditText to read its text.
     */
    @NonNull
    public final View confirmPasswordEditText;

    /**
     * When classId is 1, this field holds the progress bar's surrounding ConstraintLayout rather
     * than an input field.
     */
    @NonNull
    public final View emailEditText;

    @NonNull
    public final AppCompatTextView emptyTermsAndConditionsTextView;

    @NonNull
    public final Guideline leftMarginGuideline;

    /**
     * The field is declared as TextView because both the sign-up EditText and the card collection
     * AppCompatTextView share that base class.
     */
    @NonNull
    public final TextView nameEditText;

    /**
     * When classId is 1, this field holds the top bar TableRow, which is why its type is widened
     * to View.
     */
    @NonNull
    public final View passwordEditText;

    @NonNull
    public final AppCompatTextView screenTitleTextView;

    /**
     * When classId is 1, this field holds the user badge ImageView, so it cannot be treated as a
     * button without checking classId.
     */
    @NonNull
    public final View signUpButton;

    /**
     * TextView is the common base of AppCompatCheckBox and AppCompatTextView, so either screen's
     * view fits here.
     */
    @NonNull
    public final TextView termsAndConditionsCheckBox;

    @NonNull
    public final AppCompatTextView termsAndConditionsTextView;

    /**
     * The field is widened to View because the second constructor stores the FixedRecyclerView
     * grid here, not a Guideline.
     */
    @NonNull
    public final View topImageViewGuideline;

    /**
     * Stores the sign-up screen's views under their matching field names and marks the binding
     * with classId 0.
     */
    public ActivitySignUpBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton backButton,
            @NonNull Guideline bottomImageViewGuideline, @NonNull EditText confirmPasswordEditText,
            @NonNull EditText emailEditText, @NonNull AppCompatTextView emptyTermsAndConditionsTextView,
            @NonNull Guideline leftMarginGuideline, @NonNull EditText nameEditText,
            @NonNull EditText passwordEditText, @NonNull AppCompatTextView screenTitleTextView,
            @NonNull AppCompatButton signUpButton, @NonNull AppCompatCheckBox termsAndConditionsCheckBox,
            @NonNull AppCompatTextView termsAndConditionsTextView, @NonNull Guideline topImageViewGuideline) {
        this.classId = 0;
        this.rootView = rootView;
        this.backButton = backButton;
        this.bottomImageViewGuideline = bottomImageViewGuideline;
        this.confirmPasswordEditText = confirmPasswordEditText;
        this.emailEditText = emailEditText;
        this.emptyTermsAndConditionsTextView = emptyTermsAndConditionsTextView;
        this.leftMarginGuideline = leftMarginGuideline;
        this.nameEditText = nameEditText;
        this.passwordEditText = passwordEditText;
        this.screenTitleTextView = screenTitleTextView;
        this.signUpButton = signUpButton;
        this.termsAndConditionsCheckBox = termsAndConditionsCheckBox;
        this.termsAndConditionsTextView = termsAndConditionsTextView;
        this.topImageViewGuideline = topImageViewGuideline;
    }

    /**
     * Reuses the sign-up-named fields for card collection views. For example, the grid lands in
     * topImageViewGuideline, the progress bar in confirmPasswordEditText, and the badge image in
     * signUpButton. Each view is only reachable through a field whose declared type it extends.
     */
    public ActivitySignUpBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppCompatTextView avatarPercentageTextView, @NonNull ImageButton backButton,
            @NonNull Guideline cardCollectionLeftMarginGuideline,
            @NonNull Guideline cardCollectionRightMarginGuideline,
            @NonNull AppCompatTextView cardCollectionTitleTextView, @NonNull FixedRecyclerView cardsGridView,
            @NonNull ProgressBar cardsProgressBarView, @NonNull AppCompatTextView completeCollectionInfoTextView,
            @NonNull ConstraintLayout progressBarContainerContainer, @NonNull AppCompatTextView screenTitleTextView,
            @NonNull TableRow topBarContainer, @NonNull ImageView userCurrentBadgeImageView,
            @NonNull AppCompatTextView userCurrentBadgeTextView) {
        // A classId of 1 tells readers that the field names no longer describe the views they
        // hold.
        this.classId = 1;
        this.rootView = rootView;
        this.emptyTermsAndConditionsTextView = avatarPercentageTextView;
        this.backButton = backButton;
        this.bottomImageViewGuideline = cardCollectionLeftMarginGuideline;
        // The right margin guideline goes into leftMarginGuideline, while the left one went into
        // bottomImageViewGuideline.
        this.leftMarginGuideline = cardCollectionRightMarginGuideline;
        this.screenTitleTextView = cardCollectionTitleTextView;
        this.topImageViewGuideline = cardsGridView;
        this.confirmPasswordEditText = cardsProgressBarView;
        this.termsAndConditionsTextView = completeCollectionInfoTextView;
        this.emailEditText = progressBarContainerContainer;
        // The layout's screen title view is stored in nameEditText, while screenTitleTextView
        // holds the card collection title.
        this.nameEditText = screenTitleTextView;
        this.passwordEditText = topBarContainer;
        this.signUpButton = userCurrentBadgeImageView;
        this.termsAndConditionsCheckBox = userCurrentBadgeTextView;
    }

    @Override
    @NonNull
    public final View getRoot() {
        // For a binding made by inflate, this returns the same view the inflater produced, so it
        // has no parent until the caller attaches it.
        return rootView;
    }

    @NonNull
    public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing a null parent with attachToRoot false returns the layout's own root, detached.
        // Root layout parameters are not resolved against any parent.
        View rootView = inflater.inflate(R.layout.activity_card_collection, null, false);
        // Holds the id currently being looked up. After a break, it identifies which view was
        // missing.
        int id;
        // The normal path returns from inside this labeled block. Control leaves it only through a
        // break, which always means a lookup returned null.
        missingId:
        {
            // Lookups run in this fixed order, and the first missing view ends the search, so
            // later ids are never tried. A view that exists under this id but is not an
            // AppCompatTextView fails the cast with ClassCastException instead.
            id = R.id.avatarPercentageTextView;
            AppCompatTextView avatarPercentageTextView = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
            if (avatarPercentageTextView == null) {
                break missingId;
            }

            id = R.id.backButton;
            ImageButton backButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            // Like every lookup in this block, this one must succeed for inflate to return. The
            // layout therefore needs this id somewhere among the root's descendants.
            id = R.id.cardCollectionBottomViewGuideline;
            Guideline cardCollectionBottomViewGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
            if (cardCollectionBottomViewGuideline == null) {
                break missingId;
            }

            id = R.id.cardCollectionContainer;
            LinearLayout cardCollectionContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (cardCollectionContainer == null) {
                break missingId;
            }

            id = R.id.cardCollectionLeftMarginGuideline;
            Guideline cardCollectionLeftMarginGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
            if (cardCollectionLeftMarginGuideline == null) {
                break missingId;
            }

            id = R.id.cardCollectionRightMarginGuideline;
            Guideline cardCollectionRightMarginGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
            if (cardCollectionRightMarginGuideline == null) {
                break missingId;
            }

            id = R.id.cardCollectionTitleTextView;
            AppCompatTextView cardCollectionTitleTextView = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
            if (cardCollectionTitleTextView == null) {
                break missingId;
            }

            id = R.id.cardsGridView;
            // The grid's cast requires the view with this id to be a FixedRecyclerView or a
            // subclass of it.
            FixedRecyclerView cardsGridView = (FixedRecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (cardsGridView == null) {
                break missingId;
            }

            id = R.id.cardsProgressBarView;
            ProgressBar cardsProgressBarView = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (cardsProgressBarView == null) {
                break missingId;
            }

            id = R.id.completeCollectionInfoTextView;
            AppCompatTextView completeCollectionInfoTextView = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
            if (completeCollectionInfoTextView == null) {
                break missingId;
            }

            id = R.id.contentContainer;
            ConstraintLayout contentContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
            if (contentContainer == null) {
                break missingId;
            }

            id = R.id.currentGoldContainer;
            LinearLayout currentGoldContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (currentGoldContainer == null) {
                break missingId;
            }

            id = R.id.infoContainer;
            // Both infoContainer and topBarContainer must be TableRow instances for their casts to
            // succeed.
            TableRow infoContainer = (TableRow) ViewBindings.findChildViewById(rootView, id);
            if (infoContainer == null) {
                break missingId;
            }

            id = R.id.leftMarginGuideline;
            Guideline leftMarginGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
            if (leftMarginGuideline == null) {
                break missingId;
            }

            id = R.id.progressBarContainerContainer;
            ConstraintLayout progressBarContainerContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
            if (progressBarContainerContainer == null) {
                break missingId;
            }

            id = R.id.rightMarginGuideline;
            Guideline rightMarginGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
            if (rightMarginGuideline == null) {
                break missingId;
            }

            id = R.id.screenTitleTextView;
            AppCompatTextView screenTitleTextView = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
            if (screenTitleTextView == null) {
                break missingId;
            }

            id = R.id.topBarContainer;
            TableRow topBarContainer = (TableRow) ViewBindings.findChildViewById(rootView, id);
            if (topBarContainer == null) {
                break missingId;
            }

            id = R.id.userCurrentBadgeImageView;
            ImageView userCurrentBadgeImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (userCurrentBadgeImageView == null) {
                break missingId;
            }

            id = R.id.userCurrentBadgeTextView;
            AppCompatTextView userCurrentBadgeTextView = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
            if (userCurrentBadgeTextView == null) {
                break missingId;
            }

            // The root cast assumes the layout's top element is a ConstraintLayout. The arguments
            // follow the second constructor's parameter order exactly, since its parameters are
            // matched by position and not by name.
            return new ActivitySignUpBinding((ConstraintLayout) rootView, avatarPercentageTextView,
                    backButton, cardCollectionLeftMarginGuideline, cardCollectionRightMarginGuideline,
                    cardCollectionTitleTextView, cardsGridView, cardsProgressBarView,
                    completeCollectionInfoTextView, progressBarContainerContainer, screenTitleTextView,
                    topBarContainer, userCurrentBadgeImageView, userCurrentBadgeTextView);
        }
        // getResourceName returns the name in package:type/entry form. For example, if backButton
        // was missing, the name would end in id/backButton.
        String missingId = rootView.getResources().getResourceName(id);
        // The failure is raised as an unchecked NullPointerException, so callers are not forced to
        // catch it.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
