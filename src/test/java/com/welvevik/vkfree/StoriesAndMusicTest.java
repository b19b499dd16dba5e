/*
 * Drives the stories list reached from the main drawer: which rows it shows and whose they are, a
 * video story played in two different players, deleting my own story with a long press, and
 * publishing a picked photo from the recorder. It then checks the music screen's buttons, which
 * open the audio web page, a store page or an installed app's launcher. The tests start from the
 * media base class's main activity and server, and check both the intents that are started and the
 * stories the server keeps.
 */
package com.welvevik.vkfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import com.welvevik.reader.R;
import com.welvevik.vkfree.ui.StoriesActivity;
import com.welvevik.vkfree.ui.StoryRecorderActivity;
import com.welvevik.vkfree.ui.WebActivity;
import com.welvevik.vkfree.video.ICSStoryPlayerActivity;
import com.welvevik.vkfree.video.StoryPlayerActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import api.IntentFactory;

/** The drawer's Stories, and Music as the wall's audio link opens it. */
@RunWith(RobolectricTestRunner.class)
public class StoriesAndMusicTest extends MediaTest {

    @Test
    public void storiesShowMineAndMyFriendsAVideoOnePlaysAndALongTapDeletesMine() throws Exception {
        navItem(main.getString(R.string.navdrawer_item_stories)).performClick();
        // Screens.waitFor is matched by class name. The result is asserted non-null before it is
        // launched, so a screen that was never started fails here with a clear message.
        Intent intent = Screens.waitFor(main, StoriesActivity.class.getName(), 10000);
        assertNotNull(intent);
        Activity stories = Screens.launch(intent);
        // The kind labels are read from the app's resources, so the check follows its strings.
        // Each row has to hold both its kind label and its owner's name, which ties the photo to
        // Boris and the video to Anna.
        String photo = stories.getString(R.string.label_story_kind_photo);
        String video = stories.getString(R.string.label_story_kind_video);
        // each row names its owner: Boris's photo story, my video story
        assertTrue(Screens.waitUntil(() -> row(stories, photo) != null && row(stories, photo) == row(stories, "Boris Lind")
                && row(stories, video) != null && row(stories, video) == row(stories, "Anna Berg"), 10000));

        // a video story plays in the story player (with its owner) from its file, and the player closes on the file's error
        row(stories, video).performClick();
        Intent play = Screens.waitFor(stories, StoryPlayerActivity.class.getName(), 10000);
        assertNotNull(play);
        // The player gets the stories and their author as one parcelable extra, so the author's
        // name can be checked on the intent before the player starts.
        assertEquals("Anna Berg", play.<com.welvevik.vkfree.ui.adapter.VKStoriesWithAuthor>getParcelableExtra(
                com.welvevik.vkfree.video.BaseStoryPlayerActivity.EXTRA_STORIES).getAuthor().getName());
        StoryPlayerActivity player = Screens.launch(play);
        Player exo = ((PlayerView) player.findViewById(R.id.player_view)).getPlayer();
        // The player's current media item must point to the story's file URL on the server, built
        // from the server's base URL.
        assertEquals(server.baseUrl() + "/video/1_801.mp4", exo.getCurrentMediaItem().localConfiguration.uri.toString());
        // This is a wait rather than a direct check, because the playback error only comes back
        // after the player has tried to load the file.
        assertTrue(Screens.waitUntil(player::isFinishing, 10000));

        // a friend's story is not mine to delete
        assertFalse(row(stories, photo).performLongClick());
        // performLongClick reports whether a listener took the press. The friend's photo row above
        // returns false, while my own video row returns true and brings up the delete prompt.
        assertTrue(row(stories, video).performLongClick());
        // The looper is run idle so the prompt is showing before confirm acts on it.
        Screens.idle();
        confirm();
        // Story 702 has to be gone both from the server and from the list, and the friend's story
        // 701 has to stay.
        assertTrue(Screens.waitUntil(() -> server.story(1, 702) == null && row(stories, video) == null, 10000));
        assertNotNull(server.story(2, 701));
    }

    /** The story player on the platform's VideoView, which nothing opens: started with the stories list's intent. */
    @Test
    public void theVideoViewPlayerPlaysAStoryFromItsFileAndClosesOnAnError() throws Exception {
        navItem(main.getString(R.string.navdrawer_item_stories)).performClick();
        Activity stories = Screens.launch(Screens.waitFor(main, StoriesActivity.class.getName(), 10000));
        String video = stories.getString(R.string.label_story_kind_video);
        assertTrue(Screens.waitUntil(() -> row(stories, video) != null, 10000));
        row(stories, video).performClick();
        Intent play = Screens.waitFor(stories, StoryPlayerActivity.class.getName(), 10000);
        // The stories list's intent is copied and only its target is changed, so the VideoView
        // player gets exactly the extras the usual player would get.
        ICSStoryPlayerActivity player = Screens.launch(new Intent(play).setClass(context, ICSStoryPlayerActivity.class));
        VideoView view = player.findViewById(R.id.player_view);
        assertEquals(server.baseUrl() + "/video/1_801.mp4", shadowOf(view).getVideoURIString());
        // The VideoView's error listener is fired by hand with MEDIA_ERROR_UNKNOWN. The finish and
        // the toast are checked right after, without a wait, so the activity handles the error
        // inside this call.
        shadowOf(view).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(player.isFinishing());
        assertEquals(player.getString(R.string.label_story_play_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "sw600dp") // the stories' add button shows on tablets
    public void aPhotoPickedInTheStoryRecorderIsPublishedAsMyStory() throws Exception {
        navItem(main.getString(R.string.navdrawer_item_stories)).performClick();
        Activity stories = Screens.launch(Screens.waitFor(main, StoriesActivity.class.getName(), 10000));
        stories.findViewById(R.id.fabbutton).performClick();
        Intent intent = Screens.waitFor(stories, StoryRecorderActivity.class.getName(), 10000);
        assertNotNull(intent);
        StoryRecorderActivity recorder = Screens.launch(intent);

        recorder.findViewById(R.id.btn_gallery).performClick();
        // The gallery button starts a picking intent, which the test answers itself below.
        Intent pick = Screens.waitForNext(recorder, 10000);
        java.io.File file = new java.io.File(context.getCacheDir(), "beach.png");
        // The file is 24 bytes long: 16 fixed bytes followed by two big-endian ints, 720 and 1280,
        // which is ByteBuffer's default byte order.
        java.nio.file.Files.write(file.toPath(), java.nio.ByteBuffer.allocate(24).put(new byte[]{(byte) 0x89, 'P', 'N', 'G',
                '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'}).putInt(720).putInt(1280).array());
        // The file's URI is handed back with RESULT_OK, the way a picker returns its choice to the
        // recorder.
        shadowOf(recorder).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The looper is run idle so the recorder has taken in the picked file before publish is
        // tapped.
        Screens.idle();
        recorder.findViewById(R.id.btn_publish).performClick();
        assertTrue(Screens.waitUntil(recorder::isFinishing, 10000));
        assertEquals(1, server.story(1, 703).getInt("owner_id"));
        // The new story, 703, is stored under owner 1 with a height of 1280, the second int
        // written into the file.
        assertEquals(1280, server.story(1, 703).getInt("height"));
    }

    @Test
    public void musicOpensTheAudioPageOrAMusicApp() throws Exception {
        // The music screen is opened straight from its IntentFactory intent for user 1, not
        // through the wall's link.
        Activity music = Screens.launch(IntentFactory.audios(1));
        music.findViewById(R.id.btn_playlist).performClick();
        Intent web = Screens.waitForNext(music, 10000);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://m.vk.ru/audio", web.getStringExtra("arg.EXTRA_URL"));
        // The web page is opened with the cookie-clearing flag set to true.
        assertTrue(web.getBooleanExtra("arg.EXTRA_CLEAR_COOKIE", false));

        // an app that isn't there: its store page
        music.findViewById(R.id.btn1).performClick();
        // No package with this id is installed yet, so btn1 sends the user to the store's details
        // page for it.
        assertEquals("market://details?id=com.allaboutradio.radiorussia", Screens.waitForNext(music, 10000).getDataString());

        // an installed one starts itself
        String radio = "com.allaboutradio.radiorussia";
        // The package and a launcher ResolveInfo for it are both registered, and the started
        // component below is the ResolveInfo's activity name.
        PackageInfo info = new PackageInfo();
        info.packageName = radio;
        shadowOf(context.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = radio;
        launcher.activityInfo.name = radio + ".Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(radio), launcher);
        music.findViewById(R.id.btn1).performClick();
        assertEquals(radio + ".Main", Screens.waitForNext(music, 10000).getComponent().getClassName());
    }
}
