/*
 * Wraps one inflated statistics layout, whose root is a ScrollView, and exposes each required
 * child view as a final public field, so callers reach the views without repeated lookups. A
 * caller either uses inflate, which inflates R.layout.fragment_dialog_stats, optionally adds it to
 * a parent and then hands the root to bind, or calls bind directly on a root it already has. The
 * bind method looks up the views by id in a fixed order and stops at the first one that is
 * missing, throwing with that id's resource name. When every lookup succeeds, bind passes all the
 * views to the private constructor. An instance holds only these view references, and nothing in
 * the class reassigns them after construction.
 */
package app.stats;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.view.BaseImageView;
import com.welvevik.vkfree.ui.view.ColoredButton;
import com.welvevik.vkfree.ui.view.FontRadioButton;
import com.welvevik.vkfree.ui.view.FontTextView;
import com.github.mikephil.charting.charts.LineChart;

/**
 * The private constructor means instances come only from bind, and inflate also ends in bind, so
 * every instance exists only after all of its view lookups have returned non-null.
 */
public final class DialogStatsBinding {
  /**
   * This is the same object as the public scrollView field, because bind derives both from its
   * single rootView argument by casting, so getRoot() == scrollView holds for every instance.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field is assigned exactly once, in the constructor. None is null after bind
   * returns, because bind refuses to build an instance when any lookup yields null.
   */
  @NonNull
  public final FontTextView attachmentsText;

  @NonNull
  public final FontTextView audioCount;

  @NonNull
  public final FontTextView audioText;

  /**
   * Field names are the camelCase form of the layout ids that bind searches for, so btnCheckMat
   * comes from R.id.btn_check_mat. Renaming an id in the layout means changing the matching lookup
   * in bind as well.
   */
  @NonNull
  public final ColoredButton btnCheckMat;

  @NonNull
  public final AppCompatImageView btnLeft;

  @NonNull
  public final ColoredButton btnMatLevel;

  @NonNull
  public final FontRadioButton btnMonth;

  @NonNull
  public final AppCompatImageView btnRight;

  @NonNull
  public final ColoredButton btnShare;

  @NonNull
  public final FontRadioButton btnYear;

  /**
   * The chart type comes from the MPAndroidChart library. This class only holds the reference and
   * configures nothing on it, so callers set up its data and appearance.
   */
  @NonNull
  public final LineChart chart;

  @NonNull
  public final FontTextView dateText;

  @NonNull
  public final FontTextView dialogDuration;

  @NonNull
  public final FontTextView dialogDurationLabel;

  @NonNull
  public final FontTextView dialogStart;

  @NonNull
  public final FontTextView dialogStartLabel;

  @NonNull
  public final FontTextView docsCount;

  @NonNull
  public final FontTextView docsText;

  @NonNull
  public final FontTextView giftsCount;

  @NonNull
  public final FontTextView giftsText;

  @NonNull
  public final FontTextView labelUserName;

  @NonNull
  public final FontTextView labelYou;

  @NonNull
  public final ConstraintLayout layoutMat;

  @NonNull
  public final FontTextView linksCount;

  @NonNull
  public final FontTextView linksText;

  @NonNull
  public final FontTextView loadingText;

  @NonNull
  public final FontTextView marketCount;

  @NonNull
  public final FontTextView marketText;

  @NonNull
  public final FontTextView matPercentage;

  @NonNull
  public final FontTextView matText;

  @NonNull
  public final FontTextView matUser;

  @NonNull
  public final FontTextView matYou;

  @NonNull
  public final FontTextView messagesPercentage;

  @NonNull
  public final FontTextView messagesText;

  @NonNull
  public final FontTextView messagesUser;

  @NonNull
  public final FontTextView messagesYou;

  @NonNull
  public final FontTextView name;

  @NonNull
  public final FontTextView photoCount;

  @NonNull
  public final FontTextView photoText;

  @NonNull
  public final FontTextView postsCount;

  @NonNull
  public final FontTextView postsText;

  /**
   * The four progress bars are looked up consecutively in bind, just before the root is cast to
   * ScrollView.
   */
  @NonNull
  public final ProgressBar progressMat;

  @NonNull
  public final ProgressBar progressMessages;

  @NonNull
  public final ProgressBar progressTotal;

  @NonNull
  public final ProgressBar progressWords;

  /**
   * Unlike every other field, this one is not found by id: bind casts the root itself into it.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final View separator;

  @NonNull
  public final View separator2;

  @NonNull
  public final RadioGroup tabBarRadio;

  @NonNull
  public final FontTextView totalMats;

  @NonNull
  public final FontTextView totalMatsLabel;

  @NonNull
  public final FontTextView totalMessages;

  @NonNull
  public final FontTextView totalMessagesLabel;

  @NonNull
  public final FontTextView totalWords;

  @NonNull
  public final FontTextView totalWordsLabel;

  @NonNull
  public final BaseImageView userAvatar;

  @NonNull
  public final FontTextView videoCount;

  @NonNull
  public final FontTextView videoText;

  @NonNull
  public final View view;

  @NonNull
  public final FontTextView wordsPercentage;

  @NonNull
  public final FontTextView wordsText;

  @NonNull
  public final FontTextView wordsUser;

  @NonNull
  public final FontTextView wordsYou;

  /**
   * Parameters are stored in the order bind passes them. Many of them share the type FontTextView,
   * so swapping two arguments in the call at the end of bind would still compile but put the wrong
   * view in a field. The parameter order here and the argument order there must therefore change
   * together.
   */
  private DialogStatsBinding(@NonNull ScrollView rootView, @NonNull FontTextView attachmentsText,
      @NonNull FontTextView audioCount, @NonNull FontTextView audioText,
      @NonNull ColoredButton btnCheckMat, @NonNull AppCompatImageView btnLeft,
      @NonNull ColoredButton btnMatLevel, @NonNull FontRadioButton btnMonth,
      @NonNull AppCompatImageView btnRight, @NonNull ColoredButton btnShare,
      @NonNull FontRadioButton btnYear, @NonNull LineChart chart, @NonNull FontTextView dateText,
      @NonNull FontTextView dialogDuration, @NonNull FontTextView dialogDurationLabel,
      @NonNull FontTextView dialogStart, @NonNull FontTextView dialogStartLabel,
      @NonNull FontTextView docsCount, @NonNull FontTextView docsText,
      @NonNull FontTextView giftsCount, @NonNull FontTextView giftsText,
      @NonNull FontTextView labelUserName, @NonNull FontTextView labelYou,
      @NonNull ConstraintLayout layoutMat, @NonNull FontTextView linksCount,
      @NonNull FontTextView linksText, @NonNull FontTextView loadingText,
      @NonNull FontTextView marketCount, @NonNull FontTextView marketText,
      @NonNull FontTextView matPercentage, @NonNull FontTextView matText,
      @NonNull FontTextView matUser, @NonNull FontTextView matYou,
      @NonNull FontTextView messagesPercentage, @NonNull FontTextView messagesText,
      @NonNull FontTextView messagesUser, @NonNull FontTextView messagesYou,
      @NonNull FontTextView name, @NonNull FontTextView photoCount,
      @NonNull FontTextView photoText, @NonNull FontTextView postsCount,
      @NonNull FontTextView postsText, @NonNull ProgressBar progressMat,
      @NonNull ProgressBar progressMessages, @NonNull ProgressBar progressTotal,
      @NonNull ProgressBar progressWords, @NonNull ScrollView scrollView, @NonNull View separator,
      @NonNull View separator2, @NonNull RadioGroup tabBarRadio, @NonNull FontTextView totalMats,
      @NonNull FontTextView totalMatsLabel, @NonNull FontTextView totalMessages,
      @NonNull FontTextView totalMessagesLabel, @NonNull FontTextView totalWords,
      @NonNull FontTextView totalWordsLabel, @NonNull BaseImageView userAvatar,
      @NonNull FontTextView videoCount, @NonNull FontTextView videoText, @NonNull View view,
      @NonNull FontTextView wordsPercentage, @NonNull FontTextView wordsText,
      @NonNull FontTextView wordsUser, @NonNull FontTextView wordsYou) {
    this.rootView = rootView;
    this.attachmentsText = attachmentsText;
    this.audioCount = audioCount;
    this.audioText = audioText;
    this.btnCheckMat = btnCheckMat;
    this.btnLeft = btnLeft;
    this.btnMatLevel = btnMatLevel;
    this.btnMonth = btnMonth;
    this.btnRight = btnRight;
    this.btnShare = btnShare;
    this.btnYear = btnYear;
    this.chart = chart;
    this.dateText = dateText;
    this.dialogDuration = dialogDuration;
    this.dialogDurationLabel = dialogDurationLabel;
    this.dialogStart = dialogStart;
    this.dialogStartLabel = dialogStartLabel;
    this.docsCount = docsCount;
    this.docsText = docsText;
    this.giftsCount = giftsCount;
    this.giftsText = giftsText;
    this.labelUserName = labelUserName;
    this.labelYou = labelYou;
    this.layoutMat = layoutMat;
    this.linksCount = linksCount;
    this.linksText = linksText;
    this.loadingText = loadingText;
    this.marketCount = marketCount;
    this.marketText = marketText;
    this.matPercentage = matPercentage;
    this.matText = matText;
    this.matUser = matUser;
    this.matYou = matYou;
    this.messagesPercentage = messagesPercentage;
    this.messagesText = messagesText;
    this.messagesUser = messagesUser;
    this.messagesYou = messagesYou;
    this.name = name;
    this.photoCount = photoCount;
    this.photoText = photoText;
    this.postsCount = postsCount;
    this.postsText = postsText;
    this.progressMat = progressMat;
    this.progressMessages = progressMessages;
    this.progressTotal = progressTotal;
    this.progressWords = progressWords;
    this.scrollView = scrollView;
    this.separator = separator;
    this.separator2 = separator2;
    this.tabBarRadio = tabBarRadio;
    this.totalMats = totalMats;
    this.totalMatsLabel = totalMatsLabel;
    this.totalMessages = totalMessages;
    this.totalMessagesLabel = totalMessagesLabel;
    this.totalWords = totalWords;
    this.totalWordsLabel = totalWordsLabel;
    this.userAvatar = userAvatar;
    this.videoCount = videoCount;
    this.videoText = videoText;
    this.view = view;
    this.wordsPercentage = wordsPercentage;
    this.wordsText = wordsText;
    this.wordsUser = wordsUser;
    this.wordsYou = wordsYou;
  }

  /**
   * Returns the layout root. After inflate with attachToParent true, this is the view that was
   * added to the parent.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * The parent may be null only when attachToParent is false. Otherwise the addView call below
   * throws NullPointerException before any lookup runs.
   */
  @NonNull
  public static DialogStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the layout, so it returns the layout's own
    // root instead of the parent, which bind would then try to cast to ScrollView. The parent
    // still lets the inflater build layout params suited to it.
    View root = inflater.inflate(R.layout.fragment_dialog_stats, parent, false);
    if (attachToParent) {
      // The root is attached before bind runs. If a lookup then fails, the exception leaves the
      // partly usable root already inside the parent.
      parent.addView(root);
    }
    // Lookups run on the new root whether or not it was attached, so both paths produce the same
    // fields.
    return bind(root);
  }

  /**
   * The given view must be the layout's root and must be a ScrollView. Each id below must resolve
   * to a descendant of the declared class, or bind throws.
   */
  @NonNull
  public static DialogStatsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by resource name.
    int id;
    // The labeled block acts as a jump target. Each failed lookup breaks out of it, skipping the
    // return, so control falls to the throw after the block with id still holding the failed id.
    // Checks stop at the first missing view, so when several are missing only the earliest one in
    // this order is reported.
    missingId: {
      id = R.id.attachments_text;
      // findChildViewById is generic and returns whatever view carries the id. If that view exists
      // but has another class, this assignment throws ClassCastException rather than the
      // missing-view exception below.
      FontTextView attachmentsText = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsText == null) {
        break missingId;
      }

      id = R.id.audio_count;
      FontTextView audioCount = ViewBindings.findChildViewById(rootView, id);
      if (audioCount == null) {
        break missingId;
      }

      id = R.id.audio_text;
      FontTextView audioText = ViewBindings.findChildViewById(rootView, id);
      if (audioText == null) {
        break missingId;
      }

      id = R.id.btn_check_mat;
      ColoredButton btnCheckMat = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckMat == null) {
        break missingId;
      }

      id = R.id.btn_left;
      AppCompatImageView btnLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnLeft == null) {
        break missingId;
      }

      id = R.id.btn_mat_level;
      ColoredButton btnMatLevel = ViewBindings.findChildViewById(rootView, id);
      if (btnMatLevel == null) {
        break missingId;
      }

      id = R.id.btn_month;
      FontRadioButton btnMonth = ViewBindings.findChildViewById(rootView, id);
      if (btnMonth == null) {
        break missingId;
      }

      id = R.id.btn_right;
      AppCompatImageView btnRight = ViewBindings.findChildViewById(rootView, id);
      if (btnRight == null) {
        break missingId;
      }

      id = R.id.btn_share;
      ColoredButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btn_year;
      FontRadioButton btnYear = ViewBindings.findChildViewById(rootView, id);
      if (btnYear == null) {
        break missingId;
      }

      id = R.id.chart;
      LineChart chart = ViewBindings.findChildViewById(rootView, id);
      // For example, if the layout has no chart id, this lookup returns null. The break then skips
      // every later lookup, and the thrown message names the chart id rather than any view after
      // it.
      if (chart == null) {
        break missingId;
      }

      id = R.id.date_text;
      FontTextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.dialog_duration;
      FontTextView dialogDuration = ViewBindings.findChildViewById(rootView, id);
      if (dialogDuration == null) {
        break missingId;
      }

      id = R.id.dialog_duration_label;
      FontTextView dialogDurationLabel = ViewBindings.findChildViewById(rootView, id);
      if (dialogDurationLabel == null) {
        break missingId;
      }

      id = R.id.dialog_start;
      FontTextView dialogStart = ViewBindings.findChildViewById(rootView, id);
      if (dialogStart == null) {
        break missingId;
      }

      id = R.id.dialog_start_label;
      FontTextView dialogStartLabel = ViewBindings.findChildViewById(rootView, id);
      if (dialogStartLabel == null) {
        break missingId;
      }

      id = R.id.docs_count;
      FontTextView docsCount = ViewBindings.findChildViewById(rootView, id);
      if (docsCount == null) {
        break missingId;
      }

      id = R.id.docs_text;
      FontTextView docsText = ViewBindings.findChildViewById(rootView, id);
      if (docsText == null) {
        break missingId;
      }

      id = R.id.gifts_count;
      FontTextView giftsCount = ViewBindings.findChildViewById(rootView, id);
      if (giftsCount == null) {
        break missingId;
      }

      id = R.id.gifts_text;
      FontTextView giftsText = ViewBindings.findChildViewById(rootView, id);
      if (giftsText == null) {
        break missingId;
      }

      id = R.id.label_user_name;
      FontTextView labelUserName = ViewBindings.findChildViewById(rootView, id);
      if (labelUserName == null) {
        break missingId;
      }

      id = R.id.label_you;
      FontTextView labelYou = ViewBindings.findChildViewById(rootView, id);
      if (labelYou == null) {
        break missingId;
      }

      id = R.id.layout_mat;
      // A ConstraintLayout field, so callers can show or hide this whole container as one view.
      ConstraintLayout layoutMat = ViewBindings.findChildViewById(rootView, id);
      if (layoutMat == null) {
        break missingId;
      }

      id = R.id.links_count;
      FontTextView linksCount = ViewBindings.findChildViewById(rootView, id);
      if (linksCount == null) {
        break missingId;
      }

      id = R.id.links_text;
      FontTextView linksText = ViewBindings.findChildViewById(rootView, id);
      if (linksText == null) {
        break missingId;
      }

      id = R.id.loading_text;
      FontTextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.market_count;
      FontTextView marketCount = ViewBindings.findChildViewById(rootView, id);
      if (marketCount == null) {
        break missingId;
      }

      id = R.id.market_text;
      FontTextView marketText = ViewBindings.findChildViewById(rootView, id);
      if (marketText == null) {
        break missingId;
      }

      id = R.id.mat_percentage;
      FontTextView matPercentage = ViewBindings.findChildViewById(rootView, id);
      if (matPercentage == null) {
        break missingId;
      }

      id = R.id.mat_text;
      FontTextView matText = ViewBindings.findChildViewById(rootView, id);
      if (matText == null) {
        break missingId;
      }

      id = R.id.mat_user;
      FontTextView matUser = ViewBindings.findChildViewById(rootView, id);
      if (matUser == null) {
        break missingId;
      }

      id = R.id.mat_you;
      FontTextView matYou = ViewBindings.findChildViewById(rootView, id);
      if (matYou == null) {
        break missingId;
      }

      id = R.id.messages_percentage;
      FontTextView messagesPercentage = ViewBindings.findChildViewById(rootView, id);
      if (messagesPercentage == null) {
        break missingId;
      }

      id = R.id.messages_text;
      FontTextView messagesText = ViewBindings.findChildViewById(rootView, id);
      if (messagesText == null) {
        break missingId;
      }

      id = R.id.messages_user;
      FontTextView messagesUser = ViewBindings.findChildViewById(rootView, id);
      if (messagesUser == null) {
        break missingId;
      }

      id = R.id.messages_you;
      FontTextView messagesYou = ViewBindings.findChildViewById(rootView, id);
      if (messagesYou == null) {
        break missingId;
      }

      id = R.id.name;
      FontTextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.photo_count;
      FontTextView photoCount = ViewBindings.findChildViewById(rootView, id);
      if (photoCount == null) {
        break missingId;
      }

      id = R.id.photo_text;
      FontTextView photoText = ViewBindings.findChildViewById(rootView, id);
      if (photoText == null) {
        break missingId;
      }

      id = R.id.posts_count;
      FontTextView postsCount = ViewBindings.findChildViewById(rootView, id);
      if (postsCount == null) {
        break missingId;
      }

      id = R.id.posts_text;
      FontTextView postsText = ViewBindings.findChildViewById(rootView, id);
      if (postsText == null) {
        break missingId;
      }

      id = R.id.progress_mat;
      ProgressBar progressMat = ViewBindings.findChildViewById(rootView, id);
      if (progressMat == null) {
        break missingId;
      }

      id = R.id.progress_messages;
      ProgressBar progressMessages = ViewBindings.findChildViewById(rootView, id);
      if (progressMessages == null) {
        break missingId;
      }

      id = R.id.progress_total;
      ProgressBar progressTotal = ViewBindings.findChildViewById(rootView, id);
      if (progressTotal == null) {
        break missingId;
      }

      id = R.id.progress_words;
      ProgressBar progressWords = ViewBindings.findChildViewById(rootView, id);
      if (progressWords == null) {
        break missingId;
      }

      // The scroll view is the root, so it is cast rather than searched for. If the root is some
      // other view type, this cast throws ClassCastException, but only after every earlier lookup
      // has passed. A layout that is also missing an earlier view therefore reports that missing
      // id instead.
      ScrollView scrollView = (ScrollView) rootView;

      // The remaining lookups are reached only with a ScrollView root, since the cast above has
      // already succeeded.
      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.separator2;
      View separator2 = ViewBindings.findChildViewById(rootView, id);
      if (separator2 == null) {
        break missingId;
      }

      id = R.id.tab_bar_radio;
      RadioGroup tabBarRadio = ViewBindings.findChildViewById(rootView, id);
      if (tabBarRadio == null) {
        break missingId;
      }

      id = R.id.total_mats;
      FontTextView totalMats = ViewBindings.findChildViewById(rootView, id);
      if (totalMats == null) {
        break missingId;
      }

      id = R.id.total_mats_label;
      FontTextView totalMatsLabel = ViewBindings.findChildViewById(rootView, id);
      if (totalMatsLabel == null) {
        break missingId;
      }

      id = R.id.total_messages;
      FontTextView totalMessages = ViewBindings.findChildViewById(rootView, id);
      if (totalMessages == null) {
        break missingId;
      }

      id = R.id.total_messages_label;
      FontTextView totalMessagesLabel = ViewBindings.findChildViewById(rootView, id);
      if (totalMessagesLabel == null) {
        break missingId;
      }

      id = R.id.total_words;
      FontTextView totalWords = ViewBindings.findChildViewById(rootView, id);
      if (totalWords == null) {
        break missingId;
      }

      id = R.id.total_words_label;
      FontTextView totalWordsLabel = ViewBindings.findChildViewById(rootView, id);
      if (totalWordsLabel == null) {
        break missingId;
      }

      id = R.id.user_avatar;
      // BaseImageView is a project view class; like the other views it is matched by id and type
      // only.
      BaseImageView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.video_count;
      FontTextView videoCount = ViewBindings.findChildViewById(rootView, id);
      if (videoCount == null) {
        break missingId;
      }

      id = R.id.video_text;
      FontTextView videoText = ViewBindings.findChildViewById(rootView, id);
      if (videoText == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.words_percentage;
      FontTextView wordsPercentage = ViewBindings.findChildViewById(rootView, id);
      if (wordsPercentage == null) {
        break missingId;
      }

      id = R.id.words_text;
      FontTextView wordsText = ViewBindings.findChildViewById(rootView, id);
      if (wordsText == null) {
        break missingId;
      }

      id = R.id.words_user;
      FontTextView wordsUser = ViewBindings.findChildViewById(rootView, id);
      if (wordsUser == null) {
        break missingId;
      }

      id = R.id.words_you;
      // This is the last lookup. When it succeeds, the block is left through the return below, so
      // the throw after the block is reached only through a break.
      FontTextView wordsYou = ViewBindings.findChildViewById(rootView, id);
      if (wordsYou == null) {
        break missingId;
      }

      // The argument order must mirror the constructor's parameter list exactly. The rootView is
      // cast a second time here, which yields the same object already stored in scrollView.
      return new DialogStatsBinding((ScrollView) rootView, attachmentsText, audioCount, audioText,
          btnCheckMat, btnLeft, btnMatLevel, btnMonth, btnRight, btnShare, btnYear, chart,
          dateText, dialogDuration, dialogDurationLabel, dialogStart, dialogStartLabel, docsCount,
          docsText, giftsCount, giftsText, labelUserName, labelYou, layoutMat, linksCount, linksText,
          loadingText, marketCount, marketText, matPercentage, matText, matUser, matYou,
          messagesPercentage, messagesText, messagesUser, messagesYou, name, photoCount, photoText,
          postsCount, postsText, progressMat, progressMessages, progressTotal, progressWords,
          scrollView, separator, separator2, tabBarRadio, totalMats, totalMatsLabel, totalMessages,
          totalMessagesLabel, totalWords, totalWordsLabel, userAvatar, videoCount, videoText, view,
          wordsPercentage, wordsText, wordsUser, wordsYou);
    }
    // Reached only by a break, so id is the id of the first view that was null. getResourceName
    // returns the full name in package:type/entry form, so a missing chart view is reported with
    // id as the type and chart as the entry.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers of bind and inflate need no try block. inflate
    // passes the exception on unchanged.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
