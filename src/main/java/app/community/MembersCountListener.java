package app.community;

/** A screen that shows how many members, or how many friends among them, a community's list holds. */
public interface MembersCountListener {

    void onFriendsCount(int count);

    void onMembersCount(int count);
}
