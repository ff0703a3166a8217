/*
 * Groups the views of one inflated screen so callers can reach them through typed final fields
 * instead of repeated lookups. The static inflate method inflates a layout, looks up each required
 * child by ID in a fixed order, and throws a NullPointerException naming the first ID it cannot
 * find. When every lookup succeeds it passes the views by position to the first constructor, which
 * records classId 1. A second constructor fills the same fields by name from a different set of
 * view classes and records classId 0. Fields whose concrete class differs between the two
 * constructors are declared with a broader type such as View or ViewGroup.
 */
package com.synotor.qqm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.aldazo.quemquersermilionario.millonario.lite.R;
import com.synotor.qqm.views.extended.FullHeightGridView;

import pt.synotor.walkmebase.views.extended.LetterImageView;

/**
 * Implements the single getRoot method of ViewBinding; every field is final, so a binding points
 * at the same views for its whole life, although the views themselves stay mutable.
 */
public final class ActivityStoreBinding implements ViewBinding {
  // Tells which constructor built this binding: 1 for the one used by inflate, 0 for the other.
  public final int classId;

  /**
   * Root of the layout; inflate casts the inflated view to ConstraintLayout, so a layout whose
   * root has another class fails there with a ClassCastException.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * The same ImageButton in both constructors; inflate fills it from the view with ID backButton,
   * which is the first lookup it makes.
   */
  @NonNull
  public final ImageButton backButton;

  /**
   * inflate fills this with the view found under ID freeGoldAmount, because the first constructor
   * takes its arguments by position, not by name.
   */
  @NonNull
  public final AppCompatTextView becomePremiumBadgeLabelTextView;

  /**
   * From inflate this is the AppCompatButton with ID multiplayerGamesButton; the other constructor
   * stores the button passed under this name.
   */
  @NonNull
  public final AppCompatButton becomePremiumButton;

  /**
   * Declared as ViewGroup because inflate supplies the LinearLayout with ID userTotalGoldContainer
   * while the other constructor takes a RelativeLayout; a cast to either class holds only for
   * bindings with the matching classId.
   */
  @NonNull
  public final ViewGroup becomePremiumContainer;

  /**
   * From inflate: the ImageView with ID player1CrownWinnerImageView.
   */
  @NonNull
  public final ImageView becomePremiumGoldBonusIconContainer;

  /**
   * From inflate: the text view with ID gameResultTextView.
   */
  @NonNull
  public final AppCompatTextView becomePremiumGoldBonusLabelTextView;

  /**
   * From inflate: the text view with ID player1GoldWonTextView.
   */
  @NonNull
  public final AppCompatTextView becomePremiumPromoImageView;

  /**
   * From inflate: the text view with ID player1NameTextView.
   */
  @NonNull
  public final AppCompatTextView becomePremiumTitleTextView;

  /**
   * From inflate: the ImageView with ID player1GoldWonImageView.
   */
  @NonNull
  public final ImageView checkBecomePremiumImageView;

  /**
   * From inflate: the ImageView with ID player2CrownWinnerImageView.
   */
  @NonNull
  public final ImageView checkRemoveAdsImageView;

  /**
   * From inflate: the ImageView with ID userTotalGoldImageView; the field named
   * userTotalGoldImageView gets a Guideline instead.
   */
  @NonNull
  public final ImageView checkStarterPackImageView;

  /**
   * Despite the shared name, inflate stores here the view with ID player1TotalPointsTextView; the
   * view with ID freeGoldAmount goes to becomePremiumBadgeLabelTextView.
   */
  @NonNull
  public final AppCompatTextView freeGoldAmount;

  /**
   * From inflate: the ImageView with ID videoImageView.
   */
  @NonNull
  public final ImageView goldImageView;

  /**
   * From inflate: the text view with ID player2NameTextView.
   */
  @NonNull
  public final AppCompatTextView goldStoreSentence3TextView;

  /**
   * Declared as View because inflate passes the Guideline with ID watchVideoTopGuideline and the
   * other constructor a FullHeightGridView; casting to FullHeightGridView throws
   * ClassCastException on a binding whose classId is 1.
   */
  @NonNull
  public final View inappGridView;

  /**
   * From inflate: the text view with ID player2TotalPointsTextView.
   */
  @NonNull
  public final AppCompatTextView noAdsIconContainer;

  /**
   * From inflate: the AppCompatTextView with ID screenTitleTextView; the field named
   * screenTitleTextView gets the LinearLayout player1Container instead.
   */
  @NonNull
  public final AppCompatTextView noAdsStarterPackIconContainer;

  /**
   * From inflate: the AppCompatTextView with ID userTotalGoldTextView.
   */
  @NonNull
  public final AppCompatTextView noAdsbecomePremiumIconContainer;

  /**
   * From inflate: the text view with ID watchVideoTextView.
   */
  @NonNull
  public final AppCompatTextView notificationVideosAvailableTextView;

  /**
   * Declared as View because inflate passes the Guideline with ID historyButtonRightGuideline and
   * the other constructor an AppCompatTextView.
   */
  @NonNull
  public final View popupMessageTextView;

  /**
   * From inflate: the AppCompatButton with ID openChatButton.
   */
  @NonNull
  public final AppCompatButton removeAdsButton;

  /**
   * From inflate: the plain View with ID usersBackground; from the other constructor: a
   * RelativeLayout.
   */
  @NonNull
  public final View removeAdsContainer;

  /**
   * From inflate: the Guideline with ID leftMarginGuideline; from the other constructor: an
   * AppCompatTextView, hence the View type.
   */
  @NonNull
  public final View removeAdsTitleTextView;

  /**
   * From inflate: the LinearLayout with ID player1Container; from the other constructor: an
   * AppCompatTextView. Text calls need a cast that holds only when classId is 0.
   */
  @NonNull
  public final View screenTitleTextView;

  /**
   * From inflate: the AppCompatButton with ID playButton.
   */
  @NonNull
  public final AppCompatButton starterPackButton;

  /**
   * From inflate: the Guideline with ID usersContainerTopGuideline; from the other constructor: a
   * RelativeLayout.
   */
  @NonNull
  public final View starterPackContainer;

  /**
   * From inflate: the AppCompatButton with ID viewGameButton; from the other constructor: a
   * RelativeLayout.
   */
  @NonNull
  public final View starterPackContentContainer;

  /**
   * From inflate: the LottieAnimationView with ID backgroundAnimationView, which fits the
   * ImageView type because LottieAnimationView descends from ImageView; from the other
   * constructor: a plain ImageView.
   */
  @NonNull
  public final ImageView starterPackGoldBonusIconContainer;

  /**
   * From inflate: the LinearLayout with ID player1GoldWonContainer; from the other constructor: an
   * AppCompatTextView.
   */
  @NonNull
  public final View starterPackGoldBonusLabelTextView;

  /**
   * From inflate: the LetterImageView with ID player1ImageView; from the other constructor: an
   * AppCompatTextView.
   */
  @NonNull
  public final View starterPackPromoImageView;

  /**
   * From inflate: the LinearLayout with ID player2Container; from the other constructor: an
   * AppCompatTextView.
   */
  @NonNull
  public final View starterPackTitleTextView;

  /**
   * From inflate: the Guideline with ID historyButtonBottomGuideline, while the ImageView looked
   * up under ID userTotalGoldImageView goes to checkStarterPackImageView; from the other
   * constructor: an ImageView.
   */
  @NonNull
  public final View userTotalGoldImageView;

  /**
   * From inflate: the LetterImageView with ID player2ImageView; from the other constructor: an
   * AppCompatTextView.
   */
  @NonNull
  public final View userTotalGoldTextView;

  /**
   * From inflate: the Guideline with ID rightMarginGuideline; from the other constructor: an
   * AppCompatTextView.
   */
  @NonNull
  public final View videoAdsStillAvailableTextView;

  /**
   * A ViewGroup because inflate passes a ConstraintLayout and the other constructor a TableRow.
   * Only this field and backButton receive, from inflate, the view looked up under their own ID.
   */
  @NonNull
  public final ViewGroup watchVideoButton;

  /**
   * From inflate: the Guideline with ID watchVideoBottomGuideline; from the other constructor: a
   * RelativeLayout.
   */
  @NonNull
  public final View watchVideoContainer;

  public ActivityStoreBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton backButton,
      @NonNull LottieAnimationView starterPackGoldBonusIconContainer,
      @NonNull AppCompatTextView becomePremiumBadgeLabelTextView,
      @NonNull AppCompatTextView becomePremiumGoldBonusLabelTextView,
      @NonNull Guideline userTotalGoldImageView, @NonNull Guideline popupMessageTextView,
      @NonNull Guideline removeAdsTitleTextView, @NonNull AppCompatButton becomePremiumButton,
      @NonNull AppCompatButton removeAdsButton, @NonNull AppCompatButton starterPackButton,
      @NonNull LinearLayout screenTitleTextView,
      @NonNull ImageView becomePremiumGoldBonusIconContainer,
      @NonNull LinearLayout starterPackGoldBonusLabelTextView,
      @NonNull ImageView checkBecomePremiumImageView,
      @NonNull AppCompatTextView becomePremiumPromoImageView,
      @NonNull LetterImageView starterPackPromoImageView,
      @NonNull AppCompatTextView becomePremiumTitleTextView,
      @NonNull AppCompatTextView freeGoldAmount, @NonNull LinearLayout starterPackTitleTextView,
      @NonNull ImageView checkRemoveAdsImageView, @NonNull LetterImageView userTotalGoldTextView,
      @NonNull AppCompatTextView goldStoreSentence3TextView,
      @NonNull AppCompatTextView noAdsIconContainer,
      @NonNull Guideline videoAdsStillAvailableTextView,
      @NonNull AppCompatTextView noAdsStarterPackIconContainer,
      @NonNull LinearLayout becomePremiumContainer, @NonNull ImageView checkStarterPackImageView,
      @NonNull AppCompatTextView noAdsbecomePremiumIconContainer, @NonNull View removeAdsContainer,
      @NonNull Guideline starterPackContainer, @NonNull ImageView goldImageView,
      @NonNull AppCompatButton starterPackContentContainer,
      @NonNull Guideline watchVideoContainer, @NonNull ConstraintLayout watchVideoButton,
      @NonNull AppCompatTextView notificationVideosAvailableTextView,
      @NonNull Guideline inappGridView) {
    this.classId = 1;
    this.rootView = rootView;
    this.backButton = backButton;
    // The assignment order follows the parameters, not the field declarations; every field is
    // final, so each must be assigned exactly once here or the class does not compile.
    this.starterPackGoldBonusIconContainer = starterPackGoldBonusIconContainer;
    this.becomePremiumBadgeLabelTextView = becomePremiumBadgeLabelTextView;
    this.becomePremiumGoldBonusLabelTextView = becomePremiumGoldBonusLabelTextView;
    this.userTotalGoldImageView = userTotalGoldImageView;
    this.popupMessageTextView = popupMessageTextView;
    this.removeAdsTitleTextView = removeAdsTitleTextView;
    this.becomePremiumButton = becomePremiumButton;
    this.removeAdsButton = removeAdsButton;
    this.starterPackButton = starterPackButton;
    this.screenTitleTextView = screenTitleTextView;
    this.becomePremiumGoldBonusIconContainer = becomePremiumGoldBonusIconContainer;
    this.starterPackGoldBonusLabelTextView = starterPackGoldBonusLabelTextView;
    this.checkBecomePremiumImageView = checkBecomePremiumImageView;
    this.becomePremiumPromoImageView = becomePremiumPromoImageView;
    this.starterPackPromoImageView = starterPackPromoImageView;
    this.becomePremiumTitleTextView = becomePremiumTitleTextView;
    this.freeGoldAmount = freeGoldAmount;
    this.starterPackTitleTextView = starterPackTitleTextView;
    this.checkRemoveAdsImageView = checkRemoveAdsImageView;
    this.userTotalGoldTextView = userTotalGoldTextView;
    this.goldStoreSentence3TextView = goldStoreSentence3TextView;
    this.noAdsIconContainer = noAdsIconContainer;
    this.videoAdsStillAvailableTextView = videoAdsStillAvailableTextView;
    this.noAdsStarterPackIconContainer = noAdsStarterPackIconContainer;
    this.becomePremiumContainer = becomePremiumContainer;
    this.checkStarterPackImageView = checkStarterPackImageView;
    this.noAdsbecomePremiumIconContainer = noAdsbecomePremiumIconContainer;
    this.removeAdsContainer = removeAdsContainer;
    this.starterPackContainer = starterPackContainer;
    this.goldImageView = goldImageView;
    this.starterPackContentContainer = starterPackContentContainer;
    this.watchVideoContainer = watchVideoContainer;
    this.watchVideoButton = watchVideoButton;
    this.notificationVideosAvailableTextView = notificationVideosAvailableTextView;
    this.inappGridView = inappGridView;
  }

  /**
   * Returns the view stored as rootView; for a binding made by inflate this is the inflated layout
   * itself, which has no parent yet.
   */
  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  /**
   * Returns a binding only when every required child exists; otherwise the first missing ID ends
   * the search with a NullPointerException. Each call inflates fresh views, so two bindings from
   * two calls share no views.
   */
  @NonNull
  public static ActivityStoreBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToRoot false returns the layout root unattached, and with no parent
    // the root element's layout_ attributes are not turned into LayoutParams.
    View view = inflater.inflate(R.layout.activity_multiplayer_final, null, false);
      // id always holds the ID of the lookup in progress, so when a lookup returns null and
      // control drops out of the nested ifs, it names that view. For example, if backButton is
      // found but backgroundAnimationView is not, id is left at R.id.backgroundAnimationView.
      int id = R.id.backButton;
      // findChildViewById searches the descendants of view, not view itself, and returns null when
      // nothing matches. Its result is cast to the declared type on assignment, so a view of
      // another class with this ID throws ClassCastException rather than giving null.
      ImageButton backButton = ViewBindings.findChildViewById(view, R.id.backButton);
      if (backButton != null) {
        id = R.id.backgroundAnimationView;
        // Each level below repeats the same step: set id, look up, and go deeper only on success.
        // Because of this order, when several views are missing only the first in this sequence is
        // reported.
        LottieAnimationView backgroundAnimationView = ViewBindings.findChildViewById(
      view, R.id.backgroundAnimationView);
        if (backgroundAnimationView != null) {
          id = R.id.bottomButtonsBottomGuideline;
          Guideline bottomButtonsBottomGuideline = ViewBindings.findChildViewById(
      view, R.id.bottomButtonsBottomGuideline);
          if (bottomButtonsBottomGuideline != null) {
            id = R.id.bottomButtonsTopGuideline;
            Guideline bottomButtonsTopGuideline = ViewBindings.findChildViewById(
      view, R.id.bottomButtonsTopGuideline);
            if (bottomButtonsTopGuideline != null) {
              id = R.id.buttonsTopGuideline;
              Guideline buttonsTopGuideline = ViewBindings.findChildViewById(
      view, R.id.buttonsTopGuideline);
              if (buttonsTopGuideline != null) {
                id = R.id.contentContainer;
                ConstraintLayout contentContainer = ViewBindings.findChildViewById(
      view, R.id.contentContainer);
                if (contentContainer != null) {
                  id = R.id.freeGoldAmount;
                  AppCompatTextView freeGoldAmount = ViewBindings.findChildViewById(
      view, R.id.freeGoldAmount);
                  if (freeGoldAmount != null) {
                    id = R.id.gameResultTextView;
                    AppCompatTextView gameResultTextView = ViewBindings.findChildViewById(
      view, R.id.gameResultTextView);
                    if (gameResultTextView != null) {
                      id = R.id.goldImageView;
                      ImageView goldImageView = ViewBindings.findChildViewById(view, R.id.goldImageView);
                      if (goldImageView != null) {
                        id = R.id.goldToDoubleContainer;
                        LinearLayout goldToDoubleContainer = ViewBindings.findChildViewById(
      view, R.id.goldToDoubleContainer);
                        if (goldToDoubleContainer != null) {
                          id = R.id.historyButtonBottomGuideline;
                          Guideline historyButtonBottomGuideline = ViewBindings.findChildViewById(
      view, R.id.historyButtonBottomGuideline);
                          if (historyButtonBottomGuideline != null) {
                            id = R.id.historyButtonLeftGuideline;
                            Guideline historyButtonLeftGuideline = ViewBindings.findChildViewById(
      view, R.id.historyButtonLeftGuideline);
                            if (historyButtonLeftGuideline != null) {
                              id = R.id.historyButtonRightGuideline;
                              Guideline historyButtonRightGuideline = ViewBindings.findChildViewById(
      view, R.id.historyButtonRightGuideline);
                              if (historyButtonRightGuideline != null) {
                                id = R.id.leftMarginGuideline;
                                Guideline leftMarginGuideline = ViewBindings.findChildViewById(
      view, R.id.leftMarginGuideline);
                                if (leftMarginGuideline != null) {
                                  id = R.id.multiplayerGamesButton;
                                  AppCompatButton multiplayerGamesButton = ViewBindings.findChildViewById(
      view, R.id.multiplayerGamesButton);
                                  if (multiplayerGamesButton != null) {
                                    id = R.id.openChatButton;
                                    AppCompatButton openChatButton = ViewBindings.findChildViewById(
      view, R.id.openChatButton);
                                    if (openChatButton != null) {
                                      id = R.id.playButton;
                                      AppCompatButton playButton = ViewBindings.findChildViewById(
      view, R.id.playButton);
                                      if (playButton != null) {
                                        id = R.id.player1Container;
                                        LinearLayout player1Container = ViewBindings.findChildViewById(
      view, R.id.player1Container);
                                        if (player1Container != null) {
                                          id = R.id.player1CrownWinnerImageView;
                                          ImageView player1CrownWinnerImageView = ViewBindings.findChildViewById(
      view, R.id.player1CrownWinnerImageView);
                                          if (player1CrownWinnerImageView != null) {
                                            id = R.id.player1GoldWonContainer;
                                            LinearLayout player1GoldWonContainer = ViewBindings.findChildViewById(
      view, R.id.player1GoldWonContainer);
                                            if (player1GoldWonContainer != null) {
                                              id = R.id.player1GoldWonImageView;
                                              ImageView player1GoldWonImageView = ViewBindings.findChildViewById(
      view, R.id.player1GoldWonImageView);
                                              if (player1GoldWonImageView != null) {
                                                id = R.id.player1GoldWonTextView;
                                                AppCompatTextView player1GoldWonTextView = ViewBindings.findChildViewById(
      view, R.id.player1GoldWonTextView);
                                                if (player1GoldWonTextView != null) {
                                                  id = R.id.player1ImageView;
                                                  LetterImageView player1ImageView = ViewBindings.findChildViewById(
      view, R.id.player1ImageView);
                                                  if (player1ImageView != null) {
                                                    id = R.id.player1NameTextView;
                                                    AppCompatTextView player1NameTextView = ViewBindings.findChildViewById(
      view, R.id.player1NameTextView);
                                                    if (player1NameTextView != null) {
                                                      id = R.id.player1TotalPointsTextView;
                                                      AppCompatTextView player1TotalPointsTextView = ViewBindings.findChildViewById(
      view, R.id.player1TotalPointsTextView);
                                                      if (player1TotalPointsTextView != null) {
                                                        id = R.id.player2Container;
                                                        LinearLayout player2Container = ViewBindings.findChildViewById(
      view, R.id.player2Container);
                                                        if (player2Container != null) {
                                                          id = R.id.player2CrownWinnerImageView;
                                                          ImageView player2CrownWinnerImageView = ViewBindings.findChildViewById(
      view, R.id.player2CrownWinnerImageView);
                                                          if (player2CrownWinnerImageView != null) {
                                                            id = R.id.player2ImageView;
                                                            LetterImageView player2ImageView = ViewBindings.findChildViewById(
      view, R.id.player2ImageView);
                                                            if (player2ImageView != null) {
                                                              id = R.id.player2NameTextView;
                                                              AppCompatTextView player2NameTextView = ViewBindings.findChildViewById(
      view, R.id.player2NameTextView);
                                                              if (player2NameTextView != null) {
                                                                id = R.id.player2TotalPointsTextView;
                                                                AppCompatTextView player2TotalPointsTextView = ViewBindings.findChildViewById(
      view, R.id.player2TotalPointsTextView);
                                                                if (player2TotalPointsTextView != null) {
                                                                  id = R.id.rightMarginGuideline;
                                                                  Guideline rightMarginGuideline = ViewBindings.findChildViewById(
      view, R.id.rightMarginGuideline);
                                                                  if (rightMarginGuideline != null) {
                                                                    id = R.id.screenTitleTextView;
                                                                    AppCompatTextView screenTitleTextView = ViewBindings.findChildViewById(
      view, R.id.screenTitleTextView);
                                                                    if (screenTitleTextView != null) {
                                                                      id = R.id.topBarContainer;
                                                                      TableRow topBarContainer = ViewBindings.findChildViewById(
      view, R.id.topBarContainer);
                                                                      if (topBarContainer != null) {
                                                                        id = R.id.userTotalGoldContainer;
                                                                        LinearLayout userTotalGoldContainer = ViewBindings.findChildViewById(
      view, R.id.userTotalGoldContainer);
                                                                        if (userTotalGoldContainer != null) {
                                                                          id = R.id.userTotalGoldImageView;
                                                                          ImageView userTotalGoldImageView = ViewBindings.findChildViewById(
      view, R.id.userTotalGoldImageView);
                                                                          if (userTotalGoldImageView != null) {
                                                                            id = R.id.userTotalGoldTextView;
                                                                            AppCompatTextView userTotalGoldTextView = ViewBindings.findChildViewById(
      view, R.id.userTotalGoldTextView);
                                                                            if (userTotalGoldTextView != null) {
                                                                              id = R.id.usersBackground;
                                                                              View usersBackground = ViewBindings.findChildViewById(
      view, R.id.usersBackground);
                                                                              if (usersBackground != null) {
                                                                                id = R.id.usersContainer;
                                                                                TableRow usersContainer = ViewBindings.findChildViewById(
      view, R.id.usersContainer);
                                                                                if (usersContainer != null) {
                                                                                  id = R.id.usersContainerBottomGuideline;
                                                                                  Guideline usersContainerBottomGuideline = ViewBindings.findChildViewById(
      view, R.id.usersContainerBottomGuideline);
                                                                                  if (usersContainerBottomGuideline != null) {
                                                                                    id = R.id.usersContainerTopGuideline;
                                                                                    Guideline usersContainerTopGuideline = ViewBindings.findChildViewById(
      view, R.id.usersContainerTopGuideline);
                                                                                    if (usersContainerTopGuideline != null) {
                                                                                      id = R.id.videoImageView;
                                                                                      ImageView videoImageView = ViewBindings.findChildViewById(
      view, R.id.videoImageView);
                                                                                      if (videoImageView != null) {
                                                                                        id = R.id.viewGameButton;
                                                                                        AppCompatButton viewGameButton = ViewBindings.findChildViewById(
      view, R.id.viewGameButton);
                                                                                        if (viewGameButton != null) {
                                                                                          id = R.id.watchVideoBottomGuideline;
                                                                                          Guideline watchVideoBottomGuideline = ViewBindings.findChildViewById(
      view, R.id.watchVideoBottomGuideline);
                                                                                          if (watchVideoBottomGuideline != null) {
                                                                                            id = R.id.watchVideoButton;
                                                                                            ConstraintLayout watchVideoButton = ViewBindings.findChildViewById(
      view, R.id.watchVideoButton);
                                                                                            if (watchVideoButton != null) {
                                                                                              id = R.id.watchVideoTextView;
                                                                                              AppCompatTextView watchVideoTextView = ViewBindings.findChildViewById(
      view, R.id.watchVideoTextView);
                                                                                              if (watchVideoTextView != null) {
                                                                                                id = R.id.watchVideoTopGuideline;
                                                                                                Guideline watchVideoTopGuideline = ViewBindings.findChildViewById(
      view, R.id.watchVideoTopGuideline);
                                                                                                if (watchVideoTopGuideline != null) {
                                                                                                  // Arguments match constructor parameters by
                                                                                                  // position, so each view lands in the field at the
                                                                                                  // same place in the list. For example,
                                                                                                  // backgroundAnimationView becomes
                                                                                                  // starterPackGoldBonusIconContainer, and
                                                                                                  // player1TotalPointsTextView becomes freeGoldAmount.
                                                                                                  // Reordering either list changes which field gets
                                                                                                  // which view, and the compiler catches this only
                                                                                                  // where the types disagree.
                                                                                                  return new ActivityStoreBinding((ConstraintLayout) view, backButton,
      backgroundAnimationView, freeGoldAmount, gameResultTextView,
      historyButtonBottomGuideline, historyButtonRightGuideline, leftMarginGuideline,
      multiplayerGamesButton, openChatButton, playButton, player1Container,
      player1CrownWinnerImageView, player1GoldWonContainer, player1GoldWonImageView,
      player1GoldWonTextView, player1ImageView, player1NameTextView,
      player1TotalPointsTextView, player2Container, player2CrownWinnerImageView,
      player2ImageView, player2NameTextView, player2TotalPointsTextView, rightMarginGuideline,
      screenTitleTextView, userTotalGoldContainer, userTotalGoldImageView,
      userTotalGoldTextView, usersBackground, usersContainerTopGuideline, videoImageView,
      viewGameButton, watchVideoBottomGuideline, watchVideoButton, watchVideoTextView,
      watchVideoTopGuideline);
                                                                                                }
                                                                                              }
                                                                                            }
                                                                                          }
                                                                                        }
                                                                                      }
                                                                                    }
                                                                                  }
                                                                                }
                                                                              }
                                                                            }
                                                                          }
                                                                        }
                                                                      }
                                                                    }
                                                                  }
                                                                }
                                                              }
                                                            }
                                                          }
                                                        }
                                                      }
                                                    }
                                                  }
                                                }
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    // Reached only when a lookup returned null. getResourceName turns the integer ID into its full
    // name in package:type/entry form, so a missing goldImageView gives a message ending in
    // id/goldImageView.
    String missingId = view.getResources().getResourceName(id);
    // No partial binding is returned; the exception message carries the resolved ID name for
    // whoever catches or logs it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Fills every field from the parameter with the same name and records classId 0. After rootView,
   * the parameters here are in alphabetical order. Several arguments have classes other than those
   * from inflate, such as RelativeLayout containers and a TableRow for watchVideoButton, which is
   * why those fields use broader declared types.
   */
  public ActivityStoreBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton backButton,
      @NonNull AppCompatTextView becomePremiumBadgeLabelTextView,
      @NonNull AppCompatButton becomePremiumButton,
      @NonNull RelativeLayout becomePremiumContainer,
      @NonNull ImageView becomePremiumGoldBonusIconContainer,
      @NonNull AppCompatTextView becomePremiumGoldBonusLabelTextView,
      @NonNull AppCompatTextView becomePremiumPromoImageView,
      @NonNull AppCompatTextView becomePremiumTitleTextView,
      @NonNull ImageView checkBecomePremiumImageView,
      @NonNull ImageView checkRemoveAdsImageView, @NonNull ImageView checkStarterPackImageView,
      @NonNull AppCompatTextView freeGoldAmount, @NonNull ImageView goldImageView,
      @NonNull AppCompatTextView goldStoreSentence3TextView,
      @NonNull FullHeightGridView inappGridView,
      @NonNull AppCompatTextView noAdsIconContainer,
      @NonNull AppCompatTextView noAdsStarterPackIconContainer,
      @NonNull AppCompatTextView noAdsbecomePremiumIconContainer,
      @NonNull AppCompatTextView notificationVideosAvailableTextView,
      @NonNull AppCompatTextView popupMessageTextView, @NonNull AppCompatButton removeAdsButton,
      @NonNull RelativeLayout removeAdsContainer,
      @NonNull AppCompatTextView removeAdsTitleTextView,
      @NonNull AppCompatTextView screenTitleTextView,
      @NonNull AppCompatButton starterPackButton, @NonNull RelativeLayout starterPackContainer,
      @NonNull RelativeLayout starterPackContentContainer,
      @NonNull ImageView starterPackGoldBonusIconContainer,
      @NonNull AppCompatTextView starterPackGoldBonusLabelTextView,
      @NonNull AppCompatTextView starterPackPromoImageView,
      @NonNull AppCompatTextView starterPackTitleTextView,
      @NonNull ImageView userTotalGoldImageView,
      @NonNull AppCompatTextView userTotalGoldTextView,
      @NonNull AppCompatTextView videoAdsStillAvailableTextView,
      @NonNull TableRow watchVideoButton, @NonNull RelativeLayout watchVideoContainer) {
    this.classId = 0;
    this.rootView = rootView;
    this.backButton = backButton;
    this.becomePremiumBadgeLabelTextView = becomePremiumBadgeLabelTextView;
    this.becomePremiumButton = becomePremiumButton;
    this.becomePremiumContainer = becomePremiumContainer;
    this.becomePremiumGoldBonusIconContainer = becomePremiumGoldBonusIconContainer;
    this.becomePremiumGoldBonusLabelTextView = becomePremiumGoldBonusLabelTextView;
    this.becomePremiumPromoImageView = becomePremiumPromoImageView;
    this.becomePremiumTitleTextView = becomePremiumTitleTextView;
    this.checkBecomePremiumImageView = checkBecomePremiumImageView;
    this.checkRemoveAdsImageView = checkRemoveAdsImageView;
    this.checkStarterPackImageView = checkStarterPackImageView;
    this.freeGoldAmount = freeGoldAmount;
    this.goldImageView = goldImageView;
    this.goldStoreSentence3TextView = goldStoreSentence3TextView;
    // The FullHeightGridView is stored as a plain View, so code that needs its own methods must
    // cast it back, and that cast holds only while classId is 0.
    this.inappGridView = inappGridView;
    this.noAdsIconContainer = noAdsIconContainer;
    this.noAdsStarterPackIconContainer = noAdsStarterPackIconContainer;
    this.noAdsbecomePremiumIconContainer = noAdsbecomePremiumIconContainer;
    this.notificationVideosAvailableTextView = notificationVideosAvailableTextView;
    this.popupMessageTextView = popupMessageTextView;
    this.removeAdsButton = removeAdsButton;
    this.removeAdsContainer = removeAdsContainer;
    this.removeAdsTitleTextView = removeAdsTitleTextView;
    this.screenTitleTextView = screenTitleTextView;
    this.starterPackButton = starterPackButton;
    this.starterPackContainer = starterPackContainer;
    this.starterPackContentContainer = starterPackContentContainer;
    this.starterPackGoldBonusIconContainer = starterPackGoldBonusIconContainer;
    this.starterPackGoldBonusLabelTextView = starterPackGoldBonusLabelTextView;
    this.starterPackPromoImageView = starterPackPromoImageView;
    this.starterPackTitleTextView = starterPackTitleTextView;
    this.userTotalGoldImageView = userTotalGoldImageView;
    this.userTotalGoldTextView = userTotalGoldTextView;
    this.videoAdsStillAvailableTextView = videoAdsStillAvailableTextView;
    // A TableRow fits here because the field is a ViewGroup; the other constructor stores a
    // ConstraintLayout in the same field.
    this.watchVideoButton = watchVideoButton;
    this.watchVideoContainer = watchVideoContainer;
  }
}
