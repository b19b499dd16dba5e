/*
 * Inflates ban_user and keeps typed references to its root and its four form views; inflate is the
 * only way to get one, since the constructor is private.
 */
package app.stats;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvevik.reader.R;

/**
 * Holds typed references to the views of ban_user, the form of BanUserFragment: the reason and
 * period spinners, the comment and whether the banned user sees it.
 */
public final class BanUserBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Spinner spinnerBanReason;

  @NonNull
  public final Spinner spinnerBanPeriod;

  @NonNull
  public final EditText editComment;

  @NonNull
  public final CheckBox checkCommentVisible;

  private BanUserBinding(@NonNull ScrollView rootView, @NonNull Spinner spinnerBanReason,
      @NonNull Spinner spinnerBanPeriod, @NonNull EditText editComment, @NonNull CheckBox checkCommentVisible) {
    this.rootView = rootView;
    this.spinnerBanReason = spinnerBanReason;
    this.spinnerBanPeriod = spinnerBanPeriod;
    this.editComment = editComment;
    this.checkCommentVisible = checkCommentVisible;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * The layout is inflated detached and then added by hand, so the root returned is always the
   * layout's own root and never parent; asking to attach therefore needs a non-null parent.
   */
  @NonNull
  public static BanUserBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.ban_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The cast and lookups assume ban_user's root is a ScrollView holding all four ids; the fields
    // are marked non-null on that basis, with no check.
    return new BanUserBinding((ScrollView) root, root.findViewById(R.id.spinner_ban_reason),
        root.findViewById(R.id.spinner_ban_period), root.findViewById(R.id.edit_comment),
        root.findViewById(R.id.check_comment_visible));
  }
}
