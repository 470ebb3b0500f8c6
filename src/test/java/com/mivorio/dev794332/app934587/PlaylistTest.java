/*
 * Unit tests of Playlist on its own: how next and previous move the current index under each
 * repeat mode and with shuffle, whether a set of resource arrays can be expanded, and a save and
 * load round trip through PlaylistFile, including the exceptions it raises for a missing or
 * truncated file.
 */
package com.mivorio.dev794332.app934587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mivorio.dev794332.app934587.Playlist.AdvanceReason;
import com.mivorio.dev794332.app934587.Playlist.RepeatMode;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a list of count tracks named "0.wav", "1.wav" and so on. The same array fills the
     * first three track arrays, and every type is "audio".
     */
    private static Playlist playlist(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = i + ".wav";
            types[i] = "audio";
        }
        return new Playlist.PlaylistBuilder("Section/list", "Tones").addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist(3);
        // A new list has no current track, so the first next lands on 0. previous from 0 then has
        // nowhere to go.
        assertTrue(p.next(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // With repeat OFF, completing the last track returns false and keeps the index at 2.
        assertFalse(p.next(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats a completed track. A manual next still moves on and wraps from 2 to 0.
        assertTrue(p.next(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous goes from 0 to 2, and completing index 2 goes to 0.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist(8);
        p.setCurrentIndex(5);
        p.playMode = Playlist.PlayMode.SHUFFLE;
        // The shuffled order starts at the current index 5. Because repeat is OFF, completions
        // must visit all 8 indices once each and then return false.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        while (p.next(AdvanceReason.COMPLETED)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(8, played.size());
    }

    @Test
    public void onlyAListWithAPlaylistEntryIsExpandable() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio526425_track_types, R.array.Audio526425_track_files));
        // This array has no "playlist" entry, so it is passed as both types and files and the
        // result is false.
        assertFalse(Playlist.isExpandable(context, R.array.activity_000_classes, R.array.activity_000_classes));
    }

    @Test
    public void playlistFileKeepsTheListAndReportsUnreadableFiles() throws IOException {
        Playlist p = playlist(2);
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.timestamp = 1234L;
        new Playlist.PlaylistFile(p).save(context, "list.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "list.json");
        Playlist back = file.toPlaylist(context);
        // The timestamp is read from the file itself, before any conversion to a Playlist.
        assertEquals(1234L, file.timestamp);
        assertTrue(back.isSamePlaylist(p) && back.hasSameOrder(p));
        assertEquals("Section", back.folder);
        assertEquals(RepeatMode.ALL_TRACKS, back.repeatMode);

        try {
            // A missing file is reported as FileNotFoundException.
            new Playlist.PlaylistFile().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        FileOutputStream out = context.openFileOutput("list.json", Context.MODE_PRIVATE);
        // Writes truncated JSON over the saved file. The load must fail with some other
        // IOException and mark the PlaylistFile as failed.
        out.write("{\"tracks\":".getBytes("UTF-8"));
        out.close();
        file = new Playlist.PlaylistFile();
        try {
            file.load(context, "list.json");
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
            assertTrue(file.hasFailed());
        }
    }
}
