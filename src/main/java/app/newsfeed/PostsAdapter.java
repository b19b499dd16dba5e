package app.newsfeed;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.model.VKApiArticle;
import com.vk.sdk.api.model.VKApiComment;
import com.vk.sdk.api.model.VKApiCommunityFull;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKApiMarket;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiPhotoAlbum;
import com.vk.sdk.api.model.VKApiPoll;
import com.vk.sdk.api.model.VKApiPost;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKMarketArray;
import com.welvevik.reader.R;
import com.welvevik.vkfree.commands.AddVoteCommand;
import com.welvevik.vkfree.ui.BaseActivity;
import com.welvevik.vkfree.ui.ProfileActivity;
import com.welvevik.vkfree.ui.adapter.AuthorHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.ApiRequests;
import api.IntentFactory;
import image.ImageLoader;
import settings.AppSettings;
import util.DisplayUtils;
import util.LinkSpanBuilder;

/**
 * The rows of a wall list (a profile's or community's wall, the favourite posts, the suggested or
 * postponed posts, the user's posts): a header row, then one {@link PostViewHolder} row per post.
 * The header keeps the room of the screen's header bar and top padding; on the wall of a profile
 * (type 0 with an owner) it also shows the owner's status, the filter (all posts or the owner's
 * only), the goods and, for an admin, the rows that open the suggested and postponed posts. Taps
 * go to the {@link Listener}. Binding the last post asks the listener once for the next page; the
 * next setPosts or addPosts allows asking again.
 */
public class PostsAdapter extends BaseAdapter2<RecyclerView.ViewHolder> {

    /** Display option: photos load in a smaller size. */
    public static final int DISPLAY_OPTIMIZE_IMAGES = 1;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_POST = 1;

    /** A text longer than this is cut to TEXT_CUT characters, with "Show more" under it. */
    private static final int TEXT_LIMIT = 400;
    private static final int TEXT_CUT = 300;

    /** The tag codes PostViewHolder routes clicks by: 4 an image, 101 a document, 105 a link. */
    private static final int TAG_IMAGE = 4;
    private static final int TAG_DOCUMENT = 101;
    private static final int TAG_LINK = 105;

    /** Mentions ("[id42|Anna]"), links and hashtags in a post's text. */
    private static final Pattern TEXT_LINKS = Pattern.compile(
            "\\[(id|club|public|event)(\\d+)\\|([^\\]]+)\\]"
                    + "|((?:https?://|www\\.|vk\\.(?:com|ru)/)[^\\s]+)"
                    + "|(#[\\p{L}\\p{N}_]+)");

    private final Context context;
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;
    private final int headerBarGap;
    private final boolean isAdmin;
    private final boolean isCurrentUser;
    private final int wallType;
    private final int displayOptions;
    private final int accentColor;
    private final int grayColor;

    private VKApiUserFull user;
    private VKApiCommunityFull community;
    private int topPadding;
    private final ArrayList<PostItem> posts = new ArrayList<>();
    private int suggests;
    private int postponed;
    private VKMarketArray markets;

    private Listener listener;
    /** Held here: the holders keep only a weak reference to it. */
    private final RowListener rowListener = new RowListener();
    private boolean moreRequested;
    /** The header's filter: 0 all posts, 1 the owner's posts. */
    private int filterPosition;

    /**
     * @param headerBarGap   the height of the screen's header bar over the list, in pixels
     * @param isAdmin        whether the user manages the wall's community
     * @param isCurrentUser  whether the wall is the user's own
     * @param wallType       0 a wall, 1 favourites, 2 suggested, 3 postponed, 4 the user's posts
     * @param displayOptions DISPLAY_* flags
     */
    public PostsAdapter(Context context, int headerBarGap, ImageLoader imageLoader, boolean isAdmin,
                        boolean isCurrentUser, int wallType, int displayOptions, VKApiUserFull user,
                        VKApiCommunityFull community) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader != null ? imageLoader : ImageLoader.getInstance(context);
        this.headerBarGap = headerBarGap;
        this.isAdmin = isAdmin;
        this.isCurrentUser = isCurrentUser;
        this.wallType = wallType;
        this.displayOptions = displayOptions;
        this.user = user;
        this.community = community;
        if (context instanceof BaseActivity) {
            accentColor = ((BaseActivity) context).getColorAccent();
            grayColor = ((BaseActivity) context).getThemeGrayColor();
        } else {
            TypedValue value = new TypedValue();
            accentColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                    ? value.data : context.getResources().getColor(R.color.theme_default_color_accent);
            grayColor = context.getResources().getColor(R.color.gray_bf);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Extra room above the header bar's gap, in pixels (e.g. for the status bar). */
    public void setTopPadding(int additionalPadding) {
        topPadding = additionalPadding;
        notifyItemChanged(0);
    }

    /** The wall's owner, one of the two (the other null); the header shows it. */
    public void setOwner(VKApiUserFull user, VKApiCommunityFull community) {
        this.user = user;
        this.community = community;
        notifyItemChanged(0);
    }

    /** The owner's status can be edited: the user's own, or a community the user manages. */
    public boolean canEditStatus() {
        return (community != null && (isAdmin || community.is_admin)) || (user != null && isCurrentUser);
    }

    /** The owner's status; null without an owner. */
    public String getStatus() {
        if (community != null) {
            return community.status;
        }
        return user != null ? user.status : null;
    }

    /** The goods of the community, shown as a row of the header when there are any. */
    public void setMarkets(VKMarketArray markets) {
        this.markets = markets;
        notifyItemChanged(0);
    }

    /** The first page: replaces the posts. */
    public void setPosts(ArrayList<PostItem> posts, int suggests, int postponed) {
        this.posts.clear();
        this.posts.addAll(posts);
        this.suggests = suggests;
        this.postponed = postponed;
        moreRequested = false;
        notifyDataSetChanged();
    }

    /** A further page: appended. Only the first page brings the counts, so they stay. */
    public void addPosts(ArrayList<PostItem> posts, int suggests, int postponed) {
        int start = getItemCount();
        this.posts.addAll(posts);
        moreRequested = false;
        notifyItemChanged(0);
        notifyItemRangeInserted(start, posts.size());
    }

    /** Replaces the shown posts that have the same owner and id as the given ones. */
    public void updatePosts(ArrayList<PostItem> list) {
        for (PostItem item : list) {
            int index = indexOf(item.post.owner_id, item.post.id);
            if (index >= 0) {
                posts.set(index, item);
                notifyItemChanged(index + 1);
            }
        }
    }

    public void removePost(int ownerId, int postId) {
        int index = indexOf(ownerId, postId);
        if (index >= 0) {
            posts.remove(index);
            notifyItemRemoved(index + 1);
        }
    }

    /** Removes the first shown post with this id (a hidden post, or one taken from the favourites). */
    public void removeItem(Integer postId) {
        if (postId == null) {
            return;
        }
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).post.id == postId) {
                posts.remove(i);
                notifyItemRemoved(i + 1);
                return;
            }
        }
    }

    /** The post was reposted to the user's wall: it counts repostsCount reposts now. */
    public void updatePost(VKApiPost post, Integer repostsCount) {
        if (post == null) {
            return;
        }
        post.user_reposted = true;
        if (repostsCount != null) {
            post.reposts_count = repostsCount;
        }
        notifyPostChanged(post);
    }

    /** The same as {@link #updatePost}, for a repost made with a comment. */
    public void updateRepost(VKApiPost post, Integer repostsCount) {
        updatePost(post, repostsCount);
    }

    /** The repost failed: the mark and count the row showed for it are taken back. */
    public void revertPost(VKApiPost post) {
        if (post == null) {
            return;
        }
        if (post.user_reposted) {
            post.user_reposted = false;
            post.reposts_count = Math.max(0, post.reposts_count - 1);
        }
        notifyPostChanged(post);
    }

    /** The same as {@link #revertPost}, for a repost made with a comment. */
    public void revertRepost(VKApiPost post) {
        revertPost(post);
    }

    private void notifyPostChanged(VKApiPost post) {
        int index = indexOf(post.owner_id, post.id);
        if (index >= 0) {
            notifyItemChanged(index + 1);
        }
    }

    private int indexOf(int ownerId, int postId) {
        for (int i = 0; i < posts.size(); i++) {
            VKApiPost post = posts.get(i).post;
            if (post.owner_id == ownerId && post.id == postId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return 1 + posts.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_POST;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            HeaderHolder header = new HeaderHolder(inflater.inflate(R.layout.list_item_wall_header, parent, false));
            header.suggests.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCloseClick();
                    }
                }
            });
            header.postponed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof ProfileActivity) {
                        ((ProfileActivity) context).openWallPosts();
                    }
                }
            });
            return header;
        }
        PostViewHolder holder = new PostViewHolder(inflater.inflate(R.layout.list_item_post, parent, false),
                accentColor, grayColor);
        holder.setListener(rowListener);
        holder.textView.setOnClickListener(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            bindHeader((HeaderHolder) holder);
            return;
        }
        bindPost((PostViewHolder) holder, posts.get(position - 1));

        if (position == getItemCount() - 1 && !moreRequested && listener != null) {
            moreRequested = true;
            // asked after the layout pass, as loading more changes the list
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoadMore();
                    }
                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The header

    private boolean hasOwnerBar() {
        return wallType == 0 && (user != null || community != null);
    }

    private void bindHeader(final HeaderHolder holder) {
        ViewGroup.LayoutParams params = holder.space.getLayoutParams();
        params.height = headerBarGap + topPadding;
        holder.space.setLayoutParams(params);

        if (!hasOwnerBar()) {
            holder.ownerBar.setVisibility(View.GONE);
            return;
        }
        holder.ownerBar.setVisibility(View.VISIBLE);

        String status = getStatus();
        if (!TextUtils.isEmpty(status)) {
            holder.status.setText(status);
        } else {
            holder.status.setText(canEditStatus() ? R.string.label_wall_set_status : R.string.label_wall_no_status);
        }
        holder.status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                if (canEditStatus()) {
                    listener.showEditStatusDialog();
                } else {
                    listener.onHeaderClick();
                }
            }
        });

        // the check below must not report itself as a change
        holder.filter.setOnCheckedChangeListener(null);
        holder.filter.check(filterPosition == 0 ? R.id.wall_filter_all : R.id.wall_filter_owner);
        holder.filter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                filterPosition = checkedId == R.id.wall_filter_owner ? 1 : 0;
                if (listener != null) {
                    listener.onFilterChanged(filterPosition);
                }
            }
        });

        if (markets != null && markets.size() > 0) {
            holder.markets.setText(context.getString(R.string.label_wall_markets, markets.size()));
            holder.markets.setVisibility(View.VISIBLE);
            holder.markets.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMarketsClick();
                    }
                }
            });
        } else {
            holder.markets.setVisibility(View.GONE);
        }

        bindCount(holder.suggests, R.string.label_wall_suggests, suggests);
        bindCount(holder.postponed, R.string.label_wall_postponed, postponed);
    }

    /** The suggested or postponed posts' row, shown to who manages the wall when there are any. */
    private void bindCount(TextView row, int label, int count) {
        row.setText(context.getString(label, count));
        row.setVisibility((isAdmin || isCurrentUser) && count > 0 ? View.VISIBLE : View.GONE);
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final View space;
        final View ownerBar;
        final TextView status;
        final RadioGroup filter;
        final TextView markets;
        final TextView suggests;
        final TextView postponed;

        HeaderHolder(View view) {
            super(view);
            space = view.findViewById(R.id.wall_header_space);
            ownerBar = view.findViewById(R.id.wall_owner_bar);
            status = view.findViewById(R.id.wall_status);
            filter = view.findViewById(R.id.wall_filter);
            markets = view.findViewById(R.id.wall_markets);
            suggests = view.findViewById(R.id.wall_suggests);
            postponed = view.findViewById(R.id.wall_postponed);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // A post

    void bindPost(PostViewHolder holder, PostItem item) {
        VKApiPost post = item.post;
        ApiRequests api = ApiRequests.getInstance();

        holder.post = post;
        holder.authors = item.authors;
        holder.canDelete = isAdmin || isCurrentUser || api.isCurrentUser(post.from_id);
        holder.canEdit = api.isCurrentUser(post.from_id) || (isAdmin && post.from_id == post.owner_id);
        holder.canHide = false;
        holder.canPublish = wallType == 2 || wallType == 3;
        holder.isSubscription = false;

        int authorId = post.from_id != 0 ? post.from_id : post.owner_id;
        AuthorHolder author = item.authors.get(authorId);
        holder.authorNameView.setText(author != null ? author.getName() : "");
        imageLoader.loadImage(author != null ? author.getPhotoUrl() : null, holder.avatarView,
                R.drawable.person_image_empty_small_svg);
        String date = formatDate(post.date);
        holder.dateView.setText(post.is_pinned ? context.getString(R.string.label_post_pinned, date) : date);

        bindText(holder, post.text);

        AuthorHolder signer = post.signer_id != 0 ? item.authors.get(post.signer_id) : null;
        if (signer != null) {
            holder.signatureView.setText(signer.getName());
            holder.signatureView.setVisibility(View.VISIBLE);
        } else {
            holder.signatureView.setVisibility(View.GONE);
        }

        List<VKAttachments.VKApiAttachment> attachments = new ArrayList<>();
        if (post.attachments != null) {
            attachments.addAll(post.attachments);
        }
        bindReposts(holder, item, attachments);
        bindAttachments(holder, attachments);
        holder.pollLayout.removeAllViews();
        for (VKAttachments.VKApiAttachment attachment : attachments) {
            if (attachment instanceof VKApiPoll) {
                ViewHolderHelper.bindPoll(inflater, holder.pollLayout, (VKApiPoll) attachment, holder, false);
            }
        }
        holder.pollLayout.setVisibility(holder.pollLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        holder.likesView.setText(String.valueOf(post.likes_count));
        holder.updateLikes(post.user_likes);
        holder.repostsView.setText(String.valueOf(post.reposts_count));
        holder.updateReposts(post.user_reposted);
    }

    /** Less than a day ago as "5 minutes ago", older as date and time. */
    private String formatDate(long seconds) {
        long millis = seconds * 1000L;
        long now = System.currentTimeMillis();
        if (now - millis < DateUtils.DAY_IN_MILLIS && millis <= now) {
            return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS).toString();
        }
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** The text with its mentions, links and hashtags as links; a long text is cut. */
    private void bindText(PostViewHolder holder, String text) {
        holder.textView.setTag(null);
        if (TextUtils.isEmpty(text)) {
            holder.textView.setVisibility(View.GONE);
            holder.expandTextView.setVisibility(View.GONE);
            return;
        }
        holder.textView.setVisibility(View.VISIBLE);
        CharSequence linked = linkify(holder.textView, text);
        if (linked.length() > TEXT_LIMIT) {
            SpannableStringBuilder cut = new SpannableStringBuilder(linked.subSequence(0, TEXT_CUT));
            cut.append('\u2026');
            holder.textView.setText(cut);
            holder.expandTextView.setVisibility(View.VISIBLE);
        } else {
            holder.expandTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the text in the view with its links. A tapped link puts what it leads to in the view's
     * tag ("id42", "club5", a URL or "#tag"), which PostViewHolder reads when the tap reaches it.
     */
    private CharSequence linkify(final TextView view, String text) {
        LinkSpanBuilder builder = new LinkSpanBuilder(context.getResources().getColor(R.color.link_color),
                context.getResources().getColor(R.color.link_color_pressed), false);
        Matcher matcher = TEXT_LINKS.matcher(text);
        int last = 0;
        while (matcher.find()) {
            builder.appendText(text.substring(last, matcher.start()));
            final String target;
            String shown;
            if (matcher.group(1) != null) {
                target = matcher.group(1) + matcher.group(2);
                shown = matcher.group(3);
            } else if (matcher.group(4) != null) {
                target = matcher.group(4);
                shown = target;
            } else {
                target = matcher.group(5);
                shown = target;
            }
            builder.appendLink(shown, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setTag(target);
                }
            });
            last = matcher.end();
        }
        builder.appendText(text.substring(last));
        builder.applyTo(view);
        return view.getText();
    }

    /** The reposted posts under the text, with their authors; their attachments are collected. */
    private void bindReposts(PostViewHolder holder, PostItem item, List<VKAttachments.VKApiAttachment> attachments) {
        holder.repostsContent.removeAllViews();
        VKApiPost post = item.post;
        if (post.copy_history == null || post.copy_history.isEmpty()) {
            holder.repostsContent.setVisibility(View.GONE);
            return;
        }
        for (VKApiPost original : post.copy_history) {
            int authorId = original.from_id != 0 ? original.from_id : original.owner_id;
            AuthorHolder author = item.authors.get(authorId);

            TextView view = new TextView(context);
            view.setId(R.id.text_repost);
            view.setPadding(DisplayUtils.dpToPx(12), DisplayUtils.dpToPx(4), 0, DisplayUtils.dpToPx(4));
            SpannableStringBuilder shown = new SpannableStringBuilder();
            shown.append(context.getString(R.string.label_post_repost_of,
                    author != null ? author.getName() : String.valueOf(authorId)));
            if (!TextUtils.isEmpty(original.text)) {
                shown.append('\n').append(linkify(view, original.text));
            }
            view.setText(shown);
            view.setOnClickListener(holder);
            holder.repostsContent.addView(view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (original.attachments != null) {
                attachments.addAll(original.attachments);
            }
        }
        holder.repostsContent.setVisibility(View.VISIBLE);
    }

    /**
     * Photos, videos and GIFs go to the images, documents and links to the attachment rows; other
     * kinds are not shown in the list (the post's page shows them).
     */
    private void bindAttachments(PostViewHolder holder, List<VKAttachments.VKApiAttachment> attachments) {
        holder.imagesLayout.removeAllViews();
        holder.attachmentsLayout.removeAllViews();
        int imageHeight = DisplayUtils.dpToPx(200);
        char size = (displayOptions & DISPLAY_OPTIMIZE_IMAGES) != 0 ? 'x' : 'y';

        for (VKAttachments.VKApiAttachment attachment : attachments) {
            if (attachment instanceof VKApiPhoto || attachment instanceof VKApiVideo
                    || (attachment instanceof VKApiDocument && ((VKApiDocument) attachment).isGif())) {
                String url;
                if (attachment instanceof VKApiPhoto) {
                    url = ((VKApiPhoto) attachment).src.getImageUrlByTypeEqualOrLowerThan(size);
                } else if (attachment instanceof VKApiVideo) {
                    url = ((VKApiVideo) attachment).photo_320;
                } else {
                    url = ((VKApiDocument) attachment).getOriginalDrawable();
                }
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setTag(R.id.view_type_post, TAG_IMAGE);
                image.setTag(R.id.view_type_post_param, attachment);
                image.setOnClickListener(holder);
                holder.imagesLayout.addView(image, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, imageHeight));
                imageLoader.loadImage(url, image, R.drawable.bg_default_image);
            } else if (attachment instanceof VKApiDocument) {
                VKApiDocument document = (VKApiDocument) attachment;
                addAttachmentRow(holder, context.getString(R.string.label_attachment_document, document.title),
                        TAG_DOCUMENT, document);
            } else if (attachment instanceof VKApiArticle) {
                VKApiArticle article = (VKApiArticle) attachment;
                if (!TextUtils.isEmpty(article.url)) {
                    addAttachmentRow(holder, context.getString(R.string.label_attachment_link,
                            TextUtils.isEmpty(article.title) ? article.url : article.title), TAG_LINK, article.url);
                }
            }
        }
        holder.imagesLayout.setVisibility(holder.imagesLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        holder.attachmentsLayout.setVisibility(holder.attachmentsLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void addAttachmentRow(PostViewHolder holder, String text, int type, Object data) {
        TextView row = new TextView(context);
        row.setId(R.id.attach);
        row.setText(text);
        row.setTextColor(context.getResources().getColor(R.color.link_color));
        row.setPadding(0, DisplayUtils.dpToPx(6), 0, DisplayUtils.dpToPx(6));
        row.setTag(R.id.view_type_post, type);
        row.setTag(R.id.view_type_post_param, data);
        row.setOnClickListener(holder);
        holder.attachmentsLayout.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** What the rows' taps become for the listener. */
    private class RowListener implements PostListener {

        @Override
        public void onPostClick(VKApiPost post, HashMap<Integer, AuthorHolder> authors, boolean scrollToComments) {
            if (listener != null) {
                listener.openPost(post, authors, scrollToComments);
            }
        }

        @Override
        public void onCommentThread(VKApiPost post, HashMap<Integer, AuthorHolder> authors, VKApiComment comment) {
            if (listener != null) {
                listener.onCommentReply(post, authors, comment);
            }
        }

        @Override
        public boolean canOpenPost(VKApiPost post) {
            return listener != null && listener.onPostClick(post);
        }

        @Override
        public boolean canLike(VKApiPost post) {
            return listener != null && listener.onPostActionClick(post);
        }

        @Override
        public void onLikedClick() {
            // the row has no list of who liked the post, so there is nothing to open
        }

        @Override
        public boolean canRepostToWall(VKApiPost post) {
            return listener != null && listener.onRepost(post);
        }

        @Override
        public boolean onRepostToGroup(VKApiPost post) {
            return listener != null && listener.onPostLongClick(post);
        }

        @Override
        public boolean onRepostMessage(VKApiPost post) {
            return listener != null && listener.onRepostWithCommentClick(post);
        }

        @Override
        public void onPhotoClick(VKApiPost post, VKAttachments.VKDrawableAttachment drawable) {
            if (listener != null) {
                listener.onAttachmentClick(post, drawable);
            }
        }

        @Override
        public void onVideoClick(String url, String name) {
            if (listener != null && url != null) {
                listener.onUrlClick(url);
            }
        }

        @Override
        public void onAudioClick(String url) {
            if (listener != null && url != null) {
                listener.onUrlClick(url);
            }
        }

        @Override
        public void onDocumentClick(VKApiDocument document) {
            if (listener != null) {
                listener.onDocumentClick(document);
            }
        }

        @Override
        public void onAlbumClick(VKApiPhotoAlbum album) {
            if (listener != null) {
                listener.onAlbumClick(album);
            }
        }

        @Override
        public void onMarketClick(VKApiMarket item) {
            if (listener != null) {
                listener.onMarketClick(item);
            }
        }

        @Override
        public void onLinkClick(String url) {
            if (listener != null) {
                listener.onUrlClick(url);
            }
        }

        /** A hashtag searches the wall it was tapped on; anything else opens as a link. */
        @Override
        public void openLink(String name, String url, boolean maximized) {
            if (listener == null || url == null) {
                return;
            }
            if (url.startsWith("#")) {
                listener.searchTag(url, ownerFor());
            } else {
                listener.onUrlClick(url);
            }
        }

        private String ownerFor() {
            if (community != null) {
                return String.valueOf(-community.id);
            }
            return user != null ? String.valueOf(user.id) : null;
        }

        @Override
        public void onProfileClick(int id, String name, String imageUrl) {
            if (id != 0) {
                context.startActivity(IntentFactory.profileIntent(id));
            }
        }

        @Override
        public void onMentionClick(String name, String id, String instance) {
            if (listener != null && id != null) {
                listener.onUrlClick(instance != null ? "https://" + instance + "/" + id : id);
            }
        }

        @Override
        public void onBookmarkAdded(VKApiPost post) {
            if (listener != null) {
                listener.toggleFavoriteAlt(post);
            }
        }

        @Override
        public void onBookmarkRemoved(VKApiPost post) {
            if (listener != null) {
                listener.toggleFavorite(post);
            }
        }

        /** A postponed or suggested post goes at once; a wall's post once the wall's host confirms. */
        @Override
        public void onDelete(int position, VKApiPost post) {
            if (listener != null && (wallType == 2 || wallType == 3)) {
                listener.onDeletePostClick(post.id, post);
            } else if (listener != null) {
                listener.confirmDeletePost(post.id, post);
            }
        }

        @Override
        public void onPublish(VKApiPost post) {
            if (listener != null) {
                listener.onPublishPost(post.id, post);
            }
        }

        @Override
        public void onEdit(int position, VKApiPost post) {
            if (listener != null) {
                listener.onEditPost(post.id, post);
            }
        }

        @Override
        public void onReport(int position, VKApiPost post) {
            if (listener != null) {
                listener.onReportPost(post.id, post);
            }
        }

        @Override
        public void onPin(int position, VKApiPost post) {
            if (listener != null) {
                listener.onPinToggle(post.id, post);
            }
        }

        /** Hidden or unsubscribed posts leave the list. */
        @Override
        public void onHide(int position, VKApiPost post) {
            removePost(post.owner_id, post.id);
        }

        @Override
        public void onUnsubscribe(int position, VKApiPost post) {
            removePost(post.owner_id, post.id);
        }

        @Override
        public void onVote(AddVoteCommand.VoteHolder holder, boolean isUnvote, ArrayList<Long> answerIds) {
            if (listener != null) {
                listener.onVoteChanged(holder, isUnvote, answerIds);
            }
        }
    }

    /**
     * What a wall screen does for its list: opening posts, attachments, links and the owner's
     * pages, acting on posts, the header's controls and paging.
     */
    public interface Listener {

        /** The DISPLAY_* flags the list is shown with; by default from the app's settings. */
        default int getDisplayOptions() {
            return AppSettings.isOptimizeImages() ? DISPLAY_OPTIMIZE_IMAGES : 0;
        }

        /** Opens the post's page; false when not handled. */
        boolean onPostClick(VKApiPost post);

        /** Likes or unlikes the post; false when that is not possible here. */
        boolean onPostActionClick(VKApiPost post);

        /** Reposts the post to a community the user picks. */
        boolean onPostLongClick(VKApiPost post);

        /** Reposts the post to the user's wall; false while another repost runs. */
        boolean onRepost(VKApiPost post);

        /** Reposts the post to the user's wall with a comment. */
        boolean onRepostWithCommentClick(VKApiPost post);

        void openPost(VKApiPost post, HashMap<Integer, AuthorHolder> authors, boolean openComments);

        void onCommentReply(VKApiPost post, HashMap<Integer, AuthorHolder> authors, VKApiComment parent);

        void onAttachmentClick(VKApiPost post, VKAttachments.VKDrawableAttachment item);

        void onDocumentClick(VKApiDocument document);

        void onAlbumClick(VKApiPhotoAlbum album);

        void onUrlClick(String url);

        void searchTag(String tag, String owner);

        void onVoteChanged(AddVoteCommand.VoteHolder votes, boolean multiple, ArrayList<Long> answerIds);

        void confirmDeletePost(int postId, VKApiPost post);

        void onDeletePostClick(int postId, VKApiPost post);

        void onEditPost(int postId, VKApiPost post);

        void onPublishPost(int postId, VKApiPost post);

        void onReportPost(int postId, VKApiPost post);

        void onPinToggle(int postId, VKApiPost post);

        void onPostEmpty(int postId, VKApiPost post);

        void onPostEmptyAction(int postId, VKApiPost post);

        void toggleFavorite(VKApiPost post);

        void toggleFavoriteAlt(VKApiPost post);

        void onHeaderClick();

        void onMoreClick();

        void onCloseClick();

        void showEditStatusDialog();

        void onFilterChanged(int position);

        void onMenuItemClick(int id);

        void onMarketsClick();

        void onMarketClick(VKApiMarket entry);

        void onMarketMenuClick(VKApiMarket entry, int id);

        void onOpenSettings();

        void openProfileInfo();

        void openOwnerList();

        void openChat(String title, String chatId, boolean isGroup);

        void openLink(int ownerId, String aid, String hash);

        void openPlaylist(String owner, String id, String accessKey);

        void showMusicWarning(String playlistId);

        void onEmptyAction();

        void onEmptyAction2();

        void onLoadMore();
    }
}
